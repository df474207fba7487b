package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * What the two-phase conversion of a user permission record hands to each phase.
 */
public class PermInitTccParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private PermInitRecord initRecord;

    /**
     * The record is stored as given, not copied.
     */
    public PermInitTccParam(PermInitRecord initRecord) {
        this.initRecord = initRecord;
    }

    public PermInitRecord getInitRecord() {
        return initRecord;
    }
}
