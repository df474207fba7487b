package kd.hr.hrcs.common.constants.econtract;

/**
 * 电子合同常量。
 */
public interface EContractConstant {
    /**
     * 模板变量配置树的根节点 ID（主实体挂在它下面）
     */
    Long ROOT_ID = 1L;
}
