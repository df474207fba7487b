// Stand-in for the platform's vector (icon) control metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {
    private static final long serialVersionUID = 1L;

    public void setfontClass(String fontClass) {
        put("fontClass", fontClass);
    }

    public void setNeedHoverClass(boolean needHoverClass) {
        put("needHoverClass", needHoverClass);
    }
}
