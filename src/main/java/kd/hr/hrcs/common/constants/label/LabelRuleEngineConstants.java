package kd.hr.hrcs.common.constants.label;

/**
 * 标签规则引擎常量
 */
public interface LabelRuleEngineConstants {
}
