package com.welsavo.util.resources;

import com.welsavo.dao.DownloadRecord;
import com.welsavo.util.http.J2MEHttpHelper;
import com.welsavo.util.logging.DropMeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Class to get applicable DownloadRecord objects from server. All heavy work
 * is done in a separate thread.
 * 
 */
public class DownloadRecordManager implements Runnable {
	private boolean debug;
	private Vector downloadRecords;
	/**
	 * Goes from notInitiated to pending, then to done or error; callers poll it.
	 */
	private volatile String connectivityStatus = "notInitiated";
	InputStream inputStream;

	/**
	 * Constructor.
	 */
	public DownloadRecordManager() {
		downloadRecords = new Vector();
	}

	/**
	 * To be able to load these resources in another thread we need a run
	 * method.
	 */
	public void run() {
		try {
			// A new list, so running again replaces the previous one, which callers may still hold,
			// and the status says pending while it fills.
			connectivityStatus = "pending";
			downloadRecords = new Vector();

			// Read at the start of each run rather than in the constructor.
			debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));

			connectivityStatus = "pending";
			if (debug) {
				DropMeLogger.getInstance().write(getClass(), "Start downloading", DropMeLogger.INFO);
			}

			// Connect to server
			String downloadRecordURL = ServerResourceManager.getInstance().getSetting("downloadRecordUrl");
			J2MEHttpHelper httpHelper = J2MEHttpHelper.getInstance();
			inputStream = httpHelper.getInputStream(downloadRecordURL, true, ResourceManager.getCredentials());
			connectivityStatus = "pending";

			KXmlParser parser = new KXmlParser();
			parser.setInput(new InputStreamReader(inputStream, "UTF-8"));
			
			DownloadRecord downloadRecord = null;
			
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
            	if (parser.getEventType() == KXmlParser.START_TAG) {
                    String name = parser.getName();
                    
                    // A record begins at <downloadRecord>; any <title> or <url> that comes before
                    // the first one is ignored.
                    if ("downloadRecord".equals(name)) {
                    	downloadRecord = new DownloadRecord();
                    } else if ("title".equals(name)) {
                    	if (downloadRecord != null) {
                    		downloadRecord.setTitle(parser.nextText().trim());
                    	}
                    } else if ("url".equals(name)) {
                    	if (downloadRecord != null) {
	                    	downloadRecord.setUrl(parser.nextText().trim());
                    	}
                    }
                } else if (parser.getEventType() == KXmlParser.END_TAG) {
                	String name = parser.getName();
                	
                	if ("downloadRecord".equals(name)) {
                		// A record is added at its closing tag even when it has no title or url,
                		// because those fields are never checked.
                		downloadRecords.addElement(downloadRecord);
                	}
                }
            }     
			
            // Reached only when the whole document has been parsed; any exception sets "error"
            // instead.
            connectivityStatus = "done";
      	} catch (Exception e) {
      		connectivityStatus = "error";
      		if (debug) {
      			DropMeLogger.getInstance().write(getClass(), "Exception cought", DropMeLogger.INFO);
      		}
      		e.printStackTrace();
      	} finally {
      		try {
      			if (inputStream != null) {
      				inputStream.close();
      			}
      		} catch (IOException e) {
      		}
      		// Cleared so that a later run never sees the old stream.
      		inputStream = null;
      	}
	}

	/**
	 * Return connectivity status.
	 */
	public String getConnectivityStatus() {
		return connectivityStatus;
	}
	
	/**
	 * Get Vector of DownloadRecord objects containing all applicable downloads.
	 */
	public Vector getDownloadRecords() {
		
		
		// Returns null until a run has finished successfully, which includes while a run is
		// pending or after an error.
		if (!"done".equals(connectivityStatus)) {
			return null;
		}

		return downloadRecords;
	}
}
