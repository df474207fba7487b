// Stand-in for the platform's flex panel metadata.
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {
    private static final long serialVersionUID = 1L;

    public void setDirection(String direction) {
        put("direction", direction);
    }

    public void setJustifyContent(String justifyContent) {
        put("justifyContent", justifyContent);
    }

    public void setAlignItems(String alignItems) {
        put("alignItems", alignItems);
    }

    public void setWrap(boolean wrap) {
        put("wrap", wrap);
    }

    public void setOverflow(String overflow) {
        put("overflow", overflow);
    }

    public void setGrow(Integer grow) {
        put("grow", grow);
    }
}
