package com.belvaren.sdk.monetization.base64;

/**
 * Base64 encoding of the data that the SDK sends to its server.
 */
public class Base64 {

    /**
     * @return standard Base64 text, on one line
     */
    public static String encode(byte[] source) {
        // NO_WRAP keeps the text on one line, with no line breaks added.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
