// Stand-in for the HR base platform's SHA-256 helper.
package kd.hr.hbp.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ShaUtils {
    private ShaUtils() {
    }

    /** Lower-case hex SHA-256 of the text followed by the salt. */
    public static String hashingBySha256(String text, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest((text + (salt == null ? "" : salt)).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
