package kd.hr.hrcs.common.constants.econtract;

/**
 * 发给字段树自定义控件的操作。
 */
public enum TreeMethodEnum {
    /** 初始化整棵树 */
    INIT_TREE
}
