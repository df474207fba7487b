package kd.hr.hrcs.common.constants;

/**
 * Preset ids of the management strategies: organisation types, structure projects, business
 * objects, the all-field business types and the preset strategy types of project teams.
 */
public class ManageStrategyConstants {

    /** Structure project of the administrative organisation structure. */
    public static final Long ADMINORG_STRUCT_PROJECT = 1010L;

    /** Administrative organisation types: group and company. */
    public static final Long ADMINORG_TYPE_GROUP = 1010L;
    /**
     * Ids of different kinds share values. The structure project, the group type, the team
     * classification and the organisation type are all 1010. Compare an id only with constants of
     * its own kind.
     */
    public static final Long ADMINORG_TYPE_COMPANY = 1020L;

    /** Organisation-team classification of administrative organisations. */
    public static final Long LONG_ORGTEAM_ADMINORG = 1010L;

    /** Organisation types that business objects serve: administrative organisation, project. */
    public static final Long LONG_ORGTYPE_ADMINORG = 1010L;
    public static final Long LONG_ORGTYPE_PROJECT = 1020L;

    /** Business objects: employees and organisations of administrative organisations. */
    public static final Long LONG_BUSSINESSOBJECTID_ID_EMP = 1010L;
    /**
     * The employee and organisation objects here are 1010 and 1020, the same numbers as
     * ADMINORG_TYPE_GROUP and ADMINORG_TYPE_COMPANY. They are still separate ids.
     */
    public static final Long LONG_BUSSINESSOBJECTID_ID_ORG = 1020L;

    /** Business objects: employees and organisations of project teams. */
    public static final Long LONG_PROJ_BUSSINESSOBJECTID_ID_EMP = 1030L;
    /**
     * Project teams use their own object ids, 1030 and 1040, and do not reuse 1010 and 1020.
     */
    public static final Long LONG_PROJ_BUSSINESSOBJECTID_ID_ORG = 1040L;

    /** The all-field business types of the employee and the organisation strategies. */
    public static final Long LONG_ALLFIELD_BUSSTYPE_ID_EMP = 2010L;
    public static final Long LONG_ALLFIELD_BUSSTYPE_ID_ORG = 2020L;

    /** The all-field business type of the project employee strategy. */
    public static final Long ALLAREAL_EMP = 2030L;

    /** Strategy types "same as the project team's organisation" of the project all-field types. */
    public static final Long ALLAREAL_EMP_SAME_PROJECTTEAM = 1670L;
    /**
     * This is the organisation counterpart of ALLAREAL_EMP_SAME_PROJECTTEAM.
     */
    public static final Long ALLAREAL_ORG_SAME_PROJECTTEAM = 1680L;

    /**
     * Holds constants only, so it is never instantiated.
     */
    private ManageStrategyConstants() {
    }
}
