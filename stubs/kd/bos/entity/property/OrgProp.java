// Stand-in for the platform's org field property: a reference to bos_org with its org function
// (metadata file kind "org:<function id>").
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private String orgFunc;

    public OrgProp() {
    }

    public OrgProp(String name, String orgFunc) {
        super(name, "bos_org");
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
