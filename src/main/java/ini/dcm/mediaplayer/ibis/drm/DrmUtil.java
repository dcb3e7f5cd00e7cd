/*
 * Parses DRM initialization data out of a PSSH box to get a key ID, unprovisions Widevine, and
 * builds header maps that hold several values per key. parseKeyId takes the scheme-specific
 * payload of a PSSH box for the requested system and passes it to one of two parsers.
 * WidevineInitData walks protobuf-style tags. PlayReadyInitData walks a little-endian record list
 * and reads the KID element of its XML record. Both parsers turn 16 bytes into a UUID with
 * readUuid, catch their own errors and leave their fields null. parseHeaders splits header text
 * into lines and passes each one to addHeader, which appends to a value list per key.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.media.DeniedByServerException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DrmUtil {
    /**
     * Creates a media DRM for Widevine with the given origin and sends the literal "unprovision"
     * message.
     */
    public static void unprovision(Context context,
            IbisMediaDrmFactory factory,
            String origin) throws DeniedByServerException {
        ExoMediaDrm mediaDrm = factory.createMediaDrm(context, C.WIDEVINE_UUID);
        mediaDrm.setPropertyString("origin", origin);
        byte[] unprovisionMessage = "unprovision".getBytes();
        try {
            mediaDrm.provideProvisionResponse(unprovisionMessage);
        } catch (DeniedByServerException e) {
            // From API 28 the DRM's metrics are attached to the exception through MediaDrmMetrics
            // before it is rethrown; older releases rethrow it unchanged.
            if (Build.VERSION.SDK_INT >= 28) {
                throw (DeniedByServerException) MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e);
            } else {
                throw e;
            }
        } finally {
            // Runs on success and on failure alike, so the DRM instance is released even when the
            // exception is rethrown.
            mediaDrm.release();
        }
    }

    /**
     * Holds values read from Widevine init data: keyId from field 2, data from field 3 and
     * requestId from field 4. Each stays null when its field is absent or comes after a field that
     * stops the parse; the two UUIDs also stay null when their field holds fewer than 16 bytes.
     */
    public static class WidevineInitData {
        UUID keyId;
        UUID requestId;
        byte[] data;

        /**
         * The field number is the tag shifted right by three, and the low three bits are the wire
         * type. Tag 0x12 gives field 2 with wire type 2. A tag of 0x80 or more widens to a
         * negative int and gives a number that matches no handled field.
         */
        static private int getFieldNumber(byte val) {
            return (val >>> 3);
        }

        /**
         * Widevine初期化データ（protobuf形式）を解析する
         *
         * @param data
         */
        WidevineInitData(byte[] data) {
            // x is the read cursor. Each loop step consumes one tag byte; a length-delimited field
            // also consumes one length byte and its payload.
            int x = 0;
            try {
                SEEK:while (x < data.length) {
                    int fieldInformation = data[x++];
                    int wtToValidate = fieldInformationToWireType(fieldInformation);
                    int fieldNumber = getFieldNumber((byte)fieldInformation);
                    switch (wtToValidate) {
                        // Wire types 6 and 7 (returned as -1) and varints end the parse, so no
                        // field after a varint is ever read.
                        case -1:
                        case 0:
                            // limit over or WT_VARINT not support.
                            break SEEK;
                        case 1:
                            // WT_64BIT not support.
                            break SEEK;
                        // The length is one unsigned byte, 0 to 255. If the payload runs past the
                        // end of the array, arraycopy throws; the catch below logs it and keeps
                        // the fields already set. Example: bytes 12 10 followed by 16 bytes set
                        // keyId and move x from 0 to 18.
                        case 2: {
                            int size = data[x++] & 0xFF;
                            byte[] temp = new byte[size];
                            System.arraycopy(data, x, temp, 0, size);
                            x += size;

                            // A repeated field number overwrites the earlier value; any other
                            // field number is skipped once its payload has been consumed.
                            if (fieldNumber == 2) {
                                keyId = readUuid(temp);
                            } else if (fieldNumber == 3) {
                                this.data = temp;
                            } else if (fieldNumber == 4) {
                                requestId = readUuid(temp);
                            }
                            break;
                        }
                        // Only the tag byte is consumed here. Wire type 4 matches no case and is
                        // passed over the same way, by moving on to the next byte.
                        case 3:
                            // WT_START_GROUP is skipped.
                            break;
                        case 5:
                            // WT_32BIT not support.
                            break SEEK;
                    }
                }
            } catch (Exception e) {
                MediaLog.debug("DrmUtil", "error while parsing Widevine initialization data: " + e);
            }
        }

        /** @return wire type, or -1 if the wire type is unknown */
        private static int fieldInformationToWireType(int fieldInformation) {
            switch (fieldInformation & 0x07) {
                case 0:
                    return WT_VARINT;
                case 1:
                    return WT_64BIT;
                case 2:
                    return WT_LENGTH_DELIMITED;
                case 3:
                    return WT_START_GROUP;
                case 4:
                    return WT_END_GROUP;
                case 5:
                    return WT_32BIT;
            }
            return -1;
        }

        static final protected int WT_VARINT = 0;			/* int32, int64, uint32, uint64, sint32, sint64, bool, enum */
        static final protected int WT_64BIT = 1;		 	/* fixed64, sfixed64, double */
        static final protected int WT_LENGTH_DELIMITED = 2; /* string, bytes, embedded messages, packed repeated fields */
        static final protected int WT_START_GROUP = 3;		/* Deprecated(start group), */
        static final protected int WT_END_GROUP = 4; 		/* Deprecated(end group), */
        static final protected int WT_32BIT = 5;    		/* fixed32, sfixed32, float */
    }

    /**
     * Holds the UUID read from the KID element of PlayReady init data. It stays null when no
     * record of type 1 carries a KID of at least 16 bytes, or when parsing fails.
     */
    public static class PlayReadyInitData {
        UUID systemId;

        /**
         * Layout read here: a 4-byte little-endian length at offset 0, then a 2-byte record count
         * at offset 4, then records from offset 6. Each record is a 2-byte type, a 2-byte length
         * and that many bytes. Example: count 1 with a type-1 record of 40 bytes moves offset from
         * 6 to 50.
         */
        PlayReadyInitData(byte[] rawData) {
            try {
                // The value is discarded, but input shorter than four bytes still throws here and
                // ends in the catch.
                readIntLittleEndian(rawData, 0);    // int lengthSize
                // Counts and lengths are signed 16-bit reads, so values of 0x8000 or more come
                // back negative. A negative count skips the loop, and a negative length throws
                // when the array is allocated, which ends in the catch.
                int recordCount = readShortLittleEndian(rawData, 4);
                for (int i = 0, offset = 6; i < recordCount; i++) {
                    int recordType = readShortLittleEndian(rawData, offset);
                    offset += 2;
                    int recordLength = readShortLittleEndian(rawData, offset);
                    offset += 2;
                    byte[] recordValue = new byte[recordLength];
                    System.arraycopy(rawData, offset, recordValue, 0, recordLength);
                    offset += recordLength;
                    if (recordType == 1) {
                        // XML
                        parseXml(recordValue);
                    }
                }
            } catch (Exception e) {
                MediaLog.debug("DrmUtil", "error while parsing PlayReady initialization data: " + e);
            }
        }

        /**
         * Wraps from offset to the end, so the read throws when fewer than four bytes remain.
         */
        private static int readIntLittleEndian(byte[] bytes, int offset) {
            return ByteBuffer.wrap(bytes, offset, bytes.length - offset).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        private static void swapBytes(byte[] array, int l, int i) {
            byte o = array[l];
            array[l] = array[i];
            array[i] = o;
        }

        private static int readShortLittleEndian(byte[] bytes, int offset) {
            return ByteBuffer.wrap(bytes, offset, bytes.length - offset).order(ByteOrder.LITTLE_ENDIAN).getShort();
        }

        /**
         * The XML is decoded as UTF-16LE. currentTag tracks the innermost open element and is
         * cleared on any end tag, so only text directly inside a KID element, before any child
         * element closes, is decoded. A later KID replaces an earlier one.
         */
        void parseXml(byte[] rawData) {
            ByteArrayInputStream in = new ByteArrayInputStream(rawData);
            try {
                XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                xpp.setInput(in, "UTF-16LE");
                String currentTag = null;
                for (int eventType = xpp.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentTag = xpp.getName();
                            break;
                        case XmlPullParser.END_TAG:
                            currentTag = null;
                            break;
                        case XmlPullParser.TEXT:
                            // Malformed Base64 throws IllegalArgumentException, which the catch in
                            // this method does not handle. It reaches the constructor's catch and
                            // ends the record loop there.
                            if (TextUtils.equals(currentTag, "KID")) {
                                // id is LSB first
                                byte[] bytes = Base64.decode(xpp.getText(), Base64.NO_WRAP);
                                // 16 is Long.SIZE >> 2. The swaps reverse bytes 0-3, 4-5 and 6-7,
                                // turning the GUID layout, whose first three groups are
                                // little-endian, into the big-endian order readUuid reads. Bytes
                                // 8-15 are left as they are.
                                if (bytes.length >= (Long.SIZE >> 2)) {
                                    swapBytes(bytes, 0, 3);
                                    swapBytes(bytes, 1, 2);
                                    swapBytes(bytes, 4, 5);
                                    swapBytes(bytes, 6, 7);

                                    systemId = readUuid(bytes);
                                }
                            }
                            break;
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                MediaLog.debug("DrmUtil", "error while parsing PlayReady initialization data: " + e);
            }
        }
    }

    /**
     * Returns null when the license has no data for uuid, when uuid is neither Widevine nor PlayReady, or
     * when parsing yields nothing.
     */
    public static UUID parseKeyId(UUID uuid, byte[] license) {
        // PsshAtomUtil returns null when license is not a parsable PSSH box or when its system ID
        // differs from uuid.
        byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(license, uuid);
        if (psshData == null) {
            return null;
        }

        try {
            if (uuid.equals(C.WIDEVINE_UUID)) {
                return new WidevineInitData(psshData).keyId;
            } else if (uuid.equals(C.PLAYREADY_UUID)) {
                return new PlayReadyInitData(psshData).systemId;
            }
        } catch (Exception e) {
            MediaLog.debug("DrmUtil", "not a valid license");
        }
        return null;
    }

    /**
     * Reads the first 16 bytes as two big-endian longs, most significant half first. Bytes after
     * the sixteenth are ignored, and shorter input gives null.
     */
    static private UUID readUuid(byte[] b) {
        if (b.length < 16) {
            return null;
        }
        ByteBuffer buff = ByteBuffer.wrap(b);
        UUID uuid = new UUID(buff.getLong(), buff.getLong());
        return uuid;
    }

    /**
     * Anchored at the start, so replaceAll strips only leading whitespace; trailing spaces stay in
     * the value.
     */
    private static final Pattern LEADING_WHITESPACE = Pattern.compile("^\\s+");

    /**
     * ヘッダ文字列を解析してrequestPropertiesに追加する。不正な行以降は無視される。
     *
     * @param requestProperties
     * @param headerString
     */
    public static void parseHeaders(Map<String, List<String>> requestProperties, String headerString) {
        BufferedReader reader = new BufferedReader(new StringReader(headerString));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // An empty line ends parsing, and later lines are not read.
                if (line.length() == 0) {
                    return;
                }
                int colonIndex = line.indexOf(":");
                // A line with no colon throws into the empty catch, so that line and every later
                // line are dropped, while headers already added stay in the map.
                if (colonIndex < 0) {
                    throw new IOException("Header string is not valid: " +
                            "[" + line + "]");
                }
                // Splits at the first colon only, so values may contain colons, and the key is
                // kept untrimmed. Example: "Host:  a:80" yields key "Host" and value "a:80".
                String key = line.substring(0, colonIndex);
                String value = line.substring(colonIndex + 1, line.length());
                value = LEADING_WHITESPACE.matcher(value).replaceAll("");
                addHeader(requestProperties, key, value);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends to the existing list for key, so that list must be mutable; lists created here are
     * ArrayLists. Repeated keys keep their values in call order, and key matching follows the
     * map's own equality.
     */
    public static void addHeader(Map<String, List<String>> requestProperties,
            String key, String value) {
        if (requestProperties.containsKey(key)) {
            requestProperties.get(key).add(value);
        } else {
            List<String> values = new ArrayList<>();
            values.add(value);
            requestProperties.put(key, values);
        }
    }

    /** Adds header unless already set */
    public static void addHeaderIfAbsent(Map<String, List<String>> requestProperties,
            String key, String value) {
        // When key is present, its existing values are left untouched and value is discarded, not
        // appended.
        if (!requestProperties.containsKey(key)) {
            List<String> values = new ArrayList<>();
            values.add(value);
            requestProperties.put(key, values);
        }
    }

}
