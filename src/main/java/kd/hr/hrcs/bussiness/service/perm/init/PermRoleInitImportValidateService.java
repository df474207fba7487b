package kd.hr.hrcs.bussiness.service.perm.init;

/**
 * 角色权限初始化数据导入 - 校验
 */
public class PermRoleInitImportValidateService {
}
