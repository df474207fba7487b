// Stand-in for the platform's label control: its text and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.IFormPlugin;

public class Label extends Control {
    private String text;
    private final List<IFormPlugin> clickListeners = new ArrayList<>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addClickListener(IFormPlugin listener) {
        clickListeners.add(listener);
    }

    public int getClickListenerCount() {
        return clickListeners.size();
    }
}
