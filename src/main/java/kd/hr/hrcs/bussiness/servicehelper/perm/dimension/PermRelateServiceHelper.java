package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

public class PermRelateServiceHelper {
}
