/*
 * Upgrade hook run after the upgrade SQL. It sets the use-scope column to '0' on non-system
 * platform roles whose ids appear as entry ids in the HR role table. afterExecuteSqlWithResult
 * writes start and end log texts to the result. On any exception it logs the error and rethrows it
 * as a KDBizException instead of returning a failed result.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.HashSet;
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
 * @Description 人事云通用角色数据升级
 */
public class HRRoleUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(HRRoleUpgradeServiceImpl.class);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		try {
			result.setLog(ResManager.loadKDString("开始执行HR通用角色数据升级", "HRRoleUpgradeServiceImpl_0", "hrmp-hrcs-business"));
			updatePermRole();
			result.setSuccess(true);
			result.setLog(ResManager.loadKDString("HR通用角色数据升级执行完毕", "HRRoleUpgradeServiceImpl_1", "hrmp-hrcs-business"));
			return result;
		} catch (Exception exception) {
			// This error info never reaches the caller, because the method throws right after.
			result.setErrorInfo(exception.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("HR通用角色数据升级执行异常", "HRRoleUpgradeServiceImpl_2", "hrmp-hrcs-business");
			logger.error(errorInfo, exception);
			throw new KDBizException(exception, ErrorCode.of("HRRoleUpgradeError", "hrmp-hrcs-business", "afterExecuteSqlWithResult", errorInfo));
		}
	}

	/**
	 * 将人事云的非系统角色更新“适用范围”字段为全部（fusescope = 0）。
	 */
	private void updatePermRole() {
		String algoKey = this.getClass().getName() + ".updatePermRole";
		// Role ids are read on the hmp route and updated on the sys route. The set drops duplicate
		// entry ids.
		DataSet hrRoles = DB.queryDataSet(algoKey, new DBRoute("hmp"), "select fentryid from t_hbss_permrole");
		Set<String> hrRoleIds = new HashSet<>(16);
		while (hrRoles.hasNext()) {
			Row row = hrRoles.next();
			hrRoleIds.add(row.getString("fentryid"));
		}
		// With no HR roles nothing is updated, which also avoids building an empty in-list.
		if (hrRoleIds.size() <= 0) {
			return;
		}
		// Each id is quoted for the string-built in-list, so ids are compared as text against fid.
		String roleIdStr = hrRoleIds.stream().map(it -> "'" + it + "'").collect(Collectors.joining(","));
		String sql = "update t_perm_role set fusescope='0' " +
				" where fid in (" + roleIdStr + ") and fissystem = '0' ";
		DB.execute(new DBRoute("sys"), sql);
	}
}
