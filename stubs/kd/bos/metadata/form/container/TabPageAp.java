// Stand-in for the platform's tab page metadata.
package kd.bos.metadata.form.container;

public class TabPageAp extends ContainerAp {
    private static final long serialVersionUID = 1L;
}
