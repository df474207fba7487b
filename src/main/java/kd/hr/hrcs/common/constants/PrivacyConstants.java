package kd.hr.hrcs.common.constants;

/**
 * Entities of the privacy data management: privacy object roles, their retention periods and the
 * data subjects whose retention period has run out.
 */
public interface PrivacyConstants {

    /** 隐私对象角色：业务对象、留存期起始字段、提前天数，分录为须进入留存池的条件 */
    String ENTITY_PRIVACY_OBJECT = "hrcs_privacyobject";

    /** 角色留存期：所属隐私对象角色、业务应用，分录为角色业务分类及其留存期（月） */
    String ENTITY_RETENTION_PERIOD = "hrcs_retentionperiod";

    /** 留存未决 */
    String ENTITY_RETAINED_DUE = "hrcs_retaineddueperson";
}
