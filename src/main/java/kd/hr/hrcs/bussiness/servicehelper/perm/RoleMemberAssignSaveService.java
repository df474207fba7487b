/*
 * Saves and deletes a member's role assignments. Each assignment is a relation row in
 * hrcs_userrolerelat, org-scope rows in perm_userrole, and org-role links in hrcs_userrole that
 * join the two. Plain assignments take their scope rows from the role's own business-scope org
 * rows. Custom assignments build scope rows, dimension groups, data rules and field permissions
 * from RoleDataPermModel objects. Saves and deletes both handle the perm_userrole rows first and
 * the remaining rows in a new transaction, and caches of the affected members are cleared
 * afterwards. The remaining methods build RoleDataPermModel maps from a role's or a relation's
 * stored data, and check such models against the form's page cache.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberDetailModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberModel;

/**
 * 角色分配保存服务
 */
public class RoleMemberAssignSaveService {

	private static final Log LOGGER = LogFactory.getLog(RoleMemberAssignSaveService.class);
	private static final String ENTITYTYPE = "entitytype";
	private static final String FIELDPERMENTRY = "entryentity";

	/**
	 * Shared helpers, one per entity number. The save paths write through them in a fixed order:
	 * perm_userrole first, then hrcs_userrole and hrcs_userrolerelat inside a new transaction.
	 */
	private static final HRBaseServiceHelper RELATION_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
	private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");
	private static final HRBaseServiceHelper PERM_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");
	private static final HRBaseServiceHelper DIM_GRP_HELPER = new HRBaseServiceHelper("hrcs_userroledimgrp");
	private static final HRBaseServiceHelper DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");

	/**
	 * 删除成员的角色
	 *
	 * @param roleId        删除指定角色的权限
	 * @param permFileIds   成员信息
	 * @param relationAndCustom 关系id和是否自定义权限
	 * @return true 删除成功
	 */
	public static boolean deleteRoleMember(String roleId, Set<Long> permFileIds, Map<Long, String> relationAndCustom) {
		// These filters select the members' relations under one role, but the rows actually
		// deleted are taken from the keys of relationAndCustom. The caller must therefore pass the
		// relation ids that belong to these members.
		QFilter qFilter0 = new QFilter("permfile", "in", permFileIds);
		QFilter qFilter1 = new QFilter("role", "=", roleId);
		QFilter[] qFilters = {qFilter0, qFilter1};
		return doDelete(relationAndCustom, qFilters, Lists.newArrayList(permFileIds));
	}

	/**
	 * 删除指定人员的权限
	 *
	 * @param roleIds       删除指定角色的权限
	 * @param permFileId    人员信息
	 * @param relationAndCustom 关系id和是否自定义权限
	 * @return true 删除成功
	 */
	public static boolean deleteMemberRole(String[] roleIds, long permFileId, Map<Long, String> relationAndCustom) {
		// As in deleteRoleMember, the relation ids in relationAndCustom decide what is deleted;
		// the filters select one member under several roles.
		QFilter qFilter0 = new QFilter("permfile", "=", permFileId);
		QFilter qFilter1 = new QFilter("role", "in", roleIds);
		QFilter[] qFilters = {qFilter0, qFilter1};
		return doDelete(relationAndCustom, qFilters, Lists.newArrayList(permFileId));
	}

	private static boolean doDelete(Map<Long, String> relationAndCustom, QFilter[] qFilters, List<Long> permFileIds) {
		// A null or empty map returns false before anything is deleted, and the member caches are
		// then left as they are.
		if (CollectionUtils.isEmpty(relationAndCustom)) {
			return false;
		}
		// Relations whose value is "1" count as custom, and only those also lose their data rules,
		// field permissions and dimension groups. Example: {11="1", 12="0"} deletes relations 11
		// and 12, but custom data only for 11.
		Set<Long> customRelationIds = relationAndCustom.entrySet().stream()
				.filter(dy -> "1".equals(dy.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
		LOGGER.info("deleteUserRoleData() customRelationIds:{}", customRelationIds);
		boolean result = doDeleteSame(relationAndCustom.keySet(), customRelationIds, qFilters);
		// Caches are cleared whatever doDeleteSame returned, including after a failed first stage
		// or a rolled-back transaction.
		HRPermCacheMgr.clearAllCacheAndNotifyAsync(permFileIds);
		return result;
	}

	/**
	 * 删除自定义拥有的数据权限（自定义：数据规则、数据维度、 字段权限）
	 *
	 * @param custom 自定义权限关系id集合
	 * @param qFilters 过滤器
	 */
	private static void doDeleteCustom(Set<Long> custom, QFilter[] qFilters) {
		// 删除数据权限
		DynamicObjectCollection userDataRuleCol = HRPermServiceHelper.queryMultiUserDataRule(custom);
		// Collects the ids of the rule and field-permission records found for the custom relations
		// and deletes by those ids. Dimension groups are deleted directly through their
		// userrolerelat link.
		List<Long> userDataRuleIds = userDataRuleCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
		HRPermServiceHelper.deleteUserDataRuleAndEntry(userDataRuleIds);
		// 删除字段权限
		DynamicObjectCollection userFieldPermCol = HRPermServiceHelper.queryMultiUserFieldPerm(custom);
		List<Long> userFieldPermIds = userFieldPermCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
		HRPermServiceHelper.deleteUserFieldPerm(userFieldPermIds);
		// 删除维度关系
		HRBaseServiceHelper dimGrpHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
		dimGrpHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerelat", "in", custom)});
	}

	/**
	 * Deletes in two stages. First go the perm_userrole rows reached through the relations'
	 * org-role links. Then, in a new transaction, the links, the relations and any custom data are
	 * removed. Returns false if scope rows remain after the first stage or if the transaction
	 * throws.
	 */
	private static boolean doDeleteSame(Set<Long> relationIds, Set<Long> customRelationIds, QFilter[] qFilters) {
		boolean result = true;
		// Each returned row is an hrcs_userrole link whose "userrolepf.id" is the perm_userrole id
		// that assembleUserRole wrote, so this read recovers the scope rows created at save time.
		DynamicObject[] userRoles = RoleMemberAssignServiceHelper.getPermRoleByUserRole(relationIds);
		Set<String> permRoleIds = Sets.newHashSetWithExpectedSize(userRoles.length);
		Set<Long> userRoleIds = Sets.newHashSetWithExpectedSize(userRoles.length);
		Arrays.stream(userRoles).forEach(userRole -> {
			permRoleIds.add(userRole.getString("userrolepf.id"));
			userRoleIds.add(userRole.getLong("id"));
		});
		if (!CollectionUtils.isEmpty(permRoleIds)) {
			QFilter[] permRoleFilter = {new QFilter("id", "in", permRoleIds)};
			int cnt = PERM_ROLE_HELPER.deleteByFilter(permRoleFilter);
			// A count below one is not treated as failure on its own. The rows are read back, and
			// the method stops only if some still exist, leaving links and relations untouched. If
			// none were found, deletion goes on.
			if (cnt < 1) {
				DynamicObject[] unDelete = PERM_ROLE_HELPER.queryOriginalArray("id", permRoleFilter);
				if (!ObjectUtils.isEmpty(unDelete)) {
					LOGGER.error("doDeleteSame() delete permRole fail. ");
					return false;
				}
			}
		}
		// 数据移除，则关系和角色也要移除
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (!CollectionUtils.isEmpty(userRoleIds)) {
					// 移除角色
					USER_ROLE_HELPER.delete(userRoleIds.toArray(new Long[0]));
				}
				// 移除关系
				RELATION_HELPER.delete(relationIds.toArray(new Long[0]));
				if (!CollectionUtils.isEmpty(customRelationIds)) {
					//删除自定义拥有的数据权限（自定义：数据规则、数据维度、 字段权限）
					doDeleteCustom(customRelationIds, qFilters);
				}
			} catch (Exception e) {
				LOGGER.error("doDeleteSame userRole or relation fail.{}", e.getMessage());
				// The rollback undoes all deletes in this block together. The exception is logged
				// by message only and becomes a false result, so callers never receive it.
				tx.markRollback();
				result = false;
			}
		}
		return result;
	}

	/**
	 * 保存角色成员信息（单个角色，多个成员）
	 *
	 * @param permFileIds   成员信息
	 * @param roleId        角色
	 * @param startDate     生效日期
	 * @param endDate       失效日期
	 */
	public static void saveRoleMember(Long[] permFileIds, String roleId, Date startDate, Date endDate) {
		// Each member gets one detail with the same dates. The fourth and fifth detail arguments
		// are fixed at "0" and 0L, as in saveUserRole.
		RoleMemberModel model = new RoleMemberModel();
		model.setRoleId(roleId);
		List<RoleMemberDetailModel> details = Lists.newArrayListWithExpectedSize(permFileIds.length);
		Arrays.stream(permFileIds).forEach(permFileId -> {
			RoleMemberDetailModel detail = new RoleMemberDetailModel(permFileId, startDate, endDate, "0", 0L);
			details.add(detail);
		});
		model.setDetails(details);
		saveRoleMember(Collections.singletonList(model));
	}

	/**
	 * 保存角色成员信息（多个角色，多个成员，）
	 *
	 * @param roleMembers 角色成员信息
	 */
	public static void saveRoleMember(List<RoleMemberModel> roleMembers) {
		// Null or empty input returns without touching the database or the caches.
		if (CollectionUtils.isEmpty(roleMembers)) {
			return;
		}
		List<String> roleIds = Lists.newArrayListWithCapacity(roleMembers.size());
		// Member ids are collected across all roles, so a member assigned under several roles
		// appears once per role in this list.
		List<Long> permFileIds = Lists.newArrayListWithCapacity(16);
		roleMembers.forEach(roleMember -> {
			roleIds.add(roleMember.getRoleId());
			roleMember.getDetails().forEach(dy -> permFileIds.add(dy.getPermFileId()));
		});
		// 有效期
		boolean enableValidateTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
		// 获取组织人员
		Map<Long, DynamicObject> permFilesById = RoleMemberAssignServiceHelper.getPermFilesById(permFileIds.toArray(new Long[0]));
		Map<String, List<DynamicObject>> roleBuByIds = RoleMemberAssignServiceHelper.getRoleBuById(roleIds);

		// 保存成员和角色的关系
		DynamicObjectCollection userRoleRelations = new DynamicObjectCollection();
		// 组织和角色关系
		DynamicObjectCollection userRoles = new DynamicObjectCollection();
		// 管理范围面板数据
		DynamicObjectCollection permRoles = new DynamicObjectCollection();
		// 当前时间
		Date date = new Date();
		roleMembers.forEach(roleMember -> {
			List<RoleMemberDetailModel> details = roleMember.getDetails();
			// 每条明细占用一个关系ID
			long[] relationIds = RoleMemberAssignServiceHelper.genLongIds("hrcs_userrolerelat", details.size());
			// Ids are reserved up front in batches: one relation id per detail, and one
			// perm_userrole id per detail and org row. Example: 3 members and a role with 2 org
			// rows reserve 3 relation ids and 6 perm ids. The counters below walk both arrays in
			// order, so the inner loop must run exactly details × rows times.
			String[] permIds = RoleMemberAssignServiceHelper.genStringIds("perm_userrole", details.size() * roleBuByIds.get(roleMember.getRoleId()).size());
			AtomicInteger relationIdSize = new AtomicInteger(0);
			AtomicInteger permIdSize = new AtomicInteger(0);
			details.forEach(detail -> {
				long relationId = relationIds[relationIdSize.getAndAdd(1)];
				DynamicObject relation = assembleRelation(relationId, roleMember.getRoleId(), permFilesById.get(detail.getPermFileId()), detail, enableValidateTime, date);
				userRoleRelations.add(relation);
				roleBuByIds.get(roleMember.getRoleId()).forEach(roleBu -> {
					String permId = permIds[permIdSize.getAndAdd(1)];
					DynamicObject permRole = assemblePermRole(permId, roleMember.getRoleId(), relation, roleBu, enableValidateTime);
					permRoles.add(permRole);
					// The link is built from the scope record just made, which ties it to both the
					// relation id and the perm_userrole id.
					userRoles.add(assembleUserRole(roleBu, relation, permRole));
				});
			});
		});
		// doSave throws IllegalStateException on failure, and the cache clear below is then
		// skipped.
		doSave(userRoleRelations, userRoles, permRoles);
		// Caches are cleared after the save has completed.
		HRPermCacheMgr.clearAllCacheAndNotifyAsync(permFileIds);
	}

	/**
	 * customenable "0" marks a plain assignment; assembleRelationCustom writes "1" for custom
	 * ones.
	 */
	private static DynamicObject assembleRelation(long relationId, String roleId, DynamicObject permFile, RoleMemberDetailModel detail, boolean enableValidateTime, Date now) {
		// 生成关系
		DynamicObject relation = RELATION_HELPER.generateEmptyDynamicObject();
		relation.set("id", relationId);
		relation.set("permfile", permFile.getLong("id"));
		// The user id comes from the member record, so that record must carry "user.id".
		relation.set("user", permFile.getLong("user.id"));
		relation.set("role", roleId);
		relation.set("customenable", "0");
		// Validity dates are written only while the validity feature is on; otherwise these fields
		// are left unset.
		if (enableValidateTime) {
			relation.set("validstart", PermRoleUtil.formatStartDate(detail.getValidStart()));
			relation.set("validend", PermRoleUtil.formatEndDate(detail.getValidEnd()));
		}
		setSysField(relation, now);
		return relation;
	}

	/**
	 * The scope record copies the user and the already formatted validity dates from the relation,
	 * so both rows carry identical start and end values.
	 */
	private static DynamicObject assemblePermRole(String id, String roleId, DynamicObject relation, DynamicObject roleBu, boolean enableValidateTime) {
		// 组装组织范围代码
		DynamicObject permRole = PERM_ROLE_HELPER.generateEmptyDynamicObject();
		permRole.set("id", id);
		permRole.set("user", relation.get("user"));
		permRole.set("org", roleBu.get("org.id"));
		permRole.set("role", roleId);
		// includesuborg copies the "containssub" flag of the role's org row.
		permRole.set("includesuborg", roleBu.get("containssub"));
		// dimtype and source are the same fixed values that the custom path in the six-argument
		// assembleUserRole writes.
		permRole.set("dimtype", "bos_org");
		permRole.set("source", "2");
		if (enableValidateTime) {
			permRole.set("starttime", relation.get("validstart"));
			permRole.set("endtime", relation.get("validend"));
		}
		return permRole;
	}

	/**
	 * No id is set here. The link points at the relation through "userrolerealt" and at the scope
	 * record through "userrolepf", which doDeleteSame later reads back as "userrolepf.id".
	 */
	private static DynamicObject assembleUserRole(DynamicObject roleBu, DynamicObject relation, DynamicObject permRole) {
		// 组装组织和角色关系
		DynamicObject userRole = USER_ROLE_HELPER.generateEmptyDynamicObject();
		userRole.set("org", roleBu.get("org.id"));
		userRole.set("includesuborg", roleBu.get("containssub"));
		userRole.set("userrolerealt", relation.get("id"));
		userRole.set("userrolepf", permRole.get("id"));
		userRole.set("bucafunc", roleBu.get("hrbucafunc"));
		return userRole;
	}

	private static void doSave(DynamicObjectCollection userRoleRelations, DynamicObjectCollection userRoles, DynamicObjectCollection permRoles) {
		// The organisation-scope rows are saved first. Only a non-empty save result lets the
		// org-role and relation rows be written, in a separate new transaction that is rolled back
		// as a whole on any exception. On failure the saved scope rows are removed again and an
		// exception is thrown to the caller.
		Object[] permRoleSave = PERM_ROLE_HELPER.save(permRoles);
		if (!ObjectUtils.isEmpty(permRoleSave)) {
			RuntimeException failure = null;
			try (TXHandle tx = TX.requiresNew()) {
				try {
					USER_ROLE_HELPER.save(userRoles);
					RELATION_HELPER.save(userRoleRelations);
				} catch (Exception e) {
					LOGGER.error("save userRole or relation fail.{}", e.getMessage());
					tx.markRollback();
					failure = new IllegalStateException("save userRole or relation fail.", e);
				}
			}
			// The compensating delete runs after the transaction block has closed, so it is not
			// part of the rolled-back work; the cause stays attached to the thrown exception.
			if (failure != null) {
				deletePermRoles(permRoles);
				throw failure;
			}
		} else {
			LOGGER.error("save permRole fail.");
			throw new IllegalStateException("save permRole fail.");
		}
	}

	/**
	 * Deletes by the ids assigned during assembly, which are exactly the scope rows this call
	 * tried to save.
	 */
	private static void deletePermRoles(DynamicObjectCollection permRoles) {
		Set<String> ids = permRoles.stream().map(dy -> dy.getString("id")).collect(Collectors.toSet());
		PERM_ROLE_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
	}

	/**
	 * 保存指定下的人员对应的多个角色
	 *
	 * @param roleIds     角色 ID
	 * @param permFileId  人员 ID
	 * @param startDate   开始时间
	 * @param endDate     结束时间
	 */
	public static void saveUserRole(String[] roleIds, Long permFileId, Date startDate, Date endDate) {
		// Null or empty role ids are logged and ignored, and no cache is cleared.
		if (ObjectUtils.isEmpty(roleIds)) {
			LOGGER.error("saveUserRole() roleIds is empty.");
			return;
		}
		List<RoleMemberModel> models = Lists.newArrayListWithExpectedSize(roleIds.length);
		Arrays.stream(roleIds).forEach(roleId -> {
			RoleMemberModel model = new RoleMemberModel();
			model.setRoleId(roleId);
			// Each role becomes its own model with one detail for the same member, so the member
			// ends up with one relation per role.
			model.setDetails(Collections.singletonList(new RoleMemberDetailModel(permFileId, startDate, endDate, "0", 0L)));
			models.add(model);
		});
		saveRoleMember(models);
	}

	/**
	 * 自定义角色成员（创建一个新的人员-角色的单据）
	 *
	 * @param view        界面
	 * @param roleId      角色ID
	 * @param permFileId  组织人员ID
	 * @param models      角色成员模型
	 */
	public static void saveRoleMemCustom(IFormView view, String roleId, long permFileId, Date validStart, Date validEnd, List<RoleDataPermModel> models) {
		// An empty model list returns before any relation is built, so nothing is saved and no
		// cache is cleared.
		if (CollectionUtils.isEmpty(models)) {
			return;
		}
		Date now = new Date();
		// 有效期
		boolean enableValidateTime = RoleMemberAssignServiceHelper.enablePermValidateTime();

		DynamicObjectCollection userRoles = new DynamicObjectCollection();
		DynamicObjectCollection permUserRoles = new DynamicObjectCollection();
		DynamicObjectCollection dimGroups = new DynamicObjectCollection();
		DynamicObjectCollection dataRules = new DynamicObjectCollection();
		// 保存成员和角色的关系
		DynamicObject relation = assembleRelationCustom(roleId, permFileId, now, validStart, validEnd, enableValidateTime);
		models.forEach(model -> {
			//生成角色组织
			assembleUserRole(model, relation, roleId, enableValidateTime, userRoles, permUserRoles);
			// 维度组
			assembleDimGroup(model, relation, now, dimGroups);
			// 数据规则
			assembleDataRule(model, relation, now, dataRules);
		});
		// The cache clear runs only if doSaveCustom returns normally; a failure throws past it.
		doSaveCustom(view, relation, userRoles, permUserRoles, dimGroups, dataRules);
		HRPermCacheMgr.clearAllCacheAndNotifyAsync(permFileId);
	}

	/**
	 * Follows the doSave pattern: scope rows are saved first outside a transaction, then the rest
	 * in a new transaction, and the scope rows are deleted again if that transaction fails.
	 */
	private static void doSaveCustom(IFormView view, DynamicObject relation, DynamicObjectCollection userRoles, DynamicObjectCollection permUserRoles, DynamicObjectCollection dimGroups, DynamicObjectCollection dataRules) {
		// An empty save result is treated as failure and thrown as IllegalStateException, and
		// nothing else is written.
		Object[] permRoleSave = PERM_ROLE_HELPER.save(permUserRoles);
		if (!ObjectUtils.isEmpty(permRoleSave)) {
			RuntimeException failure = null;
			try (TXHandle tx = TX.requiresNew()) {
				try {
					// Links, dimension groups and data rules are saved only when non-empty, but
					// the relation is always saved.
					notEmptyExecute(userRoles, USER_ROLE_HELPER::save);
					RELATION_HELPER.save(new DynamicObject[]{relation});
					notEmptyExecute(dimGroups, DIM_GRP_HELPER::save);
					notEmptyExecute(dataRules, DATA_RULE_HELPER::save);
					//保存字段权限
					saveRoleFieldPerm(view, relation);
				} catch (Exception e) {
					LOGGER.error("doSaveCustom() save userRole or relation fail.", e);
					tx.markRollback();
					failure = new IllegalStateException("doSaveCustom() save userRole or relation fail.", e);
				}
			}
			if (failure != null) {
				deletePermRoles(permUserRoles);
				throw failure;
			}
		} else {
			LOGGER.error("save permRole fail.");
			throw new IllegalStateException("save permRole fail.");
		}
	}

	/**
	 * 保存字段权限
	 *
	 * @param view     视图
	 * @param relation 关系数据
	 */
	private static void saveRoleFieldPerm(IFormView view, DynamicObject relation) {

		RoleServiceHelper.getRoleId(view);
		// Field permissions come from the form's page cache, not from the models. The view must
		// therefore be the one whose cache holds the edited field settings.
		PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(view.getPageCache());
		//获取字段权限信息
		Map<String, UserRoleFieldPermInfo> fieldPermInfo = pageCacheUtil.getFieldPermData();
		HRBaseServiceHelper userFieldPermHelper = new HRBaseServiceHelper("hrcs_userfield");
		DynamicObject roleFieldPerm = userFieldPermHelper.generateEmptyDynamicObject();
		DynamicObjectType roleFieldType = roleFieldPerm.getDynamicObjectType();
		DynamicObjectCollection userFieldPerms = new DynamicObjectCollection();
		for (Map.Entry<String, UserRoleFieldPermInfo> tempMap : fieldPermInfo.entrySet()) {
			// Keys have the form app@entity: a key "x@y" gives app "x" and entity type "y". A key
			// without "@" throws ArrayIndexOutOfBoundsException, which doSaveCustom turns into a
			// rollback.
			String[] entityTypeInfo = tempMap.getKey().split("@");
			// A fresh object of the same type is created per key; the template made above only
			// supplies the type.
			roleFieldPerm = new DynamicObject(roleFieldType);
			roleFieldPerm.set("userrolerealt", relation.get("id"));
			roleFieldPerm.set(ENTITYTYPE, entityTypeInfo[1]);
			roleFieldPerm.set("app", entityTypeInfo[0]);
			UserRoleFieldPermInfo userRoleFieldPermInfo = tempMap.getValue();
			List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
			// Entities with no field entries are skipped and get no record.
			if (CollectionUtils.isEmpty(fieldList)) {
				continue;
			}
			DynamicObjectCollection coll = userFieldPermHelper.generateEmptyEntryCollection(roleFieldPerm, FIELDPERMENTRY);
			for (FieldPermModel field : fieldList) {
				// One entry per field, holding its read ban and write ban.
				DynamicObject fieldPermEntry = userFieldPermHelper.generateEmptyEntryDynamicObject(FIELDPERMENTRY);
				fieldPermEntry.set("fieldname", field.getFiledNum());
				fieldPermEntry.set("isbanread", field.getIsBanRead());
				fieldPermEntry.set("isbanwrite", field.getIsBanWrite());
				coll.add(fieldPermEntry);
			}
			roleFieldPerm.set(FIELDPERMENTRY, coll);
			userFieldPerms.add(roleFieldPerm);
		}
		// The relation's existing field records are deleted before saving, so an empty cache
		// leaves the relation with none.
		userFieldPermHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerealt", "=", relation.get("id"))});
		if (!CollectionUtils.isEmpty(userFieldPerms)) {
			userFieldPermHelper.save(userFieldPerms);
		}
	}

	/**
	 * Unlike assembleRelation, the member is loaded here by its id and the relation id is
	 * generated singly.
	 */
	private static DynamicObject assembleRelationCustom(String roleId, long permFileId, Date now, Date validStart, Date validEnd, boolean enableValidateTime) {
		// The member must exist, since its "user.id" is read without a null check.
		DynamicObject permFileById = RoleMemberAssignServiceHelper.getPermFileById(permFileId);
		// 组装关系
		DynamicObject relation = RELATION_HELPER.generateEmptyDynamicObject();
		relation.set("permfile", permFileId);
		relation.set("user", permFileById.get("user.id"));
		relation.set("role", roleId);
		if (enableValidateTime) {
			relation.set("validstart", PermRoleUtil.formatStartDate(validStart));
			relation.set("validend", PermRoleUtil.formatEndDate(validEnd));
		}
		relation.set("customenable", "1");
		relation.set("id", RoleMemberAssignServiceHelper.genLongId("hrcs_userrolerelat"));
		setSysField(relation, now);
		return relation;
	}

	/**
	 * 维度组
	 *
	 * @param model      角色数据权限模型
	 * @param relation   人员-角色关系
	 * @param now        时间
	 * @param dimGroups  维度组
	 */
	private static void assembleDimGroup(RoleDataPermModel model, DynamicObject relation, Date now, DynamicObjectCollection dimGroups) {
		// Each dimension group in the model becomes one header row whose "index" keeps the group's
		// sequence, with one entry row per dimension value.
		model.getDimGroupMap().values().forEach(dimGroup -> {
			DynamicObject dimGrpDy = DIM_GRP_HELPER.generateEmptyDynamicObject();
			dimGrpDy.set("userrolerelat", relation.get("id"));
			dimGrpDy.set("bucafunc", model.getHrBuCaFunc());
			dimGrpDy.set("index", dimGroup.getSeq());
			setSysField(dimGrpDy, now);
			DynamicObjectCollection entryColl = DIM_GRP_HELPER.generateEmptyEntryCollection(dimGrpDy, "entry");

			for (DimModel dimModel : dimGroup.getDimMap().values()) {
				Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
				// A dimension with no values still gets one row with an empty dimval, so that its
				// "isall" limit is stored; containssub is then "0".
				if (CollectionUtils.isEmpty(dimValues)) {
					DynamicObject dimValueDy = DIM_GRP_HELPER.generateEmptyEntryDynamicObject("entry");
					dimValueDy.set("dimension", dimModel.getDimId());
					dimValueDy.set("containssub", "0");
					dimValueDy.set("isall", dimModel.getLimit());
					dimValueDy.set("dimval", "");
					entryColl.add(dimValueDy);
				} else {
					// The map keys are not used here; each row takes its value from the inner
					// map's "id".
					dimModel.getDimValues().forEach((dimId, valueMap) -> {
						DynamicObject dimValueDy = DIM_GRP_HELPER.generateEmptyEntryDynamicObject("entry");
						dimValueDy.set("dimension", dimModel.getDimId());
						dimValueDy.set("containssub", valueMap.get("includeSub"));
						dimValueDy.set("isall", dimModel.getLimit());
						dimValueDy.set("dimval", valueMap.get("id"));
						dimValueDy.set("admincontainssub", valueMap.get("includeSubAdminOrg"));

						// Both otClassify and structProject may arrive either as a map holding
						// "id" or as a plain value, and both forms are parsed to a long. For
						// example, {id=12} and "12" both give 12. A non-numeric value throws
						// NumberFormatException.
						Object classify = valueMap.get("otClassify");
						if (Objects.nonNull(classify)) {
							if (classify instanceof Map) {
								dimValueDy.set("otclassify", Long.parseLong(((Map<?, ?>) classify).get("id").toString()));
							} else {
								dimValueDy.set("otclassify", Long.parseLong(classify.toString()));
							}
						}
						Object structProject = valueMap.get("structProject");
						if (Objects.nonNull(structProject)) {
							if (structProject instanceof Map) {
								dimValueDy.set("structproject", Long.parseLong(((Map<?, ?>) structProject).get("id").toString()));
							} else {
								dimValueDy.set("structproject", Long.parseLong(structProject.toString()));
							}
						}
						entryColl.add(dimValueDy);
					});
				}

			}
			dimGroups.add(dimGrpDy);
		});
	}

	/**
	 * 角色组织
	 *
	 * @param model             角色数据权限模型
	 * @param relation          人员-角色关系
	 * @param roleId            角色ID
	 * @param enableValidateTime  是否启用有效期
	 * @param userRoles         角色-组织范围
	 * @param permUserRoles     角色-组织范围代码
	 */
	private static void assembleUserRole(RoleDataPermModel model, DynamicObject relation, String roleId, boolean enableValidateTime, DynamicObjectCollection userRoles, DynamicObjectCollection permUserRoles) {
		// One scope record and one org-role link per organisation in the model. The org key is a
		// string: it is parsed to Long for the scope record but set as is on the link. Each record
		// reserves its own perm id, unlike the batch reservation in saveRoleMember.
		model.getOrgMap().forEach((orgId, orgData) -> {
			DynamicObject permRole = PERM_ROLE_HELPER.generateEmptyDynamicObject();
			permRole.set("id", RoleMemberAssignServiceHelper.genStringId("perm_userrole"));
			permRole.set("user", relation.get("user"));
			permRole.set("org", Long.valueOf(orgId));
			permRole.set("role", roleId);
			permRole.set("dimtype", "bos_org");
			permRole.set("includesuborg", orgData.get("includeSub"));
			permRole.set("source", "2");
			if (enableValidateTime) {
				permRole.set("starttime", relation.get("validstart"));
				permRole.set("endtime", relation.get("validend"));
			}
			permUserRoles.add(permRole);
			DynamicObject userRole = USER_ROLE_HELPER.generateEmptyDynamicObject();
			userRole.set("org", orgId);
			userRole.set("includesuborg", orgData.get("includeSub"));
			userRole.set("userrolerealt", relation.get("id"));
			userRole.set("bucafunc", model.getHrBuCaFunc());
			userRole.set("userrolepf", permRole.get("id"));
			userRoles.add(userRole);
		});
	}

	/**
	 * 数据模型
	 *
	 * @param model            角色数据权限模型
	 * @param relation         人员-角色关系
	 * @param now              时间
	 * @param dataRules        数据规则
	 */
	private static void assembleDataRule(RoleDataPermModel model, DynamicObject relation, Date now, DynamicObjectCollection dataRules) {
		// A null or empty rule map leaves dataRules unchanged.
		if (CollectionUtils.isEmpty(model.getAppEntity2DataRules())) {
			LOGGER.info("assembleDataRule() data is empty.");
			return;
		}
		model.getAppEntity2DataRules().forEach((appEntity, dataRuleMainModel) -> {
			// "emptyFlag" keys, at the app level and in both inner maps, are skipped and produce
			// no rows.
			if (HRStringUtils.equals("emptyFlag", appEntity)) {
				return;
			}
			// Keys are "app#entity", with the app at index 0 and the entity type at index 1,
			// matching the keys that setRoleDataRuleModel and genDataRuleModel build.
			String[] split = appEntity.split("#");
			DynamicObject dataRuleMain = DATA_RULE_HELPER.generateEmptyDynamicObject();
			dataRuleMain.set("app", split[0]);
			dataRuleMain.set(ENTITYTYPE, split[1]);
			dataRuleMain.set("userrolerelate", relation.getLong("id"));
			setSysFieldDataRule(dataRuleMain, now);
			DynamicObjectCollection entryColl = DATA_RULE_HELPER.generateEmptyEntryCollection(dataRuleMain, "dataruleentry");
			dataRuleMainModel.getDataRuleMap().forEach((ruleId, rule) -> {
				if (HRStringUtils.equals("emptyFlag", ruleId)) {
					return;
				}
				// One entry row is written per permission item of each rule, so a rule with items
				// p1 and p2 gives two rows with the same datarule.
				rule.getPermItem().forEach(permItem -> {
					DynamicObject dataRuleEntry = DATA_RULE_HELPER.generateEmptyEntryDynamicObject("dataruleentry");
					dataRuleEntry.set("permitem", permItem);
					dataRuleEntry.set("datarule", rule.getDataRuleId());
					entryColl.add(dataRuleEntry);
				});
			});
			DynamicObjectCollection bdEntryColl = DATA_RULE_HELPER.generateEmptyEntryCollection(dataRuleMain, "bddataruleentry");
			// Each base-data rule gives one row, carrying its property key and number.
			dataRuleMainModel.getBdDataRuleMap().forEach((ruleId, bdDataRuleEntryModel) -> {
				if (HRStringUtils.equals("emptyFlag", ruleId)) {
					return;
				}
				DynamicObject dataRuleEntry = DATA_RULE_HELPER.generateEmptyEntryDynamicObject("bddataruleentry");
				dataRuleEntry.set("propkey", bdDataRuleEntryModel.getProperty());
				dataRuleEntry.set("propentnum", bdDataRuleEntryModel.getPropertyNum());
				dataRuleEntry.set("bddatarule", bdDataRuleEntryModel.getDataRuleId());
				bdEntryColl.add(dataRuleEntry);
			});
			// A header is added even when both entry collections stay empty.
			dataRules.add(dataRuleMain);
		});
	}

	/**
	 * Stamps the same audit values as setSysField, but into the differently named audit fields of
	 * the data-rule entity.
	 */
	private static void setSysFieldDataRule(DynamicObject dataRuleMain, Date date) {
		dataRuleMain.set("createdatefield", date);
		dataRuleMain.set("createrfield", RequestContext.get().getCurrUserId());
		dataRuleMain.set("modifydatefield", date);
		dataRuleMain.set("modifierfield", RequestContext.get().getCurrUserId());
	}

	/**
	 * Create and modify time are the same date, and the user is the current request user. Each
	 * save passes one date, so all rows written in that save share it.
	 */
	public static void setSysField(DynamicObject object, Date date) {
		object.set("createtime", date);
		object.set("creator", RequestContext.get().getCurrUserId());
		object.set("modifytime", date);
		object.set("modifier", RequestContext.get().getCurrUserId());
	}

	/**
	 * 组装业务范围、维度组、数据规则
	 *
	 * @param roleId         角色ID
	 * @param newflag        为 true 时不带出已有的组织、维度值和数据规则
	 * @return               角色数据权限模型
	 */
	public static Map<String, RoleDataPermModel> assembleRoleDataPermModelList(String roleId, boolean newflag) {
		// The result is keyed by business-scope id as a string, with one model per scope for which
		// the role has org rows.
		Map<String, RoleDataPermModel> roleDataPermModelMap = Maps.newHashMapWithExpectedSize(16);
		//查询角色对应的业务范围、维度组、数据规则
		Map<Long, List<DynamicObject>> roleBuById = RoleMemberAssignServiceHelper.getRoleBuGroupByBu(roleId);
		Set<Long> buIdSet = roleBuById.keySet();
		// Dimension groups are fetched for all scopes at once and then grouped by their
		// "bucafunc.id".
		DynamicObject[] roleImgGrpDys = RoleMemberAssignServiceHelper.geRoledimgrp(roleId, buIdSet);
		Map<Long, List<DynamicObject>> roleImgGrpDysGroupByBu = Arrays.stream(roleImgGrpDys).collect(Collectors.groupingBy(roleImgGrpDy -> roleImgGrpDy.getLong("bucafunc.id")));
		//根据业务范围查询所包含业务实体
		Map<Long, List<String>> appByHrbucafunc = RoleMemberAssignServiceHelper.getAppByHrbucafunc(buIdSet);
		Map<Long, DynamicObject[]> roleDataRuleByHrbu = Maps.newHashMapWithExpectedSize(16);
		// One rule query per scope, given that scope's apps.
		appByHrbucafunc.forEach((appByBuKey, appByBuValue) -> {
			DynamicObject[] roleDataRuleDynamic = RoleMemberAssignServiceHelper.geDataRuleByApp(appByBuValue, roleId);
			roleDataRuleByHrbu.put(appByBuKey, roleDataRuleDynamic);
		});
		roleBuById.forEach((buKey, value) -> {
			Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
			Map<String, DimGrpModel> dimGroupMap = Maps.newHashMapWithExpectedSize(16);
			RoleDataPermModel roleDataPermModel = new RoleDataPermModel();
			//为数据权限模型设置业务范围
			setOrgList(buKey, value, roleDataPermModel, newflag);
			//为数据权限模型设置维度组
			List<DynamicObject> roleImgGrpList = roleImgGrpDysGroupByBu.get(buKey);
			// A scope with no dimension groups gets an empty map.
			Optional.ofNullable(roleImgGrpList).ifPresent(roleImgGrps -> {
				roleImgGrps.forEach(roleImgGrp -> {
					DimGrpModel dimGrpModel = new DimGrpModel();
					// setDimGroupModel puts the model into dimGroupMap itself, keyed by the group
					// id.
					setDimGroupModel(dimGroupMap, roleImgGrp, dimGrpModel, newflag);
				});
			});
			roleDataPermModel.setDimGroupMap(dimGroupMap);
			//为数据权限模型设置数据权限
			setRoleDataRuleModel(appEntity2DataRules, roleDataRuleByHrbu.getOrDefault(buKey, new DynamicObject[0]), newflag);
			roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
			roleDataPermModelMap.put(buKey.toString(), roleDataPermModel);
		});
		return roleDataPermModelMap;
	}

	/**
	 * 角色数据权限关系实体
	 *
	 * @param appEntity2DataRules   数据规则
	 * @param roleDataRuleDynamic   数据规则
	 * @param newflag               为 true 时不带出已有的数据规则
	 */
	private static void setRoleDataRuleModel(Map<String, RoleDataRuleMainModel> appEntity2DataRules, DynamicObject[] roleDataRuleDynamic, boolean newflag) {
		// Entry rows are grouped by "datarule.id", and each group becomes one rule model listing
		// all its "permitem.id" values. This is the reverse of the row-per-item layout that
		// assembleDataRule writes.
		Arrays.stream(roleDataRuleDynamic).forEach(roleDataRuleObj -> {
			String entitytype = roleDataRuleObj.getString(ENTITYTYPE);
			RoleDataRuleMainModel roleDataRuleMainModel = new RoleDataRuleMainModel();
			DynamicObjectCollection roleDataruleEntry = roleDataRuleObj.getDynamicObjectCollection("roledataruleentry");
			DynamicObjectCollection roleBdRuleEntry = roleDataRuleObj.getDynamicObjectCollection("hrcs_rolebdruleentry");
			Map<String, RoleDataRuleEntryModel> dataRuleMap = Maps.newHashMapWithExpectedSize(roleDataruleEntry.size());
			Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = Maps.newHashMapWithExpectedSize(roleBdRuleEntry.size());
			//获取角色数据权限
			Map<Long, List<DynamicObject>> dataRule = roleDataruleEntry.stream().collect(Collectors.groupingBy(roleDataGroup -> roleDataGroup.getLong("datarule.id")));
			dataRule.forEach((dataRuleKey, dataRuleValue) -> {
				RoleDataRuleEntryModel roleDataRuleEntryModel = new RoleDataRuleEntryModel();
				roleDataRuleEntryModel.setBusinessObject(entitytype);
				roleDataRuleEntryModel.setDataRuleId(String.valueOf(dataRuleKey));
				roleDataRuleEntryModel.setPermItem(dataRuleValue.stream().map(roleDataRuleEntryDynamic -> roleDataRuleEntryDynamic.getString("permitem.id")).collect(Collectors.toList()));
				dataRuleMap.put(String.valueOf(dataRuleKey), roleDataRuleEntryModel);
			});
			//获取角色数据规则基础字段
			roleBdRuleEntry.forEach(roleBdRuleEntryDyn -> {
				RoleBdDataRuleEntryModel roleBdDataRuleEntryModel = new RoleBdDataRuleEntryModel();
				String proKey = roleBdRuleEntryDyn.getString("propkey");
				roleBdDataRuleEntryModel.setBusinessObject(entitytype);
				roleBdDataRuleEntryModel.setDataRuleId(roleBdRuleEntryDyn.getString("bddatarule.id"));
				roleBdDataRuleEntryModel.setProperty(roleBdRuleEntryDyn.getString("propkey"));
				roleBdDataRuleEntryModel.setPropertyNum(roleBdRuleEntryDyn.getString("propentnum"));
				bdDataRuleMap.put(proKey, roleBdDataRuleEntryModel);
			});
			// With newflag the rule maps are emptied, but the app#entity key is still added, so
			// the entity stays listed without rules.
			if (newflag) {
				roleDataRuleMainModel.setDataRuleMap(new HashMap<>());
				roleDataRuleMainModel.setBdDataRuleMap(new HashMap<>());
			} else {
				roleDataRuleMainModel.setDataRuleMap(dataRuleMap);
				roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleMap);
			}
			String concat = roleDataRuleObj.getString("app").concat("#").concat(entitytype);
			appEntity2DataRules.put(concat, roleDataRuleMainModel);
		});
	}

	/**
	 * 角色数据权限维度组实体
	 *
	 * @param dimGroupMap     维度组
	 * @param roleImgGrp      数据维度范围信息
	 * @param dimGrpModel     数据维度范围信息模型
	 * @param newflag         为 true 时不带出已有的维度值
	 */
	private static void setDimGroupModel(Map<String, DimGrpModel> dimGroupMap, DynamicObject roleImgGrp, DimGrpModel dimGrpModel, boolean newflag) {
		// A TreeMap keyed by dimension number, so dimensions come out sorted by number.
		TreeMap<String, DimModel> dimMap = Maps.newTreeMap();
		dimGrpModel.setDimGroup(String.valueOf(roleImgGrp.get("id")));
		dimGrpModel.setSeq(roleImgGrp.getInt("index"));
		//获取数据维度分录信息
		DynamicObjectCollection entry = roleImgGrp.getDynamicObjectCollection("entry");
		//根据维度id分组
		Map<Long, List<DynamicObject>> entriesByDimId = entry.stream().collect(Collectors.groupingBy(en -> en.getLong("dimension.id")));
		// Entries are grouped by dimension id, and the first entry of each group supplies the
		// number.
		entriesByDimId.forEach((dimId, dimensionValue) -> {
			String dimNumber = dimensionValue.get(0).getString("dimension.number");
			DimModel dimModel = new DimModel();
			dimModel.setDimId(dimId.toString());
			dimModel.setDimNumber(dimNumber);
			Map<String, Map<String, Object>> dimValues = Maps.newHashMapWithExpectedSize(dimensionValue.size());
			dimensionValue.forEach(dimModelVal -> {
				Map<String, Object> dimValMap = Maps.newHashMapWithExpectedSize(16);
				dimModel.setDimNumber(dimModelVal.getString("dimension.number"));
				// With newflag the loop only sets the dimension number and returns, so the values
				// stay empty and the limit is never set.
				if (newflag) {
					return;
				}
				DynamicObject structProject = dimModelVal.getDynamicObject("structproject");
				String dimVal = dimModelVal.getString("dimval");
				RoleDataPermHelper.getDimensionValName(dimModelVal, dimValMap, dimVal);
				dimValMap.put("includeSub", dimModelVal.get("containssub"));
				dimValMap.put("includeSubAdminOrg", dimModelVal.get("admincontainssub"));
				dimValMap.put("dimval", dimVal);
				dimValMap.put("id", dimVal);
				// The limit is set once per value row, so with several rows the last one wins.
				dimModel.setLimit(dimModelVal.getBoolean("isall") ? "1" : "0");
				if (null != structProject) {
					dimValMap.put("structProject", structProject);
					// Rows with a structure project are keyed as dimval#projectPk, e.g. "100#7",
					// so one dimval can appear once per project; other rows are keyed by dimval
					// alone.
					dimValues.put(dimVal + "#" + structProject.getPkValue(), dimValMap);
				} else {
					dimValues.put(dimVal, dimValMap);
				}
			});
			dimModel.setDimValues(dimValues);
			dimMap.put(dimNumber, dimModel);
		});
		dimGrpModel.setDimMap(dimMap);
		dimGroupMap.put(roleImgGrp.getString("id"), dimGrpModel);
	}

	/**
	 * 数据权限模型业务范围信息
	 *
	 * @param buKey             业务范围ID
	 * @param value             角色业务范围数据
	 * @param roleDataPermModel 角色数据模型
	 * @param newflag           为 true 时不带出已有的组织
	 */
	private static void setOrgList(Long buKey, List<DynamicObject> value, RoleDataPermModel roleDataPermModel, boolean newflag) {
		//数据权限模型业务范围信息
		Map<String, Map<String, Object>> orgMap = Maps.newHashMapWithExpectedSize(16);
		// The business scope is set even with newflag; only the org map is then replaced by an
		// empty one.
		roleDataPermModel.setHrBuCaFunc(buKey);
		value.forEach(dynamicObject -> {
			Map<String, Object> orgInfoMap = Maps.newHashMapWithExpectedSize(16);
			// Here "id" is stored as a String and includeSub as a Boolean, whereas genOrgMaps
			// stores "id" as a Long.
			orgInfoMap.put("id", dynamicObject.getString("org.id"));
			orgInfoMap.put("name", dynamicObject.getString("org.name"));
			orgInfoMap.put("includeSub", dynamicObject.getBoolean("containssub"));
			// The map is keyed by org id, so repeated org rows collapse to the last one.
			orgMap.put(dynamicObject.getString("org.id"), orgInfoMap);
		});
		if (newflag) {
			roleDataPermModel.setOrgMap(new HashMap<>());
		} else {
			roleDataPermModel.setOrgMap(orgMap);
		}
	}

	/**
	 * 获取成员的自定义权限
	 *
	 * @param relationId 成员-角色ID
	 * @return 成员拥有的自定义权限
	 */
	public static List<RoleDataPermModel> getRoleMemberInfoCustom(Long relationId) {
		List<RoleDataPermModel> roleDataPermModels = Lists.newArrayListWithExpectedSize(16);
		// The relation's org-role links decide which business scopes are read, which dimension
		// groups are loaded and which models are returned.
		DynamicObject[] userRoleByRelation = RoleMemberAssignServiceHelper.getUserRoleByRelation(relationId);
		// "bucafunc" is read as a string and parsed, so every link must carry a numeric scope.
		Set<Long> bucafuncIds = Arrays.stream(userRoleByRelation).map(dy -> Long.valueOf(dy.getString("bucafunc"))).collect(Collectors.toSet());
		DynamicObject[] userDimGrps = RoleMemberAssignServiceHelper.getUserDimGrps(relationId, bucafuncIds);
		DynamicObject[] userDataRule = RoleMemberAssignServiceHelper.getUserDataRule(relationId);
		return assemblePermModel(bucafuncIds, userRoleByRelation, userDimGrps, userDataRule, roleDataPermModels);
	}

	private static List<RoleDataPermModel> assemblePermModel(Set<Long> bucafuncIds, DynamicObject[] userRoleByRelation, DynamicObject[] userDimGrps, DynamicObject[] userDataRule, List<RoleDataPermModel> roleDataPermModels) {
		//业务范围
		Map<String, List<DynamicObject>> orgByBucafunc = Arrays.stream(userRoleByRelation).collect(Collectors.groupingBy(dy -> dy.getString("bucafunc")));
		//维度组
		Map<String, List<DynamicObject>> dimGroupByBucafunc = Arrays.stream(userDimGrps).collect(Collectors.groupingBy(dy -> dy.getString("bucafunc.id")));
		//根据业务范围确定实体信息
		Map<Long, Set<String>> appsByHrbucafunc = RoleMemberAssignServiceHelper.getAppsByHrbucafunc(bucafuncIds);
		//自定义实体分配关系
		Map<String, Long> entitySpecFuncMap = HRRoleFunctionPermHelper.getAllEntitySpecFunc();
		orgByBucafunc.forEach((bucafunc, orgs) -> {
			RoleDataPermModel permModel = new RoleDataPermModel();
			permModel.setHrBuCaFunc(Long.parseLong(bucafunc));
			//维度组
			permModel.setDimGroupMap(genDimGrpModel(dimGroupByBucafunc.get(bucafunc)));
			//业务范围
			permModel.setOrgMap(genOrgMaps(orgByBucafunc.get(bucafunc)));
			//数据规则
			Set<String> appIds = appsByHrbucafunc.get(Long.parseLong(bucafunc));
			// A scope with no mapped apps is logged, and its model gets no data rules set; the
			// same happens when the relation has no rules at all.
			if (CollectionUtils.isEmpty(appIds)) {
				LOGGER.error("assemblePermModel() bucafunc:{} mapping appId is null", bucafunc);
			} else {
				if (!ObjectUtils.isEmpty(userDataRule)) {
					LOGGER.info("assemblePermModel() bucafunc:{} mapping appId:{}", bucafunc, appIds);
					List<DynamicObject> userDataRulesByAppId = Arrays.stream(userDataRule).filter(dy -> appIds.contains(dy.getString("app.id")) || (entitySpecFuncMap.containsKey(dy.getString("entitytype.number")) && HRStringUtils.equals(entitySpecFuncMap.get(dy.getString("entitytype.number")).toString(), bucafunc))).collect(Collectors.toList());
					permModel.setAppEntity2DataRules(genDataRuleModel(userDataRulesByAppId));
				}
			}
			roleDataPermModels.add(permModel);
		});
		return roleDataPermModels;
	}

	private static Map<String, Map<String, Object>> genOrgMaps(List<DynamicObject> orgInfos) {
		Map<String, Map<String, Object>> orgMaps = Maps.newHashMapWithExpectedSize(orgInfos.size());
		orgInfos.forEach(orgInfo -> {
			Map<String, Object> orgMap = Maps.newHashMapWithExpectedSize(orgInfos.size());
			orgMap.put("id", orgInfo.getLong("org.id"));
			orgMap.put("name", orgInfo.getString("org.name"));
			orgMap.put("includeSub", orgInfo.getBoolean("includesuborg"));
			orgMaps.put(orgInfo.getString("org.id"), orgMap);
		});
		return orgMaps;
	}

	/**
	 * Null or empty input gives an empty map without any query.
	 */
	private static Map<String, DimGrpModel> genDimGrpModel(List<DynamicObject> dimGroups) {
		Map<String, DimGrpModel> dimGroupMap = Maps.newHashMapWithExpectedSize(16);
		if (CollectionUtils.isEmpty(dimGroups)) {
			return dimGroupMap;
		}
		Set<Long> dimIdSet = dimGroups.stream().flatMap(it -> it.getDynamicObjectCollection("entry").stream())
				.map(it -> it.getLong("dimension.id")).collect(Collectors.toSet());
		HRBaseServiceHelper dimServiceHelper = new HRBaseServiceHelper("hrcs_dimension");
        // One query fetches the show type of every dimension used, and duplicate ids keep their
        // first value.
        Map<String, String> showTypeMap = Arrays.stream(dimServiceHelper.query("id,showtype",
                new QFilter[]{new QFilter("id", "in", dimIdSet)}))
                .collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("showtype"),
                        (oldValue, newValue) -> oldValue));
        dimGroups.forEach(dimGrp -> {
			DimGrpModel dimGrpModel = new DimGrpModel();
			dimGrpModel.setSeq(dimGrp.getInt("index"));
			dimGrpModel.setDimGroup(dimGrp.getString("id"));
			DynamicObjectCollection dimEntry = dimGrp.getDynamicObjectCollection("entry");
			Map<String, List<DynamicObject>> dimValuesById = dimEntry.stream().collect(Collectors.groupingBy(dy -> dy.getString("dimension.id")));
			TreeMap<String, DimModel> dimModelMap = Maps.newTreeMap();
			dimValuesById.forEach((dimId, dimValues) -> {
				DimModel dimModel = new DimModel();
				dimModel.setDimId(dimId);
				dimModel.setDimNumber(dimValues.get(0).getString("dimension.number"));
				// Unlike setDimGroupModel, the limit here comes from the first entry of each
				// dimension.
				dimModel.setLimit(dimValues.get(0).getBoolean("isall") ? "1" : "0");
				String showType = showTypeMap.get(dimId);
				Map<String, Map<String, Object>> dimValuesMap = Maps.newHashMapWithExpectedSize(dimValues.size());
				dimValues.forEach(dimValue -> {
					Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(4);
					String dimVal = dimValue.getString("dimval");
					DynamicObject structProject = dimValue.getDynamicObject("structproject");
					DynamicObject originalStructProject = null;
					// Only dimensions shown as "teamblock" look up the original structure project.
					if (HRStringUtils.equals("teamblock", showType)) {
						originalStructProject = RoleDataPermHelper.getStructProject(dimValue);
					}
					valueMap.put("id", dimVal);
					RoleDataPermHelper.getDimensionValName(dimValue, valueMap, dimVal);
					valueMap.put("includeSub", dimValue.getBoolean("containssub"));
					valueMap.put("includeSubAdminOrg", dimValue.getBoolean("admincontainssub"));
					// A value gets the dimval#projectPk key and both project objects only when it
					// has a project and a non-null original was found. Otherwise it is keyed by
					// dimval alone, and two rows with the same dimval collapse into one.
					if (null != structProject && null != originalStructProject) {
						valueMap.put("structProject", structProject);
						valueMap.put("currentstructproject", originalStructProject);
						dimValuesMap.put(dimVal + "#" + structProject.getPkValue(), valueMap);
					} else {
						dimValuesMap.put(dimVal, valueMap);
					}
				});
				dimModel.setDimValues(dimValuesMap);
				dimModelMap.put(dimValues.get(0).getString("dimension.number"), dimModel);
			});
			dimGrpModel.setDimMap(dimModelMap);
			dimGroupMap.put(dimGrp.getString("id"), dimGrpModel);
		});
		return dimGroupMap;
	}

	/**
	 * Rebuilds rule models from saved user rules, keyed "app.id#entityTypeId".
	 */
	private static Map<String, RoleDataRuleMainModel> genDataRuleModel(List<DynamicObject> mainDataRules) {
		Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
		if (CollectionUtils.isEmpty(mainDataRules)) {
			return appEntity2DataRules;
		}
		for (DynamicObject mainDataRule : mainDataRules) {
			RoleDataRuleMainModel mainModel = new RoleDataRuleMainModel();
			String entityTypeId = mainDataRule.getString("entitytype.id");
			// Rules without an entity type are logged and left out of the result.
			if (HRStringUtils.isEmpty(entityTypeId)) {
				LOGGER.error("genDataRuleModel() mainDataRule:{} entityTypeId is null.", mainDataRule.getString("id"));
				continue;
			}
			DynamicObjectCollection dataRuleEntry = mainDataRule.getDynamicObjectCollection("dataruleentry");
			// Entries are grouped by rule id, with their permission item ids in row order. For
			// example, rows (r1,p1), (r1,p2), (r2,p3) give r1→[p1,p2] and r2→[p3].
			Map<String, List<String>> dataRuleById = dataRuleEntry.stream()
					.collect(Collectors.groupingBy(dy -> dy.getString("datarule.id"),
							Collectors.mapping(dy -> dy.getString("permitem.id"), Collectors.toList())));
			Map<String, RoleDataRuleEntryModel> entryModels = Maps.newHashMapWithExpectedSize(dataRuleById.size());
			dataRuleById.forEach((ruleId, permItems) -> {
				RoleDataRuleEntryModel entryModel = new RoleDataRuleEntryModel();
				entryModel.setBusinessObject(entityTypeId);
				entryModel.setDataRuleId(ruleId);
				entryModel.setPermItem(permItems);
				entryModels.put(ruleId, entryModel);
			});
			mainModel.setDataRuleMap(entryModels);

			DynamicObjectCollection bdDataRuleEntry = mainDataRule.getDynamicObjectCollection("bddataruleentry");
			Map<String, RoleBdDataRuleEntryModel> bdEntryModels = Maps.newHashMapWithExpectedSize(dataRuleById.size());
			bdDataRuleEntry.forEach(rule -> {
				RoleBdDataRuleEntryModel entryModel = new RoleBdDataRuleEntryModel();
				entryModel.setBusinessObject(entityTypeId);
				entryModel.setDataRuleId(rule.getString("bddatarule.id"));
				entryModel.setProperty(rule.getString("propkey"));
				entryModel.setPropertyNum(rule.getString("propentnum"));
				// Keyed by propkey, so a repeated property keeps its last row.
				bdEntryModels.put(rule.getString("propkey"), entryModel);
			});
			mainModel.setBdDataRuleMap(bdEntryModels);
			appEntity2DataRules.put(mainDataRule.getString("app.id") + "#" + entityTypeId, mainModel);
		}
		return appEntity2DataRules;
	}

	/**
	 * Skips the consumer for an empty collection, so no save call is made with nothing to save.
	 */
	private static <T> void notEmptyExecute(DynamicObjectCollection coll, Consumer<DynamicObjectCollection> consumer) {
		if (!CollectionUtils.isEmpty(coll)) {
			consumer.accept(coll);
		}
	}

	/**
	 * Returns true when at least one scope name was collected, after appending those names to
	 * processInfo; otherwise it returns what SaveRoleServiceHelper.checkDataRule returns.
	 */
	public static boolean checkSaveRoleMember(IFormView formView, StringBuilder processInfo, List<RoleDataPermModel> modelList) {
		boolean result = false;
		// All lookups below come from the page cache of formView, not from the database.
		PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView, false);

		Map<String, Map<String, Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();
		Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
		Set<String> dimResultSet = permPageCacheUtil.getDimResultSet();

		Set<String> buCaFuncTipsSet = Sets.newHashSetWithExpectedSize(16);
		LOGGER.info("Got allHrBuCaMap: {}, assignedHrBuCaDim: {}, assignedDim: {}, assignedDimInfo: {}, dimResultSet: {}, dataPermMap: {}.",
			allHrBuCaMap, assignedHrBuCaDim, permPageCacheUtil.getAssignedDim(),
			permPageCacheUtil.getAssignedDimInfo(), dimResultSet, permPageCacheUtil.getDataPermMap());

		modelLoop:
		for (RoleDataPermModel roleDataPermModel : modelList) {
			Map<String, Map<String, Object>> orgMap = roleDataPermModel.getOrgMap();
			Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();

			Map<String, Map<String, Object>> assignDimMap = assignedHrBuCaDim.get(String.valueOf(roleDataPermModel.getHrBuCaFunc()));
			LOGGER.info("CheckSaveRoleMember item. assignDimMap: {}, dimResultSet: {}.", assignDimMap, dimResultSet);

			// An empty org map flags the scope even if the scope is skipped just below.
			// allHrBuCaMap must hold every scope id, or the name lookup fails on a null.
			if (CollectionUtils.isEmpty(orgMap)) {
				buCaFuncTipsSet.add((String) allHrBuCaMap.get(String.valueOf(roleDataPermModel.getHrBuCaFunc())).get("name"));
			}
			// Scopes with no assigned dimensions in the page cache are not checked further.
			if (null == assignDimMap || assignDimMap.isEmpty()) {
				LOGGER.info("Ignore hrbu[{}] for mismatch between db and page.", roleDataPermModel.getHrBuCaFunc());
				continue;
			}
			if (!CollectionUtils.isEmpty(dimGroupMap)) {
				Collection<DimGrpModel> values = dimGroupMap.values();
				if (!CollectionUtils.isEmpty(values)) {
					for (DimGrpModel dimGrpModel : values) {
						TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
						Collection<DimModel> dimValues = dimMap.values();
						// 维度值为空时记录该业务范围并检查下一个模型
						for (DimModel dimModel : dimValues) {
							String dimId = dimModel.getDimId();
							// Dimensions missing from the assigned map or from dimResultSet are
							// skipped rather than flagged.
							if (HRStringUtils.isNotEmpty(dimId)
									&& ((null != assignDimMap && !assignDimMap.containsKey(dimId))
									|| (null != dimResultSet && !dimResultSet.contains(dimId)))) {
								LOGGER.info("Ignore dimension[{}] for mismatch between db and page.", dimId);
								continue;
							}
							// Limit "1" is what setDimGroupModel and genDimGrpModel derive from a
							// true "isall", so no values are needed for that dimension.
							if ("1".equals(dimModel.getLimit())) {
								continue;
							}
							Map<String, Map<String, Object>> dimValue = dimModel.getDimValues();
							// A missing value set, or a value with an empty key, flags the scope
							// and jumps to the next model, so each model adds its scope name at
							// most once from this loop.
							if (CollectionUtils.isEmpty(dimValue)) {
								buCaFuncTipsSet.add((String) allHrBuCaMap.get(String.valueOf(roleDataPermModel.getHrBuCaFunc())).get("name"));
								continue modelLoop;
							}
							for (Map.Entry<String, Map<String, Object>> dimvalueEntry : dimValue.entrySet()) {
								String key = dimvalueEntry.getKey();
								if (HRStringUtils.isEmpty(key)) {
									buCaFuncTipsSet.add((String) allHrBuCaMap.get(String.valueOf(roleDataPermModel.getHrBuCaFunc())).get("name"));
									continue modelLoop;
								}
							}
						}
					}
				}
			}
		}
		if (!CollectionUtils.isEmpty(buCaFuncTipsSet)) {
			// Names are joined with a full-width comma and nulls are skipped; because they come
			// from a hash set, their order is not fixed.
			String message = Joiner.on("，").skipNulls().join(buCaFuncTipsSet);
			processInfo.append(ResManager.loadKDString("以下组织范围或业务数据范围未配置，请检查：", "RoleMemberAssignSaveService_0", "hrmp-hrcs-business"))
					.append(message);
			result = true;
		} else {
			//根据关联表数据检校 数据权限 是否已经分配
			result = SaveRoleServiceHelper.checkDataRule(formView);
		}
		return result;
	}
}
