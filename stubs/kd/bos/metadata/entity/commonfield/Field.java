// Stand-in for the platform's design metadata of a field: key, id, name and the settings given.
package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setKey(String key) {
        props.put("key", key);
    }

    public String getKey() {
        return (String) props.get("key");
    }

    public void setId(String id) {
        props.put("id", id);
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.getLocaleValue());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName());
        map.putAll(props);
        return map;
    }
}
