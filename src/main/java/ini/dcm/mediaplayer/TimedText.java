/*
 * Builds subtitle data either from an Android Parcel or from plain values, keeping start time, end
 * time, MIME type and style presets in an integer-keyed map and the subtitle string in a field.
 * The Parcel constructor rewinds the parcel and reads a leading key. A local-setting block carries
 * a start time and a text byte array before the trailing entries, while a global-setting key goes
 * straight to them. Trailing entries may hold a total time or style presets, and parseStyle turns
 * each presets block into a private Style appended to one shared list. The time getters return -1,
 * and getMimeType returns null, when their key was never stored.
 */
package ini.dcm.mediaplayer;

import android.graphics.Rect;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class that encapsulates the represented timed text data.<br>
 * Think of it as equivalent to a standard timed text parcel.
 */
public class TimedText
{
    /**
     * The boolean from parseParcel is not kept, so a rejected parcel leaves whatever entries were
     * stored before the rejection, and text may stay null.
     */
    TimedText(Parcel parcelObj)
    {
        text = null;
        parseParcel(parcelObj);
    }

    /**
     * Constructor for a specific subtitle.
     */
    TimedText(String txt)
    {
        text = txt;
        bounds = null;
    }

    /**
     * A negative start or end time is not stored, so the matching getter returns -1. A null or
     * empty language is skipped, and any other language is stored under the MIME type key, which
     * is what getMimeType returns.
     */
    TimedText(String txt, int startMS, int endMS, String language)
    {
        text = txt;
        bounds = null;
        if (startMS >= 0)
        {
            values.put(KEY_SUBTITLETIME, Integer.valueOf(startMS));
        }
        if (endMS >= 0)
        {
            values.put(KEY_TIMEDTOTALTIME, Integer.valueOf(endMS));
        }
        if (!TextUtils.isEmpty(language))
        {
            values.put(KEY_MIMETYPE, language);
        }
    }

    /**
     * The end time comes from either the endMS constructor argument or a total-time entry in the
     * parcel, because both use KEY_TIMEDTOTALTIME.
     */
    public int getEndTime()
    {
        int endMS = -1;
        if (this.hasKey(KEY_TIMEDTOTALTIME))
        {
            endMS = ((Integer) this.requireValue(KEY_TIMEDTOTALTIME)).intValue();
        }
        return endMS;
    }

    public String getMimeType()
    {
        String result = null;
        if (this.hasKey(KEY_MIMETYPE))
        {
            result = ((String) this.requireValue(KEY_MIMETYPE));
        }
        return result;
    }

    public int getStartTime()
    {
        int startMS = -1;
        if (this.hasKey(KEY_SUBTITLETIME))
        {
            startMS = ((Integer) this.requireValue(KEY_SUBTITLETIME)).intValue();
        }
        return startMS;
    }

    public String getText()
    {
        return text;
    }

    /**
     * The range check comes first, so a key outside the accepted ranges reports false even if it
     * were present in the map.
     */
    private boolean hasKey(int key)
    {
        return isValidKey(key) && values.containsKey(key);
    }

    private boolean parseParcel(Parcel parcelObj)
    {
        // Rewinds so the whole parcel is decoded from its first int, whatever position the caller
        // left it at.
        parcelObj.setDataPosition(0);
        if (parcelObj.dataAvail() == 0)
        {
            return false;
        }

        // A local-setting block must be laid out as the start-time key, the start time, the
        // struct-text key, a length int and then a byte array, and any other tag aborts the parse.
        int mediaTypeKey = parcelObj.readInt();
        if (mediaTypeKey == KEY_LOCAL_SETTING)
        {
            int startTimeKey = parcelObj.readInt();
            if (startTimeKey != KEY_SUBTITLETIME)
            {
                return false;
            }
            int startTime = parcelObj.readInt();
            values.put(startTimeKey, Integer.valueOf(startTime));
            int textId = parcelObj.readInt();
            if (textId != KEY_STRUCT_TEXT)
            {
                return false;
            }
            int textLen = parcelObj.readInt();
            byte[] subtitleText = parcelObj.createByteArray();
            // A zero length or null array gives an empty string rather than null. Otherwise the
            // bytes are decoded with the platform default charset by new String(byte[]).
            if (subtitleText == null || textLen == 0)
            {
                // subtitle is just cleared with null text/length
                // or an empty string is to be displayed
                text = new String("");
            }
            else
            {
                text = new String(subtitleText);
            }
        }
        else if (mediaTypeKey != KEY_GLOBAL_SETTING)
        {
            MediaLog.w("TimedText", "Invalid timed text key found: " + mediaTypeKey);
            return false;
        }

        // Each trailing entry is an int key followed by its payload, and the loop ends when the
        // parcel has no data left.
        while (parcelObj.dataAvail() > 0)
        {
            int key = parcelObj.readInt();
            if (!isValidKey(key))
            {
                MediaLog.w("TimedText", "Invalid timed text key found: " + key);
                return false;
            }

            Object value = null;
            switch (key)
            {
                case KEY_TIMEDTOTALTIME:
                {
                    int totalTime = parcelObj.readInt();
                    values.put(KEY_TIMEDTOTALTIME, Integer.valueOf(totalTime));
                }
                break;
                case KEY_STYLE_PRESETS:
                {
                    // The shared styles list is stored under the presets key, so several presets
                    // blocks end up as one map entry holding all of their styles. A valid key
                    // without a case reads no payload, so the next int is taken as the next key.
                    parseStyle(parcelObj);
                    value = styles;
                }
                break;
                default:
                    break;

            }
            if (value != null)
            {
                if (values.containsKey(key))
                {
                    values.remove(key);
                }
                values.put(key, value);
            }
        }
        return true;
    }

    /**
     * The getters call hasKey before this method, so this exception is thrown only for a direct
     * call with a missing key.
     */
    private Object requireValue(int key)
    {
        if (!hasKey(key))
        {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        return values.get(key);
    }

    private boolean isValidKey(int key)
    {
        // The && operators bind tighter than ||, so the accepted ranges are 1..16, 101..107 and
        // 1001..10010. For example, 13 and 1005 pass, while 50 and 108 fail.
        return key >= 1 && key <= KEY_STRUCT_TEXT || key >= KEY_GLOBAL_SETTING
                && key <= KEY_STYLE_EDGE_COLOR || key >= KEY_TIMEDTOTALTIME && key <= 10010;
    }

    /**
     * Reads key/value pairs until an anchor entry, an unrecognised key or the end of the data.
     * Missing numeric fields stay -1 and missing anchors stay center.
     */
    private void parseStyle(Parcel parcelObj)
    {
        int defColor = -1;
        int defBack = -1;
        int defSize = -1;
        int defEdge = -1;
        int defEdgeColor = -1;
        Style.Position verAnch = Style.Position.center;
        Style.Position horAnch = Style.Position.center;
        float verPos = 0.0F;
        float horPos = 0.0F;
        byte[] data = null;
        boolean bold = false;
        boolean italic = false;
        boolean underline = false;
        boolean complete = false;
        while (!complete && parcelObj.dataAvail() > 0)
        {
            int key = parcelObj.readInt();
            switch (key)
            {
                case KEY_STYLE_COLOR_ID:
                {
                    defColor = parcelObj.readInt();
                }
                break;
                case KEY_STYLE_BACK_COLOR_ID:
                {

                    defBack = parcelObj.readInt();
                }
                break;
                case KEY_STYLE_FONT_SIZE:
                {
                    defSize = parcelObj.readInt();
                }
                break;
                case KEY_STYLE_FONT_STYLE:
                {
                    // The style value is decoded by arithmetic. For 3, bold is true (3%2==1),
                    // italic is true (3%4=3), and underline is false (3/4=0). For 5, bold is true,
                    // italic is false (5%4=1), and underline is true (5/4=1).
                    int style = parcelObj.readInt();
                    bold = (style % 2 == 1);
                    italic = ((style % 4) >= 2);
                    underline = ((style / 4) == 1);
                }
                break;
                case KEY_STYLE_EDGE_TYPE:
                {
                    defEdge = parcelObj.readInt();
                }
                break;
                case KEY_STYLE_EDGE_COLOR:
                {
                    defEdgeColor = parcelObj.readInt();
                }
                break;
                case KEY_FONTID:
                {
                    // The int read first gives the size of the array that readByteArray fills.
                    data = new byte[parcelObj.readInt()];
                    parcelObj.readByteArray(data);
                }
                break;
                case KEY_START_CHAR:
                case KEY_END_CHAR:
                {
                    int anchor = parcelObj.readInt();
                    Style.Position anchorPos = Style.Position.center;
                    // Codes 0 to 4 map to center, left, right, percentage and length, and any
                    // other code keeps center.
                    switch (anchor)
                    {
                        case 0:
                        {
                            anchorPos = Style.Position.center;
                        }
                        break;
                        case 1:
                        {
                            anchorPos = Style.Position.left;
                        }
                        break;
                        case 2:
                        {
                            anchorPos = Style.Position.right;
                        }
                        break;
                        case 3:
                        {
                            anchorPos = Style.Position.percentage;
                        }
                        break;
                        case 4:
                        {
                            anchorPos = Style.Position.length;
                        }
                        break;
                        default:
                            break;
                    }

                    float position = 0.0F;
                    // Only the percentage and length anchors carry a float offset in the parcel,
                    // so the other anchors leave the offset at 0.
                    if (anchorPos == Style.Position.percentage || anchorPos == Style.Position.length)
                    {
                        position = parcelObj.readFloat();
                    }

                    // The end-char key sets the vertical anchor and the start-char key sets the
                    // horizontal one.
                    if (key == KEY_END_CHAR)
                    {
                        verPos = position;
                        verAnch = anchorPos;
                    }
                    else if (key == KEY_START_CHAR)
                    {
                        horPos = position;
                        horAnch = anchorPos;
                    }

                    // an anchor entry also ends the style block; unlike an unknown key, it has been
                    // read whole, so nothing is stepped back
                    complete = true;
                }
                break;
                default:
                    // Steps back one int, which is 4 bytes, so the unread key is seen again by
                    // parseParcel's loop as a top-level key.
                    parcelObj.setDataPosition(parcelObj.dataPosition() - 4);
                    complete = true;
                    break;
            }
        }

        Style newStyle = new Style(defColor, defBack, defSize, bold, italic, underline, defEdge,
                defEdgeColor);
        // Positioning is copied only when font data was read, so without it the anchors stay
        // center and the offsets stay 0 even if an anchor entry was parsed.
        if (data != null)
        {
            newStyle.setFontData(data);
            newStyle.setPositioning(verAnch, verPos, horAnch, horPos);
        }
        // The list is created on first use, and each call appends exactly one Style.
        if (styles == null)
        {
            styles = new ArrayList<Style>();
        }
        styles.add(newStyle);
    }

    /**
     * Maps parcel key constants to Integer times, a String MIME type or the styles list.
     */
    private final HashMap<Integer, Object> values = new HashMap<Integer, Object>();
    String text = null;
    private List<Style> styles = null;
    Rect bounds;

    /**
     * Class that encapsulates a style found in a TimedText parcel.<br>
     * This object is optional and only stored if found in the parcel.
     */
    private static final class Style
    {
        /**
         * The declaration order matches the anchor codes 0 to 4 read in parseStyle.
         */
        enum Position
        {
            center,
            left,
            right,
            percentage,
            length
        }

        public Style(int fontColor, int backgroundColor, int textSize, boolean bold, boolean italic,
                     boolean underline, int edgeType, int edgeColor)
        {
            this.fontColor = fontColor;
            this.backgroundColor = backgroundColor;
            this.textSize = textSize;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.edgeType = edgeType;
            this.edgeColor = edgeColor;

            fontData = null;
            horizontalAnchor = verticalAnchor = Position.center;
            verticalOffset = 0.0F;
            horizontalOffset = 0.0F;
        }

        public final int fontColor;
        public final int backgroundColor;
        public final int textSize;
        public final boolean bold;
        public final boolean italic;
        public final boolean underline;
        public final int edgeType;
        public final int edgeColor;

        byte[] fontData;

        Position verticalAnchor, horizontalAnchor;
        float verticalOffset, horizontalOffset;

        void setPositioning(Position verAnch, float verPos, Position horAnch, float horPos)
        {
            verticalAnchor = verAnch;
            verticalOffset = verPos;
            horizontalAnchor = horAnch;
            horizontalOffset = horPos;
        }

        void setFontData(byte[] data)
        {
            fontData = data;
        }
    }

    /**
     * These tags form the ranges that isValidKey accepts.
     */
    private static final int KEY_STYLE_FONT_STYLE = 2;
    private static final int KEY_SUBTITLETIME = 7;
    private static final int KEY_STYLE_PRESETS = 13;
    // a compressed UTF-8 buffer
    private static final int KEY_STRUCT_TEXT = 16;
    private static final int KEY_GLOBAL_SETTING = 101;
    private static final int KEY_LOCAL_SETTING = 102;
    private static final int KEY_STYLE_COLOR_ID = 103;
    private static final int KEY_STYLE_BACK_COLOR_ID = 104;
    private static final int KEY_STYLE_FONT_SIZE = 105;
    private static final int KEY_STYLE_EDGE_TYPE = 106;
    private static final int KEY_STYLE_EDGE_COLOR = 107;
    private static final int KEY_TIMEDTOTALTIME = 1001;
    private static final int KEY_FONTID = 1002;
    private static final int KEY_START_CHAR = 1003;
    private static final int KEY_END_CHAR = 1004;
    private static final int KEY_MIMETYPE = 1005;

}
