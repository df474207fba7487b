/*
 * Upgrade hook that copies the admin group from HR roles onto platform roles whose fcreateadmingrp
 * is 0. It reads those role ids on the sys route, looks up the matching HR rows on the hmp route,
 * and batch-updates each platform role with its HR value. Failures are logged and rethrown as a
 * KDBizException.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 人事权限角色补丁 同步所属管理员分组到平台通用角色
 */
public class PermRoleUpgradeServiceImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PermRoleUpgradeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行同步所属管理员分组到平台通用角色", "PermRoleUpgradeServiceImpl_0", "hrmp-hrcs-business"));
            updatePermRole();
            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("同步所属管理员分组到平台通用角色执行完毕", "PermRoleUpgradeServiceImpl_1", "hrmp-hrcs-business"));
            return result;
        } catch (Exception exception) {
            // This error info never reaches the caller, because the method throws right after.
            result.setErrorInfo(exception.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("同步所属管理员分组到平台通用角色执行异常", "PermRoleUpgradeServiceImpl_2", "hrmp-hrcs-business");
            logger.error(errorInfo, exception);
            throw new KDBizException(exception, ErrorCode.of("PermRoleUpgradeError", "hrmp-hrcs-business", "afterExecuteSqlWithResult", errorInfo));
        }
    }

    /**
     * 找出平台未设置所属管理员分组的角色，按对应人事角色的值更新其所属管理员分组字段
     */
    private void updatePermRole() {
        String algoKey = this.getClass().getName() + ".updatePermRole";
        // A value of 0 marks platform roles with no admin group set, which are the only rows this
        // upgrade touches.
        DataSet noCreateAdminGrpRoles = DB.queryDataSet(algoKey, new DBRoute("sys"), "select fid from t_perm_role where fcreateadmingrp = 0");
        Set<String> permRoleIds = new HashSet<>(16);
        noCreateAdminGrpRoles.iterator().forEachRemaining(it-> permRoleIds.add(it.getString("fid")));
        // No such roles means no HR lookup and no update.
        if (permRoleIds.size() <= 0) {
            return;
        }
        String roleIdStr = permRoleIds.stream().map(it -> "'" + it + "'").collect(Collectors.joining(","));
        // Only ids found in the HR table produce rows, so platform roles without an HR match stay
        // at 0. The same algo key names both queries.
        DataSet hrRoles = DB.queryDataSet(algoKey, new DBRoute("hmp"), "select fentryid,fcreateadmingrp from t_hbss_permrole where fentryid in (" + roleIdStr + ")");
        List<Object[]> roleInfo = new ArrayList<>(16);
        while (hrRoles.hasNext()) {
            Row row = hrRoles.next();
            // Array order matches the placeholders, group first and id second. For example, HR row
            // R1 with group 5 gives an update that sets 5 where fid is 'R1'.
            Object[] temp = new Object[2];
            temp[0] = row.getLong("fcreateadmingrp");
            temp[1] = row.getString("fentryid");
            roleInfo.add(temp);
        }
        // If none of the roles exist on the HR side, the batch is skipped.
        if (roleInfo.size() <= 0) {
            return;
        }

        String sql = "update t_perm_role set fcreateadmingrp = ? " +
                " where fid = ? ";
        // Each array becomes one execution of the update. The HR value is copied as-is, so an HR
        // role whose group is also 0 leaves the platform role at 0.
        DB.executeBatch(new DBRoute("sys"), sql, roleInfo);
    }
}
