/*
 * Static helpers behind the role-permission pages: they read role records and member counts,
 * detect duplicate role names and numbers, take and release edit and assign mutex locks, delete a
 * person's role grants when a post record is disabled, build the data-permission tabs and tree,
 * and check that each assigned business function's data scope is complete before saving. Many
 * methods take an IFormView and share state through its page cache, under keys such as
 * "editStatus", "tabPageIds", "controlHRbufuncMap" and "originFieldCache". reloadDataPermContainer
 * stores the tab ids that handleDataPermTab reads back on the next reload to remove the old tabs.
 * Deleting grants takes two separate new transactions: console user-role rows first, then the
 * HR-side relation, data-rule, field and business rows.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.PermTreeUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * @Description 角色持久化工具类
 */
public class RoleServiceHelper {

	private static final Log LOGGER = LogFactory.getLog(RoleServiceHelper.class);
	/**
	 * Page-cache key holding the role edit marker. setEditStatus writes "1" under it and
	 * removeEditStatus clears it.
	 */
	private static final String KEY_EDIT_STATUS = "editStatus";
	/**
	 * Resource project name passed to ResManager.loadKDString for the localized messages built
	 * here.
	 */
	private static final String HRMP_HRCS_BUSINESS = "hrmp-hrcs-business";
	/**
	 * Role entity queried by id, name and number in the member and duplicate checks.
	 */
	private static final String ENTITY_PERM_ROLE = "perm_role";
	public static final String CLOUD_ENTRYENTITY = "cloudentryentity";

	/**
	 * 获取业务功能，再转换appId才有效
	 *
	 * @param appIds 引入的应用ID
	 */
	public static Map<String, Map<String, String>> getAppBuCaFuncMap(Set<String> appIds) {
		// Inverts a map keyed by business function into one keyed by app id. Each value map
		// carries "buCaFuncId", "name" and a Set of app ids under "appId".
		Map<String, Map<String, Object>> hrBuCaFuncMap = HrbuCaControlHelper.getHRBuCaFuncByAppId(appIds);
		Map<String, Map<String, String>> buCaFuncMap = Maps.newHashMapWithExpectedSize(hrBuCaFuncMap.size());
		// Holds the app ids already claimed, so the first function that lists an app wins. If
		// function A lists {x, y} and B lists {y, z}, and A is visited first, the result is x->A,
		// y->A, z->B. The winner depends on the iteration order of hrBuCaFuncMap.
		Set<String> alreadySet = new HashSet<>(16);
		for (Map.Entry<String, Map<String, Object>> appBusinessType : hrBuCaFuncMap.entrySet()) {
			Map<String, Object> value = appBusinessType.getValue();
			String buCaFuncId = (String) value.get("buCaFuncId");
			// Unchecked cast. The "appId" value must be a Set of strings, or the lambda below
			// fails on its elements.
			Set<String> appIdSet = (Set<String>) value.get("appId");

			// appId合法性校验
			if (CollectionUtils.isEmpty(appIdSet)) {
				continue;
			}

			appIdSet.forEach(appId -> {
				if (alreadySet.contains(appId)) {
					return;
				}
				// Each app gets its own map, so entries for apps under the same function share no
				// state.
				Map<String, String> businessMap = new HashMap<>(3);
				businessMap.put("buCaFuncId", buCaFuncId);
				businessMap.put("name", (String) value.get("name"));
				businessMap.put("appId", appId);
				buCaFuncMap.put(appId, businessMap);
				alreadySet.add(appId);
			});
		}
		return buCaFuncMap;
	}

	/**
	 * 获取页面缓存
	 *
	 * @param view IFormView
	 */
	public static Map<String, String> getPageCache(IFormView view) {
		// 获取页面缓存
		IPageCache pageCache = view.getService(IPageCache.class);
		// Returns every entry of the view's IPageCache service, not only the keys this helper
		// writes.
		return pageCache.getAll();
	}

	/**
	 * 记录角色编辑状态
	 *
	 * @param cache 页面缓存
	 */
	public static void setEditStatus(IPageCache cache) {
		String editStatus = cache.get(KEY_EDIT_STATUS);
		// The marker is written only when absent, so repeated edits leave an existing value in
		// place.
		if (HRStringUtils.isEmpty(editStatus)) {
			cache.put(KEY_EDIT_STATUS, "1");
		}
	}

	/**
	 * 移除角色编辑状态
	 *
	 * @param cache 页面缓存
	 */
	public static void removeEditStatus(IPageCache cache) {
		cache.remove(KEY_EDIT_STATUS);
	}

	/**
	 * 获取角色状态、编码 根据角色分配情况，保存成Map
	 *
	 * @param roleIds 角色Ids集合
	 */
	public static Map<String, Map<String, Object>> getRoleMembers(List<String> roleIds) {
		// 下面是     角色管理列表   里面角色基础信息的查询 和 处理
		QFilter[] roleFilters = {
				new QFilter("id", "in", roleIds)
		};
		// The first pass builds one entry per role found, with memberCount preset to 0. Roles with
		// no user-role rows keep that 0.
		HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
		DynamicObjectCollection roleColl = roleHelper.queryOriginalCollection("id,number,enable,issystem",
				roleFilters);
		Map<String, Map<String, Object>> roleMap = Maps.newHashMapWithExpectedSize(roleColl.size());
		for (DynamicObject role : roleColl) {
			Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
			tempMap.put("enable", role.getString("enable"));
			tempMap.put("number", role.getString("number"));
			tempMap.put("issyspreset", role.getBoolean("issystem"));
			tempMap.put("memberCount", 0);
			roleMap.put(role.getString("id"), tempMap);
		}
		// 更新人员数量
		if (roleIds.isEmpty()) {
			return roleMap;
		}
		// One placeholder per id, bound in list order by roleIds.toArray(). For example, three ids
		// give "?,?,?".
		String placeholders = String.join(",", Collections.nCopies(roleIds.size(), "?"));
		StringBuilder sbSql = new StringBuilder();
		sbSql.append("select froleid id ,count(fid) count ")
				.append("from t_perm_userrole ")
				.append("where froleid in (")
				.append(placeholders)
				.append(") ")
				.append("group by froleid");
		String sql = sbSql.toString();
		// Counts t_perm_userrole rows per froleid on the permission route and copies each count
		// into the matching role entry.
		DB.query(DBRoute.permission, sql, roleIds.toArray(), rs -> {
			while (rs.next()) {
				String id = rs.getString("id");
				Integer count = rs.getInt("count");
				Map<String, Object> existingTempMap = roleMap.get(id);
				// Counts for ids the role query did not return are dropped, so the result holds
				// only roles that exist in perm_role.
				if (Objects.nonNull(existingTempMap)) {
					existingTempMap.put("memberCount", count);
					roleMap.put(id, existingTempMap);
				}
			}
			return null;
		});
		return roleMap;
	}

	/**
	 * 清除字段权限缓存、数据权限缓存、操作缓存
	 */
	public static void removePermCache() {
		// Clears the field, data and operation-rule caches as a whole, not for a single user or
		// role.
		FieldPermissionCache.removeAllCache();
		DataPermissionCache.removeAllCache();
		removeOperationRuleCache();
	}

	/**
	 * 清除用户角色权限缓存
	 */
	public static void clearUserRolePermCache() {
		// 按照用户维度的数据权限方案、有权限的控制点ID
		CacheMrg.clearCache(CacheMrg.getType4DataPerm());

		// 按照用户维度的字段权限方案、功能、业务控制点设置的对象
		CacheMrg.clearCache(CacheMrg.getType4DataPermObj());

		// 按照用户维度的数据权限表达式、按控制点、页面、主实体设置的权限
		CacheMrg.clearCache(CacheMrg.getType4DataRule());

		// 缓存控制点+页面+字段名+描述等
		CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());

		// 用户所授权的应用/实体
		CacheMrg.clearCache(CacheMrg.getType4UserApp());

		// 用户所授权的菜单
		CacheMrg.clearCache(CacheMrg.getType4UserMenu());

		// 用户所分配的角色
		CacheMrg.clearCache(CacheMrg.getType4User());

		// 用户所拥有的角色
		CacheMrg.clearCache(CacheMrg.getType4UserRole());

		// 用户所拥有的业务对象
		CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
	}

	/**
	 * 清除操作缓存
	 */
	public static void removeOperationRuleCache() {
		OperationRuleObjCache.removeAllCache();
	}

	/**
	 * 检查角色名称重复情况
	 *
	 * @param roleId 角色ID 排除角色自身
	 * @param name   角色名称
	 * @return true-角色名称不存在；false-角色名称存在
	 */
	public static boolean checkNameExist(String roleId, String name) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
		QFilter[] filters = {new QFilter("name", "=", name)};
		DynamicObjectCollection dyColl = helper.queryOriginalCollection("id,name", filters);
		// The polarity is inverted: true means no other role uses the name. If the only role with
		// this name is roleId itself, checkDuplicateResult gives false and this returns true.
		return !checkDuplicateResult(roleId, dyColl);
	}

	/**
	 * 调整任职停用后清除权限人员
	 *
	 * @param permfileIds 任职信息ids
	 */
	public static void disablePermfile(List<Object> permfileIds) {
		// Delegates to the list form of deletePerm, which removes every grant tied to the given
		// post records.
		deletePerm(permfileIds);
	}

	/**
	 * 删除外部人员角色关联关系，清除角色对应的权限
	 *
	 * @param permfileIds 任职信息ids
	 */
	private static void deletePerm(List<Object> permfileIds) {
		// Each post record is processed on its own, with its own transactions. Ids that match no
		// row are skipped without error.
		DynamicObject[] permfiles = getUserByPermfile(permfileIds);
		for (DynamicObject permfile : permfiles) {
			deletePerm(permfile);
		}
	}

	/**
	 * 通过任职id查出对应的用户
	 *
	 * @param idList 任职orgRelation ids
	 */
	private static DynamicObject[] getUserByPermfile(List<Object> idList) {
		// Returns the post-record rows themselves (id, user.id, org.id) from hrcs_userpermfile.
		// Only the id is read by the caller.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userpermfile");
		QFilter qFilter = new QFilter("id", "in", idList);
		return serviceHelper.queryOriginalArray("id,user.id,org.id", new QFilter[]{qFilter});
	}

	/**
	 * 根据任职删除人员对应权限
	 *
	 * @param permfile 任职对象
	 */
	private static void deletePerm(DynamicObject permfile) {
		// The relation ids are collected before anything is deleted, because both deletion steps
		// filter by them.
		Long permfileId = permfile.getLong("id");
		HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");

		// 删除权限时，先记录关联ID，便于后续删除
		DynamicObjectCollection userRoleRelateCol = userRoleRelateHelper.queryOriginalCollection("id",
				new QFilter[]{new QFilter("permfile", "=", permfileId)});
		// An empty set is passed through as is. Both steps then filter with an empty "in" list.
		Set<Long> userRoleRelateIdSet = userRoleRelateCol.stream()
				.map(dy -> dy.getLong("id"))
				.collect(Collectors.toSet());
		// The console deletion runs in its own new transaction. A failure marks it for rollback
		// and rethrows as KDException with the original message. The HR-side deletion runs
		// afterwards in a second transaction, so its failure does not undo this one.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// 删除控制台权限
				deleteBosRolePerm(userRoleRelateIdSet);
			} catch (Exception ex) {
				txHandle.markRollback();
				throw new KDException(BosErrorCode.render, ResManager.loadKDString(
						"删除权限异常！%s", "RoleServiceHelper_4", HRMP_HRCS_BUSINESS, ex.getMessage()));
			}
		}
		// 删除人力云权限
		deleteHrRolePerm(permfileId, userRoleRelateIdSet);
	}

	/**
	 * 删除控制台、系统权限配置
	 *
	 * @param userRoleRelateIdSet 用户角色关联ID
	 */
	private static void deleteBosRolePerm(Set<Long> userRoleRelateIdSet) {
		// 查询控制台用户角色ID
		HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
		// Maps relation ids to hrcs_userrole rows and reads their userrolepf value, the id of the
		// matching perm_userrole row. This lookup must run before deleteHrRolePerm removes the
		// hrcs_userrole rows, or the link would be gone.
		DynamicObjectCollection userRoleCol = hrUserRoleHelper.queryOriginalCollection("userrolepf",
				new QFilter[]{new QFilter("userrolerealt", "in", userRoleRelateIdSet)});
		Set<String> userRolePfIdSet = userRoleCol.stream()
				.map(dy -> dy.getString("userrolepf"))
				.collect(Collectors.toSet());

		// 删除控制台角色
		HRBaseServiceHelper bosUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
		// Deletes the console user-role rows found above by primary key.
		QFilter[] bosfilters = {new QFilter("id", "in", userRolePfIdSet)};
		bosUserRoleHelper.deleteByFilter(bosfilters);
	}

	/**
	 * 删除人力云权限配置
	 *
	 * @param permfileId          用户任职
	 * @param userRoleRelateIdSet 用户角色关联ID
	 */
	private static void deleteHrRolePerm(Long permfileId, Set<Long> userRoleRelateIdSet) {
		// Each table names the relation column differently: userrolerelate for data rules, and
		// userrolerealt for field and business rows.
		QFilter[] userRoleRelateQFilter = {new QFilter("id", "in", userRoleRelateIdSet)};
		QFilter[] dataRuleQFilter = {new QFilter("userrolerelate", "in", userRoleRelateIdSet)};
		QFilter[] fieldPermQFilter = {new QFilter("userrolerealt", "in", userRoleRelateIdSet)};
		QFilter[] permFileQFilter = {new QFilter("permfile", "=", permfileId)};
		HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
		HRBaseServiceHelper hrbuHelper = new HRBaseServiceHelper("hrcs_userrole");
		HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
		HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
		// All four deletes share one new transaction. Any RuntimeException rolls them all back and
		// is rethrown as KDException.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				userRoleRelateHelper.deleteByFilter(userRoleRelateQFilter);
				// 主体资格数据权限
				userDataRuleHelper.deleteByFilter(dataRuleQFilter);
				// 字段权限
				userFieldHelper.deleteByFilter(fieldPermQFilter);
				// 业务功能
				hrbuHelper.deleteByFilter(fieldPermQFilter);
			} catch (RuntimeException ex) {
				txHandle.markRollback();
				throw new KDException(BosErrorCode.render,
						ResManager.loadKDString("删除权限异常！%s", "RoleServiceHelper_4", HRMP_HRCS_BUSINESS, ex.getMessage()));
			}
		}
	}

	/**
	 * 检查角色编码重复情况
	 *
	 * @param roleId 角色ID 排除角色自身
	 * @param number 角色编码
	 * @return true-角色编码存在；false-角色编码不存在
	 */
	public static boolean checkNumberExist(String roleId, String number) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
		QFilter[] filters = {new QFilter("number", "=", number)};
		DynamicObjectCollection dyoColl = helper.queryOriginalCollection("id,number", filters);
		// The polarity is opposite to checkNameExist: true means another role already has this
		// number.
		return checkDuplicateResult(roleId, dyoColl);
	}

	/**
	 * 检查查询出来的角色是否重复
	 *
	 * @param roleId 角色ID 排除角色自身
	 * @param dyoColl 所有角色结合实例
	 */
	private static boolean checkDuplicateResult(String roleId, DynamicObjectCollection dyoColl) {
		// With no match there is no duplicate.
		if (CollectionUtils.isEmpty(dyoColl)) {
			return false;
		}
		// With exactly one match, it is a duplicate only if its id differs from roleId. A role
		// being edited that keeps its own value therefore passes.
		if (dyoColl.size() == 1) {
			 String roleIdInDy = dyoColl.get(0).getString("id");
			 return !HRStringUtils.equals(roleId, roleIdInDy);
		}
		// With two or more matches, at least one must belong to another role, so the result is a
		// duplicate whatever roleId is.
		return true;
	}

	/**
	 * 处理角色修改锁
	 *
	 * @param pkId       角色ID
	 * @param entityName 角色实体名称
	 * @param view       IFormView
	 */
	public static boolean handleRoleModifyLock(String pkId, String entityName, IFormView view) {
		// Takes the mutex for the "modify" operation and shows the mutex error text if the lock is
		// held elsewhere.
		return handleLock(pkId, entityName, view, "modify");
	}

	/**
	 * 释放MutexHelper锁
	 *
	 * @param formView IFormView
	 */
	public static boolean releaseLock(IFormView formView) {
		// Releases the locks MutexHelper holds for this form view.
		return MutexHelper.release(formView);
	}

	/**
	 * 处理角色修改锁
	 *
	 * @param pkId         角色ID
	 * @param entityName   角色实体名称
	 * @param view         IFormView
	 * @param operationKey 操作键
	 */
	private static boolean handleLock(String pkId, String entityName, IFormView view, String operationKey) {
		StringBuilder errMsg = new StringBuilder();
		// Passes true and an error buffer to MutexHelper.require. On failure, the buffer's text
		// becomes the tip shown to the user.
		boolean result = MutexHelper.require(view, entityName, pkId, operationKey, true, errMsg);
		if (!result) {
			view.showTipNotification(errMsg.toString());
		}
		return result;
	}

	/**
	 * 处理角色分配锁
	 *
	 * @param pkId       角色ID
	 * @param entityName 角色实体名称
	 * @param view       IFormView
	 */
	public synchronized static boolean handleRoleAssignLock(String pkId, String entityName, IFormView view) {
		// Declared synchronized on the class, so concurrent assign-lock requests in one JVM are
		// made one at a time.
		return handleLock(pkId, entityName, view, "assign");
	}

	/**
	 * 对角色分配人员弹窗展示的名称做处理，保留12个字符长度
	 *
	 * @param words 原始显示名称
	 * @return sample result: 产品经理体系...
	 */
	public static String getFixNumberWords(String words) {
		// Null or empty input is returned unchanged.
		String result = words;
		if (HRStringUtils.isEmpty(words)) {
			return result;
		}
		// Text longer than 12 characters keeps its first 12 and gains "...". A 15-character name
		// comes out as 12 characters plus "...". Text of 12 or fewer characters is returned as is.
		if (words.length() > 12) {
			result = words.substring(0, 12) + "...";
		}
		return result;
	}

	/**
	 * 检查角色成员是否存在
	 *
	 * @param permFileId 任职信息ID
	 * @param roleId     角色ID
	 * @return true-角色成员存在；false-角色成员不存在
	 */
	public static boolean checkRoleMemberExist(Object permFileId, String roleId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userrolerelat");
		QFilter[] filters = new QFilter[]{
				new QFilter("permfile", "=", permFileId),
				new QFilter("role", "=", roleId)
		};
		// Matches on both post record and role. Any relation row counts as membership.
		DynamicObject roleMember = helper.queryOne(filters);
		return !Objects.isNull(roleMember);
	}

	/**
	 * 传入需要展开的树节点，将子节点copy一份之后，更新子节点的图标，计算聚合名称组装树节点
	 *
	 * @param dataPermTreeView     数据权限树容器
	 * @param addNodeList          要展开的树节点列表
	 * @param ifListLikeTree       是否以类似列表的展现形式展示
	 * @param hasDoneTreeViewEvent 已经做过的事件
	 */
	public static void addNodeToDataTree(TreeView dataPermTreeView, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvent) {
		//将原来子节点拷贝一份，去掉子节点，防止原来的数据变化
		Set<String> needExpandNodeIds = new HashSet<>(16);
		// Nodes are copied so that clearing children and adding them to the view leave the
		// caller's nodes unchanged.
		List<TreeNode> newAddNodeList = new ArrayList<>(16);
		for (TreeNode addNode : addNodeList) {
			TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
			String addNodeId = newAddNode.getId();

			// Permission-item nodes are dropped entirely. Their parents are not queued for
			// expansion either.
			if (addNodeId.contains("#permItem")) {
				continue;
			}
			//功能节点不需要子节点，实体节点需要重新刷新
			if (addNodeId.contains("#entity")) {
				// Entity nodes lose their children so they can be loaded again. Other nodes keep
				// theirs.
				newAddNode.setChildren(null);
			}
			newAddNodeList.add(newAddNode);
			// Parent ids are collected in a set, so siblings under one parent cause a single
			// expand.
			needExpandNodeIds.add(newAddNode.getParentid());
		}

		// The dedup key is the tree key plus the list's string form. The same nodes rendered to
		// the same text are treated as already added.
		String addNodesStr = dataPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
		boolean hasDone = hasDoneTreeViewEvent.contains(addNodesStr);

		// 因为功能权限点变更，重新刷新数据权限，会进到这个方法里，但是点选界面的时候也会进到这个方法，会重复节点
		if (!hasDone) {
			// Guards against adding the same nodes twice when both a function change and a click
			// on the page reach this method.
			addDataRuleTreeNode(dataPermTreeView, ifListLikeTree, hasDoneTreeViewEvent, newAddNodeList, addNodesStr);
		}
		// 自动展开产品
		List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
		//页面上树只有两级，需要保证先添加第一级，再添加第二级
		needExpandNodeIdList.sort((s1, s2) -> {
			// Sorting by tree level expands level-1 parents before level-2 ones. For example, an
			// id at level 2 sorts after one at level 1.
			int l1 = PermTreeUtil.getTreeNodeLevel(s1);
			int l2 = PermTreeUtil.getTreeNodeLevel(s2);
			return l1 - l2;
		});

		// Expansion has its own dedup key, so a repeated call with the same parents expands
		// nothing.
		String expandEvtStr = dataPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
		hasDone = hasDoneTreeViewEvent.contains(expandEvtStr);
		if (!hasDone) {
			for (String nodeId : needExpandNodeIdList) {
				dataPermTreeView.expand(nodeId);
			}
			hasDoneTreeViewEvent.add(expandEvtStr);
		}


	}

	/**
	 * 往数据权限树容器中添加节点
	 *
	 * @param dataPermTreeView     数据权限树容器
	 * @param ifListLikeTree       是否以类似列表的展现形式展示
	 * @param hasDoneTreeViewEvent 已经做过的事件
	 * @param newAddNodeList       新添加的树节点列表
	 * @param addNodesStr          添加节点事件的key
	 */
	private static void addDataRuleTreeNode(TreeView dataPermTreeView, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvent, List<TreeNode> newAddNodeList, String addNodesStr) {
		// The event key is recorded even when the list is empty, so an empty add is not attempted
		// again.
		int newAddNodeListCount = newAddNodeList.size();
		if (newAddNodeListCount > 0) {
			// List-like mode adds nodes one at a time through handleListLikeTree. Otherwise all
			// nodes go to the view in one addNodes call.
			if (ifListLikeTree) {
				handleListLikeTree(newAddNodeListCount, newAddNodeList, dataPermTreeView);
			} else {
				dataPermTreeView.addNodes(newAddNodeList);
			}
		}
		//不仅要做具体的业务，而且要记录事件发生，防止被重复调用
		hasDoneTreeViewEvent.add(addNodesStr);
	}

	/**
	 * 处理类似列表的展现形式
	 *
	 * @param newAddNodeListCount 新添加的树节点个数
	 * @param newAddNodeList      新添加的树节点列表
	 * @param dataPermTreeView    数据权限树容器
	 */
	private static void handleListLikeTree(int newAddNodeListCount, List<TreeNode> newAddNodeList, TreeView dataPermTreeView) {
		// Every node is added singly. Only the last one is first deleted by id, so an existing
		// node with that id is replaced rather than shown twice.
		for (int i = 0; i < newAddNodeListCount; i++) {
			TreeNode newAddNode = newAddNodeList.get(i);
			String nodeId = newAddNode.getId();
			if (i == newAddNodeListCount - 1) {
				dataPermTreeView.deleteNode(nodeId);
				dataPermTreeView.addNode(newAddNode);
			} else {
				dataPermTreeView.addNode(newAddNode);
			}
		}
	}

	/**
	 * 展示窗体
	 *
	 * @param formId       窗体ID
	 * @param params       自定义参数
	 * @param closeCallBack 回调
	 * @param showType 显示形式
	 * @param fsp FormShowParameter
	 * @param view IFormView
	 */
	public static void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, FormShowParameter fsp, IFormView view) {
		// The current form's custom params are merged into the caller's map. putAll runs after, so
		// on a shared key the current form's value wins. The caller's params map is changed in
		// place.
		Map<String, Object> originalCustParams = view.getFormShowParameter().getCustomParams();

		if (params != null) {
			params.putAll(originalCustParams);
			fsp.setCustomParams(params);

			// A "roleName" entry, from either source, becomes the window caption.
			String roleName = (String) params.get("roleName");
			if (roleName != null) {
				fsp.setCaption(roleName);
			}
		}

		// Without a callback, the child closes without notifying the caller.
		if (closeCallBack != null) {
			fsp.setCloseCallBack(closeCallBack);
		}

		fsp.setFormId(formId);
		fsp.getOpenStyle().setShowType(showType);
		view.showForm(fsp);
	}

	/**
	 * 展示f7表单
	 *
	 * @param view         IFormView
	 * @param plugin       IFormPlugin
	 * @param qFilter      FOrmFilter
	 * @param entityName   实体名字
	 * @param isMultiSelect 是否多选
	 * @param selectRows    选中的行ID
	 */
	public static void showF7Form(IFormView view, IFormPlugin plugin, QFilter qFilter, String entityName, boolean isMultiSelect, Long[] selectRows, String businessTypeId) {
		// Opens the entity's list form as a modal picker. Preselected rows are applied only when
		// the array is non-empty.
		ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setMultiSelect(isMultiSelect);
		if (Objects.nonNull(selectRows) && selectRows.length > 0) {
			fsp.setSelectedRows(selectRows);
		}
		fsp.getListFilterParameter().setFilter(qFilter);
		fsp.setShowTitle(false);
		fsp.setHasRight(true);

		// 设置指定行政树相关参数
		fsp.setCustomParam("orgFuncId", businessTypeId);
		fsp.setCustomParam("orgViewSchemeNumber", businessTypeId);
		// The callback's action id is the entity name, so the plugin's close handler can tell
		// which picker returned.
		fsp.setCloseCallBack(new CloseCallBack(plugin, entityName));
		view.showForm(fsp);
	}

	/**
	 * 获取角色ID
	 *
	 * @param view IFormView
	 */
	public static String getRoleId(IFormView view) {
		// Cast to String. A non-string "roleId" parameter raises ClassCastException.
		return (String) view.getFormShowParameter().getCustomParam("roleId");
	}

	/**
	 * 记录功能修改
	 *
	 * @param view IFormView
	 */
	public static void markFunctionChanged(IFormView view) {
		// Sets the "functionChanged" page-cache flag to "1". Nothing here clears it.
		view.getPageCache().put("functionChanged", "1");
	}

	/**
	 * 加载数据权限容器
	 */
	public static void reloadDataPermContainer(IFormView formView) {
		// Same as the two-argument form without the loading indicator.
		RoleServiceHelper.reloadDataPermContainer(formView, false);
	}

	/**
	 * 加载数据权限容器
	 *
	 * @param showLoading 是否显示loading
	 */
	public static void reloadDataPermContainer(IFormView formView, boolean showLoading) {
		PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView, false);

		// 重新设置容器时，也要先清除原先的缓存
		permPageCacheUtil.setControlMap(null);
		LOGGER.info("Clear control map.");

		Map<String, Map<String, Object>> allHrBuCaFuncMap = permPageCacheUtil.getAllHrBuCaMap();
		Tab tab = formView.getControl("dimgrptab");
		HRPageCache pageCache = new HRPageCache(formView);

		List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(allHrBuCaFuncMap.size());
		StringBuilder tabPageIdsBuilder = new StringBuilder();
		String mainPageId = formView.getPageId();

		// The set of functions that have had a container, kept in the page cache across reloads
		// and extended below.
		Set<String> controlHrBuFuncSet = (Set<String>) pageCache.get("controlHRbufuncMap", Set.class);
		if (CollectionUtils.isEmpty(controlHrBuFuncSet)) {
			controlHrBuFuncSet = Sets.newHashSetWithExpectedSize(allHrBuCaFuncMap.size());
		}

		Set<String> hrBuCaFuncSet = permPageCacheUtil.getAssignedHrBuCaSet();
		String activeTab = formView.getPageCache().get("currentHRbuCaFunc");
		// With no assigned functions, handleDataPermTab still runs with no items. It removes the
		// previously built tabs and stores an empty tab list.
		if (CollectionUtils.isEmpty(hrBuCaFuncSet)) {
			LOGGER.info("there is no available hrBuCaFuncTion.");
			handleDataPermTab(formView, tab, items, tabPageIdsBuilder, activeTab);
			return;
		}

		// 避免出现上次缓存的curTab和hrBuCaFuncSet的功能不一致的问题
		if (HRStringUtils.isNotEmpty(activeTab) && !hrBuCaFuncSet.contains(activeTab)) {
			activeTab = null;
		}

		String viewStatus = formView.getPageCache().get("viewStatus");

		//字段范围控制
		Map<String, Object> fieldPermParam = Maps.newHashMapWithExpectedSize(1);
		fieldPermParam.put("formId", "hrcs_fieldperm");

		// Embeds the field-range form in the "fieldrangetab" container. It carries the main page
		// id, view status and user-role relation id from this page.
		FormShowParameter fieldPermShowParameter = FormShowParameter.createFormShowParameter(fieldPermParam);
		fieldPermShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		fieldPermShowParameter.setAppId(formView.getFormShowParameter().getAppId());
		fieldPermShowParameter.setCustomParam("mainPageId", mainPageId);
		fieldPermShowParameter.setCustomParam("viewStatus", viewStatus);
		fieldPermShowParameter.setCustomParam("userRoleRelateId", formView.getFormShowParameter().getCustomParam("userRoleRelateId"));
		fieldPermShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		fieldPermShowParameter.getOpenStyle().setTargetKey("fieldrangetab");
		formView.showForm(fieldPermShowParameter);

		Map<String, RoleDataPermModel> roleDataPermMap = new HashMap<>(16);

		// 构建数据范围容器
		TabPageAp tabPageAp = new TabPageAp();
		// Ids missing from the full function map are skipped, so no tab, container or model is
		// created for them.
		for (String buCaFuncId : hrBuCaFuncSet) {
			Map<String, Object> buCaFunc = allHrBuCaFuncMap.get(buCaFuncId);
			if (Objects.isNull(buCaFunc)) {
				continue;
			}

			// 每个页签需要存一下数据，数据来自数据库或则前端，因为都需要专成RoleDataPermModel类
			RoleDataPermModel roleDataPermModel = new RoleDataPermModel(Long.parseLong(buCaFuncId));

			if (HRStringUtils.isEmpty(activeTab)) {
				activeTab = buCaFuncId;
			}

			String name = (String) buCaFunc.get("name");
			String description = (String) buCaFunc.get("description");

			// 设置tab
			tabPageAp.setKey(buCaFuncId);
			tabPageAp.setName(new LocaleString(name));

			items.add(tabPageAp.createControl());

			// 添加数据范围控制
			Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
			param.put("formId", "hrcs_datapermcontainer");

			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("currentHRbuCaFunc", buCaFuncId);
			showParameter.setCustomParam("funcDesc", description);
			showParameter.setCustomParam("funcName", name);
			showParameter.setAppId(formView.getFormShowParameter().getAppId());
			showParameter.setCustomParam("mainPageId", mainPageId);
			showParameter.setCustomParam("viewStatus", viewStatus);
			showParameter.setCustomParam("roleId", RoleServiceHelper.getRoleId(formView));
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			// The target key is the function id, so each container form lands in the tab page
			// created for the same id.
			showParameter.getOpenStyle().setTargetKey(buCaFuncId);
			formView.showForm(showParameter);
			if (showLoading) {
				formView.showLoading(null);
			}

			controlHrBuFuncSet.add(buCaFuncId);
			// Each id is followed by a comma. handleDataPermTab trims the trailing one.
			tabPageIdsBuilder.append(buCaFuncId).append(',');
			roleDataPermMap.put(buCaFuncId, roleDataPermModel);
		}

		// 从前端初始化数据权限所需内容
		DimensionHelper.initDataPerm(formView, roleDataPermMap);

		pageCache.put("controlHRbufuncMap", controlHrBuFuncSet);
		handleDataPermTab(formView, tab, items, tabPageIdsBuilder, activeTab);
	}

	private static void handleDataPermTab(IFormView formView, Tab tab, List<Map<String, Object>> items, StringBuilder tabPageIdsBuilder, String activeTab) {
		// 删除之前的内容
		String tabPageIds = formView.getPageCache().get("tabPageIds");
		if (HRStringUtils.isNotEmpty(tabPageIds)) {
			tab.deleteControls(tabPageIds.split(","));
		}

		if (HRStringUtils.isNotEmpty(tabPageIdsBuilder.toString())) {
			// Drops the trailing comma: "101,102," is stored as "101,102".
			formView.getPageCache().put("tabPageIds", tabPageIdsBuilder.substring(0, tabPageIdsBuilder.toString().length() - 1));
		} else {
			formView.getPageCache().put("tabPageIds", "");
		}
		tab.addControls(items);

		// Activation is skipped when no active tab was chosen, for example when no function is
		// assigned.
		if (!HRStringUtils.isEmpty(activeTab)) {
			tab.activeTab(activeTab);
		}
	}

	/**
	 * 检查是否完善页面数据
	 */
	public static boolean checkPermDataComplete(IFormView formView, String roleProperty, boolean showTips, StringBuilder processInfo, IFormPlugin confirmCallBackPlugin) {
		// Returns true when data is incomplete. result starts true and is set false on
		// incompleteness, and the method returns its negation. It also returns true right after
		// showing the message in the self-configurable case.
		PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView, false);

		//  获取当前页面上所配置的权限数据
		Map<String, RoleDataPermModel> permDataMap = permPageCacheUtil.getDataPermMap();

		// 所有的业务功能
		Map<String, Map<String, Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();

		// 所有控件值
		Map<String, Map<String, Object>> controlMap = permPageCacheUtil.getControlMap();

		// 后台存储的当前业务权限值，不死新增的时候是不会有值的，其余都是有的。如果控件有值但是后台没有值就不对了。后台拿到的是所有数据都有值的
		// DIM -> VALUE: DIM_NAME
		Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();

		// 看那些业务范围没有完全配置的
		Set<String> buCaFuncTipsSet = Sets.newHashSetWithExpectedSize(16);

		// 由于现在最后一个组织范围隐藏的，所以需要另外区分出来
		// 就是看主实体有么有存在，如果存在就是存在，不存在就说明有问题
		Map<String, Set<String>> dimIdResults = DimensionHelper.getDimIdResults(permPageCacheUtil);


		// 业务数据范围允许使用者自设置
		boolean allowDataCustom = HRStringUtils.equals("1", roleProperty);
		String roleId = formView.getFormShowParameter().getCustomParam("roleId");
		boolean mustInput = false;
		// roleProperty "1" means members may set the business data scope themselves. mustInput
		// becomes true when at least one relation of this role has customenable "0".
		if (allowDataCustom && HRStringUtils.isNotEmpty(roleId)) {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userrolerelat");
			DynamicObject[] roleMemberRelats = helper.query(new QFilter[]{
					new QFilter("customenable", "=", "0"),
					new QFilter("role", "=", roleId)
			});
			if (roleMemberRelats != null && roleMemberRelats.length > 0) {
				mustInput = true;
			}
		}

		boolean result = true;

		int checkResult = 0;

		LOGGER.info("Pre check allHrBuCaMap:【{}】, assignedHrBuCaDim:【{}】, allowDataCustom：【{}】, mustInput: 【{}】", allHrBuCaMap, assignedHrBuCaDim, allowDataCustom, mustInput);

		Set<String> legalDimGroup = new HashSet<>();
		if (null != controlMap) {
			// Collects the dimension groups of every non-label control on the page. Groups outside
			// this set are ignored by checkDim when it is non-empty.
			legalDimGroup = controlMap.entrySet().stream()
					.filter((entry) -> !entry.getKey().startsWith("label"))
					.map((entry) -> entry.getValue().get("dimensionGroup").toString())
					.filter(HRStringUtils::isNotEmpty)
					.collect(Collectors.toSet());
		}
		LOGGER.info("Legal dim group: {}.", legalDimGroup);

		// checkResult tracks the functions seen so far: 0 none, 1 all empty, 3 all complete, 2
		// mixed or incomplete. For example, an empty first function gives 1, and a complete second
		// one moves it to 2.
		for (Map.Entry<String, RoleDataPermModel> entry : permDataMap.entrySet()) {
			String hrBuCaFuncId = entry.getKey();

			RoleDataPermModel roleDataPermModel = entry.getValue();
			Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
			Map<String, Map<String, Object>> assignDimMap = assignedHrBuCaDim.get(hrBuCaFuncId);
			Set<String> dimIds = dimIdResults.getOrDefault(hrBuCaFuncId, new HashSet<>());
			boolean assignDimEmpty = CollectionUtils.isEmpty(assignDimMap);
			Map<String, Map<String, Object>> orgMap = roleDataPermModel.getOrgMap();
			boolean orgEmpty = CollectionUtils.isEmpty(orgMap);

			// Also adds the function's name to the tips set when checkDim finds a gap.
			boolean dimEmpty = checkDimHasNull(allHrBuCaMap, buCaFuncTipsSet, hrBuCaFuncId, dimGroupMap, assignDimMap, allowDataCustom, dimIds, legalDimGroup);
			LOGGER.info("Start check hrBuCaFuncId【{}】, roleDataPermModel【{}】, buCaFuncTipsSet【{}】, dimEmpty 【{}】, assignDimMap 【{}】, orgMap 【{}】.", hrBuCaFuncId, roleDataPermModel, buCaFuncTipsSet, dimEmpty, assignDimMap, orgMap);

			// In self-configurable mode, with no member forced to input, a function may be left
			// entirely empty. Only a partly filled one counts as incomplete.
			if (allowDataCustom && !mustInput) {
				boolean dimAllEmpty = assignDimEmpty || checkDimAllEmpty(dimGroupMap);
				LOGGER.info("Current dim empty: {}", dimAllEmpty);
				// 先计算具体的结果
				int tempResult = 0;
				// Empty: there are no assigned dimensions or no dimension values, and no
				// organisation range. Once a mixed or complete function has been seen, it pushes
				// the state to 2.
				if ((assignDimEmpty && orgEmpty) || (dimAllEmpty && orgEmpty)) {
					if (checkResult == 0) {
						checkResult = 1;
					} else if (checkResult == 2 || checkResult == 3) {
						checkResult = 2;
					}
					tempResult = 1;
				} else if ((!dimAllEmpty && !dimEmpty && !orgEmpty) || (assignDimEmpty && !orgEmpty)) {
					if (checkResult == 0) {
						checkResult = 3;
					} else if (checkResult == 2 || checkResult == 1) {
						checkResult = 2;
					}
					tempResult = 3;
				} else {
					if (checkResult != 2) {
						checkResult = 2;
					}
					tempResult = 2;
				}
				// 对于可以自自行配置的业务数据范围，会有全不组织业务数据维度，此时要记录提示信息
				if (tempResult == 2 || tempResult == 1) {
					buCaFuncTipsSet.add((String) allHrBuCaMap.get(hrBuCaFuncId).get("name"));
				}
			} else {
				// 新增的时候当前页面是有值的，后台是没有值的，就需要提示记录下来
				if (!assignDimEmpty && dimEmpty || orgEmpty) {
					if (checkResult != 2) {
						checkResult = 2;
						result = false;
					}
					buCaFuncTipsSet.add((String) allHrBuCaMap.get(hrBuCaFuncId).get("name"));
				} else {
					if (checkResult != 2) {
						checkResult = 3;
					}
				}
			}
		}

		// 如果需要提示的话且有记录
		if (!CollectionUtils.isEmpty(buCaFuncTipsSet) && showTips) {
			// 存在未完整配置的业务数据范围时记录提示
			if (!allowDataCustom && (checkResult == 2 || checkResult == 1) || allowDataCustom && (checkResult == 2)) {
				String message = Joiner.on("，")
						.skipNulls()
						.join(buCaFuncTipsSet);

				// 加上尾巴
				processInfo.append(message).append(ResManager.loadKDString("下的数据范围（包含组织范围、业务数据范围）录入不完整",
						"RoleServiceHelper_9", HRMP_HRCS_BUSINESS));
				result = false;
			}

			if (confirmCallBackPlugin != null && processInfo.length() > 0) {
				// Hard error when self-configuration is off or some member must input. Otherwise a
				// message with the "fill in or clear" suffix is shown and true is returned at
				// once.
				if (!allowDataCustom || (mustInput && allowDataCustom)) {
					formView.showErrorNotification(processInfo.toString());
				} else {
					formView.showMessage(processInfo.append(ResManager.loadKDString("；请补充完整，或者清空已录入的数据。",
							"SaveRoleServiceHelper_0", HRMP_HRCS_BUSINESS)).toString());
					return true;
				}
			}
		}

		return !result;
	}

	/**
	 * Returns false at the first dimension that has values, is the "adminorg" dimension with
	 * values, or has limit "1". It returns true only if every dimension of every group is empty
	 * with a limit other than "1". An empty map returns true.
	 */
	private static boolean checkDimAllEmpty(Map<String, DimGrpModel> dimGroupMap) {
		for (Map.Entry<String, DimGrpModel> dimGrpEntry : dimGroupMap.entrySet()) {
			DimGrpModel dimGrpModel = dimGrpEntry.getValue();
			TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
			for (Map.Entry<String, DimModel> dimEntry : dimMap.entrySet()) {
				DimModel dimModel = dimEntry.getValue();
				Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
				String limit = dimModel.getLimit();
				String dimNumber = dimModel.getDimNumber();
				// 如果主维度存在值
				if (HRStringUtils.equals(dimNumber, "adminorg") && !CollectionUtils.isEmpty(dimValues)) {
					return false;
				}
				// 分配范围按照组织是值是否不为空来判断，如果不为空则不是全部未配置
				if (CollectionUtils.isEmpty(dimValues) && !HRStringUtils.equals("1", limit)) {
					continue;
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查是否完善页面数据，有一个就返回true
	 */
	private static boolean checkDimHasNull(Map<String, Map<String, Object>> allHrBuCaMap, Set<String> buCaFuncTipsSet, String hrBuCaFuncId, Map<String, DimGrpModel> dimGroupMap, Map<String, Map<String, Object>> assignDimMap, boolean allowDataCustom, Set<String> dimIds, Set<String> legalDimGroup) {
		// Delegates the check and adds the function's display name to the tips set when a gap is
		// found. The function id must exist in allHrBuCaMap.
		boolean result = checkDim(dimGroupMap, assignDimMap, allowDataCustom, dimIds, legalDimGroup);
		if (result) {
			buCaFuncTipsSet.add((String) allHrBuCaMap.get(hrBuCaFuncId).get("name"));
		}
		return result;
	}

	/**
	 * 业务权限配置是否完善
	 */
	private static boolean checkDim(Map<String, DimGrpModel> dimGroupMap, Map<String, Map<String, Object>> assignDimMap, boolean allowDataCustom, Set<String> dimIds, Set<String> legalDimGroup) {
		LOGGER.info("Check dim start. allowDataCustom: {}, dimGroupMap: {}, assignDimMap: {}", allowDataCustom, dimGroupMap, assignDimMap);
		// 业务数据范围允许使用者自设置，设置的时候没有业务数据范围，但是确是有分配的情况，就认为是异常
		if (!allowDataCustom && CollectionUtils.isEmpty(dimGroupMap) && !CollectionUtils.isEmpty(assignDimMap)) {
			return true;
		}

		// 这里是检查每类业务功能下的是否都有配置值，被前台删除了，但是后台存在值就不是期望的
		for (Map.Entry<String, DimGrpModel> dimGrpEntry : dimGroupMap.entrySet()) {
			LOGGER.info("Check dim: {}.", dimGrpEntry);

			DimGrpModel dimGrpModel = dimGrpEntry.getValue();
			String dimGroup = dimGrpEntry.getKey();

			// Groups without a matching control on the page are skipped, but only when both the
			// legal set and the group key are non-empty.
			if (null != legalDimGroup && !legalDimGroup.isEmpty() && HRStringUtils.isNotEmpty(dimGroup) && !legalDimGroup.contains(dimGroup)) {
				continue;
			}

			TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
			// A group with no dimensions counts as incomplete.
			if (CollectionUtils.isEmpty(dimMap)) {
				return true;
			}

			for (Map.Entry<String, DimModel> dimEntry : dimMap.entrySet()) {
				DimModel dimModel = dimEntry.getValue();
				String dimId = dimModel.getDimId();

				// Dimensions that the stored assignment does not contain are skipped, so page and
				// database mismatches are not reported.
				if (HRStringUtils.isNotEmpty(dimId) && (null != assignDimMap && !assignDimMap.containsKey(dimId))) {
					LOGGER.info("Ignore dimension[{}] for mismatch between db and page.", dimId);
					continue;
				}

				// When the function has a known dimension-id set, dimensions outside it are
				// skipped. An empty set skips nothing.
				if (!dimIds.isEmpty() && !dimIds.contains(dimId)) {
					continue;
				}

				Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
				String limit = dimModel.getLimit();
				String dimNumber = dimModel.getDimNumber();

				// An empty "adminorg" dimension is incomplete whatever its limit.
				if (HRStringUtils.equals(dimNumber, "adminorg") && CollectionUtils.isEmpty(dimValues)) {
					return true;
				}

				// 分配范围按照组织是值是否不为空来判断，如果不为空则不是全部未配置
				if (CollectionUtils.isEmpty(dimValues) && !HRStringUtils.equals("1", limit)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 获取用户分配的*产品数据
	 *
	 * @param appIds            应用ID集合
	 * @param nodeMap           节点数据集合
	 * @param permPageCacheUtil PermPageCacheUtil
	 */
	public static void setAssignedAppEntity(Set<String> appIds, Map<String, Map<String, String>> nodeMap, PermPageCacheUtil permPageCacheUtil) {
		// Node keys are "<appId>#app". Apps without such a node, or with an empty one, get no
		// entry.
		Map<String, List<String>> appEntityMap = Maps.newHashMapWithExpectedSize(appIds.size());
		appIds.forEach(appId -> {
			String appKey = appId + "#app";
			Map<String, String> entityMap = nodeMap.get(appKey);
			if (CollectionUtils.isEmpty(entityMap)) {
				return;
			}
			// The entity number is the text between the first '|' and the first '@' of each child
			// key, so "a|e1@b" yields "e1". A key lacking '@' before its end makes substring
			// throw.
			List<String> entityList = entityMap.keySet().stream()
					.map((key) -> key.substring(key.indexOf('|') + 1, key.indexOf('@')))
					.collect(Collectors.toList());
			appEntityMap.put(appId, entityList);
		});
		permPageCacheUtil.setAssignedAppEntity(appEntityMap);
	}

	/**
	 * 弹窗展示成员
	 */
	public static void showMember(IFormView formView) {
		// Passes the role id, view status, role property, intersection flag and the per-entity
		// function map to the member form embedded in "memberpanel".
		PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
		IDataModel model = formView.getModel();
		Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(3);
		Object roleId = formView.getFormShowParameter().getCustomParam("roleId");
		String viewStus = formView.getPageCache().get("viewStatus");
		customParams.put("viewStatus", viewStus);
		customParams.put("roleId", roleId);
		customParams.put("roleProperty", model.getValue("roleproperty"));
		customParams.put("isIntersection", model.getValue("rolecbisintersection"));

		// 根据人力云对应业务功能
		customParams.put("assignedEntityBuCaFuncMap", permPageCacheUtil.getAssignedEntityBuCaFuncMap());
		DimensionHelper.showFormInContainer(formView, "hrcs_rolememassign", "memberpanel", customParams);
	}

	/**
	 * 分配中添加人力云卡片
	 *
	 * @param formView          IFormView
	 * @param cloudBuCaFunc     同云下的业务功能ID
	 * @param permPageCacheUtil PermPageCacheUtil
	 * @param parentNodeMap     产品ID与业务功能名称映射
	 */
	public static void fillCloudEntryCard(IFormView formView, Map<String, Set<String>> cloudBuCaFunc, PermPageCacheUtil permPageCacheUtil, Map<String, Map<String, String>> parentNodeMap) {
		// Clouds are visited in ascending configured order. Clouds without an entry in
		// cloudBuCaFunc produce no section.
		List<String> cloudSeq = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
		Map<String, Map<String, Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder.append("<div class=\"maincontainer\">");
		for (String cloudId : cloudSeq) {
			Set<String> infos = cloudBuCaFunc.get(cloudId);
			if (infos == null) {
				continue;
			}
			List<String> buCaFuncNames = new ArrayList<>(16);
			infos.forEach(buCaFuncId -> {
				Map<String, Object> buCaFuncInfo = allHrBuCaMap.get(buCaFuncId);
				// Every function id must exist in allHrBuCaMap. Names are wrapped in 【】 and joined
				// by commas.
				buCaFuncNames.add("【" + buCaFuncInfo.get("name") + "】");
			});
			// The parent map must hold "<cloudId>#cloud" for each listed cloud, since its name is
			// read without a null check.
			Map<String, String> nodeInfo = parentNodeMap.get(cloudId + "#cloud");
			htmlBuilder.append("<h2 class=\"cloudname\">").append(nodeInfo.get("name")).append("</h2>");
			htmlBuilder.append("<p class=\"hrbucatips\"  style=\"padding-bottom:16px\">")
					.append(ResManager.loadKDString("当前开通的业务范围中包含：", "RoleServiceHelper_10", HRMP_HRCS_BUSINESS))
					.append(String.join(",", buCaFuncNames))
					.append(ResManager.loadKDString("需要分配这类业务的主体范围", "RoleServiceHelper_11", HRMP_HRCS_BUSINESS))
					.append("</p>");
		}
		htmlBuilder.append("</div>");

		Html cloudContainer = formView.getControl("cloudcontainer");
		// Replaces the whole content of the "cloudcontainer" HTML control.
		cloudContainer.setConent(htmlBuilder.toString());
	}

	/**
	 * 获取不通过信息
	 *
	 * @param formView  IFormView
	 * @param isHide    returnStatus
	 * @param msg       返回内容
	 * @param field     返回的字段
	 * @return 返回信息
	 */
	public static FieldTip showValidatTip(IFormView formView, boolean isHide, String msg, String field) {
		// isHide true marks the field as passing and shows nothing. False sets the tip text and
		// also shows a notification.
		FieldTip fieldTip = new FieldTip();
		//设置验证成功
		fieldTip.setSuccess(isHide);
		fieldTip.setFieldKey(field);
		if (!isHide) {
			//验证失败，控件显示提示
			fieldTip.setTip(msg);
			formView.showTipNotification(msg);
		}
		return fieldTip;
	}

	/**
	 * 获取用户的所有权限字段信息
	 *
	 * @param formView 视图窗体视图
	 * @param roleId 角色ID
	 */
	public static void loadRoleFieldPerm(IFormView formView, String roleId) {
		// Loads only once per page. If "originFieldCache" is already filled, the cached state is
		// kept.
		String currentCacheJson = formView.getPageCache().get("originFieldCache");
		if (HRStringUtils.isNotEmpty(currentCacheJson)) {
			return;
		}
		// 表示这是新建状态
		Map<String, UserRoleFieldPermInfo> roleFieldPermInfoFromData = HRListFieldPermServiceHelper
				.getRoleFieldPermInfoFromDatabase(null, null, roleId);
		// Both keys start from the same JSON. "originFieldCache" keeps the loaded state while
		// "fieldPermCache" is the copy the page goes on to use.
		formView.getPageCache().put("originFieldCache",
				SerializationUtils.toJsonString(roleFieldPermInfoFromData));
		formView.getPageCache().put("fieldPermCache",
				SerializationUtils.toJsonString(roleFieldPermInfoFromData));
	}

	/**
	 * 根据给定的实体编号获取实体的所有字段
	 *
	 * @param entityNum 实体编号
	 * @return fieldId，fieldName
	 */
	public static Map<String, String> getEntityFieldMap(String entityNum) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		ChoiceFieldPageCustomQueryService choiceFieldPageCustomQueryService = new ChoiceFieldPageCustomQueryService();
		// Each parsed property map supplies "field_id" and "field_name". When a field id repeats,
		// the later entry replaces the earlier.
		List<Map<String, String>> propertyList = choiceFieldPageCustomQueryService.parseProperty(mainEntityType);
		Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(propertyList.size());
		propertyList.forEach(tempMap -> {
			// 会有几个属性重复的情况，取最后一个即可
			fieldMap.put(tempMap.get("field_id"), tempMap.get("field_name"));
		});
		return fieldMap;
	}

	/**
	 * 初始化角色-角色分组下拉框
	 */
	public static void initRoleTypeMulCombo(IFormView formView) {
		QFilter[] filters = {new QFilter("enable", "=", Boolean.TRUE)};

		// Enabled user types, preset ones first and then by number.
		DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");

		// With no types, the combo keeps whatever items it already had.
		if (typeList == null || typeList.size() == 0) {
			return;
		}

		ComboEdit userTypeField = formView.getControl("roletype");

		List<ComboItem> propertyItems = new ArrayList<>(typeList.size());

		for (DynamicObject typeDyo : typeList) {
			ComboItem comboItem = new ComboItem();

			// Id and value are both the type id, so the stored field value is the id and the
			// caption is the type name.
			comboItem.setId(typeDyo.getString("id"));
			comboItem.setValue(typeDyo.getString("id"));
			comboItem.setCaption(new LocaleString(typeDyo.getString("name")));
			propertyItems.add(comboItem);
		}
		userTypeField.setComboItems(propertyItems);
	}

	/**
	 * Returns the caption of the combo item whose value equals the field's current value. It
	 * returns "" when the value is null or empty or no item matches. The value must be a String.
	 */
	public static String getComboValue(String ctrlId, IFormView formView) {
		// 获取下拉框选项
		Object value = formView.getModel().getValue(ctrlId);
		String keyName = "";
		if (!Objects.isNull(value) && !HRStringUtils.isEmpty((String) value)) {
			ComboEdit comboEdit = formView.getControl(ctrlId);
			ComboProp prop = ((ComboProp) comboEdit.getProperty());
			List<ValueMapItem> comboItems = prop.getComboItems();
			for (ValueMapItem comboItem : comboItems) {
				if (HRStringUtils.equals(comboItem.getValue(), (String) value)) {
					keyName = comboItem.getName().toString();
					break;
				}
			}
			return keyName;
		} else {
			return keyName;
		}

	}

	/**
	 * Like the private handleLock, but shows the caller's msg instead of the mutex error text,
	 * which is discarded.
	 */
	public static boolean handleLock(String pkId, String entityName, IFormView view, String operationKey, String msg) {
		StringBuilder errMsg = new StringBuilder();
		boolean result = MutexHelper.require(view, entityName, pkId, operationKey, true, errMsg);
		if (!result) {
			view.showTipNotification(msg);
		}
		return result;
	}

	/**
	 * Reads the lock owner from a new DataMutex's lock info. "userid" must be present and numeric.
	 * The user is loaded from cache by that long id, and the lookup must find them before name is
	 * read.
	 */
	public static String getUserName() {
		DataMutex dataMutex = DataMutex.create();
		Map<String, String> lockInfo = dataMutex.getLockInfo();
		String userIdStr = lockInfo.get("userid");
		long userId = Long.parseLong(userIdStr);
		MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
		Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
		DynamicObject userObj = cacheUserObjs.get(userId);
		return userObj.getString("name");
	}

	public static DynamicObject getAppName(String bizAppId) {
		// Loads id, number and name of the app through the single-object cache.
		return BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "id,number,name");
	}

	public static DynamicObjectCollection getAllBusinessName(Set<String> numbers) {
		// Form metadata rows (id, number, name) for the given form numbers.
		HRBaseServiceHelper formmeta = new HRBaseServiceHelper("bos_formmeta");
		return formmeta.queryOriginalCollection("id,number,name", new QFilter[]{new QFilter("number", "in", numbers)});
	}

	public static DynamicObject[] getUserDataRule(String relatid, String entityType) {
		HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
		// relatid must parse as a long. Rows are filtered by the user-role relation and the entity
		// type.
		DynamicObject[] query = userDataRuleHelper.query("id,dataruleentry,dataruleentry.permitem,permitem.datarule",
				new QFilter[]{new QFilter("userrolerelate", "=", Long.parseLong(relatid)), new QFilter("entitytype", "=", entityType)});
		return query;
	}

	public static DynamicObject[] getRoleDataRule(String roleId, String entityType) {
		HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
		// Loads the role's data-rule entries and base-data rule entries for one entity type.
		DynamicObject[] query = roleDataRuleHelper.query("id,roledataruleentry,hrcs_rolebdruleentry,roledataruleentry.permitem,roledataruleentry.datarule,hrcs_rolebdruleentry.propkey,hrcs_rolebdruleentry.bddatarule,hrcs_rolebdruleentry.propentnum",
				new QFilter[]{new QFilter("role", "=", roleId), new QFilter("entitytype", "=", entityType)});
		return query;
	}

	public static void setInitCheckBoxView(IFormView view) {
		String viewStatus = view.getFormShowParameter().getCustomParam("viewStatus");
		// A null or "0" view status leaves both check boxes untouched. Any other value ticks them
		// and locks them against edits.
		if (viewStatus == null || viewStatus.equals("0")) {
			return;
		}
		view.getModel().setValue("alerdysetcheckbox", true);
		view.getModel().setValue("showrelate", true);
		view.setEnable(Boolean.FALSE, new String[]{"alerdysetcheckbox", "showrelate"});
		return;
	}
}
