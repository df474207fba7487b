// Stand-in for the platform's field control: the page field of the same key.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    /** The property of the page's entity that this field shows. */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public IDataEntityProperty getProperty() {
        return getView() == null ? null : getView().getModel().getProperty(getKey());
    }
}
