package kd.hr.hrcs.common.utils;

public class DataRuleScriptUtil {
}
