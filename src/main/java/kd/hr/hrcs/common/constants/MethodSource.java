package kd.hr.hrcs.common.constants;

public class MethodSource {
}
