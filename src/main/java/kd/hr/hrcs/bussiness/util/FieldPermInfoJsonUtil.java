package kd.hr.hrcs.bussiness.util;

public class FieldPermInfoJsonUtil {
}
