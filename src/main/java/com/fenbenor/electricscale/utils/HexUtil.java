/*
 * Converts between bytes and their text forms: hex strings, spaced hex dumps, dotted IPs and
 * colon-separated MACs. It also splits an int into little-endian bytes.
 */
package com.fenbenor.electricscale.utils;

/**
 * 十六进制与字节转换
 */
public class HexUtil {

    /**
     * "5759" -> {0x57, 0x59}
     */
    public static byte[] hexStringToByteArray(String hex) {
        // Each pair of characters becomes one byte. An odd trailing character is dropped, and a
        // non-hex pair makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 大写十六进制，以空格分隔，如 "0D 0A 03"
     */
    public static String byte2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF turns the signed byte into 0 to 255, so (byte) 0xAB prints as AB.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 点分十进制ip
     */
    public static String getIpShow(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            // Masking keeps octets unsigned, so byte -1 prints as 255 rather than -1.
            sb.append(b & 0xFF);
        }
        return sb.toString();
    }

    /**
     * 以 : 分隔的mac
     */
    public static String getMacShow(byte[] bytes) {
        // Reuses the hex dump and swaps spaces for colons, so {0x00, 0x1A} gives 00:1A.
        return byte2HexStr(bytes).replace(' ', ':');
    }

    /**
     * 小端序
     */
    public static byte[] int2byteLitEndia(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i holds bits 8i to 8i+7, lowest first, so value 0x1F50 with length 2 gives
            // {0x50, 0x1F}.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static void printHex(byte[] bytes) {
        System.out.println(byte2HexStr(bytes));
    }
}
