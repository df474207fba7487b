/*
 * Builds one role's data-permission view as a map from business-category function id to
 * RoleDataPermModel, then hands it to the page cache. loadPermData reads the role id from the
 * form's custom parameters and queries several entities by that id. It fills the shared map in a
 * fixed order: business units, then per-app/entity data rules and basic-data rules, then dimension
 * groups, then disabled dimension relations. doLoadDimData fills the dimension groups and pads
 * each group with empty entries for assigned dimensions it lacks. loadDimData runs only that
 * dimension step and returns the result. getStructProject and getDimensionValName add a structure
 * project and a display name to each dimension value through extra queries per value.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/**
 * 角色数据权限服务类.
 */
public class RoleDataPermHelper {

    /**
     * Records the cached maps at info level and logs failed dimension-name lookups at error level.
     */
    private static final Log LOGGER = LogFactory.getLog(RoleDataPermHelper.class);

    /**
     * The form must carry a "roleId" custom parameter, because toString is called on it directly;
     * every query below filters on that id.
     */
    public static void loadPermData(IFormView formView, PermPageCacheUtil permPageCacheUtil) {
        /**
         * 1、加载人事业务范围
         * 2、加载单据对象中的数据分配规则
         * 3、加载基础资料中的数据分配规则
         * 4、加载字段维度
         */
        Map<String, RoleDataPermModel> roleDataPermModelMap = new HashMap<>(16);
        Map<String, Map<String, String>> assignedAppBuCaMap = permPageCacheUtil.getAssignedAppHrBuCaMap();
        // Outer key is a function id and inner key is a dimension id string holding "showType" and
        // "dimId". The inner keys are parsed to long values below, so a non-numeric key makes the
        // parse throw.
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        String roleId = formView.getFormShowParameter().getCustomParam("roleId").toString();
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        // Each rule row covers one app and entity type; its entries hold permission items with
        // their data rule and basic-data property rules.
        DynamicObject[] dataRules = dataRuleHelper.query("app,entitytype,roledataruleentry.permitem,roledataruleentry.datarule,hrcs_rolebdruleentry.propkey,hrcs_rolebdruleentry.bddatarule,hrcs_rolebdruleentry.propentnum",
                new QFilter[]{new QFilter("role", "=", roleId)});
        DynamicObject[] hrBus = roleBuHelper.query(
                "org,containssub,hrbucafunc",
                new QFilter[]{new QFilter("role", "=", roleId)});
        // Business units run first, so each function that has a unit row gets a model holding an
        // org map, even when that row has no org.
        Arrays.stream(hrBus).forEach(hrBu -> {
            String hrBuCaFuncId = hrBu.getString("hrbucafunc");
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(hrBuCaFuncId);
            Map<String, Map<String, Object>> hrBuMap = null;
            if (roleDataPermModel == null) {
                roleDataPermModel = new RoleDataPermModel();
                hrBuMap = Maps.newHashMapWithExpectedSize(16);
                roleDataPermModelMap.put(hrBuCaFuncId, roleDataPermModel);
            } else {
                // A model that already exists may have no org map yet, so an empty one is made
                // before the org is added.
                hrBuMap = roleDataPermModel.getOrgMap();
                if (hrBuMap == null) {
                    hrBuMap = Maps.newHashMapWithExpectedSize(16);
                }
            }
            roleDataPermModel.setOrgMap(hrBuMap);
            String hrBuId = hrBu.getString("org.id");
            // Rows without an org are skipped only after the org map is attached, which leaves
            // functions with only such rows holding an empty map.
            if (HRStringUtils.isEmpty(hrBuId)) {
                return;
            }
            Map<String, Object> hrBuInfo = Maps.newHashMapWithExpectedSize(16);
            hrBuInfo.put("id", hrBuId);
            hrBuInfo.put("name", hrBu.getString("org.name"));
            // The raw containssub value is stored without conversion.
            hrBuInfo.put("includeSub", hrBu.get("containssub"));
            // Keyed by org id, so a repeated org under the same function replaces the earlier
            // info.
            hrBuMap.put(hrBuId, hrBuInfo);
            roleDataPermModel.setOrgMap(hrBuMap);
        });
        List<Long> dimensionIds = assignedHrBuCaDim.values().stream().flatMap(it -> it.keySet().stream().map(Long::parseLong)).collect(Collectors.toList());
        // Keyed by the id as a string, matching the string dimId lookups in doLoadDimData; the
        // merge function keeps the first row if an id repeats.
        Map<String, DynamicObject> dimensionMap = Arrays.stream(dimensionHelper.query("id,number,name,entitytype,showtype",
                new QFilter[]{new QFilter("id", "in", dimensionIds)})).collect(Collectors.toMap(it -> String.valueOf(it.getLong("id")), it -> it,
                (oldValue, newValue) -> oldValue));
        LOGGER.info("Got assignedAppBuCaMap:【{}】 from loadPermData.", assignedAppBuCaMap);
        Arrays.stream(dataRules).forEach(mainDataRule -> {
            String appId = mainDataRule.getString("app");
            String entityType = mainDataRule.getString("entitytype");
            // For example, app "A" and entity "E" give key "A#E", which names this rule set inside
            // the function's model.
            String key = appId + "#" + entityType;
            // The function id is worked out from the entity type and app, not read from the rule
            // row.
            String buCaFuncId = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityType, appId);
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(buCaFuncId);
            // Three cases lead to the same result: no model yet, a model with no rules map, or a
            // model whose map lacks this key. In each case a RoleDataRuleMainModel is created and
            // stored under the key, or the one already there is reused.
            RoleDataRuleMainModel roleDataRuleMainModel = null;
            if (roleDataPermModel == null) {
                roleDataPermModel = new RoleDataPermModel();
                roleDataRuleMainModel = new RoleDataRuleMainModel();
                Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
                appEntity2DataRules.put(key, roleDataRuleMainModel);
                roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
                roleDataPermModelMap.put(buCaFuncId, roleDataPermModel);
            } else {
                Map<String, RoleDataRuleMainModel> appEntity2DataRules = roleDataPermModel.getAppEntity2DataRules();
                if (CollectionUtils.isEmpty(appEntity2DataRules)) {
                    appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
                    roleDataRuleMainModel = new RoleDataRuleMainModel();
                    appEntity2DataRules.put(key, roleDataRuleMainModel);
                    roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
                } else {
                    roleDataRuleMainModel = appEntity2DataRules.get(key);
                    if (Objects.isNull(roleDataRuleMainModel)) {
                        roleDataRuleMainModel = new RoleDataRuleMainModel();
                        appEntity2DataRules.put(key, roleDataRuleMainModel);
                    }
                }
            }
            DynamicObjectCollection dataRuleEntry = mainDataRule.getDynamicObjectCollection("roledataruleentry");
            Map<String, RoleDataRuleEntryModel> dataRuleMap = new HashMap<>(16);
            // 判断是否为空分录
            if (!CollectionUtils.isEmpty(dataRuleEntry)) {
                List<String> permItemList = Lists.newArrayList();
                // Only the first entry's row id and data rule are kept, while the permission items
                // of all entries are collected. For example, entries (p1,r1) and (p2,r2) give one
                // model under the first row's id with items [p1,p2] and rule r1.
                DynamicObject dataRuleItem = dataRuleEntry.get(0);
                String dataRuleId = dataRuleItem.getString("datarule.id");
                String rowId = dataRuleItem.getString("id");
                dataRuleEntry.forEach(dataRule -> permItemList.add(dataRule.getString("permitem.id")));
                dataRuleMap.put(rowId, new RoleDataRuleEntryModel(entityType, permItemList, dataRuleId));
            } else {
                // The "emptyFlag" key marks a rule row with no entries, so the map is never left
                // empty in that case.
                dataRuleMap.put("emptyFlag", new RoleDataRuleEntryModel());
            }
            // The data-rule map is replaced, not merged, so a later rule row with the same
            // app#entity key replaces this one.
            roleDataRuleMainModel.setDataRuleMap(dataRuleMap);
            DynamicObjectCollection bdDataRuleEntry = mainDataRule.getDynamicObjectCollection("hrcs_rolebdruleentry");
            Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = new HashMap<>(16);
            if (!CollectionUtils.isEmpty(bdDataRuleEntry)) {
                bdDataRuleEntry.forEach(bdDataRule -> {
                    String propKey = bdDataRule.getString("propkey");
                    // Entries without a property key are skipped; if every entry lacks one, the
                    // map stays empty with no "emptyFlag".
                    if (HRStringUtils.isEmpty(propKey)) {
                        return;
                    }
                    String propEntNum = bdDataRule.getString("propentnum");
                    String dataRuleId = bdDataRule.getString("bddatarule.id");
                    // Keyed by property key, so a repeated key keeps the last entry.
                    bdDataRuleMap.put(propKey, new RoleBdDataRuleEntryModel(entityType, dataRuleId, propKey, propEntNum));
                });
            } else {
                bdDataRuleMap.put("emptyFlag", new RoleBdDataRuleEntryModel());
            }
            roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleMap);
        });
        // Runs after units and rules so that dimension groups join the models those steps already
        // created.
        doLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDim, dimensionMap);

        HRBaseServiceHelper roleDimRelatHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // Only relation entries whose enable value is "0" are read; these fill the disable map.
        DynamicObjectCollection roleDimRelatColl = roleDimRelatHelper.queryOriginalCollection("dimension,bucafunc,entry,entry.app,entry.entitytype,entry.propkey", new QFilter[]{new QFilter("role", "=", roleId), new QFilter("entry.enable", "=", "0")});
        roleDimRelatColl.forEach(item -> {
            String dimId = item.getString("dimension");
            String buCaFuncId = item.getString("bucafunc");
            String appId = item.getString("entry.app");
            String entityType = item.getString("entry.entitytype");
            String propKey = item.getString("entry.propkey");
            // Functions not seen in earlier steps get a new model here.
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.computeIfAbsent(buCaFuncId, k -> new RoleDataPermModel());
            Map<String, Set<String>> roleDimRelatDisableMap = roleDataPermModel.getRoleDimRelatDisableMap();
            if (CollectionUtils.isEmpty(roleDimRelatDisableMap)) {
                roleDimRelatDisableMap = new HashMap<>(16);
                roleDataPermModel.setRoleDimRelatDisableMap(roleDimRelatDisableMap);
            }
            Set<String> orDefault = roleDimRelatDisableMap.computeIfAbsent(dimId, k -> new HashSet<>(16));
            // The three parts are joined with no separator, for example app "A", entity "E" and
            // property "p" give "AEp".
            orDefault.add(appId + entityType + propKey);
        });
        LOGGER.info("roleDataPermModelMap---" + roleDataPermModelMap.toString());
        // The same map object is set as both the current and the original data permission.
        permPageCacheUtil.setDataPerm(roleDataPermModelMap);
        permPageCacheUtil.setOriginalDataPerm(roleDataPermModelMap);
        permPageCacheUtil.setOriginalHrBuCaDim(permPageCacheUtil.getAssignedHrBuCaDim());
    }

    /**
     * Fills the dimension groups of the given map for one role; dimensionMap supplies the
     * dimension rows used for placeholder entries.
     */
    private static void doLoadDimData(String roleId, Map<String, RoleDataPermModel> roleDataPermModelMap,
                                      Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
                                      Map<String, DynamicObject> dimensionMap) {
        HRBaseServiceHelper dimGrpHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        // Each group row belongs to one function and has entries, each holding a dimension and a
        // value with its flags and structure project.
        DynamicObject[] dimGrps = dimGrpHelper.query(
                "bucafunc,index,entry,entry.dimension,entry.isall,entry.otclassify,entry.admincontainssub,entry.containssub,entry.dimval,entry.structproject"
                , new QFilter[]{new QFilter("role", "=", roleId)});
        Arrays.stream(dimGrps).forEach(item -> {
            String buCaFuncId = item.getString("bucafunc.id");
            // A new model gets an empty group map through an instance initializer; the
            // serialVersionUID belongs to this anonymous subclass.
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.computeIfAbsent(buCaFuncId, key1 -> new RoleDataPermModel() {
                private static final long serialVersionUID = -4940543470002094388L;

                {
                    setDimGroupMap(Maps.newHashMapWithExpectedSize(16));
                }
            });
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            if (CollectionUtils.isEmpty(dimGroupMap)) {
                dimGroupMap = Maps.newHashMapWithExpectedSize(16);
                roleDataPermModel.setDimGroupMap(dimGroupMap);
            }
            // Groups are keyed by their own row id, so each group row yields one DimGrpModel.
            String groupId = item.getString("id");//每个维度组id
            DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
            if (Objects.isNull(dimGrpModel)) {
                dimGrpModel = new DimGrpModel();
                dimGroupMap.put(groupId, dimGrpModel);
            }
            DynamicObjectCollection entry = item.getDynamicObjectCollection("entry");
            // Groups the entries by "showType#dimId" and keeps insertion order, so several values
            // of one dimension stay together in order.
            LinkedListMultimap<String, DynamicObject> dimMultimap = LinkedListMultimap.create();
            entry.forEach(dimValObj -> {
                String showType = dimValObj.getString("dimension.showtype");
                String dimId = dimValObj.getString("dimension.id");
                dimMultimap.put(showType + "#" + dimId, dimValObj);
            });

            // Each dimension assigned to the function but absent from this group gets an empty
            // entry. Because its dimval is empty and isall is "0", it ends up as a limited
            // dimension with no values.
            Map<String, Map<String, Object>> map = assignedHrBuCaDim.get(buCaFuncId);
            if (null != map) {
                map.values().forEach(dimItem -> {
                    String showType = (String) dimItem.get("showType");
                    String dimId = (String) dimItem.get("dimId");
                    String dimKey = showType + "#" + dimId;
                    if (!dimMultimap.containsKey(dimKey)) {
                        // The dimension row comes from dimensionMap; if the id is not there, a
                        // null dimension is set.
                        DynamicObject dimension = dimensionMap.get(dimId);
                        DynamicObject entryDynamicObject = dimGrpHelper.generateEmptyEntryDynamicObject("entry");
                        entryDynamicObject.set("dimension", dimension);
                        entryDynamicObject.set("dimval", "");
                        entryDynamicObject.set("isall", "0");
                        entryDynamicObject.set("containssub", "1");
                        entryDynamicObject.set("admincontainssub", "1");
                        dimMultimap.put(dimKey, entryDynamicObject);
                    }
                });
            }

            Map<String, Map<String, Object>> dimInfoMap = Maps.newHashMapWithExpectedSize(16);
            String notLimit = "0";
            Map<String, Collection<DynamicObject>> tempMultimap = dimMultimap.asMap();
            for (Map.Entry<String, Collection<DynamicObject>> dimMulItem : tempMultimap.entrySet()) {
                // The cast relies on the list values that LinkedListMultimap's map view returns.
                List<DynamicObject> valList = (List<DynamicObject>) (dimMulItem.getValue());
                String key = dimMulItem.getKey();
                String[] keySplit = key.split("#");
                String dimId = keySplit[1];
                DynamicObject firstObj = valList.get(0);
                String dimNumber = firstObj.getString("dimension.number");
                String showType = firstObj.getString("dimension.showtype");
                // The first value's isall flag decides for the whole key: notLimit becomes "1"
                // when isall is true, otherwise "0".
                notLimit = firstObj.getBoolean("isall") ? "1" : "0";
                // Entries are merged by dimension number, so two keys with the same number share
                // one dimInfo, and the last key's notLimit wins.
                Map<String, Object> dimInfo = dimInfoMap.get(dimNumber);
                if (CollectionUtils.isEmpty(dimInfo)) {
                    dimInfo = Maps.newHashMapWithExpectedSize(16);
                    dimInfo.put("dimId", dimId);
                    dimInfoMap.put(dimNumber, dimInfo);
                }
                Map<String, Object> dimVals = (Map<String, Object>) dimInfo.get("dimVal");
                if (CollectionUtils.isEmpty(dimVals)) {
                    dimVals = Maps.newHashMapWithExpectedSize(16);
                    dimInfo.put("dimVal", dimVals);
                }
                // Values are gathered only when notLimit is "0"; entries with an empty dimval,
                // including the placeholders, are skipped.
                if (HRStringUtils.equals(notLimit, "0")) {
                    for (DynamicObject dim : valList) {
                        String dimVal = dim.getString("dimval");
                        if (HRStringUtils.isEmpty(dimVal)) {
                            continue;
                        }
                        DynamicObject structProject = dim.getDynamicObject("structproject");
                        DynamicObject originalStructProject = null;
                        // 管理团队类型需要判断传入的结构项目是否是组织团队的结构项目，若不是，要取组织团队的结构项目
                        if (HRStringUtils.equals("teamblock", showType)) {
                            originalStructProject = getStructProject(dim);
                        }
                        Map<String, Object> valueDetailMap = Maps.newHashMapWithExpectedSize(16);
                        valueDetailMap.put("id", dimVal);
                        // The name first defaults to the id; getDimensionValName then replaces it
                        // when it finds a name.
                        valueDetailMap.put("name", dimVal);
                        getDimensionValName(dim, valueDetailMap, dimVal);

                        valueDetailMap.put("includeSub", dim.getBoolean("containssub"));
                        valueDetailMap.put("includeSubAdminOrg", dim.getBoolean("admincontainssub"));
                        // When both projects are present the key includes the project's primary
                        // key, so one team can appear under several projects. For example, dimval
                        // "100" with project pk 7 gives "100#7".
                        if (null != structProject && null != originalStructProject) {
                            valueDetailMap.put("structProject", structProject);
                            valueDetailMap.put("currentstructproject", originalStructProject);
                            dimVals.put(dimVal + "#" + structProject.getPkValue(), valueDetailMap);
                        } else {
                            dimVals.put(dimVal, valueDetailMap);
                        }
                    }
                }
                dimInfo.put("notLimit", notLimit);
            }
            // A TreeMap keyed by dimension number keeps the dimensions sorted by number.
            TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
            if (CollectionUtils.isEmpty(dimMap)) {
                dimMap = Maps.newTreeMap();
                dimGrpModel.setDimMap(dimMap);
            }
            for (Map.Entry<String, Map<String, Object>> dimInfoEntry : dimInfoMap.entrySet()) {
                Map<String, Object> dimInfo = dimInfoEntry.getValue();
                String dimNumber = dimInfoEntry.getKey();
                // A null number comes from entries whose dimension row is missing, such as a
                // placeholder with no matching dimension; these are left out.
                if (null == dimNumber) {
                    continue;
                }
                // A new DimModel replaces any earlier one with the same number in this group.
                DimModel dimModel = new DimModel();
                dimModel.setDimNumber(dimNumber);
                dimModel.setDimId((String) dimInfo.get("dimId"));
                Map<String, Map<String, Object>> dimVals = (Map<String, Map<String, Object>>) dimInfo.get("dimVal");
                dimModel.setDimValues(dimVals);
                dimModel.setLimit((String) dimInfo.get("notLimit"));
                dimMap.put(dimNumber, dimModel);
            }
        });
    }

    /**
     * Builds a new map holding only dimension groups for the role and returns it without writing
     * to the page cache.
     */
    public static Map<String, RoleDataPermModel> loadDimData(IFormView formView, PermPageCacheUtil permPageCacheUtil) {
        String roleId = formView.getFormShowParameter().getCustomParam("roleId").toString();
        Map<String, RoleDataPermModel> roleDataPermModelMap = new HashMap<>(16);
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        // Collects dimension ids the same way loadPermData does, so the same numeric-key rule
        // applies.
        List<Long> dimensionIds = assignedHrBuCaDim.values().stream().flatMap(it -> it.keySet().stream().map(Long::parseLong)).collect(Collectors.toList());
        Map<String, DynamicObject> dimensionMap = Arrays.stream(dimensionHelper.query("id,number,name,entitytype,showtype",
                new QFilter[]{new QFilter("id", "in", dimensionIds)})).collect(Collectors.toMap(it -> String.valueOf(it.getLong("id")), it -> it,
                (oldValue, newValue) -> oldValue));
        doLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDim, dimensionMap);
        return roleDataPermModelMap;
    }

    /**
     * 返回包含dimvalue的结构项目或者维度值对应组织团队的结构项目，如果都不包含返回null
     */
    public static DynamicObject getStructProject(DynamicObject dimValue) {
        // dimval is read as a long, so the value must be a numeric team id.
        long dimVal = dimValue.getLong("dimval");
        DynamicObject structProject = dimValue.getDynamicObject("structproject");
        if (null == structProject) return null;
        // The shared base filters are extended in place with the team and project filters, so the
        // helper must return a list that can be added to.
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        baseQFilterList.add(new QFilter("orgteam.id", "=", dimVal));
        baseQFilterList.add(new QFilter("structproject.id", "=", structProject.getLong("id")));
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // If the admin-org structure links this team to this project, the project is returned
        // unchanged. Otherwise the structproject row is loaded again with only its
        // relyonstructproject field.
        if (dimHelper.isExists(HRPermCommonUtil.listToQFilters(baseQFilterList))) {
            return structProject;
        } else {
            return new HRBaseServiceHelper("haos_structproject").queryOne("relyonstructproject", new QFilter("id", "=", structProject.getLong("id")));
        }
    }

    /**
     * 获取维度值名称
     */
    public static void getDimensionValName(DynamicObject dimModelVal, Map dimValMap, String dimVal) {
        // An empty value gets an empty name and no query is made.
        if (HRStringUtils.isEmpty(dimVal)) {
            dimValMap.put("name", "");
            return;
        }
        // The dimension's entity type names the entity to search; with no entity type the map
        // keeps whatever name it already had.
        DynamicObject entityType = dimModelVal.getDynamicObject("dimension.entitytype");
        if (entityType != null && HRStringUtils.isNotEmpty(dimVal)) {
            String entityNumber = entityType.getString("number");
            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper(entityNumber);
            try {
                // The id is first matched as a number. If parsing or the query throws, the catch
                // below retries with the raw string, so "abc" is looked up as a string id.
                Long val = Long.parseLong(dimVal);
                DynamicObject[] dimValDataArr = dimHelper.query(new QFilter[]{new QFilter("id", "in", val)});
                // The name comes only from the first row found, and only when that row has a
                // "name" property; otherwise it is set to empty.
                if (dimValDataArr != null && dimValDataArr.length > 0 && dimValDataArr[0].containsProperty("name")) {
                    String name = dimValDataArr[0].getString("name");
                    dimValMap.put("name", name);
                } else {
                    dimValMap.put("name", "");
                }
            } catch (Exception ex) {
                LOGGER.error("Got exception [" + entityNumber + "] with id[" + dimVal + "]", ex);
                try {
                    DynamicObject[] dimValDataArr = dimHelper.query(new QFilter[]{new QFilter("id", "in", dimVal)});
                    if (dimValDataArr != null && dimValDataArr.length > 0 && dimValDataArr[0].containsProperty("name")) {
                        String name = dimValDataArr[0].getString("name");
                        dimValMap.put("name", name);
                    } else {
                        dimValMap.put("name", "");
                    }
                } catch (Exception otherException) {
                    // If the string retry also fails, the error is logged and the name keeps its
                    // earlier value.
                    LOGGER.error("Got other exception [" + entityNumber + "] with id[" + dimVal + "]", ex);
                }
            }
        }
    }
}
