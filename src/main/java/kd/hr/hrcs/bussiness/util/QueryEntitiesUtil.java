/*
 * Finds which form entities and apps can go on a permission tree by chaining algo DataSet joins
 * over metadata and permission tables. App-to-form links from business-unit relations are unioned
 * with business-object app links that are joined to entity design by number. These links are then
 * joined with entities that have function permissions, with non-template bill entities, and with
 * the apps of a cloud. getAllowedEntities turns the rows into empty tree-config objects after
 * control-type and forbid checks, and queryAppInCloud collapses them to original app ids. Each
 * public method opens its own datasets and closes them all in finally.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;

/**
 * 根据云某个或全部查询该云内所有单据实体
 */
public class QueryEntitiesUtil {
	/**
	 * Each name is either a suffix added to the algo key prefix to name a dataset, or a column
	 * alias; the join and select keys below must match the aliases written in the SQL text.
	 */
	private static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
	private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";
	private static final String ENTITY_DESIGN_DS = "entityDesignDS";
	private static final String ENTAPP_ENTNUM = "entapp_entnum";
	private static final String ENT_NUM = "ent_num";
	private static final String ENTAPP_APPID = "entapp_appid";
	private static final String ENT_ID = "ent_id";
	private static final String ENT_DS = "entDS";
	private static final String ENTD_ID = "entd_id";
	private static final String APP_ID = "app_id";
	private static final String ENTD_NUM = "entd_num";
	private static final String BURF_APPID = "burf_appid";
	private static final String BURF_FORMID = "burf_formid";
	private static final String FUNCPERM_ENTID = "funcperm_entid";
	private static final String FUNC_PERM_DS = "funcPermDS";
	private static final String CLOUD_APP_DS = "cloudAppDS";


	/**
	 * 根据应用id 获取该应用及其扩展应用内所有可加入树的单据实体
	 */
	public DynamicObject[] getAllowedEntities(String appId) {
		// The app plus its extension apps form the app filter for the cloud-app query, so entities
		// registered under an extension app are also found.
		List<String> forQueryAppIds = PermFormCommonUtil.getAllExtAppId(appId);
		forQueryAppIds.add(appId);
		String algoKeyPrefix = getClass().getName() + ".addEntityNode.";

		//业务单元关联表单视图
		DataSet bizUnitRelFormDS = null;
		//实体对象业务应用视图
		DataSet bizObjAppDS = null;
		//实体设计视图
		DataSet entityDesignDS = null;
		//功能权限：拥有功能权限的功能实体
		DataSet funcPermDS = null;
		//实体设计关联实体对象业务应用
		DataSet bizObjAppJoinEntityDesignDS = null;
		//所有的实体关联的应用,联合查询
		DataSet appEntDS = null;

		//实体设计表中的单据实体，查询数据库
		DataSet entDS = null;
		//业务应用和功能实体关联视图
		DataSet appEntPermItemDS = null;
		//应用实体视图
		DataSet appBillEntDS = null;
		//云应用关联视图
		DataSet cloudAppDS = null;
		//最终结果视图
		DataSet finalDS = null;
		// Every dataset is declared null beforehand so the finally block can close whichever ones
		// were opened, whether the method returns or throws partway.
		try {
			bizUnitRelFormDS = getBizUniRelFormDs(algoKeyPrefix);
			bizObjAppDS = getBizObjAppDs(algoKeyPrefix);
			// The join on entity number gives entity ids that line up with burf_formid. The later
			// joins read the union through the burf_appid and burf_formid names, so the select
			// here must keep the order app id, then entity id.
			entityDesignDS = getEntityDesignDs(algoKeyPrefix);
			//连接获得视图 实体id 与对应的应用id
			bizObjAppJoinEntityDesignDS = bizObjAppDS
					.join(entityDesignDS)
					.on(ENTAPP_ENTNUM, ENT_NUM)
					.select(new String[]{ENTAPP_APPID, ENT_ID})
					.finish();
			// 实体id 与对应的应用id 两个视图求结合
			appEntDS = bizUnitRelFormDS
					.union(bizObjAppJoinEntityDesignDS);

			// 获取拥有功能权限的功能实体 已去重
			funcPermDS = getFuncPermDs(algoKeyPrefix);

			//连接应用和功能实体
			appEntPermItemDS = appEntDS
					.join(funcPermDS)
					.on(BURF_FORMID, FUNCPERM_ENTID)
					.select(new String[]{BURF_APPID}, new String[]{FUNCPERM_ENTID})
					.finish();

			// The blacklist string is inserted as-is inside not in (...), so it has to already be
			// a ready SQL value list.
			StringBuilder sbEntSql = buildEntitySql();
			String appNumber = AppMetadataCache.getAppNumberById(appId);
			String formBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
			if (StringUtils.isNotEmpty(formBlacklist)) {
				sbEntSql.append(" AND entd.fnumber not in (").append(formBlacklist).append(')');
			}
			//单据实体的id、number，已排除黑名单中的实体
			entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta,
					sbEntSql.toString());

			// Only entities that have a function permission and are non-template bill entities
			// outside the form blacklist survive this join, each carrying the app id it is linked
			// to.
			appBillEntDS = appEntPermItemDS
					.join(entDS)
					.on(FUNCPERM_ENTID, ENTD_ID)
					.select(new String[]{BURF_APPID}, new String[]{ENTD_NUM, ENTD_ID})
					.finish();
			// 查询所有云应用关联视图
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,
					buildCloudAppSql4AddEntityNode(forQueryAppIds).toString());
			// 连接应用和对应功能实体
			finalDS = appBillEntDS
					.join(cloudAppDS)
					.on(BURF_APPID, APP_ID)
					.select(new String[]{BURF_APPID, ENTD_NUM, ENTD_ID}, new String[]{})
					.finish();
			//查询界面按业务视图显示 ，需判断功能实体是否有反基 、过滤相关单据、判断管控方式
			Iterator<Row> iterator = finalDS.iterator();
			// Deduplicates by entity number: when one entity is linked to several apps, the app id
			// comes from whichever row the iterator yields first.
			Set<String> entityNumSet = new HashSet<>(16);
			//返回结果
			ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
			// Used only to create empty objects shaped as hrcs_entitytreecfg; only number and
			// appid are filled in.
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entitytreecfg");
			//反基资料相关单据
			Set<String> forBidIds = new HashSet<>(16);
			Set<String> apps = new HashSet<>(16);
			Map<String, List<String>> appEntity = new HashMap<>(16);
			// The three empty collections are passed in to be filled; only forBidIds is read
			// afterwards, as the entity numbers to leave out.
			EntityCtrlServiceHelper.queryEntityForBidInfo(forBidIds, apps, appEntity);
			EntityCtrlServiceHelper.getAllForBidEntityInApp(forBidIds, appEntity, appId);
			while (iterator.hasNext()) {
				Row next = iterator.next();
				//功能实体标识
				String entityNum = next.getString(ENTD_NUM);
				if (entityNumSet.contains(entityNum)) {
					continue;
				}
				entityNumSet.add(entityNum);
				//功能实体对象

				DynamicObject tmp = serviceHelper.generateEmptyDynamicObject();
				//校验实体的管控方式 以及是否有反基 若都通过则加入结果
				if (matchByPermControl(entityNum) && !forBidIds.contains(entityNum)) {
					tmp.set("number",entityNum);
					tmp.set("appid",next.getString(BURF_APPID));
					dynamicObjects.add(tmp);
				}
			}
			//将结果转化为dynamic返回
			DynamicObject[] dys = new DynamicObject[dynamicObjects.size()];
			dys = dynamicObjects.toArray(dys);
			return dys;


		} finally {
			// Closes all eleven datasets opened in the try block, including the intermediate join
			// and union results.
			PermCommonUtil.closeDataSet(bizUnitRelFormDS, bizObjAppDS,
					entityDesignDS, funcPermDS, bizObjAppJoinEntityDesignDS, appEntDS,
					appEntPermItemDS, appBillEntDS, entDS, cloudAppDS, finalDS);
		}
	}

	/**
	 * Returns true only when the entity is under function-permission control and its dimension
	 * maps to DIM_ORG. An empty dimension, DIM_NULL or bos_org maps to DIM_ORG, and bcm_model maps
	 * to DIM_BCM_MODEL. For example, a controlled entity with bos_org gives true, while one with
	 * bcm_model, or an uncontrolled one, gives false.
	 */
	private boolean matchByPermControl(String entityNum) {
		// 判断是否受控及受控维度
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
		boolean isCtrlFunction = permControl.isControlFunction();
		String curDim = permControl.getDimension();
		String dimension = "DIM_ORG";
		//未设置维度时默认为组织维度
		if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
			curDim = "DIM_ORG";
		}
		if (curDim.equals("bos_org")) {
			curDim = "DIM_ORG";
		} else if (curDim.equals("bcm_model")) {
			curDim = "DIM_BCM_MODEL";
		}
		// 实体受功能权限控制且维度为组织维度时 可以加入到树上
		if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
			return true;
		}
		return false;
	}

	/**
	 * 根据云id 查出云内拥有可授权实体的应用id，nodeId不为空时仅查询该应用
	 */
	public Set<String> queryAppInCloud(String parentNodeId, String nodeId) {
		// 获取扩展应用与原生应用的对应关系
		Map<String, String> extAppAndOrgnlAppRel = PermFormCommonUtil.getExtAppAndOrgnlAppRel();
		// A different prefix from the entity-node query keeps the algo keys of the two methods
		// apart.
		String algoKeyPrefix = getClass().getName() + ".addAppNode.";

		//业务单元关联表单视图
		DataSet bizUnitRelFormDS = null;
		//实体对象业务应用视图
		DataSet bizObjAppDS = null;
		//实体设计视图
		DataSet entityDesignDS = null;
		//实体设计关联实体对象业务应用
		DataSet bizObjAppJoinEntityDesignDS = null;
		//所有的实体关联的应用
		DataSet appEntDS = null;
		//实体设计表中的单据实体
		DataSet entDS = null;
		//拥有功能权限的功能实体
		DataSet funcPermDS = null;
		//业务应用和功能实体关联视图
		DataSet appEntPermItemDS = null;
		//业务应用和单据实体关联视图
		DataSet appBillEntDS = null;
		//云应用关联视图
		DataSet cloudAppDS = null;
		//最终结果视图
		DataSet finalDS = null;

		try {
			bizUnitRelFormDS = getBizUniRelFormDs(algoKeyPrefix);
			bizObjAppDS = getBizObjAppDs(algoKeyPrefix);
			entityDesignDS = getEntityDesignDs(algoKeyPrefix);
			//连接获得视图 实体id 与对应的应用id
			bizObjAppJoinEntityDesignDS = bizObjAppDS
					.join(entityDesignDS)
					.on(ENTAPP_ENTNUM, ENT_NUM)
					.select(new String[]{ENTAPP_APPID, ENT_ID})
					.finish();
			// 排除黑名单中的应用
			String whereCondition = "";
			// burf_appid holds the app ids from both union inputs, so the app blacklist filters
			// rows from either source.
			String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
			if (HRStringUtils.isNotEmpty(appBlacklist)) {
				whereCondition += " burf_appid not in (" + appBlacklist + ")";
			}

			appEntDS = bizUnitRelFormDS
					.union(bizObjAppJoinEntityDesignDS)
					.where(whereCondition);
			// 获取拥有功能权限的功能实体 已去重
			funcPermDS = DB.queryDataSet(algoKeyPrefix + FUNC_PERM_DS, DBRoute.permission,
					"select distinct " +
							" funcperm.FDENTITYTYPEID funcperm_entid " +
							"from t_perm_functionperm funcperm " +
							" INNER JOIN t_perm_permitem  permitem " +
							"ON permitem.FID = funcperm.FPERMITEMID ");


			//连接应用和功能实体
			appEntPermItemDS = appEntDS
					.join(funcPermDS)
					.on(BURF_FORMID, FUNCPERM_ENTID)
					.select(new String[]{BURF_APPID}, new String[]{FUNCPERM_ENTID})
					.finish();

			//非模板的单据实体
			entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta,
					"select " +
							"entd.FID entd_id,  entd.fnumber entd_num " +
							" from t_meta_entitydesign  entd " +
							" where  entd.FISTEMPLATE = '0' AND entd.FTYPE = '0' ");

			// Only the entity number is kept here, because this method needs only which apps have
			// at least one qualifying entity.
			appBillEntDS = appEntPermItemDS
					.join(entDS)
					.on(FUNCPERM_ENTID, ENTD_ID)
					.select(new String[]{BURF_APPID}, new String[]{ENTD_NUM})
					.finish();

			// 查询所有云应用关联视图

			Object[] cloudAppParams = StringUtils.isNotEmpty(nodeId)
					? new Object[]{parentNodeId, nodeId}
					: new Object[]{parentNodeId};
			// The parameters bind in placeholder order: parentNodeId fills cloud.FID = ?, and
			// nodeId fills app.fid = ?. Both places use the same isNotEmpty test on nodeId, so the
			// placeholder count and the argument count stay equal.
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,
					buildCloudAppSql4AddAppNode(nodeId).toString(), cloudAppParams);
			Set<String> appIdSet = new HashSet<>(16);
			// 连接应用和对应功能实体
			// 易错 扩展应用转化为原生应用 需要去重
			finalDS = appBillEntDS
					.join(cloudAppDS)
					.on(BURF_APPID, APP_ID)
					.select(new String[]{ENTD_NUM}, new String[]{APP_ID, "app_industry"})
					.finish();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String appId = row.getString("app_id");
				// Maps each app id to its original app through the extension relation, so two
				// extension apps of one original app add a single id to the set.
				appId = extAppAndOrgnlAppRel.get(appId);
				//不能重复加入同一appid
				if (!appIdSet.contains(appId)) {
					appIdSet.add(appId);
				}
			}
			return appIdSet;
		} finally {
			PermCommonUtil.closeDataSet(bizUnitRelFormDS, bizObjAppDS,
					entityDesignDS, bizObjAppJoinEntityDesignDS, appEntDS,
					funcPermDS, appEntPermItemDS, entDS,
					appBillEntDS, cloudAppDS, finalDS);
		}

	}

	/**
	 * Selects apps of the cloud bound to the first parameter whose deploy status is '2'. Apps are
	 * excluded when an app runtime row with falluserapp '1' matches either their id or their
	 * master id.
	 */
	private StringBuilder buildCloudAppSql4AddAppNode(String nodeId) {
		StringBuilder sb = new StringBuilder()
				.append(" select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
				.append(" from t_meta_bizapp  app ")
				.append(" INNER JOIN t_meta_bizcloud  cloud ON (cloud.FID = app.FBIZCLOUDID) ")
				.append(" WHERE NOT EXISTS (SELECT  1 FROM t_meta_appruntime appr ")
				.append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) ")
				.append(" AND appr.falluserapp = '1') ")
				.append(" AND app.fdeploystatus =  '2' ")
				.append(" AND cloud.FID = ? ");
		// Adds a second placeholder; the caller supplies nodeId as the second parameter only under
		// the same condition.
		if (StringUtils.isNotEmpty(nodeId)) {
			// 查询指定应用
			sb.append(" and app.fid = ? ");
		}
		String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
		if (StringUtils.isNotEmpty(appIdBlackList)) {
			sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
		}
		return sb;
	}

	/**
	 * Returns the distinct entity type ids that have at least one function permission tied to an
	 * existing permission item, read through the permission route.
	 */
	private DataSet getFuncPermDs(String algoKeyPrefix) {
		DataSet funcPermDS;
		funcPermDS = DB.queryDataSet(algoKeyPrefix + FUNC_PERM_DS, DBRoute.permission,
				"select distinct " +
						"funcperm.FDENTITYTYPEID  funcperm_entid " +
						"from t_perm_functionperm funcperm  " +
						"INNER JOIN t_perm_permitem permitem  " +
						"ON permitem.FID = funcperm.FPERMITEMID ");
		return funcPermDS;
	}

	/**
	 * 实体设计转为dataset 返回实体id 实体number name
	 */
	private DataSet getEntityDesignDs(String algoKeyPrefix) {
		//加入单据实体标识 实体id 实体名称
		HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
		// ent_id and ent_num are the aliases the business-object join matches on; name comes along
		// unused by the joins.
		return helper.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, "id ent_id, number ent_num, name");
	}

	/**
	 * 业务对象所属应用信息  返回应用id 实体number
	 */
	private DataSet getBizObjAppDs(String algoKeyPrefix) {
		// Maps each business object number to its business app, read through the permission route;
		// it is joined by number to entity design to get entity ids.
		return DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.permission,
				"SELECT fbizappid entapp_appid, fbizobjid  entapp_entnum FROM t_perm_bizobjapp");
	}

	/**
	 * 需提供的应用实体视图，实体id 和应用id
	 */
	private DataSet getBizUniRelFormDs(String algoKeyPrefix) {
		// Supplies app id and form id pairs directly; its column names become the names of the
		// union in both public methods.
		return DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
				"SELECT fbizappid burf_appid,  fformid burf_formid FROM t_meta_bizunitrelform");
	}

	/**
	 * The app id filter is added to the ON clause of an inner join, which drops unmatched apps
	 * just as a WHERE would. The only caller adds appId to the list first, so the list is never
	 * empty there.
	 */
	private StringBuilder buildCloudAppSql4AddEntityNode(List<String> forQueryAppIds) {
		//查询所有云应用视图数据sql
		StringBuilder sbCloudAppSql = new StringBuilder()
				.append("select  app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
				.append(" from t_meta_bizapp app   ")
				.append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ");
		//仅查出扩展应用和原生产品的应用，即forQueryAppIds包含的应用
		if (forQueryAppIds.size() > 0) {
			sbCloudAppSql.append(" AND app.FID in ").append(EntityCtrlServiceHelper.collectionToString(forQueryAppIds));
		}
		return sbCloudAppSql;
	}

	/**
	 * Returns the builder rather than a string so the caller can append the form blacklist clause
	 * before running the query.
	 */
	private StringBuilder buildEntitySql() {
		//查询非模板单据实体sql
		StringBuilder stringBuilder = new StringBuilder()
				.append(" select " +
						"entd.FID entd_id, " +
						"entd.fnumber entd_num ")
				.append(" from t_meta_entitydesign entd ")
				.append(" where entd.FISTEMPLATE =  '0' ")
				//单据
				.append(" AND entd.FTYPE = '0' ");
		return stringBuilder;
	}

}
