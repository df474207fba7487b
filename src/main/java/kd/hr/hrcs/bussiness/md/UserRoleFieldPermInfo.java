package kd.hr.hrcs.bussiness.md;

public class UserRoleFieldPermInfo {
}
