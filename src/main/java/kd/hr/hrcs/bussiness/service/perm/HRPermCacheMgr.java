package kd.hr.hrcs.bussiness.service.perm;

public class HRPermCacheMgr {
}
