// Stand-in for the platform's localized text contract.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getDefaultItem();

    default void setItem(String lang, String value) {
        put(lang, value);
    }

    default String getItem(String lang) {
        return get(lang);
    }
}
