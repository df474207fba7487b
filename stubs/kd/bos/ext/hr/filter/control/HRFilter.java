// Stand-in for the HR filter control of a page: keeps the data last sent to it.
package kd.bos.ext.hr.filter.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class HRFilter extends Control {
    private final Map<String, Object> controlData = new LinkedHashMap<>();

    public void updateControlData(Map<String, Object> data) {
        controlData.putAll(data);
    }

    public Map<String, Object> getControlData() {
        return controlData;
    }
}
