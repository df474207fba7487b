/*
 * Saves a permission role from its edit form into two groups of entities: perm_role and
 * perm_userrole, reached through PermissionServiceHelper and HRBaseServiceHelper, and the hrcs_*
 * tables such as hrcs_role, hrcs_rolebu, hrcs_rolebucafunc, dimension groups, data rules and field
 * permissions. newRole and modifyRole validate the page first, then call commonSaveRole.
 * commonSaveRole saves function permissions, checks data rules, and then rewrites member user-role
 * rows and the HR role data across several transaction blocks. If a save fails, the caller runs a
 * compensating routine: rollbackBosData4New or rollBack4Modify. Nearly all input comes from the
 * page cache through PermPageCacheUtil, whose original and current lists are diffed to find what
 * was added or removed. Intermediate results pass between steps in string-keyed maps such as
 * "bosDelFilters", "bosCurrentData" and "hrCurrentData".
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.base.Joiner;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/**
 * Holds only static methods and static per-entity helpers, so every call works from the form
 * view's page cache and the database rather than from object state.
 */
public class SaveRoleServiceHelper {

	private static final Log LOGGER = LogFactory.getLog(SaveRoleServiceHelper.class);
	private static final String HRBUCA = "hrbuca";
	private static final String HRBUCAFUNC = "hrbucafunc";
	private static final String ENTITYTYPE = "entitytype";
	private static final String FIELDPERMENTRY = "fieldpermentry";

	/**
	 * Each shared helper is bound to one entity number and is reused by every call that reads or
	 * writes that entity.
	 */
	private static final HRBaseServiceHelper DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_roledatarule");

	private static final HRBaseServiceHelper PERM_USERROLE_HELPER = new HRBaseServiceHelper("perm_userrole");

	private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");

	private static final HRBaseServiceHelper HR_USER_DATARRLE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");

	private static final HRBaseServiceHelper ROLE_DIM_HELPER = new HRBaseServiceHelper("hrcs_roledimension");

	private static final HRBaseServiceHelper RELATION_HELPER =
			new HRBaseServiceHelper("hrcs_userrolerelat");

	private static final HRBaseServiceHelper USER_ROLE_DIM_GRP_HELPER =
			new HRBaseServiceHelper("hrcs_userroledimgrp");
	/**
	 * Field key used for the include-subordinates flag, both on hrcs_rolebu rows and on
	 * dimension-group entries.
	 */
	static final String KEY_CONTAINS_SUB = "containssub";

	static final String ENTITY_HBSS_USERROLE = "hrcs_userrole";
	private static final String ENTITY_HRCS_USERROLE_RELAT = "hrcs_userrolerelat";
	static final String FIELD_PERM_FILE = "permfile";

	static final String FIELD_CUSTOM_ENABLE = "customenable";
	static final String PERM_USERROLE = "perm_userrole";

	private static final String USERROLEPF = "userrolepf";

	private static final String USERROLEREALT = "userrolerealt";

	static final String USERROLEID = "userroleid";

	static final String VALIDSTART = "validstart";
	static final String VALIDEND = "validend";

	/**
	 * Creates a role in two stages. It builds a RoleInfo from the new-role form and creates the
	 * role through the permission service, which assigns its id. It then saves everything else
	 * through commonSaveRole with isNew true. If that second stage fails, the newly created role
	 * is disabled and deleted. If it succeeds, the hrcs_modifyrole form opens for the new id and
	 * this form closes.
	 */
	public static void newRole(IFormView formView, IFormPlugin confirmCallBackPlugin) {
		IDataModel model = formView.getModel();
		// 空页面不允许提交
		if (checkFuncPermComplete(formView, true)) {
			return;
		}
		// 权限用户去校验权限数据完整性
		String roleProperty = (String) formView.getModel().getValue("property");
		StringBuilder processInfo = new StringBuilder();
		// A true result means the data check already told the user what is wrong. processInfo is
		// reused below to collect the permission service's failure text.
		if (RoleServiceHelper.checkPermDataComplete(formView, roleProperty, true, processInfo, confirmCallBackPlugin)) {
			return;
		}

		// 2. convert and set value
		RoleInfo roleInfo = new RoleInfo();
		roleInfo.setEnable(Boolean.TRUE);

		DynamicObject roleGrp = (DynamicObject) model.getValue("group");
		if (Objects.nonNull(roleGrp)) {
			String groupId = roleGrp.getString("id");
			roleInfo.setGroupId(groupId);
		}
		roleInfo.setNum((String) model.getValue("number"));
		Object remarkObj = model.getValue("remark");
		if (Objects.nonNull(remarkObj)) {
			String remark = ((OrmLocaleValue) remarkObj).getLocaleValue();
			roleInfo.setRemark(remark);
		}
		roleInfo.setLocaleName((OrmLocaleValue) model.getValue("name"));

		String roleType = (String) model.getValue("roletype");
		if (HRStringUtils.isNotEmpty(roleType)) {
			roleInfo.setType(roleType);
		}
		// New roles always start with use scope "0". saveRoleBaseInfo writes the same value to
		// perm_role on every modify.
		roleInfo.setUseScope("0");
		DynamicObject createAdminGrp = (DynamicObject) model.getValue("createadmingrp");
		if (null != createAdminGrp) {
			roleInfo.setCreateAdminGrp(createAdminGrp.getString("id"));
		}
		// On success newRole fills roleInfo's id, which the rest of this method depends on. On
		// failure processInfo carries the reason shown to the user.
		if (!PermissionServiceHelper.newRole(roleInfo, processInfo)) {
			formView.showTipNotification(processInfo.toString());
			return;
		}

		String roleId = roleInfo.getId();

		// The rollback collection and map are passed as null because with isNew true
		// commonSaveRole skips the whole branch that would fill them.
		boolean fail = commonSaveRole(formView, roleId, true, null, null);
		if (fail) {
			// The role was created before commonSaveRole opened any transaction, so a failure
			// later has to undo it by explicit compensation.
			rollbackBosData4New(roleInfo, processInfo);
			return;
		}

		// The modify form reads the id back from the "roleId" custom parameter in modifyRole.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hrcs_modifyrole");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCaption(roleInfo.getLocaleName().getLocaleValue());
		showParameter.setCustomParam("roleId", roleId);
		formView.showForm(showParameter);
		// 关闭当前页面
		formView.close();
	}


	/**
	 * Saves an existing role and returns true only on success. The role id comes from the "roleId"
	 * show parameter. Only the success path shows the success notice and releases the edit lock; a
	 * failure runs rollBack4Modify and leaves the lock held.
	 */
	public static boolean modifyRole(IFormView formView, IFormPlugin confirmCallBackPlugin) {

		if (checkFuncPermComplete(formView, true)) {
			return false;
		}
		// 权限用户去校验权限数据完整性
		String roleProperty = (String) formView.getModel().getValue("roleproperty");
		StringBuilder processInfo = new StringBuilder();
		if (RoleServiceHelper.checkPermDataComplete(formView, roleProperty, true, processInfo, confirmCallBackPlugin)) {
			return false;
		}
		String roleId = formView.getFormShowParameter().getCustomParam("roleId");

		// commonSaveRole appends to this collection the perm_userrole rows it deletes for
		// custom-permission members.
		DynamicObjectCollection bosUserRole = new DynamicObjectCollection();

		// 保存补偿数据map
		Map<String, Object> bosPrePareData4CustomDisable = new HashMap<>(16);
		// Passed to rollBack4Modify as an empty map, so its "bosOriginalData" lookup there falls
		// back to an empty collection.
		Map<String, Object> bosPrePareData4CustomEnable = new HashMap<>(16);

		boolean fail = commonSaveRole(formView, roleId, false, bosUserRole, bosPrePareData4CustomDisable);
		if (fail) {
			// Reverses the function-permission diff, deletes the perm_userrole rows saved in this
			// attempt, re-saves the recorded originals and restores perm_role base info from the
			// page cache.
			rollBack4Modify(roleId, formView, processInfo, bosPrePareData4CustomDisable, bosPrePareData4CustomEnable);
			return false;
		}

		formView.showSuccessNotification(ResManager.loadKDString("保存成功", "SaveRoleServiceHelper_1", "hrmp-hrcs-business"));

		RoleServiceHelper.releaseLock(formView);

		return true;
	}

	/**
	 * Copies the current function-permission list and data-permission map into the "original"
	 * slots. The next save then diffs against what was just saved rather than against the state
	 * the page was opened with.
	 */
	public static void updatePermCache(IFormView formView){
		PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
		permPageCacheUtil.setOriginalFuncPermDataList(permPageCacheUtil.getFuncPermDataList());
		permPageCacheUtil.setOriginalDataPerm(permPageCacheUtil.getDataPermMap());
	}

	/**
	 * Returns true on failure and false on success. The order is fixed. Function permissions are
	 * saved first. The data-rule check runs next. For modify only, custom members' perm_userrole
	 * rows tied to removed bucafuncs are then deleted, and the role base info and regenerated
	 * member rows are saved in their own transaction. Finally the HR-side data is written. Each
	 * failing step returns early, so later steps never run after an earlier failure.
	 */
	private static boolean commonSaveRole(IFormView formView, String roleId, boolean isNew,
	                                      DynamicObjectCollection bosUserRole4rollBack, Map<String, Object> bosPrePareData4CustomDisable) {

		// 1、保存功能权限 : 权限服务，新增添加 - 修改移除
		if (!saveFuncPerm(roleId, formView, isNew)) {
			formView.showTipNotification(ResManager.loadKDString("功能权限保存失败", "SaveRoleServiceHelper_2", "hrmp-hrcs-business"));
			return true;
		}
		// 2、校验数据规则,基础资料范围
		if (checkDataRule(formView)) {
			return true;
		}
		// 3、保存当前账套的权限数据（bos和hr）
		boolean fail = false;

		// 保存补偿数据map
		HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper(ENTITY_HBSS_USERROLE);
		Map<String, Object> hrPrePareData4CustomDis = new HashMap<>(16);
		// Empty defaults. While they stay empty, the length and emptiness checks in the last block
		// skip the matching HR delete and replace.
		QFilter[] delMemberHrBuFilters = new QFilter[0];
		Object[] bosUserRoleArr = new Object[0];

		// 先处理bos数据权限ca方案、ca功能的删除
		// 处理删除
		Set<Long> delBuCaFuncSet = new HashSet<>(16);
		// 缓存中功能-业务单元map
		PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
		// Keys of this map are bucafunc ids as strings, the same ids stored in
		// hrcs_rolebucafunc.hrbucafunc.
		Map<String, RoleDataPermModel> permDataMap = pageCacheUtil.getDataPermMap();
		// 更新或新建的bucafunc id集合
		if (!isNew) {
			// Converted to Long so the set can be compared with the Long values read from
			// hrcs_rolebucafunc.
			Set<Long> hrBuCaFuncSet = permDataMap.keySet().stream()
					.map(Long::valueOf).collect(Collectors.toSet());
			HRBaseServiceHelper userRoleRelatHelper =
					new HRBaseServiceHelper(ENTITY_HRCS_USERROLE_RELAT);
			HRBaseServiceHelper rolebucafuncHelper =
					new HRBaseServiceHelper("hrcs_rolebucafunc");

			// The role's bucafunc links as they stood after the previous save.
			DynamicObject[] rolebucafuncArr = rolebucafuncHelper.query("hrbucafunc",
					new QFilter[]{new QFilter("role", QCP.equals, roleId)});
			Set<Long> orginalHrBuCaFuncSet = Arrays.stream(rolebucafuncArr)
					.map(item -> item.getLong("hrbucafunc")).collect(Collectors.toSet());

			// 求出通过该操作在页面上提交之前被删除的业务单元和ca功能id
			Sets.SetView<Long> delHrBuCaFuncView =
					Sets.difference(orginalHrBuCaFuncSet, hrBuCaFuncSet);
			// Example: stored {1, 2, 3} and page {2, 3, 4} give a delete set of {1}. The added id
			// 4 is not handled here.
			delHrBuCaFuncView.copyInto(delBuCaFuncSet);

			Set<String> userRolePfidSet = new HashSet<>(16);
			// Only members with customenable "1" keep their own rows per bucafunc that must be
			// pruned here. Members with customenable "0" are rebuilt wholesale by
			// buildBosRoleMemberData.
			if (!CollectionUtils.isEmpty(delBuCaFuncSet)) {

				// 查询自定义权限的用户角色关系
				DynamicObject[] userRoleRelat = userRoleRelatHelper.query(
						new QFilter[]{new QFilter("role", QCP.equals, roleId),
								new QFilter("customenable", QCP.equals, "1")});

				if (userRoleRelat != null && userRoleRelat.length > 0) {
					Set<Long> userRoleRelatIdSet = Arrays.stream(userRoleRelat)
							.map(item -> item.getLong("id")).collect(Collectors.toSet());
					// 查询出会被删除的权限数据
					DynamicObject[] hrUserRole = userRoleHelper.query(USERROLEPF,
							new QFilter[]{new QFilter(USERROLEREALT, QCP.in, userRoleRelatIdSet),
									new QFilter("bucafunc", QCP.in, delBuCaFuncSet)});
					// userrolepf.id links each hrcs_userrole row to its perm_userrole row, so
					// these ids identify the permission-service rows to delete.
					userRolePfidSet =
							Arrays.stream(hrUserRole).map(item -> item.getString("userrolepf.id"))
									.collect(Collectors.toSet());

					// 查询将被删除的bos用户角色
					HRBaseServiceHelper userRolePfHelper = new HRBaseServiceHelper(PERM_USERROLE);
					DynamicObject[] bosUserRole = userRolePfHelper.query(
							"user,org,role,includesuborg,source,bizroleid,dimtype,starttime,endtime",
							new QFilter[]{new QFilter("id", QCP.in, userRolePfidSet)});

					// The originals are recorded under "bosOriginalData" before deletion so that
					// rollBack4Modify can save them back if a later step fails.
					if (Objects.nonNull(bosUserRole) && bosUserRole.length > 0) {
						// bos和hr两个表的删除属于补偿型事务
						bosUserRole4rollBack.addAll(Arrays.stream(bosUserRole).collect(Collectors.toList()));
						bosPrePareData4CustomDisable.put("bosOriginalData", bosUserRole);

						// hr的删除是否成功取决于bos那边更新成功
						delMemberHrBuFilters = new QFilter[]{
								new QFilter("bucafunc", QCP.in, delBuCaFuncSet),
								new QFilter(USERROLEREALT, QCP.in, userRoleRelatIdSet)};

						// 3.1、bos权限业务处理
						TXHandle txSysHandle = TX.required();
						try {
							userRolePfHelper.deleteByFilter(
									new QFilter[]{new QFilter("id", QCP.in, userRolePfidSet)});
						} catch (Exception ex) {
							txSysHandle.markRollback();
							LOGGER.info("delete perm_userrole fail : {}", ex.getMessage());
							fail = true;
						} finally {
							if (txSysHandle != null) {
								txSysHandle.close();
							}
						}

						if (fail) {
							return true;
						}
					}
				}
			}

			//1.2、保存bos关联数据
			buildBosRoleMemberData(roleId, permDataMap, hrPrePareData4CustomDis, bosPrePareData4CustomDisable);
			// Null when buildBosRoleMemberData returned early. In that case userRoleRelat defaults
			// to an empty array, so the filter is never used.
			QFilter[] bosDelFilters = (QFilter[]) bosPrePareData4CustomDisable.get("bosDelFilters");
			DynamicObjectCollection bosCurrentData = (DynamicObjectCollection) bosPrePareData4CustomDisable.getOrDefault("bosCurrentData",
					new DynamicObjectCollection());
			DynamicObject[] userRoleRelat = (DynamicObject[]) bosPrePareData4CustomDisable.getOrDefault("userRoleRelat",
					new DynamicObject[0]);

			// 保存补偿型数据
			TXHandle tx = TX.requiresNew();
			try {
				// Writes the new name, type, group, remark, modifier and time to perm_role.
				// rollBack4Modify later restores these from the page cache's original values.
				saveRoleBaseInfo(roleId, formView, false);
				if (!CollectionUtils.isEmpty(userRolePfidSet)) {
					PERM_USERROLE_HELPER
							.deleteByFilter(new QFilter[]{new QFilter("id", QCP.in, userRolePfidSet)});
				}

				if (!ObjectUtils.isEmpty(userRoleRelat)) {
					// 使用该操作删除前查出的关联关系是为了防止在该操作提交前创建的用户角色关联关系被删掉
					PERM_USERROLE_HELPER.deleteByFilter(bosDelFilters);
				}

				if (!CollectionUtils.isEmpty(bosCurrentData)) {
					// The saved array is kept because the final block replaces the HR user roles
					// only when this save returned rows.
					bosUserRoleArr = PERM_USERROLE_HELPER.save(bosCurrentData);
				}
				// 以下代码专门为解决保存角色时 本来是系统体系角色 但修改为分配的用户体系时无法清除历史用户角色用的权限数据
				if (!isNew) {
					HRBaseServiceHelper roleServiceHelper = new HRBaseServiceHelper("hrcs_role");
					DynamicObject roleDynamicObject = roleServiceHelper.queryOne(roleId);
					String property = (String) formView.getModel().getValue("roleproperty");
					String propertyInDy = roleDynamicObject.getString("property");
					// Runs when the stored property is "1" and the form now says "0". All members
					// are rebuilt as non-custom rows. A false result throws, so this whole
					// transaction rolls back, and the global permission cache is cleared only on
					// success.
					if (HRStringUtils.equals(propertyInDy, "1") && HRStringUtils.equals(property, "0")) {
						if (!setRoleMemberDataProp(roleId, formView)) {
							throw new KDBizException("Update role member data failed");
						}
						CacheMrg.clearAllCache();
					}
				}

			} catch (Exception ex) {
				LOGGER.error("save userRole or relation fail.{}", ex.getMessage());
				tx.markRollback();
				fail = true;
			} finally {
				if (tx != null) {
					tx.close();
				}
			}
			if (fail) {
				return true;
			}
		}

		// 2、更新或保存角色权限数据 bos和hr

		// 是否保存失败 在catch异常的时候设置为true
		TXHandle txHandle = TX.required();
		try {
			if (!isNew) {
				// 2.1、删除HR的perm数据
				if (delMemberHrBuFilters.length > 0) {
					userRoleHelper.deleteByFilter(delMemberHrBuFilters);
				}

				QFilter[] hrDelFilters =
						(QFilter[]) hrPrePareData4CustomDis.get("hrDelFilters");
				DynamicObjectCollection userRoles = (DynamicObjectCollection) hrPrePareData4CustomDis.get(
						"hrCurrentData");
				// 2.2、保存HR的perm数据
				if (!ObjectUtils.isEmpty(bosUserRoleArr) && !CollectionUtils.isEmpty(userRoles)) {
					USER_ROLE_HELPER.deleteByFilter(hrDelFilters);
					USER_ROLE_HELPER.save(userRoles);
				}
			}
			// Runs for both new and modified roles, inside the same transaction as the deletes
			// above.
			saveHrRoleData(roleId, formView, isNew);
		} catch (Exception ex) {
			txHandle.markRollback();
			formView.showTipNotification(
					ResManager.loadKDString("数据保存失败", "SaveRoleServiceHelper_3", "hrmp-hrcs-business"));
			LOGGER.info("save hrdata of permrole fail : {}", ex.getMessage());
			LOGGER.error(ex);
			fail = true;
		} finally {
			if (txHandle != null) {
				txHandle.close();
			}
		}

		return fail;
	}

	/**
	 * Adds a value to the set under a key, creating the set on first use. The linked set keeps
	 * first-seen order and drops duplicates, so each entity name appears once per tip.
	 */
	private static void putToSetOfMap(Map<String, Set<String>> map, String mapKey, String listValue) {
		Set<String> list = map.get(mapKey);
		if (list == null) {
			list = Sets.newLinkedHashSetWithExpectedSize(16);
			map.put(mapKey, list);
		}
		list.add(listValue);
	}

	// 检查数据规则
	public static boolean checkDataRule(IFormView formView) {
		// key: buCafunc value:entityNum
		Map<String, Set<String>> tipMap = Maps.newLinkedHashMapWithExpectedSize(16);
		// Checks every bucafunc, then every app entity, then every rule entry. A data-rule entry
		// is incomplete when it has no perm items or no rule id; a basic-data entry is incomplete
		// when it has no rule id. "emptyFlag" keys are placeholders and are skipped. Incomplete
		// entity names are grouped under the bucafunc's display name. Example: two incomplete
		// entities under one bucafunc give a single tip listing both names, quoted and joined by
		// the localized separator. The method returns true when any tip was shown.
		PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
		Map<String, RoleDataPermModel> permDataMap = pageCacheUtil.getDataPermMap();
		// buCafunc id -> functionEntityRelation id:name
		Map<String, Map<String, Object>> allHrBuCaMap = pageCacheUtil.getAllHrBuCaMap();

		String leftQuotationMark = ResManager.loadKDString("“", "RoleServiceHelper_15", "hrmp-hrcs-business");
		String rightQuotationMark = ResManager.loadKDString("”", "RoleServiceHelper_16", "hrmp-hrcs-business");
		permDataMap.forEach((buCaFun, roleDataPermModel) -> {
			Map<String, RoleDataRuleMainModel> appEntity2DataRules = roleDataPermModel.getAppEntity2DataRules();
			appEntity2DataRules.forEach((entity, roleDataRuleMainModel) -> {
				// 数据权限
				Map<String, RoleDataRuleEntryModel> dataRuleMap = roleDataRuleMainModel.getDataRuleMap();
				// 基础资料权限
				Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = roleDataRuleMainModel.getBdDataRuleMap();
				dataRuleMap.forEach((key, roleDataRuleEntryModel) -> {
					if ("emptyFlag".equals(key)) {
						return;
					}
					List<String> permItem = roleDataRuleEntryModel.getPermItem();
					String dataRuleId = roleDataRuleEntryModel.getDataRuleId();
					if (CollectionUtils.isEmpty(permItem) || HRStringUtils.isEmpty(dataRuleId)) {
						// Assumes every bucafunc key in the data-permission map also has an entry
						// with a "name" in the cached bucafunc map.
						String bucaFuncName = (String) allHrBuCaMap.get(buCaFun).get("name");
						String entityName = EntityMetadataCache
								.getDataEntityType(roleDataRuleEntryModel.getBusinessObject()).getDisplayName()
								.getLocaleValue();
						putToSetOfMap(tipMap, bucaFuncName, leftQuotationMark + entityName + rightQuotationMark);
					}
				});
				bdDataRuleMap.forEach((key, roleBdDataRuleEntryModel) -> {
					if ("emptyFlag".equals(key)) {
						return;
					}
					String dataRuleId = roleBdDataRuleEntryModel.getDataRuleId();
					if (HRStringUtils.isEmpty(dataRuleId)) {
						String bucaFuncName = (String) allHrBuCaMap.get(buCaFun).get("name");
						String entityName = EntityMetadataCache
								.getDataEntityType(roleBdDataRuleEntryModel.getBusinessObject()).getDisplayName()
								.getLocaleValue();
						putToSetOfMap(tipMap, bucaFuncName, leftQuotationMark + entityName + rightQuotationMark);
					}
				});

			});
		});
		if (!CollectionUtils.isEmpty(tipMap)) {
			String entityNameSplitter = ResManager.loadKDString("、", "RoleServiceHelper_14", "hrmp-hrcs-business");
			for (Entry<String, Set<String>> entry : tipMap.entrySet()) {
				String entityNames = Joiner.on(entityNameSplitter).skipNulls().join(entry.getValue());
				String message = String.format(Locale.ROOT, ResManager
						.loadKDString("%1$s下%2$s的数据规则或基础资料范围未完整配置，请检查", "RoleServiceHelper_13", "hrmp-hrcs-business"),
						entry.getKey(), entityNames);
				formView.showTipNotification(message);
			}
			// One tip is shown per bucafunc name before returning, so the user sees every
			// incomplete group at once.
			return true;
		}
		return false;
	}

	// 新建角色保存失败时停用并删除已创建的bos角色
	private static void rollbackBosData4New(RoleInfo roleInfo, StringBuilder processInfo) {
		// The role is first saved as disabled through the "save" operation on perm_role, and only
		// then deleted through the permission service.
		roleInfo.setEnable(false);
		HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper("perm_role");
		DynamicObject bosRole = bosRoleHelper.queryOne(roleInfo.getId());
		bosRole.set("enable", "0");
		OperationServiceHelper.executeOperate("save", "perm_role", new DynamicObject[]{bosRole},
				OperateOption.create());
		PermissionServiceHelper.deleteRole(roleInfo, processInfo);
	}


	/**
	 * 保存角色基础信息
	 *
	 * @param roleId   角色id
	 * @param formView 服务页面
	 * @param revert   true代表回滚，否则为正常操作
	 */
	@SuppressWarnings("unchecked")
	private static void saveRoleBaseInfo(String roleId, IFormView formView, boolean revert) {
		// The page cache holds "roleInfo" as JSON. Keys prefixed "original" hold the values loaded
		// when the page opened, and the modify time is stored as epoch milliseconds in string
		// form. With revert true those originals are written back; otherwise the current user, the
		// current time and the form values are written.
		Map<String, String> roleInfo =
				SerializationUtils.fromJsonString(formView.getPageCache().get("roleInfo"), Map.class);
		Object roleModifier;
		Date roleModifyDate;
		Object createAdminGrp;
		Object roleName;
		Object roleType;
		Object roleGroup;
		Object roleRemark;
		if (revert) {
			roleModifier = roleInfo.get("originalRoleModifier");
			// Long.parseLong throws if the cached time is missing. rollBack4Modify catches this
			// and only logs it.
			roleModifyDate = Date.from(Instant.ofEpochMilli(Long.parseLong(roleInfo.get("originalRoleModifyTime"))));
			createAdminGrp = roleInfo.get("createadmingrp");
			roleName = roleInfo.get("originalRoleName");
			roleType = roleInfo.get("originalRoleType");
			roleGroup = roleInfo.get("originalRoleGroup");
			roleRemark = roleInfo.get("originalRoleRemark");
		} else {
			roleModifier = RequestContext.get().getCurrUserId();
			roleModifyDate = TimeServiceHelper.now();
			roleName = formView.getModel().getValue("rolename");
			roleType = formView.getModel().getValue("roletype");
			roleGroup = formView.getModel().getValue("rolegroup");
			roleRemark = formView.getModel().getValue("roleremark");
			createAdminGrp = formView.getModel().getValue("createadmingrp");
		}

		HRBaseServiceHelper bosRoleHelp = new HRBaseServiceHelper("perm_role");

		DynamicObject dObj = bosRoleHelp.queryOne(roleId);

		dObj.set("modifier", roleModifier);
		dObj.set("modifytime", roleModifyDate);
		dObj.set("name", roleName);
		dObj.set("roletype", roleType);
		dObj.set("group", roleGroup);
		dObj.set("remark", roleRemark);
		// 默认角色权限对所有组织生效
		dObj.set("usescope", "0");
		dObj.set("createadmingrp", createAdminGrp);

		bosRoleHelp.saveOne(dObj);
	}

	/**
	 * Writes the hrcs side in a fixed order: base info, optional use scope, org rows, bucafunc
	 * links, dimensions, data rules, field permissions. Each part is a delete-and-insert for the
	 * role, and all parts run inside commonSaveRole's final transaction.
	 */
	private static void saveHrRoleData(String roleId, IFormView formView, boolean isNew) {

		saveHrBaseRoleInfo(roleId, formView, isNew);
		String needValidateUseScope = formView.getPageCache().get("needValidateUseScope");
		// Scope rows are rewritten for new roles, or when the page cache flag
		// "needValidateUseScope" is "true". Otherwise the stored open and assign scope rows are
		// left untouched.
		if (isNew || HRStringUtils.equals("true", needValidateUseScope)) {
			saveRoleUseScope(roleId, formView, isNew);
		}
		// 保存角色-业务单元数据
		PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
		Map<String, RoleDataPermModel> permDataMap = pageCacheUtil.getDataPermMap();
		// Called before saveDimData, which can add empty models to this same map through
		// computeIfAbsent.
		saveHrBu(roleId, permDataMap);

		// 保存角色-业务单元-功能数据
		saveHrBuFunc(roleId, pageCacheUtil);

		// 保存角色维度数据
		saveDimData(roleId, permDataMap, pageCacheUtil, isNew);

		// 保存角色数据规则
		saveRoleDataRule(roleId, permDataMap);

		Map<String, UserRoleFieldPermInfo> fieldPermData = pageCacheUtil.getFieldPermData();
		saveRoleFieldPerm(roleId, fieldPermData);
	}

	/**
	 * On modify, both scope tables are cleared first, even when the new scope is "0". Scope "0"
	 * stores nothing. Scope "2" stores one hrcs_roleopenscope row per "entryentity" row that has
	 * an admin group. Any other value stores one hrcs_roleassignscope row per "assignentryentity"
	 * row, including ismodifiable.
	 */
	private static void saveRoleUseScope(String roleId, IFormView formView, boolean isNew) {
		DynamicObject dataEntity = formView.getModel().getDataEntity(true);
		String useScope = dataEntity.getString("usescope");
		HRBaseServiceHelper openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
		HRBaseServiceHelper assignServiceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
		if (!isNew) {
			// 修改时先删除可授权和可授权管理组织
			openServiceHelper.deleteByFilter(new QFilter[]{new QFilter("roleid", QCP.equals, roleId)});
			// The assign-scope table is filtered through "roleid.id", while the open-scope table
			// uses "roleid" directly.
			assignServiceHelper.deleteByFilter(new QFilter[]{new QFilter("roleid.id", QCP.equals, roleId)});
		}
		if (HRStringUtils.equals("0", useScope)) {
			return;
		}
		if (HRStringUtils.equals("2", useScope)) {
			DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
			// Rows with an empty admin group are dropped, so the arrays hold only filled rows.
			List<DynamicObject> rows = collection.stream().filter(it -> it.getDynamicObject("admingroup") != null)
					.collect(Collectors.toList());
			DynamicObject[] toSaveRows = new DynamicObject[rows.size()];
			for (int index = 0; index < rows.size(); index++) {
				DynamicObject dy = rows.get(index);
				DynamicObject temp = openServiceHelper.generateEmptyDynamicObject();
				temp.set("roleid", roleId);
				temp.set("admingroup", dy.getLong("admingroup.id"));
				toSaveRows[index] = temp;
			}
			openServiceHelper.save(toSaveRows);
		} else {
			DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("assignentryentity");
			List<DynamicObject> rows = collection.stream().filter(it -> it.getDynamicObject("admingroup1") != null)
					.collect(Collectors.toList());
			DynamicObject[] toSaveRows = new DynamicObject[rows.size()];
			for (int index = 0; index < rows.size(); index++) {
				DynamicObject dy = rows.get(index);
				DynamicObject temp = assignServiceHelper.generateEmptyDynamicObject();
				temp.set("roleid", roleId);
				temp.set("admingroup", dy.getLong("admingroup1.id"));
				temp.set("ismodifiable", dy.getString("ismodifiable"));
				toSaveRows[index] = temp;
			}
			assignServiceHelper.save(toSaveRows);
		}
	}

	/**
	 *  对删除的数据规则进行处理
	 * @param permPageCacheUtil 缓存工具类
	 * @param hrCustomEnableUserRoleRelats 自定义权限的用户角色关系
	 */
	private static void handleMemberDataRule(PermPageCacheUtil permPageCacheUtil,
											 DynamicObjectCollection hrCustomEnableUserRoleRelats) {
		// Finds function-permission items present originally but not now, and keys them by appId
		// and entityNumber concatenated. It then deletes every hrcs_userdatarule row of the given
		// custom members whose app plus entitytype matches one of those keys. Example: removing an
		// item of app "a1" on entity "e1" deletes those members' data rules stored for "a1" and
		// "e1".
		Set<Map<String, String>> originalFuncPermDataSet =
				new HashSet<>(permPageCacheUtil.getOriginalFuncPermDataList());
		Set<Map<String, String>> curFuncPermDataSet =
				new HashSet<>(permPageCacheUtil.getFuncPermDataList());
		Sets.SetView<Map<String, String>> delPermItemView =
				Sets.difference(originalFuncPermDataSet, curFuncPermDataSet);
		// No removed items means no member data rule has to go.
		if (delPermItemView.size() == 0) {
			return;
		}
		Set<Map<String, String>> delPermItem = Sets.newHashSetWithExpectedSize(delPermItemView.size());
		delPermItemView.copyInto(delPermItem);
		Set<String> appEntitySet = delPermItem.stream()
				.map(item -> item.get("appId") + item.get("entityNumber"))
				.collect(Collectors.toSet());
		Set<Long> userRoleRelatIds = hrCustomEnableUserRoleRelats.stream()
				.map(item -> item.getLong("id")).collect(Collectors.toSet());
		DynamicObject[] userDataRules =
				HR_USER_DATARRLE_HELPER.queryOriginalArray("id,app,entitytype",
						new QFilter[]{new QFilter("userrolerelate", QCP.in, userRoleRelatIds)});
		List<Long> userDataRuleIds = new ArrayList<>(16);
		for(DynamicObject userDataRule: userDataRules) {
			String key = userDataRule.getString("app") + userDataRule.getString("entitytype");
			if (appEntitySet.contains(key)) {
				userDataRuleIds.add(userDataRule.getLong("id"));
			}
		}
		if (!CollectionUtils.isEmpty(userDataRuleIds)) {
			HR_USER_DATARRLE_HELPER.delete(userDataRuleIds.toArray(new Long[0]));
		}
	}

	/**
	 * 保存角色-业务单元-功能关系
	 *
	 * @param roleId          角色ID
	 * @param pageCacheUtil   页面缓存工具类
	 */
	private static void saveHrBuFunc(String roleId, PermPageCacheUtil pageCacheUtil) {
		// Replaces the role's bucafunc links with the assigned set from the page cache. With an
		// empty set the role ends up with no rows.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolebucafunc");
		Set<String> assignedHrBuCaSet = pageCacheUtil.getAssignedHrBuCaSet();
		DynamicObjectCollection coll = new DynamicObjectCollection();
		assignedHrBuCaSet.forEach(hrBuCaFuncId -> {
			DynamicObject buCaFuncObj = helper.generateEmptyDynamicObject();
			buCaFuncObj.set("role", roleId);
			buCaFuncObj.set(HRBUCAFUNC, hrBuCaFuncId);
			coll.add(buCaFuncObj);
		});
		helper.deleteByFilter(new QFilter[]{new QFilter("role", QCP.equals, roleId)});
		if (!CollectionUtils.isEmpty(coll)) {
			helper.save(coll);
		}
	}

	/**
	 * 保存角色数据权限-维度数据
	 *
	 * @param roleId            角色ID
	 * @param permDataMap       角色数据权限
	 * @param permPageCacheUtil 页面缓存工具类
	 * @param isNew 是否为新建角色
	 */
	private static void saveDimData(String roleId, Map<String, RoleDataPermModel> permDataMap, PermPageCacheUtil permPageCacheUtil, boolean isNew) {
		// 1、先保存维度组合数据
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimgrp");
		QFilter[] delFilters = new QFilter[]{new QFilter("role", QCP.equals, roleId)};

		DynamicObjectCollection dimGrpCollection = new DynamicObjectCollection();
		// When the page sets the "do not save" flag, the existing dimension groups are still
		// deleted and none are written.
		if (!permPageCacheUtil.getDoNotSaveDimGrp()) {
			buildDimGrpData(roleId, permDataMap, helper, dimGrpCollection);
		}
		helper.deleteByFilter(delFilters);
		if (!CollectionUtils.isEmpty(dimGrpCollection)) {
			helper.save(dimGrpCollection);
		}

		// 2、计算出所有需要引用的维度
		List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
		// With no function permissions it returns before the role's hrcs_roledimension rows are
		// deleted, so those rows stay as they were.
		if (CollectionUtils.isEmpty(funcPermDataList)) {
			return;
		}
		List<String> entityList = funcPermDataList.stream().map(item -> item.get("entityNumber")).collect(Collectors.toList());
		QFilter[] filters = new QFilter[]{new QFilter(ENTITYTYPE, QCP.in, entityList)};
		HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
		DynamicObject[] dims = entityCtrlHelper.query(
				"entitytype,entryentity.propkey,entryentity.dimension,entryentity.ismust,bizapp",
				filters);
		// key -> dimid#buCaFuncId; value -> appId#entityType#propKey
		Map<String, Set<String>> entityCtrlMap = Maps.newHashMapWithExpectedSize(16);
		// 因为可能是特殊的角色类型，用户无权分配某些应用、实体上的维度，所以分配的维度还需要处理用户分配的权限
		// 用户分配的维度 key -> dimId#buCaFuncId
		Map<String, Map<String, String>> assignedDim = permPageCacheUtil.getAssignedDim();
		// 用户分配的菜单 key -> entityType; value -> appId -> buCaFuncId
		Map<String, Map<String, String>> assignedEntityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap();
		DynamicObjectCollection collection = new DynamicObjectCollection();
		// Each hrcs_entityctrl row lists the dimensions of one entity type. Entries that are
		// disabled, not row-authorized, on an unassigned entity or without a property key are
		// skipped.
		for (DynamicObject dimObj : dims) {
			String entityType = dimObj.getString("entitytype.id");
			DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
			dimensionColl.forEach(dimensionItem -> {
				if (checkDimDisable(dimensionItem)) {
					return;
				}
				DynamicObject dimension = dimensionItem.getDynamicObject("dimension");
				String propKey = dimensionItem.getString("propkey");
				Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityType);
				if (CollectionUtils.isEmpty(appBuMap) || HRStringUtils.isEmpty(propKey)) {
					// 用户未分配此实体或维度未配置属性，直接跳过
					return;
				}
				// Example: dimension 10 on entity e, property p, assigned in app a under bucafunc
				// 55 gives key "10#55" with value "a#e#p". Several apps or properties under the
				// same pair collect in one set.
				appBuMap.forEach((appId, buCaFuncId) -> {
					String dimBuCaKey = dimension.getString("id") + "#" + buCaFuncId;
					String appEntityProp = appId + "#" + entityType + "#" + propKey;
					Set<String> appEntityPropSet = entityCtrlMap.get(dimBuCaKey);
					if (CollectionUtils.isEmpty(appEntityPropSet)) {
						appEntityPropSet = Sets.newHashSetWithExpectedSize(16);
					}
					appEntityPropSet.add(appEntityProp);
					entityCtrlMap.put(dimBuCaKey, appEntityPropSet);
				});
			});
		}

		// 当前角色的维度集合 dimId#buCaFuncId，用于和原维度数据对比
		Set<String> currentRoleDimSet = new HashSet<>(16);
		// 3、保存、对比和删除本次多余的数据
		entityCtrlMap.forEach((key, valueSet) -> {
			// Splitting on "#" assumes the ids themselves contain no "#".
			String[] keyArray = key.split("#");
			String dimId = keyArray[0];
			String buCaFuncId = keyArray[1];
			// A pair is kept only when the user was assigned that dimension under that exact
			// bucafunc. Both checks skip pairs the current user may not grant.
			if (assignedDim.get(dimId + "#" + buCaFuncId) == null) {
				// 当前角色中有此维度 但用户无此权限
				return;
			}
			if (!buCaFuncId.equals(assignedDim.get(dimId + "#" + buCaFuncId).get("buCaFuncId"))) {
				// 当前角色所在应用中有此维度 但用户无此权限
				return;
			}
			String hrBuCaId = keyArray[1];
			DynamicObject dynamicObject = ROLE_DIM_HELPER.generateEmptyDynamicObject();
			dynamicObject.set("role", roleId);
			dynamicObject.set("dimension", dimId);
			dynamicObject.set("bucafunc", hrBuCaId);
			currentRoleDimSet.add(dimId + "#" + hrBuCaId);
			// Creates an empty model for a missing bucafunc just to read its disabled-dimension
			// map. The new model stays in the page-cache map passed in.
			RoleDataPermModel roleDataPermModel =
					permDataMap.computeIfAbsent(hrBuCaId, tempKey -> new RoleDataPermModel());
			Map<String, Set<String>> roleDimRelatDisableMap = roleDataPermModel.getRoleDimRelatDisableMap();
			DynamicObjectCollection entryCollection =
					ROLE_DIM_HELPER.generateEmptyEntryCollection(dynamicObject, "entry");
			// 保存维度关联的应用、实体、属性
			valueSet.forEach(appEntityProp -> {
				DynamicObject entry = ROLE_DIM_HELPER.generateEmptyEntryDynamicObject("entry");
				String[] array = appEntityProp.split("#");
				entry.set("app", array[0]);
				entry.set(ENTITYTYPE, array[1]);
				entry.set("propkey", array[2]);
				// 禁用标识
				Set<String> disableEntitySet = roleDimRelatDisableMap.getOrDefault(dimId, new HashSet<>(16));
				// The disabled marker is app, entity and property concatenated without separators.
				// A match stores enable "0", anything else "1".
				entry.set("enable", disableEntitySet.contains(array[0] + array[1] + array[2]) ? "0" : "1");
				entryCollection.add(entry);
			});
			collection.add(dynamicObject);
		});
		// 如果是修改需要清除多余的用户维度数据(根据角色原维度和新维度数据得出需要修改和删除的维度数据)
		// 获取当前角色原维度数据
		if (!isNew) {
			// The old dimensions must be read before the delete below. handleMemberDimGrp compares
			// them with the new set to find what was added or removed.
			DynamicObjectCollection originalRoleDimColl =
					ROLE_DIM_HELPER.queryOriginalCollection(
							"dimension,bucafunc",
							new QFilter[]{new QFilter("role", QCP.equals, roleId)});
			DynamicObjectCollection hrCustomEnableUserRoleRelats = RELATION_HELPER
					.queryOriginalCollection("id", new QFilter[]{
							new QFilter("role", QCP.equals, roleId),
							new QFilter(FIELD_CUSTOM_ENABLE, QCP.equals, "1")});
			if (!CollectionUtils.isEmpty(hrCustomEnableUserRoleRelats)) {
				// 处理分配成员单独维度值的数据
				handleMemberDimGrp(permPageCacheUtil, currentRoleDimSet, originalRoleDimColl,
						hrCustomEnableUserRoleRelats);
				// 处理分配成员数据权限
				handleMemberDataRule(permPageCacheUtil, hrCustomEnableUserRoleRelats);
			}
		}
		// Full replacement: all existing role dimension rows go, and then the rows built above are
		// saved.
		ROLE_DIM_HELPER.deleteByFilter(delFilters);
		if (!CollectionUtils.isEmpty(collection)) {
			ROLE_DIM_HELPER.save(collection);
		}
	}

	/**
	 * 根据角色维度的增删同步更新分配成员的维度数据
	 * @param permPageCacheUtil            页面缓存工具类
	 * @param currentRoleDimSet            当前角色维度集合 dimId#buCaFuncId
	 * @param originalRoleDimColl          原角色维度数据
	 * @param hrCustomEnableUserRoleRelats 自定义权限的用户角色关系
	 */
	private static void handleMemberDimGrp(PermPageCacheUtil permPageCacheUtil,
			Set<String> currentRoleDimSet, DynamicObjectCollection originalRoleDimColl,
			DynamicObjectCollection hrCustomEnableUserRoleRelats) {
		// Syncs custom members' hrcs_userroledimgrp rows with the role's dimension change.
		// Dimensions removed from a bucafunc are dropped from each member's entry list, and a row
		// left empty is deleted. Added dimensions are appended with isall and containssub "0".
		// Bucafuncs present only in the assigned map get a fresh row per member, with one entry
		// per dimension.
		Set<String> originalRoleDimSet = originalRoleDimColl.stream()
				.map(item -> item.getString("dimension") + "#" + item.getString("bucafunc")).collect(Collectors.toSet());
		Sets.SetView<String> delDimView = Sets.difference(originalRoleDimSet, currentRoleDimSet);
		Sets.SetView<String> addDimView = Sets.difference(currentRoleDimSet, originalRoleDimSet);
		Set<String> delUserRoleDimSet = new HashSet<>(16);
		Set<String> addUserRoleDimSet = new HashSet<>(16);
		delDimView.copyInto(delUserRoleDimSet);
		addDimView.copyInto(addUserRoleDimSet);
		// 根据buCaFuncId分组 处理的删除元素
		Map<String, Set<String>> delUserRoleDimMap = new HashMap<>(16);
		Map<String, Set<String>> addUserRoleDimMap = new HashMap<>(16);
		// Example: "10#55" ends up in the map as bucafunc "55" with dimension set {"10"}.
		getDimSet(delUserRoleDimSet, delUserRoleDimMap);
		getDimSet(addUserRoleDimSet, addUserRoleDimMap);

		// 获取原本的业务单元-功能
		Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim =
				permPageCacheUtil.getOriginalHrBuCaDim();
		// 获取用户分配的业务单元-功能
		Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim =
				permPageCacheUtil.getAssignedHrBuCaDim();
		// Maps.difference compares whole values. A bucafunc present on both sides with different
		// dimension data appears in neither entriesOnlyOnLeft nor entriesOnlyOnRight.
		MapDifference<String, Map<String, Map<String, Object>>> buCaFuncDimdiff =
				Maps.difference(originalHrBuCaDim, assignedHrBuCaDim);
		// 需要删除的业务单元-功能
		Map<String, Map<String, Map<String, Object>>> delBuCaFuncDim =
				buCaFuncDimdiff.entriesOnlyOnLeft();
		Set<String> delBuCaFuncSet = delBuCaFuncDim.keySet();
		Set<Long> userRoleRelatIds = hrCustomEnableUserRoleRelats.stream().
				map(item -> item.getLong("id")).collect(Collectors.toSet());
		DynamicObject[] userRoleDims =
				USER_ROLE_DIM_GRP_HELPER
						.query("userrolerelat,bucafunc,entry,entry.dimension,entry.isall,entry.containssub",
								new QFilter[]{new QFilter("userrolerelat", QCP.in, userRoleRelatIds)});
		DynamicObjectCollection modifyUserRoleDimColl = new DynamicObjectCollection();
		// The member rows are loaded every time but changed only when at least one of the three
		// collections has content.
		if (!CollectionUtils.isEmpty(delUserRoleDimMap) || !CollectionUtils.isEmpty(delBuCaFuncSet)
				|| !CollectionUtils.isEmpty(addUserRoleDimMap)) {
			for (DynamicObject userRoleDim : userRoleDims) {
				String buCaFuncId = userRoleDim.getString("bucafunc.id");
				Set<String> dimSet = delUserRoleDimMap.get(buCaFuncId);
				if(!CollectionUtils.isEmpty(dimSet)) {
					// 需要更新的dim集合不为空
					DynamicObjectCollection dimValColl = userRoleDim.getDynamicObjectCollection("entry");
					// 移除角色中已删除的维度
					Iterator<DynamicObject> iterator = dimValColl.iterator();
					while (iterator.hasNext()) {
						DynamicObject dimVal = iterator.next();
						String dimId = dimVal.getString("dimension.id");
						if (dimSet.contains(dimId)) {
							iterator.remove();
						}
					}
					// A member row with no entries left is deleted. Unless entries are added back
					// below, it is also kept out of the save list.
					if (CollectionUtils.isEmpty(dimValColl)) {
						// 如果内容全删空了就去删除用户体系角色维度
						USER_ROLE_DIM_GRP_HELPER.deleteOne(userRoleDim);
					}
				}
				dimSet = addUserRoleDimMap.get(buCaFuncId);
				if (!CollectionUtils.isEmpty(dimSet)) {
					DynamicObjectCollection dimValColl = userRoleDim.getDynamicObjectCollection("entry");
					DynamicObjectType dynamicObjectType = dimValColl.getDynamicObjectType();
					for (String dimId: dimSet) {
						// 如果有因为分配角色新增加的用户维度数据 那么需要补充到数据库中
						DynamicObject dimValueDy = new DynamicObject(dynamicObjectType);
						dimValueDy.set("dimension", Long.valueOf(dimId));
						dimValueDy.set("isall", "0");
						dimValueDy.set("containssub", "0");
						dimValColl.add(dimValueDy);
					}
				}
				if (!CollectionUtils.isEmpty(userRoleDim.getDynamicObjectCollection("entry"))) {
					modifyUserRoleDimColl.add(userRoleDim);
				}
			}
			if (!CollectionUtils.isEmpty(modifyUserRoleDimColl)) {
				USER_ROLE_DIM_GRP_HELPER.save(modifyUserRoleDimColl);
			}
		}

		// 角色新增的业务单元-功能，为每个分配成员补充对应的维度数据
		DynamicObjectCollection addUserRoleDimColl = new DynamicObjectCollection();
		Map<String, Map<String, Map<String, Object>>> addBuCaFuncDim = buCaFuncDimdiff.entriesOnlyOnRight();
		if(!CollectionUtils.isEmpty(addBuCaFuncDim)) {
			// Builds every member × added bucafunc combination. Example: 3 members and 2 added
			// bucafuncs give 6 new rows.
			userRoleRelatIds.forEach(userRoleRelatId ->
					addBuCaFuncDim.forEach((buCaFuncId, dimInfoMap) -> {
				DynamicObject userRoleDimObject = USER_ROLE_DIM_GRP_HELPER.generateEmptyDynamicObject();
				userRoleDimObject.set("userrolerelat", userRoleRelatId);
				userRoleDimObject.set("bucafunc", Long.valueOf(buCaFuncId));
				DynamicObjectCollection entryColl = userRoleDimObject.getDynamicObjectCollection("entry");
				Set<String> dimInfo = dimInfoMap.keySet();
				for (String dimId : dimInfo) {
					DynamicObject dimValEntry =
							USER_ROLE_DIM_GRP_HELPER.generateEmptyEntryDynamicObject("entry");
					dimValEntry.set("dimension", Long.valueOf(dimId));
					entryColl.add(dimValEntry);
				}
				addUserRoleDimColl.add(userRoleDimObject);
			}));

			if (!CollectionUtils.isEmpty(addUserRoleDimColl)) {
				USER_ROLE_DIM_GRP_HELPER.save(addUserRoleDimColl);
			}
		}
	}

	/**
	 * Splits each "dimId#bucafuncId" at the first "#" and groups the dimension ids under their
	 * bucafunc id in the given map.
	 */
	private static void getDimSet(Set<String> delUserRoleDimSet, Map<String, Set<String>> delUserRoleDimMap) {
		delUserRoleDimSet.forEach(item -> {
			String buCaFuncId = item.substring(item.indexOf("#") + 1);
			Set<String> orDefault =
					delUserRoleDimMap.computeIfAbsent(buCaFuncId, k -> new HashSet<>(16));
			orDefault.add(item.substring(0, item.indexOf("#")));
		});
	}

	/**
	 * 检查维度是否被禁用
	 *
	 * @param dimObj 实体控制中的维度行
	 * @return true : 禁用或非按行授权 false : 没禁用
	 */
	public static boolean checkDimDisable(DynamicObject dimObj) {
		// Returns true, meaning skip, when the dimension's enable flag is "0" or its auth type is
		// anything other than "row", including null.
		String authType = dimObj.getString("dimension.authtype");
		String enable = dimObj.getString("dimension.enable");
		if (HRStringUtils.equals("0", enable)) {
			return true;
		}
		// 按列授权的暂时不处理
		return !HRStringUtils.equals("row", authType);
	}

	/**
	 * 组建数据
	 *
	 * @param roleId          角色ID
	 * @param permDataMap     角色数据权限
	 * @param helper          维度分组数据辅助类
	 * @param dimGrpCollection DynamicObjectCollection
	 */
	private static void buildDimGrpData(String roleId,
										Map<String, RoleDataPermModel> permDataMap, HRBaseServiceHelper helper,
										DynamicObjectCollection dimGrpCollection) {
		// Builds one hrcs_roledimgrp object per dimension group that has dimensions, keyed by
		// role, bucafunc and the group's sequence. A group is left out entirely when any dimension
		// has no values and limit "0". Entries filled before that dimension stay on the discarded
		// object and are never saved.
		for (Entry<String, RoleDataPermModel> entry : permDataMap.entrySet()) {
			RoleDataPermModel roleDataPermModel = entry.getValue();
			String buCaFuncId = entry.getKey();
			Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
			for (Entry<String, DimGrpModel> dimGroupEntry : dimGroupMap.entrySet()) {
				DimGrpModel dimGroup = dimGroupEntry.getValue();
				TreeMap<String, DimModel> dimMap = dimGroup.getDimMap();
				if (null == dimMap || dimMap.isEmpty()) {
					continue;
				}
				DynamicObject dimGrpDynamicObject = helper.generateEmptyDynamicObject();
				DynamicObjectCollection entryColl = helper.generateEmptyEntryCollection(dimGrpDynamicObject,
						"entry");
				dimGrpDynamicObject.set("role", roleId);
				dimGrpDynamicObject.set("bucafunc", buCaFuncId);
				dimGrpDynamicObject.set("index", dimGroup.getSeq());
				boolean insertItem = true;
				for (Entry<String, DimModel> dim : dimMap.entrySet()) {
					DimModel dimModel = dim.getValue();
					if (CollectionUtils.isEmpty(dimModel.getDimValues())
							&& HRStringUtils.equals("0", dimModel.getLimit())) {
						insertItem = false;
						break;
					}
					fillDimGrpEntry(helper, entryColl, dim);
				}
				if (insertItem) {
					dimGrpCollection.add(dimGrpDynamicObject);
				}
			}
		}
	}

	/**
	 * 组建数据
	 *
	 * @param helper    维度分组实体数据辅助类
	 * @param entryColl 维度列表
	 * @param dim       当前维度
	 */
	private static void fillDimGrpEntry(HRBaseServiceHelper helper, DynamicObjectCollection entryColl,
										Entry<String, DimModel> dim) {
		// A dimension with no values yields one entry holding only the dimension id and its limit
		// as isall. Otherwise each value yields its own entry with the sub-org flags, the value id
		// and the optional otclassify and structproject ids. The first generated entry object is
		// replaced inside the loop.
		DynamicObject dataRuleEntry = helper.generateEmptyEntryDynamicObject("entry");
		DimModel dimModel = dim.getValue();
		Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
		if (CollectionUtils.isEmpty(dimValues)) {
			dataRuleEntry.set("dimension", dimModel.getDimId());
			dataRuleEntry.set("isall", dimModel.getLimit());
			entryColl.add(dataRuleEntry);
		} else {
			for (Entry<String, Map<String, Object>> entry : dimValues.entrySet()) {
				dataRuleEntry = helper.generateEmptyEntryDynamicObject("entry");
				Map<String, Object> value = entry.getValue();
				dataRuleEntry.set("dimension", dimModel.getDimId());
				dataRuleEntry.set("isall", dimModel.getLimit());
				dataRuleEntry.set(KEY_CONTAINS_SUB, value.get("includeSub"));
				dataRuleEntry.set("admincontainssub", value.get("includeSubAdminOrg"));
				dataRuleEntry.set("dimval", value.get("id"));
				Object classify = value.get("otClassify");
				// otClassify and structProject may arrive as a map with an "id" key or as a plain
				// value. Both forms are parsed to long, so a non-numeric id throws.
				if (Objects.nonNull(classify)) {
					if(classify instanceof Map) {
						dataRuleEntry.set("otclassify", Long.parseLong(((Map<?, ?>) classify).get("id").toString()));
					} else {
						dataRuleEntry.set("otclassify", Long.parseLong(classify.toString()));
					}
				}
				Object structProject = value.get("structProject");
				if (Objects.nonNull(structProject)) {
					if(structProject instanceof Map) {
						dataRuleEntry.set("structproject", Long.parseLong(((Map<?, ?>) structProject).get("id").toString()));
					} else {
						dataRuleEntry.set("structproject", Long.parseLong(structProject.toString()));
					}
				}
				entryColl.add(dataRuleEntry);
			}
		}
	}

	/**
	 * 保存字段权限
	 *
	 * @param roleId      角色ID
	 * @param fieldPermInfo 字段权限
	 */
	private static void saveRoleFieldPerm(String roleId, Map<String, UserRoleFieldPermInfo> fieldPermInfo) {
		// Replaces the role's hrcs_rolefield rows with one row per cached key. Each row holds one
		// entry per field with its ban-read and ban-write flags. The first generated object serves
		// only to obtain the row type.
		HRBaseServiceHelper roleFieldPermHelper = new HRBaseServiceHelper("hrcs_rolefield");
		DynamicObject roleFieldPerm = roleFieldPermHelper.generateEmptyDynamicObject();
		DynamicObjectType roleFieldType = roleFieldPerm.getDynamicObjectType();
		DynamicObjectCollection roleFieldPerms = new DynamicObjectCollection();
		for (Entry<String, UserRoleFieldPermInfo> tempMap : fieldPermInfo.entrySet()) {
			// Keys have the form "appId@entityNumber". Example: "a1@e1" gives app "a1" and entity
			// type "e1".
			String[] entityTypeInfo = tempMap.getKey().split("@");
			roleFieldPerm = new DynamicObject(roleFieldType);
			roleFieldPerm.set("role", roleId);
			roleFieldPerm.set(ENTITYTYPE, entityTypeInfo[1]);
			roleFieldPerm.set("app", entityTypeInfo[0]);
			UserRoleFieldPermInfo userRoleFieldPermInfo = tempMap.getValue();
			List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
			DynamicObjectCollection coll = roleFieldPermHelper.generateEmptyEntryCollection(roleFieldPerm,
					FIELDPERMENTRY);

			for (FieldPermModel field : fieldList) {
				DynamicObject fieldPermEntry =
						roleFieldPermHelper.generateEmptyEntryDynamicObject(FIELDPERMENTRY);
				fieldPermEntry.set("fieldname", field.getFiledNum());
				fieldPermEntry.set("isbanread", field.getIsBanRead());
				fieldPermEntry.set("isbanwrite", field.getIsBanWrite());
				coll.add(fieldPermEntry);
			}
			roleFieldPerm.set(FIELDPERMENTRY, coll);
			roleFieldPerms.add(roleFieldPerm);
		}
		roleFieldPermHelper.deleteByFilter(new QFilter[]{new QFilter("role", QCP.equals, roleId)});
		if (!CollectionUtils.isEmpty(roleFieldPerms)) {
			roleFieldPermHelper.save(roleFieldPerms);
		}
	}

	/**
	 * 保存角色-业务单元关系数据
	 *
	 * @param roleId          角色ID
	 * @param permDataMap     角色功能数据权限
	 */
	private static void saveHrBu(String roleId, Map<String, RoleDataPermModel> permDataMap) {
		// Sums the org counts of all models so that ids can be generated in one batch. Example:
		// bucafuncs with 2 and 3 orgs give 5 ids. The Optional is empty only when the map itself
		// is empty.
		Optional<Integer> reduce = permDataMap.values().stream().map(roleDataPermModel ->
				roleDataPermModel.getOrgMap().size()).reduce(Integer::sum);
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolebu");
		helper.deleteByFilter(new QFilter[]{new QFilter("role", QCP.equals, roleId)});
		// 空的集合直接return
		if (!reduce.isPresent()) {
			// The delete has already run, so an empty map leaves the role with no hrcs_rolebu
			// rows.
			return;
		}
		int hrBuSize = reduce.get();
		//已知将要插入集合的大小 预先需要生成相应个数的id
		long[] ids = DBServiceHelper.genLongIds("hrcs_rolebu", hrBuSize);
		int idIdx = 0;
		DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
		DynamicObject emptyDy = helper.generateEmptyDynamicObject();
		for (Entry<String, RoleDataPermModel> roleDataPermEntry : permDataMap.entrySet()) {
			String buCaId = roleDataPermEntry.getKey();
			Map<String, Map<String, Object>> orgMap = roleDataPermEntry.getValue().getOrgMap();
			for (Entry<String, Map<String, Object>> orgEntry : orgMap.entrySet()) {
				Map<String, Object> orgInfo = orgEntry.getValue();
				DynamicObject dy = new DynamicObject(emptyDy.getDynamicObjectType());
				dy.set("id", ids[idIdx]);
				dy.set("role", roleId);
				dy.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
				dy.set(KEY_CONTAINS_SUB, orgInfo.get("includeSub"));
				// The bucafunc id is written to both the hrbuca and hrbucafunc fields.
				dy.set("hrbuca", Long.parseLong(buCaId));
				dy.set("hrbucafunc", Long.parseLong(buCaId));
				saveDyColl.add(dy);
				// The index advances once per org row, matching the summed count used to generate
				// the ids.
				idIdx++;
			}
		}
		helper.save(saveDyColl);
	}


	/**
	 * 更新角色动作时补偿型事务的代码
	 *
	 * @param roleId                     角色id
	 * @param permDataMap                角色数据权限
	 * @param hrPrePareData4CustomDis    待保存的hr数据
	 * @param bosPrePareData4CustomDis   删除前的bos数据
	 */
	public static void buildBosRoleMemberData(String roleId,
												Map<String, RoleDataPermModel> permDataMap, Map<String, Object> hrPrePareData4CustomDis,
												Map<String, Object> bosPrePareData4CustomDis) {

		// Regenerates member rows for relations with customenable "0". It builds one perm_userrole
		// row and one linked hrcs_userrole row for each member, bucafunc and org. It then records
		// what to delete, what to save and the originals for rollback in the two maps. When the
		// role has no such relations it returns before adding any keys. Example: 2 members, one
		// bucafunc with 2 orgs and one with 1 org give 6 pairs.
		HRBaseServiceHelper RELATION_HELPER = new HRBaseServiceHelper(ENTITY_HRCS_USERROLE_RELAT);
		// 维护关联关系
		DynamicObject[] userRoleRelat = RELATION_HELPER.query("id,user,user.id,validstart,validend",
				new QFilter[]{new QFilter("role", QCP.equals, roleId),
						new QFilter(FIELD_CUSTOM_ENABLE, QCP.equals, "0")});

		List<Long> userrolerelat = Arrays.stream(userRoleRelat).map(userRoleRelatDy -> userRoleRelatDy.getLong("id")).collect(Collectors.toList());

		if (ObjectUtils.isEmpty(userrolerelat)) {
			return;
		}
		DynamicObject[] userRoleRelats =
				USER_ROLE_HELPER.query("userrolepf.id",
						new QFilter[]{new QFilter(USERROLEREALT, QCP.in, userrolerelat)});

		// These are the members' current perm_userrole ids. They feed the delete filter and the
		// query of originals below.
		Set<String> bosUserRoleIds =
				Arrays.stream(userRoleRelats).map(item -> item.getString("userrolepf.id"))
						.collect(Collectors.toSet());
		// 维护用户角色
		// 需要新增的用户角色集合
		DynamicObjectCollection userRoles = new DynamicObjectCollection();
		// 维护权限用户角色
		DynamicObjectCollection permUserRoles = new DynamicObjectCollection();
		for (DynamicObject dynamicObject : userRoleRelat) {
			// 每个用户角色关系按业务单元-功能和组织生成用户角色
			for (Entry<String, RoleDataPermModel> roleDataPermEntry : permDataMap.entrySet()) {
				String buCaId = roleDataPermEntry.getKey();
				Map<String, Map<String, Object>> orgMap = roleDataPermEntry.getValue().getOrgMap();
				for (Entry<String, Map<String, Object>> orgEntry : orgMap.entrySet()) {
					Map<String, Object> orgInfo = orgEntry.getValue();
					// The perm_userrole id is generated inside assemblePermUserRole and copied
					// into the HR row's userrolepf, which keeps each pair linked.
					DynamicObject permUserRole = assemblePermUserRole(dynamicObject, roleId, orgInfo);
					DynamicObject userRole =
							assembleUserRole(dynamicObject, orgInfo, buCaId, permUserRole.getString("id"));
					permUserRoles.add(permUserRole);
					userRoles.add(userRole);
				}
			}
		}

		// 先将需删除的数据缓存起来，然后会一起在一个事务中执行删除操作
		QFilter[] bosDelFilters = new QFilter[]{new QFilter("id", QCP.in, bosUserRoleIds)};
		// The originals are read before any deletion so rollBack4Modify can save them back.
		DynamicObject[] bosOrginalData =
				PERM_USERROLE_HELPER.query("user,org,role,includesuborg,source,bizroleid,dimtype,starttime,endtime",
						bosDelFilters);
		DynamicObject[] customOriginalData = (DynamicObject[]) bosPrePareData4CustomDis.getOrDefault("bosOriginalData",
				new DynamicObject[0]);
		bosPrePareData4CustomDis.put("bosDelFilters", bosDelFilters);
		// Appended to any originals already recorded for custom members, so a rollback restores
		// both groups.
		bosPrePareData4CustomDis.put("bosOriginalData",
				ObjectArrays.concat(customOriginalData, bosOrginalData, DynamicObject.class));
		bosPrePareData4CustomDis.put("bosCurrentData", permUserRoles);
		bosPrePareData4CustomDis.put("userRoleRelat", userRoleRelat);

		Object[] permRoleSave = new Object[0];

		// 保存完bos后的回滚数据
		QFilter[] hrDelFilters =
				new QFilter[]{new QFilter(USERROLEREALT, QCP.in, userrolerelat)};
		// The HR replacement is scoped to these relation ids, so custom members' hrcs_userrole
		// rows are not touched by it.
		hrPrePareData4CustomDis.put("hrDelFilters", hrDelFilters);
		hrPrePareData4CustomDis.put("hrCurrentData", userRoles);
		hrPrePareData4CustomDis.put("bosUserRoleData", permRoleSave);
	}

	private static DynamicObject assemblePermUserRole(DynamicObject relation, String roleId,
													  Map<String, Object> orgInfo) {
		// Always writes dimtype "bos_org" and source "2". Start and end times are copied from the
		// relation's validity only when permission validity time is enabled.
		DynamicObject permUserRole = PERM_USERROLE_HELPER.generateEmptyDynamicObject();

		long userId = relation.getLong("user.id");

		String[] permIds = RoleMemberAssignServiceHelper.genStringIds("perm_userrole", 1);
		permUserRole.set("id", permIds[0]);
		permUserRole.set("role", roleId);
		permUserRole.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
		permUserRole.set("user", userId);
		permUserRole.set("includesuborg", orgInfo.get("includeSub"));
		permUserRole.set("dimtype", "bos_org");
		permUserRole.set("source", "2");

		boolean enableValidateTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
		if (enableValidateTime) {
			permUserRole.set("starttime", relation.get(VALIDSTART));
			permUserRole.set("endtime", relation.get(VALIDEND));
		}

		return permUserRole;
	}

	private static DynamicObject assembleUserRole(DynamicObject relation,
	                                             Map<String, Object> orgInfo, String bucafunc, String userrolepf) {
		// The bucafunc and userrolepf values tie this HR row to its bucafunc and to the
		// perm_userrole row built alongside it.
		DynamicObject userRole = USER_ROLE_HELPER.generateEmptyDynamicObject();

		userRole.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
		userRole.set("includesuborg", orgInfo.get("includeSub"));
		userRole.set(USERROLEREALT, relation.get("id"));
		userRole.set("userrolepf", userrolepf);
		userRole.set("bucafunc", bucafunc);

		return userRole;
	}

	/**
	 * 保存角色HR基本数据 property、rolegrp、isintersection、usescope、createadmingrp
	 *
	 * @param roleId     角色ID
	 * @param formView   formView
	 */
	private static void saveHrBaseRoleInfo(String roleId, IFormView formView, boolean isNew) {
		// For a new role it creates the hrcs_role row with the same id as the permission-service
		// role, using the new form's keys. For modify it loads and updates that row using the
		// modify form's keys. In both cases usescope and createadmingrp come from the form's data
		// entity.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_role");
		DynamicObject dataEntity = formView.getModel().getDataEntity();
		long createAdminGrp = dataEntity.getLong("createadmingrp.id");
		String useScope = dataEntity.getString("usescope");
		DynamicObject permRoleDy;
		if (isNew) {
			permRoleDy = serviceHelper.generateEmptyDynamicObject();
			permRoleDy.set("id", roleId);
			permRoleDy.set("property", formView.getModel().getValue("property"));
			permRoleDy.set("rolegrp", formView.getModel().getValue("group"));
			permRoleDy.set("isintersection", formView.getModel().getValue("isintersection"));
		} else {
			permRoleDy = serviceHelper.queryOne(roleId);
			String property = (String) formView.getModel().getValue("roleproperty");
			permRoleDy.set("property", property);
			permRoleDy.set("rolegrp", formView.getModel().getValue("rolegroup"));
			permRoleDy.set("isintersection", formView.getModel().getValue("rolecbisintersection"));
		}
		permRoleDy.set("usescope", useScope);
		permRoleDy.set("createadmingrp", createAdminGrp);
		serviceHelper.saveOne(permRoleDy);
	}

	/**
	 * 保存角色数据规则
	 *
	 * @param roleId      角色ID
	 * @param permDataMap 角色功能数据权限
	 */
	private static void saveRoleDataRule(String roleId,
								  Map<String, RoleDataPermModel> permDataMap) {
		// Rebuilds the role's hrcs_roledatarule rows. Each "app#entity" key of each bucafunc
		// becomes one main row, stamped with a shared time. Each data rule adds one entry per perm
		// item, and each basic-data rule adds one entry. Keys named "emptyFlag" and main rows with
		// no entries are skipped. Example: a rule with perm items [p1, p2] yields two entries with
		// the same rule id.
		Date now = new Date();

		DynamicObjectCollection dataRules = new DynamicObjectCollection();
		permDataMap.forEach((buCaFuncId, model) -> {
			Map<String, RoleDataRuleMainModel> appEntity2DataRules = model.getAppEntity2DataRules();
			if (appEntity2DataRules == null) {
				return;
			}
			appEntity2DataRules.forEach((appEntity, dataRuleMainModel) -> {
				// Expects keys of the form "app#entity"; index 0 is the app and index 1 the
				// entity.
				String[] split = appEntity.split("#");
				DynamicObject dataRuleMain = DATA_RULE_HELPER.generateEmptyDynamicObject();
				dataRuleMain.set("app", split[0]);
				dataRuleMain.set(ENTITYTYPE, split[1]);
				dataRuleMain.set("role", roleId);
				RoleMemberAssignSaveService.setSysField(dataRuleMain, now);
				DynamicObjectCollection entryColl = DATA_RULE_HELPER.generateEmptyEntryCollection(dataRuleMain, "roledataruleentry");
				if (!CollectionUtils.isEmpty(dataRuleMainModel.getDataRuleMap())) {
					dataRuleMainModel.getDataRuleMap().forEach((key, value) -> {
						if (HRStringUtils.equals("emptyFlag", key)) {
							return;
						}
						value.getPermItem().forEach(permItem -> {
							DynamicObject dataRuleEntry = DATA_RULE_HELPER.generateEmptyEntryDynamicObject("roledataruleentry");
							dataRuleEntry.set("permitem", permItem);
							dataRuleEntry.set("datarule", value.getDataRuleId());
							entryColl.add(dataRuleEntry);
						});
					});
				}
				DynamicObjectCollection bdEntryColl = DATA_RULE_HELPER.generateEmptyEntryCollection(dataRuleMain, "hrcs_rolebdruleentry");
				if (!CollectionUtils.isEmpty(dataRuleMainModel.getBdDataRuleMap())) {
					dataRuleMainModel.getBdDataRuleMap().forEach((propKey, bdDataRuleEntryModel) -> {
						String property = bdDataRuleEntryModel.getProperty();
						if (HRStringUtils.equals("emptyFlag", propKey)) {
							return;
						}
						DynamicObject dataRuleEntry = DATA_RULE_HELPER.generateEmptyEntryDynamicObject("hrcs_rolebdruleentry");
						dataRuleEntry.set("propkey", bdDataRuleEntryModel.getProperty());
						dataRuleEntry.set("propkey", property);
						dataRuleEntry.set("propentnum", bdDataRuleEntryModel.getPropertyNum());
						dataRuleEntry.set("bddatarule", bdDataRuleEntryModel.getDataRuleId());
						bdEntryColl.add(dataRuleEntry);
					});
				}
				if (CollectionUtils.isEmpty(bdEntryColl) && CollectionUtils.isEmpty(entryColl)) {
					return;
				}
				dataRules.add(dataRuleMain);
			});
		});
		DATA_RULE_HELPER.deleteByFilter(new QFilter[]{new QFilter("role", QCP.equals, roleId)});
		if (!CollectionUtils.isEmpty(dataRules)) {
			DATA_RULE_HELPER.save(dataRules);
		}
	}

	/**
	 * 权限用户删除单个数据规则 清除相应的缓存
	 *
	 * @param permPageCacheUtil 页面缓存工具类
	 * @param selectedNodes 选中的树节点集合
	 */
	public static void removeRoleDataRuleCach(PermPageCacheUtil permPageCacheUtil,
			List<Map<String, Object>> selectedNodes) {
		// 缓存中的数据权限map
		Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
		// Handles selected tree nodes whose id contains "|", "@" and "#" and whose last "#"-part
		// is "entity". The entity number is the text between the first "|" and the first "@".
		// Example: "x|hr_emp@y#entity" gives "hr_emp". That entity's data rules are then removed
		// from every bucafunc.
		selectedNodes.forEach(selectNodeMap -> selectNodeMap.forEach((key, value) -> {
            if ("id".equals(key)) {
                String valueId = (String) selectNodeMap.get(key);
                if (valueId.contains("|") && valueId.contains("@") && valueId.contains("#")) {
                    String[] idSplit = valueId.split("#");
                    if (idSplit.length >= 1 && "entity".equals(idSplit[idSplit.length - 1])) {
                        String entityNum =
                                valueId.substring(valueId.indexOf("|") + 1, valueId.indexOf("@"));
                        dataPermMap.forEach((buCaFuncId, model) -> {
                            Map<String, RoleDataRuleMainModel> appEntity2DataRules =
                                    model.getAppEntity2DataRules();
                            Iterator<Entry<String, RoleDataRuleMainModel>> iterator =
                                    appEntity2DataRules.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Entry<String, RoleDataRuleMainModel> next = iterator.next();
                                String appEntity = next.getKey();
                                String[] split = appEntity.split("#");
                                // Compares against the entity half of each "app#entity" key, so
                                // the entity's rules go for every app.
                                if (entityNum.equals(split[1])) {
                                    iterator.remove();
                                }
                            }
                        });
                    }
                }
            }
        }));
		// The map is written back so the removals reach the page cache.
		permPageCacheUtil.setDataPerm(dataPermMap);
	}

	/**
	 * 保存功能权限
	 *
	 * @param roleId   角色ID
	 * @param formView 保存按钮按下时的formView
	 */
	private static boolean saveFuncPerm(String roleId, IFormView formView, boolean isNew) {
		// New roles grant the whole current list. Modified roles apply only the difference from
		// the original list. Any failure shows the collected message. A successful modify clears
		// permission caches asynchronously. The model is marked changed whether or not the save
		// succeeded.
		PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
		List<Map<String, String>> dataLists = permPageCacheUtil.getFuncPermDataList();
		StringBuilder processInfo = new StringBuilder();
		boolean result;
		if (isNew) {
			result = doSaveFuncPerm4New(roleId, dataLists, processInfo);
		} else {
			result = doSaveFuncPerm4Modify(roleId, formView, processInfo);
		}
		if (!result) {
			formView.showErrorNotification(processInfo.toString());
		}
		if (!isNew && result) {
			HRPermCacheMgr.clearAllCacheAndNotifyAsync(roleId);
		}
		PermFormCommonUtil.setDataChanged(formView.getModel(), true, false);
		return result;
	}

	private static boolean doSaveFuncPerm4Modify(String roleId, IFormView formView, StringBuilder processInfo) {
		PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
		// Sets remove duplicate entries before the two lists are compared.
		Set<Map<String, String>> originalFuncPermDataSet = new HashSet<>(permPageCacheUtil.getOriginalFuncPermDataList());
		Set<Map<String, String>> curFuncPermDataSet = new HashSet<>(permPageCacheUtil.getFuncPermDataList());

		// 对比原始与当前功能权限项并更新
		return doModifyFuncPerm(roleId, processInfo, originalFuncPermDataSet, curFuncPermDataSet);
	}

	private static void rollBack4Modify(String roleId, IFormView formView, StringBuilder processInfo,
	                                    Map<String, Object> bosPrePareData4CustomDisable, Map<String, Object> bosPrePareData4CustomEnable) {
		// 调用反向功能权限的那些底层方法进行处理
		PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
		// Passing current as "original" and original as "current" turns the diff around. Items the
		// save granted are revoked, and items it revoked are granted again. The perm_userrole
		// restore below runs in one transaction. An exception there is only logged, and the caller
		// is not told.
		Set<Map<String, String>> curFuncPermDataSet = new HashSet<>(permPageCacheUtil.getFuncPermDataList());
		Set<Map<String, String>> originalFuncPermDataSet = new HashSet<>(permPageCacheUtil.getOriginalFuncPermDataList());

		doModifyFuncPerm(roleId, processInfo, curFuncPermDataSet, originalFuncPermDataSet);


		HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_userrole");
		DynamicObject[] bosOriginalData4Disable = (DynamicObject[]) bosPrePareData4CustomDisable.getOrDefault(
				"bosOriginalData", new DynamicObject[0]);
		DynamicObjectCollection bosCurrentData = (DynamicObjectCollection) bosPrePareData4CustomDisable.getOrDefault(
				"bosCurrentData", new DynamicObjectCollection());
		DynamicObjectCollection bosOriginalData4Enable = (DynamicObjectCollection) bosPrePareData4CustomEnable.getOrDefault(
				"bosOriginalData", new DynamicObjectCollection());

		TXHandle txSysHandle = TX.required();
		try {
			if (!CollectionUtils.isEmpty(bosCurrentData)) {
				// Removes the regenerated member rows by their generated ids before the originals
				// are saved back.
				helper.delete(bosCurrentData.stream().map(item -> item.get("id")).toArray());
			}
			if (!ObjectUtils.isEmpty(bosOriginalData4Disable)) {
				helper.save(bosOriginalData4Disable);
			}
			if (!ObjectUtils.isEmpty(bosOriginalData4Enable)) {
				helper.save(bosOriginalData4Enable);
			}
			saveRoleBaseInfo(roleId, formView, true);

		} catch (Exception ex) {
			txSysHandle.markRollback();
			LOGGER.info("roleback perm_userrole fail : {}", ex.getMessage());
		} finally {
			if (txSysHandle != null) {
				txSysHandle.close();
			}
		}
	}

	private static boolean doModifyFuncPerm(String roleId, StringBuilder processInfo,
	                                        Set<Map<String, String>> originalFuncPermDataSet, Set<Map<String, String>> curFuncPermDataSet) {
		// Items are keyed as "entityNumber|permItemId|appId". Grants are applied first, then
		// revokes. If the revoke fails, the grants just made are revoked again, so the role
		// returns to its earlier function permissions. Licenses are synced only for entities in
		// added items. Example: original {e1|p1|a1} and current {e1|p2|a1} grant p2, revoke p1 and
		// license e1 under a1.
		Set<String> originalFuncPermDataInfoSet = originalFuncPermDataSet.stream().map(it -> it.get("entityNumber") + '|' + it.get("permItemId") + '|' + it.get("appId")).collect(Collectors.toSet()) ;
		Set<String> curFuncPermDataInfoSet = curFuncPermDataSet.stream().map(it -> it.get("entityNumber") + '|' + it.get("permItemId") + '|' + it.get("appId")).collect(Collectors.toSet());
		Sets.SetView<String> delPermItemView = Sets.difference(originalFuncPermDataInfoSet, curFuncPermDataInfoSet);
		Sets.SetView<String> addPermItemView = Sets.difference(curFuncPermDataInfoSet, originalFuncPermDataInfoSet);
		Set<String> delPermItemInfo = Sets.newHashSetWithExpectedSize(delPermItemView.size());
		delPermItemView.copyInto(delPermItemInfo);
		Set<String> addPermItemInfo = Sets.newHashSetWithExpectedSize(addPermItemView.size());
		addPermItemView.copyInto(addPermItemInfo);

		// 将string类型的权限项信息放回map对象中方便调用原始方法
		Set<Map<String, String>> delPermItem = transferToMap(delPermItemInfo);
		Set<Map<String, String>> addPermItem = transferToMap(addPermItemInfo);

		Map<String, List<String>> appEntity = new HashMap<>(16);

		// appEntity is filled only for added items, because licenses are extended for new entities
		// and never withdrawn here.
		Map<String, Map<String, List<String>>> addAppEntityPermItemMap =
				getAppEntityPermItemMap(addPermItem, appEntity);
		boolean result = PermissionServiceHelper.roleAssignFuncPerm(roleId,
				addAppEntityPermItemMap, true, processInfo);
		if (!result) {
			return false;
		}
		// 移除
		Map<String, Map<String, List<String>>> delAppEntityPermItemMap =
				getAppEntityPermItemMap(delPermItem, null);
		result = PermissionServiceHelper.roleAssignFuncPerm(roleId, delAppEntityPermItemMap, false,
				processInfo);
		if (!result) {
			// 还原新增的结果
			PermissionServiceHelper.roleAssignFuncPerm(roleId, addAppEntityPermItemMap, false, processInfo);
			return false;
		}
		// 为角色用户维护新增实体的许可
		handleLicense(roleId, appEntity);
		return true;
	}

	private static Set<Map<String, String>> transferToMap(Set<String> permItemInfos) {
		Set<Map<String, String>> result = new HashSet<>(permItemInfos.size());
		for (String permItemInfo: permItemInfos) {
			// permItemInfo: entityNumber|permItemId|appId
			String[] infos = permItemInfo.split("\\|");
			Map<String, String> temp = new HashMap<>(3);
			temp.put("entityNumber", infos[0]);
			temp.put("permItemId", infos[1]);
			temp.put("appId", infos[2]);
			result.add(temp);
		}
		return result;
	}

	private static Map<String, Map<String, List<String>>> getAppEntityPermItemMap(
			Set<Map<String, String>> dataLists, Map<String, List<String>> appEntity) {
		// Groups items as app → entity → list of perm item ids, the shape roleAssignFuncPerm
		// expects. Example: (a1, e1, p1) and (a1, e1, p2) give {a1: {e1: [p1, p2]}}.
		Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
		for (Map<String, String> data : dataLists) {
			String appId = data.get("appId");
			String entityNum = data.get("entityNumber");
			String permItemId = data.get("permItemId");
			appEntityPermItemMap.computeIfAbsent(appId, key -> new HashMap<>())
					.computeIfAbsent(entityNum, key -> new ArrayList<>()).add(permItemId);
			if (appEntity != null) {
				// The entity list can repeat an entity once per perm item, because entries are
				// appended and not de-duplicated.
				appEntity.computeIfAbsent(appId, key -> new ArrayList<>()).add(entityNum);
			}
		}
		return appEntityPermItemMap;
	}

	public static boolean doSaveFuncPerm4New(String roleId, List<Map<String, String>> dataLists, StringBuilder processInfo) {
		// Grants every listed item to the role in one call. It then extends licenses to the role's
		// current users for each app and entity in the list.
		Map<String, List<String>> appEntity = new HashMap<>(16);
		Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
		for (Map<String, String> data : dataLists) {
			String appId = data.get("appId");
			String permItemId = data.get("permItemId");
			String entityNum = data.get("entityNumber");
			appEntityPermItemMap.computeIfAbsent(appId, key -> new HashMap<>())
					.computeIfAbsent(entityNum, key -> new ArrayList<>()).add(permItemId);
			appEntity.computeIfAbsent(appId, key -> new ArrayList<>()).add(entityNum);
		}
		boolean result = PermissionServiceHelper.roleAssignFuncPerm(roleId,
				appEntityPermItemMap, true, processInfo);
		if (!result) {
			return false;
		}
		handleLicense(roleId, appEntity);
		return true;
	}

	private static void handleLicense(String roleId, Map<String, List<String>> appEntity) {
		// Looks up the users who currently hold the role. Nothing is done when there are no users
		// or no entities.
		List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
		if (!CollectionUtils.isEmpty(userIDs) && !CollectionUtils.isEmpty(appEntity)) {
			LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs, appEntity);
		}
	}

	public static void setNameLabel(IFormView formView, PropertyChangedArgs args) {
		IDataModel model = formView.getModel();
		// Reacts only to the first change in the set, and compares its old and new values as
		// strings. The label is then set from the model's "name" locale value, trimmed, or from ""
		// when absent.
		ChangeData changeData = args.getChangeSet()[0];
		// Like setNumberLabel, a null change value is mapped to "".
		Object oldValueObj = changeData.getOldValue();
		Object newValueObj = changeData.getNewValue();
		String oldValue = Objects.isNull(oldValueObj) ? "" : oldValueObj.toString();
		String newValue = Objects.isNull(newValueObj) ? "" : newValueObj.toString();
		if (HRStringUtils.equals(oldValue, newValue)) {
			return;
		}
		Label label = (Label) formView.getControl("lblname");
		OrmLocaleValue value = (OrmLocaleValue) model.getValue("name");
		String localValueName = Objects.isNull(value) || Objects.isNull(value.getLocaleValue()) ? "" : value.getLocaleValue();
		label.setText(RoleServiceHelper.getFixNumberWords(localValueName.trim()));
	}

	public static void setNumberLabel(IFormView formView, PropertyChangedArgs args) {
		// Same pattern for "number". The label shows the model's current number through
		// RoleServiceHelper.getFixNumberWords.
		IDataModel model = formView.getModel();
		ChangeData changeData = args.getChangeSet()[0];
		Object oldValueObj = changeData.getOldValue();
		Object newValueObj = changeData.getNewValue();
		String oldValue = Objects.isNull(oldValueObj) ? "" : oldValueObj.toString();
		String newValue = Objects.isNull(newValueObj) ? "" : newValueObj.toString();
		if (HRStringUtils.equals(oldValue, newValue)) {
			return;
		}
		Label label = (Label) formView.getControl("lblnumber");
		String number = (String) model.getValue("number");
		label.setText(RoleServiceHelper.getFixNumberWords(number));
	}

	public static void clearDataPermMap(PermPageCacheUtil permPageCacheUtil) {
		//清除页面数据权限缓存
		permPageCacheUtil.clearDataPerm();
	}

	/**
	 * 检查功能权限授权是否完整
	 *
	 * @param formView formView
	 * @return true 表示尚未授权功能权限
	 */
	public static boolean checkFuncPermComplete(IFormView formView, boolean showTips) {
		// Returns true, after showing the tip, only when the list is empty and showTips is true.
		// With showTips false it returns false even for an empty list.
		boolean flag = true;
		PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
		List<Map<String, String>> dataLists = pageCacheUtil.getFuncPermDataList();
		if (CollectionUtils.isEmpty(dataLists) && showTips) {
			formView.showTipNotification(ResManager.
					loadKDString("还未完成功能权限授权，无法进入下一步操作！",
							"SaveRoleServiceHelper_4", "hrmp-hrcs-formplugin"));
			flag = false;
		}
		return !flag;
	}

	/**
	 * 把角色成员的用户角色数据重建为角色自身的权限数据
	 * @param roleId 角色id
	 * @param view   单据视图
	 * @return true 表示处理成功
	 */
	public static boolean setRoleMemberDataProp(String roleId, IFormView view) {
		// Turns every member of the role into a non-custom member (customenable "0"). Each member
		// relation is combined with each hrcs_rolebu row to build a perm_userrole row and a linked
		// hrcs_userrole row. The members' old perm_userrole rows are deleted. The
		// permission-service side is written first, and the HR side only if that succeeds. Returns
		// true when both succeed or when the role has no members.
		Map<Long, Map<String, Object>> roleMembers = getRoleMember(roleId);
		if (CollectionUtils.isEmpty(roleMembers)) {
			// 无角色成员 则不需要更新维度数据
			return true;
		}
		DynamicObject[] hrbus = queryHrBuDys(roleId);
		Set<Long> allUserIds = new HashSet<>(roleMembers.size());
		for (Map.Entry<Long, Map<String, Object>> member : roleMembers.entrySet()) {
			// Values come from queryOriginalCollection, where "user" is read as a raw id, hence
			// the Long cast.
			allUserIds.add((Long) member.getValue().get("user"));
		}

		// 基础数据准备
		HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper(ENTITY_HBSS_USERROLE);
		HRBaseServiceHelper bosUserRoleHelper = new HRBaseServiceHelper(PERM_USERROLE);
		HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper(ENTITY_HRCS_USERROLE_RELAT);
		DynamicObject[] userRoles = queryUserRoleDys(roleId, userRoleRelateHelper);
		DynamicObjectCollection userRoleRelateColl = new DynamicObjectCollection();

		// 准备userRoleRelate的ids
		List<Long> userRoleRelateIds = buildUserRoleRelateIds(userRoles);

		// 缓存空行
		DynamicObject hrUserRoleObj = hrUserRoleHelper.generateEmptyDynamicObject();
		DynamicObject bosUserRoleObj = bosUserRoleHelper.generateEmptyDynamicObject();

		// 准备id集合
		int userRoleSize = hrbus.length * userRoles.length;

		// 待保存的数据
		DynamicObjectCollection hrSaveObjs = new DynamicObjectCollection();
		DynamicObjectCollection bosSaveObjs = new DynamicObjectCollection();

		// 准备hr和bosUserRole的id
		long[] hrUserRoleIds = DBServiceHelper.genLongIds(ENTITY_HBSS_USERROLE, userRoleSize);
		String[] bosUserRoleIds = DBServiceHelper.genStringIds(PERM_USERROLE, userRoleSize);
		String curCtrlTypeEntNum = getCtrlTypeEntityNum(view);
		int idIndex = 0;

		for (DynamicObject userRoleRelate : userRoles) {
			userRoleRelate.set(FIELD_CUSTOM_ENABLE, "0");
			userRoleRelateColl.add(userRoleRelate);

			for (DynamicObject hrbu : hrbus) {
				// 构建bos对象
				bosUserRoleObj =
						setBosUserRoleDy(roleId, bosUserRoleObj.getDynamicObjectType(), bosUserRoleIds[idIndex],
								curCtrlTypeEntNum, userRoleRelate, hrbu);
				bosSaveObjs.add(bosUserRoleObj);

				// 构建hr对象
				hrUserRoleObj =
						setHrUserRoleDy(hrUserRoleObj.getDynamicObjectType(), hrUserRoleIds[idIndex],
								bosUserRoleIds[idIndex], userRoleRelate, hrbu);
				hrSaveObjs.add(hrUserRoleObj);
				idIndex++;
			}
		}

		//  删除bos时具体到id 查询删除对应userRoleRelate 对应的hrUserRole对象
		DynamicObjectCollection hrUserRoleColl = queryHrUserRoleColl(hrUserRoleHelper, userRoleRelateIds);
		// Old perm_userrole ids are read through the current hrcs_userrole rows, before
		// handleHrData deletes those rows.
		List<String> bosUserRoleList = buildBosUserRole(hrUserRoleColl);
		QFilter[] delBosFilters = new QFilter[]{new QFilter("id", QCP.in, bosUserRoleList)};

		// bos数据处理成功后再处理hr数据
		if (handleBosUserRoleData(roleId, allUserIds, bosSaveObjs, delBosFilters)) {
			return handleHrData(roleId, hrSaveObjs, userRoleRelateColl);
		}
		return false;
	}

	/**
	 * Returns every relation of the role, both custom and non-custom, with id, user and
	 * customenable.
	 */
	public static DynamicObject[] queryUserRoleRelate(String roleId) {
		HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper(ENTITY_HRCS_USERROLE_RELAT);
		DynamicObject[] userRoles = queryUserRoleDys(roleId, userRoleRelateHelper);
		return userRoles;
	}

	/**
	 * Collects the perm_userrole ids referenced by the given HR user roles.
	 */
	private static List<String> buildBosUserRole(DynamicObjectCollection hrUserRoleColl) {
		return hrUserRoleColl.stream()
							 .map(userRole -> userRole.getString(USERROLEPF))
							 .collect(Collectors.toList());
	}

	private static List<Long> buildUserRoleRelateIds(DynamicObject[] userRoles) {
		return Arrays.stream(userRoles)
					 .map(userRoleRelate -> userRoleRelate.getLong("id"))
					 .collect(Collectors.toList());
	}

	/**
	 * Loads only the userrolepf column of the HR user roles that belong to the given relations.
	 */
	private static DynamicObjectCollection queryHrUserRoleColl(HRBaseServiceHelper hrUserRoleHelper,
			List<Long> userRoleRelateIds) {
		return hrUserRoleHelper.queryOriginalCollection(USERROLEPF, new QFilter[]{new QFilter(USERROLEREALT, QCP.in, userRoleRelateIds)});
	}

	/**
	 * org, include-subordinates and bucafunc come from the hrcs_rolebu row. The relation id and
	 * the matching perm_userrole id tie the row to its member and its permission-service row.
	 */
	private static DynamicObject setHrUserRoleDy(DynamicObjectType hrUserRoleObjType, long hrUserRoleId,
	                                                 String bosUserRoleId, DynamicObject userRoleRelate, DynamicObject hrbu) {
		DynamicObject hrUserRoleObj = new DynamicObject(hrUserRoleObjType);
		hrUserRoleObj.set("id", hrUserRoleId);
		hrUserRoleObj.set("org", hrbu.getLong("org"));
		hrUserRoleObj.set("includesuborg", hrbu.get(KEY_CONTAINS_SUB));
		hrUserRoleObj.set(USERROLEREALT, userRoleRelate.get("id"));
		hrUserRoleObj.set(USERROLEPF, bosUserRoleId);
		hrUserRoleObj.set("bucafunc", hrbu.get(HRBUCAFUNC));
		return hrUserRoleObj;
	}

	private static DynamicObject setBosUserRoleDy(String roleId, DynamicObjectType bosUserRoleObjType,
	                                                  String bosUserRoleId, String curCtrlTypeEntNum, DynamicObject userRoleRelate, DynamicObject hrbu) {
		// source is written as 2, and dimtype is the entity number of the current control type.
		DynamicObject bosUserRoleObj = new DynamicObject(bosUserRoleObjType);
		bosUserRoleObj.set("id", bosUserRoleId);
		bosUserRoleObj.set("org", hrbu.getLong("org"));
		bosUserRoleObj.set("includesuborg", hrbu.get(KEY_CONTAINS_SUB));
		bosUserRoleObj.set("user", userRoleRelate.get("user"));
		bosUserRoleObj.set("role", roleId);
		bosUserRoleObj.set("source", 2);
		bosUserRoleObj.set("dimtype", curCtrlTypeEntNum);
		return bosUserRoleObj;
	}

	private static DynamicObject[] queryHrBuDys(String roleId) {
		HRBaseServiceHelper hrbuHelper = new HRBaseServiceHelper("hrcs_rolebu");
		QFilter[] buFilters = new QFilter[]{new QFilter("role", QCP.equals, roleId)};
		// Reads org, containssub and hrbucafunc, the three values copied into each rebuilt member
		// row.
		return hrbuHelper.queryOriginalArray("org,containssub,hrbucafunc", buFilters);
	}

	private static DynamicObject[] queryUserRoleDys(String roleId,
			HRBaseServiceHelper userRoleRelateHelper) {
		QFilter[] filters = new QFilter[]{new QFilter("role", QCP.equals, roleId)};
		return userRoleRelateHelper.query("id,user,customenable", filters);
	}

	/**
	 * 处理bos中的删除和保存
	 * @param roleId        角色id
	 * @param allUserIds    角色成员的用户id
	 * @param bosSaveObjs   待保存的bos用户角色
	 * @param deleteFilters 待删除的bos用户角色过滤条件
	 * @return true代表处理成功，false代表处理失败
	 */
	private static boolean handleBosUserRoleData(String roleId, Set<Long> allUserIds,
			DynamicObjectCollection bosSaveObjs, QFilter[] deleteFilters) {
		// Deletes and saves perm_userrole rows, clears the user-role cache, then syncs licenses
		// for all members against the role's app-entity map. A license failure throws so the whole
		// block rolls back. Returns false on any exception.
		TXHandle txHandle = TX.required();
		try {
			HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper(PERM_USERROLE);
			userRoleHelper.deleteByFilter(deleteFilters);
			userRoleHelper.save(bosSaveObjs);
			RoleServiceHelper.clearUserRolePermCache();

			Set<String> roleIds = Sets.newHashSetWithExpectedSize(1);
			roleIds.add(roleId);

			// 获取角色权限的实体map
			Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);

			if (!PermRoleUtil
					.handleUserRoleLicense(new ArrayList<>(allUserIds), appEntity)) {
				throw new KDBizException("Sync license failed");
			}
			return true;

		} catch (Exception exc) {
			txHandle.markRollback();
			LOGGER.error(
					"Role Save Failed ,Please Check Data Correct! Exception Msg : {}" + exc.getMessage());
		} finally {
			if (txHandle != null) {
				txHandle.close();
			}
		}
		return false;
	}

	/**
	 * 保存hr数据
	 *
	 * @param roleId             角色id
	 * @param hrSaveObjs         待保存的hr用户角色
	 * @param userRoleRelateColl 待保存的用户角色关系
	 * @return true代表保存成功，false代表保存失败
	 */
	private static boolean handleHrData(String roleId, DynamicObjectCollection hrSaveObjs,
			DynamicObjectCollection userRoleRelateColl) {

		// In one transaction it saves the relations with customenable "0", deletes those
		// relations' hrcs_userdatarule rows, and replaces their hrcs_userrole rows. Returns false
		// and rolls back on any exception.
		HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper(ENTITY_HBSS_USERROLE);
		HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper(ENTITY_HRCS_USERROLE_RELAT);
		HRBaseServiceHelper hrUserDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
		QFilter[] deleteFilters = new QFilter[]{new QFilter("role", QCP.equals, roleId),
				new QFilter(FIELD_PERM_FILE, QCP.not_equals, 0L)};
		TXHandle txHandle = TX.required();
		try {
			userRoleRelateHelper.save(userRoleRelateColl);
			List<Long> userRoleRelateIds = userRoleRelateColl.stream()
					.map(userRole -> userRole.getLong("id")).collect(Collectors.toList());
			hrUserDataRuleHelper
					.deleteByFilter(new QFilter[] {new QFilter("userrolerelate", QCP.in, userRoleRelateIds)});
			hrUserRoleHelper.deleteByFilter(new QFilter[]{new QFilter(USERROLEREALT, QCP.in, userRoleRelateIds)});
			hrUserRoleHelper.save(hrSaveObjs);
		} catch (Exception exc) {
			txHandle.markRollback();
			LOGGER.error(
					"Role Save Failed, Please Check Data Correct! Exception Msg : {}" + exc.getMessage());
			return false;
		} finally {
			if (txHandle != null) {
				txHandle.close();
			}
		}
		return true;
	}

	/**
	 * Map key is the relation id. Each value map holds the relation id under "userroleid", plus
	 * permfile, user, customenable and the validity dates.
	 */
	public static Map<Long, Map<String, Object>> getRoleMember(String roleId) {
		return queryMember(roleId);
	}

	private static Map<Long, Map<String, Object>> queryMember(String roleId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_HRCS_USERROLE_RELAT);
		QFilter[] filters = new QFilter[]{new QFilter("role", QCP.equals, roleId)};
		DynamicObjectCollection coll = helper.queryOriginalCollection(
				"id, permfile,customenable,user,validstart,validend", filters);
		Map<Long, Map<String, Object>> members = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dynamicObject : coll) {
			Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(4);
			Long userRoleId = dynamicObject.getLong("id");
			tempMap.put(USERROLEID, userRoleId);
			tempMap.put(FIELD_PERM_FILE, dynamicObject.get(FIELD_PERM_FILE));
			tempMap.put("user", dynamicObject.get("user"));
			tempMap.put(FIELD_CUSTOM_ENABLE, dynamicObject.get(FIELD_CUSTOM_ENABLE));
			tempMap.put(VALIDSTART, dynamicObject.get(VALIDSTART));
			tempMap.put(VALIDEND, dynamicObject.get(VALIDEND));
			members.put(userRoleId, tempMap);
		}
		return members;
	}


	/**
	 *  获取控制类型对应的实体编码
	 *
	 *
	 * @param view 单据视图对象
	 * @return 实体编码
	 */
	public static String getCtrlTypeEntityNum(IFormView view) {
		// Looks in three places in turn: the page cache, then the show parameter, then
		// perm_ctrltype by the number from getCtrlType. Each value found outside the cache is
		// stored back into it. A cache read that throws is logged and treated as missing.
		HRPageCache cache = new HRPageCache(view);
		String ctrlTypeEntNum = null;
		try {
			ctrlTypeEntNum = cache.get("FormShowParam_CtrlType_EntityNum", String.class);
		} catch (Exception ex) {
			LOGGER.error("Cast Attach Failed ,Please Check Cache ! Exception : {}" + ex.getMessage());
		}
		if (HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
			return ctrlTypeEntNum;
		}

		ctrlTypeEntNum = (String) view.getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");

		if (HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
			cache.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
			return ctrlTypeEntNum;
		}

		// 按控制类型编号重新查询
		DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
				"bizobjectid.id", new QFilter[] { new QFilter("number", QCP.equals, getCtrlType(view)) });
		ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
		cache.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
		return ctrlTypeEntNum;
	}


	/**
	 * 获取控制类型编号
	 *
	 * @param view 单据视图对象
	 * @return 控制类型编号
	 */
	public static String getCtrlType(IFormView view) {
		// Returns the control type number. A cached value wins. Otherwise the show parameter's
		// "FormShowParam_dimension" is read as a business object id and mapped to a perm_ctrltype
		// number, and it is kept as is when no type matches. With no parameter it defaults to
		// "DIM_ORG". The result is cached in every case.
		HRPageCache cache = new HRPageCache(view);
		String dimType = null;
		try {
			dimType = cache.get("FormShowParam_dimension", String.class);
		} catch (Exception ex) {
			LOGGER.error("Type Cast Control Type Failed ,Please Check Data Correct ! Exception : {}" + ex.getMessage());
		}
		if (HRStringUtils.isNotEmpty(dimType)) {
			return dimType;
		}
		dimType = (String) view.getFormShowParameter().getCustomParam("FormShowParam_dimension");

		if (HRStringUtils.isEmpty(dimType)) {
			// 默认组织
			dimType = "DIM_ORG";
		} else {
			DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number",
					new QFilter[] { new QFilter("bizobjectid", QCP.equals, dimType) });
			if (curCtryTypeObj != null) {
				dimType = curCtryTypeObj.getString("number");
			}
		}
		cache.put("FormShowParam_dimension", dimType);
		return dimType;
	}

}
