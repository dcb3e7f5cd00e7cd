/*
 * Static helpers for logging and byte inspection: the caller's source location, a 64-bit
 * polynomial hash shown as hex, plain hex encoding, and printable-ASCII checks.
 */
package ini.dcm.mediaplayer.ibis;

import java.nio.ByteBuffer;

public class HexUtils {

    public static String getCallerLocation() {
        StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        // Uses the fourth stack frame; a stack of three or fewer frames gives the fixed text
        // instead.
        if (elems.length > 3) {
            return formatLocation(elems[3]);
        }
        return "stack undef";
    }

    private static String formatLocation(StackTraceElement elem) {
        return new StringBuilder()
                .append(elem.getFileName())
                .append(":")
                .append(elem.getLineNumber())
                .toString();
    }

    public static String hashToHex(byte[] data) {
        byte[] bytes = hashBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits and dropping the first leaves two, so 0x0a
            // becomes 10a and then 0a.
            String s = Integer.toString((b & 0xff) + 0x100, 16).substring(1);
            sb.append(s);
        }
        return sb.toString();
    }

    public static String hashPrefix(byte[] data, int len) {
        // The hash is 8 bytes, so the hex text is always 16 characters long and a len above 16
        // throws.
        return hashToHex(data).substring(0, len);
    }

    public static String toPrintableString(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            char c = (char)(bytes[i]);
            // Bytes of 0x80 and above sign-extend to chars above 0x7e, so they also become dots.
            if (!(c >= 0x20 && c <= 0x7e)) {
                c = '.';
            }
            chars[i] = c;
        }

        return new String(chars);
    }

    private static final char[] UPPER_HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final char[] LOWER_HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String toHex (byte[] buf) {

        char[] DIGITS = LOWER_HEX_DIGITS;
        char[] hex = new char[2 * buf.length];

        for (int j = 0; j < buf.length; j++) {
            int v = buf[j] & 0xFF;
            hex[j * 2] = DIGITS[v >>> 4];
            hex[j * 2 + 1] = DIGITS[v & 0x0F];
        }

        return new String(hex);
    }

    public static boolean isPrintable(byte[] bytes) {
        boolean result = true;
        for (int i = 0; i< bytes.length; ++i) {
            char c = (char)bytes[i];
            boolean current = c >= 0x20 && c <= 0x7e;
            // A single NUL as the last byte is tolerated, so a NUL-terminated ASCII string counts
            // as printable; an empty array returns true.
            if (i == bytes.length - 1 && c == 0) {
                current = true;
            }
            result &= current;
        }
        return result;
    }

    private static byte[] hashBytes(byte[] data) {
        long h = 8943822998747447L;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            // Signed byte values feed the hash with multiplier 31, and overflow wraps; the
            // resulting long is then written big-endian into 8 bytes.
            h = 31 * h + data[i];
        }
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(h);
        return buffer.array();
    }
}
