/*
 * Saves and removes the permission records that a role-initialization request produces, spread
 * over several entities and keyed by role id. saveData casts its argument, reads the
 * role-number-to-id map and the source object it carries, and saves the data in a fixed order:
 * base roles with their open or assign scopes, then role-BU rows, then role-function links,
 * dimension settings, dimension value groups and field permissions. The role-BU step returns a map
 * from role id to function ids, and the link step consumes that map. deleteData takes the same
 * argument type and deletes rows for every mapped role id from the same entities, filtering on the
 * role field. The steps share no instance state, so one lazily created instance serves all
 * callers.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.init.roleinit.model.RoleDimensionDetailVo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

/**
 * 角色初始化数据保存与删除服务
 */
public class PermRoleInitHrService {

    /**
     * Volatile so that a thread reading a non-null value in getInstance also sees a fully
     * constructed object under the double-checked locking there.
     */
    private static volatile PermRoleInitHrService service = null;

    /**
     * 字符串拆分
     */
    private static final String splitStr = "####";

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static PermRoleInitHrService getInstance() {
        if (service == null) {
            synchronized (PermRoleInitHrService.class) {
                if (service == null) {
                    service = new PermRoleInitHrService();
                }
            }
        }
        return service;
    }

    /**
     * 数据保存
     *
     * @param paramBO
     * @return
     */
    public boolean saveData(Object paramBO) {
        // A non-null argument of another type throws ClassCastException here. A null argument
        // passes the cast and returns false.
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if (roleInitTccParamBO == null)
            return false;

        // Every save step turns the role numbers found in entry rows into role ids through this
        // map. A number missing from the map yields a null id.
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // 通过编号和id的map为空，则无需保存数据
        if (roleNumberKeyMap == null || roleNumberKeyMap.isEmpty())
            return false;

        // The remaining steps run only when base role rows exist. saveHrBu must run before
        // saveHrBuFunc because its returned map decides which roles get links computed from their
        // functions. That map may be null, and saveHrBuFunc accepts null.
        if (!saveBaseRoleInfo(roleInitTccParamBO))
            return false;

        // 新增业务人员组织范围
        Map<String, Set<Long>> bucafuncIdMap = saveHrBu(roleInitTccParamBO);
        // 角色BU业务对象功能
        saveHrBuFunc(bucafuncIdMap, roleInitTccParamBO);
        // 数据规则的维度设置
        saveRoleDimData(roleInitTccParamBO);
        // 维度值保存
        saveDimValueData(roleInitTccParamBO);
        // 保存字段授权
        saveRoleFieldPerm(roleInitTccParamBO);

        // The return value reflects only the base role step. Later steps that find no rows return
        // quietly and do not change the result.
        return true;
    }

    /**
     * 保存基础角色信息
     *
     * @param roleInitTccParamBO
     * @return
     */
    private boolean saveBaseRoleInfo(RoleInitTccParamBO roleInitTccParamBO) {
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // Each row of this entry yields one hrcs_role object. The rows may also yield scope rows,
        // depending on their usescope value.
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolebaseentry");
        // 没有基础数据则无需保存
        if (collection == null || collection.size() == 0)
            return false;

        // Three helpers are used, one per target entity. Objects are collected during the loop and
        // saved in three batches afterwards.
        HRBaseServiceHelper saveServiceHelper = new HRBaseServiceHelper("hrcs_role");
        List<DynamicObject> dynamicObjectList = Lists.newArrayListWithExpectedSize(10);
        HRBaseServiceHelper openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        HRBaseServiceHelper assignServiceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        // 新开放范围数据列
        DynamicObjectCollection openServiceDyColl = new DynamicObjectCollection();
        // 返回允许授权的管理员设置
        DynamicObjectCollection assignServiceDyColl = new DynamicObjectCollection();

        DynamicObject openServiceDy = openServiceHelper.generateEmptyDynamicObject();
        DynamicObject assignServiceDy;

        // Each row's role id is looked up by its number and written as the object id. A number
        // missing from the map therefore gives a null id.
        for (DynamicObject entry : collection) {
            // 获取编号
            String roleNumber = entry.getString("rbase_number");
            // 通过编号在map中获取对应的id
            String roleId = roleNumberKeyMap.get(roleNumber);
            // 生成实体对象
            DynamicObject permRoleDy = saveServiceHelper.generateEmptyDynamicObject();
            // 设置角色ID
            permRoleDy.set("id", roleId);
            // 设置角色类型 --- property
            permRoleDy.set("property", entry.get("rbase_property"));
            // 设置角色分组
            permRoleDy.set("rolegrp", entry.get("rbase_group"));
            // 设置合并交集
            permRoleDy.set("isintersection", entry.get("rbase_isintersection"));
            // 设置适用操作 --- 新开范围和管理员设置
            int useScope = entry.getInt("rbase_usescope");
            // The usescope value selects where scope rows go. A value of 2 writes open-scope rows
            // from the editable groups only. A value of 1 writes assign-scope rows from both group
            // sets. Any other value writes only the role row.
            permRoleDy.set("usescope", useScope);
            // 设置添加授权管理员分组
            permRoleDy.set("createadmingrp", entry.get("rbase_createadmingrp"));
            dynamicObjectList.add(permRoleDy);
            // 获取可查看开放管理员组&&可编辑开放管理员组
            Set<Long> setViewIds = getOpenScopeViewSet(entry);
            // The view set already excludes ids that are in the edit set, so each group appears at
            // most once per role. Example: edit {1,2} and view {2,3} give assign rows 1 and 2
            // marked modifiable and row 3 marked not modifiable.
            Set<Long> setEditIds = getOpenScopeEditSet(entry);
            // 如果“适用操作”选择开放范围，则保存到开放范围表 -- 新开范围
            if (2 == useScope) {
                // Viewable groups are not written to the open scope; only editable groups become
                // open-scope rows.
                if (CollectionUtils.isNotEmpty(setEditIds)) {
                    for (Long id : setEditIds) {
                        openServiceDy = openServiceHelper.generateEmptyDynamicObject();
                        openServiceDy.set("roleid", roleId);
                        openServiceDy.set("admingroup", id);
                        openServiceDyColl.add(openServiceDy);
                    }
                }
            } else if (1 == useScope) {// 如果“适用操作”选择管理员设置 -- 管理员设置
                // 保存允许授权的分组，是可修改
                if (CollectionUtils.isNotEmpty(setEditIds)) {
                    for (Long id : setEditIds) {
                        assignServiceDy = assignServiceHelper.generateEmptyDynamicObject();
                        assignServiceDy.set("roleid", roleId);
                        assignServiceDy.set("admingroup", id);
                        assignServiceDy.set("ismodifiable", Boolean.TRUE);
                        assignServiceDyColl.add(assignServiceDy);
                    }
                }
                // 保存允许授权的分组，是不可修改
                if (CollectionUtils.isNotEmpty(setViewIds)) {
                    for (Long id : setViewIds) {
                        assignServiceDy = assignServiceHelper.generateEmptyDynamicObject();
                        assignServiceDy.set("roleid", roleId);
                        assignServiceDy.set("admingroup", id);
                        assignServiceDy.set("ismodifiable", Boolean.FALSE);
                        assignServiceDyColl.add(assignServiceDy);
                    }
                }
            }
        }

        // Roles are saved before their scope rows. Each batch is skipped when empty, so a request
        // with usescope 0 everywhere saves only roles.
        if (CollectionUtils.isNotEmpty(dynamicObjectList))
            saveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
        // 保存开放范围字段，注意直接修改属性，没有使用副本

        if (CollectionUtils.isNotEmpty(openServiceDyColl))
            openServiceHelper.save(openServiceDyColl);

        // 保存允许授权的分组
        if (CollectionUtils.isNotEmpty(assignServiceDyColl))
            assignServiceHelper.save(assignServiceDyColl);

        // True as soon as the entry has rows, even when every role number failed to resolve.
        return true;
    }

    /**
     * 保存用户的组织范围
     *
     * @param roleInitTccParamBO
     * @return
     */
    private Map<String, Set<Long>> saveHrBu(RoleInitTccParamBO roleInitTccParamBO) {
        // Builds one hrcs_rolebu row for each distinct role, function and organization triple from
        // the data-rule entry. It returns role id mapped to the set of function ids for the link
        // step.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        // 如果选择了包含下级，则设置为true，否则，设置为默认false
        Boolean includeSub = dynamicObject.getBoolean("includeSub");
        // 数据组织范围
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("roledataentry");
        // A null return leaves the link step with no map, so every role then goes through the
        // function-based calculation there.
        if (collection == null || collection.size() == 0)
            return null;
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // 生成一个空对象，后续可以根据空对象的生成相同类型对象
        DynamicObject emptyDy = serviceHelper.generateEmptyDynamicObject();
        DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
        // 角色对应业务对象功能对应关系
        Map<String, Set<Long>> roleBucafuncIdMap = Maps.newHashMapWithExpectedSize(16);
        // Holds the triples as joined strings, so a triple repeated across rows is saved once.
        Set<String> setResult = Sets.newHashSetWithExpectedSize(16);
        // A row with an empty organization range makes the whole method return null. Triples
        // gathered from earlier rows are dropped and no role-BU rows are saved.
        for (DynamicObject entry : collection) {
            // 获取数据规则中的组织范围
            DynamicObjectCollection dataOrgRangeDyCol = (DynamicObjectCollection) entry.get("rdata_orgrange");
            // 为空的话，直接不执行下列代码。数据规则中组织范围是必填的。
            if (CollectionUtils.isEmpty(dataOrgRangeDyCol))
                return null;
            // 获取组织范围的组织值
            Set<Long> setDataOrgRangeDy = dataOrgRangeDyCol.stream().map(dataOrgRangeDy -> dataOrgRangeDy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(setDataOrgRangeDy))
                return null;
            // 获取角色编号
            String roleNumber = entry.getString("rdata_rolenumber");
            // The organization check above runs first, so an unmapped role only skips its own row
            // after that check has passed.
            String roleId = roleNumberKeyMap.get(roleNumber);
            if (StringUtils.isEmpty(roleId))
                continue;
            // 获取业务对象功能Id
            Long bucafuncId = entry.getLong("rdata_bucafunc_id");
            // Rows without a function id add nothing to either the map or the triples.
            if (bucafuncId == null)
                continue;
            // The function id is recorded for the role even if every organization id in the row is
            // null. The role then counts as configured in the link step but gets no role-BU row.
            Set<Long> bucafuncIdSet = roleBucafuncIdMap.get(roleId);
            if (bucafuncIdSet == null) {
                bucafuncIdSet = Sets.newHashSetWithExpectedSize(16);
                roleBucafuncIdMap.put(roleId, bucafuncIdSet);
            }
            // 设置业务对象功能Id
            bucafuncIdSet.add(bucafuncId);
            // 构造成字符串角色#业务对象#组织存到set中，set可以过滤重复的数据
            if (CollectionUtils.isNotEmpty(setDataOrgRangeDy)) {
                for (Long orgId : setDataOrgRangeDy) {
                    if (orgId == null)
                        continue;
                    // Example: role id "100", function 5 and organization 7 give the key
                    // "100####5####7".
                    String resultKey = roleId + splitStr + bucafuncId.longValue() + splitStr + orgId.longValue();
                    setResult.add(resultKey);
                }
            }
        }
        // When no triple was built, no ids are generated and the map is returned without any save.
        if (CollectionUtils.isEmpty(setResult))
            return roleBucafuncIdMap;

        // Ids are generated in one batch sized to the number of triples. idIdx moves forward only
        // when a row is actually built, so each built row takes the next unused id in order.
        int idIdx = 0;
        // 批量生成Long类型的Id
        long[] ids = DBServiceHelper.genLongIds("hrcs_rolebu", setResult.size());
        // 构造dyn对象
        for (String key : setResult) {
            // 将key字符串拆开，以获取角色#业务对象#组织Id
            String[] keys = key.split(splitStr);
            // String.split treats the separator as a regular expression. It contains no special
            // characters, so it splits on the literal text. Keys that do not give exactly three
            // parts are skipped.
            if (keys == null || keys.length != 3)
                continue;
            String roleId = keys[0];// 角色Id
            String str_bucafuncId = keys[1];// 业务对象功能组Id
            String str_orgId = keys[2];// 组织Id
            Long bucafuncId, orgId;
            // The numbers are parsed back from text. A part that fails to parse skips the key
            // instead of aborting the save.
            try {
                bucafuncId = Long.valueOf(str_bucafuncId);
                orgId = Long.valueOf(str_orgId);
            } catch (NumberFormatException ex) {
                continue;
            }
            // 生成虚拟对象
            DynamicObject dy = new DynamicObject(emptyDy.getDynamicObjectType());
            // 设置关键字段Id
            dy.set("id", ids[idIdx]);
            // 设置角色id，roleNumberKeyMap存的key>>>角色编号，value>>>角色id
            dy.set("role", roleId);
            // 设置组织id
            dy.set("org", orgId);
            // 设置包含下级
            dy.set("containssub", includeSub);
            // 设置业务对象
            dy.set("hrbuca", bucafuncId);
            // 设置角色业务对象功能，hr增加，作为源单单据标识
            dy.set("hrbucafunc", bucafuncId);
            // Every row shares the type of the empty object, and the same includeSub value read
            // from the source object.
            saveDyColl.add(dy);
            idIdx++;
        }
        // All role-BU rows are saved in a single call.
        if (CollectionUtils.isNotEmpty(saveDyColl))
            serviceHelper.save(saveDyColl);
        // 返回每个角色对应的业务对象信息
        return roleBucafuncIdMap;
    }

    /**
     * 角色-业务对象-功能组中间表
     *
     * @param bucafuncIdMap
     */
    private void saveHrBuFunc(Map<String, Set<Long>> bucafuncIdMap, RoleInitTccParamBO roleInitTccParamBO) {
        // Writes hrcs_rolebucafunc links in two ways. Roles in the returned map get a link for
        // each of their function ids. Every other mapped role gets links derived from the apps and
        // entities listed for it in rolefuncentry.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // The role-id-to-number map built below uses Collectors.toMap, which throws
        // IllegalStateException if two role numbers map to the same id.
        Set<String> needCalcRoleNumbers = Sets.newHashSetWithExpectedSize(16);
        // 角色编号与Id的map
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // 收集需要计算角色编号
        needCalcRoleNumbers.addAll(roleNumberKeyMap.keySet());
        // 生成ID与角色编号的map
        Map<String, String> roleIdKeyMap = roleNumberKeyMap.entrySet().stream().collect(Collectors.toMap(entry -> entry.getValue(), entry -> entry.getKey()));
        // Example: roles A and B are mapped and only A's id is in bucafuncIdMap. A gets links from
        // its set and B is left for calculation. A null or empty map leaves every role for
        // calculation.
        if (bucafuncIdMap != null && !bucafuncIdMap.isEmpty()) {
            for (Map.Entry<String, Set<Long>> entry : bucafuncIdMap.entrySet()) {
                // 角色Id
                String roleId = entry.getKey();
                // 以id从Map中获取角色编号
                String roleNumber = roleIdKeyMap.get(roleId);
                // 从待计算set中移除该编号，收集剩下的需要计算的编号
                if (StringUtils.isNotEmpty(roleNumber))
                    needCalcRoleNumbers.remove(roleNumber);
                Set<Long> bucafuncIdSet = entry.getValue();
                // A role found in the map with an empty function set is still removed from
                // calculation, so it gets no link at all.
                if (StringUtils.isEmpty(roleId) || CollectionUtils.isEmpty(bucafuncIdSet))
                    continue;
                for (Long bucafuncId : bucafuncIdSet) {
                    DynamicObject buCaFuncObj = serviceHelper.generateEmptyDynamicObject();
                    // 设置角色Id
                    buCaFuncObj.set("role", roleId);
                    // 设置业务对象功能id
                    buCaFuncObj.set("hrbucafunc", bucafuncId);
                    dynamicObjectCollection.add(buCaFuncObj);
                }
            }
        }

        // 对于没有填写组织范围的，进行自动计算
        if (CollectionUtils.isNotEmpty(needCalcRoleNumbers)) {
            DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolefuncentry");
            // 角色-实体
            Map<String, Map<String, List<String>>> roleEntityMap = Maps.newHashMapWithExpectedSize(16);
            // Groups entity numbers by role id and then by app id. Rows for roles not awaiting
            // calculation are ignored.
            for (DynamicObject entry : collection) {
                // 获取编号
                String roleNumber = entry.getString("rfunc_rolenumber");
                if (StringUtils.isEmpty(roleNumber)) {
                    continue;
                }
                // 对于没有进行配置的则进行跳过
                if (!needCalcRoleNumbers.contains(roleNumber))
                    continue;

                // 通过编号在map中获取对应的id
                String roleId = roleNumberKeyMap.get(roleNumber);
                // 应用-实体
                Map<String, List<String>> entityMap = roleEntityMap.get(roleId);
                // A role's app map is created on first use. Every later row for that role reuses
                // it.
                if (entityMap == null || entityMap.isEmpty()) {
                    entityMap = Maps.newHashMapWithExpectedSize(16);
                    roleEntityMap.put(roleId, entityMap);
                }
                String appId = entry.getString("rfunc_app.id");
                List<String> entityList = entityMap.get(appId);
                if (CollectionUtils.isEmpty(entityList)) {
                    entityList = Lists.newArrayListWithExpectedSize(10);
                    entityMap.put(appId, entityList);
                }
                // The contains check keeps each entity once per role and app, even when it appears
                // in several rows.
                String entityNumber = entry.getString("rfunc_entitytype.number");
                // 防止重复
                if (!entityList.contains(entityNumber))
                    entityList.add(entityNumber);
            }
            // 构造动态对象
            buildDynamicObjectCollection(roleEntityMap, dynamicObjectCollection, serviceHelper);
        }

        // Links from both sources go into one collection and are saved in one call.
        if (!CollectionUtils.isEmpty(dynamicObjectCollection))
            serviceHelper.save(dynamicObjectCollection);
    }

    /**
     * 构造存储动态对象
     *
     * @param roleEntityMap
     * @param dynamicObjectCollection
     * @param serviceHelper
     */
    private void buildDynamicObjectCollection(Map<String, Map<String, List<String>>> roleEntityMap, DynamicObjectCollection dynamicObjectCollection, HRBaseServiceHelper serviceHelper) {
        // Nothing is appended for a role whose lookup returns nothing.
        if (roleEntityMap == null || roleEntityMap.isEmpty())
            return;
        // 角色对应业务对象功能
        Map<String, Set<Long>> roleBuResult = Maps.newHashMapWithExpectedSize(16);
        // HRBuCaServiceHelper.getBuCaFuncFromSpec receives one role's app-to-entity map. From each
        // inner map of the result, only the ids of the returned objects are kept.
        for (Map.Entry<String, Map<String, List<String>>> mapEntry : roleEntityMap.entrySet()) {
            // 角色Id
            String roleId = mapEntry.getKey();
            // 应用-实体
            Map<String, List<String>> entityMap = mapEntry.getValue();
            // 计算业务对象
            Map<String, Map<String, DynamicObject>> resultMap = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityMap);
            if (resultMap == null || resultMap.isEmpty())
                continue;
            for (Map.Entry<String, Map<String, DynamicObject>> nestMapEntry : resultMap.entrySet()) {
                Map<String, DynamicObject> buCaFuncIdMap = nestMapEntry.getValue();
                if (buCaFuncIdMap == null || buCaFuncIdMap.isEmpty())
                    continue;
                DynamicObject[] buCaFuncIdDys = buCaFuncIdMap.values().toArray(new DynamicObject[buCaFuncIdMap.size()]);
                if (buCaFuncIdDys == null || buCaFuncIdDys.length == 0)
                    continue;
                for (DynamicObject dynamicObject : buCaFuncIdDys) {
                    Long id = dynamicObject.getLong("id");
                    // Objects with a null or zero id are ignored, so they never become links.
                    if (id == null || id == 0L)
                        continue;
                    // A per-role set removes ids that come back under more than one outer key of
                    // the result.
                    Set<Long> buSet = roleBuResult.get(roleId);
                    if (CollectionUtils.isEmpty(buSet)) {
                        buSet = Sets.newHashSetWithExpectedSize(16);
                        roleBuResult.put(roleId, buSet);
                    }
                    buSet.add(id);
                }
            }
        }

        // Appends to the caller's collection instead of saving, so saveHrBuFunc saves everything
        // in one batch.
        for (Map.Entry<String, Set<Long>> entry : roleBuResult.entrySet()) {
            // 角色Id
            String roleId = entry.getKey();
            Set<Long> buSet = entry.getValue();
            for (Long id : buSet) {
                DynamicObject buCaFuncObj = serviceHelper.generateEmptyDynamicObject();
                // 设置角色Id
                buCaFuncObj.set("role", roleId);
                // 设置业务对象功能id
                buCaFuncObj.set("hrbucafunc", id);
                dynamicObjectCollection.add(buCaFuncObj);
            }
        }
    }

    /**
     * 新增维度字段
     *
     * @param roleInitTccParamBO
     */
    private void saveRoleDimData(RoleInitTccParamBO roleInitTccParamBO) {
        // Saves one hrcs_roledimension row per roledimentry row. Each row gets an "entry" detail
        // listing the app, entity and property key bound to its dimension in entity control
        // settings.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("roledimentry");
        if (CollectionUtils.isEmpty(collection))
            return;
        // 角色编号与Id的map
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // 计算维度明细值
        Map<String, List<RoleDimensionDetailVo>> roleDimensionDetailVoMap = calcRoleDimensionDetail(dynamicObject);
        // If no details can be computed, no dimension rows are saved at all, not even the bare
        // role and dimension rows.
        if (roleDimensionDetailVoMap == null || roleDimensionDetailVoMap.isEmpty())
            return;
        DynamicObjectCollection roleDimCollection = new DynamicObjectCollection();
        for (DynamicObject entry : collection) {
            DynamicObject roleDimDynamicObject = helper.generateEmptyDynamicObject();
            // 设置角色字段, 通过编码获取角色Id，然后进行保存
            String roleNumber = entry.getString("rdim_rolenumber");
            String roleId = roleNumberKeyMap.get(roleNumber);
            // A role number missing from the map stores a null role here. The row is not skipped.
            roleDimDynamicObject.set("role", roleId);
            // 设置维度字段
            String dimensionId = entry.getString("rdim_dimension_id");
            roleDimDynamicObject.set("dimension", dimensionId);
            // 设置业务对象
            roleDimDynamicObject.set("bucafunc", entry.get("rdim_bucafunc"));
            roleDimCollection.add(roleDimDynamicObject);

            // 获取应用&&实体&&字段Key
            List<RoleDimensionDetailVo> roleDimensionDetailVoList = roleDimensionDetailVoMap.get(dimensionId);
            // A dimension with no computed details is still saved, just without detail rows.
            if (roleDimensionDetailVoList == null)
                continue;
            // 构造明细维度字段
            DynamicObjectCollection entryCollection = helper.generateEmptyEntryCollection(roleDimDynamicObject, "entry");
            for (RoleDimensionDetailVo roleDimensionDetailVo : roleDimensionDetailVoList) {
                // 新增实体明细
                DynamicObject dimEntry = helper.generateEmptyEntryDynamicObject("entry");
                dimEntry.set("app", roleDimensionDetailVo.getAppId());
                dimEntry.set("entitytype", roleDimensionDetailVo.getEntityNumber());
                dimEntry.set("propkey", roleDimensionDetailVo.getFiledPropKey());
                dimEntry.set("enable", "1");
                entryCollection.add(dimEntry);
            }
        }
        if (CollectionUtils.isNotEmpty(roleDimCollection)) {
            helper.save(roleDimCollection);
        }
    }

    /**
     * 计算每个维度明细值
     *
     * @param dynamicObject
     */
    private Map<String, List<RoleDimensionDetailVo>> calcRoleDimensionDetail(DynamicObject dynamicObject) {
        // Gathers entity numbers from every rolefuncentry row, for all roles together. A dimension
        // therefore gets the same detail list on every role row that uses it. Entity numbers are
        // not deduplicated before the "in" filter.
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolefuncentry");
        if (collection == null || collection.size() == 0)
            return null;
        List<String> entityList = Lists.newArrayListWithExpectedSize(collection.size());
        for (DynamicObject entry : collection) {
            String entityNumber = entry.getString("rfunc_entitytype.number");
            entityList.add(entityNumber);
        }
        // entitytype, entryentity.propkey, entryentity.dimension, entryentity.ismust, bizapp
        QFilter[] filters = new QFilter[]{new QFilter("entitytype", "in", entityList)};
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] dims = entityCtrlHelper.query("entitytype,entryentity.propkey,entryentity.dimension,entryentity.ismust,bizapp", filters);

        // 维度Id对应维度明细
        Map<String, List<RoleDimensionDetailVo>> roleDimensionDetailVoMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dimObj : dims) {
            // 实体编号
            String entityNumber = dimObj.getString("entitytype.id");
            if (entityNumber == null)
                continue;
            // 应用Id
            String appId = dimObj.getString("bizapp.id");
            if (appId == null)
                continue;
            DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");

            if (dimensionColl == null || dimensionColl.size() == 0)
                continue;
            for (DynamicObject dimEntry : dimensionColl) {
                // propkey
                String filedPropKey = dimEntry.getString("propkey");
                // 获取维度Id
                String dimensionId = dimEntry.getString("dimension.id");
                // Details are grouped by dimension id. One control row can add details to several
                // dimensions, one for each of its entry rows.
                List<RoleDimensionDetailVo> roleDimensionDetailVoList = roleDimensionDetailVoMap.get(dimensionId);
                if (CollectionUtils.isEmpty(roleDimensionDetailVoList)) {
                    roleDimensionDetailVoList = Lists.newArrayListWithExpectedSize(10);
                    roleDimensionDetailVoMap.put(dimensionId, roleDimensionDetailVoList);
                }
                RoleDimensionDetailVo roleDimensionDetailVo = new RoleDimensionDetailVo();
                roleDimensionDetailVo.setAppId(appId);
                roleDimensionDetailVo.setEntityNumber(entityNumber);
                roleDimensionDetailVo.setFiledPropKey(filedPropKey);
                roleDimensionDetailVoList.add(roleDimensionDetailVo);
            }
        }
        // The result is never null once the query has run, but it can be empty.
        return roleDimensionDetailVoMap;
    }

    /**
     * 保存维度&&维度值设置
     *
     * @param roleInitTccParamBO
     */
    private void saveDimValueData(RoleInitTccParamBO roleInitTccParamBO) {
        // Saves one hrcs_roledimgrp row per roledataentry row. Each row gets an "entry" detail
        // with one line per dimension value row.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimgrp");
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // 如果选择了包含下级，则设置为true，否则，设置为默认false
        Boolean includeSub = dynamicObject.getBoolean("includeSub");
        // 维度值设置来源
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("roledataentry");
        if (CollectionUtils.isEmpty(collection))
            return;
        DynamicObjectCollection dimGrpCollection = new DynamicObjectCollection();
        // The index counts across all rows and is not reset per role. Example: three rows for two
        // roles get indexes 0, 1 and 2.
        int index = 0;
        for (DynamicObject entry : collection) {
            // 获取角色编号
            String roleNumber = entry.getString("rdata_rolenumber");
            // 通过编号在map中获取对应的id
            String roleId = roleNumberKeyMap.get(roleNumber);
            // 生成动态对象
            DynamicObject dimGrpDynamicObject = helper.generateEmptyDynamicObject();
            // The object is added before its fields are set. The collection holds the same object,
            // so the later set calls still reach the saved row.
            dimGrpCollection.add(dimGrpDynamicObject);
            // 设置角色Id
            dimGrpDynamicObject.set("role", roleId);
            // 设置业务对象
            dimGrpDynamicObject.set("bucafunc", entry.get("rdata_bucafunc"));
            // 设置索引
            dimGrpDynamicObject.set("index", index);
            index++;

            // 获取维度值
            DynamicObjectCollection dimValueCollection = (DynamicObjectCollection) entry.get("roledatavalentry");
            // Rows without dimension values are still saved, with an index and no detail lines.
            if (CollectionUtils.isEmpty(dimValueCollection))
                continue;
            DynamicObjectCollection dimValueEntryColl = helper.generateEmptyEntryCollection(dimGrpDynamicObject, "entry");
            for (DynamicObject dimValueDy : dimValueCollection) {
                // Both containssub and admincontainssub take the single includeSub flag from the
                // source object, not a value from the row.
                DynamicObject dataRuleEntry = helper.generateEmptyEntryDynamicObject("entry");
                // 维度设置
                dataRuleEntry.set("dimension", dimValueDy.get("rdata_dimension"));
                // 对应当前角色所有人
                dataRuleEntry.set("isall", dimValueDy.get("rdata_isall"));
                // 对应当前角色是否包含下级
                dataRuleEntry.set("containssub", includeSub);
                // 管理员范围范围 --- 对应后台控制 --- 是否包含下级
                dataRuleEntry.set("admincontainssub", includeSub);
                // 包含对应维度值
                dataRuleEntry.set("dimval", dimValueDy.get("rdata_dimval"));
                // 结构项目对应公式
                dataRuleEntry.set("structproject", dimValueDy.get("rdata_structproject"));
                dimValueEntryColl.add(dataRuleEntry);
            }
        }
        if (CollectionUtils.isNotEmpty(dimGrpCollection))
            helper.save(dimGrpCollection);
    }

    /**
     * 保存字段授权
     *
     * @param roleInitTccParamBO
     */
    private void saveRoleFieldPerm(RoleInitTccParamBO roleInitTccParamBO) {
        // Groups rolefieldentry rows by role, app and entity. Each group becomes one
        // hrcs_rolefield row whose fieldpermentry lists the fields, with the read and write flags
        // turned into ban flags.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolefield");
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        // 通过编号在map中获取对应的id
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // 获取字段权限数据
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolefieldentry");
        if (CollectionUtils.isEmpty(collection))
            return;
        // This empty object is created only to obtain its type. Each group then gets a fresh
        // object of that type.
        DynamicObject roleFieldPerm = helper.generateEmptyDynamicObject();
        DynamicObjectType roleFieldType = roleFieldPerm.getDynamicObjectType();
        // 角色字段授权主表记录
        DynamicObjectCollection roleFieldPerms = new DynamicObjectCollection();
        // 获取角色字段授权主表信息
        Map<String, List<DynamicObject>> mapRoleFieldMainTable = groupRoleFiledDy(collection, roleNumberKeyMap);
        // This return also covers input where every row lacked a role id, app or entity.
        if (mapRoleFieldMainTable.isEmpty())
            return;
        for (Map.Entry<String, List<DynamicObject>> mapEntry : mapRoleFieldMainTable.entrySet()) {
            List<DynamicObject> dynamicObjectList = mapEntry.getValue();
            if (CollectionUtils.isEmpty(dynamicObjectList))
                continue;
            // 获取角色编号
            DynamicObject dy = dynamicObjectList.get(0);
            // Every row in a group shares the role, app and entity of the key, so the first row
            // supplies them for the header.
            String roleNumber = dy.getString("rfield_rolenumber");
            String roleId = roleNumberKeyMap.get(roleNumber);
            String appId = dy.getString("rfield_app_id");
            String entityNumber = dy.getString("rfield_entitytype_id");
            // 角色授权主表
            roleFieldPerm = new DynamicObject(roleFieldType);
            // 设置角色
            roleFieldPerm.set("role", roleId);
            // 设置应用
            roleFieldPerm.set("app", appId);
            // 设置实体类型
            roleFieldPerm.set("entitytype", entityNumber);
            // 授权授权记录
            DynamicObjectCollection coll = helper.generateEmptyEntryCollection(roleFieldPerm, "fieldpermentry");
            for (DynamicObject dyFiledEntry : dynamicObjectList) {
                // The ban flags are the negation of the source flags. Example: canread true and
                // canwrite false give isbanread false and isbanwrite true.
                DynamicObject fieldPermEntry = helper.generateEmptyEntryDynamicObject("fieldpermentry");
                // 设置字段Key
                fieldPermEntry.set("fieldname", dyFiledEntry.getString("rfield_propkey"));
                // 数据脱敏对应是否可读--需要反过来设置
                fieldPermEntry.set("isbanread", !dyFiledEntry.getBoolean("rfield_canread"));
                // 数据脱敏对应是否可编辑--需要反过来设置
                fieldPermEntry.set("isbanwrite", !dyFiledEntry.getBoolean("rfield_canwrite"));
                coll.add(fieldPermEntry);
            }
            // The filled entry collection is set back on the header before the header is queued
            // for saving.
            roleFieldPerm.set("fieldpermentry", coll);
            roleFieldPerms.add(roleFieldPerm);
        }
        // 保存数据
        if (CollectionUtils.isNotEmpty(roleFieldPerms)) {
            helper.save(roleFieldPerms);
        }
    }

    /**
     * 根据角色，应用，实体进行分组
     *
     * @param collection
     * @param roleNumberKeyMap
     * @return
     */
    private Map<String/* 角色Id####应用####实体Id */, List<DynamicObject>> groupRoleFiledDy(DynamicObjectCollection collection, Map<String, String> roleNumberKeyMap) {
        // Example key: role id "100", app "a1" and entity "e1" give "100####a1####e1". Rows
        // missing any of the three parts are dropped and produce no permission.
        Map<String/* 角色Id####应用####实体Id */, List<DynamicObject>> mapRoleFieldMainTable = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject entry : collection) {
            // 获取角色编号
            String roleNumber = entry.getString("rfield_rolenumber");
            // 通过编号在map中获取对应的id
            String roleId = roleNumberKeyMap.get(roleNumber);
            // 获取应用Id
            String appId = entry.getString("rfield_app_id");
            // 实体Id
            String entityNumber = entry.getString("rfield_entitytype_id");
            if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNumber))
                continue;
            String key = roleId + splitStr + appId + splitStr + entityNumber;
            List<DynamicObject> dynamicObjectList = mapRoleFieldMainTable.get(key);
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                dynamicObjectList = Lists.newArrayListWithExpectedSize(10);
                mapRoleFieldMainTable.put(key, dynamicObjectList);
            }
            dynamicObjectList.add(entry);
        }
        return mapRoleFieldMainTable;
    }

    /**
     * 获取可查看开放管理员组
     *
     * @param dynamicObject
     * @return
     */
    private Set<Long> getOpenScopeViewSet(DynamicObject dynamicObject) {
        // Returns null when there are no view rows. Otherwise it returns the view ids minus the
        // edit ids, which can be empty. Example: edit {1,2} and view {2} give an empty set, which
        // the caller then skips.
        Set<Long> setEditIds = getOpenScopeEditSet(dynamicObject);
        DynamicObjectCollection openScopeViewColl = dynamicObject.getDynamicObjectCollection("rbase_openscopeview");
        if (CollectionUtils.isEmpty(openScopeViewColl))
            return null;
        Set<Long> setViewIds = openScopeViewColl.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(setViewIds))
            return null;
        if (CollectionUtils.isEmpty(setEditIds))
            return setViewIds;
        // 防止多余的数据
        setViewIds.removeAll(setEditIds);
        return setViewIds;
    }

    /**
     * 获取可编辑的分组
     *
     * @param dynamicObject
     * @return
     */
    private Set<Long> getOpenScopeEditSet(DynamicObject dynamicObject) {
        // Returns null when there are no edit rows. Otherwise it returns the distinct ids read
        // from each row's fbasedataid_id.
        DynamicObjectCollection openScopeViewColl = dynamicObject.getDynamicObjectCollection("rbase_openscopeEdit");
        if (CollectionUtils.isEmpty(openScopeViewColl))
            return null;
        return openScopeViewColl.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }

    /**
     * 数据删除
     *
     * @param paramBO
     */
    public void deleteData(Object paramBO) {
        // Uses the same guards as saveData but returns nothing. A null argument, or a null or
        // empty map, deletes nothing.
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if (roleInitTccParamBO == null)
            return;

        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // 通过编号和id的map为空，则无需删除数据
        if (roleNumberKeyMap == null || roleNumberKeyMap.isEmpty())
            return;

        // map的value为角色id
        Set<String> roleIdSet = Sets.newHashSet(roleNumberKeyMap.values());
        if (CollectionUtils.isEmpty(roleIdSet))
            return;
        // The role ids come from the map values, so two numbers sharing an id are deleted once.
        // The deletes do not depend on each other's results.
        String[] roleIds = roleIdSet.toArray(new String[roleIdSet.size()]);
        // 删除基础角色信息
        deleteBaseRoleInfo(roleIds);
        // 删除BU信息
        deleteHrBu(roleIds);
        // 删除角色权限与业务对象的关系
        deleteHrBucaFunc(roleIds);
        // 删除数据规则的维度设置
        deleteRoleDimData(roleIds);
        // 删除数据规则维度值
        deleteDimValueData(roleIds);
        // 删除字段授权数据
        deleteRoleFieldPerm(roleIds);
    }

    /**
     * 删除基础角色信息，基础角色数据信息为一对一
     *
     * @param roleIds
     */
    private void deleteBaseRoleInfo(String[] roleIds) {
        // Roles are deleted by id, while both scope entities are deleted by roleid with one shared
        // filter.
        HRBaseServiceHelper saveServiceHelper = new HRBaseServiceHelper("hrcs_role");
        HRBaseServiceHelper openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        HRBaseServiceHelper assignServiceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");

        QFilter roleQFilter = new QFilter("id", "in", roleIds);
        saveServiceHelper.deleteByFilter(new QFilter[]{roleQFilter});

        QFilter qFilter = new QFilter("roleid", "in", roleIds);
        openServiceHelper.deleteByFilter(new QFilter[]{qFilter});

        assignServiceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * 删除BU信息
     *
     * @param roleIds
     */
    private void deleteHrBu(String[] roleIds) {
        // Removes all role-BU rows of these roles, whatever their organizations or functions.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolebu");
        QFilter qFilter = new QFilter("role", "in", roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * 删除角色-业务对象信息
     *
     * @param roleIds
     */
    private void deleteHrBucaFunc(String[] roleIds) {
        // Removes all function links of these roles, whether they came from data rules or were
        // computed from functions.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        QFilter qFilter = new QFilter("role", "in", roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * 删除角色数据规则的维度设置
     *
     * @param roleIds
     */
    private void deleteRoleDimData(String[] roleIds) {
        // Detail entries are stored inside each dimension row, so deleting the row by role removes
        // them too.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimension");
        QFilter qFilter = new QFilter("role", "in", roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * 删除维度值信息
     *
     * @param roleIds
     */
    private void deleteDimValueData(String[] roleIds) {
        // Deletes every dimension group of these roles, whatever their index.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        QFilter qFilter = new QFilter("role", "in", roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * 删除字段权限信息
     *
     * @param roleIds
     */
    private void deleteRoleFieldPerm(String[] roleIds) {
        // Removes the field permission header rows of these roles, whose fieldpermentry lists are
        // stored inside them.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolefield");
        QFilter qFilter = new QFilter("role", "in", roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }
}
