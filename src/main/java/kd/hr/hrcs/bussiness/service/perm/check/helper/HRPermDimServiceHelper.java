package kd.hr.hrcs.bussiness.service.perm.check.helper;

public class HRPermDimServiceHelper {
}
