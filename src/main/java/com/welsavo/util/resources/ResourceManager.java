package com.welsavo.util.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton holding messages, labels and settings loaded from XML resources in the application
 * package.
 */
public class ResourceManager {

    private Hashtable messages;
    private Hashtable settings;
    private Hashtable labels;
    private static ResourceManager ref = null;

    private ResourceManager() {
        // Only "sv" and "en" match. Other locales, including ones with a region such as "en-US",
        // and a null property all fall back to "en".
        String language = System.getProperty("microedition.locale");

        messages = new Hashtable();
        settings = new Hashtable();
        labels = new Hashtable();

        if (!"sv".equalsIgnoreCase(language) && !"en".equalsIgnoreCase(language)) {
            language = "en";
        }

        // Failures are only printed. Tables loaded before the failing file keep their data, and
        // the rest stay empty.
        try {
            messages = loadXML("message", "/resources/" + "messages_" + language + ".xml");
            labels = loadXML("label", "/resources/" + "labels_" + language + ".xml");
            settings = loadXML("setting", "/resources/" + "settings.xml");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic method to load XML.
     */
    private Hashtable loadXML(String valuePairName, String file) throws XmlPullParserException, IOException {

        // Expects pairs such as <setting><name>k</name><value>v</value></setting>, where
        // valuePairName is the outer element.
        Hashtable data = new Hashtable();

        InputStream input = getClass().getResourceAsStream(file);
        if (input == null) {
            throw new IOException("Cannot find XML file '" + file + "'.");
        }

        try {
            KXmlParser parser = new KXmlParser();
            // Resource files are read as UTF-8 whatever the platform default is.
            parser.setInput(input, "UTF-8");

            String name = null;
            String value = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == KXmlParser.START_TAG) {
                    if ("name".equals(parser.getName())) {
                        name = parser.nextText().trim();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText().trim();
                    }
                } else if (parser.getEventType() == KXmlParser.END_TAG) {
                    // name and value are not reset between pairs, so a pair that lacks one reuses
                    // the previous pair's text.
                    if (valuePairName.equals(parser.getName())) {
                        data.put(name, value);
                    }
                }
            }
        } finally {
            input.close();
        }

        return data;
    }

    /**
     * Get the singleton instance.
     *
     * @return A singleton instance of the ResourceManager class.
     */
    static public ResourceManager getInstance() {
        if (ref == null) {
            ref = new ResourceManager();
        }
        return ref;
    }

    /**
     * Reads ref directly, so getInstance() must have been called before this.
     */
    static public String getCredentials() {
        return (String) ref.settings.get("httpCredentials");
    }

    /**
     * Method to load a label message from the resource file based on the
     * provided key.
     *
     * @param key The key value to use when fetching the message from the
     * resource file.
     *
     * @return Message mapped to the provided key.
     */
    public String getMessage(String key) {
        return (String) messages.get(key);
    }

    /**
     * Method to load a label from the resource file based on the provided key.
     *
     * @param key The key value to use when fetching the label from the resource
     * file.
     *
     * @return Label mapped to the provided key.
     */
    public String getLabel(String key) {
        return (String) labels.get(key);
    }

    /**
     * Method to load a setting from the resource file based on the provided
     * key.
     *
     * @param key The key value to use when fetching the setting from the
     * resource file.
     *
     * @return Setting mapped to the provided key.
     */
    public String getSetting(String key) {
        return (String) settings.get(key);
    }

    /**
     * Method to load an image the provided key.
     */
    public Image getImage(String key) throws IOException {
        // key is a resource path inside the application package.
        InputStream input = getClass().getResourceAsStream(key);
        try {
            return Image.createImage(input);
        } finally {
            input.close();
        }
    }
}
