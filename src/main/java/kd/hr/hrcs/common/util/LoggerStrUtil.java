package kd.hr.hrcs.common.util;

public class LoggerStrUtil {
}
