package com.zalnoren.mbs.services.knx;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Dictionary;

/** Helpers for the KNX services: configuration properties, byte streams and hex dumps. */
public final class KnxUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private KnxUtil() {
    }

    /** @return the property as a boolean, given as Boolean or String, or the default when absent. */
    public static boolean getBoolProperty(Dictionary props, String key, boolean defaultValue) {
        Object value = props.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.valueOf(value.toString()).booleanValue();
    }

    /**
     * @return the property as an int, given as Number or String, or the default when absent.
     * @throws NumberFormatException a String value is not a number.
     */
    public static int getIntProperty(Dictionary props, String key, int defaultValue) {
        Object value = props.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    /** @return a stream over <code>length</code> bytes of the buffer from <code>offset</code>. */
    public static InputStream getReusableByteStream(byte[] buffer, int offset, int length) {
        return new ByteArrayInputStream(buffer, offset, length);
    }

    /** @return the bytes from index <code>from</code> up to, not including, <code>to</code> in hex. */
    public static String toHex(byte[] data, int from, int to) {
        StringBuffer sb = new StringBuffer();
        toHex(sb, data, from, to);
        return sb.toString();
    }

    /** Appends the bytes from index <code>from</code> up to, not including, <code>to</code> in hex. */
    public static void toHex(StringBuffer sb, byte[] data, int from, int to) {
        for (int i = from; i < to; i++) {
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
    }
}
