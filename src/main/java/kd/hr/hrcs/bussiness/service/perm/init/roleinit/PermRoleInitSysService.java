/*
 * Creates platform roles and their function permissions from the data object in a role-init
 * parameter, and removes those roles again on cancel. saveData first creates one role per
 * "rolebaseentry" row and writes the id held by each RoleInfo after creation back into the
 * parameter's role number map. The permission step then groups "rolefuncentry" rows by the role id
 * looked up in that same map, so it must run after the role step. Before saving, each role's
 * permission list gets related permissions from "hrcs_permrelat", minus those assigned in
 * "hrcs_permrelatcfg" and those the role already has. deleteSysRoleInit reads the same map to
 * disable and delete the roles, and one shared instance is handed out by getInstance.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.RoleInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

/**
 * 平台角色初始化hrcs服务类
 */
public class PermRoleInitSysService {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to an instance that is not fully built.
     */
    private static volatile PermRoleInitSysService service = null;
    /**
     * 分隔符
     */
    private static final String splitStr = "####";

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static PermRoleInitSysService getInstance() {
        if (service == null) {
            synchronized (PermRoleInitSysService.class) {
                if (service == null) {
                    service = new PermRoleInitSysService();
                }
            }
        }
        return service;
    }

    /**
     * Returns false when the argument is null or when the role or permission save step fails; the
     * permission step runs only after the role step succeeds.
     */
    public boolean saveData(Object paramBO) {
        // A non-null argument of another type makes this cast throw ClassCastException, so only
        // null leads to the false result.
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if (roleInitTccParamBO == null) {
            return false;
        }
        // 保存角色基本数据
        if (!saveBaseRoleInfo(roleInitTccParamBO)) {
            return false;
        }
        // 保存角色功能权限信息
        return saveRoleFuncInfo(roleInitTccParamBO);
    }

    /**
     * Returns false when "rolebaseentry" is missing or empty, or when the role number map is null
     * or empty, so the caller must fill that map with role numbers and pre-assigned keys first.
     * Rows are processed in order and the loop stops at the first failed newRole call, leaving
     * roles from earlier rows created.
     */
    private boolean saveBaseRoleInfo(RoleInitTccParamBO roleInitTccParamBO) {
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        // 角色基本信息
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolebaseentry");
        if (collection != null && collection.size() != 0) {
            // 角色编号与角色id的关系map
            Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
            if (roleNumberKeyMap != null && !roleNumberKeyMap.isEmpty()) {
                StringBuilder processInfo = new StringBuilder();
                for (DynamicObject entry : collection) {
                    String roleNumber = entry.getString("rbase_number");
                    RoleInfo roleInfo = new RoleInfo();
                    // 设置角色id
                    String key = roleNumberKeyMap.get(roleNumber);
                    // A role number with no entry in the map gives a null id here.
                    roleInfo.setId(key);
                    // 设置编码
                    roleInfo.setNum(roleNumber);
                    // 设置名称
                    roleInfo.setLocaleName((OrmLocaleValue) entry.get("rbase_name"));
                    // 设置是否启用
                    roleInfo.setEnable(true);
                    // 设置所属角色组
                    DynamicObject roleGrp = entry.getDynamicObject("rbase_group");
                    if (Objects.nonNull(roleGrp)) {
                        String groupId = roleGrp.getString("id");
                        // 角色组id串
                        roleInfo.setGroupId(groupId);
                    }
                    // 设置备注
                    Object remarkObj = entry.get("rbase_remark");
                    if (Objects.nonNull(remarkObj)) {
                        String remark = ((OrmLocaleValue) remarkObj).getLocaleValue();
                        roleInfo.setRemark(remark);
                    }
                    roleInfo.setLocaleName(entry.getLocaleString("rbase_name"));
                    // Every role created here gets the same fixed type and use scope values.
                    roleInfo.setType(",1,");
                    roleInfo.setUseScope("0");
                    // 设置创建管理员组
                    DynamicObject createAdminGrp = entry.getDynamicObject("rbase_createadmingrp");
                    if (null != createAdminGrp) {
                        roleInfo.setCreateAdminGrp(createAdminGrp.getString("id"));
                    }

                    // 保存角色基本信息
                    if (!PermissionServiceHelper.newRole(roleInfo, processInfo)) {
                        // Roles created by earlier rows stay in place, and their map entries
                        // already hold the new ids, so cancel can still find and delete them.
                        return false;
                    }
                    // 设置该次请求上下文的角色Map，后续使用，需更新角色的key
                    roleNumberKeyMap.put(roleNumber, roleInfo.getId());
                }
                // This is the same map object read above, now holding the ids after creation,
                // which the permission step and cancel both read.
                roleInitTccParamBO.setRoleNumberKeyMap(roleNumberKeyMap);

                return true;
            }
            return false;
        }
        // An init with no role rows counts as a failure, so saveData returns false and no
        // permissions are saved.
        return false;
    }

    /**
     * Groups permission rows by role id, collects their app ids, lets addRelatePerm extend each
     * list, then saves one list per role and stops at the first failed save. For example, rows for
     * role numbers R1, R1, R2 mapped to ids 11 and 12 give {11: [two maps], 12: [one map]}. A role
     * number missing from the map groups its rows under a null key, which HashMap allows.
     */
    private boolean saveRoleFuncInfo(RoleInitTccParamBO roleInitTccParamBO) {
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        // 角色功能权限数据
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolefuncentry");
        if (collection != null && collection.size() != 0) {
            // 角色编号与角色id的关系map
            Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
            if (roleNumberKeyMap != null && !roleNumberKeyMap.isEmpty()) {
                Map<String, List<Map<String, String>>> mapData = Maps.newHashMapWithExpectedSize(16);
                // 用于收集appId
                Set<String> appIdSet = Sets.newHashSetWithExpectedSize(collection.size());
                // 1、对业务集合进行分类，相同角色权限放一个集合
                for (DynamicObject entry : collection) {
                    String roleNumber = entry.getString("rfunc_rolenumber");
                    // 根据角色编号获取roleId
                    String roleId = roleNumberKeyMap.get(roleNumber);
                    // 根据roleId对业务权限集合进行分类
                    List<Map<String, String>> dataLists = mapData.get(roleId);
                    // The list is null the first time a role id is seen, so a new list is created
                    // and registered before any row is added.
                    if (CollectionUtils.isEmpty(dataLists)) {
                        dataLists = Lists.newArrayListWithCapacity(10);
                        mapData.put(roleId, dataLists);
                    }
                    // The dotted path reads the id of the referenced app object.
                    String appId = entry.getString("rfunc_app.id");
                    // 2、参与appId的收集
                    appIdSet.add(appId);
                    String entityNumber = entry.getString("rfunc_entitytype.number");
                    String permItemId = entry.getString("rfunc_permitem.id");
                    // 当前循环的业务权限
                    Map<String, String> mapNest = Maps.newHashMapWithExpectedSize(3);
                    mapNest.put("appId", appId);
                    mapNest.put("entityNumber", entityNumber);
                    mapNest.put("permItemId", permItemId);
                    dataLists.add(mapNest);
                }

                // 3、对dataLists处理，过滤掉已配置的，并加上相关联的功能权限
                addRelatePerm(mapData, appIdSet);

                // 循环保存
                for (Map.Entry<String, List<Map<String, String>>> mapEntry : mapData.entrySet()) {
                    // 循环迭代出相同角色的权限数据
                    String roleId = mapEntry.getKey();
                    List<Map<String, String>> dataLists = mapEntry.getValue();
                    if (CollectionUtils.isEmpty(dataLists)) {
                        continue;
                    }
                    StringBuilder processInfo = new StringBuilder();
                    // Roles saved before a failing call keep their permissions, because the loop
                    // only returns and does not undo them.
                    boolean result = SaveRoleServiceHelper.doSaveFuncPerm4New(roleId, dataLists, processInfo);
                    if (!result) {
                        return false;
                    }
                }

                return true;
            }
            return false;
        }
        // With no permission rows the step fails even though the roles were already created, so
        // the whole save reports failure.
        return false;
    }

    /**
     * Builds one appId####entityNumber####permItemId key per relation config row whose isassign is
     * "1", using the same layout as buildKey so addRelatePerm can test membership. Returns null
     * rather than an empty set when no rows match, and addRelatePerm checks for that.
     */
    private Set<String> getAllRelateCfgData() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        QFilter[] filters = new QFilter[]{new QFilter("isassign", "=", "1")};
        DynamicObject[] dynamicObjects = helper.query("app,entitytype,permitem", filters);
        if (dynamicObjects != null && dynamicObjects.length != 0) {
            Set<String> keys = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String appId = dynamicObject.getString("app.id");
                String entityNumber = dynamicObject.getString("entitytype.number");
                String permItemId = dynamicObject.getString("permitem.id");
                keys.add(appId + splitStr + entityNumber + splitStr + permItemId);
            }
            return keys;
        }
        return null;
    }

    /**
     * Makes two passes over the relation rows for the given apps. The first pass collects main and
     * related item numbers and maps them to ids through "perm_permitem". The second builds a map
     * from each main key to its related keys, and null is returned when no rows or item ids are
     * found. Example: bizapp A, entity E, mainpermitem N1 with an entry of app A2, entity E2 and
     * items "N2,N3", where N1, N2 and N3 have ids 1, 2 and 3, gives {"A####E####1":
     * ["A2####E2####2", "A2####E2####3"]}.
     */
    private Map<String, List<String>> getPermRelate(Set<String> appIdSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permrelat");
        // Only relations whose business app appears among the role permission rows are loaded.
        QFilter[] filters = new QFilter[]{new QFilter("bizapp", "in", appIdSet)};
        DynamicObject[] dynamicObjects = helper.query("bizapp,entitytype,mainpermitem,entryentity.entitytypeid,entryentity.app,entryentity.permitemid", filters);
        if (dynamicObjects != null && dynamicObjects.length != 0) {
            // 收集主权限项及关联权限项的编码
            Set<String> relatePermItemNumberSet = Sets.newHashSetWithExpectedSize(16);
            for (DynamicObject dynamicObject : dynamicObjects) {

                // The main permission item is held as a number string, so it is collected here and
                // converted to an id later.
                relatePermItemNumberSet.add(dynamicObject.getString("mainpermitem"));

                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject relateDy : entry) {
                    String relatePermItemNumber = relateDy.getString("permitemid");
                    if (StringUtils.isEmpty(relatePermItemNumber)) {
                        continue;
                    }
                    // One entry field can hold several item numbers separated by commas.
                    String[] relatePermItemNumbers = relatePermItemNumber.split(",");
                    for (String number : relatePermItemNumbers) {
                        relatePermItemNumberSet.add(number);
                    }
                }
            }

            if (CollectionUtils.isEmpty(relatePermItemNumberSet)) {
                return null;
            }
            // key：appId+"####"+entityNumber+"####"+permItemId
            // value：appId+"####"+entityNumber+"####"+permItemId
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_permitem");
            DynamicObject[] permItemDys = serviceHelper.query("number,id", new QFilter[]{new QFilter("number", "in", relatePermItemNumberSet)});
            Map<String, String> permIdNumberMap = Maps.newHashMapWithExpectedSize(permItemDys.length);
            for (DynamicObject dynamicObject : permItemDys) {
                String number = dynamicObject.getString("number");
                String permId = dynamicObject.getString("id");
                if (!StringUtils.isEmpty(number) && !StringUtils.isEmpty(permId)) {
                    permIdNumberMap.put(number, permId);
                }
            }

            if (permIdNumberMap == null || permIdNumberMap.isEmpty()) {
                return null;
            }
            // 返回的结构
            Map<String, List<String>> mapPermRelate = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String appId = dynamicObject.getString("bizapp.id");
                String entityNumber = dynamicObject.getString("entitytype.number");
                String permItemNumber = dynamicObject.getString("mainpermitem");
                // 主权限项要转为权限项id
                String permItemId = permIdNumberMap.get(permItemNumber);
                String key = buildKey(appId, entityNumber, permItemId);

                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(entry)) {
                    // Several relation rows can share one main key, and their related keys are
                    // appended to the same list.
                    List<String> relateData = mapPermRelate.get(key);

                    if (relateData == null) {
                        relateData = Lists.newArrayListWithCapacity(entry.size());
                        mapPermRelate.put(key, relateData);
                    }

                    for (DynamicObject relateDy : entry) {
                        String relateAppId = relateDy.getString("app_id");
                        String relateEntityNumber = relateDy.getString("entitytypeid_id");
                        String relatePermItemNumber = relateDy.getString("permitemid");
                        // Entry rows missing the app, entity or item numbers add nothing to the
                        // list.
                        if (!StringUtils.isEmpty(relateAppId) && !StringUtils.isEmpty(relateEntityNumber) && !StringUtils.isEmpty(relatePermItemNumber)) {
                            String[] relatePermItemNumbers = relatePermItemNumber.split(",");
                            for (String relateItemNumber : relatePermItemNumbers) {
                                // 关联的权限项要转为权限项id
                                String relateItemId = permIdNumberMap.get(relateItemNumber);
                                relateData.add(buildKey(relateAppId, relateEntityNumber, relateItemId));
                            }
                        }
                    }
                }
            }
            return mapPermRelate;
        }
        return null;
    }

    // 3、对dataLists处理，过滤掉已配置的，并加上相关联的功能权限
    private void addRelatePerm(Map<String, List<Map<String, String>>> mapData, Set<String> appIdSet) {
        // 用于获取排除项
        Set<String> cfgKeys = getAllRelateCfgData();
        // 获取主权限项与关联权限项的关系map，key：appId+"####"+entityNumber+"####"+permItemId
        // value：appId+"####"+entityNumber+"####"+permItemId
        Map<String, List<String>> mapPermRelate = getPermRelate(appIdSet);
        // 没有关联权限时无需补充
        if (mapPermRelate == null) {
            return;
        }

        // For each role, the keys it already holds are collected first. Each related key of those
        // permissions is then appended unless it is empty, assigned in the config, already held or
        // not made of three parts. Example: a role holding A####E####1 whose relation gives
        // A2####E2####2 gets {appId A2, entityNumber E2, permItemId 2} appended, unless that key
        // is in cfgKeys or already among the role's keys.
        for (Map.Entry<String, List<Map<String, String>>> mapEntry : mapData.entrySet()) {
            List<Map<String, String>> dataLists = mapEntry.getValue();
            if (CollectionUtils.isEmpty(dataLists)) {
                continue;
            }

            // 用于收集待插入的功能权限
            List<Map<String, String>> relateDataLists = Lists.newArrayListWithCapacity(10);

            // 把已有的先计算出来
            Set<String> keys = Sets.newHashSetWithExpectedSize(dataLists.size());
            for (Map<String, String> mapPermItem : dataLists) {
                String appId = mapPermItem.get("appId");
                String entityNumber = mapPermItem.get("entityNumber");
                String permItemId = mapPermItem.get("permItemId");
                String key = buildKey(appId, entityNumber, permItemId);
                keys.add(key);
            }

            for (Map<String, String> mapPermItem : dataLists) {
                String appId = mapPermItem.get("appId");
                String entityNumber = mapPermItem.get("entityNumber");
                String permItemId = mapPermItem.get("permItemId");
                String key = buildKey(appId, entityNumber, permItemId);
                List<String> relatePermList = mapPermRelate.get(key);
                if (CollectionUtils.isEmpty(relatePermList)) {
                    continue;
                }
                for (String value : relatePermList) {
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    // 已配置
                    if (cfgKeys != null && cfgKeys.contains(value)) {
                        continue;
                    }
                    // 防重：当前的角色权限中已存在
                    if (keys.contains(value)) {
                        continue;
                    }
                    // String.split takes a regex, and "####" has no special characters, so it
                    // splits literally. Trailing empty strings are dropped, so a key with an empty
                    // last part gives fewer than three parts and is skipped.
                    String[] values = value.split(splitStr);
                    if (values == null || values.length != 3) {
                        continue;
                    }
                    String relateAppId = values[0];
                    String relateEntityNumber = values[1];
                    String relatePermItemId = values[2];
                    Map<String, String> relateMap = Maps.newHashMapWithExpectedSize(3);
                    relateMap.put("appId", relateAppId);
                    relateMap.put("entityNumber", relateEntityNumber);
                    relateMap.put("permItemId", relatePermItemId);
                    relateDataLists.add(relateMap);
                }
            }
            // New entries are appended after the loop so dataLists is not changed while it is
            // being iterated. The list inside mapData is changed in place, so saveRoleFuncInfo
            // saves the extended list.
            dataLists.addAll(relateDataLists);
        }
    }

    /**
     * Joins the three parts with "####"; for example ("A", "E", "1") gives "A####E####1", the same
     * layout as the config and relation keys.
     */
    private String buildKey(String appId, String entityNumber, String permItemId) {
        return appId + splitStr + entityNumber + splitStr + permItemId;
    }


    /**
     * Cancel path. For every id in the role number map that names an existing role, sets the role's
     * enable field to "0", saves it, then deletes the role. If the try step stopped partway, role
     * numbers that were never saved still hold their original map values and are skipped.
     */
    public void deleteSysRoleInit(Object paramBO) {
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if (roleInitTccParamBO==null) {
            return;
        }
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // An empty or missing map means no roles are known, so nothing is removed.
        if (roleNumberKeyMap != null && !roleNumberKeyMap.isEmpty()) {
            for (Map.Entry<String, String> entry : roleNumberKeyMap.entrySet()) {
                String key = entry.getValue();
                RoleInfo roleInfo = new RoleInfo();
                roleInfo.setId(key);
                HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper("perm_role");
                // queryOne looks the role up by the id from the map, and an id that names no
                // "perm_role" record returns null, so that entry is skipped.
                DynamicObject bosRole = bosRoleHelper.queryOne(roleInfo.getId());
                if (bosRole == null) {
                    continue;
                }
                bosRole.set("enable", "0");
                OperationServiceHelper.executeOperate("save", "perm_role", new DynamicObject[]{bosRole}, OperateOption.create());
                // The results of the save operation and of deleteRole are not read, so a failure
                // for one role does not stop the loop over the rest.
                PermissionServiceHelper.deleteRole(roleInfo, new StringBuilder());
            }
        }
    }
}
