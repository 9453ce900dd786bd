/*
 * Hands out one shared settings object, built on the first getInstance call; building it reads the
 * debug flag from the bundled settings through ResourceManager and fills the static fields. The
 * last shop is not held in memory. setLastShop and getLastShop each open the DropMeLastShop record
 * store, write or read its single record, and close it again. The setters and close write a log
 * line through DropMeLogger only while the debug flag is on.
 */
package com.welsavo.user;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import javax.microedition.rms.RecordStore;

/**
 * Singleton whose getters return the values set in the constructor, except the last shop, which
 * is kept in a record store so that a later start reads what an earlier quit stored.
 */
public class UserSettingsManager {
    private static UserSettingsManager ref;
    private static String storageLocation;
    private static String validated;
    private static String lastTheme;

    private static boolean debug;
    private static final String LAST_SHOP_STORE = "DropMeLastShop";

    private UserSettingsManager() {
        // True only when the setting reads "true" in any letter case; a missing setting gives
        // false, since equalsIgnoreCase returns false for null.
        debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));

        if(debug) {
            DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
        }

        try {
        	storageLocation = "-1";
        	validated = "false";
        	lastTheme = "1";
        } catch(Exception e) {
            System.err.println("Failed to init record store\n" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Always reports that no user info is stored.
     */
    public boolean isEmpty() {
            return true;
    }
    
    public void close() {
        if(debug) {
            DropMeLogger.getInstance().write(getClass(), "Closing record store", DropMeLogger.INFO);
        }

    }
    
    /* ----- HELP METHODS ------------------------------------------- */
    public static UserSettingsManager getInstance() {
        if(ref == null) {
            // The static fields stay null until this first call runs the constructor.
            ref = new UserSettingsManager();
        }
        
        return ref;
    }
    
    public void setLastShop(String lastStation) {
        if(debug) {
            DropMeLogger.getInstance().write(getClass(), "Storing last shop", DropMeLogger.INFO);
        }
        try {
            // The store holds one record, the last shop; the first record added gets id 1
            RecordStore store = RecordStore.openRecordStore(LAST_SHOP_STORE, true);
            // A null lastStation throws here before anything is written, so the catch prints the
            // message and the stored shop stays as it was.
            byte[] record = lastStation.getBytes();
            // Zero records means nothing was stored yet. The first call adds the record and every
            // later call overwrites it, so the store never grows past one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch(Exception e) {
            System.err.println("Failed to store last shop\n" + e.getMessage());
        }
    }
    
    public String getLastTheme() {
      return lastTheme;
    }
    
    public void setLastTheme(String theme) {
      if(debug) {
        DropMeLogger.getInstance().write(getClass(), "Storing last theme", DropMeLogger.INFO);
      }
    }
    
    public String getLastShop() {
    	// "N/A" while no shop has been stored.
    	String lastShop = "N/A";
    	// Any failure opening or reading the store lands in the catch, so callers see "N/A" just
    	// as when nothing was stored.
    	try {
    		RecordStore store = RecordStore.openRecordStore(LAST_SHOP_STORE, true);
    		if (store.getNumRecords() > 0) {
    			// Bytes are decoded with the platform default encoding, the same one getBytes used
    			// in setLastShop.
    			lastShop = new String(store.getRecord(1));
    		}
    		store.closeRecordStore();
    	} catch(Exception e) {
    		System.err.println("Failed to read last shop\n" + e.getMessage());
    	}
    	return lastShop;
    }

    public String getValidated() {
      return validated;
    }
    
    public void setValidated(String validated) {
        if(debug) {
	      DropMeLogger.getInstance().write(getClass(), "Storing validated state", DropMeLogger.INFO);
        }
    }

    public String getStorageLocation() {
      return storageLocation;
    }
    
    public void setStorageLocation(String storageLocation) {
        if(debug) {
	      DropMeLogger.getInstance().write(getClass(), "Storing last storage location", DropMeLogger.INFO);
        }
    }
    
}
