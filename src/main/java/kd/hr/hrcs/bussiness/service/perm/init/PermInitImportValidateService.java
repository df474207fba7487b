/*
 * Validates the rows of a multi-sheet permission-initialization import (user roles, business data
 * rules, base-data rules and field permissions) and turns the rows that pass into model objects on
 * a PermInitRecord. initExcelData must run first: it resolves every referenced number to an id in
 * batch, aggregates the user-role rows across the whole sheet, checks each user-role row, and
 * records the user#org#role keys that passed in recordCheckInfo. initParams then checks the other
 * three sheets against those keys, flags duplicate groups only after every row has been read, and
 * finally drops each model whose row has a logged message. Errors go to one ImportLogger per sheet
 * key, and progress and a stop flag travel through the form's page cache.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.ImportUserBdDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDimModel;
import kd.hr.hrcs.common.model.perminit.ImportUserFieldModel;
import kd.hr.hrcs.common.model.perminit.ObjStatus;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;
import kd.hr.hrcs.common.model.perminit.RecordCheckInfo;
import kd.hr.hrcs.common.model.perminit.RoleInfoData;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Instance fields are the state shared between the two passes: lookup maps filled by initUserInfo,
 * row counters for progress, and recordCheckInfo built by initExcelData. The lookup maps are only
 * ever added to, so reusing one instance for another import keeps the earlier entries.
 */
public class PermInitImportValidateService {

	private static final Log LOGGER = LogFactory.getLog(PermInitImportValidateService.class);
	/**
	 * Filled from bos_user by initUserInfo. A user number with no entry was not found in the
	 * database, and checkUserRole reports it as nonexistent.
	 */
	public Map<String, Long> userIdMap = Maps.newHashMapWithExpectedSize(16);// 工号集合
	/**
	 * Holds the user's isforbidden value as text, keyed by user number. checkUserRole rejects the
	 * row when this value equals "true".
	 */
	public Map<String, String> userIdStatusMap = Maps.newHashMapWithExpectedSize(16);// 用户id及状态的map
	public Map<String, String> roleNumIdMap = Maps.newHashMapWithExpectedSize(16);// 角色编码集合
	/**
	 * Holds the role's enable flag as text, keyed by role number. A value of "0" makes
	 * checkUserRole reject the row as a disabled role.
	 */
	public Map<String, String> roleNumStatusMap = Maps.newHashMapWithExpectedSize(16);// 角色编码及状态的map
	public Map<String, Long> orgNumIdMap = Maps.newHashMapWithExpectedSize(16);// 组织编码集合
	public Map<String, String> orgNumStatusMap = Maps.newHashMapWithExpectedSize(16);// 组织编码及状态的map
	/**
	 * Keyed by org-structure view id, not by function name. checkUserRole goes through buViewIdMap
	 * to find the view of the row's function, then tests the organization-range codes against this
	 * set. initExcelData declares a local map with the same name that has a different meaning.
	 */
	public Map<Long, Set<String>> buOrgMap = Maps.newHashMapWithExpectedSize(16);// 组织视图id与组织编码的关系
	/**
	 * Only the keys are consulted here, as the existence test for a data-rule number in the Dr and
	 * BD sheets.
	 */
	public Map<String, String> dataRuleMap = Maps.newHashMapWithExpectedSize(16);// 数据规则方案编码与名称的map
	/**
	 * Filled from the system-preset rows of hbss_hrbucafunc. Keys are names as typed in the
	 * function column, so a typed function with no preset row gets no view id.
	 */
	public Map<String, Long> buViewIdMap = Maps.newHashMapWithExpectedSize(16);// 预置职能名称与id的map
	/**
	 * Sum of the countMap values. A value of 0 turns feedbackProgress into a no-op, which also
	 * protects its division.
	 */
	private int totalCount = 0;
	/**
	 * Incremented once per processed row of any sheet, by countProgress.
	 */
	private int finishCount = 0;
	private IFormView view;
	/**
	 * A new instance is created on each initExcelData call. The later sheet checks read its role
	 * data, its user-role keys and its data-scope map, so initExcelData has to run before
	 * initParams.
	 */
	public RecordCheckInfo recordCheckInfo;// 校验信息
	public PermInitImportService permInitImportService = new PermInitImportService();

	/**
	 * The page-cache key and value that signal a stop request. Both row loops test them on every
	 * iteration.
	 */
	private static final String TERMINATOR = "terminator";
	private static final String CURRENT_STATUS = "currentStatus";

	/**
	 * Per-sheet loggers keyed by importUserR, importUserDr, importUserBD and importUserFp. Each
	 * log cache is keyed by row number, and it is also the record of failed rows that
	 * filterErrorRowData and the completion counts read.
	 */
	private Map<String, ImportLogger> importLoggerMap;
	/**
	 * Row count per sheet key. When the import completes, feedbackProgress subtracts each logger's
	 * logged rows from these counts to report the successes.
	 */
	private Map<String, Integer> countMap;

	public PermInitImportValidateService(Map<String, ImportLogger> importLoggerMap, Map<String, Integer> countMap,
										 IFormView view) {
		this.importLoggerMap = importLoggerMap;
		this.countMap = countMap;
		// countMap must be assigned before this call, because getTotal iterates over it.
		this.totalCount = this.getTotal();
		this.view = view;
	}

	/**
	 * Leaves the loggers and counts unset and totalCount at 0, so feedbackProgress returns before
	 * it touches the cache.
	 */
	public PermInitImportValidateService(IFormView view) {
		this.view = view;
	}

	/**
	 * Returns true only when the cached status is exactly "terminator"; an absent value counts as
	 * not stopped. Both row loops call it before each row, so a stop takes effect before the next
	 * row is processed.
	 */
	public boolean isTerminator() {
		IPageCache cache = view.getService(IPageCache.class);
		String status = cache.get(CURRENT_STATUS);
		if (HRStringUtils.isNotEmpty(status) && HRStringUtils.equals(TERMINATOR, status)) {
			return true;
		}
		return false;
	}

	/**
	 * Merges progress into the JSON stored under Cached_Import_Logger, so keys already there
	 * survive unless overwritten. Raw progress is the integer percentage of rows done, and it is
	 * then adjusted: a small value that rose above the cached one is shown as 25, an incomplete
	 * run is held at 90 once it reaches 99, and completion forces 100. Example: 3 of 50 rows with
	 * a cached 0 gives 6, shown as 25; 50 of 50 rows without complete gives 100, shown as 90.
	 */
	public void feedbackProgress(boolean complete, String errorUrl, String allErrUrl) {
		IPageCache cache = view.getService(IPageCache.class);
		String cachedLogStr;
		String cachedLoggerStr = cache.get("Cached_Import_Logger");
		JSONObject map = StringUtils.isNotBlank(cachedLoggerStr) ? JSON.parseObject(cachedLoggerStr) : new JSONObject();
		// Returning here also avoids dividing by zero when no rows were counted.
		if (totalCount == 0)
			return;
		int progress = finishCount * 100 / totalCount;
		// Applies only when the raw value is higher than the value the cache last held, for
		// example on the first call when the cache holds 0.
		if (progress > map.getIntValue("progress") && progress <= 10)
			progress = 25;
		if (progress >= 99 && !complete)
			progress = 90;
		// Progress can still be at or above 99 here only when complete is true, because the
		// previous step lowers the incomplete case to 90.
		if (progress >= 99)
			progress = 100;
		if (complete)
			progress = 100;
		map.put("progress", progress);
		map.put("total", totalCount);
		// The generic succeed and failed totals are always written as 0. The per-sheet figures
		// below are added only on completion.
		map.put("succeed", 0);
		map.put("failed", 0);
		map.put("errFileUrl", errorUrl);
		map.put("allErrFileUrl", allErrUrl);
		map.put("complete", complete);
		map.put("userEndTime", String.valueOf(System.currentTimeMillis()));// 用于进度条返回的用户操作时间，精确到毫秒

		if (complete) {
			// Needs an entry for each of the four sheet keys in both importLoggerMap and countMap.
			// Failed is the number of distinct rows in that sheet's log cache, and succeeded is
			// the sheet's row count minus that number. For example, 20 Dr rows with 3 logged rows
			// give 17 succeeded and 3 failed.
			int userRoleFailed = importLoggerMap.get("importUserR").getLogCache().size();
			int userRoleSucceed = countMap.get("importUserR") - userRoleFailed;
			int dataRuleFailed = importLoggerMap.get("importUserDr").getLogCache().size();
			int dataRuleSucceed = countMap.get("importUserDr") - dataRuleFailed;
			int bdRuleFailed = importLoggerMap.get("importUserBD").getLogCache().size();
			int bdRuleSucceed = countMap.get("importUserBD") - bdRuleFailed;
			int userFieldFailed = importLoggerMap.get("importUserFp").getLogCache().size();
			int userFieldSucceed = countMap.get("importUserFp") - userFieldFailed;

			map.put("importUserR", userRoleSucceed);
			map.put("importUserDr", dataRuleSucceed);
			map.put("importUserBD", bdRuleSucceed);
			map.put("importUserFp", userFieldSucceed);

			map.put("importUserRF", userRoleFailed);
			map.put("importUserDrF", dataRuleFailed);
			map.put("importUserBDF", bdRuleFailed);
			map.put("importUserFpF", userFieldFailed);
		}
		cachedLogStr = JSON.toJSONString(map);
		cache.put("Cached_Import_Logger", cachedLogStr);
		cache.saveChanges();
	}

	/**
	 * Adds up the per-sheet counts; for example, importUserR 10 and importUserDr 5 give 15.
	 */
	private int getTotal() {
		int total = 0;
		for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
			total += entry.getValue();
		}
		return total;
	}

	/**
	 * First pass over all sheets. It builds the lookups and the role data, then validates every
	 * user-role row with checkUserRole. Rows of the other sheets are only read here, to collect
	 * the role-to-entity sets that getRoleInitInfo receives. The keys of the passing user-role
	 * rows and their scopes are stored in recordCheckInfo at the end.
	 */
	public void initExcelData(PermInitRecord permInitRecord, List<ImportBillData> rowDataList) throws ParseException {
		// 初始化新增用户表数据
		List<ImportUserDimModel> userDimModelList = Lists.newArrayListWithExpectedSize(16);
		// This same list object is passed to checkUserRole in the second loop, which appends one
		// model per passing row.
		permInitRecord.setUserDimModelList(userDimModelList);
		this.initUserInfo(rowDataList);// 预先获取工号、角色编码、组织编码、数据规则方案的集合,存到对应集合
		// 用于校验重复数据
		Set<String> userRoleOrgSet = Sets.newHashSetWithExpectedSize(rowDataList.size());
		Set<String> roleSet = Sets.newHashSetWithExpectedSize(rowDataList.size());
		Set<String> userCodeSet = Sets.newHashSetWithExpectedSize(rowDataList.size());
		// roleEntityMap maps a role number to the entity numbers that its Dr, Fp and BD rows refer
		// to, including the base-data entity resolved from a BD property. roleBdEntityMap keeps
		// only the BD sheet's own entity numbers.
		Map<String, Set<String>> roleEntityMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<String>> roleBdEntityMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, String> userRoleOrgDataScopeMap = Maps.newHashMapWithExpectedSize(16);
		// Filtered once so that the whole-sheet analyses below see only user-role rows.
		List<ImportBillData> userRoleBillDataList = rowDataList.stream()
				.filter(it -> HRStringUtils.equals(it.getData().getString("sheetKey"),
						"importUserR"))
				.collect(Collectors.toList());
		Map<String, List<String>> allDimValList = new HashMap<>(16); //所有普通维度和业务对象的值，用于校验
		Map<Integer, Map<String, List<String>>> dimValList = new HashMap<>(10); //分行保存的行号：维度id：对应值，用于维度区分是否有单个传多个值，和值是否存在校验
		// Shadows the field buOrgMap. Here the keys are function names typed in the sheet and the
		// values are the org codes entered under them; the map only feeds queryBuOrgRange.
		Map<String, List<String>> buOrgMap = new HashMap<>(16); //职能：该职能下录入的组织编码
		Map<String, Set<String>> roleBuInfo = new HashMap<>(16); //用于稍后比对角色是否缺少职能类型
		Map<String, Set<String>> roleValidTimeInfo = new HashMap<>(16); //用于稍后比对有效期
		Map<String, Set<String>> roleOrgInfo = new HashMap<>(16); //用于稍后比对组织范围是否一致
		recordCheckInfo = new RecordCheckInfo();// 校验信息保存
		for (ImportBillData billData : rowDataList) {
			JSONObject data = billData.getData();
			String sheetKey = data.getString("sheetKey");
			// roleSet and userCodeSet are filled only from user-role rows; they bound the role
			// data and permission-file lookups below.
			if ("importUserR".equals(sheetKey)) {
				String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
				roleSet.add(roleNum);
				String userCode = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
				userCodeSet.add(userCode);
			} else if ("importUserBD".equals(sheetKey)) {
				String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
				String entityNum = data.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
				String bdPro = data.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey());
				String bdEntity = permInitImportService.getBdEntity(entityNum, bdPro);
				// A blank result from getBdEntity adds nothing to the role's entity set.
				if (HRStringUtils.isNotEmpty(bdEntity)) {
					roleEntityMap.computeIfAbsent(roleNum, key -> new HashSet<>(16)).add(bdEntity);
				}
				if (HRStringUtils.isNotEmpty(entityNum)) {
					roleBdEntityMap.computeIfAbsent(roleNum, key -> new HashSet<>(16)).add(entityNum);
				}
			} else if ("importUserDr".equals(sheetKey)
					|| "importUserFp".equals(sheetKey)) {
				String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
				String entityNum = data.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
				roleEntityMap.computeIfAbsent(roleNum, key -> new HashSet<>(16)).add(entityNum);
			}
		}
		// Computed over all user-role rows before any single row is checked, so a scope conflict
		// fails every row of that user-role, not only the later ones.
		Set<String> rangeInconsistencyRowKeys = countRangeInconsistencyUserRole(userRoleBillDataList);
		Map<String, RoleInfoData> roleExcelData = permInitImportService.getRoleInitInfo(roleSet, roleNumIdMap,
				roleEntityMap, roleBdEntityMap);
		recordCheckInfo.setRoleExcelData(roleExcelData);// 存excel里的表中角色数据
		// Permission files are keyed by user number; checkUserRole reads them to require a file
		// for the row's HR org.
		recordCheckInfo.setUserPermFile(permInitImportService.getUserPermFile(userCodeSet));
		// Fills the seven maps passed in from all user-role rows at once. checkUserRole later
		// compares each row with these whole-sheet aggregates.
		analysisURDimValueInfo(userRoleBillDataList, dimValList, allDimValList, buOrgMap, roleBuInfo, roleValidTimeInfo, roleOrgInfo);
		//维度id：(结构属性id, 编码, 值id)
		Map<Long, List<Triple<Long, String, Long>>> oTDimValueMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<String, String>> allDimValues = PermInitServiceHelper.structDimInfoByNumber(allDimValList, oTDimValueMap); //结构化已经存在的维度值用于校验
		// Keyed by org-structure view name. The values are the typed org codes that the query
		// found under that view.
		Map<String, Set<String>> buOrgInfo = queryBuOrgRange(buOrgMap);
		//用于批量获取维度名称作多维度提示等
		Set<Long> dimIds = new HashSet<>(16);
		// Collects every dimension id configured on any loaded role, so one query fetches all the
		// names used in messages.
		roleExcelData.values().stream().filter(it -> MapUtils.isNotEmpty(it.getDimValuesMap()))
				.forEach(roleInfoData -> roleInfoData.getDimValuesMap().values().forEach(dimVals -> dimVals.forEach(dv -> dimIds.add(dv.getDimId()))));
		Map<String, String> dimIdNameInfo = queryDimNames(dimIds);
		// The pseudo id buorg gives the organization range a display name next to the real
		// dimensions.
		dimIdNameInfo.put("buorg", ResManager.loadKDString("组织范围", "PermInitImportValidateService_61",
				"hrmp-hrcs-business", new Object[0]));
		// For each user#org#role key, the role's function types that none of that user's rows
		// supplied.
		Map<String, Set<String>> lackBuInfos = checkRoleLackBu(roleBuInfo);
		// Shared across the checkUserRole calls, to detect a repeated user#org#role plus function
		// row when the scope follows the role.
		Set<String> rowKeys = Sets.newHashSetWithExpectedSize(rowDataList.size());
		for (ImportBillData billData : rowDataList) {
			JSONObject data = billData.getData();
			String sheetKey = data.getString("sheetKey");
			// A stop request ends the loop early. Rows after it are neither checked nor counted,
			// but the sets collected so far are still stored below.
			if (this.isTerminator()) {
				break;
			}
			if ("importUserR".equals(sheetKey)) {
				if (checkUserRole(data, userDimModelList, rowKeys, rangeInconsistencyRowKeys, allDimValues, dimValList, dimIdNameInfo, buOrgInfo, lackBuInfos, roleValidTimeInfo, roleOrgInfo, oTDimValueMap)) {
					String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
					String userCode = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
					String orgCode = data.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
					String key = userCode + "#" + orgCode + "#" + roleNum;
					userRoleOrgSet.add(key);
					String dataScope = data.getString(PermTemplateFieldMap.UserRole.data_scope.getKey());
					// Stores the scope as converted by getCustom; roleLegalValidate compares that
					// converted value with "0".
					userRoleOrgDataScopeMap.put(key, PermTemplateFieldMap.getCustom(dataScope));
				}
				// Counted whether the row passed or failed.
				countProgress();
			}
		}
		recordCheckInfo.setUserRoleOrgSet(userRoleOrgSet);// 用户、角色、组织关系集合存到校验信息实体
		recordCheckInfo.setUserRoleOrgDataScopeMap(userRoleOrgDataScopeMap);// 用户、角色、组织关系与数据范围属性的映射
	}

	/**
	 * Maps a dimension id, as a string, to its name, because messages look names up by string id.
	 * An id with no row in hrcs_dimension has no entry.
	 */
	private Map<String, String> queryDimNames(Set<Long> dimIds) {
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		return dimHelper.queryOriginalCollection("id,name", new QFilter[]{new QFilter("id", "in", dimIds)})
				.stream().collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("name")));
	}

	/**
	 * 校验角色是否缺职能类型
	 */
	private Map<String, Set<String>> checkRoleLackBu(Map<String, Set<String>> roleBuInfo) {
		// Keys of roleBuInfo are user#org#role, so the third part of the key is the role number. A
		// key is reported only when the user filled in at least one function and the role has
		// function types; the result is the role's types minus the filled ones. Example: role
		// types {A, B} and rows giving only A produce {B} for that key.
		Map<String, RoleInfoData> roleExcelData = recordCheckInfo.getRoleExcelData();
		Map<String, Set<String>> lackBuInfos = new HashMap<>(roleBuInfo.size());
		for (Map.Entry<String, Set<String>> entry : roleBuInfo.entrySet()) {
			String key = entry.getKey();
			String roleNum = key.split("#")[2];
			Set<String> fillInBus = entry.getValue();
			RoleInfoData roleInfoData = roleExcelData.get(roleNum);
			if (CollectionUtils.isEmpty(fillInBus)) {
				continue;
			}
			if (ObjectUtils.isEmpty(roleInfoData) || CollectionUtils.isEmpty(roleInfoData.getRoleBuType())) {
				continue;
			}
			List<String> roleBuTypes = roleInfoData.getRoleBuType();
			LOGGER.info("PermInitImportPlugin: fillInBus = {}, roleBuTypes = {}", fillInBus, roleBuTypes);
			// Blank entries on both sides are removed before comparing, so a row with an empty
			// function cell does not count as supplying a type.
			fillInBus.removeIf(HRStringUtils::isEmpty);
			roleBuTypes.removeIf(HRStringUtils::isEmpty);
			if (kd.bos.util.CollectionUtils.isNotEmpty(fillInBus) && kd.bos.util.CollectionUtils.isNotEmpty(roleBuTypes) && !fillInBus.containsAll(roleBuTypes)) {
				Set<String> lackBus = Sets.newHashSetWithExpectedSize(16);
				lackBus.addAll(roleBuTypes);
				lackBus.removeAll(fillInBus);
				lackBuInfos.put(key, lackBus);
			}
		}
		return lackBuInfos;
	}

	/**
	 * ORs one condition per typed function that has a preset view id. Each condition limits the
	 * result to that view and to the codes typed for the function; functions without a view id are
	 * skipped. Rows come back grouped by view name, so the caller's lookup by function text relies
	 * on the two names matching.
	 */
	private Map<String, Set<String>> queryBuOrgRange(Map<String, List<String>> buOrgMap) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter finalFilter = null;
		for (Map.Entry<String, List<String>> entry : buOrgMap.entrySet()) {
			Long viewId = buViewIdMap.get(entry.getKey());
			if (null == viewId) continue;
			QFilter viewQf = new QFilter("view", "=", viewId);
			QFilter orgQf = new QFilter("org.number", "in", entry.getValue());
			QFilter and = viewQf.and(orgQf);
			if (finalFilter == null) {
				finalFilter = and;
				continue;
			}
			finalFilter.or(and);
		}
		DynamicObject[] query = serviceHelper.queryOriginalArray("id,org.number,view.name", new QFilter[]{finalFilter});
		Map<String, Set<String>> buOrgInfo = new HashMap<>(buOrgMap.size());
		for (DynamicObject orgStruct : query) {
			String view = orgStruct.getString("view.name");
			String org = orgStruct.getString("org.number");
			Set<String> orgNums = buOrgInfo.computeIfAbsent(view, key -> Sets.newHashSetWithExpectedSize(16));
			orgNums.add(org);
		}
		return buOrgInfo;
	}


	private void analysisURDimValueInfo(List<ImportBillData> userRoleBillDataList, Map<Integer, Map<String, List<String>>> dimValList, Map<String, List<String>> allDimValList, Map<String, List<String>> buOrgMap, Map<String, Set<String>> roleBuInfo, Map<String, Set<String>> roleValidTimeInfo, Map<String, Set<String>> roleOrgInfo) {
		Map<String, List<String>> allDimValListTemp = new HashMap<>(16);
		Map<Integer, Map<String, List<String>>> dimValListTemp = new HashMap<>(10);
		Map<String, List<String>> buOrgMapTemp = new HashMap<>(16);
		Map<String, Set<String>> roleBuInfoTemp = new HashMap<>(16);
		Map<String, Set<String>> roleValidTimeInfoTemp = new HashMap<>(16);
		Map<String, Set<String>> roleOrgInfoTemp = new HashMap<>(16);
		for (ImportBillData importBillData : userRoleBillDataList) {
			JSONObject data = importBillData.getData();
			// rowNum is the key that ties these aggregates back to the row inside checkUserRole.
			int rowNum = data.getInteger("rowNum");
			String userNum = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
			String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
			String orgNum = data.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
			String startTimeStr = data.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
			String endTimeStr = data.getString(PermTemplateFieldMap.UserRole.end_time.getKey());
			String userOrgRoleKey = userNum + "#" + orgNum + "#" + roleNum;
			// hasDim "Y" means the row carries a dim list that describes each of its dimension
			// columns.
			String hasDim = data.getString("hasDim");
			if ("Y".equals(hasDim)) {
				List<Map<String, Object>> dims = (List<Map<String, Object>>) data.get("dim");
				Map<String, List<String>> dimValTemp = new HashMap<>(dims.size());
				for (Map<String, Object> dimInfo : dims) {
					String ot = (String) dimInfo.get("ot");
					String dimNum = (String) dimInfo.get("code");
					String dimId = String.valueOf(dimInfo.get("id"));
					// For ot "Y" dimensions the cell is read from oldCode and the key becomes
					// id#type; checkUserRole later splits that key to get the structure project.
					// Other dimensions are keyed by the plain id.
					if (HRStringUtils.equals(ot, "Y")) {
						dimNum = (String) dimInfo.get("oldCode");
						dimId += "#" + dimInfo.get("type");
					}
					String dimValStr = data.getString(dimNum);
					Set<String> dimValues = dealValueCode(dimValStr);
					// Values of all rows are pooled per key for one batch lookup, while dimValTemp
					// keeps this row's own values.
					List<String> allDimVals = allDimValListTemp.computeIfAbsent(dimId, key -> new ArrayList<>(10));
					allDimVals.addAll(dimValues);
					dimValTemp.put(dimId, Lists.newArrayList(dimValues));
				}
				dimValListTemp.put(rowNum, dimValTemp);
			}
			String buType = data.getString("butype");
			String orgStr = data.getString("buorg");
			// Only rows with both a function and an org range contribute. Their org codes are
			// pooled per function for queryBuOrgRange.
			if (HRStringUtils.isNotEmpty(buType) && HRStringUtils.isNotEmpty(orgStr)) {
				Set<String> rowOrgNums = dealValueCode(orgStr);//处理单个格子多个组织；此处全角分号需要在dealValueCode处理
				List<String> orgNums = buOrgMapTemp.computeIfAbsent(buType, key -> Lists.newArrayListWithCapacity(10));
				orgNums.addAll(rowOrgNums);
				//排序并使用逗号拼接，用于校验格子内值是否唯一
				ArrayList<String> orgList = Lists.newArrayList(rowOrgNums);
				Collections.sort(orgList);
				String orgInfoStr = String.join(",",orgList);

				// Sorting makes the string independent of order: "O2;O1" and "O1【x】；O2" both give
				// "O1,O2". Only a different set of codes adds a second entry for the
				// user#org#role#function key.
				Set<String> orgRowInfos = roleOrgInfoTemp.computeIfAbsent(userOrgRoleKey + "#" + buType, key -> Sets.newHashSetWithExpectedSize(16));
				orgRowInfos.add(orgInfoStr);
			}
			//用于处理角色缺少职能类型
			Set<String> bus = roleBuInfoTemp.computeIfAbsent(userOrgRoleKey, key -> Sets.newHashSetWithExpectedSize(16));
			// buType can be null here; checkRoleLackBu removes blank entries before it compares.
			bus.add(buType);
			//用于校验有效期
			try {
				String startStr, endStr;
				if (HRStringUtils.isNotEmpty(startTimeStr)) {
					Date startTime = HRDateTimeUtils.parseDate(startTimeStr);
					startStr = String.valueOf(startTime.getTime());
				} else {
					startStr = "null";
				}
				if (HRStringUtils.isNotEmpty(endTimeStr)) {
					Date endTime = HRDateTimeUtils.parseDate(endTimeStr);
					endStr = String.valueOf(endTime.getTime());
				} else {
					endStr = "null";
				}
				// Each bound becomes epoch milliseconds or the word null, for example "123-null".
				// A user#org#role whose rows produce two different strings fails the
				// validity-consistency check.
				String validTimeStr = startStr + "-" + endStr;
				Set<String> valids = roleValidTimeInfoTemp.computeIfAbsent(userOrgRoleKey, key -> Sets.newHashSetWithExpectedSize(16));
				valids.add(validTimeStr);
			} catch (ParseException exception) {
				LOGGER.error(exception);
			}
		}

		// The caller's maps are filled only after the whole pass, so they stay untouched if a row
		// throws midway.
		allDimValList.putAll(allDimValListTemp);
		dimValList.putAll(dimValListTemp);
		buOrgMap.putAll(buOrgMapTemp);
		roleBuInfo.putAll(roleBuInfoTemp);
		roleOrgInfo.putAll(roleOrgInfoTemp);
		roleValidTimeInfo.putAll(roleValidTimeInfoTemp);
	}

	/**
	 * Returns the user#org#role keys whose rows use more than one distinct data-scope value. For
	 * example, two rows for the same user, org and role, one with the custom scope and one with
	 * the role-matching scope, return that key.
	 */
	private Set<String> countRangeInconsistencyUserRole(List<ImportBillData> userRoleBillDataList) {
		Map<String, Set<String>> rowRangeMap = new HashMap<>(userRoleBillDataList.size());
		for (ImportBillData importBillData : userRoleBillDataList) {
			JSONObject data = importBillData.getData();
			String userNum = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
			String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
			String orgNum = data.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
			String dataScope = data.getString(PermTemplateFieldMap.UserRole.data_scope.getKey());
			String userOrgRoleKey = userNum + "#" + orgNum + "#" + roleNum;
			//用户角色同行保存的集合，用于校验同行不同数据范围属性
			Set<String> dataScopes = rowRangeMap.computeIfAbsent(userOrgRoleKey, key -> Sets.newHashSetWithExpectedSize(16));
			dataScopes.add(dataScope);
		}
		// A null scope also counts as a value, so a blank cell next to a filled one for the same
		// key makes that key inconsistent.
		Set<String> rangeInconsistencyRowKeys = rowRangeMap.entrySet().stream().filter(it -> it.getValue().size() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
		return rangeInconsistencyRowKeys;
	}


	/**
	 * Second pass, over the Dr, BD and Fp sheets. It needs initExcelData to have filled
	 * recordCheckInfo and the lookup maps. Each row either adds a model or logs an error.
	 * Duplicate groups are flagged after the loop, and filterErrorRowData then removes every model
	 * whose row has any logged message, which is why it runs last.
	 */
	public void initParams(PermInitRecord permInitRecord, List<ImportBillData> rowDataList, Long recordId)
			throws ParseException {
		// 初始化业务数据规则表数据
		List<ImportUserDataRuleModel> userDataRuleModelList = Lists.newArrayListWithExpectedSize(16);
		// 初始化基础资料字段属性数据规则表数据
		List<ImportUserBdDataRuleModel> userBdDataRuleModelList = Lists.newArrayListWithExpectedSize(16);
		// 初始化用户字段权限
		List<ImportUserFieldModel> userFieldModelList = Lists.newArrayListWithExpectedSize(16);
		permInitRecord.setUserBdDataRuleModelList(userBdDataRuleModelList);
		permInitRecord.setUserDataRuleModelList(userDataRuleModelList);
		permInitRecord.setUserFieldModelList(userFieldModelList);
		permInitRecord.setId(recordId);
		// 用户字段权限集合中用户、角色、组织、应用、实体、字段属性
		Set<String> userFieldExistProps = Sets.newHashSetWithExpectedSize(16);
		// Maps an Fp key to all of its row numbers; userFieldExistProps holds the keys seen more
		// than once.
		Map<String, List<Integer>> userFieldPropMap = Maps.newHashMapWithExpectedSize(16);
		// For Dr rows, the key user#org#role#app#entity#permName maps to that permission name and
		// the first row that listed it. duplicatePermRows collects the keys that are seen again.
		Map<String, Map<String, Integer>> drExistPerms = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<String>> duplicatePermRows = Maps.newHashMapWithExpectedSize(16);
		// Maps a BD key to every row number that passed validation with that key.
		Map<String, List<Integer>> bdPropRowMap = Maps.newHashMapWithExpectedSize(16);
		for (ImportBillData bill : rowDataList) {
			if (this.isTerminator()) {
				break;
			}
			JSONObject data = bill.getData();
			String sheetKey = data.getString("sheetKey");
			// User-role rows are skipped here; they were checked and counted in initExcelData.
			if ("importUserDr".equals(sheetKey)) {
				initUserDataRule(data, userDataRuleModelList, drExistPerms, duplicatePermRows);
				countProgress();
			} else if ("importUserBD".equals(sheetKey)) {
				initUserBDRule(data, userBdDataRuleModelList, bdPropRowMap);
				countProgress();
			} else if ("importUserFp".equals(sheetKey)) {
				initUserField(bill, userFieldModelList, userFieldPropMap, userFieldExistProps,
						importLoggerMap.get("importUserFp"));
				countProgress();
			}
		}
		// Duplicate marking runs after every row has been read, so the first row of a group is
		// flagged too.
		this.signDRDuplicatePermRow(drExistPerms, duplicatePermRows);
		this.signBDDuplicateFieldRow(bdPropRowMap);//后置标记重复，保证第一次录入的逻辑
		this.signDuplicateFieldRow(userFieldPropMap, userFieldExistProps);
		this.filterErrorRowData(permInitRecord);
	}

	/**
	 * Advances the count by one row and pushes an incomplete progress update, so the page cache is
	 * written once per row.
	 */
	private void countProgress() {
		finishCount++;
		this.feedbackProgress(false, null, null);
	}


	/**
	 * 标记重复字段属性错误行
	 *
	 * @param bdPropRowMap 数据规则方案中的字段属性重复关系map
	 */
	private void signBDDuplicateFieldRow(Map<String, List<Integer>> bdPropRowMap) {
		// Every row of a group of two or more gets a failure and a message. For example, rows 5
		// and 9 with the same user, org, role, app, entity and property are both flagged.
		ImportLogger importLogger = importLoggerMap.get("importUserBD");
		for (Map.Entry<String, List<Integer>> entry : bdPropRowMap.entrySet()) {
			List<Integer> rowIndexs = entry.getValue();
			if (rowIndexs.size() <= 1) continue;
			for (Integer rowIndex : rowIndexs) {
				importLogger.fail();
				importLogger.log(rowIndex,
						ResManager.loadKDString("字段属性的数据规则方案重复", "PermInitImportValidateService_26", "hrmp-hrcs-business", new Object[0]));
			}
		}
	}

	/**
	 * 过滤掉已记录错误的行数据
	 *
	 * @param permInitRecord 模板相关实体信息保存
	 */
	private void filterErrorRowData(PermInitRecord permInitRecord) {
		// A model is kept only if its row has no entry in its sheet's log cache. Membership in the
		// cache decides, not the fail count, so any logged message removes the row's model.
		List<ImportUserDimModel> userDimModelList = permInitRecord.getUserDimModelList();
		List<ImportUserDataRuleModel> userDataRuleModelList = permInitRecord.getUserDataRuleModelList();
		List<ImportUserBdDataRuleModel> userBdDataRuleModelList = permInitRecord.getUserBdDataRuleModelList();
		List<ImportUserFieldModel> userFieldModelList = permInitRecord.getUserFieldModelList();
		if (kd.bos.util.CollectionUtils.isNotEmpty(userDimModelList)) {
			permInitRecord.setUserDimModelList(userDimModelList.stream().filter(it -> !importLoggerMap.get("importUserR").getLogCache().containsKey(it.getRowNum())).collect(Collectors.toList()));
		}
		if (kd.bos.util.CollectionUtils.isNotEmpty(userDataRuleModelList)) {
			permInitRecord.setUserDataRuleModelList(userDataRuleModelList.stream().filter(it -> !importLoggerMap.get("importUserDr").getLogCache().containsKey(it.getRowNum())).collect(Collectors.toList()));
		}
		if (kd.bos.util.CollectionUtils.isNotEmpty(userBdDataRuleModelList)) {
			permInitRecord.setUserBdDataRuleModelList(userBdDataRuleModelList.stream().filter(it -> !importLoggerMap.get("importUserBD").getLogCache().containsKey(it.getRowNum())).collect(Collectors.toList()));
		}
		if (kd.bos.util.CollectionUtils.isNotEmpty(userFieldModelList)) {
			permInitRecord.setUserFieldModelList(userFieldModelList.stream().filter(it -> !importLoggerMap.get("importUserFp").getLogCache().containsKey(it.getRowNum())).collect(Collectors.toList()));
		}
	}

	/**
	 * 标记重复字段属性错误行
	 *
	 * @param userFieldPropMap    用户字段权限集合中用户、角色、组织、应用、实体、字段属性的关系map
	 * @param userFieldExistProps 用户字段权限集合中关系存在不止一行的key
	 */
	private void signDuplicateFieldRow(Map<String, List<Integer>> userFieldPropMap, Set<String> userFieldExistProps) {
		// userFieldExistProps holds only the keys seen twice or more, and all their rows, the
		// first included, are flagged.
		ImportLogger importLogger = importLoggerMap.get("importUserFp");
		for (String rowKey : userFieldExistProps) {
			List<Integer> rowIndexs = userFieldPropMap.get(rowKey);
			for (Integer rowIndex : rowIndexs) {
				importLogger.fail();
				importLogger.log(rowIndex,
						ResManager.loadKDString("字段属性重复", "PermInitImportValidateService_12", "hrmp-hrcs-business", new Object[0]));
			}
		}
	}

	/**
	 * 标记重复权限项错误行
	 *
	 * @param drExistPerms      数据规则方案中权限项重复关系
	 * @param duplicatePermRows 数据规则方案中需要特殊提示的权限项
	 */
	private void signDRDuplicatePermRow(Map<String, Map<String, Integer>> drExistPerms, Map<String, Set<String>> duplicatePermRows) {
		// The keys of both maps are the full user#org#role#app#entity#permName string, whatever
		// the variable name entity suggests. drExistPerms holds the first row that listed the
		// permission; later rows were already logged in initUserDataRule. Example: rows 3 and 7
		// list the same permission for the same user, role, org, app and entity, so row 7 is
		// logged in the loop and row 3 here.
		ImportLogger importLogger = importLoggerMap.get("importUserDr");
		for (Map.Entry<String, Set<String>> entry : duplicatePermRows.entrySet()) {
			String entity = entry.getKey();
			Set<String> perms = entry.getValue();
			Map<String, Integer> permRowMap = drExistPerms.get(entity);
			for (String perm : perms) {
				Integer rowIndex = permRowMap.get(perm);
				importLogger.fail();
				importLogger.log(rowIndex,
						ResManager.loadKDString("存在多条“%s”权限项的数据规则方案", "PermInitImportValidateService_23", "hrmp-hrcs-business", new Object[]{perm}));
			}
		}
	}


	/**
	 * 初始化工号、角色、组织、数据规则方案及职能信息
	 *
	 * @param rowDataList 所有表格数据
	 */
	public void initUserInfo(List<ImportBillData> rowDataList) {
		// Collects every number referenced by the sheets and resolves each kind with one query, so
		// the per-row checks only read in-memory maps. Org numbers include both the HR org column
		// and each code in the org-range column. The preset function table is read even when no
		// rows exist.
		Set<String> userNumSet = Sets.newHashSetWithExpectedSize(16);
		Set<String> roleNumSet = Sets.newHashSetWithExpectedSize(16);
		Set<String> orgNumSet = Sets.newHashSetWithExpectedSize(16);
		Set<String> ruleNumSet = Sets.newHashSetWithExpectedSize(16);
		Set<ImportBillData> collect = rowDataList.stream().filter(it -> it.getData().containsValue("importUserR")).collect(Collectors.toSet());
		for (ImportBillData bill : rowDataList) {
			JSONObject dataJson = bill.getData();
			String sheetKey = dataJson.getString("sheetKey");
			JSONObject data = bill.getData();
			if ("importUserR".equals(sheetKey)) {
				userNumSet.add(data.getString(PermTemplateFieldMap.UserRole.user_num.getKey()));
				roleNumSet.add(data.getString(PermTemplateFieldMap.UserRole.role_num.getKey()));
				orgNumSet.add(data.getString(PermTemplateFieldMap.UserRole.org_num.getKey()));

				String orgCodeStr = data.getString(PermTemplateFieldMap.UserRole.bu_org.getKey());
				if (HRStringUtils.isNotEmpty(orgCodeStr)) {
					Set<String> set = dealValueCode(orgCodeStr);
					orgNumSet.addAll(set);
				}
			} else if ("importUserDr".equals(sheetKey)
					|| "importUserBD".equals(sheetKey)) {
				// Rule numbers from Dr and BD rows are read through the same column key.
				String ruleNum = data.getString(PermTemplateFieldMap.UserBD.rule_num.getKey());
				ruleNumSet.add(ruleNum);
			}
		}

		// Each query is skipped when its set is empty. A number with no matching row stays absent
		// from the maps, and the row checks treat it as not found.
		if (userNumSet.size() > 0) {
			HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
			DynamicObjectCollection userDys = userHelper.queryOriginalCollection("id,number,isforbidden",
					new QFilter[]{new QFilter("number", "in", userNumSet)});
			for (DynamicObject obj : userDys) {
				userIdMap.put(obj.getString("number"), obj.getLong("id"));
				userIdStatusMap.put(obj.getString("number"),obj.getString("isforbidden"));
			}
		}
		if (roleNumSet.size() > 0) {
			HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
			DynamicObjectCollection roles = roleHelper.queryOriginalCollection("id,number,enable",
					new QFilter[]{new QFilter("number", "in", roleNumSet)});
			for (DynamicObject obj : roles) {
				roleNumIdMap.put(obj.getString("number"), obj.getString("id"));
				roleNumStatusMap.put(obj.getString("number"),obj.getString("enable"));
			}
		}
		if (orgNumSet.size() > 0) {
			HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("bos_org");
			DynamicObjectCollection roles = roleHelper.queryOriginalCollection("id,number,enable",
					new QFilter[]{new QFilter("number", "in", orgNumSet)});
			for (DynamicObject obj : roles) {
				orgNumIdMap.put(obj.getString("number"), obj.getLong("id"));
				orgNumStatusMap.put(obj.getString("number"),obj.getString("enable"));
			}
			// Records the org-structure views that each referenced org belongs to, keyed by view
			// id.
			HRBaseServiceHelper orgStructHelper = new HRBaseServiceHelper("bos_org_structure");
			DynamicObjectCollection orgStructures = orgStructHelper.queryOriginalCollection("org.number,view.id",
					new QFilter[]{new QFilter("org.number", "in", orgNumSet)});
			for (DynamicObject orgStructure : orgStructures) {
				buOrgMap.computeIfAbsent(orgStructure.getLong("view.id"), key -> Sets.newHashSetWithExpectedSize(16)).add(orgStructure.getString("org.number"));
			}
		}
		if (ruleNumSet.size() > 0) {
			// Only number and name are loaded; existence in dataRuleMap is the first rule check in
			// the Dr and BD sheets.
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_datarule");
			DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("number,name",
					new QFilter[]{new QFilter("number", "in", ruleNumSet)});
			for (DynamicObject dy : dynamicObjects) {
				String number = dy.getString("number");
				String name = dy.getString("name");
				dataRuleMap.put(number, name);
			}
		}

		HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
		DynamicObjectCollection budys = buHelper.queryOriginalCollection("id,name",
				new QFilter[]{new QFilter("issyspreset", "=", "1")});
		for (DynamicObject dy : budys) {
			String name = dy.getString("name");
			Long id = dy.getLong("id");
			buViewIdMap.put(name, id);
		}
	}

	/**
	 * Validates one field-permission row in a fixed order: required columns, the user-role link,
	 * then the role's app, entity and property. The first failure logs and returns. A row that
	 * reaches the duplicate step is recorded in userFieldPropMap before its view and edit values
	 * are checked, so it still counts toward a duplicate group even when those values then fail.
	 */
	public void initUserField(ImportBillData billData, List<ImportUserFieldModel> userFieldModelList,
							  Map<String, List<Integer>> userFieldPropMap, Set<String> userFieldExistProps, ImportLogger importLogger) {
		JSONObject data = billData.getData();
		int rowNum = data.getInteger("rowNum");
		String userNum = data.getString(PermTemplateFieldMap.UserField.user_num.getKey());
		String roleNum = data.getString(PermTemplateFieldMap.UserField.role_num.getKey());
		String orgNum = data.getString(PermTemplateFieldMap.UserField.org_num.getKey());
		String appNum = data.getString(PermTemplateFieldMap.UserField.app_num.getKey());
		String entityNum = data.getString(PermTemplateFieldMap.UserField.entity_num.getKey());
		// 对象属性编码，字段属性
		String fieldProp = data.getString(PermTemplateFieldMap.UserField.field_prop.getKey());
		// 必填字段非空校验
		if (!customRoleRangeValidate(data, rowNum, importLogger)) {
			return;
		}
		Long userId = userIdMap.get(userNum);// 用户集合中工号为userNum的id
		String roleId = roleNumIdMap.get(roleNum);// roleid
		String userOrgRoleId = userNum + "#" + orgNum + "#" + roleNum;// 用户、组织、角色表示一个用户角色
		if (!roleLegalValidate(data, rowNum, importLogger)) {
			return;
		}

		RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);// 角色信息
		// Without role data the app, entity and property checks are skipped, and the row goes on
		// to the duplicate and value checks.
		if (roleInfoData != null) {
			Set<String> appSet = roleInfoData.getAppSet();// 应用集合
			if (CollectionUtils.isEmpty(appSet) || !appSet.contains(appNum)) {
				String tip = ResManager.loadKDString("应用编码错误或该角色无“%s”应用的权限，请检查数据", "PermInitImportValidateService_10",
						"hrmp-hrcs-business", new Object[]{appNum});
				importLogger.fail();
				importLogger.log(rowNum, tip);
				return;
			}

			// Entities are looked up per app, so an entity that exists only under another app of
			// the role fails here.
			Set<String> entityNums = roleInfoData.getEntityNumberMap().get(appNum);// 实体编码集合
			if (CollectionUtils.isEmpty(entityNums) || !entityNums.contains(entityNum)) {
				String tip = String.format(
						ResManager.loadKDString("业务对象编码错误或该角色无“%1$s“的“%2$s”权限，请检查数据",
								"PermInitImportValidateService_11", "hrmp-hrcs-business", new Object[]{}),
						appNum, entityNum);
				importLogger.fail();
				importLogger.log(rowNum, tip);
				return;
			}

			Set<String> props = roleInfoData.getEntityFieldProMap().get(entityNum);// 对象属性编码集合
			if (CollectionUtils.isEmpty(props) || !props.contains(fieldProp)) {
				String tip = ResManager.loadKDString("业务对象无“%s”字段属性，请检查数据",
						"PermInitImportValidateService_60", "hrmp-hrcs-business", new Object[]{fieldProp});
				importLogger.fail();
				importLogger.log(rowNum, tip);
				return;
			}
		}

		// The key is user#org#role followed directly by app, entity and property, with no
		// separators.
		String rowKey = userOrgRoleId + appNum + entityNum + fieldProp;
		List<Integer> rowIndexs = userFieldPropMap.get(rowKey);
		if (CollectionUtils.isEmpty(rowIndexs)) {
			rowIndexs = Lists.newArrayList(rowNum);
			userFieldPropMap.put(rowKey, rowIndexs);
		} else {
			rowIndexs.add(rowNum);
			userFieldExistProps.add(rowKey);// 当前行集合中存在字段属性重复的关系，用于后期进行全量校验，标志错误
		}

		StringBuilder errorMsg = new StringBuilder();
		// The view and edit cells must equal one of these two localized labels exactly.
		String enableVal = ResManager.loadKDString("允许", "PermSheetHelper_57", "hrmp-hrcs-formplugin", new Object[0]);
		String disableVal = ResManager.loadKDString("不允许", "PermSheetHelper_58", "hrmp-hrcs-formplugin", new Object[0]);
		String view = data.getString(PermTemplateFieldMap.UserField.view.getKey());
		String edit = data.getString(PermTemplateFieldMap.UserField.edit.getKey());
		LOGGER.info("PermInitImportValidateService userField enableVal:{},disableVal:{},view:{},edit:{}", enableVal, disableVal, view, edit);
		if (!HRStringUtils.equals(view, enableVal) && !HRStringUtils.equals(view, disableVal)) {
			errorMsg.append(
					ResManager.loadKDString("查看列、", "PermInitImportValidateService_15", "hrmp-hrcs-business", new Object[0]));
		}
		if (!HRStringUtils.equals(edit, enableVal) && !HRStringUtils.equals(edit, disableVal)) {
			errorMsg.append(
					ResManager.loadKDString("编辑列、", "PermInitImportValidateService_16", "hrmp-hrcs-business", new Object[0]));
		}
		// Both labels end with a one-character separator, which is cut before the error word is
		// appended. If both columns are wrong, the message is the view and edit labels joined by
		// one separator, then the error word.
		if (errorMsg.length() > 0) {
			errorMsg.deleteCharAt(errorMsg.length() - 1);
			errorMsg.append(ResManager.loadKDString("值错误", "PermInitImportValidateService_17", "hrmp-hrcs-business", new Object[0]));
			importLogger.fail();
			importLogger.log(rowNum, errorMsg.toString());
			return;
		}
		// Disallowing view while allowing edit is the only combination rejected.
		if (HRStringUtils.equals(view, disableVal) && HRStringUtils.equals(edit, enableVal)) {
			importLogger.fail();
			importLogger.log(rowNum, ResManager.loadKDString("不允许查看时，只能设置不允许编辑", "PermInitImportValidateService_18", "hrmp-hrcs-business", new Object[0]));
			return;
		}

		// Reached only by rows with no error so far; a duplicate key still lets the model through,
		// and it is removed later by filterErrorRowData.
		ImportUserFieldModel importUserFieldModel = new ImportUserFieldModel();
		importUserFieldModel.setRowNum(rowNum);
		userFieldModelList.add(importUserFieldModel);
		importUserFieldModel.setUserId(userId);
		importUserFieldModel.setRoleId(roleId);
		importUserFieldModel.setFileOrgId(orgNumIdMap.get(orgNum));
		importUserFieldModel.setAppId(permInitImportService.getAppId(appNum));
		importUserFieldModel.setEntityNumber(entityNum);
		importUserFieldModel.setPropKey(fieldProp);
		importUserFieldModel.setCanRead(PermTemplateFieldMap.getFieldCustomEnable(view));// 是否允许查看
		importUserFieldModel.setCanWrite(PermTemplateFieldMap.getFieldCustomEnable(data.getString(PermTemplateFieldMap.UserField.edit.getKey())));// 是否允许编辑
	}

	/**
	 * Builds one message that names every empty required column: user, role and org through
	 * baseColumnValidate, then app, entity and property. Each label ends with a separator, so the
	 * last one is removed before the suffix. For example, an empty role and app give the role and
	 * app labels joined once, then the required-field text.
	 */
	private boolean customRoleRangeValidate(JSONObject data, int startIndex, ImportLogger importLogger) {
		String appNum = data.getString(PermTemplateFieldMap.UserField.app_num.getKey());
		String entityNum = data.getString(PermTemplateFieldMap.UserField.entity_num.getKey());
		String fieldProp = data.getString(PermTemplateFieldMap.UserField.field_prop.getKey());
		StringBuilder requestedMsg = new StringBuilder();
		baseColumnValidate(data, requestedMsg);
		if (HRStringUtils.isEmpty(appNum)) {
			requestedMsg.append(
					ResManager.loadKDString("应用、", "PermInitImportValidateService_4", "hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(entityNum)) {
			requestedMsg.append(
					ResManager.loadKDString("业务对象、", "PermInitImportValidateService_5", "hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(fieldProp)) {
			requestedMsg.append(
					ResManager.loadKDString("字段属性、", "PermInitImportValidateService_6", "hrmp-hrcs-business", new Object[0]));
		}
		if (requestedMsg.length() > 0) {
			requestedMsg.deleteCharAt(requestedMsg.length() - 1);
			requestedMsg.append(
					ResManager.loadKDString("为必填项，不允许为空", "PermInitImportValidateService_7", "hrmp-hrcs-business", new Object[0]));
			importLogger.fail();
			importLogger.log(startIndex, requestedMsg.toString());
			return false;
		}
		return true;
	}

	/**
	 * Only appends. The caller checks whether anything was added and finishes the message.
	 */
	private void baseColumnValidate(JSONObject data, StringBuilder requestedMsg) {
		String userNum = data.getString(PermTemplateFieldMap.UserField.user_num.getKey());
		String roleNum = data.getString(PermTemplateFieldMap.UserField.role_num.getKey());
		String orgNum = data.getString(PermTemplateFieldMap.UserField.org_num.getKey());
		if (HRStringUtils.isEmpty(userNum)) {
			requestedMsg.append(ResManager.loadKDString("工号、", "PermInitImportValidateService_1",
					"hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(roleNum)) {
			requestedMsg.append(ResManager.loadKDString("角色、", "PermInitImportValidateService_2",
					"hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(orgNum)) {
			requestedMsg.append(ResManager.loadKDString("HR管理组织、", "PermInitImportValidateService_3",
					"hrmp-hrcs-business", new Object[0]));
		}
	}


	/**
	 * Validates one base-data rule row: required columns, the user-role link, the role's app and
	 * entity, the property among the role's base-data properties, then the rule number against the
	 * rules of the property's target entity. Passing rows join bdPropRowMap before the model is
	 * built, and signBDDuplicateFieldRow later fails every row of a shared key.
	 */
	public void initUserBDRule(JSONObject data, List<ImportUserBdDataRuleModel> userBdDataRuleModelList, Map<String, List<Integer>> bdPropRowMap) {
		ImportLogger importLogger = importLoggerMap.get("importUserBD");
		int rowNum = data.getInteger("rowNum");
		String userNum = data.getString(PermTemplateFieldMap.UserBD.user_num.getKey());
		String roleNum = data.getString(PermTemplateFieldMap.UserBD.role_num.getKey());
		String orgNum = data.getString(PermTemplateFieldMap.UserBD.org_num.getKey());
		String ruleNum = data.getString(PermTemplateFieldMap.UserBD.rule_num.getKey());
		String appNum = data.getString(PermTemplateFieldMap.UserBD.app_num.getKey());
		String entityNum = data.getString(PermTemplateFieldMap.UserBD.entity_num.getKey());
		String bdPro = data.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey());
		if (!bdRuleRequestedValidate(data, rowNum, importLogger)) {
			return; // 必填字段非空校验
		}
		if (!roleLegalValidate(data, rowNum, importLogger)) {
			return; // 是否符合导入要求
		}
		StringBuilder errorMsg = new StringBuilder();
		RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);// 角色信息
		if (roleInfoData != null) {
			Set<String> appSet = roleInfoData.getAppSet();// 应用集合
			if (CollectionUtils.isEmpty(appSet) || !appSet.contains(appNum)) {
				String tip = ResManager.loadKDString("应用编码错误或该角色无“%s”应用的权限，请检查数据", "PermInitImportValidateService_10",
						"hrmp-hrcs-business", new Object[]{appNum});
				importLogger.fail();
				importLogger.log(rowNum, tip);
				return;
			}

			Set<String> entityNums = roleInfoData.getEntityNumberMap().get(appNum);// 实体编码集合
			if (CollectionUtils.isEmpty(entityNums) || !entityNums.contains(entityNum)) {
				String tip = String.format(
						ResManager.loadKDString("业务对象编码错误或该角色无“%1$s“的“%2$s”权限，请检查数据",
								"PermInitImportValidateService_11", "hrmp-hrcs-business", new Object[]{}),
						appNum, entityNum);
				importLogger.fail();
				importLogger.log(rowNum, tip);
				return;
			}

			// The property is a required column, so this check runs for every row that reaches
			// here with role data.
			if (HRStringUtils.isNotEmpty(bdPro)) {
				Set<String> perms = roleInfoData.getEntityBdFieldProMap().get(entityNum);// 基础字段属性
				LOGGER.info("PermInitImportPlugin: entityNum= {}, bdFieldProps = {}", entityNum, perms);
				if (kd.bos.util.CollectionUtils.isEmpty(perms) || !perms.contains(bdPro)) {
					importLogger.log(rowNum, ResManager.loadKDString("“%s”不属于该业务对象或非基础资料属性，请检查数据", "PermInitImportValidateService_54", "hrmp-hrcs-business", new Object[]{bdPro}));
					return;
				}
			}
		}
		// The rule is matched against the entity the property points to, not against the row's own
		// entity.
		String targetEntityNumber = EntityPropParser.getPropF7EntityNumber(entityNum, bdPro);
		// Rule problems are collected into one message: the rule must exist, belong to the target
		// entity's rules, and not have enable "0".
		if (HRStringUtils.isNotEmpty(ruleNum) && roleInfoData != null) {
			if (!dataRuleMap.containsKey(ruleNum)) {
				errorMsg.append(ResManager.loadKDString("数据规则方案不存在，请检查数据", "PermInitImportValidateService_20", "hrmp-hrcs-business", new Object[0]));
			} else {
				List<ObjStatus> objStatuses = roleInfoData.getEntityDataRuleMap().get(targetEntityNumber);
				if (CollectionUtils.isEmpty(objStatuses)) {
					errorMsg.append(String.format(ResManager.loadKDString("“%1$s”不属于”%2$s”对象的方案，请检查数据", "PermInitImportValidateService_26", "hrmp-hrcs-business", new Object[0]), ruleNum, targetEntityNumber));
				} else {
					Optional<ObjStatus> first = objStatuses.stream().filter(it -> HRStringUtils.equals(ruleNum, it.getNumber())).findFirst();
					if (!first.isPresent()) {
						errorMsg.append(String.format(ResManager.loadKDString("“%1$s”不属于”%2$s”对象的方案，请检查数据", "PermInitImportValidateService_26", "hrmp-hrcs-business", new Object[0]), ruleNum, targetEntityNumber));
					} else {
						ObjStatus objStatus = first.get();
						if (HRStringUtils.equals("0", objStatus.getEnable())) {
							errorMsg.append(ResManager.loadKDString("数据规则方案已禁用，请检查数据", "PermInitImportValidateService_20", "hrmp-hrcs-business", new Object[0]));
						}
					}
				}
			}
		}
		if (errorMsg.length() > 0) {
			importLogger.fail();
			importLogger.log(rowNum, errorMsg.toString());
			return;
		}

		String userOrgRoleId = userNum + "#" + orgNum + "#" + roleNum;// 用户、组织、角色表示一个用户角色
		// Uses the same user#org#role prefix followed by app, entity and property, without
		// separators.
		String rowKey = userOrgRoleId + appNum + entityNum + bdPro;
		List<Integer> rowIndexs = bdPropRowMap.get(rowKey);
		if (CollectionUtils.isEmpty(rowIndexs)) {
			rowIndexs = Lists.newArrayList(rowNum);
			bdPropRowMap.put(rowKey, rowIndexs);
		} else {
			rowIndexs.add(rowNum);
		}

		ImportUserBdDataRuleModel importUserBdDataRuleModel = new ImportUserBdDataRuleModel();
		importUserBdDataRuleModel.setRowNum(rowNum);
		userBdDataRuleModelList.add(importUserBdDataRuleModel);// 初始化一条基础资料数据规则信息

		// Ids come from the lookup maps; the rule id comes from queryDataRuleColByNumber.
		importUserBdDataRuleModel.setUserId(userIdMap.get(data.getString(PermTemplateFieldMap.UserBD.user_num.getKey())));
		importUserBdDataRuleModel
				.setRoleId(roleNumIdMap.get(data.getString(PermTemplateFieldMap.UserBD.role_num.getKey())));
		importUserBdDataRuleModel
				.setFileOrgId(orgNumIdMap.get(data.getString(PermTemplateFieldMap.UserBD.org_num.getKey())));
		importUserBdDataRuleModel.setEntityNumber(data.getString(PermTemplateFieldMap.UserBD.entity_num.getKey()));
		importUserBdDataRuleModel.setPropEntNum(targetEntityNumber);

		importUserBdDataRuleModel
				.setAppId(permInitImportService.getAppId(data.getString(PermTemplateFieldMap.UserBD.app_num.getKey())));// 应用id
		importUserBdDataRuleModel.setPropKey(data.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey()));
		importUserBdDataRuleModel.setDataRuleId(permInitImportService
				.queryDataRuleColByNumber(data.getString(PermTemplateFieldMap.UserBD.rule_num.getKey())));

	}


	/**
	 * 校验用户角色记录是否合法
	 *
	 * @param data     每行数据
	 * @param rowNum   行号
	 * @param importLogger logger
	 * @return 是否符合
	 */
	private boolean roleLegalValidate(JSONObject data, int rowNum, ImportLogger importLogger) {
		// Used by the Dr, BD and Fp checks. The user#org#role key must be one that passed
		// checkUserRole; a key that is absent because the row failed or never existed gives the
		// same message. When role data is loaded, a row whose user-role scope converts to "0" is
		// also rejected, and both messages can appear together.
		String userNum = data.getString(PermTemplateFieldMap.UserBD.user_num.getKey());
		String roleNum = data.getString(PermTemplateFieldMap.UserBD.role_num.getKey());
		String orgNum = data.getString(PermTemplateFieldMap.UserBD.org_num.getKey());
		StringBuilder errorMsg = new StringBuilder();
		String userOrgRoleId = userNum + "#" + orgNum + "#" + roleNum;// 用户、组织、角色表示一个用户角色
		if (!recordCheckInfo.getUserRoleOrgSet().contains(userOrgRoleId)) {//用户、角色及组织维度
			errorMsg.append(ResManager.loadKDString("【用户角色】不存在用户角色记录，或者【用户角色】的数据校验失败", "PermInitImportValidateService_8",
					"hrmp-hrcs-business", new Object[0]));
		}

		RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);// 角色信息
		String roleScope = recordCheckInfo.getUserRoleOrgDataScopeMap().get(userOrgRoleId);
		if (roleInfoData != null && HRStringUtils.equals(roleScope, "0")) {
			errorMsg.append(ResManager.loadKDString("该用户的角色【数据范围属性】为“与角色范围一致’，不允许设置自定义数据规则",
					"PermInitImportValidateService_9", "hrmp-hrcs-business", new Object[0]));
		}
		if (errorMsg.length() > 0) {
			importLogger.fail();
			importLogger.log(rowNum, errorMsg.toString());
			return false;
		}
		return true;
	}


	/**
	 * 校验基础资料数据规则方案sheet必填字段是否为空
	 *
	 * @param data     每行数据
	 * @param rowIndex 行号
	 * @param importLogger logger
	 * @return 是否符合
	 */
	private boolean bdRuleRequestedValidate(JSONObject data, int rowIndex, ImportLogger importLogger) {
		// Follows the same pattern as customRoleRangeValidate, but requires the base-data property
		// and the rule number instead of the field property.
		String appNum = data.getString(PermTemplateFieldMap.UserBD.app_num.getKey());
		String entityNum = data.getString(PermTemplateFieldMap.UserBD.entity_num.getKey());
		String bdPropNum = data.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey());
		String ruleNum = data.getString(PermTemplateFieldMap.UserBD.rule_num.getKey());
		StringBuilder requestedMsg = new StringBuilder();
		baseColumnValidate(data, requestedMsg);
		if (HRStringUtils.isEmpty(appNum)) {
			requestedMsg.append(
					ResManager.loadKDString("应用、", "PermInitImportValidateService_4", "hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(entityNum)) {
			requestedMsg.append(
					ResManager.loadKDString("业务对象、", "PermInitImportValidateService_5", "hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(bdPropNum)) {
			requestedMsg.append(
					ResManager.loadKDString("基础资料属性、", "PermInitImportValidateService_18", "hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(ruleNum)) {
			requestedMsg.append(
					ResManager.loadKDString("数据规则方案、", "PermInitImportValidateService_19", "hrmp-hrcs-business", new Object[0]));
		}
		if (requestedMsg.length() > 0) {
			requestedMsg.deleteCharAt(requestedMsg.length() - 1);
			requestedMsg.append(
					ResManager.loadKDString("为必填项，不允许为空", "PermInitImportValidateService_7", "hrmp-hrcs-business", new Object[0]));
			importLogger.fail();
			importLogger.log(rowIndex, requestedMsg.toString());
			return false;
		}
		return true;
	}


	/**
	 * 校验业务数据规则行并生成对应的数据规则方案信息
	 *
	 * @param data 遍历的单条数据
	 */
	public void initUserDataRule(JSONObject data, List<ImportUserDataRuleModel> userDataRuleModelList, Map<String, Map<String, Integer>> drExistPerms, Map<String, Set<String>> duplicatePermRows) {
		// isRun collects the problems found in the permission column. Those messages are logged
		// without returning, so all of them show, and the model is skipped at the end if any
		// occurred.
		boolean isRun = true;

		ImportLogger importLogger = importLoggerMap.get("importUserDr");
		int rowNum = data.getInteger("rowNum");
		String userNum = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
		String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
		String orgNum = data.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
		String ruleNum = data.getString(PermTemplateFieldMap.UserDr.rule_num.getKey());
		String appNum = data.getString(PermTemplateFieldMap.UserDr.app_num.getKey());
		String entityNum = data.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
		String permStr = data.getString(PermTemplateFieldMap.UserDr.perm.getKey());
		if (!drRequestedValidate(data, rowNum, importLogger)) {
			return; // 必填字段非空校验
		}
		if (!roleLegalValidate(data, rowNum, importLogger)) {
			return; // 是否符合导入要求
		}

		StringBuilder errorMsg = new StringBuilder();
		RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);// 角色信息
		if (roleInfoData != null) {
			Set<String> appSet = roleInfoData.getAppSet();// 应用集合
			if (CollectionUtils.isEmpty(appSet) || !appSet.contains(appNum)) {
				String tip = ResManager.loadKDString("应用编码错误或该角色无“%s”应用的权限，请检查数据", "PermInitImportValidateService_10",
						"hrmp-hrcs-business", new Object[]{appNum});
				importLogger.fail();
				importLogger.log(rowNum, tip);
				return;
			}

			Set<String> entityNums = roleInfoData.getEntityNumberMap().get(appNum);// 实体编码集合
			if (CollectionUtils.isEmpty(entityNums) || !entityNums.contains(entityNum)) {
				String tip = String.format(
						ResManager.loadKDString("业务对象编码错误或该角色无“%1$s“的“%2$s”权限，请检查数据",
								"PermInitImportValidateService_11", "hrmp-hrcs-business", new Object[]{}),
						appNum, entityNum);
				importLogger.fail();
				importLogger.log(rowNum, tip);
				return;
			}
		}
		// Same rule checks as for base-data rows, but against the row's own entity.
		if (HRStringUtils.isNotEmpty(ruleNum) && roleInfoData != null) {
			if (!dataRuleMap.containsKey(ruleNum)) {
				errorMsg.append(ResManager.loadKDString("数据规则方案不存在，请检查数据", "PermInitImportValidateService_20", "hrmp-hrcs-business", new Object[0]));
			} else {
				List<ObjStatus> objStatuses = roleInfoData.getEntityDataRuleMap().get(entityNum);
				if (CollectionUtils.isEmpty(objStatuses)) {
					errorMsg.append(String.format(ResManager.loadKDString("“%1$s”不属于”%2$s”对象的方案，请检查数据", "PermInitImportValidateService_26", "hrmp-hrcs-business", new Object[0]), ruleNum, entityNum));
				} else {
					Optional<ObjStatus> first = objStatuses.stream().filter(it -> HRStringUtils.equals(ruleNum, it.getNumber())).findFirst();
					if (!first.isPresent()) {
						errorMsg.append(String.format(ResManager.loadKDString("“%1$s”不属于”%2$s”对象的方案，请检查数据", "PermInitImportValidateService_26", "hrmp-hrcs-business", new Object[0]), ruleNum, entityNum));
					} else {
						ObjStatus objStatus = first.get();
						if (HRStringUtils.equals("0", objStatus.getEnable())) {
							errorMsg.append(ResManager.loadKDString("数据规则方案已禁用，请检查数据", "PermInitImportValidateService_20", "hrmp-hrcs-business", new Object[0]));
						}
					}
				}
			}
		}
		if (errorMsg.length() > 0) {
			importLogger.fail();
			importLogger.log(rowNum, errorMsg.toString());
			return;
		}

		// The prefix identifies one user-role, app and entity; appending each permission name
		// forms the duplicate key.
		String permPrefix = userNum + "#" + orgNum + "#" + roleNum + "#" + appNum + "#" + entityNum;//用户角色组织应用实体
		if (HRStringUtils.isNotEmpty(roleNum) && roleInfoData != null) {
			if (HRStringUtils.isNotEmpty(permStr)) {
				List<ObjStatus> perms = roleInfoData.getEntityNumPermMap().get(entityNum);
				List<String> lst = Lists.newArrayListWithExpectedSize(2);
				List<String> duplicatePerms = Lists.newArrayListWithExpectedSize(10);
				boolean hasImportExportPerm = false;
				if (kd.bos.util.CollectionUtils.isNotEmpty(perms)) {
					// The merge function's first argument is the value already in the map, so for
					// two permissions with the same name the first id is kept.
					Map<String, String> nameIdMap = perms.stream().collect(Collectors.toMap(ObjStatus::getName, ObjStatus::getPermId, (newVal, oldVal) -> newVal));
					// Full-width semicolons are normalised so that either separator splits the
					// list.
					String permst = permStr.replaceAll("；", ";");
					String[] permNames = permst.split(";");
					// Each name is checked three ways. It must be one of the role's permissions
					// for the entity. It must not repeat an earlier row's name under the same
					// prefix. It must not map to either of two fixed permission ids, which are
					// rejected once per row.
					for (String permName : permNames) {
						if (perms.stream().noneMatch(it -> it.getName().equals(permName))) {
							lst.add(permName);
						}
						String rowKey = permPrefix + "#" + permName;
						// The first sighting records the row. A later one is logged here, and the
						// first row is flagged afterwards by signDRDuplicatePermRow.
						if (drExistPerms.containsKey(rowKey)) {
							duplicatePerms.add(permName);
							Set<String> duplicatePermNames = duplicatePermRows.computeIfAbsent(rowKey, key -> Sets.newHashSetWithExpectedSize(16));
							duplicatePermNames.add(permName);
						} else {
							Map<String, Integer> permRowMap = drExistPerms.computeIfAbsent(rowKey, key -> Maps.newHashMapWithExpectedSize(16));
							permRowMap.put(permName, rowNum);
						}
						if (!hasImportExportPerm && (HRStringUtils.equals(nameIdMap.get(permName), "4730fc9f000003ae") || HRStringUtils.equals(nameIdMap.get(permName), "4730fc9f000004ae"))) {
							String tip = ResManager.loadKDString("引入引出权限项不支持数据规则方案", "PermInitImportValidateService_25", "hrmp-hrcs-business", new Object[0]);
							importLogger.log(rowNum, tip);
							hasImportExportPerm = true;
							isRun = false;
						}
					}
					// Unknown names are joined into one message, for example "X、Y".
					if (lst.size() > 0) {
						String join = String.join("、", lst);
						String tip = String.format(Locale.ROOT, ResManager.loadKDString("角色无业务对象的”%s“权限项", "PermInitImportValidateService_22", "hrmp-hrcs-business",
								new Object[0]), join);
						importLogger.log(rowNum, tip);
						isRun = false;
					}
					if (duplicatePerms.size() > 0) {
						String duplicatePermStr = String.join("、", duplicatePerms);
						String tip = String.format(Locale.ROOT, ResManager.loadKDString("存在多条“%s”权限项的数据规则方案", "PermInitImportValidateService_23", "hrmp-hrcs-business",
								new Object[0]), duplicatePermStr);
						importLogger.log(rowNum, tip);
						isRun = false;
					}
				}
			}
		}

		if (!isRun) {
			return;
		}

		ImportUserDataRuleModel importUserDataRuleModel = new ImportUserDataRuleModel();
		importUserDataRuleModel.setRowNum(rowNum);
		userDataRuleModelList.add(importUserDataRuleModel);// 初始化一条业务数据规则信息
		importUserDataRuleModel.setUserId(userIdMap.get(data.getString(PermTemplateFieldMap.UserDr.user_num.getKey())));
		importUserDataRuleModel
				.setRoleId(roleNumIdMap.get(data.getString(PermTemplateFieldMap.UserDr.role_num.getKey())));
		importUserDataRuleModel
				.setFileOrgId(orgNumIdMap.get(data.getString(PermTemplateFieldMap.UserDr.org_num.getKey())));
		importUserDataRuleModel.setEntityNumber(entityNum);
		importUserDataRuleModel
				.setAppId(permInitImportService.getAppId(data.getString(PermTemplateFieldMap.UserDr.app_num.getKey())));// 应用

		// Sets the model's permission ids. Names listed in the cell select the matching role
		// permissions, without duplicates; an empty cell selects all of the role's permissions for
		// the entity. For example, "A；B" with role permissions A, B and C gives the ids of A and
		// B.
		List<ObjStatus> permList = roleInfoData.getEntityNumPermMap().get(entityNum);// 获取表示权限项id
		// 权限项集合保存：1、没填 id集合 2 填了的话筛选出和权限项id集合名称一样的
		if (HRStringUtils.isNotEmpty(permStr)) {
			String permst = permStr.replaceAll("；", ";");
			String[] split = permst.split(";");
			if (kd.bos.util.CollectionUtils.isNotEmpty(permList)) {
				List<String> matchedPermIds = permList.stream().filter(it -> Lists.newArrayList(split).contains(it.getName()))
						.map(ObjStatus::getPermId).collect(Collectors.toList());
				if (kd.bos.util.CollectionUtils.isNotEmpty(matchedPermIds)) {
					List<String> permItemList = matchedPermIds.stream().distinct().collect(Collectors.toList());
					importUserDataRuleModel.setPermItemList(permItemList);
				}
			}
		} else {
			// 有权限项但是未输入，默认增加所有
			if (kd.bos.util.CollectionUtils.isNotEmpty(permList)) {
				importUserDataRuleModel
						.setPermItemList(permList.stream().map(ObjStatus::getPermId).collect(Collectors.toList()));
			}
		}

		importUserDataRuleModel.setDataRuleId(permInitImportService
				.queryDataRuleColByNumber(data.getString(PermTemplateFieldMap.UserDr.rule_num.getKey())));// 根据数据规则方案编码获取方案id

	}

	/**
	 * 校验业务数据规则sheet中必填字段不能为空
	 *
	 * @param data     每行数据
	 * @param rowIndex 行号
	 * @param importLogger logger
	 * @return 导入数据是否符合要求
	 */
	private boolean drRequestedValidate(JSONObject data, int rowIndex, ImportLogger importLogger) {
		// Same as the other required-column checks; on this sheet the permission column may be
		// empty.
		String appNum = data.getString(PermTemplateFieldMap.UserDr.app_num.getKey());
		String entityNum = data.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
		String ruleNum = data.getString(PermTemplateFieldMap.UserDr.rule_num.getKey());
		StringBuilder requestedMsg = new StringBuilder();
		baseColumnValidate(data, requestedMsg);
		if (HRStringUtils.isEmpty(appNum)) {
			requestedMsg.append(
					ResManager.loadKDString("应用、", "PermInitImportValidateService_4", "hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(entityNum)) {
			requestedMsg.append(
					ResManager.loadKDString("业务对象、", "PermInitImportValidateService_5", "hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(ruleNum)) {
			requestedMsg.append(
					ResManager.loadKDString("数据规则方案、", "PermInitImportValidateService_19", "hrmp-hrcs-business", new Object[0]));
		}
		if (requestedMsg.length() > 0) {
			requestedMsg.deleteCharAt(requestedMsg.length() - 1);
			requestedMsg.append(
					ResManager.loadKDString("为必填项，不允许为空", "PermInitImportValidateService_7", "hrmp-hrcs-business", new Object[0]));
			importLogger.fail();
			importLogger.log(rowIndex, requestedMsg.toString());
			return false;
		}
		return true;
	}


	/**
	 * Validates one user-role row in stages and returns false at the first stage that finds an
	 * error. The stages are: required columns, existence of user and org, date format, role
	 * existence, disabled user or role, the permission file for the org, validity and function
	 * type, data-scope rules, org range, and dimensions. Only a row that passes every stage adds
	 * an ImportUserDimModel.
	 */
	private boolean checkUserRole(JSONObject data, List<ImportUserDimModel> userDimModelList, Set<String> rowKeys,
								  Set<String> rangeInconsistencyRowKeys, Map<String, Map<String, String>> allDimValues,
								  Map<Integer, Map<String, List<String>>> dimValList, Map<String, String> dimIdNameInfo,
								  Map<String, Set<String>> buOrgInfo, Map<String, Set<String>> lackBuRowKeys,
								  Map<String, Set<String>> roleValidTimeInfo, Map<String, Set<String>> roleOrgInfo,
								  Map<Long, List<Triple<Long, String, Long>>> oTDimValueMap
								  )
			throws ParseException {
		ImportLogger importLogger = importLoggerMap.get("importUserR");
		int rowNum = data.getInteger("rowNum");
		String userNum = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
		String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
		String orgNum = data.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
		String dataScope = data.getString(PermTemplateFieldMap.UserRole.data_scope.getKey());
		String buTypeStr = data.getString(PermTemplateFieldMap.UserRole.bu_type.getKey());
		// Same key shape as the aggregates from analysisURDimValueInfo, so those maps can be
		// looked up per row.
		String userOrgRoleKey = userNum + "#" + orgNum + "#" + roleNum;
		StringBuilder msg = new StringBuilder();
		//setp  缺必填列
		if (HRStringUtils.isEmpty(userNum)) {
			msg.append(
					ResManager.loadKDString("【工号】、", "PermInitImportValidateService_62", "hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(roleNum)) {
			msg.append(
					ResManager.loadKDString("【角色】、","PermInitImportValidateService_63","hrmp-hrcs-business",new Object[0]));
		}
		boolean orgEmpty = HRStringUtils.isEmpty(orgNum);
		if (orgEmpty) {
			msg.append(
					ResManager.loadKDString("【HR管理组织】、", "PermInitImportValidateService_64", "hrmp-hrcs-business", new Object[0]));
		}
		if (HRStringUtils.isEmpty(dataScope)) {
			msg.append(
					ResManager.loadKDString("【数据范围属性】、","PermInitImportValidateService_65","hrmp-hrcs-business",new Object[0]));
		}
		if (HRStringUtils.isEmpty(buTypeStr)) {
			msg.append(
					ResManager.loadKDString("【职能】、","PermInitImportValidateService_66","hrmp-hrcs-business",new Object[0]));
		}
		// The validity columns are required and checked only when this validity-time option is on.
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		if(enableValidateTime){
			String startTime = data.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
			String endTime = data.getString(PermTemplateFieldMap.UserRole.end_time.getKey());
			if (HRStringUtils.isEmpty(startTime)) {
				msg.append(
						ResManager.loadKDString("【有效开始时间】、", "PermInitImportValidateService_67", "hrmp-hrcs-business", new Object[0]));
			}
			if (HRStringUtils.isEmpty(endTime)) {
				msg.append(
						ResManager.loadKDString("【有效结束时间】、","PermInitImportValidateService_68","hrmp-hrcs-business",new Object[0]));
			}
		}

		if (msg.length() > 0) {
			// Each label ends with a one-character separator, which is removed before the suffix.
			msg.deleteCharAt(msg.length() - 1);
			msg.append(
					ResManager.loadKDString("为必填项，不允许为空","PermInitImportValidateService_69","hrmp-hrcs-business",new Object[0]));
			importLogger.log(rowNum, msg.toString());
			return false;
		}

		//setp 值存不存在
		if (HRStringUtils.isNotEmpty(userNum) && !userIdMap.containsKey(userNum)) {
			msg.append(ResManager.loadKDString("工号、", "PermInitImportValidateService_1",
					"hrmp-hrcs-business", new Object[0]));
		}
        if (HRStringUtils.isNotEmpty(orgNum) && !orgNumIdMap.containsKey(orgNum)) {
            msg.append(ResManager.loadKDString("HR管理组织、","PermInitImportValidateService_3",
                    "hrmp-hrcs-business",new Object[0]));
        }
		if (msg.length() > 0) {
			msg.deleteCharAt(msg.length() - 1);
			msg.append(
					ResManager.loadKDString("的值不存在，请检查数据", "PermInitImportValidateService_7",
							"hrmp-hrcs-business", new Object[0]));
			importLogger.log(rowNum, msg.toString());
			return false;
		}

		//setp 校验日期格式
		if (enableValidateTime) {
			String startTime = data.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
			String endTime = data.getString(PermTemplateFieldMap.UserRole.end_time.getKey());
			// Empty dates cannot reach here, because with this option on they already failed the
			// required check.
			if (!permInitImportService.checkDate(startTime)) {
				msg.append(
						ResManager.loadKDString("【有效开始时间】、", "PermInitImportValidateService_67", "hrmp-hrcs-business", new Object[0]));
			}
			if (!permInitImportService.checkDate(endTime)) {
				msg.append(
						ResManager.loadKDString("【有效结束时间】、", "PermInitImportValidateService_68", "hrmp-hrcs-business", new Object[0]));
			}
		}

		if (msg.length() > 0) {
			msg.deleteCharAt(msg.length() - 1);
			msg.append(
					ResManager.loadKDString("格式错误，请参考示批注", "PermInitImportValidateService_69", "hrmp-hrcs-business", new Object[0]));
			importLogger.log(rowNum, msg.toString());
			return false;
		}

		// Role existence is checked after the dates, so a row with both a bad date and an unknown
		// role reports only the date.
		if (HRStringUtils.isNotEmpty(roleNum) && !roleNumIdMap.containsKey(roleNum)) {
			String tip = ResManager.loadKDString("该角色不存在，请检查数据", "PermInitImportValidateService_70", "hrmp-hrcs-business", new Object[0]);
			importLogger.log(rowNum, tip);
			return false;
		}

		//setp 角色和用户是否已禁用
		String usrStatus = userIdStatusMap.get(userNum);
		// isforbidden "true" marks a disabled user, and role enable "0" marks a disabled role.
		if(HRStringUtils.isNotEmpty(usrStatus) && HRStringUtils.equals("true",usrStatus)){
			String tip = ResManager.loadKDString("该用户已禁用，不允许分配角色", "PermInitImportValidateService_71", "hrmp-hrcs-business", new Object[0]);
			importLogger.log(rowNum, tip);
			return false;
		}
		String roleStatus = roleNumStatusMap.get(roleNum);
		if(HRStringUtils.isNotEmpty(roleStatus) && HRStringUtils.equals(roleStatus,"0")){
			String tip = ResManager.loadKDString("该角色已禁用，不允许分配用户", "PermInitImportValidateService_72", "hrmp-hrcs-business", new Object[0]);
			importLogger.log(rowNum, tip);
			return false;
		}
		if (msg.length() > 0) {
			msg.deleteCharAt(msg.length() - 1);
			importLogger.log(rowNum, msg.toString());
			return false;
		}
		// Permission files are checked only when the user has at least one. In that case one must
		// match the row's HR org, and its status must not be "0". A user with no files passes this
		// stage.
		List<ObjStatus> permFileList = recordCheckInfo.getUserPermFile().get(userNum);
		if(kd.bos.util.CollectionUtils.isNotEmpty(permFileList)){
			Optional<ObjStatus> first = permFileList.stream().filter(it -> HRStringUtils.equals(orgNum, it.getOrgNumber())).findFirst();
			if(first.isPresent()){
				ObjStatus objStatus = first.get();
				if(HRStringUtils.equals(objStatus.getStatus(), "0")){
					msg.append(ResManager.loadKDString("该用户所属的组织的权限档案已失效，不允许分配角色", "PermInitImportValidateService_73", "hrmp-hrcs-business", new Object[0]));
				}
			}else{
				msg.append(ResManager.loadKDString("该用户没有HR管理组织的权限档案", "PermInitImportValidateService_74", "hrmp-hrcs-business", new Object[0]));
			}
		}
		if (msg.length() > 0) {
			importLogger.log(rowNum, msg.toString());
			return false;
		}
		//setp 有效期先后及是否一致
		if(enableValidateTime){
			String startTime = data.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
			String endTime = data.getString(PermTemplateFieldMap.UserRole.end_time.getKey());
			Date startTimeDt = permInitImportService.parseDate(startTime);
			Date endTimeDt = permInitImportService.parseDate(endTime);
			// Equal start and end times pass; only a start after the end fails.
			if(startTimeDt.after(endTimeDt)){
				msg.append(ResManager.loadKDString("有效结束时间不能早于有效开始时间，请检查数据；", "PermInitImportValidateService_75", "hrmp-hrcs-business", new Object[0]));
			}
			// More than one distinct start-end string among this user-role's rows means the rows
			// disagree.
			Set<String> valids = roleValidTimeInfo.get(userOrgRoleKey);
			if(kd.bos.util.CollectionUtils.isNotEmpty(valids) && valids.size()>1){
				msg.append(ResManager.loadKDString("用户在角色上的有效期不一致，请检查数据；", "PermInitImportValidateService_76", "hrmp-hrcs-business", new Object[0]));
			}
		}

		//setp  职能类型传参错误
		RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);
		// buTypeStr must be one of the values listed by getBuType. The messages up to here end
		// with a full-width semicolon, which the deleteCharAt below removes.
		if(roleInfoData!= null && !roleInfoData.getBuType().contains(buTypeStr)){
			String tip = String.format(Locale.ROOT,ResManager.loadKDString("职能类型的值错误，请参考示批注；", "PermInitImportValidateService_56", "hrmp-hrcs-business",
					new Object[0]), buTypeStr);
			msg.append(tip);
		}
		if (msg.length() > 0) {
			msg.deleteCharAt(msg.length() - 1);
			importLogger.log(rowNum, msg.toString());
			return false;
		}

		// 【职能】传入的值应该与角色的职能类型一致，否则报错
		if(roleInfoData != null && HRStringUtils.isNotEmpty(buTypeStr)){
			// getRoleBuType holds the role's own function types; an empty list skips this check.
			List<String> buType = roleInfoData.getRoleBuType();
			if (kd.bos.util.CollectionUtils.isNotEmpty(buType) && !buType.contains(buTypeStr)) {
				String tip = String.format(Locale.ROOT, ResManager.loadKDString("该角色无“%s”职能类型，请检查数据",
						"PermInitImportValidateService_55", "hrmp-hrcs-business", new Object[0]), buTypeStr);
				importLogger.log(rowNum, tip);
				return false;
			}
		}

		String quotation = ResManager.loadKDString("“","PermInitImportValidateService_36","hrmp-hrcs-business",new Object[0]);
		String separator = ResManager.loadKDString("、","PermInitImportValidateService_37","hrmp-hrcs-business",new Object[0]);
		// Precomputed by checkRoleLackBu, so every row of the affected user-role fails with the
		// same list of missing types, each one quoted.
		if(lackBuRowKeys.containsKey(userOrgRoleKey)){
			Set<String> lackBus = lackBuRowKeys.get(userOrgRoleKey);
			String lackBuStr = lackBus.stream().map(it -> quotation + it + quotation).collect(Collectors.joining(separator));
			msg.append(ResManager.loadKDString("该角色缺少%s职能类型，请检查数据",
					"PermInitImportValidateService_43", "hrmp-hrcs-business", new Object[]{lackBuStr}));
			importLogger.log(rowNum, msg.toString());
			return false;
		}

		String orgCodeStr = data.getString(PermTemplateFieldMap.UserRole.bu_org.getKey());
		String customRange = ResManager.loadKDString("自定义范围", "PermInitImportValidateService_28", "hrmp-hrcs-business",
				new Object[0]);
		String roleRef = ResManager.loadKDString("与角色范围一致", "PermInitImportValidateService_29", "hrmp-hrcs-business",
				new Object[0]);

		// The scope cell must match one of the two localized labels exactly.
		boolean consistWithRole = HRStringUtils.equals(dataScope, roleRef);

		// 数据范围属性的值错误，请参考示批注
		if (!HRStringUtils.equals(dataScope, customRange) && !consistWithRole) {
			String tip = ResManager.loadKDString("数据范围属性的值错误，请参考示批注",
					"PermInitImportValidateService_30", "hrmp-hrcs-business", new Object[0]);
			importLogger.log(rowNum, tip);
			return false;
		}
		// The function text is appended directly to user#org#role. With the role-matching scope,
		// the second row with the same key fails, while the first is kept in rowKeys.
		String uniqueBuRowKey = userOrgRoleKey + buTypeStr;
		// 角色上“数据范围属性：与角色范围一致”校验非重复
		if (consistWithRole) {
			if (rowKeys.contains(uniqueBuRowKey)) {
				String tip = ResManager.loadKDString("用户已有相同的角色记录，无需再导入",
						"PermInitImportValidateService_31", "hrmp-hrcs-business", new Object[0]);
				importLogger.log(rowNum, tip);
				return false;
			}
			rowKeys.add(uniqueBuRowKey);
		}

		// 同用户，角色不能同时存在数据范围为与角色一致和自定义范围
		if (rangeInconsistencyRowKeys.contains(userOrgRoleKey)) {
			String tip = ResManager.loadKDString("用户在相同角色上的数据范围属性需保持一致",
					"PermInitImportValidateService_32", "hrmp-hrcs-business", new Object[0]);
			importLogger.log(rowNum, tip);
			return false;
		}

		if (roleInfoData != null) {
			// 角色数据范围属性为与角色范围一致，用户按自定义导入错误
			if (HRStringUtils.equals(roleInfoData.getDataScope(), "0") && HRStringUtils.equals(dataScope, customRange)) {
				String tip = ResManager.loadKDString("该角色的数据范围属性必须设置为【与角色范围一致】，请调整数据",
						"PermInitImportValidateService_33", "hrmp-hrcs-business", new Object[0]);
				importLogger.log(rowNum, tip);
				return false;
			}
			List<String> buType = roleInfoData.getRoleBuType();
			if (consistWithRole && CollectionUtils.isEmpty(buType)) {
				String tip = ResManager.loadKDString("该角色的数据范围属性必须设置为【自定义范围】，请调整数据",
						"PermInitImportValidateService_34", "hrmp-hrcs-business", new Object[0]);
				importLogger.log(rowNum, tip);
				return false;
			}
		}

		String hasDim = data.getString("hasDim");
		boolean hasDimFlag = "Y".equals(hasDim);
		boolean orgNotEmpty = HRStringUtils.isNotEmpty(orgCodeStr);
		// With the role-matching scope, any filled org-range cell or dimension cell fails the row.
		// Dimensions with ot "N" are read from code, all others from oldCode.
		if (consistWithRole) {
			// 数据范围属性为与角色范围一致, HR组织范围和角色维度列必须为空
			boolean filledDim = false;
			if (hasDimFlag) {
				List<Map<String, Object>> dims = (List<Map<String, Object>>) data.get("dim");
				List<String> dimNums = dims.stream().map(it -> HRStringUtils.equals(it.get("ot"), "N") ? it.get("code")
						: it.get("oldCode")).map(String::valueOf).collect(Collectors.toList());
				filledDim = dimNums.stream().anyMatch(dimNum -> HRStringUtils.isNotEmpty(data.getString(dimNum)));
			}
			if (orgNotEmpty || filledDim) {
				String tip = ResManager.loadKDString("数据范围属性为【与角色范围一致】，无需设置【组织范围】和【角色维度】，请检查数据",
						"PermInitImportValidateService_35", "hrmp-hrcs-business", new Object[0]);
				importLogger.log(rowNum, tip);
				return false;
			}
		}

		// 组织编码、维度值等可以为“不限”，校验该角色是否包含该维度值并且存在
		String unlimited = ResManager.loadKDString("不限", "PermInitImportValidateService_38", "hrmp-hrcs-business",
				new Object[0]);
		// A cell equal to the localized unlimited word, or to one of several casings of "all",
		// counts as unlimited.
		Set<String> unlimitedSet = Sets.newHashSet(unlimited, "all", "All", "ALL", "aLL", "alL", "aLl", "AlL");
		Set<String> allOrgNums = orgNumIdMap.keySet();
		Set<String> orgNums = dealValueCode(orgCodeStr);
		// Org-range codes must first exist as orgs. Only when all of them do are they checked
		// against the view of the row's function, through buViewIdMap and the field buOrgMap.
		// orgNums is narrowed in place here, so later steps see only the codes that are left.
		if (CollectionUtils.isNotEmpty(orgNums)) {
			HashSet<String> orgNumCopy = Sets.newHashSet(orgNums);
			orgNumCopy.removeIf(allOrgNums::contains);
			if (CollectionUtils.isNotEmpty(orgNumCopy)) {
				LOGGER.info("PermInitImportPlugin : orgNumIdMap.key = {} , orgNums = {}", allOrgNums, orgNums);
				String notExistOrg = orgNumCopy.stream().map(it -> quotation + it + quotation)
						.collect(Collectors.joining(separator));
				// 组织范围的值%s不存在
				msg.append(ResManager.loadKDString("【组织范围】的值%s不存在，请检查数据", "PermInitImportValidateService_39",
						"hrmp-hrcs-business", new Object[]{notExistOrg}));
			}
			if (orgNumCopy.size() <= 0) {
				Long viewId = buViewIdMap.get(buTypeStr);
				// A function without a preset view id gives a null id and so no org set, which
				// reports every code as outside the function.
				Set<String> buOrgNums = buOrgMap.get(viewId);
				if (CollectionUtils.isEmpty(buOrgNums)) {
					String notExistOrg = orgNums.stream().map(it -> quotation + it + quotation).collect(Collectors.joining(separator));
					msg.append(String.format(ResManager.loadKDString("%1$s不属于“%2$s”，请检查数据","PermInitImportValidateService_59","hrmp-hrcs-business",new Object[0]),notExistOrg,buTypeStr));
				} else {
					orgNums.removeIf(buOrgNums::contains);
					if (CollectionUtils.isNotEmpty(orgNums)) {
						String notBuExistOrg = orgNums.stream().map(it -> quotation + it + quotation).collect(Collectors.joining(separator));
						msg.append(String.format(ResManager.loadKDString("%1$s不属于“%2$s”，请检查数据","PermInitImportValidateService_59","hrmp-hrcs-business",new Object[0]),notBuExistOrg,buTypeStr));
					}
				}
			}
		}

		// Per-row dimension values gathered by analysisURDimValueInfo. Unlimited mixed with
		// concrete values in one dimension, such as "all;D01", is rejected.
		Map<String, List<String>> dimInfo = dimValList.get(rowNum);
		if (MapUtils.isNotEmpty(dimInfo)) {
			for (Map.Entry<String, List<String>> entry : dimInfo.entrySet()) {
				List<String> dimVals = entry.getValue();
				if (dimVals.stream().anyMatch(unlimitedSet::contains) && dimVals.size() > 1) {
					msg.append(ResManager.loadKDString("“不限”与具体的维度值不允许同时录入，请检查数据",
							"PermInitImportValidateService_40", "hrmp-hrcs-business", new Object[0]));
				}
			}
		}

		if (msg.length() > 0) {
            importLogger.log(rowNum, msg.toString());
            return false;
        }

        //setp 相同角色相同职能类型出现多条组织范围不一致
		String buRowKey = userOrgRoleKey + "#" + buTypeStr;
		if(roleOrgInfo.get(buRowKey)!= null && roleOrgInfo.get(buRowKey).size() > 1){
			msg.append(ResManager.loadKDString("用户在相同角色、相同职能下，【组织范围】需保持一致。",
					"PermInitImportValidateService_53", "hrmp-hrcs-business", new Object[0]));
		}
		// Compares whatever is left in orgNums with the orgs that the batch query found under a
		// view named like the function.
		Set<String> existOrgs = buOrgInfo.get(buTypeStr);
        if (CollectionUtils.isNotEmpty(existOrgs) && CollectionUtils.isNotEmpty(orgNums)) {
            orgNums.removeIf(existOrgs::contains);
            if (CollectionUtils.isNotEmpty(orgNums)) {
                String notExistOrg = orgNums.stream().map(it -> quotation + it + quotation)
                        .collect(Collectors.joining(separator));
                // 组织不属于该职能
                msg.append(String.format(ResManager.loadKDString("%1$s不属于“%2$s”的组织，请调整数据","PermInitImportValidateService_41","hrmp-hrcs-business",new Object[0]),notExistOrg,buTypeStr));
            }
        }
        if (msg.length() > 0) {
            importLogger.log(rowNum, msg.toString());
            return false;
        }

		// 维度值校验
		// 结构化正确的维度值并参考allDimValues生成明细表userDimValue
		// 维度值存在校验 和 维度只传一个值的校验
		String leftBracket = ResManager.loadKDString("【", "PermInitImportValidateService_47", "hrmp-hrcs-business",
				new Object[0]);
		String rightBracket = ResManager.loadKDString("】", "PermInitImportValidateService_48", "hrmp-hrcs-business",
				new Object[0]);
		// With a custom scope the org range is required. When the row has dimension columns, the
		// filled dimensions must also match those configured on the role for this function.
		// roleDimEmpty collects required items that are empty, and roleNoDim collects filled items
		// that the role does not configure.
		boolean roleCustom = HRStringUtils.equals(dataScope, customRange);
		List<DimValueBean> dimValueBeans = roleInfoData.getDimValuesMap().get(buTypeStr);
		List<String> roleDimEmpty = new ArrayList<>(10);
		if(roleCustom){
			if(!orgNotEmpty){
				roleDimEmpty.add(ResManager.loadKDString("组织范围", "PermInitImportValidateService_61",
						"hrmp-hrcs-business", new Object[0]));
			}
			if(hasDimFlag){
				dimValueBeans = CollectionUtils.isEmpty(dimValueBeans) ? Lists.newArrayListWithExpectedSize(10) : dimValueBeans;
				List<Long> dimIds = dimValueBeans.stream().map(DimValueBean::getDimId).collect(Collectors.toList());
				List<Map<String, Object>> dims = (List<Map<String, Object>>) data.get("dim");
				List<String> roleNoDim = new ArrayList<>(dims.size());
				Map<Long, Boolean> dimFilled = new HashMap<>(dims.size());
				// Starts with the role's dimensions marked unfilled. The row's dimensions are then
				// marked filled or not, so the map also gains dimensions that exist only on the
				// row.
				dimIds.forEach(dimId -> dimFilled.put(dimId, Boolean.FALSE));
				for (Map<String, Object> dim : dims) {
					Long dimId = (Long) dim.get("id");
					String dimIdStr = String.valueOf(dimId);
					String ot = (String) dim.get("ot");
					String dimNum = (String) dim.get("code");
					if (HRStringUtils.equals(ot, "Y")) {
						dimNum = (String) dim.get("oldCode");
					}
					String dimValStr = data.getString(dimNum);
					Set<String> dimVals = dealValueCode(dimValStr);
					if(HRStringUtils.isNotEmpty(dimValStr)){
						dimFilled.put(dimId, Boolean.TRUE);
					}
					// Dimensions with ot "Y" must list concrete values and cannot be unlimited.
					if(HRStringUtils.equals("Y",ot) && dimVals.stream().anyMatch(unlimitedSet::contains)){
						msg.append(ResManager.loadKDString("【%s】不允许设置不限", "PermInitImportValidateService_49", "hrmp-hrcs-business", new Object[]{dimIdNameInfo.get(dimIdStr)}));
					}
				}
				for (Map.Entry<Long, Boolean> entry : dimFilled.entrySet()) {
					Long dimId = entry.getKey();
					String dimIdStr = String.valueOf(dimId);
					Boolean filled = entry.getValue();
					if(dimIds.contains(dimId) && !filled){
						roleDimEmpty.add(dimIdNameInfo.get(dimIdStr));
					}
					if(!dimIds.contains(dimId) && filled){
						roleNoDim.add(dimIdNameInfo.get(dimIdStr));
					}
				}
				//角色未设置维度
				boolean dimEmpty = CollectionUtils.isNotEmpty(roleDimEmpty);
				//角色超出设置限制
				boolean excessiveDim = CollectionUtils.isNotEmpty(roleNoDim);
				// If the role configures no dimension for this function, only extra filled
				// dimensions are reported here; a missing org range is reported by the check after
				// this block.
				if(CollectionUtils.isEmpty(dimValueBeans)){
					if(excessiveDim){
						msg.append(ResManager.loadKDString("该角色无需设置【角色维度】",
								"PermInitImportValidateService_46", "hrmp-hrcs-business", new Object[0]));
					}
				}else{
					// Three cases are reported: both missing and extra, missing only, and extra
					// only. The missing list already includes the org-range label when that cell
					// was empty.
					String roleDimEmptyStr = roleDimEmpty.stream().map(it -> leftBracket + it + rightBracket).collect(Collectors.joining(separator));
					String roleNoDimStr = roleNoDim.stream().map(it -> leftBracket + it + rightBracket).collect(Collectors.joining(separator));
					if(dimEmpty && excessiveDim){
						String tip = String.format(ResManager.loadKDString("数据范围属性为“自定义范围”，需设置%1$s，无需设置%2$s",
								"PermInitImportValidateService_50", "hrmp-hrcs-business", new Object[0]), roleDimEmptyStr,roleNoDimStr);
						msg.append(tip);
					}
					if(dimEmpty && !excessiveDim){
						msg.append(ResManager.loadKDString("数据范围属性为“自定义范围”，需设置%s",
								"PermInitImportValidateService_51", "hrmp-hrcs-business", new Object[]{roleDimEmptyStr}));
					}
					if(!dimEmpty && excessiveDim){
						String roleDimStr = dimIds.stream().map(String::valueOf).map(dimIdNameInfo::get).map(it -> leftBracket + it + rightBracket).collect(Collectors.joining(separator));
						msg.append(ResManager.loadKDString("该角色只需设置%s，无需设置其他角色维度",
								"PermInitImportValidateService_58", "hrmp-hrcs-business", new Object[]{roleDimStr}));
					}
					// Cleared because any missing items were reported just above, so the general
					// message below does not repeat them.
					roleDimEmpty.clear();
				}
			}
		}

		// Still has entries only when the row has no dimension columns or the role has none for
		// this function, and then it holds only the org-range label.
		if (roleDimEmpty.size() > 0) {
			String roleDimEmptyStr = roleDimEmpty.stream().map(it -> leftBracket + it + rightBracket).collect(Collectors.joining(separator));
			msg.append(ResManager.loadKDString("数据范围属性为“自定义范围”，需设置%s",
					"PermInitImportValidateService_51", "hrmp-hrcs-business", new Object[]{roleDimEmptyStr}));
		}

		if (msg.length() > 0) {
			importLogger.log(rowNum, msg.toString());
			return false;
		}

		// Dimension keys containing # belong to ot dimensions and are checked against
		// oTDimValueMap after the plain ones. Unlimited values are skipped in both checks.
		Map<String, List<String>> otDim = Maps.newHashMapWithExpectedSize(16);
		if (MapUtils.isNotEmpty(dimInfo)) {
			for (Map.Entry<String, List<String>> entry : dimInfo.entrySet()) {
				String dimKey = entry.getKey();
				if (dimKey.contains("#")){
					otDim.put(entry.getKey(), entry.getValue());
					continue;
				}
				List<String> dimVals = entry.getValue();
				List<String> noLimitedDimVals = dimVals.stream().filter(it -> !unlimitedSet.contains(it)).collect(Collectors.toList());
				// allDimValues maps a dimension id to value code and value id. For example, known
				// codes {D01, D02} and a cell "D01;D03" report D03.
				Map<String, String> existDimVals = allDimValues.get(dimKey);
				if (MapUtils.isEmpty(existDimVals)) {
					if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
						String notExistDimVal = noLimitedDimVals.stream().map(it -> quotation + it + quotation).collect(Collectors.joining(separator));
						msg.append(String.format(ResManager.loadKDString("【%1$s】的值%2$s不存在，请检查数据；","PermInitImportValidateService_42","hrmp-hrcs-business",new Object[0]), dimIdNameInfo.get(dimKey),notExistDimVal));
					}
					continue;
				}
				Set<String> existDimValNums = existDimVals.keySet();
				noLimitedDimVals.removeIf(existDimValNums::contains);
				if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
					String notExistDimVal = noLimitedDimVals.stream().map(it -> quotation + it + quotation).collect(Collectors.joining(separator));
					msg.append(String.format(ResManager.loadKDString("【%1$s】的值%2$s不存在，请检查数据；","PermInitImportValidateService_42","hrmp-hrcs-business",new Object[0]), dimIdNameInfo.get(dimKey),notExistDimVal));
				}
			}
		}
		if (MapUtils.isNotEmpty(otDim)) {
			for (Map.Entry<String, List<String>> entry : otDim.entrySet()) {
				String dimKey = entry.getKey();
				// The key was built as id#type in analysisURDimValueInfo, and its second part is
				// used here as the structure project id.
				Long dimId = Long.valueOf(dimKey.split("#")[0]);
				Long structProId = Long.valueOf(dimKey.split("#")[1]);
				List<String> dimVals = entry.getValue();
				List<String> noLimitedDimVals = dimVals.stream().filter(it -> !unlimitedSet.contains(it)).collect(Collectors.toList());
				List<Triple<Long, String, Long>> triples = oTDimValueMap.get(dimId);
				if (kd.bos.util.CollectionUtils.isEmpty(triples)) {
					if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
						String notExistDimVal = noLimitedDimVals.stream().map(it -> quotation + it + quotation).collect(Collectors.joining(separator));
						msg.append(String.format(ResManager.loadKDString("【%1$s】的值%2$s不存在，请检查数据；","PermInitImportValidateService_42","hrmp-hrcs-business",new Object[0]), dimIdNameInfo.get(String.valueOf(dimId)),notExistDimVal));
					}
					continue;
				}
				// getNotExtDv returns true when the code exists, so removeIf keeps only the
				// missing codes.
				noLimitedDimVals.removeIf(it -> getNotExtDv(triples, it, structProId));
				if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
					String notExistDimVal = noLimitedDimVals.stream().map(it -> quotation + it + quotation).collect(Collectors.joining(separator));
					msg.append(String.format(ResManager.loadKDString("【%1$s】的值%2$s不存在，请检查数据；","PermInitImportValidateService_42","hrmp-hrcs-business",new Object[0]), dimIdNameInfo.get(String.valueOf(dimId)),notExistDimVal));
				}
			}
		}

		if (msg.length() > 0) {
			// These messages end with a full-width semicolon, which is trimmed before logging.
			msg.deleteCharAt(msg.length() - 1);
			importLogger.log(rowNum, msg.toString());
			return false;
		}
		// The row is valid from here on. The model gets its ids from the lookup maps and parsed
		// validity dates when those columns are present.
		ImportUserDimModel importUserDimModel = new ImportUserDimModel();
		importUserDimModel.setRowNum(rowNum);
		userDimModelList.add(importUserDimModel);// 初始化一条用户部分信息
		importUserDimModel.setUserId(userIdMap.get(userNum));
		importUserDimModel.setRoleId(roleNumIdMap.get(roleNum));
        importUserDimModel.setFileOrgId(orgNumIdMap.get(orgNum));
		if (data.containsKey(PermTemplateFieldMap.UserRole.start_time.getKey())) {
			importUserDimModel.setValidStart(
					permInitImportService.parseDate(data.getString(PermTemplateFieldMap.UserRole.start_time.getKey())));// 生效起止时间
		}
		if (data.containsKey(PermTemplateFieldMap.UserRole.end_time.getKey())) {
			importUserDimModel.setValidEnd(
					permInitImportService.parseDate(data.getString(PermTemplateFieldMap.UserRole.end_time.getKey())));
		}
		importUserDimModel.setCustomEnable(PermTemplateFieldMap.getCustomEnable(dataScope));
		Long buType = permInitImportService.getBuId(buTypeStr);
		importUserDimModel.setBucaFuncId(buType);

		// Org codes are parsed again from the raw cell, because orgNums was narrowed in place
		// above.
		if (orgNotEmpty) {
			Set<String> set = dealValueCode(orgCodeStr);
			importUserDimModel.setOrgRangeList(permInitImportService.getBuIdByCode(set, buType));
		}

		if ("Y".equals(hasDim)) {
			List<Map<String, Object>> dim = (List<Map<String, Object>>) data.get("dim");
			//最终过滤之后的维度数据
			List<DimValueBean> dimValues = Lists.newArrayListWithExpectedSize(dim.size());
			for (Map<String, Object> map : dim) {
				// A dimension entry with five keys is treated as an ot dimension: its value is
				// read from oldCode, and each code is resolved through oTDimValueMap, skipping
				// codes with no match.
				if (map.size() == 5) {
					String dimVal = data.getString((String) map.get("oldCode"));
					if (HRStringUtils.isEmpty(dimVal)) {
						continue;
					}
					Long dimId = (Long) map.get("id");
					Long otClassifyId =  Long.parseLong(String.valueOf(map.get("type")));
					String[] val = null;
					String dimValStr = dimVal.replaceAll("\\n", "");
					String dotStr = dimValStr.replaceAll("；", ";").replaceAll("【", "[");
					// Split the same way as in dealValueCode, but without removing duplicates, so
					// the cell order is kept.
					val = dotStr.split(";");
					for (String dv : val) {
						String[] dvs = dv.split("\\[");
						String dimCode = dvs[0];
						DimValueBean dimValueBean = getOtDimValue(oTDimValueMap, dimId, dimCode, otClassifyId);
						if (Objects.nonNull(dimValueBean)) {
							dimValues.add(dimValueBean);
						}
					}
					continue;
				}
				Long dimId = (Long) map.get("id");
				String dimVal = data.getString((String) map.get("code"));
				if (HRStringUtils.isEmpty(dimVal)) {
					continue;
				}
				String[] val = null;
				String dimValStr = dimVal.replaceAll("\\n", "");
				String dotStr = dimValStr.replaceAll("；", ";").replaceAll("【", "[");
				val = dotStr.split(";");
				for (String dv : val) {
					String[] dvs = dv.split("\\[");
					String dimCode = dvs[0];
					DimValueBean dimValueBean;
					// Codes listed by getAllDimValTip become an unlimited bean with value id 0;
					// other codes are resolved through allDimValues by getDimValue.
					if(permInitImportService.getAllDimValTip().contains(dimCode)){
						dimValueBean = new DimValueBean(dimId, 0L, null, true);
					}else{
						dimValueBean = getDimValue(allDimValues, dimId, dimCode);
					}
					dimValues.add(dimValueBean);
				}
			}
			importUserDimModel.setDimValues(dimValues);
		}
		return true;
	}

	/**
	 * Despite its name, returns true when the code exists. It exists either under the same
	 * structure project or, for any project other than the admin one, under the admin project.
	 * Example: with structProId P and triples (admin, D01, v) and (P, D02, w), D01 and D02 return
	 * true and D03 returns false.
	 */
	private boolean getNotExtDv(List<Triple<Long, String, Long>> triples, String number, Long structProId) {
		for (Triple<Long, String, Long> triple : triples) {
			if (structProId.equals(triple.getLeft()) && number.equals(triple.getMiddle())) {
				return true;
			}
			if (!structProId.equals(PermOrgConst.ADMIN_STRUCT_PROJECT_ID) && triple.getLeft().equals(PermOrgConst.ADMIN_STRUCT_PROJECT_ID) && number.equals(triple.getMiddle())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns null when the dimension has no known values or the code is absent; otherwise returns
	 * a bean holding the value id.
	 */
	private DimValueBean getDimValue(Map<String, Map<String, String>> allDimValues, Long dimId, String dimCode) {
		DimValueBean dimValueBean = null;
		Map<String, String> valueMap = allDimValues.get(String.valueOf(dimId));
		if(valueMap ==  null){
			return null;
		}
		String dimValue = valueMap.get(dimCode);
		if (HRStringUtils.isNotEmpty(dimValue)) {
			dimValueBean = new DimValueBean(dimId, null,dimValue);
		}
		return dimValueBean;
	}

	/**
	 * Takes the first triple with a matching code, whatever its structure project, and uses its
	 * right element as the value id. otClassifyId is passed to the constructor twice.
	 */
	private DimValueBean getOtDimValue(Map<Long, List<Triple<Long, String, Long>>> allDimValues, Long dimId, String dimCode, Long otClassifyId) {
		DimValueBean dimValueBean = null;
		List<Triple<Long, String, Long>> triples = allDimValues.get(dimId);
		if (triples == null) {
			return null;
		}
		String dimValue = null;
		for (Triple<Long, String, Long> triple : triples) {
			if (triple.getMiddle().equals(dimCode)) {
				dimValue = String.valueOf(triple.getRight());
				break;
			}
		}
		if (HRStringUtils.isNotEmpty(dimValue)) {
			dimValueBean = new DimValueBean(dimId, otClassifyId, dimValue, false,otClassifyId);
		}
		return dimValueBean;
	}

	/**
	 * 拆分单元格中以分号分隔的值，并去掉“【”后的说明，得到编码集合
	 *
	 * @param orgCodeStr 单元格字符串
	 * @return codeSet
	 */
	private Set<String> dealValueCode(String orgCodeStr) {
		// Example: "A01【Name】；B02" becomes "A01[Name];B02", is split into "A01[Name]" and "B02",
		// and gives {A01, B02}. Empty or null input gives an empty set, and duplicate codes
		// collapse into one.
		if (HRStringUtils.isEmpty(orgCodeStr)) {
			return Sets.newHashSet();
		}
		String codeStr = orgCodeStr.replaceAll("\\n", "").replaceAll("【", "[");
		String dotStr = codeStr.replaceAll("；", ";");
		String[] val = dotStr.split(";");
		Set<String> codeSet = Sets.newHashSetWithExpectedSize(val.length);
		for (String dv : val) {
			String[] dvs = dv.split("\\[");
			String code = dvs[0];
			codeSet.add(code);
		}
		return codeSet;
	}

}
