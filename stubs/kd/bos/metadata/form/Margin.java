// Stand-in for the platform's control margin in form metadata: top, right, bottom, left.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Margin implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> sides = new LinkedHashMap<>();

    public void setTop(String value) {
        sides.put("top", value);
    }

    public void setRight(String value) {
        sides.put("right", value);
    }

    public void setBottom(String value) {
        sides.put("bottom", value);
    }

    public void setLeft(String value) {
        sides.put("left", value);
    }

    public Map<String, String> toMap() {
        return new LinkedHashMap<>(sides);
    }
}
