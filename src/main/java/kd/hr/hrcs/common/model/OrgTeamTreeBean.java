/*
 * Carries one organisation node for the permission trees. Four constructors fill growing subsets
 * of the fields, and the widest delegates to the one that sets the structure number, long number
 * and classify; the rest are filled by setters. id and structNumber have no setter, so only a
 * constructor can give them a value. checked has a getter but no setter or constructor argument,
 * so it stays false. equals and hashCode cover all fourteen fields, so two beans with the same id
 * differ once any flag or name differs.
 */
package kd.hr.hrcs.common.model;

import java.util.Objects;

/**
 * An organisation of an org-team structure as the permission trees show it; all fields start as
 * null or false until set.
 */
public class OrgTeamTreeBean {

    private Long id;

    private Long parentId;

    private String number;

    private String name;

    private String structNumber;

    private String structLongNumber;

    private Long currentClassify;

    private Long structProject;

    /**
     * Structure project that the node's structure project relies on.
     */
    private Long structProjectRelyOn;

    private boolean leaf;

    private boolean hasPerm;

    private boolean includesub;

    private boolean includeSubAdminOrg;

    private boolean checked;

    /**
     * Only id is set; every other reference field stays null and every flag false.
     */
    public OrgTeamTreeBean(Long id) {
        this.id = id;
    }

    /**
     * Sets id and parentId only, which is enough to link a node to its parent while number, name
     * and structure fields stay null.
     */
    public OrgTeamTreeBean(Long id, Long parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    /**
     * Sets the structure fields without parentId, number or name, which stay null until their
     * setters are called.
     */
    public OrgTeamTreeBean(Long id, String structNumber, String structLongNumber, Long currentClassify) {
        this.id = id;
        this.structNumber = structNumber;
        this.structLongNumber = structLongNumber;
        this.currentClassify = currentClassify;
    }

    /**
     * Delegates id and the three structure fields to the four-argument constructor first, then
     * sets the rest; leaf and the permission flags still start false.
     */
    public OrgTeamTreeBean(Long id, Long parentId, String number, String name, String structNumber,
                           String structLongNumber, Long currentClassify, Long structProject, Long structProjectRelyOn) {
        this(id, structNumber, structLongNumber, currentClassify);
        this.parentId = parentId;
        this.number = number;
        this.name = name;
        this.structProject = structProject;
        this.structProjectRelyOn = structProjectRelyOn;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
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

    public String getStructNumber() {
        return structNumber;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }

    public Long getStructProjectRelyOn() {
        return structProjectRelyOn;
    }

    public void setStructProjectRelyOn(Long structProjectRelyOn) {
        this.structProjectRelyOn = structProjectRelyOn;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    public boolean isIncludesub() {
        return includesub;
    }

    public void setIncludesub(boolean includesub) {
        this.includesub = includesub;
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

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals an OrgTeamTreeBean
     * even with the same fields. Because every field takes part, changing a flag or name through a
     * setter after the bean goes into a HashSet or becomes a HashMap key changes its hash and
     * leaves the entry unfindable.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OrgTeamTreeBean other = (OrgTeamTreeBean) o;
        return leaf == other.leaf && hasPerm == other.hasPerm && includesub == other.includesub
            && includeSubAdminOrg == other.includeSubAdminOrg && checked == other.checked
            && Objects.equals(id, other.id) && Objects.equals(parentId, other.parentId)
            && Objects.equals(number, other.number) && Objects.equals(name, other.name)
            && Objects.equals(structNumber, other.structNumber) && Objects.equals(structLongNumber, other.structLongNumber)
            && Objects.equals(currentClassify, other.currentClassify) && Objects.equals(structProject, other.structProject)
            && Objects.equals(structProjectRelyOn, other.structProjectRelyOn);
    }

    @Override
    public int hashCode() {
        // Hashes the same fourteen fields that equals compares, keeping the two consistent; the
        // boolean flags are boxed by Objects.hash.
        return Objects.hash(id, parentId, number, name, structNumber, structLongNumber, currentClassify, structProject,
            structProjectRelyOn, leaf, hasPerm, includesub, includeSubAdminOrg, checked);
    }
}
