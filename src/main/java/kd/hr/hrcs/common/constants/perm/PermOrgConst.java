package kd.hr.hrcs.common.constants.perm;

/**
 * Organisation constants of the permission services.
 */
public class PermOrgConst {

    /** The administrative organisation structure project. */
    public static final Long ADMIN_STRUCT_PROJECT_ID = 1010L;

    /** The organisation class of the administrative organisations. */
    public static final Long OT_CLASSIFY_ADMIN_FUNC_ID = 1010L;

    /**
     * Both ids are 1010, but they identify different kinds of record.
     */
    private PermOrgConst() {
    }
}
