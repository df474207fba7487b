// Stand-in for the platform's MD5 helper.
package com.kingdee.bos.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public final class MD5Util {
    private MD5Util() {
    }

    public static String getMD5String(String text) {
        return DigestUtils.md5DigestAsHex(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }
}
