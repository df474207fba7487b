// Stand-in for the platform's organisation tree query parameter.
package kd.bos.org.model;

public class OrgTreeParam {
    private String orgViewNumber;

    public String getOrgViewNumber() { return orgViewNumber; }
    public void setOrgViewNumber(String orgViewNumber) { this.orgViewNumber = orgViewNumber; }
}
