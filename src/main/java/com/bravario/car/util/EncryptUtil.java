/*
 * Turns strings into lower-case hex MD5 digests: genToken guards against null and defers to
 * MD5.MD5String, which hashes the UTF-8 bytes with MessageDigest and formats each byte as two hex
 * digits.
 */
package com.bravario.car.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests sent to the server in place of plain text: passwords and request tokens.
 */
public class EncryptUtil {

    private static final String TAG = "EncryptUtil";

    /**
     * The token is the MD5 of "phone;secret", where the secret is the MD5 password after login or
     * the verification code while registering. A null source gives null, so no token is sent.
     */
    public static String genToken(String source) {
        // The guard matters because MD5String would throw on source.getBytes for a null source.
        if (source == null) {
            return null;
        }
        return MD5.MD5String(source);
    }

    public static class MD5 {

        /**
         * Lower-case hex MD5 of the UTF-8 bytes, 32 characters, e.g. "12345678" gives
         * "25d55ad283aa400af464c76d713c07ad". Returns null if the digest cannot be made.
         */
        public static String MD5String(String source) {
            String ret = null;
            try {
                // getInstance makes a fresh digest on every call, so no digest state is shared
                // between callers.
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] digest = md.digest(source.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // The mask turns a signed byte into 0..255 and %02x pads it, so -1 gives ff
                    // and 10 gives 0a, keeping each byte two characters.
                    sb.append(String.format("%02x", b & 0xff));
                }
                ret = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(TAG, "MD5String met an error:" + e);
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(TAG, "MD5String met an error:" + e);
            }
            return ret;
        }
    }
}
