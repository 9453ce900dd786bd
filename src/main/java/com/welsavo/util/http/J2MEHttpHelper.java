package com.welsavo.util.http;

import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Helper to manage HTTP communication
 * 
 */
public final class J2MEHttpHelper {

	/**
	 * The singleton instance of this class
	 */
	private static J2MEHttpHelper singleton = null;
	/**
	 * Set once in the constructor; any "debug" setting other than "false" in any letter case turns
	 * logging on, including a missing setting.
	 */
	private final boolean debug;
	/**
	 * Session value shared by every caller of the singleton; once set it is kept for the life of
	 * this instance, because getCookie never replaces it.
	 */
	private String cookieString = null;
	/**
	 * Only getInputStream updates this, so getResponseCode reports that method's last status, or
	 * 200 before any call.
	 */
	int responseCode = HttpConnection.HTTP_OK;

	public void abort() {
	}

	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * Private constructor to prevent instantiation of this class
	 * 
	 */
	private J2MEHttpHelper() {
		// Get the debug state
		debug = !"false".equalsIgnoreCase(ResourceManager.getInstance()
				.getSetting("debug"));
	}

	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @return J2MEHttpHelper
	 */
	public static J2MEHttpHelper getInstance() {
		// Created lazily on the first call, so the debug setting is read only at that moment.
		if (singleton == null) {
			singleton = new J2MEHttpHelper();
		}
		return singleton;
	}

	/**
	 * Apply the stored cookie, if any, to the given connection.
	 * 
	 * @param conn
	 *            The connection to configure.
	 */
	private void applyCookie(HttpConnection conn) {
		// Request headers can only be set before the connection sends its request. Callers must
		// therefore run this before getResponseCode, getHeaderField or opening the input stream.
		if (cookieString != null) {
			try {
				// A failure here is swallowed, and the request goes out without the session
				// cookie.
				conn.setRequestProperty("Cookie", "DROPmeSession="
						+ cookieString + ";");
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns the origin (protocol, host and port) of the given connection.
	 * 
	 * @param conn
	 *            The connection.
	 * @return The origin as "protocol://host:port".
	 */
	private static String originOf(HttpConnection conn) {
		return conn.getProtocol() + "://" + conn.getHost() + ":"
				+ conn.getPort();
	}

	/**
	 * Retrieve the DROPmeSession cookie, if any, from the given connection.
	 * An already stored cookie is not overridden.
	 * 
	 * @param conn
	 *            The connection, over which a connection has been established.
	 */
	private void getCookie(HttpConnection conn) {
		String tmpCookie;
		int startIdx = -1;
		int endIdx = -1;
		try {
			// Only the first session cookie seen is stored; later Set-Cookie headers are ignored.
			if (cookieString == null) {
				tmpCookie = conn.getHeaderField("Set-Cookie");
				if (tmpCookie != null
						&& tmpCookie.indexOf("DROPmeSession") != -1) {
					// The value runs from the first '=' to the first ';' of the header.
					// "DROPmeSession=ab12; Path=/" gives "ab12", and "DROPmeSession=ab12" with no
					// ';' also gives "ab12".
					startIdx = tmpCookie.indexOf("=");
					endIdx = tmpCookie.indexOf(";");
					// A header with no '=' leaves the cookie unset.
					if (startIdx != -1 && endIdx != -1) {
						cookieString = tmpCookie.substring(startIdx + 1,
								endIdx);
					} else if (startIdx != -1) {
						cookieString = tmpCookie.substring(startIdx + 1);
					}
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Send HTTP GET with extra information.
	 * 
	 * @param url
	 *            URL to send the GET request.
	 * @param authorize
	 *            sends the "Authorization" HTTP header
	 * @param credentials
	 *            to be send along with the HTTP GET request.
	 * @return String array with two elements. Element 0 contains the base URL
	 *         for the server, element 1 contains the response body. Null if
	 *         the server did not answer with 200 (OK).
	 */
	public String[] sendHttpGetBaseUrl(String url, boolean authorize,
			String credentials) {
		// Open Connection and send request to the URL
		HttpConnection conn = null;
		InputStream dis = null;
		StringBuffer responseMessage = new StringBuffer();
		String baseUrl = "";

		try {
			if (debug) {
				DropMeLogger.getInstance().write(
						getClass(),
						"Sending GET request with returning base URL (" + url
								+ ")", DropMeLogger.INFO);
			}

			conn = (HttpConnection) Connector.open(url);

			// Set the request method and headers
			conn.setRequestMethod(HttpConnection.GET);
			if (authorize) {
				conn.setRequestProperty("Authorization", credentials);
			}
			conn.setRequestProperty("X-DROPme-Version",
					ResourceManager.getInstance().getSetting("clientVersion"));
			applyCookie(conn);
			// Protocol + domain + port + "/"
			baseUrl = conn.getProtocol() + "://" + conn.getHost() + ":"
					+ conn.getPort() + '/';

			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Opening Input Stream", DropMeLogger.INFO);
			}
			// Open the data streams
			dis = conn.openInputStream();
			// The status is checked only after the input stream is open. Any status other than 200
			// returns null, and the finally block still runs.
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				if (conn != null) {
					conn.close();
				}
				if (dis != null) {
					dis.close();
				}
				return null;
			}
			// The cookie is taken only from a 200 response, since every other status has already
			// returned.
			getCookie(conn);
			if (debug) {
				DropMeLogger.getInstance().write(getClass(), "Reading response", DropMeLogger.INFO);
			}

			int ch;
			// Each byte becomes one char, so a two-byte UTF-8 character such as 'é' appears as two
			// characters.
			while ((ch = dis.read()) != -1) {
				responseMessage.append((char) ch);
			}

		} catch (Exception e) {
			// Any failure, including a read error partway through, yields the characters read so
			// far followed by "ERROR" rather than null.
			e.printStackTrace();
			responseMessage.append("ERROR");
		} finally {
			try {
				if(conn != null)conn.close();
			} catch (IOException e) {
				conn = null;
			}
			try {
				if(dis != null)dis.close();
			} catch (IOException e) {
				dis = null;
			}
		}
		// Element 0 is the base URL and element 1 the body or error text; the array is returned
		// even after an error.
		String[] returnData = new String[2];
		returnData[0] = baseUrl;
		returnData[1] = responseMessage.toString();
		if (debug) {
			DropMeLogger.getInstance().write(getClass(),
					"Base URL was (" + returnData[0] + ")", DropMeLogger.INFO);
			DropMeLogger.getInstance().write(getClass(),
					"Response was\n" + returnData[1], DropMeLogger.INFO);
		}
		return returnData;
	}

	/**
	 * Sends a HTTP GET request.
	 * 
	 * @param url
	 *            URL to send the GET request.
	 * @param authorize
	 *            sends the "Authorization" HTTP header
	 * @param credentials
	 *            to be send along with the HTTP GET request.
	 * @return The response from the server, or null if the server did not
	 *         answer with 200 (OK)
	 */
	public String sendHttpGet(String url, boolean authorize, String credentials) {

		HttpConnection conn = null;
		InputStream dis = null;
		StringBuffer responseMessage = new StringBuffer();

		try {
			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Sending GET request (" + url + ")",
						DropMeLogger.INFO);
			}
			
			conn = (HttpConnection) Connector.open(url);
			// Set the request method and headers
			conn.setRequestMethod(HttpConnection.GET);
			if (authorize) {
				conn.setRequestProperty("Authorization",
						credentials);
			}
			conn.setRequestProperty("X-DROPme-Version",
					ResourceManager.getInstance().getSetting("clientVersion"));
			applyCookie(conn);
			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Opening Input Stream",
						DropMeLogger.INFO);
			}
			// Open the data streams
			dis = conn.openInputStream();
			// A non-200 status returns null; here the connection is closed only by the finally
			// block.
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				if (dis != null) {
					dis.close();
				}
				return null;
			}
			// If the response contains the session cookie, store it
			getCookie(conn);
			int ch;
			while ((ch = dis.read()) != -1) {
				responseMessage.append((char) ch);
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseMessage.append("ERROR");
		} finally {
			try {
				if(conn != null)conn.close();
			} catch (IOException e) {
				conn = null;
			}
			try {
				if(dis != null)dis.close();
			} catch (IOException e) {
				dis = null;
			}
		}
		if (debug) {
			DropMeLogger.getInstance().write(getClass(),
					"Response was\n" + responseMessage.toString(),
					DropMeLogger.INFO);
		}
		return responseMessage.toString();
	}

	/**
	 * Sends a single HTTP GET request. No data is read from the response; a
	 * session cookie in the response header is stored.
	 * 
	 * @param url
	 *            The URL to which to send a HTTP GET request.
	 * @return The response Code for the GET request, or -1 on error
	 */
	public int sendSingleHttpGet(String url) {
		// This request carries only the session cookie, with no Authorization or version header.
		HttpConnection conn = null;
		try {
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.GET);
			applyCookie(conn);
			// Reading the status sends the request, so the cookie must be applied before this
			// line.
			int response = conn.getResponseCode();
			// If the response contains the session cookie, store it
			getCookie(conn);
			if (debug) {
				DropMeLogger.getInstance().write(
						getClass(),
						"HTTP GET to " + url + " returned code "
								+ response, DropMeLogger.ERROR);
			}
			return response;
		} catch (IOException e) {
			// Only IOException maps to -1. Other exceptions, such as IllegalArgumentException from
			// Connector.open for a malformed URL, reach the caller.
			if (debug) {
				DropMeLogger.getInstance().write(
						getClass(),
						"Error sending HTTP GET to " + url,
						DropMeLogger.ERROR);
				e.printStackTrace();
			}
		} finally {
			try {
				if(conn != null)conn.close();
			} catch (IOException e) {
				conn = null;
			}
		}
		return -1;
	}

	/**
	 * Sends a HTTP POST request.
	 * 
	 * @param url
	 *            URL used to send the request.
	 * @param requestString
	 *            The body of the request.
	 * @param authorize
	 *            sends the "Authorization" HTTP header
	 * @param credentials
	 *            to be send along with the HTTP POST request.
	 * @return The body of the response from the server.
	 */
	public String sendHttpPost(String url, String requestString,
			boolean authorize, String credentials) {
		HttpConnection conn = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		StringBuffer responseMessage = new StringBuffer();
		try {
			// An empty URL returns this text instead of null, so callers receive it as if it were
			// a response body.
			if (url == null || url.length() == 0) {
				return "URL cant be null or empty";
			}
			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Sending POST request (" + url + ")",
						DropMeLogger.INFO);
			}
			// Open Connection and send request to the URL
			conn = (HttpConnection) Connector.open(url);
			// Set the request method and headers
			conn.setRequestMethod(HttpConnection.POST);
			if (authorize) {
				conn.setRequestProperty("Authorization",
						credentials);
			}
			conn.setRequestProperty("X-DROPme-Version",
					ResourceManager.getInstance().getSetting("clientVersion"));
			applyCookie(conn);

			if (debug)
				DropMeLogger.getInstance().write(getClass(),
						"Opening Data Output Stream",
						DropMeLogger.INFO);

			dos = conn.openDataOutputStream();

			// TODO: Use dos.write(byte[]) instead
			byte[] requestBody = requestString.getBytes();
			// writeChars writes two bytes per char, so these 8 characters become 16 bytes. The
			// request bytes follow one by one, in the platform default encoding.
			dos.writeChars("logData ");
			for (int i = 0, len = requestBody.length; i < len; i++) {
				dos.writeByte(requestBody[i]);
			}
			// Reading a header sends the request, so the cookie is read once the body is written
			getCookie(conn);

			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Request body written (" + requestString + ")",
						DropMeLogger.INFO);
				DropMeLogger.getInstance().write(getClass(),
						"Opening Data Input Stream",
						DropMeLogger.INFO);
			}
			// Read the response
			dis = new DataInputStream(conn.openInputStream());

			int ch;
			while ((ch = dis.read()) != -1) {
				responseMessage.append((char) ch);
			}

		} catch (Exception e) {
			e.printStackTrace();
			responseMessage.append("ERROR");
		} finally {
			try {
				if(conn != null)conn.close();
			} catch (IOException e) {
				conn = null;
			}
			try {
				if(dis != null)dis.close();
			} catch (IOException e) {
				dis = null;
			}
			try {
				if(dos != null)dos.close();
			} catch (IOException e) {
				dos = null;
			}
		}

		if (debug) {
			DropMeLogger.getInstance().write(getClass(),
					"Response was\n" + responseMessage.toString(),
					DropMeLogger.INFO);
		}

		return responseMessage.toString();
	}

	/**
	 * Sends a HTTP POST request. As long as the response carries a Location
	 * header, the redirect is followed.
	 * 
	 * @param url
	 *            The URL to which to send the POST request.
	 * @param requestString
	 *            The body of the POST request.
	 * @param authorize
	 *            sends the "Authorization" HTTP header
	 * @param credentials
	 *            to be send along with the HTTP POST request.
	 * @return The response body from the final server to respond.
	 */
	public String sendHttpPostWithRedirect(String url,
			String requestString, boolean authorize, String credentials) {
		HttpConnection conn = null;
		InputStream dis = null;
		StringBuffer responseMessage = new StringBuffer();
		DataOutputStream dos = null;
		try {
			if (url == null || url.length() == 0) {
				return "URL cant be null or empty";
			}
			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Sending POST request with redirects (" + url + ")",
						DropMeLogger.INFO);
			}
			// Open Connection and send request to the URL
			conn = (HttpConnection) Connector.open(url);
			// Set the request method and headers
			conn.setRequestMethod(HttpConnection.POST);
			applyCookie(conn);
			if (authorize) {
				conn.setRequestProperty("Authorization",
						credentials);
			}
			conn.setRequestProperty("X-DROPme-Version",
					ResourceManager.getInstance().getSetting("clientVersion"));

			if (debug)
				DropMeLogger.getInstance().write(getClass(),
						"Opening Data Output Stream",
						DropMeLogger.INFO);
			dos = conn.openDataOutputStream();

			byte[] requestBody = requestString.getBytes();
			for (int i = 0, len = requestBody.length; i < len; i++) {
				dos.writeByte(requestBody[i]);
			}
			// Reading a header sends the request, so the cookie is read once the body is written
			getCookie(conn);
			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Request body written (" + requestString + ")",
						DropMeLogger.INFO);
			}
			// Redirect hops receive Authorization only when their origin matches that of the first
			// URL.
			String origin = originOf(conn);
			String redirectURL;
			// The first header read, in getCookie or here, sends the request. The loop follows every
			// Location header, whatever the status, until a response has none.
			do {
				redirectURL = conn.getHeaderField("Location");
				if (redirectURL != null) {
					if (debug) {
						DropMeLogger.getInstance().write(getClass(),
								"Found redirect URL (" + redirectURL + ")",
								DropMeLogger.INFO);
					}
					// Each hop opens a fresh connection with the default GET method. The POST body
					// is therefore not resent, and neither the cookie nor the version header is
					// applied.
					conn.close();
					conn = (HttpConnection) Connector.open(redirectURL);
					if (authorize && origin.equals(originOf(conn))) {
						conn.setRequestProperty("Authorization",
								credentials);
					}
				}
			} while (redirectURL != null);
			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Opening Data Input Stream",
						DropMeLogger.INFO);
			}
			dis = conn.openInputStream();
			int ch;
			while ((ch = dis.read()) != -1) {
				responseMessage.append((char) ch);
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseMessage.append("ERROR");
		} finally {
			try {
				if(dis != null)dis.close();
			} catch (IOException e) {
				dis = null;
			}
			try {
				if(conn != null)conn.close();
			} catch (IOException e) {
				conn = null;
			}
			try {
				if(dos != null)dos.close();
			} catch (IOException e) {
				dos = null;
			}
		}
		if (debug) {
			DropMeLogger.getInstance().write(
					getClass(),
					"Final response was\n" + responseMessage.toString(),
					DropMeLogger.INFO);
		}
		return responseMessage.toString();
	}

	/**
	 * Sends a HTTP GET request. As long as the response carries a Location
	 * header, the redirect is followed.
	 * 
	 * @param url
	 *            The URL to which to send the GET request.
	 * @param authorize
	 *            sends the "Authorization" HTTP header
	 * @param credentials
	 *            to be send along with the HTTP GET request.
	 * @return The response body from the final server to respond.
	 */
	public String sendHttpGetWithRedirect(String url, boolean authorize,
			String credentials) {
		HttpConnection conn = null;
		InputStream dis = null;
		StringBuffer responseMessage = new StringBuffer();		
		try {
			if (url == null || url.length() == 0) {
				return "URL cant be null or empty";
			}
			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Sending GET (Plain responese) request with redirects ("
								+ url + ")",
						DropMeLogger.INFO);
			}
			// Open Connection and send request to the URL
			conn = (HttpConnection) Connector.open(url);
			// Set the request method and headers
			conn.setRequestMethod(HttpConnection.GET);
			applyCookie(conn);

			if (authorize) {
				conn.setRequestProperty("Authorization",
						credentials);
			}
			conn.setRequestProperty("X-DROPme-Version",
					ResourceManager.getInstance().getSetting("clientVersion"));
			// As in the POST variant, only same-origin hops receive Authorization, and each hop
			// carries no cookie or version header.
			String origin = originOf(conn);
			String redirectURL;
			do {
				redirectURL = conn.getHeaderField("Location");
				if (redirectURL != null) {
					if (debug) {
						DropMeLogger.getInstance().write(getClass(),
								"Found redirect URL (" + redirectURL + ")",
								DropMeLogger.INFO);
					}
					// The cookie is read from each redirecting response before it is closed; the
					// Set-Cookie of the final response is not read.
					getCookie(conn);
					conn.close();
					conn = (HttpConnection) Connector.open(redirectURL);

					if (authorize && origin.equals(originOf(conn))) {
						conn.setRequestProperty("Authorization",
								credentials);
					}
				}
			} while (redirectURL != null);

			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Opening Data Input Stream",
						DropMeLogger.INFO);
			}
			dis = conn.openInputStream();
			int ch;
			while ((ch = dis.read()) != -1) {
				responseMessage.append((char) ch);
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseMessage.append("ERROR");
		} finally {
			try {
				if(dis != null)dis.close();
			} catch (Exception e) {
				dis = null;
			}
			try {
				if(conn != null)conn.close();
			} catch (IOException e) {
				conn = null;
			}
		}
		if (debug) {
			DropMeLogger.getInstance().write(getClass(),
					"Response was\n" + responseMessage.toString(),
					DropMeLogger.INFO);
		}
		return responseMessage.toString();
	}

	/**
	 * Sends a HTTP GET request. As long as the response carries a Location
	 * header, the redirect is followed.
	 * 
	 * @param url
	 *            The URL to which to send the GET request.
	 * @param authorize
	 *            sends the "Authorization" HTTP header
	 * @param credentials
	 *            to be send along with the HTTP GET request.
	 * @return The InputStream of the final server to respond to the request,
	 *         or null on error.
	 */
	public InputStream getInputStreamWithRedirect(String url,
			boolean authorize, String credentials) {
		HttpConnection conn = null;
		InputStream dis = null;

		try {
			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Sending GET (InputStream) request with redirects ("
								+ url + ")",
						DropMeLogger.INFO);
			}

			// Open Connection and send request to the URL
			conn = (HttpConnection) Connector.open(url);

			// Set the request method and headers
			conn.setRequestMethod(HttpConnection.GET);
			if (authorize) {
				conn.setRequestProperty("Authorization",
						credentials);
			}
			conn.setRequestProperty("X-DROPme-Version",
					ResourceManager.getInstance().getSetting("clientVersion"));
			applyCookie(conn);

			String origin = originOf(conn);
			String redirectURL;
			do {
				redirectURL = conn.getHeaderField("Location");
				if (redirectURL != null) {
					if (debug) {
						DropMeLogger.getInstance().write(getClass(),
								"Found redirect URL (" + redirectURL + ")",
								DropMeLogger.INFO);
					}
					// As in sendHttpGetWithRedirect, the cookie comes only from responses that
					// redirect.
					getCookie(conn);
					conn.close();
					conn = (HttpConnection) Connector.open(redirectURL);
					if (authorize && origin.equals(originOf(conn))) {
						conn.setRequestProperty("Authorization",
								credentials);
					}
				}
			} while (redirectURL != null);

			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Opening Input Stream",
						DropMeLogger.INFO);
			}
			// The caller owns the returned stream and must close it. The connection stays open
			// while it is read, because closing it may close the stream too; finally closes it
			// only on the paths that hand back nothing.
			InputStream is = conn.openInputStream();
			conn = null;
			return is;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if(dis != null)dis.close();
				if(conn != null)conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sends a HTTP POST request and returns only the InputStream of the
	 * response.
	 * 
	 * @param url
	 *            The URL to which to send the POST request.
	 * @param requestString
	 *            The body of the POST request.
	 * @param authorize
	 *            sends the "Authorization" HTTP header
	 * @param credentials
	 *            to be send along with the HTTP POST request.
	 * @return The InputStream of response to the POST request, or null on an
	 *         internal server error or any other error.
	 */
	public InputStream getInputStreamPost(String url,
			String requestString, boolean authorize, String credentials) {
		OutputStream os = null;
		HttpConnection conn = null;

		try {

			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Sending POST request (" + url + ")",
						DropMeLogger.INFO);
			}

			// Open Connection and send request to the URL
			conn = (HttpConnection) Connector.open(url);
			// Set the request method and headers

			conn.setRequestMethod(HttpConnection.POST);
			if (authorize) {
				conn.setRequestProperty("Authorization",
						credentials);
			}
			conn.setRequestProperty("X-DROPme-Version",
					ResourceManager.getInstance().getSetting("clientVersion"));
			applyCookie(conn);

			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Opening Data Output Stream",
						DropMeLogger.INFO);
			}

			// The body is written as the request string's bytes in the platform default encoding.
			os = conn.openDataOutputStream();

			os.write(requestString.getBytes());

			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Request body written (" + requestString + ")",
						DropMeLogger.INFO);
			}

			// Handle an internal server error
			if (conn.getResponseCode() == HttpConnection.HTTP_INTERNAL_ERROR) {
				// Only status 500 gives null; any other status, including 404, returns the
				// response stream.
				return null;
			} else {
				// If the response contains the session cookie, store it
				getCookie(conn);
				if (debug) {
					DropMeLogger.getInstance().write(getClass(),
							"Opening Input Stream",
							DropMeLogger.INFO);
				}
				return conn.openInputStream();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if(os != null)os.close();
				if(conn != null)conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sends a HTTP Get request and returns only the InputStream of the
	 * response.
	 * 
	 * @param url
	 *            The URL to which to send the request.
	 * @param authorize
	 *            sends the "Authorization" HTTP header
	 * @param credentials
	 *            to be send along with the HTTP GET request.
	 * @return The InputStream of response to the GET request, or null on an
	 *         internal server error or any other error.
	 */
	public InputStream getInputStream(String url, boolean authorize,
			String credentials) {
		HttpConnection conn = null;
		InputStream is = null;
		try {

			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Sending GET request (" + url + ") "
								+ new Date(), DropMeLogger.INFO);
			}
			// Open Connection and send request to the URL
			conn = (HttpConnection) Connector.open(url,
					Connector.READ_WRITE, true);
			// The third argument of Connector.open asks for timeout exceptions, which arrive in
			// the catch below.
			conn.setRequestMethod(HttpConnection.GET);
			applyCookie(conn);
			if (authorize && credentials != null)
				conn.setRequestProperty("Authorization",
						credentials);
			// Client version header
			conn.setRequestProperty("X-DROPme-Version",
					ResourceManager.getInstance().getSetting("clientVersion"));
			if (debug) {
				DropMeLogger
						.getInstance()
						.write(getClass(),
								"Setting version in header: "
										+ conn
												.getRequestProperty("X-DROPme-Version"),
								DropMeLogger.INFO);
			}
			// Stored in the field so getResponseCode can report it after the stream is handed
			// back.
			responseCode = conn.getResponseCode();
			if (debug) {
				DropMeLogger.getInstance().write(
						getClass(),
						"HTTP Request to " + url
								+ " returned status code " + responseCode,
						DropMeLogger.INFO);
			}
			getCookie(conn);
			// As in getInputStreamPost, only 500 gives null, and every other status returns the
			// stream.
			if (responseCode == HttpConnection.HTTP_INTERNAL_ERROR) { // Handle an internal server error
				if (debug) {
					DropMeLogger
							.getInstance()
							.write(getClass(),
									"Internal error received from server.",
									DropMeLogger.INFO);
				}
				return null;
			} else {
				if (debug) {
					DropMeLogger.getInstance().write(getClass(),
							"Opening Input Stream",
							DropMeLogger.INFO);
				}
				is = conn.openInputStream();

				// The caller owns this stream and must close it. The connection stays open while
				// it is read, because closing it may close the stream too.
				conn = null;
				return is;
			}
		} catch (Exception e) {
			if (debug) {
				DropMeLogger.getInstance().write(getClass(),
						"Error opening HTTP stream: " + e.getMessage() + "\n"
								+ e.toString(), DropMeLogger.INFO);
				e.printStackTrace();
			}
			return null;
		} finally {
			// Only the paths that hand back no stream still hold the connection here.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (IOException e) {
				if (debug) {
					DropMeLogger.getInstance().write(getClass(),
							"Error closing HTTP stream: " + e.getMessage()
									+ "\n" + e.toString(), DropMeLogger.INFO);
					e.printStackTrace();
				}
			}
		}
	}
}
