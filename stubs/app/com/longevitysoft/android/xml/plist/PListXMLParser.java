// Small replacement for the longevitysoft Android plist library (no registry serves it): XML plists only.
package com.longevitysoft.android.xml.plist;

import android.util.Xml;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.False;
import com.longevitysoft.android.xml.plist.domain.Integer;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.Real;
import com.longevitysoft.android.xml.plist.domain.String;
import com.longevitysoft.android.xml.plist.domain.True;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an XML plist with the platform's pull parser and hands the tree to its handler.
 */
public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    public void parse(InputStream in) throws IOException {
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(in, "UTF-8");
            xml.nextTag();
            xml.require(XmlPullParser.START_TAG, null, "plist");
            xml.nextTag();
            handler.setPlist(new PList(read(xml)));
        } catch (XmlPullParserException | NumberFormatException e) {
            throw new IOException("not a plist: " + e.getMessage(), e);
        }
    }

    /** Reads the element the parser stands on, and leaves it on that element's end tag. */
    private PListObject read(XmlPullParser xml) throws IOException, XmlPullParserException {
        java.lang.String tag = xml.getName();
        switch (tag) {
            case "dict":
                Dict dict = new Dict();
                while (xml.nextTag() == XmlPullParser.START_TAG) {
                    xml.require(XmlPullParser.START_TAG, null, "key");
                    java.lang.String key = xml.nextText();
                    xml.nextTag();
                    dict.getConfigMap().put(key, read(xml));
                }
                return dict;
            case "array":
                Array array = new Array();
                while (xml.nextTag() == XmlPullParser.START_TAG) {
                    array.add(read(xml));
                }
                return array;
            case "string":
                return new String(xml.nextText());
            case "integer":
                return new Integer(java.lang.Integer.parseInt(xml.nextText().trim()));
            case "real":
                return new Real(Float.parseFloat(xml.nextText().trim()));
            case "true":
                xml.nextTag();
                return new True();
            case "false":
                xml.nextTag();
                return new False();
            default:
                // This stub fails the whole parse, as an IOException, on any element other than
                // the seven above, such as date or data; the longevitysoft library also reads date
                // and data values.
                throw new XmlPullParserException("unsupported plist element <" + tag + ">");
        }
    }
}
