/*
 * Plain mutable holder for one tree node as the preview services return it. It carries identity
 * and display fields, the parent and structure path, flags for leaf, permission, sub-inclusion and
 * checked state, and the classify and structure-project ids the node was read under. It has no
 * logic: OrgTeamServiceImpl fills every field through setters, and any Long left unset stays null
 * while booleans default to false.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

public class TreeNodeBean {

    private Long id;

    private String number;

    private String name;

    private Long parentId;

    private String structNumber;

    /**
     * OrgTeamServiceImpl's transfer copies this from the org-team bean's struct long number, with
     * no change.
     */
    private String structLongNumber;

    /**
     * The accessors are isLeaf() and setLeaf(), so JavaBeans tooling sees a property named leaf
     * rather than isLeaf.
     */
    private boolean isLeaf;

    private boolean hasPerm;

    private boolean includeSub;

    private boolean includeSubAdminOrg;

    private boolean checked;

    private Long currentClassify;

    /**
     * When OrgTeamServiceImpl builds a node, it fills this field from the org-team bean's
     * structure project and the next field from that bean's relied-on project.
     */
    private Long currentStructProject;

    private Long currentStructProjectRelyOn;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    public boolean isIncludeSubAdminOrg() {
        return includeSubAdminOrg;
    }

    public void setIncludeSubAdminOrg(boolean includeSubAdminOrg) {
        this.includeSubAdminOrg = includeSubAdminOrg;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public Long getCurrentStructProject() {
        return currentStructProject;
    }

    public void setCurrentStructProject(Long currentStructProject) {
        this.currentStructProject = currentStructProject;
    }

    public Long getCurrentStructProjectRelyOn() {
        return currentStructProjectRelyOn;
    }

    public void setCurrentStructProjectRelyOn(Long currentStructProjectRelyOn) {
        this.currentStructProjectRelyOn = currentStructProjectRelyOn;
    }
}
