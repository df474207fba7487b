// Stand-in for the platform's control metadata: the properties set on it, turned into the control
// description (a map) that a page adds at run time.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

public class ControlAp implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final Map<String, Object> props = new LinkedHashMap<>();
    private String key;
    private String id;

    protected void put(String name, Object value) {
        props.put(name, value);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(LocaleString name) {
        put("name", name == null ? null : name.getLocaleValue());
    }

    public void setStyle(Style style) {
        put("style", style == null ? null : style.toMap());
    }

    public void setWidth(LocaleString width) {
        put("width", width == null ? null : width.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        put("height", height == null ? null : height.getLocaleValue());
    }

    public void setGrow(int grow) {
        put("grow", grow);
    }

    public void setShrink(int shrink) {
        put("shrink", shrink);
    }

    public void setForeColor(String color) {
        put("foreColor", color);
    }

    public void setBackColor(String color) {
        put("backColor", color);
    }

    public void setRadius(String radius) {
        put("radius", radius);
    }

    public void setFontSize(int size) {
        put("fontSize", size);
    }

    public void setCustomeStyles(String styles) {
        put("customeStyles", styles);
    }

    public void setCtlTips(Tips tips) {
        put("tips", tips == null ? null : tips.toMap());
    }

    public void setClickable(boolean clickable) {
        put("clickable", clickable);
    }

    public void setAlignSelf(String alignSelf) {
        put("alignSelf", alignSelf);
    }

    /** The control description: type, key, id and the properties set. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        String type = getClass().isAnonymousClass() ? getClass().getSuperclass().getSimpleName() : getClass().getSimpleName();
        control.put("type", type.endsWith("Ap") ? type.substring(0, type.length() - 2) : type);
        control.put("key", key);
        if (id != null) {
            control.put("id", id);
        }
        control.putAll(props);
        return control;
    }
}
