/*
 * Holds one organisation range of a role's business function; all three values are set once in the
 * constructor and there are no setters, so an instance does not change after construction.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * An organisation a role's business function reaches, with or without its subordinates.
 */
public class OrgRangeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bucaFuncId;
    private Long orgId;
    private boolean includeSub;

    public OrgRangeBean(Long bucaFuncId, Long orgId, boolean includeSub) {
        this.bucaFuncId = bucaFuncId;
        this.orgId = orgId;
        this.includeSub = includeSub;
    }

    public Long getBucaFuncId() {
        return bucaFuncId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean getIncludeSub() {
        return includeSub;
    }
}
