/*
 * Turns a Base64 string into text by XORing each decoded byte with a fixed password that repeats
 * across the input.
 */
package com.norlanex.link.purchase;

import android.util.Base64;

public class LicenseKeyDecrypt {
    public static String decodePublicLicenseKey(String encryptedKey) {
        String password = "AvlWZAWYhN";
        return decryptWithKey(encryptedKey, password);
    }

    private static String decryptWithKey(String encryptedKey, String password) {
        return xorDecrypt(encryptedKey, password);
    }

    private static String xorDecrypt(String encryptedKey, String password) {
        byte[] input = Base64.decode(encryptedKey, Base64.DEFAULT);
        int inputLen = input.length;
        byte[] pw = password.getBytes();
        int pwLen = pw.length;
        byte[] key = new byte[inputLen];
        for(int i = 0; i < inputLen; i++) {
            // Byte i is paired with password byte i mod its length, so with a 10-byte password,
            // byte 12 uses byte 2. The output has as many bytes as the decoded input.
            key[i] = (byte)(input[i] ^ pw[i % pwLen]);
        }
        // Bytes become a String in the platform default charset.
        return new String(key);
    }
}
