/*
 * Groups static helpers for the role permission pages: SQL reads of a user-role relation's
 * business units and of the enabled HR business-unit tree on the hmp route, page-cache bookkeeping
 * for the selected business-unit key under "hrequalsebuid" and "hr.businessType", operation-log
 * writing, and opening F7 list pickers. getOrgDimension(IFormView) stores dimension ids in the
 * page cache, and showOrgteamF7Form needs its "orgteam" entry, so the former must run first. The
 * three showF7Form overloads all end in the map-based one, which builds a modal list form. isAdmin
 * combines a platform admin check with isHrAdmin's query of admin-group membership.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class RoleService {
	
	private static final Log LOGGER = LogFactory.getLog(RoleService.class);
	private static final String KEY_HRBUCA ="hrbuca";
	private static final String KEY_CONTAINS_SUB ="containssub";
	
	/**
	 * 根据人员身份 查询权限业务单元
	 * @return 业务单元键与组织信息列表的映射
	 */
	public static Map<String, List<Map<String, Object>>> queryUserHrBu(Object userRoleRelateId) {
		// Rows are grouped by a business-unit key. Each key holds a list of maps with org,
		// containssub and the key itself under "hrbuca".
		Map<String, List<Map<String, Object>>> userBuMap = Maps.newHashMapWithExpectedSize(16);
		StringBuilder sql = new StringBuilder();
		sql.append("select a.forgid org ,a.fisincludesuborg containssub, a.fbucafuncid bucafunc ")
			.append(" from T_HBSS_USERROLE a ")
			.append(" where a.fuserrolerealtid = ? ");
		// Any query or read error is logged and swallowed, so the caller gets whatever rows were
		// grouped before the failure, possibly an empty map.
		try (DataSet userBuDataSet =
				HRDBUtil.queryDataSet("RoleService.queryUserHrBu", new DBRoute("hmp"), sql.toString(),new Object[] {userRoleRelateId})) {
			while (userBuDataSet.hasNext()) {
				Row row = userBuDataSet.next();
				String buKey = row.getString("bucafunc") + "@"+ row.getString("bucafunc");
				Map<String,Object> buMap = new HashMap<>(3);
				buMap.put("org", row.get("org"));
				buMap.put("containssub", row.get("containssub"));
				buMap.put(KEY_HRBUCA, buKey);
				// Several rows with the same key are appended to one list rather than overwriting
				// each other.
				userBuMap.computeIfAbsent(buKey, key -> new ArrayList<>(16)).add(buMap);
			}
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return userBuMap;
	}

	/**
	 * 查询hrbuca 人力业务单元映射 包括根节点@其本身
	 * @return hrfuncbuid@hrbuid与hrfuncbuid@rootId 的映射
	 */
	public static Map<String, String> queryHrBuca() {
		// The key is "funcId@buId" and the value is the unit's own id for a root node (parent "0")
		// or its parent id otherwise. For example, func 10, unit 20, parent 0 gives "10@20" to
		// "20", and with parent 5 it gives "10@20" to "5".
		Map<String, String> hrBucaMap = Maps.newHashMapWithExpectedSize(16);
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT a.fid hrbucaid,a.fparentid parentid,b.fid hrbucafuncid ")
			.append(" from t_hbss_hrbuca a ")
			.append(" inner join t_hbss_hrbucafunc b on a.fhrbucafuncid = b.fid ")
			.append(" where a.fstatus = 'C' and a.fenable = '1' ");
		try (DataSet userBuDataSet = HRDBUtil.queryDataSet("RoleService.queryHrBuca", new DBRoute("hmp"), sql.toString(),new Object[] {})) {
			while (userBuDataSet.hasNext()) {
				Row row = userBuDataSet.next();
				String parentid = row.getString("parentid");
				StringBuilder key = new StringBuilder();
					key.append(row.getString("hrbucafuncid")).append('@').append(row.getString("hrbucaid"));
					if (HRStringUtils.equals(parentid,"0")) {
						hrBucaMap.put(key.toString(), row.getString("hrbucaid"));
					} else {
						hrBucaMap.put(key.toString(), row.getString("parentid"));
					}
			}
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return hrBucaMap;
	}

	/**
	 * Removes one key from the JSON set cached under "hrequalsebuid". When the set becomes empty,
	 * both that entry and "hr.businessType" are dropped, so getSelectBuFunc then returns an empty
	 * set.
	 */
	public static void removeHRBUCace(String currentKey,IPageCache iPageCache) {
		String hrEqualBuId = iPageCache.get("hrequalsebuid");
		// With no cached set there is nothing to remove, and the cache is left untouched.
		if(HRStringUtils.isEmpty(hrEqualBuId)) {
			return;
		}
		Set<String> bucafuncIdSet = SerializationUtils.fromJsonString(hrEqualBuId, Set.class);
		bucafuncIdSet.remove(currentKey);
		iPageCache.put("hrequalsebuid", SerializationUtils.toJsonString(bucafuncIdSet));

		if(bucafuncIdSet.size()==0) {
			iPageCache.remove("hr.businessType");
			iPageCache.remove("hrequalsebuid");
		}
	}

	/**
	 * Replaces any cached set with a one-element set holding currentKey, rather than adding to it,
	 * and records the same key as "hr.businessType". An empty key leaves the cache unchanged.
	 */
	public static void addHRBUCace(String currentKey,IPageCache iPageCache) {
		if(HRStringUtils.isNotEmpty(currentKey)) {
			Set<String> bucafuncIdSet = Sets.newHashSet();
			bucafuncIdSet.add(currentKey);
			iPageCache.put("hrequalsebuid", SerializationUtils.toJsonString(bucafuncIdSet));
			iPageCache.put("hr.businessType",currentKey);
		}
	}

	/**
	 * Never returns null: an absent or empty cache entry yields a new empty set.
	 */
	public static Set<String> getSelectBuFunc(IPageCache iPageCache) {
		String hrEqualBuId = iPageCache.get("hrequalsebuid");
		Set<String> bucafuncIdSet = Sets.newHashSet();
		if (!HRStringUtils.isEmpty(hrEqualBuId)) {
			bucafuncIdSet = SerializationUtils.fromJsonString(hrEqualBuId, Set.class);
		}
		return bucafuncIdSet;
	}

	/**
	 * Only appends the entry to the caller's list, stamped with the current user, and writes
	 * nothing itself. commonWriteLog instead sends a single entry to the log service at once.
	 */
	public  static void addLog(String opName,String opDs,String bizObjId,String bizAppId,List<AppLogInfo> appLogInfoList) {
		AppLogInfo appLogInfo = new AppLogInfo();
		appLogInfo.setOpName(opName);
		appLogInfo.setOpDescription(opDs);
		appLogInfo.setBizObjID(bizObjId);
		appLogInfo.setBizAppID(bizAppId);
		appLogInfo.setUserID(RequestContext.get().getCurrUserId());
		appLogInfoList.add(appLogInfo);
	}

	public static void commonWriteLog(String opName,String opDs,String bizObjId,String bizAppId) {
		ILogService service = ServiceFactory.getService(ILogService.class);
		AppLogInfo appLogInfo = new AppLogInfo();
		appLogInfo.setOpName(opName);
		appLogInfo.setOpDescription(opDs);
		appLogInfo.setBizObjID(bizObjId);
		appLogInfo.setBizAppID(bizAppId);
		appLogInfo.setUserID(RequestContext.get().getCurrUserId());
		service.addLog(appLogInfo);
	}

	/**
	 * Takes the entity id, the app number from the form's show parameter and the operation name
	 * from a FormOperate source. Any other source logs a success entry with empty strings.
	 */
	public static void commonWriteLogBeforeDoOp(BeforeDoOperationEventArgs args) {
		Object operationObj =args.getSource();
		String operationName = "";
		String entityNum = "";
		String appNum = "";
		if (operationObj instanceof FormOperate) {
			FormOperate formOperate = (FormOperate) operationObj;
			// 获取单据的名字

			entityNum = formOperate.getEntityId();

			appNum = formOperate.getView().getFormShowParameter().getAppId();

			operationName = formOperate.getOperateName().toString();
		}
		// The app number taken from the show parameter is converted with PermCommonUtil before it
		// is stored as the log's app id.
		commonWriteLog4Success(operationName,entityNum,PermCommonUtil.getAppIdFromSuspectedAppNum(appNum));

	}

	/**
	 * The localized "%s operation succeeded" template gets the operation name, and the result
	 * becomes the log description.
	 */
	public static void commonWriteLog4Success(String operationName,String entityNum,String appId) {
		commonWriteLog(operationName,
				String.format(Locale.ROOT, ResManager.loadKDString("%s操作执行成功","RoleService_2","hrmp-hrcs-business",new Object[0]),operationName),entityNum,appId);
	}

	/**
	 * Same as commonWriteLog4Success, but with the failure message template.
	 */
	public static void commonWriteLog4Fail(String operationName,String entityNum,String appId) {
		commonWriteLog(operationName,
				String.format(Locale.ROOT, ResManager.loadKDString("%s操作执行失败","RoleService_3","hrmp-hrcs-business",new Object[0]),operationName),entityNum,appId);
	}

	/**
	 * Stores each dimension id as text under its number, "adminorg" or "orgteam", in the page
	 * cache. A dimension that is not found leaves no entry.
	 */
	public static void getOrgDimension(IFormView view) {
		Map<String, Long> dimMap = getOrgDimension();
		if (CollectionUtils.isEmpty(dimMap)) {
			return;
		}
		for (Map.Entry<String, Long> dimension : dimMap.entrySet()) {
			view.getPageCache().put(dimension.getKey(), dimension.getValue().toString());
		}
	}

	public static Map<String, Long> getOrgDimension() {
		HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
		// Reads only the two dimensions with number "adminorg" or "orgteam".
		QFilter[] filters = new QFilter[]{new QFilter("number", "in", new String[]{"adminorg", "orgteam"})};
		DynamicObjectCollection dimColl = dimensionHelper.queryOriginalCollection("id,number", filters);

		// Collectors.toMap throws IllegalStateException if two dimensions share a number.
		Map<String, Long> resultMap = (Map<String, Long>)dimColl.stream().collect(Collectors.toMap((dimension) -> {
			return dimension.getString("number");
		}, (dimension) -> {
			return dimension.getLong("id");
		}));
		return resultMap;
	}

	public static void showOrgteamF7Form( IFormView view, IFormPlugin plugin) {
		// The "orgteam" cache entry comes from getOrgDimension(IFormView); without it the picker
		// is not opened and an error notification is shown.
		if (HRStringUtils.isEmpty(view.getPageCache().get("orgteam"))) {
			view.showErrorNotification(ResManager.loadKDString("请设置项目团队维度","RoleService_4","hrmp-hrcs-business",new Object[0]));
		} else {
			DynamicObjectCollection orgColl = view.getModel().getEntryEntity("orgteamentryentity");
			// Collects team ids already in the entry rows so the picker does not offer them again.
			List<Long> teamFilter = Lists.newArrayListWithExpectedSize(orgColl.size());
			orgColl.forEach((row) -> {
				teamFilter.add(row.getLong("orgteam.id"));
			});
			QFilter filter = new QFilter("enable", "=", '1');
			// The "not in" condition is added only when rows exist, so an empty entry shows every
			// enabled team.
			if (teamFilter.size() > 0) {
				QFilter idFilter = new QFilter("id", "not in", teamFilter);
				filter.and(idFilter);
			}
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("show orgteamF7Form,entityNumber={}", "haos_adminorghr");
			}
			// Opens with action id "orgteam" and form "bos_listf7", so the close callback carries
			// "orgteam" rather than the entity name.
			showF7Form(filter, "haos_adminorgteam", true,  "orgteam", "bos_listf7", view, plugin);
		}
	}

	/**
	 * Passes no formId or actionId, so the list keeps its default form and the callback key falls
	 * back to entityName.
	 */
	public static void showF7Form(QFilter qFilter, String entityName, boolean isMultiSelect, IFormView view, IFormPlugin plugin) {
		Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
		params.put("qFilter", qFilter);
		params.put("entityName", entityName);
		params.put("isMultiSelect", isMultiSelect);
		showF7Form(params, view, plugin);
	}

	private static void showF7Form(QFilter qFilter, String entityName, boolean isMultiSelect, String actionId, String formId, IFormView view, IFormPlugin plugin) {
		Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
		params.put("qFilter", qFilter);
		params.put("entityName", entityName);
		params.put("isMultiSelect", isMultiSelect);
		params.put("formId", formId);
		params.put("actionId", actionId);
		showF7Form(params, view, plugin);
	}

	/**
	 * Reads the optional keys from params: formId, actionId, qFilter, isMultiSelect and caption.
	 * Each is applied only when present. The resulting list form is modal, hides its title and is
	 * opened with rights checking on.
	 */
	private static void showF7Form(Map<String, Object> params, IFormView view, IFormPlugin plugin) {
		String entityName = params.get("entityName").toString();
		if (HRStringUtils.isEmpty(entityName)) {
			view.showMessage(ResManager.loadKDString("实体名称未定义，请联系管理员！","RoleService_5","hrmp-hrcs-formplugin",new Object[0]));
		} else {
			ListShowParameter showListForm = ShowFormHelper.createShowListForm(entityName, true, 0, true);
			showListForm.setCloseCallBack(new CloseCallBack(plugin, entityName));
			showListForm.getOpenStyle().setShowType(ShowType.Modal);
			Object formIdParam = params.get("formId");
			String formId = Objects.nonNull(formIdParam) ? formIdParam.toString() : "";
			if (HRStringUtils.isNotEmpty(formId)) {
				showListForm.setFormId(formId);
			}

			Object actionParam = params.get("actionId");
			// A missing or empty actionId falls back to entityName.
			String actionId =
					Objects.nonNull(actionParam) && HRStringUtils.isNotEmpty(actionParam.toString())
							? actionParam.toString()
							: entityName;

			Object qFilter = params.get("qFilter");
			if (Objects.nonNull(qFilter)) {
				showListForm.getListFilterParameter().setFilter((QFilter)qFilter);
			}

			Object isMultiSelect = params.get("isMultiSelect");
			if (Objects.nonNull(isMultiSelect)) {
				showListForm.setMultiSelect((Boolean)isMultiSelect);
			}

			showListForm.setShowTitle(false);
			showListForm.setHasRight(true);
			Object caption = params.get("caption");
			if (Objects.nonNull(caption)) {
				showListForm.setCaption(caption.toString());
			}

			if (Objects.nonNull(caption)) {
				showListForm.setCaption(caption.toString());
			}

			// This callback, keyed by actionId, is set after the earlier one keyed by entityName.
			showListForm.setCloseCallBack(new CloseCallBack(plugin, actionId));
			view.showForm(showListForm);
		}
	}
	/**
	 * 是否管理员或者uid
	 */
	public static boolean isAdmin() {
		// Returns true only when the user is a platform admin or a Cosmic user and isHrAdmin also
		// returns true. For example, an admin who is not in any HR admin group gets false.
		boolean isHrAdmin = true;
		long userId = RequestContext.get().getCurrUserId();
		boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
		boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
		if (!isAdmin && !isCosmic) {
			isHrAdmin = false;
		}
		if(!isHrAdmin()) {
			isHrAdmin = false;
		}
		return isHrAdmin;
	}

	public static boolean isHrAdmin() {
		// Uses the current user id parsed from the request context to look up admin-group
		// membership.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		QFilter[] filters = new QFilter[] {
				new QFilter("enable", "=", "1")
		};
		DynamicObjectCollection adminSchemes = QueryServiceHelper.query("perm_adminscheme", "id", filters);
		// Takes the id of the first enabled admin scheme returned by the query.
		Long adminScheme = (Long) adminSchemes.get(0).get("id");
		filters = new QFilter[] { new QFilter("user.id", "=", userId)
				.and("usergroup.adminscheme.id", "=", adminScheme)
				.and("usergroup.isdomain","=","1")
				.and("usergroup.domain", "=", Long.valueOf(1386267129346523136L))
				.or("usergroup.id", "=", Long.valueOf(1393280986623636480L))
				.and("user.id","=",userId)
		};
		// Loads the user's admin-group rows that match the combined filter; any match counts as HR
		// admin.
		DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load("hrcs_useradmingroup","user,usergroup",filters);

		if(userAdminGroup==null || userAdminGroup.length == 0) {
			return false;
		}
		return true;
	}

}
