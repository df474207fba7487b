// Stand-in for the platform's event in which a page adds control metadata: its source is the page's show parameter.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs {
    private final Object source;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
