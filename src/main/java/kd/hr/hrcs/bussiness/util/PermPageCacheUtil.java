/*
 * Keeps a role-assignment page's working state in a string key-value page cache, storing each
 * value as JSON under a fixed key and rebuilding it on every read. Getters return a fresh empty
 * collection when a key is absent. The two full-catalogue getters load from service helpers on
 * first use and cache the result. Composite getters join a stored id set with a full catalogue
 * map, and the add, remove and merge methods do read-modify-write on one key. Both constructors
 * seed a default list of filter key names before any other call.
 */
package kd.hr.hrcs.bussiness.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 角色分配缓存工具类
 */
public class PermPageCacheUtil {

    /**
     * Only the three Jackson-based readers use this, to log the raw JSON when it cannot be parsed.
     */
    private static final Log LOGGER = LogFactory.getLog(PermPageCacheUtil.class);

    /**
     * Public keys that callers can share. Every value under them is a JSON string, except
     * DO_NOT_SAVE_DIM_GRP, which holds the literal "1" as a flag.
     */
    public static final String ASSIGNED_DIM_INFO = "assignedDimInfo";
    public static final String REAL_TIME_BUCAFUNC_DIM_INFO = "bucaFuncDimInfo";
    public static final String FUNC_PERM_DATA_LIST = "funcPermDataList";
    public static final String ORIGINAL_FUNC_PERM_DATA_LIST = "originalFuncPermDataList";
    public static final String DO_NOT_SAVE_DIM_GRP = "doNotSaveDimGrp";

    /**
     * All state lives in this cache and none is held in fields, so two instances over the same
     * page cache read and write the same data.
     */
    private IPageCache pageCache;

    /**
     * The value under this key is a JSON list of key names, seeded by addExtraKey.
     */
    public static final String KEYLIST = "PermPageCache_KeyList";
    public static final String DATA_PERM_LIST = "dataPermList";
    /**
     * Only getFieldPermData reads this key; nothing in this class writes it.
     */
    private static final String FIELD_PERM_CACHE = "fieldPermCache";
    public static final String CONTROL_MAP = "controlMap";

    /**
     * Wraps a cache the caller already holds, then seeds the key list in that cache.
     */
    public PermPageCacheUtil(IPageCache pPageCache) {
        this.pageCache = pPageCache;
        addExtraKey();
    }

    /**
     * Builds a PageCache from the form view's page id, passing batchSave through to it, then seeds
     * the key list.
     */
    public PermPageCacheUtil(IFormView formView, boolean batchSave) {
        this.pageCache = new PageCache(formView.getPageId(), batchSave);
        addExtraKey();
    }

    /**
     * Lazy load: if "businessList" is empty, fetches the full map from HrbuCaControlHelper and
     * stores it as JSON. Later calls only deserialize. The generic types are not checked at
     * runtime, because the JSON is read back as a plain Map and cast.
     */
    public Map<String, Map<String, Object>> getAllHrBuCaMap() {
        String allHrBuCaFuncJson = pageCache.get("businessList");
        Map<String, Map<String, Object>> allHrBuCaFuncMap;
        if (HRStringUtils.isEmpty(allHrBuCaFuncJson)) {
            allHrBuCaFuncMap = HrbuCaControlHelper.getAllHRBuCaFuncMap();
            pageCache.put("businessList", SerializationUtils.toJsonString(allHrBuCaFuncMap));
        } else {
            allHrBuCaFuncMap = SerializationUtils.fromJsonString(allHrBuCaFuncJson, Map.class);
        }
        return allHrBuCaFuncMap;
    }

    /**
     * Same lazy pattern as getAllHrBuCaMap, under "allAppBucaMap", filled from
     * RoleServiceHelper.getAppBuCaFuncMap(null) on first use.
     */
    public Map<String, Map<String, String>> getAllAppHrBuCaMap() {
        String allHrBuCaFuncJson = pageCache.get("allAppBucaMap");
        Map<String, Map<String, String>> allHrBuCaFuncMap;
        if (HRStringUtils.isEmpty(allHrBuCaFuncJson)) {
            allHrBuCaFuncMap = RoleServiceHelper.getAppBuCaFuncMap(null);
            pageCache.put("allAppBucaMap", SerializationUtils.toJsonString(allHrBuCaFuncMap));
        } else {
            allHrBuCaFuncMap = SerializationUtils.fromJsonString(allHrBuCaFuncJson, Map.class);
        }
        return allHrBuCaFuncMap;
    }

    /**
     * Returns a new empty set when nothing is stored, so callers never get null from a missing
     * key.
     */
    public Set<String> getAssignedHrBuCaSet() {
        String currentBuCaFuncJson = pageCache.get("assignedBuCaIds");
        Set<String> hrBuCaFuncSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(currentBuCaFuncJson)) {
            hrBuCaFuncSet = SerializationUtils.fromJsonString(currentBuCaFuncJson, Set.class);
        }
        return hrBuCaFuncSet;
    }

    /**
     * Replaces the whole stored set. An empty set is still written as JSON rather than removing
     * the key.
     */
    public void setAssignedHrBuCaSet(Set<String> hrBuCaFuncIds) {
        this.getPageCache().put("assignedBuCaIds", SerializationUtils.toJsonString(hrBuCaFuncIds));
    }

    public Set<String> getAssignedAppSet() {
        String assignedAppJson = pageCache.get("assignedAppIds");
        Set<String> assignedAppIdSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(assignedAppJson)) {
            assignedAppIdSet = SerializationUtils.fromJsonString(assignedAppJson, Set.class);
        }
        return assignedAppIdSet;
    }

    public void setAssignedAppSet(Set<String> appSet) {
        pageCache.put("assignedAppIds", SerializationUtils.toJsonString(appSet));
    }

    public void setAssignedCloudSet(Set<String> cloudSet) {
        pageCache.put("assignedCloudIds", SerializationUtils.toJsonString(cloudSet));
    }

    /**
     * Null or empty input is a no-op. Otherwise the stored set is read, unioned with the input and
     * written back. For example, stored {a} plus {b} is stored as {a, b}.
     */
    public void addAssignedCloud(Set<String> cloudSet) {
        if (CollectionUtils.isEmpty(cloudSet)) {
            return;
        }
        Set<String> assignedCloudSet = getAssignedCloudSet();
        assignedCloudSet.addAll(cloudSet);
        setAssignedCloudSet(assignedCloudSet);
    }

    /**
     * Read-modify-write with no empty-input guard, so the set is written back even when nothing
     * was removed.
     */
    public void removeAssignedCloud(Set<String> cloudSet) {
        Set<String> assignedCloudSet = getAssignedCloudSet();
        assignedCloudSet.removeAll(cloudSet);
        setAssignedCloudSet(assignedCloudSet);
    }

    public Set<String> getAssignedCloudSet() {
        String assignedCloudJson = pageCache.get("assignedCloudIds");
        Set<String> assignedCloudIdSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(assignedCloudJson)) {
            assignedCloudIdSet = SerializationUtils.fromJsonString(assignedCloudJson, Set.class);
        }
        return assignedCloudIdSet;
    }

    /**
     * Triggers the lazy catalogue load. Each assigned app id maps to its catalogue entry, and an
     * id missing from the catalogue maps to null. For example, assigned {x} with no "x" in the
     * catalogue gives {x=null}.
     */
    public Map<String, Map<String, String>> getAssignedAppHrBuCaMap() {
        Set<String> assignedAppSet = getAssignedAppSet();
        Map<String, Map<String, String>> allAppBuCaMap = getAllAppHrBuCaMap();
        Map<String, Map<String, String>> resultMap = Maps.newHashMapWithExpectedSize(assignedAppSet.size());
        for (String appId : assignedAppSet) {
            resultMap.put(appId, allAppBuCaMap.get(appId));
        }
        return resultMap;
    }

    /**
     * Same join as getAssignedAppHrBuCaMap, but over the assigned business-function ids and the
     * "businessList" catalogue.
     */
    public Map<String, Map<String, Object>> getAssignedHrBuCaMap() {
        Set<String> assignedHrBuCaSet = this.getAssignedHrBuCaSet();
        Map<String, Map<String, Object>> allHrBuCaMap = this.getAllHrBuCaMap();
        Map<String, Map<String, Object>> resultMap = Maps.newHashMapWithExpectedSize(assignedHrBuCaSet.size());
        for (String buCaId : assignedHrBuCaSet) {
            resultMap.put(buCaId, allHrBuCaMap.get(buCaId));
        }
        return resultMap;

    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * final, so a subclass cannot override this method, which both constructors call. getKeyList
     * never returns null, so only the emptiness test matters. The seven filter keys are written
     * only while the stored list is empty, and an existing non-empty list is left as is.
     */
    public final void addExtraKey() {
        List<String> keyList = getKeyList();
        if (keyList != null && keyList.size() == 0) {
            keyList.add("CustomFilter_OrgIds");
            keyList.add("CustomFilter_DimObjIds");
            keyList.add("CustomFilter_UserIds");
            keyList.add("CustomFilter_RoleIds");
            keyList.add("CustomQFilter_DimObjIds");
            keyList.add("CustomQFilter_UserIds");
            keyList.add("CustomQFilter_RoleIds");
            pageCache.put(KEYLIST, SerializationUtils.toJsonString(keyList));
        }
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    /**
     * Returns a fresh list when the key is absent. Changes to the returned list are stored only if
     * written back with put, as addExtraKey does.
     */
    public List<String> getKeyList() {
        List<String> keyList;
        String keyListValue = pageCache.get(KEYLIST);
        if (StringUtils.isNotEmpty(keyListValue)) {
            keyList = SerializationUtils.fromJsonString(keyListValue, List.class);
        } else {
            keyList = new ArrayList<String>();
        }
        return keyList;
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    /**
     * Reads the map written by setDataPerm. Jackson with a TypeReference turns the values into
     * RoleDataPermModel objects instead of plain maps. On a parse error it logs the JSON and
     * returns an empty map.
     */
    public Map<String, RoleDataPermModel> getDataPermMap() {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, RoleDataPermModel> result = Maps.newHashMapWithExpectedSize(16);
        String json = this.get("roleDimensionGroup");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        try {
            result = mapper.readValue(json, new TypeReference<Map<String, RoleDataPermModel>>() {
            });
        } catch (JsonProcessingException e) {
            LOGGER.error("parse roleDimensionGroup error :" + json);
        }
        return result;
    }

    /**
     * Missing JSON, or JSON that decodes to an empty map, yields a new HashMap. The cast to T is
     * unchecked, so a wrong T fails only where the result is used.
     */
    public <T> T getMapData(String key) {
        String json = pageCache.get(key);
        if (HRStringUtils.isEmpty(json)) {
            return (T)new HashMap(16);
        }
        Map resultMap = SerializationUtils.fromJsonString(json, Map.class);
        if (CollectionUtils.isEmpty(resultMap)) {
            return (T)new HashMap(16);
        }
        return (T)resultMap;
    }

    /**
     * Missing JSON yields a new empty list. Otherwise the decoded list is cast unchecked to T.
     */
    public <T> T getListData(String key) {
        String json = pageCache.get(key);
        if (HRStringUtils.isEmpty(json)) {
            return (T)Lists.newArrayList();
        }
        return (T)SerializationUtils.fromJsonString(json, List.class);
    }

    /**
     * Writes two keys from one map: the list of its values under DATA_PERM_LIST and the whole map
     * under "roleDimensionGroup". clearDataPerm removes the same pair, which keeps them
     * consistent.
     */
    public void setDataPerm(Map<String, RoleDataPermModel> roleDimGrpMap) {
        List<RoleDataPermModel> list = new ArrayList<>(roleDimGrpMap.values());
        pageCache.put(DATA_PERM_LIST, SerializationUtils.toJsonString(list));
        pageCache.put("roleDimensionGroup", SerializationUtils.toJsonString(roleDimGrpMap));
    }

    public void clearDataPerm() {
        pageCache.remove(DATA_PERM_LIST);
        pageCache.remove("roleDimensionGroup");
    }

    /**
     * Stored under CONTROL_MAP and read back through getControlMap.
     */
    public void setControlMap(Map<String, Map<String, Object>> roleDimGrpMap) {
        pageCache.put(CONTROL_MAP, SerializationUtils.toJsonString(roleDimGrpMap));
    }

    /**
     * Parsing is delegated to FieldPermInfoJsonUtil, which receives the raw string even when it is
     * empty.
     */
    public Map<String, UserRoleFieldPermInfo> getFieldPermData() {
        String jsonStr = pageCache.get(FIELD_PERM_CACHE);
        return FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
    }

    public Map<String, Map<String, Object>> getControlMap() {
        return getMapData(CONTROL_MAP);
    }

    public Map<String, List<String>> getGrpControlMap() {
        return getMapData("grpControlMap");
    }

    public void setGrpControlMap(Map<String, List<String>> grpControlMap) {
        pageCache.put("grpControlMap", SerializationUtils.toJsonString(grpControlMap));
    }

    /**
     * Overwrites the assigned dimension info as a whole. The roleId overload below builds this map
     * from the database.
     */
    public void setAssignedDimIntoCache(Map<String, Map<String, Object>> dimInfoMap) {
        pageCache.put(ASSIGNED_DIM_INFO, SerializationUtils.toJsonString(dimInfoMap));
    }

    public Map<String, Map<String, Map<String, Object>>> getRealTimeBuCaFuncDim() {
        return getMapData(REAL_TIME_BUCAFUNC_DIM_INFO);
    }

    public void setRealTimeBuCaFuncDim(Map<String, Map<String, Map<String, Object>>> dimInfoMap) {
        pageCache.put(REAL_TIME_BUCAFUNC_DIM_INFO, SerializationUtils.toJsonString(dimInfoMap));
    }

    /**
     * Queries the "hrcs_roledimension" rows whose role equals roleId, selecting "dimension". Rows
     * with an empty dimension id are dropped. The result is keyed by dimension id and replaces
     * ASSIGNED_DIM_INFO.
     */
    public void setAssignedDimIntoCache(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] dynamicObjects =
            helper.query("dimension", new QFilter[] {new QFilter("role", "=", roleId)});
        Map<String, Map<String, Object>> dimInfoMap =
            Arrays.stream(dynamicObjects).filter(item -> HRStringUtils.isNotEmpty(item.getString("dimension.id")))
                .collect(Collectors.toMap(item -> item.getString("dimension.id"), item -> {
                    Map<String, Object> dimMap = new HashMap<>(16);
                    dimMap.put("dimId", item.getString("dimension.id"));
                    dimMap.put("dimensionNumber", item.getString("dimension.number"));
                    dimMap.put("showType", item.getString("dimension.showtype"));
                    dimMap.put("dataSource", item.getString("dimension.datasource"));
                    dimMap.put("dimensionName", item.getString("dimension.name"));
                    String showType = item.getString("dimension.showtype");
                    // Only the "checkbox" show type gets enum data. enumList and enumIdList are
                    // parallel lists in entry order, so index i of each describes the same entry.
                    if (HRStringUtils.equals("checkbox", showType)) {
                        DynamicObjectCollection dimEnumColl = item.getDynamicObjectCollection("dimension.entry");
                        List<String> valueList =
                            dimEnumColl.stream().map(enumItem -> enumItem.getString("value"))
                                .collect(Collectors.toList());
                        List<Long> idList =
                            dimEnumColl.stream().map(enumItem -> enumItem.getLong("id")).collect(Collectors.toList());
                        dimMap.put("enumList", valueList);
                        dimMap.put("enumIdList", idList);
                    }
                    return dimMap;
                }, (entity1, entity2) -> entity1));
        setAssignedDimIntoCache(dimInfoMap);
    }

    public Map<String, Map<String, Object>> getAssignedDimInfo() {
        return getMapData(ASSIGNED_DIM_INFO);
    }

    public List<Map<String, String>> getFuncPermDataList() {
        return getListData(FUNC_PERM_DATA_LIST);
    }

    public void updateFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        pageCache.put(FUNC_PERM_DATA_LIST, SerializationUtils.toJsonString(funcPermDataList));
    }

    /**
     * Reads "rolePerms", which no setter in this class writes.
     */
    public List<Map<String, String>> getRoleFuncPermDataList() {
        return getListData("rolePerms");
    }

    public List<Map<String, String>> getOriginalFuncPermDataList() {
        return getListData(ORIGINAL_FUNC_PERM_DATA_LIST);
    }

    public void setOriginalFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        pageCache.put(ORIGINAL_FUNC_PERM_DATA_LIST, SerializationUtils.toJsonString(funcPermDataList));
    }

    /**
     * A three-level map is read from "hrBuFuncDimMap"; setAssignedHrBuCaDim writes it and
     * clearAssignedHrBuCaDim removes it.
     */
    public Map<String, Map<String, Map<String, Object>>> getAssignedHrBuCaDim() {
        return getMapData("hrBuFuncDimMap");
    }

    public Map<String, Map<String, Map<String, Object>>> getOriginalHrBuCaDim() {
        return getMapData("originalHrBuFuncDimMap");
    }

    public Map<String, Set<String>> getRoleDimData() {
        return getMapData("roleDimMapInDb");
    }

    public void setRoleDimData(Map<String, Set<String>> roleDimData) {
        pageCache.put("roleDimMapInDb", SerializationUtils.toJsonString(roleDimData));
    }

    /**
     * Flattens the nested map into one entry per function and dimension pair, keyed
     * dimId#buCaFuncId. The inner map's keys are ignored. For example, {f1={x={dimId=d1,
     * dimensionNumber=n1}}} becomes {"d1#f1"={buCaFuncId=f1, dimId=d1, dimensionNumber=n1}}.
     */
    public Map<String, Map<String, String>> getAssignedDim() {
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = getAssignedHrBuCaDim();
        Map<String, Map<String, String>> assignedDimMap = Maps.newHashMapWithExpectedSize(16);
        assignedHrBuCaDim.forEach((hrBuCaFuncId, dimMap) -> {
            dimMap.forEach((key, dimInfo) -> {
                String dimId = (String) dimInfo.get("dimId");
                Map<String, String> tempMap = Maps.newHashMapWithExpectedSize(3);
                tempMap.put("buCaFuncId", hrBuCaFuncId);
                tempMap.put("dimId", dimId);
                tempMap.put("dimensionNumber", (String) dimInfo.get("dimensionNumber"));
                assignedDimMap.put(dimId + "#" + hrBuCaFuncId, tempMap);
            });
        });
        return assignedDimMap;
    }

    public void setAssignedHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaFuncDimMap) {
        pageCache.put("hrBuFuncDimMap", SerializationUtils.toJsonString(hrBuCaFuncDimMap));
    }

    public void setOriginalHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaFuncDimMap) {
        pageCache.put("originalHrBuFuncDimMap", SerializationUtils.toJsonString(hrBuCaFuncDimMap));
    }

    public void clearAssignedHrBuCaDim() {
        pageCache.remove("hrBuFuncDimMap");
    }

    public void setAssignedAppEntity(Map<String, List<String>> appEntityMap) {
        pageCache.put("assignedAppEntityMap", SerializationUtils.toJsonString(appEntityMap));
    }

    public Map<String, List<String>> getAssignedAppEntity() {
        return getMapData("assignedAppEntityMap");
    }

    /**
     * Only sets the flag. Nothing here clears it except the generic remove(DO_NOT_SAVE_DIM_GRP).
     */
    public void setDoNotSaveDimGrp() {
        pageCache.put(DO_NOT_SAVE_DIM_GRP, "1");
    }

    /**
     * True only when the stored value is exactly "1". An absent key reads as false.
     */
    public boolean getDoNotSaveDimGrp() {
        return HRStringUtils.equals("1", pageCache.get(DO_NOT_SAVE_DIM_GRP));
    }

    /**
     * Unions every value set into one id set. If that union is empty, the stored assigned set is
     * left unchanged rather than cleared. For example, {c1=[f1], c2=[f2]} stores {f1, f2}, while
     * {c1=[]} stores nothing.
     */
    public void updateAssignedBuCaFunc(Map<String, Set<String>> assignedCloudBuCaFunc) {
        Set<String> assignedBuCaFuncSet = Sets.newHashSetWithExpectedSize(16);
        assignedCloudBuCaFunc.values().forEach(assignedBuCaFuncSet::addAll);
        if (!CollectionUtils.isEmpty(assignedBuCaFuncSet)) {
            setAssignedHrBuCaSet(assignedBuCaFuncSet);
        }
    }

    /**
     * A null or empty map removes the key, so getAssignedEntityBuCaFuncMap then returns an empty
     * map.
     */
    public void setEntityBuCaFuncMap(Map<String, Map<String, String>> entityBuCaFuncMap) {
        if (CollectionUtils.isEmpty(entityBuCaFuncMap)) {
            pageCache.remove("assignedEntityBuCaFuncMap");
            return;
        }
        pageCache.put("assignedEntityBuCaFuncMap", SerializationUtils.toJsonString(entityBuCaFuncMap));
    }

    /**
     * Typed read of the map written by setEntityBuCaFuncMap. A parse error is logged and an empty
     * map is returned.
     */
    public Map<String, Map<String, String>> getAssignedEntityBuCaFuncMap() {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        String json = this.get("assignedEntityBuCaFuncMap");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        try {
            result = mapper.readValue(json, new TypeReference<Map<String, Map<String, String>>>() {
            });
        } catch (JsonProcessingException e) {
            LOGGER.error("parse assignedEntityBuCaFuncMap error :" + json);
        }
        return result;
    }

    /**
     * Saves a baseline copy of the data permission map under its own key, apart from the working
     * copy that setDataPerm writes.
     */
    public void setOriginalDataPerm(Map<String, RoleDataPermModel> roleDataPermModelMap) {
        pageCache.put("originalRoleDimensionGroup", SerializationUtils.toJsonString(roleDataPermModelMap));
    }

    /**
     * Same Jackson read as getDataPermMap, but over the baseline key "originalRoleDimensionGroup".
     */
    public Map<String, RoleDataPermModel> getOriginalDataPermMap() {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, RoleDataPermModel> result = Maps.newHashMapWithExpectedSize(16);
        String json = this.get("originalRoleDimensionGroup");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        try {
            result = mapper.readValue(json, new TypeReference<Map<String, RoleDataPermModel>>() {
            });
        } catch (JsonProcessingException e) {
            LOGGER.error("parse originalRoleDimensionGroup error :" + json);
        }
        return result;
    }

    /**
     * Decodes the parent-node map kept under the tree-specific key "parentMap$tree_funcperm".
     */
    public Map<String, Map<String, String>> getParentNodeMap() {
        String parentNodeMapJson = pageCache.get("parentMap$tree_funcperm");
        return SerializationUtils.fromJsonString(parentNodeMapJson, Map.class);
    }

    public Set<String> getDimResultSet() {
        String idsJson = pageCache.get("dimResultIds");
        Set<String> hrBuCaFuncSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(idsJson)) {
            hrBuCaFuncSet = SerializationUtils.fromJsonString(idsJson, Set.class);
        }
        return hrBuCaFuncSet;
    }

    /**
     * Merges rather than replaces: the stored ids are unioned with the input, so ids are never
     * removed. For example, stored {1} and input {2} are stored as {1, 2}.
     */
    public void setDimResultSet(Set<String> dimResultIds) {
        Set<String> dimResultSet = this.getDimResultSet();
        dimResultSet.addAll(dimResultIds);
        this.getPageCache().put("dimResultIds", SerializationUtils.toJsonString(dimResultSet));
    }
}
