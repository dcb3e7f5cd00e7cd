/*
 * Flattens an XML error body into a map from element name to its trimmed text. parse wraps the
 * bytes in a stream, runs parseErrorTags with no stop tag so the whole document is read, and
 * closes the stream. Null input or any XML or IO error yields null rather than a partial map.
 */
package ini.dcm.mediaplayer.ibis.drm;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DrmErrorParser {
    /**
     * Text from TEXT events accumulates until the next end tag, which stores it under that tag's
     * local name and resets the buffer; a repeated tag keeps its last value. Text goes to
     * whichever end tag follows it: <a>hi<c/></a> gives {c=hi}, and whitespace between elements
     * gives a parent an empty entry, e.g. <e><code>7</code>\n</e> gives {code=7, e=}.
     */
    private static HashMap<String, String> parseErrorTags(InputStream inputStream, String stopTagName) {
        HashMap<String, String> res = new HashMap<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(inputStream, null);
            int eventType = xpp.getEventType();
            StringBuilder accumulator = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        if (accumulator != null) {
                            String tag = xpp.getName();
                            res.put(tag, accumulator.toString().trim());
                            // The stop tag is matched case-insensitively and only once text has
                            // been collected; the map gathered so far is then returned at once.
                            if (stopTagName != null && xpp.getName().toLowerCase().equals(stopTagName.toLowerCase())) {
                                MediaLog.debug("DocomoDrmErrorXmlParser","found tag, return");
                                return  res;
                            }
                            accumulator = null;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (accumulator == null)
                            accumulator = new StringBuilder();
                        accumulator.append(xpp.getText());
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
            return res;
        } catch (XmlPullParserException e) {
            // Malformed XML is logged with its position, and the partly filled map is dropped.
            MediaLog.debug("DocomoDrmErrorXmlParser","res size "+ res.size());
           MediaLog.warn("DocomoDrmErrorXmlParser", "Xml parse error: "
                    + "(" + e.getLineNumber() + ": " + e.getColumnNumber() + ")" + " " +  e.getDetail());
        } catch(IOException ex) {
            MediaLog.debug("DocomoDrmErrorXmlParser", ex.toString(), ex);
        }
        return null;
    }

    /**
     * Null comes back both for null bytes and for unparsable ones, so callers check for null
     * either way.
     */
    public static HashMap<String, String> parse (byte[] res) {
        if (res != null) {
            InputStream inputStream = new ByteArrayInputStream(res);
            HashMap<String, String> parsedItem = parseErrorTags(inputStream, null);
            try {
                inputStream.close();
            } catch (IOException ignore) {

            }
            return parsedItem;
        }
        else {
            return null;
        }
    }

}
