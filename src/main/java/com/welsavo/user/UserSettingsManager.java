package com.welsavo.user;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

/**
 * Singleton whose getters return the values set in the constructor; none of the setters shown here
 * changes them.
 */
public class UserSettingsManager {
    private static UserSettingsManager ref;
    private static String storageLocation;
    private static String validated;
    private static String lastTheme;

    private static boolean debug;

    private UserSettingsManager() {
        // Any value other than "true" in any case, including a missing setting, leaves debug off.
        debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));

        if(debug) {
            DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
        }

        try {
        	// These are the values the getters return for the whole lifetime of the instance.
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
            ref = new UserSettingsManager();
        }
        
        return ref;
    }
    
    public void setLastShop(String lastStation) {
        if(debug) {
            DropMeLogger.getInstance().write(getClass(), "Storing last shop", DropMeLogger.INFO);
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
    	// Fixed value; setLastShop has no effect on it.
    	return "N/A";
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
