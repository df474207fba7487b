// Stand-in for the platform's container control: its child controls; controls can be added at
// run time from control descriptions (maps with "key" and "type") and deleted by key.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> addedControls = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** The descriptions of the controls added at run time, in order. */
    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }

    /** Adds a child control with the key (as the page's metadata would give it). */
    public Control addItem(String key) {
        Control control = new Control();
        control.setKey(key);
        control.setView(getView());
        items.add(control);
        return control;
    }

    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> control : controls) {
            addedControls.add(control);
            addItem(String.valueOf(control.get("key")));
        }
    }

    public void deleteControls(String... keys) {
        List<String> removed = Arrays.asList(keys);
        items.removeIf(item -> removed.contains(item.getKey()));
        addedControls.removeIf(control -> removed.contains(String.valueOf(control.get("key"))));
    }
}
