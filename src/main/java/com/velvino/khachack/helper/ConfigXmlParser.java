/*
 * Parses a configuration XML string into a map from each AppConfig element's key attribute to its
 * value or url attribute. parse walks the root element's direct children, passing each AppConfig
 * start tag to readLink and any other element to skip. Both leave the parser on that child's end
 * tag, so the loop resumes cleanly. The map is rebuilt on every parse call and then returned.
 */
package com.velvino.khachack.helper;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigXmlParser {

    /**
     * Replaced by a fresh map at the start of each parse call; a key repeated in the XML keeps the
     * last value read.
     */
    private Map<String, String> mConfigMap;

    /**
     * A null namespace passed to require means only the event type and tag name are checked.
     */
    private final String ns = null;

    public Map<String, String> parse(String configData)
            throws XmlPullParserException, IOException {

        mConfigMap = new HashMap<String, String>();
        InputStream in = new ByteArrayInputStream(configData.getBytes());
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);

            // Moves onto the root start tag, so the loop below stops at the root's matching end
            // tag.
            parser.nextTag();

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the entry tag
                if (name.equals("AppConfig")) {

                    // Example: <AppConfig key="help" url="x"/> puts help -> x into the map.
                    readLink(parser);
                } else {
                    skip(parser);
                }
            }
        } finally {
            in.close();
        }

        return mConfigMap;
    }

    private void readLink(XmlPullParser parser) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, "AppConfig");
        String tag = parser.getName();
        String relType = parser.getAttributeValue(null, "key");

        if (tag.equals("AppConfig")) {
            // These five keys take their text from the value attribute; every other key reads url,
            // and a missing attribute is stored as null.
            if (relType.equals("googleanalyticsid") || relType.equals("facebookAppId") || relType.equals("facebookAppSecret") || relType.equals("twitterConsumerKey")
                    || relType.equals("twitterConsumerSecret")) {
                String link = parser.getAttributeValue(null, "value");
                mConfigMap.put(relType, link);
                // The next tag must be this element's end tag; text or a child element inside
                // AppConfig makes nextTag or the require below throw.
                parser.nextTag();
            } else {
                String link = parser.getAttributeValue(null, "url");
                mConfigMap.put(relType, link);
                parser.nextTag();
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "AppConfig");
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting: for <a><b/></a> starting on a, depth goes 1, 2, 1, 0, leaving the parser
        // on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
