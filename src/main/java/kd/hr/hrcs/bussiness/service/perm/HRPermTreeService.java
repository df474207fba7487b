/*
 * Builds the function-permission tree rows: pairs of an HR application and a permission-controlled
 * entity that the current user may see. Two app-to-form sources are stacked, then narrowed to the
 * apps allowed by the user's HR admin groups, with blacklisted and forbidden apps removed. The
 * result keeps forms that have function permissions and joins them to localized, non-template
 * entity designs, minus forbidden entities. Every query is a DataSet named under one shared
 * algo-key prefix, and getHRCondition reads the current user from RequestContext.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;

/**
 * 权限树数据
 */
public class HRPermTreeService {

	private static final Log LOGGER = LogFactory.getLog(HRPermTreeService.class);
	/**
	 * These aliases are used both in the SQL selects and in the join, select and where clauses, so
	 * a renamed alias must change in both places.
	 */
	private static final String  BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
	private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";
	private static final String ENTITY_DESIGN_DS = "entityDesignDS";
	private static final String ENTAPP_ENTNUM = "entapp_entnum";
	private static final String ENT_NUM = "ent_num";
	private static final String ENTAPP_APPID = "entapp_appid";
	private static final String ENT_ID = "ent_id";
	private static final String FUNC_PERM_DS = "funcPermDS";
	private static final String FUNCPERM_ENTID = "funcperm_entid";
	private static final String BURF_FORMID = "burf_formid";
	private static final String BURF_APPID = "burf_appid";
	private static final String ENT_DS = "entDS";
	private static final String ENTD_ID = "entd_id";
	private static final String ENTD_NUM = "entd_num";


	/**
	 * 权限树数据
	 */
	public DataSet getAllFuncPermTree() {

		// Each query adds its own suffix to this prefix, so every DataSet gets a distinct algo
		// key.
		String algoKeyPrefix = this.getClass().getName() + ".searchAllFuncPermTreeByText.";
		DataSet bizUnitRelFormDS = getBizUniRelFormDs(algoKeyPrefix);
		DataSet bizObjAppDS = getBizObjAppDs(algoKeyPrefix);
		// entityDesignDS maps entity number to entity id. Joining it on number below turns
		// app-to-object-number rows into app-to-entity-id rows, the same shape as
		// bizUnitRelFormDS.
		DataSet entityDesignDS = getEntityDesignDs(algoKeyPrefix);

		// 业务单元-表单-实体-应用关系
		DataSet bizObjAppJoinEntityDesignDS =
				bizObjAppDS.join(entityDesignDS)
						.on(ENTAPP_ENTNUM, ENT_NUM)
						.select(new String[]{ENTAPP_APPID, ENT_ID})
						.finish();
		// 屏蔽hr的单据路由
		Set<String> forBidEntitySet = Sets.newHashSetWithExpectedSize(16);
		// Both sets start empty and are read only after the next call, which fills them with
		// forbidden entity numbers and app ids.
		Set<String> forBidAppSet = Sets.newHashSetWithExpectedSize(16);
		EntityCtrlServiceHelper.queryEntityForBidInfo(forBidEntitySet, forBidAppSet, null);
		// hr条件
		String whereCondition = getHRCondition(forBidAppSet);
		// The blacklist string is pasted as-is into the not-in list, so it must already be a
		// comma-separated list of SQL-ready ids.
		String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
		if (HRStringUtils.isNotEmpty(appBlacklist)) {
			whereCondition += " and " + BURF_APPID + " not in (" + appBlacklist + ")";
		}
		LOGGER.info("Got HRCondition: {}.", whereCondition);
		// The where clause and the later join use only burf_ names. Rows from the joined set are
		// therefore read by column position under those names.
		DataSet appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS)
				.where(whereCondition);

		// 权限项关联
		DataSet funcPermDS = queryFuncPermDS(algoKeyPrefix);

		// appEntPermItem
		DataSet appEntPermItemDS =
				appEntDS.join(funcPermDS)
						.on(BURF_FORMID, FUNCPERM_ENTID)
						.select(new String[]{BURF_APPID}, new String[]{FUNCPERM_ENTID})
						.finish();

		// 实体表
		DataSet entDS = queryEntDS("", RequestContext.get().getLang().name(), algoKeyPrefix);

		// The filter checks entd_num against the set bound as the named parameter valids. With no
		// forbidden entities the step is skipped and every entity stays.
		if (forBidEntitySet.size() > 0) {
			Map<String, Object> filterMap = new HashMap<>(1);
			filterMap.put("valids", forBidEntitySet);
			entDS = entDS.filter("entd_num not in valids", filterMap);
		}

		// Output columns are burf_appid, entd_num and entd_id. An entity linked to several app
		// rows yields one row per matching app row.
		return
				appEntPermItemDS.join(entDS)
						.on(FUNCPERM_ENTID, ENTD_ID)
						.select(new String[]{BURF_APPID}, new String[]{ENTD_NUM, ENTD_ID})
						.finish();
	}

	private DataSet getBizUniRelFormDs(String algoKeyPrefix) {
		// App-to-form pairs from metadata form the first half of the union and fix its column
		// names.
		return DB.queryDataSet(
				algoKeyPrefix + BIZ_UNIT_REL_FORM_DS,
				DBRoute.meta,
				"SELECT fbizappid " + BURF_APPID + ",  fformid " + BURF_FORMID + " FROM t_meta_bizunitrelform");
	}

	/**
	 * These rows are keyed by business object number, not entity id, so they must be joined with
	 * entityDesignDS before the union.
	 */
	private DataSet getBizObjAppDs(String algoKeyPrefix) {
		return DB.queryDataSet(
				algoKeyPrefix + BIZ_OBJ_APP_DS,
				DBRoute.permission,
				"SELECT fbizappid " + ENTAPP_APPID + ", fbizobjid  " + ENTAPP_ENTNUM + " FROM t_perm_bizobjapp");
	}

	private DataSet getEntityDesignDs(String algoKeyPrefix) {
		HRBaseServiceHelper helper =
				new HRBaseServiceHelper("bos_entitymeta");

		// name is selected here but dropped by the join's select list.
		return helper.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS,
				"id " + ENT_ID + ", number " + ENT_NUM + ", name");
	}

	/**
	 * Returns a SQL predicate on burf_appid that lists the current user's HR apps, with forbidden
	 * apps and their extensions left out. If no app remains it returns "1=2".
	 */
	private static String getHRCondition(Set<String> forBidApps) {
		// 被屏蔽应用及其扩展应用
		List<String> forbidExtApps = PermFormCommonUtil.getAllExtAppId(Lists.newArrayList(forBidApps));
		HRBaseServiceHelper userAdminGroupServiceHelper =
				new HRBaseServiceHelper("perm_useradmingroup");
		HRBaseServiceHelper adminGroupServiceHelper =
				new HRBaseServiceHelper("perm_admingroupapp");
		// 获取当前用户的人事云管理分组以及顶层管理分组
		DynamicObject[] userGroupItems =
				userAdminGroupServiceHelper.queryOriginalArray(
						"usergroup.id,usergroup.level",
						new QFilter[]{
								new QFilter("user.id", "=", RequestContext.get().getCurrUserId())
										.and("usergroup.isdomain", "=", "1")
										.and("usergroup.domain.number", "=", "hr")
						});

		// Level 2 marks the user's top HR admin groups, which decide between the full-app and
		// assigned-app cases.
		Set<Long> topAdminGroupIds =
				Arrays.stream(userGroupItems)
						// 过滤人事云顶级分组
						.filter(it -> it.getInt("usergroup.level") == 2)
						.map(it -> it.getLong("usergroup.id"))
						.collect(Collectors.toSet());

		// 获取顶层管理分组管辖的应用范围
		DynamicObject[] topAgRange =
				adminGroupServiceHelper.queryOriginalArray(
						"app,usergroup.id",
						new QFilter[]{
								new QFilter("usergroup.id", "in", topAdminGroupIds)
										.and("app", "not in", forbidExtApps)
						});

		List<String> appIds;
		// 如果顶层管理分组没有维护应用—>是超级管理员—>HR的应用用全量来处理
		int count = (int) Arrays.stream(topAgRange).map(it -> it.getLong("usergroup.id")).distinct().count();
		if (count < topAdminGroupIds.size()) {
			appIds = Lists.newArrayList(EntityCtrlServiceHelper.getHRApps(true));
		} else {
			// 不是超管，需要按照分配的管理分组的应用范围来处理
			List<Long> userGroupIds =
					Arrays.stream(userGroupItems)
							.map(it -> it.getLong("usergroup.id"))
							.collect(Collectors.toList());
			// The assigned-app case uses every HR group of the user, top groups included.
			DynamicObject[] apps =
					adminGroupServiceHelper.queryOriginalArray(
							"app",
							new QFilter[]{
									new QFilter("usergroup.id", "in", userGroupIds)
											.and("app", "not in", forbidExtApps)
							});
			appIds = Arrays.stream(apps)
					.map(it -> it.getString("app"))
					.collect(Collectors.toList());
		}
		// Forbidden apps are removed here mainly for the full-list case, since the range queries
		// already exclude them. Extension apps of the remaining apps are then added.
		appIds.removeAll(forbidExtApps);
		List<String> finalFilterAppIds = PermFormCommonUtil.getAllExtAppId(appIds);
		String appIdStr =
				finalFilterAppIds
						.stream()
						.map(it -> "'" + it + "'").collect(Collectors.joining(","));
		// An empty app list gives the always-false predicate, so the union keeps no rows and the
		// tree is empty.
		if (HRStringUtils.isEmpty(appIdStr)) {
			return "1=2";
		}
		return " " + BURF_APPID + " in ( " + appIdStr + " )";
	}

	private DataSet queryFuncPermDS(String algoKeyPrefix) {
		// Yields each distinct entity type id that has at least one function permission whose
		// permission item row exists.
		return DB.queryDataSet(
				algoKeyPrefix + FUNC_PERM_DS,
				DBRoute.permission,
				" select distinct funcperm.FDENTITYTYPEID " + FUNCPERM_ENTID +
						" from t_perm_functionperm funcperm " +
						" INNER  JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");
	}

	private DataSet queryEntDS(String searchText, String langStr, String algoKeyPrefix) {
		// The text is wrapped for a contains match. getAllFuncPermTree passes "", giving "%%",
		// which matches any non-null name. An entity still needs a name row for the given locale
		// and must be neither a template nor a ReportQueryListModel.
		searchText = '%' + searchText + '%';
		return DB.queryDataSet(
				algoKeyPrefix + ENT_DS,
				DBRoute.meta,
				"select entd.FID " + ENTD_ID + ", entd.fnumber " + ENTD_NUM +
						" from t_meta_entitydesign entd " +
						" INNER JOIN t_meta_mainentityinfo_l entdl " +
						" ON (entdl.FID = entd.fnumber AND entdl.FLOCALEID = ?  and entdl.fname like ?) " +
						"  where entd.FISTEMPLATE = '0'  and fmodeltype <> 'ReportQueryListModel' ",
				new Object[]{langStr, searchText}
		);
	}
}
