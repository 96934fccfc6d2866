package com.gartalix.sdk.acanalyticssdk.encryption;

/**
 * 二进制与十六进制字符串互转
 * Output is upper-case; input may be either case. HexStringToBinary(BinaryToHexString(b)) gives
 * b back.
 */
public class HexConverter {

    private final static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Each byte becomes two hex digits, e.g. {0x0A, (byte) 0xFF} gives "0AFF". Null gives null.
     */
    public static String BinaryToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX_DIGITS[v >>> 4];
            out[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * The inverse of BinaryToHexString. Null gives null; an odd length or a non-hex character
     * throws IllegalArgumentException.
     */
    public static byte[] HexStringToBinary(String hexString) {
        if (hexString == null) {
            return null;
        }
        int length = hexString.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("HexStringToBinary: odd length " + length);
        }
        byte[] out = new byte[length / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hexString.charAt(i * 2), 16);
            int low = Character.digit(hexString.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("HexStringToBinary: not a hex string at " + (i * 2));
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
