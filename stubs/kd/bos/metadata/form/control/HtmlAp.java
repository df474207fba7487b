// Stand-in for the platform's HTML control metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class HtmlAp extends ControlAp {
    private static final long serialVersionUID = 1L;

    public void setHtmlContent(String content) {
        put("htmlContent", content);
    }
}
