/*
 * Works out which fields of an entity a user may not read or write, from role-level settings in
 * hrcs_rolefield and per-assignment settings in hrcs_userfield. When several assignments apply,
 * their ban sets are intersected, so a field stays banned only if every applicable assignment bans
 * it. getFieldControlRule finds the user's valid assignments to enabled roles granted the entity
 * and builds one FieldControlRuleModel per assignment with its orgs, adding sub-orgs where
 * includesuborg is set. It keeps the models that cover the given org, fills their ban sets and
 * intersects them. getFieldControlRules instead gives one rule for entities without an org
 * dimension, and otherwise one FieldControlRuleDto per org, where sub-org trees come from
 * bos_org_structure long numbers.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.Conditional;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.FieldControlRuleModel;
import kd.hr.hrcs.common.model.FieldPerm;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 字段级权限
 */
public class HRFieldPermServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRFieldPermServiceHelper.class);
    /**
     * Names the hrcs_userrole field that holds the org view id; it is read when sub-orgs are
     * looked up and is the filter field in getUserRoleBu.
     */
    private static final String BU_FUNC_ID = "bucafunc";
    /**
     * Each helper is bound to one entity and shared by all calls; these serve the
     * getFieldControlRule path, while the getFieldControlRules path builds its helpers inline.
     */
    private static final HRBaseServiceHelper USERROLESERVICEHELPER = new HRBaseServiceHelper("hrcs_userrole");
    private static final HRBaseServiceHelper USERROLERELATSERVICEHELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
    private static final HRBaseServiceHelper ROLESERVICEHELPER = new HRBaseServiceHelper("hrcs_role");
    private static final HRBaseServiceHelper ROLEFIELDSERVICEHELPER = new HRBaseServiceHelper("hrcs_rolefield");
    private static final HRBaseServiceHelper USERFIELDSERVICEHELPER = new HRBaseServiceHelper("hrcs_userfield");
    private static final HRBaseServiceHelper PERMROLEPERMSERVICEHELPER = new HRBaseServiceHelper("perm_roleperm");
    private static final HRBaseServiceHelper PERMROLESERVICEHELPER = new HRBaseServiceHelper("perm_role");
    private static final String ROLE_ID = "role.id";
    /**
     * Path of the assignment id on hrcs_userrole and hrcs_userfield rows; it groups user-field
     * rows and links org rows to their model.
     */
    private static final String USERROLEREALT_ID = "userrolerealt.id";
    private static final String FIELDNAME = "fieldname";
    /**
     * Names the ban flags on entry rows and also serves as the keys of the per-field flag map
     * built for intersection roles.
     */
    private static final String ISBANREAD = "isbanread";
    private static final String ISBANWRITE = "isbanwrite";

    /**
     * 获取字段控制规则
     *
     * @param appId     应用ID
     * @param entityNum 实体编码
     * @param userId    用户ID
     * @param orgId     组织ID
     * @return 字段控制规则
     */
    public static FieldControlRule getFieldControlRule(String appId, String entityNum, Long userId, Long orgId) {
        // 1.获取实体权限角色集合
        List<String> roleIdList = Arrays.stream(PERMROLEPERMSERVICEHELPER.query("roleid.id", new QFilter[]{
                new QFilter("roleperm.bizapp", "=", appId),
                new QFilter("roleperm.entity", "=", entityNum)
        })).map(role -> role.getString("roleid.id")).collect(Collectors.toList());/*用户实体权限角色*/
        // Keeps only enabled roles among those granted the entity in the app; the user is not
        // considered yet, so this covers every such role.
        List<String> filterRoleIdList = Arrays.stream(PERMROLESERVICEHELPER.query("id", new QFilter[]{
                new QFilter("id", "in", roleIdList),
                new QFilter("enable", "=", Character.valueOf('1'))
        })).map(role -> role.getString("id")).collect(Collectors.toList());/*过滤后的用户实体权限角色*/
        // Passes the enabled role ids on; the user, the current date and the org are applied only
        // from here on.
        return getFieldControlRule(appId, entityNum, userId, orgId, filterRoleIdList);
    }

    /**
     * 获取字段控制规则
     *
     * @param appid        应用ID
     * @param entityNum    实体编码
     * @param userId       用户ID
     * @param orgId        当前组织ID
     * @param roleIdList   角色ID集合
     * @return 字段控制规则
     */
    private static FieldControlRule getFieldControlRule(String appid, String entityNum, Long userId, Long orgId, List<String> roleIdList) {
        // 2.获取有效的人员角色信息并获取角色信息
        List<DynamicObject> filterUserRoleRealtList = listUserRoleRealt(userId, new Date(), roleIdList);/*有效的用户主角色*/
        // Org rows of those assignments, each naming an org, its view and whether sub-orgs count.
        List<DynamicObject> filterUserRoleList = listUserRole(filterUserRoleRealtList.stream().map(role -> role.getLong("id")).collect(Collectors.toList()));/*有效的用户角色*/
        // Role rows are needed only for their isintersection flag; several assignments may share
        // one role id.
        List<DynamicObject> roleList = listRole(filterUserRoleRealtList.stream().map(userRoleRealt -> userRoleRealt.getString(ROLE_ID)).collect(Collectors.toList()));/*用户主角色*/

        // 3.创建字段级角色模型集合
        Map<Long, List<DynamicObject>> userRoletMap = filterUserRoleList.stream().collect(Collectors.groupingBy(userRole -> (Long) userRole.get("userrolerealt.id")));/*用户主角色ID对应的角色组织*/
        // Role id to whether its field settings are intersected, where only the string '1' means
        // yes; Collectors.toMap throws if two rows share an id.
        Map<String, Boolean> intersectionMap = roleList.stream().collect(Collectors.toMap(role -> role.getString("id"), role -> "1".equals(role.getString("isintersection"))));/*角色ID对应字段交集*/
        // One model per valid assignment, holding its role, its orgs, the customenable flag and
        // the role's intersection flag.
        List<FieldControlRuleModel> modelList = listFieldControlRuleModel(filterUserRoleRealtList, userRoletMap, intersectionMap);

        // 4.添加子组织的BU
        // Only rows with includesuborg set contribute sub-orgs; each row adds the orgs under its
        // own org to the model of its own relation. Sub-orgs must be added before the org filter
        // below, otherwise models that apply only through a child org would be dropped.
        filterUserRoleList.stream().filter(userRole -> userRole.getBoolean("includesuborg")).forEach(userRole -> modelList.stream()
                .filter(model -> Long.valueOf(userRole.getLong(USERROLEREALT_ID)).equals(model.getUserRoleRealtId()))
                .forEach(model -> Arrays.stream(getBuSubSons(Lists.newArrayList(userRole.getLong(BU_FUNC_ID)), Lists.newArrayList(userRole.getLong("org.id"))))
                        .forEach(sonBu -> model.getBuList().add(sonBu.getLong("org")))));

        // 5.处理集合只保留当前组织
        List<FieldControlRuleModel> newModelList = modelList.stream().filter(model -> model.getBuList().contains(orgId)).collect(Collectors.toList());
        // Fills the ban sets of each remaining model in place, choosing the source by the model's
        // customenable and intersection flags; models that no configuration matches are left
        // untouched.
        handleModelList(appid, entityNum, newModelList);

        // Intersects the models' sets, so a field is banned only if every model covering orgId
        // bans it; with no model left, the result bans nothing.
        return getFieldControlRule(newModelList);
    }

    /**
     * 处理FieldControlRuleModel里面的CanNotReadFields和CanNotWriteFields
     *
     * @param appid     应用ID
     * @param entityNum 实体编码
     * @param modelList 字段级角色模型集合
     */
    private static void handleModelList(String appid, String entityNum, List<FieldControlRuleModel> modelList) {
        // 模型分类
        List<FieldControlRuleModel> customenableAndIntersectionList = modelList.stream().filter(model -> model.getCustomenable() && model.getIsintersection()).collect(Collectors.toList());/*启用个性化交集的模型集合*/
        // Splits the models by source: customized with intersection uses both role and assignment
        // settings, customized without intersection uses only assignment settings, and
        // non-customized uses only role settings.
        List<FieldControlRuleModel> customenableAndUntersectionList = modelList.stream().filter(model -> model.getCustomenable() && !model.getIsintersection()).collect(Collectors.toList());/*启用个性化不交集的模型集合*/
        List<FieldControlRuleModel> unCustomnableList = modelList.stream().filter(model -> !model.getCustomenable()).collect(Collectors.toList());/*未启用个性化的模型集合*/

        // 根据不同的模型类型查询不同的字段级配置
        Map<Object, List<DynamicObject>> unCustomnableRoleMap = listRoleField(appid, unCustomnableList.stream().map(FieldControlRuleModel::getRoleId).collect(Collectors.toList()), entityNum).stream().collect(Collectors.groupingBy(role -> role.getString(ROLE_ID)));/*未启用个性化的模型集合的角色字段级*/
        // Each lookup runs one query per class even when that class is empty; role settings are
        // keyed by role id string, assignment settings by assignment id.
        Map<Object, List<DynamicObject>> customenableAndUntersectionMap = listUserField(appid, customenableAndUntersectionList.stream().map(FieldControlRuleModel::getUserRoleRealtId).collect(Collectors.toList()), entityNum).stream().collect(Collectors.groupingBy(role -> role.getLong(USERROLEREALT_ID)));/*启用个性化不交集模型的人员角色字段级*/
        Map<Object, List<DynamicObject>> customenableAndIntersectionRoleMap = listRoleField(appid, customenableAndIntersectionList.stream().map(FieldControlRuleModel::getRoleId).collect(Collectors.toList()), entityNum).stream().collect(Collectors.groupingBy(role -> role.getString(ROLE_ID)));/*启用个性化交集模型集合的角色字段级*/
        Map<Object, List<DynamicObject>> customenableAndIntersectionUserRoleMap = listUserField(appid, customenableAndIntersectionList.stream().map(FieldControlRuleModel::getUserRoleRealtId).collect(Collectors.toList()), entityNum).stream().collect(Collectors.groupingBy(role -> role.getLong(USERROLEREALT_ID)));/*启用个性化交集模型集合的人员角色字段级*/

        // 处理模型集合
        handleModelListByField(unCustomnableRoleMap, modelList, true);
        // Each call walks the whole modelList and replaces a model's sets when its key is in the
        // map, so a later call wins for a model matched twice. For example, two models sharing one
        // role id both get that role's settings from the first call, and the customized one then
        // gets its own assignment settings here if it has any.
        handleModelListByField(customenableAndUntersectionMap, modelList, false);
        // Intersection models are matched on both their role and their assignment and keep only
        // fields banned by both settings.
        handleModelListByField(customenableAndIntersectionRoleMap, customenableAndIntersectionUserRoleMap, modelList);
    }

    /**
     * 处理不交集字段级
     *
     * @param fieldMap  字段级集合
     * @param modelList 模型集合
     * @param isRole    是否角色字段级
     */
    private static void handleModelListByField(
            Map<Object, List<DynamicObject>> fieldMap,
            List<FieldControlRuleModel> modelList,
            boolean isRole) {
        // A model is updated only when the map holds its key; the new sets replace any earlier
        // ones rather than adding to them.
        modelList.forEach(model -> {
            Object key = isRole ? model.getRoleId() : model.getUserRoleRealtId();
            // Role settings keep their fields in the fieldpermentry collection and assignment
            // settings keep them in entryentity.
            String entryentityKey = isRole ? "fieldpermentry" : "entryentity";
            List<DynamicObject> roleList = fieldMap.get(key);
            if (roleList != null) {
                Set<String> canNotReadFields = Sets.newHashSetWithExpectedSize(modelList.size());
                Set<String> canNotWriteFields = Sets.newHashSetWithExpectedSize(modelList.size());
                // Several settings rows for the same key merge as a union: a field banned by any
                // of their entries goes into the set.
                roleList.forEach(role -> role.getDynamicObjectCollection(entryentityKey)
                        .forEach(enryentity -> {
                            String fieldName = enryentity.getString(FIELDNAME);
                            if (enryentity.getBoolean(ISBANREAD)) {
                                canNotReadFields.add(fieldName);
                            }
                            if (enryentity.getBoolean(ISBANWRITE)) {
                                canNotWriteFields.add(fieldName);
                            }
                        }));
                model.setCanNotReadFields(canNotReadFields);
                model.setCanNotWriteFields(canNotWriteFields);
            }
        });
    }

    /**
     * 处理交集字段级
     *
     * @param roleFieldMap     角色字段级
     * @param userRoleFieldMap 人员角色字段级
     * @param modelList        模型集合
     */
    private static void handleModelListByField(
            Map<Object, List<DynamicObject>> roleFieldMap,
            Map<Object, List<DynamicObject>> userRoleFieldMap,
            List<FieldControlRuleModel> modelList) {
        modelList.forEach(model -> {
            List<DynamicObject> roleList = roleFieldMap.get(model.getRoleId());
            List<DynamicObject> userRoleList = userRoleFieldMap.get(model.getUserRoleRealtId());
            // Both the role's and the assignment's settings must exist; if either is missing, the
            // model is left as it was.
            if (Conditional.getNew(() -> Optional.ofNullable(roleList).isPresent())
                    .and(() -> Optional.ofNullable(userRoleList).isPresent()).getValue()) {
                Set<String> canNotReadFields = Sets.newHashSetWithExpectedSize(modelList.size());
                Set<String> canNotWriteFields = Sets.newHashSetWithExpectedSize(modelList.size());
                // Field name to its role-level read and write flags; a field listed twice in the
                // role settings keeps the flags of the last entry read.
                Map<String, Map<String, Boolean>> intersectionMap = Maps.newHashMapWithExpectedSize(roleList.size());
                roleList.forEach(role -> role.getDynamicObjectCollection("fieldpermentry")
                        .forEach(fieldpermentry -> {
                            String fieldName = fieldpermentry.getString(FIELDNAME);
                            Map<String, Boolean> banMap = Maps.newHashMapWithExpectedSize(2);
                            banMap.put(ISBANREAD, fieldpermentry.getBoolean(ISBANREAD));
                            banMap.put(ISBANWRITE, fieldpermentry.getBoolean(ISBANWRITE));
                            intersectionMap.put(fieldName, banMap);
                        }));
                // Only fields present in the role settings can end up banned; an assignment entry
                // for any other field finds no flags and is ignored.
                userRoleList.forEach(userRole -> userRole.getDynamicObjectCollection("entryentity")
                        .forEach(entryentity -> {
                            String fieldName = entryentity.getString(FIELDNAME);
                            Map<String, Boolean> banMap = intersectionMap.get(fieldName);
                            Optional.ofNullable(banMap).ifPresent(map -> {
                                // A field is banned only when both levels ban it. For example, if
                                // the role bans read and write of a field and the assignment bans
                                // only write, the field lands in canNotWriteFields alone.
                                if (Conditional.getNew(() -> map.get(ISBANREAD))
                                        .and(() -> entryentity.getBoolean(ISBANREAD)).getValue()) {
                                    canNotReadFields.add(fieldName);
                                }
                                if (Conditional.getNew(() -> map.get(ISBANWRITE))
                                        .and(() -> entryentity.getBoolean(ISBANWRITE)).getValue()) {
                                    canNotWriteFields.add(fieldName);
                                }
                            });
                        }));
                model.setCanNotReadFields(canNotReadFields);
                model.setCanNotWriteFields(canNotWriteFields);
            }
        });
    }

    /**
     * 处理最终字段级
     *
     * @param modelList 模型集合
     * @return 字段控制规则
     */
    private static FieldControlRule getFieldControlRule(List<FieldControlRuleModel> modelList) {
        // Accumulators for the cross-model intersection; they start empty and are seeded by the
        // first model's set.
        Set<String> canNotReadFields = Sets.newHashSetWithExpectedSize(modelList.size());
        Set<String> canNotWriteFields = Sets.newHashSetWithExpectedSize(modelList.size());
        modelList.forEach(model -> {
            // A model without sets counts as banning nothing, which empties both results, since
            // any intersection with an empty set is empty.
            Set<String> canNotReadFieldSet = model.getCanNotReadFields() == null ? Sets.newHashSetWithExpectedSize(modelList.size()) : model.getCanNotReadFields();
            Set<String> canNotWriteFieldSet = model.getCanNotWriteFields() == null ? Sets.newHashSetWithExpectedSize(modelList.size()) : model.getCanNotWriteFields();
            // Only the first model seeds the accumulators; later models can only narrow them.
            if (model == modelList.get(0)) {
                canNotReadFields.addAll(canNotReadFieldSet);
            }
            if (model == modelList.get(0)) {
                canNotWriteFields.addAll(canNotWriteFieldSet);
            }
            // Drops every accumulated field that the current model does not ban. For models with
            // {a,b}, {b,c} and {b}, the set goes {a,b}, then {b}, then {b}.
            canNotReadFields.removeAll(canNotReadFields.stream().filter(canNotReadField -> !canNotReadFieldSet.contains(canNotReadField)).collect(Collectors.toSet()));
            canNotWriteFields.removeAll(canNotWriteFields.stream().filter(canNotWriteField -> !canNotWriteFieldSet.contains(canNotWriteField)).collect(Collectors.toSet()));
        });
        FieldControlRule fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadFields(canNotReadFields);
        fieldControlRule.setCanNotWriteFields(canNotWriteFields);
        return fieldControlRule;
    }

    /**
     * 创建字段级角色模型集合
     *
     * @param filterUserRoleRealtList 过滤后的用户主角色记录
     * @param userRoletMap            用户主角色ID对应的角色组织
     * @param intersectionMap         角色ID对应字段交集
     * @return 字段级角色模型集合
     */
    private static List<FieldControlRuleModel> listFieldControlRuleModel(
            List<DynamicObject> filterUserRoleRealtList,
            Map<Long, List<DynamicObject>> userRoletMap,
            Map<String, Boolean> intersectionMap) {
        // Builds one model per assignment row, in row order.
        return filterUserRoleRealtList.stream().map(userRoleRealt -> {
            FieldControlRuleModel fieldControlRuleModel = new FieldControlRuleModel();
            fieldControlRuleModel.setUserRoleRealtId(userRoleRealt.getLong("id"));
            fieldControlRuleModel.setRoleId(userRoleRealt.getString(ROLE_ID));
            // Starts each model with an empty org list; an assignment with no hrcs_userrole rows
            // keeps it empty and is dropped by the org filter, since sub-orgs also come only from
            // its rows.
            fieldControlRuleModel.setBuList(Lists.newArrayListWithExpectedSize(userRoletMap.size()));
            fieldControlRuleModel.setBucafuncIdSet(Sets.newHashSetWithExpectedSize(userRoletMap.size()));
            // Replaces the empty list with the org of every hrcs_userrole row of this assignment;
            // duplicate orgs are kept.
            Optional.ofNullable(userRoletMap.get(fieldControlRuleModel.getUserRoleRealtId())).ifPresent(userRoleRealts -> fieldControlRuleModel.setBuList(userRoleRealts.stream().map(userRole -> userRole.getLong("org.id")).collect(Collectors.toList())));
            fieldControlRuleModel.setIsintersection(intersectionMap.get(fieldControlRuleModel.getRoleId()));
            // customenable counts as on only when its string value is '1'.
            fieldControlRuleModel.setCustomenable("1".equals(userRoleRealt.getString("customenable")));
            return fieldControlRuleModel;
        }).collect(Collectors.toList());
    }

    /**
     * 获取角色字段级
     *
     * @param appid      应用ID
     * @param roleIdList 角色ID集合
     * @param entityNum  实体编码
     * @return 角色字段级
     */
    private static List<DynamicObject> listRoleField(String appid, List<String> roleIdList, String entityNum) {
        // Role-level settings for the given roles, limited to this app and entity type, with each
        // fieldpermentry row's name and ban flags.
        return Lists.newArrayList(ROLEFIELDSERVICEHELPER.query("id,role,entitytype,fieldpermentry,fieldpermentry.fieldname,fieldpermentry.isbanread,fieldpermentry.isbanwrite", new QFilter[]{
                new QFilter("role.id", "in", roleIdList),
                new QFilter("app.id", "=", appid),
                new QFilter("entitytype", "=", entityNum)
        }));
    }

    /**
     * 获取人员角色字段级
     *
     * @param appid                应用ID
     * @param userrolerealtIdList  用户主角色ID
     * @param entityNum            实体编码
     * @return 人员角色字段级
     */
    private static List<DynamicObject> listUserField(String appid, List<Long> userrolerealtIdList, String entityNum) {
        // Assignment-level settings for the given assignments, limited to this app and entity
        // type, with each entryentity row's name and ban flags.
        return Lists.newArrayList(USERFIELDSERVICEHELPER.query("id,userrolerealt,entitytype,entryentity,entryentity.fieldname,entryentity.isbanread,entryentity.isbanwrite", new QFilter[]{
                new QFilter("userrolerealt.id", "in", userrolerealtIdList),
                new QFilter("app.id", "=", appid),
                new QFilter("entitytype", "=", entityNum)
        }));
    }

    /**
     * 获取有效的用户主角色记录
     *
     * @param userId    用户ID
     * @param nowDate   当前时间
     * @param roleIdset 角色ID集合
     * @return 有效的用户主角色记录
     */
    private static List<DynamicObject> listUserRoleRealt(Long userId, Date nowDate, List<String> roleIdset) {
        // Both validity bounds must bracket nowDate; unlike queryUserRoleInfoByEntityNum, no 'is
        // null' alternative is added and no permfile condition applies.
        return Lists.newArrayList(USERROLERELATSERVICEHELPER.query("id,role,customenable", new QFilter[]{
                new QFilter("user.id", "=", userId),
                new QFilter("role.id", "in", roleIdset),
                new QFilter("validstart", "<=", nowDate),
                new QFilter("validend", ">=", nowDate)
        }));
    }

    /**
     * 获取有效的用户角色中间表
     *
     * @param userrolerealtIdList 用户主角色ID
     * @return 有效的用户角色中间表
     */
    private static List<DynamicObject> listUserRole(List<Long> userrolerealtIdList) {
        // Not date filtered: every org row of the given assignments is returned.
        return Lists.newArrayList(USERROLESERVICEHELPER.query("org,includesuborg,userrolerealt,bucafunc", new QFilter[]{
                new QFilter("userrolerealt.id", "in", userrolerealtIdList)
        }));
    }

    /**
     * 获取角色
     *
     * @param idList 角色ID
     * @return 角色信息
     */
    private static List<DynamicObject> listRole(List<String> idList) {
        // Loads only the id and the isintersection flag of each role.
        return Lists.newArrayList(ROLESERVICEHELPER.query("id,isintersection", new QFilter[]{
                new QFilter("id", "in", idList)
        }));
    }

    /**
     * Returns the entity's main org field if one is declared, else the permission control's data
     * dimension field when that dimension is DIM_ORG; returns null when the entity has no
     * metadata.
     */
    private static String getDataDimensionField(String entityNum) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        if (dataEntityType == null) {
            return null;
        }
        String mainOrg = dataEntityType.getMainOrg();
        // Fallback for entities without a declared main org; any other dimension leaves mainOrg
        // empty.
        if (HRStringUtils.isEmpty(mainOrg)) {
            PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
            if (permissionControlType != null
                    && HRStringUtils.equals("DIM_ORG", permissionControlType.getDimension())) {
                mainOrg = permissionControlType.getDataDimensionField();
            }
        }
        return mainOrg;
    }

    /**
     * 获取各个bu上的角色的字段级授权控制
     */
    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        // An empty result sends the entity to the single-rule path below unless it is a dynamic
        // form or a report.
        String mainOrg = getDataDimensionField(entityNum);
        boolean isDynaForm = DyanmicFormHelper.isDynamicFormOrReport(entityNum);
        // No org dimension: one rule covers all of the user's assignments, wrapped in a single DTO
        // that carries no org id.
        if (HRStringUtils.isEmpty(mainOrg) && !isDynaForm) {// 没有主组织的单据
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("getFieldControlRules no mainOrg entity ");
            }
            return getFieldControlRules(getFieldRulesWithoutMainOrg(userId, appId, entityNum));
        }
        // The check function id for this app and entity selects which org view's assignments
        // apply; it is passed on as a string and parsed back to a long in
        // getFieldRulesWithMainOrg.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        String permOrgFuncId = funcId.toString();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getFieldControlRules have mainOrg entity, permOrgFuncId:{}", permOrgFuncId);
        }
        return getFieldRulesWithMainOrg(userId, appId, entityNum, permOrgFuncId);
    }

    /**
     * 获取有主组织单据的字段控制信息
     */
    private static FieldControlRules getFieldRulesWithMainOrg(long userId, String appId, String entityNum, String permOrgFuncId) {
        // Assignments of the user to enabled roles granted this entity in this app, each with its
        // role id, customenable flag and intersection flag.
        List<UserRoleInfo> userRoleList = queryUserRoleInfoByEntityNum(userId, appId, entityNum);
        Set<String> roleIdSet = userRoleList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<Long> userRoleRelateIdList = userRoleList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        // Both settings maps are loaded once for all assignments and reused for every org.
        FieldPerm roleFieldPerm = getRoleFieldPerm(appId, entityNum, roleIdSet);
        FieldPerm userFiledPerm = getUserFiledPerm(appId, entityNum, userRoleRelateIdList);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getFieldControlRules getFieldRulesWithMainOrg roleIdSet:{}", roleIdSet);
            LOGGER.info("getFieldControlRules getFieldRulesWithMainOrg userRoleRelateIdList:{}", userRoleRelateIdList);
            LOGGER.info("getFieldControlRules getFieldRulesWithMainOrg roleFieldPerm:{}", roleFieldPerm);
            LOGGER.info("getFieldControlRules getFieldRulesWithMainOrg userFiledPerm:{}", userFiledPerm);
        }
        // 获取用户角色主表信息
        DynamicObject[] userRoleBu = getUserRoleBu(userRoleRelateIdList, Long.parseLong(permOrgFuncId));/*hrcs_userrole*/
        // Org id to the ids of the assignments that apply on that org; the values are assignment
        // ids taken from userrolerealt.id.
        Map<Long, Set<Long>> buUserRoleMap = Maps.newHashMapWithExpectedSize(userRoleBu.length);//   buid:角色id
        // Maps each view to the relations that include sub-orgs on it, used to spread those
        // relations to sub-orgs.
        Map<Long, Set<Long>> buFunRoleMap = Maps.newHashMapWithExpectedSize(userRoleBu.length);// 权限视图:角色id
        // Views and parent orgs of sub-org-including rows, kept at matching indexes because
        // assembleOrgQFilter pairs them by position.
        List<Long> buFuncList = Lists.newArrayListWithExpectedSize(16);
        List<Long> parentOrgList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject userRole : userRoleBu) {// 填充bu和角色信息
            Long userRoleId = userRole.getLong("userrolerealt.id");
            // Each row's own org gets its assignment, whether or not sub-orgs are included.
            buUserRoleMap.computeIfAbsent(userRole.getLong("org.id"), key -> new HashSet<>(16)).add(userRoleId);
            Long buFunViewId = userRole.getLong("bucafunc");
            boolean includeSubOrg = userRole.getBoolean("includesuborg");
            if (includeSubOrg) {// 有子组织,需要查询组织树
                // Because getUserRoleBu keeps only rows whose bucafunc equals permOrgFuncId, this
                // map has at most one key, so every sub-org found below receives all assignments
                // that include sub-orgs, whichever parent it lies under.
                buFunRoleMap.computeIfAbsent(buFunViewId, key -> new HashSet<Long>(16)).add(userRoleId);
                buFuncList.add(userRole.getLong("bucafunc"));
                parentOrgList.add(userRole.getLong("org.id"));
            }
        }
        // The rows cover each subtree, parents included, since a long number equal to the parent's
        // also matches; querySubOrg empties buFuncList before returning.
        DynamicObject[] subOrgDynArrays = getBuSubSons(buFuncList, parentOrgList);// 获取bu下的组织角色信息
        for (DynamicObject org : subOrgDynArrays) {// 填充子组织信息
            // Every org row comes from a view in buFuncList, which always has an entry in
            // buFunRoleMap; only the relations of that view that include sub-orgs are added.
            buUserRoleMap.computeIfAbsent(org.getLong("org"), key -> new HashSet<>(16)).addAll(buFunRoleMap.get(org.getLong("view")));
        }
        LOGGER.info("getFieldControlRules getFieldRulesWithMainOrg buFunRoleMap:{}", buFunRoleMap);
        // Each key of buUserRoleMap becomes one DTO; the user's assignments with no org row in
        // this view produce none.
        return getFieldControlRules(userRoleList, roleFieldPerm, userFiledPerm, buUserRoleMap);
    }

    /**
     * 获取各个bu上的角色的字段级授权控制
     */
    private static FieldControlRules getFieldControlRules(List<UserRoleInfo> userRoleList, FieldPerm roleFieldPerm, FieldPerm userFiledPerm, Map<Long, Set<Long>> buUserRoleMap) {
        FieldControlRules fieldControlRules = new FieldControlRules();
        List<FieldControlRuleDto> fieldControlRuleDtoList = Lists.newArrayListWithExpectedSize(16);
        // DTOs come out in HashMap iteration order, not row order.
        for (Map.Entry<Long, Set<Long>> buEntry : buUserRoleMap.entrySet()) {
            // Picks the assignments active on this org; since the ids in the set come from
            // userRoleList, each one finds its info here.
            List<UserRoleInfo> userRoleInfos = userRoleList.stream().filter(info -> buEntry.getValue().contains(info.getRelatId())).collect(Collectors.toList());
            fieldControlRuleDtoList.add(getBuFieldPerm(buEntry.getKey(), userRoleInfos, userFiledPerm, roleFieldPerm));
        }
        fieldControlRules.setFieldControlRuleDtos(fieldControlRuleDtoList);
        return fieldControlRules;
    }

    /**
     * BU权限单的子组织信息
     */
    private static DynamicObject[] getBuSubSons(List<Long> buFuncList, List<Long> parentOrgList) {
        // Reads the long number of each parent org within the given views.
        DynamicObject[] orgDynArrays = new HRBaseServiceHelper("bos_org_structure").queryOriginalArray(
                "org.id,longnumber",
                new QFilter[]{
                        new QFilter("org.id", "in", parentOrgList),
                        new QFilter("view.id", "in", buFuncList)
                });
        Map<Long, String> orgNumberMap = Maps.newHashMapWithExpectedSize(orgDynArrays.length);
        Arrays.stream(orgDynArrays).forEach(obj -> orgNumberMap.put(obj.getLong("org.id"), obj.getString("longnumber")));
        // Realigns the numbers with parentOrgList by index so they line up with buFuncList; an org
        // with no structure row gives null at its position, and an org with rows in several views
        // keeps the last one read.
        List<String> orgNumberList = parentOrgList.stream().map(orgNumberMap::get).collect(Collectors.toList());
        return querySubOrg(buFuncList, orgNumberList);
    }

    /**
     * 计算单个bu上的字段控制规则
     *
     * @param bu            bu组织ID
     * @param userRoleInfos 该bu上生效的人员角色
     * @param userFiledPerm 人员角色字段级
     * @param roleFieldPerm 角色字段级
     * @return bu上的字段控制规则
     */
    private static FieldControlRuleDto getBuFieldPerm(Long bu, List<UserRoleInfo> userRoleInfos, FieldPerm userFiledPerm, FieldPerm roleFieldPerm) {
        // One ban set per active assignment; the org's result is their intersection.
        List<Set<String>> banReadFieldPerSets = Lists.newArrayListWithExpectedSize(16);
        List<Set<String>> banWriteFieldPerSets = Lists.newArrayListWithExpectedSize(16);
        FieldControlRule fieldControlRule = new FieldControlRule();
        FieldControlRuleDto fieldControlRuleDto = new FieldControlRuleDto();
        fieldControlRuleDto.setFieldControlRule(fieldControlRule);
        // Tags the rule with the org it applies to and the org dimension.
        fieldControlRuleDto.setMainOrgId(bu);
        fieldControlRuleDto.setDimType("DIM_ORG");
        handlerPerUserFieldPerm(userRoleInfos, userFiledPerm, roleFieldPerm, banReadFieldPerSets, banWriteFieldPerSets);
        // With no active assignments, both lists are empty and the rule bans nothing.
        fieldControlRule.setCanNotWriteFields(intersectionSet(banWriteFieldPerSets));
        fieldControlRule.setCanNotReadFields(intersectionSet(banReadFieldPerSets));
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getFieldControlRules buFieldPerm:{},banReadFieldPerSets:{}", bu, banReadFieldPerSets);
            LOGGER.info("getFieldControlRules buFieldPerm:{},banWriteFieldPerSets:{}", bu, banWriteFieldPerSets);
        }
        return fieldControlRuleDto;
    }

    /**
     * 按每个人员角色收集禁止读、禁止写字段（个性化交集、个性化不交集、未启用个性化分别处理）
     */
    private static void handlerPerUserFieldPerm(List<UserRoleInfo> userRoleInfos, FieldPerm userFiledPerm, FieldPerm roleFieldPerm,
                                                List<Set<String>> banReadFieldPerSets, List<Set<String>> banWriteFieldPerSets) {
        // Each assignment adds exactly one read set and one write set, so the two lists stay the
        // same length.
        for (UserRoleInfo userRoleInfo : userRoleInfos) {
            // Customized with intersection: the union of assignment and role bans; for example, a
            // role ban on reading {a} and an assignment ban on reading {b} give {a,b}.
            if (userRoleInfo.getCustomenable() && userRoleInfo.isFieldIntersection()) {
                Set<String> userNRFieldPermSet = getUserFieldValue(userFiledPerm.getUserFieldBanReadPermMap(), userRoleInfo.getRelatId());
                Set<String> userNWFieldPermSet = getUserFieldValue(userFiledPerm.getUserFieldBanWritePermMap(), userRoleInfo.getRelatId());
                Set<String> roleNRFieldPermSet = getRoleFieldValue(roleFieldPerm.getRoleFieldBanReadPermMap(), userRoleInfo.getRoleId());
                Set<String> roleNWFieldPermSet = getRoleFieldValue(roleFieldPerm.getRoleFieldBanWritePermMap(), userRoleInfo.getRoleId());
                // Changing these sets leaves the FieldPerm maps unchanged, since getUserFieldValue
                // and getRoleFieldValue return new sets.
                userNRFieldPermSet.addAll(roleNRFieldPermSet);
                userNWFieldPermSet.addAll(roleNWFieldPermSet);
                banReadFieldPerSets.add(userNRFieldPermSet);
                banWriteFieldPerSets.add(userNWFieldPermSet);
            } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isFieldIntersection()) {
                // Customized without intersection: only the assignment's own settings count.
                banReadFieldPerSets.add(getUserFieldValue(userFiledPerm.getUserFieldBanReadPermMap(), userRoleInfo.getRelatId()));
                banWriteFieldPerSets.add(getUserFieldValue(userFiledPerm.getUserFieldBanWritePermMap(), userRoleInfo.getRelatId()));
            } else {
                // Not customized: only the role's settings count, whatever the intersection flag
                // says.
                banReadFieldPerSets.add(getRoleFieldValue(roleFieldPerm.getRoleFieldBanReadPermMap(), userRoleInfo.getRoleId()));
                banWriteFieldPerSets.add(getRoleFieldValue(roleFieldPerm.getRoleFieldBanWritePermMap(), userRoleInfo.getRoleId()));
            }
        }
    }

    /**
     * Returns a new copy, so later addAll and retainAll calls do not reach the shared map; a
     * missing key gives an empty set, which empties any intersection it joins.
     */
    private static Set<String> getUserFieldValue(Map<Long, Set<String>> fieldMap, Long key) {
        return new HashSet<>(Optional.ofNullable(fieldMap.get(key)).orElseGet(Sets::newHashSet));
    }

    /**
     * Same as getUserFieldValue, but keyed by role id.
     */
    private static Set<String> getRoleFieldValue(Map<String, Set<String>> fieldMap, String key) {
        return new HashSet<>(Optional.ofNullable(fieldMap.get(key)).orElseGet(Sets::newHashSet));
    }

    /**
     * 获取无主组织单据的字段控制规则：各人员角色的禁止读、禁止写字段分别取交集
     */
    public static FieldControlRule getFieldRulesWithoutMainOrg(long userId, String appId, String entityNum) {
        // Loads assignments and settings as the org path does, but counts every assignment at once
        // with no split by org.
        List<UserRoleInfo> userRoleList = queryUserRoleInfoByEntityNum(userId, appId, entityNum);
        Set<String> roleIdSet = userRoleList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<Long> userRoleRelateIdList = userRoleList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        FieldPerm roleFieldPerm = getRoleFieldPerm(appId, entityNum, roleIdSet);
        FieldPerm userRoleFiledPerm = getUserFiledPerm(appId, entityNum, userRoleRelateIdList);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getFieldControlRules getFieldRulesWithoutMainOrg roleIdSet:{}", roleIdSet);
            LOGGER.info("getFieldControlRules getFieldRulesWithoutMainOrg userRoleRelateIdList:{}", userRoleRelateIdList);
            LOGGER.info("getFieldControlRules getFieldRulesWithoutMainOrg roleFieldPerm:{}", roleFieldPerm);
            LOGGER.info("getFieldControlRules getFieldRulesWithoutMainOrg userFiledPerm:{}", userRoleFiledPerm);
        }
        List<Set<String>> banReadFieldPerSets = Lists.newArrayListWithExpectedSize(16);
        List<Set<String>> banWriteFieldPerSets = Lists.newArrayListWithExpectedSize(16);
        handlerPerUserFieldPerm(userRoleList, userRoleFiledPerm, roleFieldPerm, banReadFieldPerSets, banWriteFieldPerSets);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getFieldControlRules getFieldRulesWithoutMainOrg finally banReadFieldPerSets:{}", banReadFieldPerSets);
            LOGGER.info("getFieldControlRules getFieldRulesWithoutMainOrg finally banWriteFieldPerSets:{}", banWriteFieldPerSets);
        }
        // Intersects across all assignments: with {a,b} from one and {a} from another, only a
        // stays banned; with no assignments, nothing is banned.
        return getFieldControlRule(banReadFieldPerSets, banWriteFieldPerSets);
    }

    /**
     * 处理每一个用户主角色的控制规则（查询控制禁止读和禁止写分别做交集）
     *
     * @param banReadFieldPerSets  禁止读权限
     * @param banWriteFieldPerSets 禁止写权限
     * @return 最终控制
     */
    private static FieldControlRule getFieldControlRule(List<Set<String>> banReadFieldPerSets, List<Set<String>> banWriteFieldPerSets) {
        // Read and write bans are intersected independently, so a field can lose its read ban
        // while keeping its write ban.
        FieldControlRule fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadFields(intersectionSet(banReadFieldPerSets));
        fieldControlRule.setCanNotWriteFields(intersectionSet(banWriteFieldPerSets));
        return fieldControlRule;
    }

    /**
     * Wraps one rule as the only DTO; no main org id is set on it.
     */
    private static FieldControlRules getFieldControlRules(FieldControlRule fieldControlRule) {
        FieldControlRuleDto fieldControlRuleDto = new FieldControlRuleDto();
        fieldControlRuleDto.setFieldControlRule(fieldControlRule);
        fieldControlRuleDto.setDimType("DIM_ORG");
        FieldControlRules fieldControlRules = new FieldControlRules();
        fieldControlRules.setFieldControlRuleDtos(Collections.singletonList(fieldControlRuleDto));
        return fieldControlRules;
    }

    /**
     * 根据userRole拿到userfield
     */
    private static FieldPerm getUserFiledPerm(String appId, String entityNum, Set<Long> userRoleRefs) {
        // Each returned row carries one entry's assignment id, field name and flags, read by their
        // dotted names.
        DynamicObject[] userRoleFieldPerms = new HRBaseServiceHelper("hrcs_userfield").queryOriginalArray(
                "userrolerealt.id,entryentity.fieldname,entryentity.isbanwrite,entryentity.isbanread",
                new QFilter[]{
                        new QFilter("userrolerealt", "in", userRoleRefs),
                        new QFilter("entitytype", "=", entityNum),
                        new QFilter("app", "=", appId)
                });
        Map<Long, Set<String>> userFieldBanReadPermMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, Set<String>> userFieldBanWritePermMap = Maps.newHashMapWithExpectedSize(16);
        // Builds, per assignment, the set of banned-read and banned-write field names; an entry
        // with neither flag adds to no set, and an assignment whose entries all lack flags gets no
        // key.
        for (DynamicObject roleDyn : userRoleFieldPerms) {
            Long userRoleId = roleDyn.getLong("userrolerealt.id");
            String filedName = roleDyn.getString("entryentity.fieldname");
            boolean isBanRead = roleDyn.getBoolean("entryentity.isbanread");
            boolean isBanWrite = roleDyn.getBoolean("entryentity.isbanwrite");
            if (isBanRead) {
                userFieldBanReadPermMap.computeIfAbsent(userRoleId, key -> new HashSet<>(16)).add(filedName);
            }
            if (isBanWrite) {
                userFieldBanWritePermMap.computeIfAbsent(userRoleId, key -> new HashSet<>(16)).add(filedName);
            }
        }
        FieldPerm fieldPerm = new FieldPerm();
        fieldPerm.setUserFieldBanReadPermMap(userFieldBanReadPermMap);
        fieldPerm.setUserFieldBanWritePermMap(userFieldBanWritePermMap);
        return fieldPerm;
    }

    /**
     * 集合中set都做交集
     *
     * @param permSets 权限set集合
     * @return 实际权限set
     */
    private static Set<String> intersectionSet(List<Set<String>> permSets) {
        // Narrows the first set in place with retainAll and returns it; for [{a,b},{b,c},{b,d}]
        // the result is {b}, and an empty list gives a new empty set.
        return permSets.stream().reduce((setOne, setTwo) -> {
            setOne.retainAll(setTwo);
            return setOne;
        }).orElseGet(Sets::newHashSet);
    }

    /**
     * 通过角色，实体类型和大应用获得角色上设置的字段权限
     *
     * @param appId     大应用id
     * @param entityNum 实体类型
     * @param roleIdSet 角色id
     */
    private static FieldPerm getRoleFieldPerm(String appId, String entityNum, Set<String> roleIdSet) {
        // Like getUserFiledPerm, but reads hrcs_rolefield and keys the sets by role id string.
        DynamicObject[] roleFieldDynArrays = new HRBaseServiceHelper("hrcs_rolefield").queryOriginalArray(
                "id,role.id,fieldpermentry.fieldname,fieldpermentry.isbanread,fieldpermentry.isbanwrite",
                new QFilter[]{
                        new QFilter("role", "in", roleIdSet),
                        new QFilter("entitytype", "=", entityNum),
                        new QFilter("app", "=", appId)
                });
        Map<String, Set<String>> roleFieldBanReadPermMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<String>> roleFieldBanWritePermMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject roleDyn : roleFieldDynArrays) {
            String roleId = roleDyn.getString("role.id");
            String filedName = roleDyn.getString("fieldpermentry.fieldname");
            boolean isBanRead = roleDyn.getBoolean("fieldpermentry.isbanread");
            boolean isBanWrite = roleDyn.getBoolean("fieldpermentry.isbanwrite");
            if (isBanRead) {
                roleFieldBanReadPermMap.computeIfAbsent(roleId, key -> new HashSet<>(16)).add(filedName);
            }
            if (isBanWrite) {
                roleFieldBanWritePermMap.computeIfAbsent(roleId, key -> new HashSet<>(16)).add(filedName);
            }
        }
        FieldPerm fieldPerm = new FieldPerm();
        fieldPerm.setRoleFieldBanReadPermMap(roleFieldBanReadPermMap);
        fieldPerm.setRoleFieldBanWritePermMap(roleFieldBanWritePermMap);
        return fieldPerm;
    }

    /**
     * 通过实体编码获得当前用户可以使用的人员角色信息
     *
     * @param userId    用户id
     * @param appId     大应用id
     * @param entityNum 实体编码
     */
    public static List<UserRoleInfo> queryUserRoleInfoByEntityNum(long userId, String appId, String entityNum) {
        List<UserRoleInfo> userRoleInfoList = Lists.newArrayListWithExpectedSize(16);
        // When the platform's validity check is on, an assignment must start at or before now and
        // end at or after now, with a missing bound counting as open.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        if (enableValidateTime) {// 启用有效期过滤
            Date today = new Date();
            qFilterList.add(new QFilter("validstart", "<=", today).or(QFilter.of("validstart is null")));
            qFilterList.add(new QFilter("validend", ">=", today).or(QFilter.of("validend is null")));
        }
        qFilterList.add(new QFilter("user", "=", userId));
        // Only assignments whose permfile is enabled count.
        qFilterList.add(new QFilter("permfile.enable", "=", "1"));
        DynamicObject[] roleDynoArr = new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalArray("id,role.id,customenable", HRPermCommonUtil.listToQFilters(qFilterList));
        // No assignments: skips the role queries and returns the empty list.
        if (roleDynoArr == null || roleDynoArr.length == 0) {
            return userRoleInfoList;
        }
        Set<String> hrRoleIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject uRole : roleDynoArr) {
            userRoleInfoList.add(new UserRoleInfo(
                    uRole.getLong("id"),
                    uRole.getString("role.id"),
                    uRole.getBoolean("customenable")
            ));
            hrRoleIdSet.add(uRole.getString("role.id"));
        }
        /*通过实体和应用过滤 HR有效角色*/
        Set<String> roleIdSet = Arrays.stream(new HRBaseServiceHelper("perm_roleperm").query("roleid.id", new QFilter[]{
                new QFilter("roleperm.bizapp", "=", appId),
                new QFilter("roleid.id", "in", hrRoleIdSet),
                new QFilter("roleid.enable", "=", Character.valueOf('1')),
                new QFilter("roleperm.entity", "=", entityNum)
        })).map(role -> role.getString("roleid.id")).collect(Collectors.toSet());
        // 2.查询配置表
        DynamicObject[] hrRoledynoArr = new HRBaseServiceHelper("hrcs_role").queryOriginalArray("id,isintersection", new QFilter[]{
                new QFilter("id", "in", roleIdSet)
        });
        // Role id to its hrcs_role row; the filter below then drops assignments whose role is
        // disabled or not granted this entity in this app.
        Map<String, DynamicObject> hrRoleMap = Maps.newHashMapWithExpectedSize(16);
        Arrays.stream(hrRoledynoArr).forEach(obj -> hrRoleMap.put(obj.getString("id"), obj));
        // 3. 将有效userRole节点做过滤，只拿授权控制存在的人员角色权限
        userRoleInfoList = userRoleInfoList.stream().filter(obj -> roleIdSet.contains(obj.getRoleId())).collect(Collectors.toList());
        // Assignments whose role has no hrcs_role row keep UserRoleInfo's default intersection
        // value.
        userRoleInfoList.forEach(info -> {
            DynamicObject hrRole = hrRoleMap.get(info.getRoleId());
            if (hrRole != null) {
                info.setIntersection(hrRole.getString("isintersection"));
            }
        });
        return userRoleInfoList;
    }

    /**
     * 根据角色获取其生效的BU和子组织
     */
    private static DynamicObject[] getUserRoleBu(Set<Long> userRoleRefIdSet, Long PermOrgFuncId) {
        // 通过人员角色关联表获取bu和子组织
        return new HRBaseServiceHelper("hrcs_userrole").queryOriginalArray(
                "userrolerealt.id,org.id,includesuborg,bucafunc",
                new QFilter[]{
                        new QFilter("userrolerealt", "in", userRoleRefIdSet),
                        new QFilter(BU_FUNC_ID, "=", PermOrgFuncId)
                });
    }


    /*
     *	根据组织长编码模糊匹配查询组织对应子组织
     * */
    private static DynamicObject[] querySubOrg(List<Long> buFuncList, List<String> orgNumList) {
        // All view and long number pairs combine into one OR filter, so a single query covers
        // every parent.
        QFilter orgQFilters = assembleOrgQFilter(buFuncList, orgNumList);
        DynamicObject[] orgTreeDynArrays = new HRBaseServiceHelper("bos_org_structure").queryOriginalArray(
                "id,view,org",
                new QFilter[]{
                        orgQFilters
                });
        // Empties both lists passed in, including the caller's buFuncList, so neither may be read
        // after this call.
        buFuncList.clear();
        orgNumList.clear();
        return orgTreeDynArrays;
    }

    /**
     * 根据生效bu组织id以及生效bu组织longnumber(buFuncList,orgNumList 一一对应) 组装查询qfilter
     */
    private static QFilter assembleOrgQFilter(List<Long> buFuncList, List<String> orgNumList) {
        // buFuncList and orgNumList must have equal length and matching order; each index becomes
        // one view-and-subtree condition.
        List<QFilter> orgQFilter = Lists.newArrayListWithExpectedSize(orgNumList.size());
        for (int index = 0, size = orgNumList.size(); index < size; index++) {
            // The assigned org itself and every org whose long number continues it after the "!"
            // separator are returned.
            QFilter org = new QFilter("longnumber", "=", orgNumList.get(index)).or(new QFilter("longnumber", "like", orgNumList.get(index) + "!%"));
            QFilter view = new QFilter("view", "=", buFuncList.get(index));
            // For view 5 and long number 01!03 the term is view = 5 and (longnumber = '01!03' or
            // longnumber like '01!03!%'), which matches 01!03 and 01!03!07 but not 01!030.
            orgQFilter.add(view.and(org));
        }
        QFilter resultQFilter = null;
        for (QFilter qFilter : orgQFilter) {
            // Joins the terms with OR, starting from the first.
            if (resultQFilter == null) {
                resultQFilter = qFilter;
            } else {
                resultQFilter = resultQFilter.or(qFilter);
            }
        }
        // With no pairs, the filter 1=2 matches no row, so empty lists yield no sub-orgs.
        return Optional.ofNullable(resultQFilter).orElseGet(() -> QFilter.of("1=2"));
    }


}
