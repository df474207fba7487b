// Stand-in for the platform's control tips in form metadata: icon, type and content.
package kd.bos.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean showIcon;
    private String type;
    private LocaleString content;

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("showIcon", showIcon);
        map.put("type", type);
        map.put("content", content == null ? null : content.getLocaleValue());
        return map;
    }
}
