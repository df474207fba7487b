// Stand-in for the platform's URL service: an image path under the image server address (the
// system property "host.imageurl", by default this machine).
package kd.bos.url;

public class UrlService {
    private UrlService() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = System.getProperty("host.imageurl", "http://localhost:8080/image/");
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }
}
