package kd.hr.hrcs.bussiness.servicehelper.perm;

public class RoleMemberAssignServiceHelper {
}
