package kd.hr.hrcs.common.constants.hismodel;

/**
 * 历史实体依赖：依赖关系、其中按行排序的实体、实体之间的关联（分录为关联条件）
 */
public interface HisEntityDependentConstants {

    /** 实体依赖关系 */
    String ENTITY_HIS_ED = "hrcs_hisentitydependent";

    /** 依赖关系中的实体：依赖关系 ed、行 row、行内顺序 index、实体 entity */
    String ENTITY_HIS_ED_ENTITY = "hrcs_hisedentity";

    /** 实体关联：依赖关系 ed、左实体 edentity、关联实体 edjoinentity，分录 leftprop、comparetype、rightprop */
    String ENTITY_HIS_ED_ENTITY_REL = "hrcs_hisedentityrel";
}
