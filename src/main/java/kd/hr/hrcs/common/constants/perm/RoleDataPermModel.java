package kd.hr.hrcs.common.constants.perm;

public class RoleDataPermModel {
}
