package com.welsavo.managers;

import com.welsavo.dao.MediaItem;
import com.welsavo.dao.Quotation;
import com.welsavo.dao.Shop;
import com.welsavo.events.DMDownloadEventListener;
import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.DMMediaInfoEventListener;
import com.welsavo.events.DMQuotationEventListener;

/**
 * Manager interface with the main methods for manager
 */
public interface DMManager extends Runnable {
       
       
       /**
        * Getter for infoManager
        * 
        * @return
        */
       public MediaInfoManager getMediaManager();

       /**
        * Getter for the download manager
        * 
        * @return
        */
       public DMDownload getDownloadManager();       
       
       /**
        * Getter for quotationManager
        * 
        * @return
        */
       public QuotationManager getQuotationManager();
       
       /**
        * Getter for resolvingShopStatus
        * 
        * @return
        */
       public String getResolvingShopStatus();

       /**
        * Method to request shop for given medias
        * 
        * @param requestedShop
        * @param requestedItem
        */
       public void requestQuotation(Shop requestedShop, MediaItem requestedItem);
       
       /**
        * Method to perform the purchase of a quotation with the selected option
        * 
        * @param offeredQuotation
        * @param storageLocation
        */
       public void performPurchase (Quotation offeredQuotation, String storageLocation);
       
       /**
        * Method for stop running thread
        */
       public void stop();
       
       /**
        * Invoked when a shop is resolved.
        * 
        * @param shop -
        *            The shop resolved.
        */
       public void resolveShop(Shop shop);

       /**
        * Method to start thread for shops information retrieving
        * 
        * @param retrievedShop
        */
       public void updateMediaInfo(Shop retrievedShop);
       
       /**
        * Adds a DMQuotationEventListener
        * 
        * @param listener -
        *            The listener that wishes to be notified with
        *            DMQuotationEvent's.
        */
       public void addDMQuotationEventListener(DMQuotationEventListener listener);

       /**
        * Adds a DMInfoEventListener
        * 
        * @param listener -
        *            The listener that wishes to be notified with
        *            DMInfoEvent's.
        */
       public void addDMInfoEventListener(DMMediaInfoEventListener listener);

       /**
        * Adds a DMDownloadEventListener
        * 
        * @param listener -
        *            The listener that wishes to be notified with
        *            DMDownloadEvent's.
        */
       public void addDMDownloadEventListener(DMDownloadEventListener listener);

       /**
        * Adds an internal message listener to the manager.
        * 
        * @param listener
        *            The listener that wishes to listen for
        *            InternalMessageEvent's.
        */
       public void addDMInternalMessageEventListener(
                   DMInternalMessageEventListener listener);
}
