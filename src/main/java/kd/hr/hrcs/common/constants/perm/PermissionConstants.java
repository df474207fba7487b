package kd.hr.hrcs.common.constants.perm;

/**
 * Constants of the permission checks.
 */
public class PermissionConstants {

    /** The administrative organisation structure project. */
    public static final Long ADMIN_STRUCT_PROJECT = PermOrgConst.ADMIN_STRUCT_PROJECT_ID;

    /**
     * Holds constants only. ADMIN_STRUCT_PROJECT takes its value from PermOrgConst, so change it
     * there.
     */
    private PermissionConstants() {
    }
}
