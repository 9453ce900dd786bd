/*
 * Fetches the client configuration XML from the settingsUrl setting over HTTP and keeps the shops
 * and name/value settings it lists in static fields behind one shared instance. The first
 * getInstance call runs the whole download and parse in the constructor, on the calling thread. It
 * fails with a RuntimeException unless at least one shop with a number came back. connectionStatus
 * follows the fetch from notInitiated to pending to done or error, and getSetting matches names
 * regardless of letter case.
 */
package com.welsavo.util.resources;

import com.welsavo.dao.Shop;
import com.welsavo.util.http.J2MEHttpHelper;
import com.welsavo.util.logging.DropMeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ServerResourceManager {
  
	/**
	 * Holds Shop objects in document order, and only those with a non-empty number.
	 */
	private static Vector shops;
	/**
	 * Keys are setting names lowercased on storing; values are the received text, untrimmed.
	 */
	private static Hashtable serverSettings;
	private static ServerResourceManager ref;
	private static double clientVersion;
	private static boolean debug;
	private static String connectionStatus;

	public static String getServerSettingsConnectivityStatus() {
		return connectionStatus;
	}

	/**
	 * Constructor.
	 */
	private ServerResourceManager() {
		debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
		connectionStatus = "notInitiated";

		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Constructor invoked", DropMeLogger.INFO);
		}

		// clientVersion must be in the bundled settings as a decimal number. A missing value
		// throws NullPointerException and bad text throws NumberFormatException, both before any
		// download.
		clientVersion = Double.parseDouble(ResourceManager.getInstance().getSetting("clientVersion"));

		addClientConfig();

		// Download and parse errors are caught inside addClientConfig, so this check is what turns
		// them into a failure. For example, an HTTP 404 leaves shops empty and getInstance throws.
		if (shops == null || shops.size() == 0) {
			throw new RuntimeException("Error when reading server side config");
		}
	}

	/**
	 * Method to return the singleton instance.
	 */
	static public ServerResourceManager getInstance() {
		if (ref == null) {
			// If the constructor throws, ref stays null and the exception reaches the caller, so
			// the next call downloads again.
			ref = new ServerResourceManager();
		}

		return ref;
	}

	/**
	 * Method to add name/value pairs from the server settings to the settings table.
	 */
	private void addNameValuePairs(String resourceKey, String elementName) {
		KXmlParser parser = null;
		InputStream is = null;

		try {
			J2MEHttpHelper httpHelper = J2MEHttpHelper.getInstance();
			
			String url = ResourceManager.getInstance().getSetting("settingsUrl") + "?clientVersion=" + clientVersion;
			is = httpHelper.getInputStream(url, true, ResourceManager.getCredentials());

			parser = new KXmlParser();
			parser.setInput(new InputStreamReader(is, "UTF-8"));

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String name = parser.getName();

				if (name == null) {
					continue;
				} else if (name.equals(elementName)) {
					parser.require(XmlPullParser.START_TAG, null, "name");
					String valueName = parser.nextText();

					parser.require(XmlPullParser.START_TAG, null, "value");
					String valueData = parser.nextText();

					serverSettings.put(valueName.toLowerCase(), valueData);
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
				if (is != null) {
					is.close();
				}
				parser = null;
			} catch (Exception ex) {
			}
		}
	}

	private String[] parseNameValueTag(KXmlParser parser, String element) throws IOException, XmlPullParserException {
		String[] label = new String[2];
		int type;
		String name;

		while ((parser.nextTag() != XmlPullParser.END_TAG) && !(parser.getName().equals(element))) {
			type = parser.getEventType();

			if (type != XmlPullParser.START_TAG) {
				continue;
			}

			name = parser.getName();

			if ("name".equals(name)) {
				label[0] = parser.nextText();
			} else if ("value".equals(name)) {
				label[1] = parser.nextText();
			}
		}

		return label;
	}

	private void addClientConfig() {
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Loading serverside client configuration", DropMeLogger.INFO);
		}

		InputStream is = null;
		KXmlParser parser = null;

		// Define a few variables to use during the parsing
		shops = new Vector();
		// Both collections start empty here. After a failed fetch they hold nothing, or only what
		// was parsed before the error.
		serverSettings = new Hashtable();

		try {
			connectionStatus = "pending";

			J2MEHttpHelper httpHelper = J2MEHttpHelper.getInstance();
			String url = ResourceManager.getInstance().getSetting("settingsUrl");
			is = httpHelper.getInputStream(url, true, ResourceManager.getCredentials());

			// Any status other than 200 counts as a failure even if a body came back; the
			// IOException sets the status to error below.
			if (httpHelper.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("Unable to read server settings - " + httpHelper.getResponseCode());
			}

			if (debug) {
				DropMeLogger.getInstance().write(getClass(), "Parsing client config XML", DropMeLogger.INFO);
			}

			// Parse the shops and settings from the XML file we just received.
			parser = new KXmlParser();
			parser.setInput(new InputStreamReader(is, "UTF-8"));

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == KXmlParser.START_TAG) {
					String name = parser.getName();

					if ("shop".equals(name)) {
						Shop shop = parseShopTag(parser);
						if (shop != null) {
							shops.addElement(shop);
						}
					} else if ("setting".equals(name)) {
						String valueName = null;
						String valueData = null;

						// nextTag skips whitespace and stops at the next start or end tag. Each
						// nextText leaves the parser on its child's end tag, so the next nextTag
						// reaches the following child or the closing setting tag, which ends the
						// loop. For example, a setting with name Timeout and value 30 stores
						// "timeout" mapped to "30".
						while (parser.nextTag() != XmlPullParser.END_TAG
								&& !("setting".equals(parser.getName()))) {
							if ("name".equals(parser.getName())) {
								valueName = parser.nextText();
							} else if ("value".equals(parser.getName())) {
								valueData = parser.nextText();
							}
						}
						
						// A setting lacking its name or its value is dropped.
						if (valueName != null && valueData != null) {
							// Names collide regardless of case, so a later "TIMEOUT" replaces an
							// earlier "Timeout".
							serverSettings.put(valueName.toLowerCase(), valueData);
						}
					}
				}
			}
			// Done only means the document parsed. The constructor checks the shop count
			// afterwards, so done can come with an empty list that still makes getInstance throw.
			connectionStatus = "done";
		} catch (IOException ioe) {
			connectionStatus = "error";
			if (debug) {
				DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
				ioe.printStackTrace();
			}
		} catch (XmlPullParserException e) {
			connectionStatus = "error";
			if (debug) {
				DropMeLogger.getInstance().write(getClass(), "Exception caught", DropMeLogger.ERROR);
				e.printStackTrace();
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				parser = null;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Null until the first getInstance call. Direct lookups on this table must lowercase the key,
	 * as getSetting does.
	 */
	public static Hashtable getServerSettings() {
		return serverSettings;
	}

	/**
	 * Method to parse the <shop>-tag in the CONFIG XML file.
	 */
	private Shop parseShopTag(KXmlParser parser) throws IOException, XmlPullParserException {
		if (debug) {
			DropMeLogger.getInstance().write(getClass(), "Parsing client config XML - SHOP TAG", DropMeLogger.INFO);
		}

		int type;
		// Children that never appear keep these empty defaults, and oneshot stays false.
		String station = "";
		String name = "";
		String number = "";
		String url = "";
		String logo = "";
		String logoType = "";
		String state = "";
		boolean oneshot = false;
		Shop shop = null;
		
		// Known children are read with nextText(), which leaves the parser on that child's end
		// tag. Only the end tag of <shop> ends the loop; other children are skipped.
		while (parser.next() != XmlPullParser.END_TAG || !"shop".equals(parser.getName())) {
			name = parser.getName();
			type = parser.getEventType();

			if (type != XmlPullParser.START_TAG) {
				continue;
			}

			if ("number".equals(name)) {
				number = parser.nextText();
			} else if ("name".equals(name)) {
				station = parser.nextText();
			} else if ("mediaInfo".equals(name)) {
				state = parser.nextText();
			} else if ("url".equals(name)) {
				url = parser.nextText();
			} else if ("logoName".equals(name)) {
				logo = parser.nextText();
			} else if ("logoType".equals(name)) {
				logoType = parser.nextText();
			} else if ("oneshot".equals(name)) {
				// True only for the exact text "true"; "TRUE", or "true" with surrounding spaces,
				// gives false.
				oneshot = "true".equals(parser.nextText());
			}
		}

		// An empty number yields null, and addClientConfig then leaves the shop out.
		if (number != null && number.length() > 0) {
			shop = new Shop(number, station, url, logo, state, logoType);
			shop.setSubscribeUrlIsOneShot(oneshot);
		}
		
		return shop;
	}

	/**
	 * Method to return shops found.
	 */
	public Vector getShops() {
		return shops;
	}

	/**
	 * Method to return settings found.
	 */
	public String getSetting(String key) {
		// The key is lowercased to match stored names, so "downloadRecordUrl" finds a setting sent
		// as "DownloadRecordURL". A null key throws NullPointerException, and an unknown key
		// returns null.
		return (String) serverSettings.get(key.toLowerCase());
	}
}
