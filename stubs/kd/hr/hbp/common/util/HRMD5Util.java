// Stand-in for the HR base platform's MD5 helper.
package kd.hr.hbp.common.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public final class HRMD5Util {
    private HRMD5Util() {
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String getMD5String(String text) {
        return DigestUtils.md5DigestAsHex(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }
}
