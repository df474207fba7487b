// Stand-in for the platform's reverse-proxy address helper.
package kd.bos.util;

public final class RevProxyUtil {
    private RevProxyUtil() {
    }

    public static String addSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
