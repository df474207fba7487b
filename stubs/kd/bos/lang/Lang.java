// Stand-in for the platform's languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /**
     * This stub always gives zh_CN, while the platform gives the language of the current request.
     */
    public static Lang get() {
        return zh_CN;
    }

    public java.util.Locale getLocale() {
        String[] parts = name().split("_");
        return new java.util.Locale(parts[0], parts[1]);
    }
}
