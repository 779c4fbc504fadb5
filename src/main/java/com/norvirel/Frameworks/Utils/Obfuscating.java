package com.norvirel.Frameworks.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Obfuscating {

    // MD5 of the UTF-8 text as 32 lower-case hex digits ("" for null).
    public String md5(String text) {
        if (text == null)
            return "";

        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff gives the byte as 0..255 and %02x pads it to two digits, e.g. 10 -> "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception ex) {
            // Every Java runtime has MD5.
            throw new IllegalStateException(ex);
        }
    }
}
