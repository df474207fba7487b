// Stand-in for the platform's localized text: one text per language, the current language "zh_CN".
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString text = new LocaleString();
        if (map != null) {
            text.putAll(map);
        }
        return text;
    }

    @Override
    public String getLocaleValue() {
        // Always reads the zh_CN entry whatever language is in use, unlike the platform's text,
        // which picks the entry for the current context's language.
        String value = get(CURRENT);
        return value == null ? getDefaultItem() : value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(CURRENT);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public String getDefaultItem() {
        return isEmpty() ? null : values().iterator().next();
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
