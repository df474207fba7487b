// Stand-in for the platform's label metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private static final long serialVersionUID = 1L;

    public void setTextAlign(String textAlign) {
        put("textAlign", textAlign);
    }
}
