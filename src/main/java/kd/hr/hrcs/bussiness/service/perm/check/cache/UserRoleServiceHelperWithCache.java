package kd.hr.hrcs.bussiness.service.perm.check.cache;

public class UserRoleServiceHelperWithCache {
}
