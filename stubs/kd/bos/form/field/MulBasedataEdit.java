// Stand-in for the platform's multi-select base data field control: display property and F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class MulBasedataEdit extends FieldEdit {
    private String displayProp;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public int getBeforeF7SelectListenerCount() {
        return beforeF7SelectListeners.size();
    }
}
