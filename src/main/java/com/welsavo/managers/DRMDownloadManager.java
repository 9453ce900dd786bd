/*
 * addDownloadJob stores a job, sets the run flag and starts a new thread on this object. run then
 * makes one pass: it builds the purchase URL from the job's quotation and parses the XML reply
 * into a Purchase. It then either sends a rollback, or resolves the first asset's download URL and
 * sends the commit. Results reach listeners only through the two listener vectors, as a
 * DRMDownloadEvent carrying the Purchase, or as ERROR internal messages for failures in run. The
 * run flag, the job and the status string are shared between the caller's thread and the worker
 * thread.
 */
package com.welsavo.managers;

import com.welsavo.dao.Asset;
import com.welsavo.dao.DownloadJob;
import com.welsavo.dao.Purchase;
import com.welsavo.events.DMDownloadEventListener;
import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.DRMDownloadEvent;
import com.welsavo.events.InternalMessageEvent;
import com.welsavo.util.http.J2MEHttpHelper;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;
import com.welsavo.util.resources.ServerResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A thread that purchases the selected bundle of a download job's quotation,
 * resolves the download URL of the purchased content and sends the commit or
 * rollback request. Listeners are notified through download events and
 * internal message events.
 */
public final class DRMDownloadManager implements DMDownload {

   /**
    * A vector of DMDownloadEventListener objects that will listen for events
    * fired from this thread.
    */
   private final Vector downloadListeners; // DMDownloadEventListener objects

   /**
	 * A vector of listeners wishing to listen for internal message events.
	 */
	private final Vector messageListeners; // DMInternalMessageEventListener objects

	/**
	 * Sends every request of a pass: the purchase fetch, the content lookup, and the commit and
	 * rollback requests.
	 */
	private final J2MEHttpHelper httpHelper;

	/**
	 * True from the moment addDownloadJob accepts a job until the pass in run ends or stop()
	 * clears it; while it is true, addDownloadJob drops new jobs.
	 */
	private boolean run;
	
	/**
	 * True unless the debug setting equals "false" in any case, so a null setting turns logging
	 * on.
	 */
	private final boolean debug;

	/**
	 * The job of the current pass, replaced by each accepted addDownloadJob call and read only by
	 * run.
	 */
	private DownloadJob downloadJob;

    /**
     * Moves from "notInitialized" to "pending" when run starts, then to "done" or "error"; the
     * "download/" branch leaves it at "pending".
     */
    private String downloadManagerStatus;

	/**
	 * Only sets up state; no thread starts until addDownloadJob accepts a job.
	 */
	public DRMDownloadManager(J2MEHttpHelper httpHelper) {
		this.httpHelper = httpHelper;
		
		downloadListeners = new Vector();
		messageListeners = new Vector();
		run = false;
		downloadManagerStatus = "notInitialized";
		
		debug = !"false".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
		}
		
	}
	
	/**
	 * Clears the flag only and does not interrupt the worker. A pass in progress sees it at the
	 * check after parsing, where it reports purchaseEmpty instead of handling the purchase, and at
	 * the loop condition.
	 */
	public void stop() {
		try {
			if (debug) {
				DropMeLogger.getInstance().write(getClass(), "Stopping service", DropMeLogger.INFO);
			}
			run = false;
		} catch (Exception e) {
			if (debug) {
				DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
			}
			System.err.println(e);
			e.printStackTrace();
		}	
	}
	
	/**
	 * Read by addDownloadJob to refuse jobs while a pass is active.
	 */
	public boolean isRunning() {
		return run;
	}

	/**
	 * Every path through the loop body clears run, so a pass makes one purchase attempt.
	 * downloadJob must already be set; a null job throws inside the try and ends in the error
	 * path.
	 */
	public void run() {
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Starting service", DropMeLogger.INFO);
		}
		run = true;
		InputStream inputStream = null;
		Purchase purchase = null;
		

		downloadManagerStatus = "pending";
		// Read in the try below, so an empty shop number or no selected bundle gives listeners a
		// message. For example, "S42" gives sid "42".
		String sid = null;
		String bundleId = null;
		String purchaseUrl = null;
		
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Shop ID and bundle ID retrieved", DropMeLogger.INFO);
		}
		
		// Start time for the elapsed-seconds figure logged once the download URL is resolved.
		final long start = System.currentTimeMillis();
		
		
		while (run) {
			try {
				// Any failure in these three reads reaches the catch while purchase is still null,
				// so no rollback is sent.
				sid = downloadJob.getQuotation().getShopNumber().substring(1); // Drop the first character of the shop number
				bundleId = downloadJob.getQuotation().getSelectedBundle().getBundleId();
				// The bundle id is appended straight to the purchaseUrl setting, then the sid: a
				// setting value P with bundle "B7" and sid "42" gives "PB7&sid=42".
				purchaseUrl = new StringBuffer().append(ServerResourceManager.getInstance().getSetting("purchaseUrl"))
								.append(bundleId).append("&sid=").append(sid).toString();

				if (debug) {
					DropMeLogger.getInstance().write(getClass(), "Purchase URL constructed (" + purchaseUrl + ")", DropMeLogger.INFO);
				}

				// The URL begins with the setting value, so this branch depends on that value. It
				// ends the pass with a download event whose purchase is null and leaves the status
				// at "pending".
				if (purchaseUrl.startsWith("download/")) {
					run = false;
					fireDMDownloadEvent("Download url ready!", null);
					// TODO: MUST check that this works correctly
				} else {
					if (debug) {
						DropMeLogger.getInstance().write(getClass(), "Fetching InputStream for Purchase XML", DropMeLogger.INFO);
					}
					// Passes the stored credentials; the stream is closed both in parsePurchaseXML
					// and in the finally below.
					inputStream = httpHelper.getInputStreamWithRedirect(purchaseUrl, true, ResourceManager.getCredentials());
					purchase = parsePurchaseXML(inputStream);
					
					// Dealing with the response
					if (purchase != null && run) {
						if (debug) {
							DropMeLogger.getInstance().write(getClass(), "\n" + purchaseUrl, DropMeLogger.INFO);
							DropMeLogger.getInstance().write(getClass(), "\n" + purchase.toString(), DropMeLogger.INFO);
							DropMeLogger.getInstance().write(getClass(), "Purchase status code=" + purchase.getStatusCode() + ", status text="
																									 + purchase.getStatusText(), DropMeLogger.INFO);
						}
						// Only status code "0" counts as success; any other code, or a missing
						// one, takes the rollback and purchaseFailed branch.
						if ("0".equalsIgnoreCase(purchase.getStatusCode())) { // Success
							
							if (!purchase.hasAssets()) {
								// No assets to download so roll back and send a message event
								
								String rollbackUrl = purchase.getRollbackUrl();
								// This rollback is sent with false and no credentials, while the
								// failure and exception paths pass true and the stored
								// credentials; its reply is not read.
								if (debug) {
									DropMeLogger.getInstance().write(getClass(), "Purchase has no assets", DropMeLogger.ERROR); 
									DropMeLogger.getInstance().write(getClass(), "Constructed Rollback URL (" + rollbackUrl + ")", DropMeLogger.INFO);
								}
								
								// A null rollback URL skips the request, but listeners still get
								// the purchaseNoAssets message.
								if (rollbackUrl != null) {
									// Adds sid and bundle id: rollback "r?t=1" with sid "42" and
									// bundle "B7" becomes "r?t=1&sid=42&bid=B7"; commit URLs get
									// the same suffix.
									rollbackUrl = new StringBuffer().append(rollbackUrl).append("&sid=")
																	.append(sid).append("&bid=").append(bundleId).toString();
									if (debug) {
										DropMeLogger.getInstance().write(getClass(), "Sending rollback request", DropMeLogger.INFO);
									}
									httpHelper.sendHttpGet(rollbackUrl, false, null);
								} else if (debug) {
									DropMeLogger.getInstance().write(getClass(), "Rollback URL was null", DropMeLogger.ERROR);
								}
								// The purchaseNoAssets text is followed directly by the status
								// code, which is "0" on this branch, so the message ends in "0".
								final String message = new StringBuffer().append(ResourceManager.getInstance()
									.getMessage("purchaseNoAssets")).append(purchase.getStatusCode()).toString();
								fireInternalMessageEvent(new InternalMessageEvent(message, InternalMessageEvent.ERROR));

							} else {
								
								// Now get the download URL
								if (debug) {
									DropMeLogger.getInstance().write(getClass(), "Purchase has assets, sending content request", DropMeLogger.INFO);
								}
								
								// Only a non-direct download gets the extra lookup; for a direct
								// one the first asset's URL goes to listeners as parsed.
								if (!purchase.directDownload()) {
									// Only the first asset is resolved; any other assets keep
									// their parsed URLs.
									String url = purchase.getAsset(0).getDownloadUrl();
									
	                        		String response[] = null;
	                        		if (url != null && url.length() > 0) {
	                        			// Returns a pair: element 0 is used as the base URL and
	                        			// element 1 as the HTML body searched for links.
	                        			response = httpHelper.sendHttpGetBaseUrl(url, false, null);
	                        		}
	                        		// With no asset URL, or a null reply, the asset keeps its
	                        		// parsed URL.
	                        		if (response != null) {
	                        			if (debug) {
	                        				DropMeLogger.getInstance().write(getClass(), "Parsing content URL from response\n" + response[1], DropMeLogger.INFO);	
	                        			}
	                        			url = response[0];
	                        			// The first href is appended to the base: base "base/" and
	                        			// a body holding <a href="f.dcf"> give "base/f.dcf"; with
	                        			// no href the asset gets the base alone.
	                        			Vector hrefs = redirectURLs(response[1]);
	                        			if (hrefs.size() > 0) {
	                        				url = url + (String)hrefs.elementAt(0);
	                        			} else if (debug) {
	                        				DropMeLogger.getInstance().write(getClass(), "Response didn't contain an URL", DropMeLogger.INFO);
	                        				DropMeLogger.getInstance().write(getClass(), "Response was\n" + response[1], DropMeLogger.INFO);
	                        			}
	                        			purchase.getAsset(0).setDownloadUrl(url);
	                        		}
								}
								
	                        		
										
								// Integer division truncates, so 2,999 ms gives 2 seconds.
								// Listeners get the download event before the commit request is
								// sent.
								final long stop = System.currentTimeMillis();
								final long seconds = (stop - start) / 1000;
								
								// Use one of the asset URLs to download the content
								fireDMDownloadEvent("Download url ready!", purchase);
								
								if (debug) {
									DropMeLogger.getInstance().write(getClass(), "Final download URL for content (" +
														purchase.getAsset(0).getDownloadUrl() + ")", DropMeLogger.INFO);
									DropMeLogger.getInstance().write(getClass(),
										"Time in seconds from initial request to final download URL (" + seconds + "s)", DropMeLogger.INFO);
									DropMeLogger.getInstance().write(getClass(), "Contents of Purchase\n" + purchase.toString(), DropMeLogger.INFO);
								}
								
								// Once the content URLs have been retrieved then send the commit
	                        	String commitUrl = purchase.getCommitUrl();
	                        	String commitResponse;
	                        	
	                        	// The commit is sent only for a non-empty URL, with the sid and
	                        	// bid suffix and the stored credentials, and its reply is only
	                        	// logged. An exception here reaches the catch, which sends a
	                        	// rollback after listeners already got the download event.
	                        	if (commitUrl != null && commitUrl.length() > 0) {
	                        		commitUrl = new StringBuffer().append(commitUrl).append("&sid=").append(sid).append("&bid=").append(bundleId).toString();
	                        		if (debug) {
				                    	DropMeLogger.getInstance().write(getClass(), "Sending commit request (" + commitUrl + ")", DropMeLogger.INFO);
				                	}
				                    commitResponse = httpHelper.sendHttpGet(commitUrl, true, ResourceManager.getCredentials());
				                    if (debug) {
				                    	DropMeLogger.getInstance().write(getClass(), "Commit response\n" + commitResponse, DropMeLogger.INFO);	
				                    }
	                        	} else if (debug) {
	                        		DropMeLogger.getInstance().write(getClass(), "Commit URL was null", DropMeLogger.ERROR);
	                        	}
								
							}

                        
						} else { // Request failed so return message to the listeners
							
							// Here an empty rollback URL is skipped as well as a null one.
							String rollbackUrl = purchase.getRollbackUrl();
                        	if (rollbackUrl != null && rollbackUrl.length() > 0) {
                        		rollbackUrl = new StringBuffer().append(rollbackUrl)
		                        							    .append("&sid=").append(sid).append("&bid=").append(bundleId).toString();
		                        if (debug) {
		                        	DropMeLogger.getInstance().write(getClass(), "Sending rollback request (" + rollbackUrl + ")", DropMeLogger.ERROR);
		                        }
		                        httpHelper.sendHttpGet(rollbackUrl, true, ResourceManager.getCredentials());
								// TODO MUST check what the response is and check that it worked
                        	} 
                        	// purchaseFailed carries no status code or status text; those appear
                        	// only in the debug log.
                        	final String message = ResourceManager.getInstance().getMessage("purchaseFailed");	
	                        fireInternalMessageEvent(new InternalMessageEvent(message, InternalMessageEvent.ERROR));
						}
					} else {
						// Reached when parsing gave null or when stop() cleared run during the
						// fetch or parse; the second case reports purchaseEmpty even for a parsed
						// Purchase.
						if (debug) {
							DropMeLogger.getInstance().write(getClass(), "Purchase was null", DropMeLogger.ERROR);
						}
						final String message = ResourceManager.getInstance().getMessage("purchaseEmpty");
						fireInternalMessageEvent(new InternalMessageEvent(message, InternalMessageEvent.ERROR));
					}
					// Reached after every outcome of a fetched purchase, failures included, so
					// "done" means the pass finished, not that the purchase succeeded.
					run = false;
					downloadManagerStatus = "done";
				}
			} catch (Exception e) {
				if (debug) {
					DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
				}
				// The message joins the downloadThreadInterupted text and the exception message
				// with a space; a null exception message appears as "null".
				downloadManagerStatus = "error";
				final String message = new StringBuffer().append(ResourceManager.getInstance().getMessage("downloadThreadInterupted")).append(" ")
											  .append(e.getMessage()).toString();
				System.err.println(message + " " + e.getMessage());
				// A rollback is sent only once a Purchase exists, so failures before parsing send
				// none. An exception from the content lookup or the commit rolls back a purchase
				// that listeners may already have received.
				String rollbackUrl = purchase != null ? purchase.getRollbackUrl() : null;
            	if (purchase != null && rollbackUrl != null) {
            		rollbackUrl = new StringBuffer().append(rollbackUrl).append("&sid=").append(sid)
                            								.append("&bid=").append(bundleId).toString();
                    if (debug) {
                    	DropMeLogger.getInstance().write(getClass(), "Sending rollback request due to exception (" + rollbackUrl + ")", DropMeLogger.ERROR);
                    }
                    httpHelper.sendHttpGet(rollbackUrl, true, ResourceManager.getCredentials());				
            		// TODO MUST check what the response is and check that it worked
            	}
				
				fireInternalMessageEvent(new InternalMessageEvent(message, InternalMessageEvent.ERROR));
				run = false;
			} finally {
				// On the fetch path parsePurchaseXML has already closed the stream; any exception
				// from closing it again is ignored.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	
	/**
	 * @see com.welsavo.managers.DMDownload#getDownloadManagerStatus()
	 */
	public String getDownloadManagerStatus() {
		return downloadManagerStatus;
	}

	/**
	 * Parses the Purchase XML document and creates a Purchase object.
	 * 
	 * @param inputStream
	 *           The InputStream for the purchase document.
	 * @return The constructed Purchase object.
	 */
	private Purchase parsePurchaseXML(InputStream inputStream) {
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Initiating parse of Purchase XML", DropMeLogger.INFO);
		}
		KXmlParser parser = null;
		Purchase purchase = null;
		
		try {
			parser = new KXmlParser();
			// InputStreamReader without a charset decodes with the platform default encoding.
			parser.setInput(new InputStreamReader(inputStream));
			
			// Created after setInput, so a failure there returns null; a later IOException or
			// XmlPullParserException returns the fields read so far.
			purchase = new Purchase();
			
			// Tags are matched by name at any depth. Each matched tag is read with nextText, which
			// moves the parser to its end tag; other start tags are passed over.
			while (parser.next() != KXmlParser.END_DOCUMENT) {
				if (parser.getEventType() == KXmlParser.START_TAG) {
					final String name = parser.getName();

					if ("rollbackUrl".equals(name)) {
						purchase.setRollbackUrl(parser.nextText());
					} else if ("statusCode".equals(name)) {
						purchase.setStatusCode(parser.nextText());
					} else if ("statusText".equals(name)) {
						purchase.setStatusText(parser.nextText());
					} else if ("commitUrl".equals(name)) {
						purchase.setCommitUrl(parser.nextText());
					} else if ("downloadMode".equals(name)) {
						purchase.setDownloadMode(parser.nextText());
					} else if ("asset".equals(name)) {
						// Each asset element adds one Asset, in document order.
						Asset asset = new Asset();

						// Stops at </asset>. nextText consumes the end tags of downloadUrl and
						// notifyUrl, and other children are skipped.
						while (parser.next() != KXmlParser.END_TAG
								|| !"asset".equals(parser.getName())) {
							// Only downloadUrl and notifyUrl start tags match; text events have a
							// null name.
							if ("downloadUrl".equals(parser.getName())) {
								asset.setDownloadUrl(parser.nextText());
							} else if ("notifyUrl".equals(parser.getName())) {
								asset.setNotifyUrl(parser.nextText());
							}
						}

							if (asset != null) {
								purchase.addAsset(asset);
						}
					} 
				}
			}
		} catch (IOException ioe) {
			if (debug) {
				DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
				ioe.printStackTrace();
			}
		} catch (XmlPullParserException e) {
			if (debug) {
				DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
				e.printStackTrace();
			}
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Purcahse parsed:\n" + purchase.toString(), DropMeLogger.INFO);
		}
		
		return purchase;
	}
	
	/**
	 * @see com.welsavo.managers.DMDownload#attach(com.welsavo.events.DMDownloadEventListener)
	 */
	public void attach(DMDownloadEventListener listener) {
		// Adding the same listener twice has no effect, so each listener gets one event per fire.
		if (!downloadListeners.contains(listener)) {
			downloadListeners.addElement(listener);
		}
	}

	/**
	 * @see com.welsavo.managers.DMDownload#detach(com.welsavo.events.DMDownloadEventListener)
	 */
	public void detach(DMDownloadEventListener listener) {
		// Removes the first equal entry; a listener that is not attached is ignored.
		downloadListeners.removeElement(listener);
	}

	/**
	 * @see com.welsavo.managers.DMDownload#attach(com.welsavo.events.DMInternalMessageEventListener)
	 */
	public void attach(DMInternalMessageEventListener listener) {
		// Same duplicate rule as for download listeners.
		if (!messageListeners.contains(listener)) {
			messageListeners.addElement(listener);
		}
	}

	/**
	 * @see com.welsavo.managers.DMDownload#detach(com.welsavo.events.DMInternalMessageEventListener)
	 */
	public void detach(DMInternalMessageEventListener listener) {
		messageListeners.removeElement(listener);
	}
	
	/**
	 * Fires an InternalMessageEvent event to all listeners.
	 * 
	 * @param message
	 *           The message to send.
	 */
	private void fireInternalMessageEvent(InternalMessageEvent message) {
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Fire internal message event", DropMeLogger.INFO);
		}
		// Listeners are called in attach order on the caller's thread, which is the worker thread
		// for events from run.
		for (int i = 0; i < messageListeners.size(); i++) {
			final DMInternalMessageEventListener listener = (DMInternalMessageEventListener)messageListeners.elementAt(i);
			listener.internalMessageEventOccurred(message);
		}
	}
	
	/**
	 * Fires a DMDownloadEvent event to all listeners.
	 * 
	 * @param message The message to send.
	 * @param purchase The Purchase object.
	 */
	private void fireDMDownloadEvent(String message, Purchase purchase) {
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Fire download event", DropMeLogger.INFO);
		}
		for (int i = 0; i < downloadListeners.size(); i++) {
			final DMDownloadEventListener listener = (DMDownloadEventListener)downloadListeners.elementAt(i);
			// Each listener receives its own DRMDownloadEvent built from the same message and
			// Purchase.
			listener.downloadEventOccurred(new DRMDownloadEvent(message, purchase));
		}
	}

	/**
	 * @see com.welsavo.managers.DMDownload#reportMessage(java.lang.String, int)
	 */
	public void reportMessage(String message, int type) {
		// Lets outside code send a message of any type through the same listeners; run itself
		// sends only ERROR messages.
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Reporting message", DropMeLogger.INFO);
		}
		fireInternalMessageEvent(new InternalMessageEvent(message, type));
	}

	/**
	 * @see com.welsavo.managers.DMDownload#addDownloadJob(com.welsavo.dao.DownloadJob)
	 */
	public synchronized void addDownloadJob(DownloadJob downloadJob) {
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Adding download job", DropMeLogger.INFO);
		}
		try {
			// A job is accepted only when no pass is running; otherwise it is dropped with nothing
			// but a debug log. The flag is set here, before the new thread runs, so a second job
			// added meanwhile is refused.
			if (!isRunning()) {
				run = true;
				this.downloadJob = downloadJob;
				if (debug) {
					DropMeLogger.getInstance().write(getClass(), "This manager wasn't running so starting thread", DropMeLogger.INFO);
				}
				// A fresh Thread on this object is made for each accepted job and no reference is
				// kept, so stop() can only clear the flag.
				final Thread dlRunner = new Thread(this);
				dlRunner.start();
			} else if (debug) {
				DropMeLogger.getInstance().write(getClass(), "This manager was already running so will not start thread", DropMeLogger.INFO);
			}
		}catch (Exception e) {
			if (debug) {
				DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
			}
			e.printStackTrace();
			// Here the exception text follows the message with no space, unlike the message built
			// in run's catch.
			final String message = new StringBuffer().append(ResourceManager.getInstance()
					.getMessage("downloadThreadInterupted"))
			   							.append(e.toString()).toString();
			System.err.println(message + e.toString());
			fireInternalMessageEvent(new InternalMessageEvent(message, InternalMessageEvent.ERROR));
		}
		
	}
	
	
	/**
	 * Parses an html response and returns the URLs for all href links.
	 * 
	 * @param response
	 *           The response from an http request.
	 * @return The vector of URLs.
	 */
	private Vector redirectURLs(String response) {
		final Vector ret = new Vector();

		int index = 0;
		int lastIndex = 0, end = 0;

		// Search resumes at the last ">" found and stops when no further "href=" or ">" exists; a
		// response without links gives an empty vector.
		while (index > -1 && end > -1) {
			index = response.indexOf("href=", lastIndex);
			end = response.indexOf(">", index);
			lastIndex = end;
			if (index > -1 && end > -1) {
				// Takes the text from index+6, just past href= and its quote, up to one before
				// ">": in <a href="f.dcf"> that is f.dcf.
				ret.addElement(response.substring(index + 6, end - 1));
			} else {
				break;
			}
		}

		return ret;
	}
}
