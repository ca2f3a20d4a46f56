/*
 * Walks an XML pull parser over the whole document and, for each start tag named type, stores its
 * extension and mimetype attributes in a new TypeParser.
 */
package com.zalvitor.fileloker;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads res/xml/mimetype.xml: each {@code <type extension=".pdf" mimetype="application/pdf"/>}
 * goes into a TypeParser.
 */
public class XMLParser {

    public TypeParser fromXmlResource(XmlResourceParser parser) throws XmlPullParserException {
        TypeParser types = new TypeParser();
        try {
            // Other tags and events are skipped; a type tag lacking an attribute passes null for
            // it.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
                    types.putMimeType(parser.getAttributeValue(null, "extension"),
                            parser.getAttributeValue(null, "mimetype"));
                }
            }
        } catch (IOException e) {
            // IOException is rethrown as XmlPullParserException, and the finally block closes the
            // parser on every path.
            throw new XmlPullParserException(e.toString());
        } finally {
            parser.close();
        }
        return types;
    }
}
