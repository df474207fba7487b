/*
 * Loads and saves the rows of a sub-page grid that lists, for one permission dimension, the entity
 * properties under entity control. fillEntryentity reads the dimension, business function and
 * disabled-row keys from the page's custom parameters and gets a PermPageCacheUtil bound to the
 * main page. prepareData fetches hrcs_entityctrl records through getEntityCtrl, and doPrepareData
 * fills a caller-owned map keyed "entityType#propKey#appId". fillData then writes that map into
 * the "entryentity" grid. returnDataToParent does the reverse: it sends the disabled row keys and
 * card flags back to the parent page and closes the view, while prepareDataForJudgement fills the
 * same map with only the app value.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * 属性控制视图加载工具类
 *
 */
public class EntityCtrlViewHelper {

    /**
     * Used only to log the structured-project query parameters together with its result.
     */
    private static final Log LOGGER = LogFactory.getLog(EntityCtrlViewHelper.class);

    /**
     * 加载子页面分录数据
     *
     * @param formView
     */
    public static void fillEntryentity(IFormView formView) {
        IDataModel model = formView.getModel();
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        // The casts assume these parameter types: dimId must be a Long, and mainPageId must name a
        // view that is still open.
        Long currentDimId = (Long) customParams.get("dimId");
        String mainPageId = (String) customParams.get("mainPageId");
        String currentBuCaFuncId = (String) customParams.get("currentHRbuCaFunc");
        // Holds a JSON set of disabled row keys, each built as app + entity type + property key
        // with no separator. This is the same format returnDataToParent produces.
        String roleDimRelatStr = (String) customParams.get("roleDimRelat");
        Set<String> roleDimRelat = new HashSet<>(16);
        // When the parameter is absent or empty the set stays empty, so no row is treated as
        // disabled.
        if (HRStringUtils.isNotEmpty(roleDimRelatStr)) {
            roleDimRelat = SerializationUtils.fromJsonString(roleDimRelatStr, Set.class);
        }

        IFormView mainPageView = formView.getView(mainPageId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);

        // Filled in place by prepareData. Insertion order is kept here, but fillData sorts the
        // keys again before writing rows.
        Map<String, Map<String, String>> entityCtrlMap = Maps.newLinkedHashMapWithExpectedSize(16);

        // This call must run before fillData, because fillData only writes the rows that
        // prepareData put into the map.
        prepareData(formView, currentBuCaFuncId, currentDimId, entityCtrlMap, permPageCacheUtil);
        fillData(formView, model, currentDimId, roleDimRelat, entityCtrlMap);
    }

    /**
     * 根据实体控制信息加载数据
     *
     * @param formView
     * @param model
     * @param currentDimId
     * @param roleDimRelat
     * @param entityCtrlMap
     */
    private static void fillData(IFormView formView, IDataModel model, Long currentDimId,
                                 Set<String> roleDimRelat, Map<String, Map<String, String>> entityCtrlMap) {
        // When no control data was found the grid is left as it is and no rows are created.
        if (entityCtrlMap.isEmpty()) {
            return;
        }
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        // parentCard is unboxed when each row's enable value is set, so it has to be present
        // whenever the map has entries.
        Boolean parentCard = (Boolean) customParams.get("parentCard");
        String viewStatusStr = (String) customParams.get("viewstatus");
        // A viewstatus of "1" means view-only mode, which locks the enable column on every row.
        boolean viewStatus = HRStringUtils.equals("1", viewStatusStr);

        // The setValue calls are wrapped in beginInit and endInit so they load the grid as initial
        // data rather than acting as user edits.
        model.beginInit();
        // All rows are created up front, one per map entry, and index then walks from 0 to size -
        // 1 over them.
        model.batchCreateNewEntryRow("entryentity", entityCtrlMap.size());
        // Orders rows by the hash code of the app id, largest first. For example, app "b" (hash
        // 98) comes before app "a" (hash 97). Keys with equal hashes keep their map order because
        // the sort is stable.
        List<String> ids = entityCtrlMap.keySet().stream().sorted((o1, o2) -> {
            int o1Code = o1.split("#")[2].hashCode();
            int o2Code = o2.split("#")[2].hashCode();
            // 按app的哈希值逆序
            if (o1Code > o2Code) {
                return -1;
            } else if (o1Code < o2Code) {
                return 1;
            }
            return 0;
        }).collect(Collectors.toList());
        int index = 0;
        for (String key : ids) {
            // The parts of the key are the entity type, the property key and the app id, in that
            // order.
            String[] keyArray = key.split("#");
            Map<String, String> dimEntry = entityCtrlMap.get(key);

            // 查看状态或必控时可用列不可编辑
            boolean enableRow = !viewStatus && !"1".equals(dimEntry.get("ismust"));
            String app = dimEntry.get("app");
            Long[] crossOt;
            // Cross dimensions are stored as comma-joined ids. An empty string gives an empty
            // array, and any other text must parse as longs.
            if (HRStringUtils.isEmpty(dimEntry.get("crossot"))) {
                crossOt = new Long[0];
            } else {
                crossOt = Arrays.stream(dimEntry.get("crossot").split(","))
                        .map(Long::parseLong).toArray(Long[]::new);
            }
            Long[] structProject;
            if (HRStringUtils.isEmpty(dimEntry.get("structproject"))) {
                structProject = new Long[0];
            } else {
                structProject = Arrays.stream(dimEntry.get("structproject").split(","))
                        .map(Long::parseLong).toArray(Long[]::new);
            }

            model.setValue("entitytype", keyArray[0], index);
            model.setValue("propname", dimEntry.get("propname"), index);
            model.setValue("propkey", dimEntry.get("propkey"), index);
            model.setValue("dimension", currentDimId, index);
            model.setValue("app", app, index);
            // The same app id is written to both the plain app field and the base-data field.
            model.setValue("appbasedata", app, index);
            model.setValue("ismust", dimEntry.get("ismust"), index);
            model.setValue("issyspreset", dimEntry.get("issyspreset"), index);
            // 父卡片可用且该行未被禁用时可用
            model.setValue("enable", parentCard && !roleDimRelat.contains(app + keyArray[0] + keyArray[1]), index);
            model.setValue("description", dimEntry.get("description"), index);
            model.setValue("authrange", dimEntry.get("authrange"), index);
            model.setValue("crossot", crossOt, index);
            model.setValue("structproject", structProject, index);
            // Applies the lock computed above to this row's enable cell only.
            formView.setEnable(enableRow, index, "enable");
            index++;
        }
        model.endInit();
        // Refreshes the grid once, after all rows have been initialised.
        formView.updateView("entryentity");
    }

    private static void doPrepareData(IFormView formView, String currentBuCaFuncId, Long currentDimId,
                                      DynamicObject[] dims, Map<String, Map<String, String>> entityCtrlMap,
                                      PermPageCacheUtil permPageCacheUtil) {
        // Maps each entity type id to its assigned app ids, and each app id to its
        // business-function id, as read from the page cache.
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap();

        // 查询结构化项目配置
        Map<String, Map<String, List<String>>> structProjectParam = Arrays.stream(dims)
                .collect(Collectors.toMap(dimObj -> dimObj.getString("entitytype.id"), dimObj -> {
                    Map<String, List<String>> properKeyMap = new HashMap<>(16);
                    DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
                    List<String> properKeys = dimensionColl.stream()
                            .filter(dimensionItem -> currentDimId.equals(dimensionItem.getLong("dimension.id"))
                                    && !SaveRoleServiceHelper.checkDimDisable(dimensionItem))
                            .map(dimensionItem -> dimensionItem.getString("propkey"))
                            .collect(Collectors.toList());
                    properKeyMap.put("propkey", properKeys);
                    return properKeyMap;
                }, (oldValue, newValue) -> {
                    List<String> newValues = Lists.newArrayList(Iterables.concat(
                            oldValue.getOrDefault("propkey", new ArrayList<>()),
                            newValue.getOrDefault("propkey", new ArrayList<>())));
                    Map<String, List<String>> properKeyMap = new HashMap<>(16);
                    properKeyMap.put("propkey", newValues);
                    return properKeyMap;
                }));
        // Asks the haos structured-project service for the configuration of those entity
        // properties. The result is read as a list of maps with entitytype, propkey and
        // structproject entries.
        List<Map<String, Object>> structProjectInfos = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSStructProjectService",
                "batchQueryStructProConfig", new Object[]{structProjectParam});

        LOGGER.info("Params: [{}], result: [{}].", structProjectParam, structProjectInfos);
        // 构造结构化项目key
        Map<String, List<String>> structProjectMap =
                structProjectInfos.stream().collect(Collectors.toMap(it -> it.get("entitytype").toString() + ',' + it.get("propkey").toString(),
                        it -> DynamicControlHelper.sortStructProjects(
                                        ((List<Map<String, Object>>) it.get("structproject")).stream().map(sp -> Long.parseLong(sp.get("id").toString())).collect(Collectors.toSet()))
                                .stream().map(dy -> dy.getString("id")).collect(Collectors.toList()),
                        (oldValue, newValue) -> oldValue));

        // 遍历所有的实体类型，构造实体控制的数据
        for (DynamicObject dimObj : dims) {
            String entityType = dimObj.getString("entitytype.id");
            String modelType = dimObj.getString("entitytype.modeltype");
            // For dynamic-form and report models, property names are read from hrcs_dynaformctrl
            // rows instead of from the entity metadata.
            boolean isDynamicForm = HRStringUtils.equals(modelType, "DynamicFormModel")
                    || HRStringUtils.equals(modelType, "ReportFormModel");

            DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
            dimensionColl.forEach(dimensionItem -> {
                long dimensionId = dimensionItem.getLong("dimension.id");
                // 相同维度才处理, 已停用的维度不处理
                if (!currentDimId.equals(dimensionId) || SaveRoleServiceHelper.checkDimDisable(dimensionItem)) {
                    return;
                }

                String propKey = dimensionItem.getString("propkey");
                boolean isMust = dimensionItem.getBoolean("ismust");
                boolean isSysPreSet = dimensionItem.getBoolean("issyspreset");
                // The description comes from the record header, so every property of one record
                // gets the same text.
                String description = dimObj.getString("description");
                String authRange = dimensionItem.getString("authrange");
                // 实体控制交叉维度
                Set<String> crossOtIds = dimensionItem.getDynamicObjectCollection("crossot").stream()
                        .map(it -> it.getString("fbasedataid.id"))
                        .collect(Collectors.toSet());

                Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityType);
                // 实体没有分配人力账套业务功能, 实体控制字段没配置, 不处理
                if (CollectionUtils.isEmpty(appBuMap) || HRStringUtils.isEmpty(propKey)) {
                    return;
                }

                // 遍历该实体所有分配的子系统-人力账套业务功能信息
                appBuMap.forEach((appId, buCaFuncId) -> {
                    // Only apps bound to the current business function produce a row. One property
                    // can therefore yield several rows, one for each matching app.
                    if (!currentBuCaFuncId.equals(buCaFuncId)) {
                        return;
                    }

                    String localeValue = "";
                    if (isDynamicForm) {
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
                        // Takes the first configuration for the entity type and uses the propname
                        // of the row whose propkey matches. If nothing matches, the name stays
                        // empty.
                        DynamicObject entity = serviceHelper.queryOne("entryentity.propkey,entryentity.propname",
                                new QFilter[]{new QFilter("entitytype", "=", entityType)});
                        for (DynamicObject row : entity == null ? Collections.<DynamicObject>emptyList()
                                : entity.getDynamicObjectCollection("entryentity")) {
                            if (HRStringUtils.equals(row.getString("propkey"), propKey)) {
                                localeValue = row.getString("propname");
                                break;
                            }
                        }
                    } else {
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
                        ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
                        Map<String, Object> formViewCustomParam = formView.getFormShowParameter().getCustomParams();
                        // These two flags are removed from the parameter map before it is handed
                        // to parsePropertySub for the property listing.
                        formViewCustomParam.remove("isJoinEntity");
                        formViewCustomParam.remove("isQueryEntityType");
                        List<Map<String, String>> propertyList = customQuery.parsePropertySub(mainEntityType,
                                null, formViewCustomParam, null, new ArrayList<>(10));
                        // Finds the listed property whose field_id equals the property key and
                        // takes its field_name as the display name.
                        List<Map<String, String>> propInfo = propertyList.stream().filter(it ->
                                it.get("field_id").equals(propKey)).collect(Collectors.toList());
                        if (propInfo.size() > 0) {
                            localeValue = propInfo.get(0).get("field_name");
                        }
                    }

                    // When no name was found, the raw property key is shown instead.
                    localeValue = HRStringUtils.isEmpty(localeValue) ? propKey : localeValue;
                    // For example, entity "E", property "p" and app "A" give the key "E#p#A",
                    // which fillData later splits on '#'.
                    String entityCtrlKey = entityType + '#' + propKey + '#' + appId;
                    // If a later record produces the same key, its values overwrite the earlier
                    // entry's fields.
                    Map<String, String> dimEntry = entityCtrlMap.computeIfAbsent(
                            entityCtrlKey, k -> Maps.newHashMapWithExpectedSize(16));
                    dimEntry.put("propname", localeValue);
                    dimEntry.put("propkey", propKey);
                    dimEntry.put("app", appId);
                    dimEntry.put("ismust", isMust ? "1" : "0");
                    dimEntry.put("issyspreset", isSysPreSet ? "1" : "0");
                    dimEntry.put("description", description);
                    dimEntry.put("authrange", authRange);
                    dimEntry.put("crossot", String.join(",", crossOtIds));
                    // The ids are joined with commas, and a property with no structured projects
                    // gets an empty string.
                    dimEntry.put("structproject", String.join(",", structProjectMap.getOrDefault(entityType + ',' + propKey, new ArrayList<>())));
                });
            });
        }
    }

    /**
     * Uses the same filters and key format as doPrepareData, but records only the app id. It reads
     * no names, descriptions or structured projects and makes no remote calls.
     */
    private static void doPrepareDataForJudgement(String currentBuCaFuncId, Long currentDimId,
                                                  DynamicObject[] dims, Map<String, Map<String, String>> entityCtrlMap,
                                                  PermPageCacheUtil permPageCacheUtil) {
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap();

        // 遍历所有的实体类型，构造实体控制的数据
        for (DynamicObject dimObj : dims) {
            String entityType = dimObj.getString("entitytype.id");

            DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
            dimensionColl.forEach(dimensionItem -> {
                long dimensionId = dimensionItem.getLong("dimension.id");
                // 相同维度才处理, 已停用的维度不处理
                if (!currentDimId.equals(dimensionId) || SaveRoleServiceHelper.checkDimDisable(dimensionItem)) {
                    return;
                }

                String propKey = dimensionItem.getString("propkey");

                Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityType);
                // 实体没有分配人力账套业务功能, 实体控制字段没配置, 不处理
                if (CollectionUtils.isEmpty(appBuMap) || HRStringUtils.isEmpty(propKey)) {
                    return;
                }

                // 遍历该实体所有分配的子系统-人力账套业务功能信息
                appBuMap.forEach((appId, buCaFuncId) -> {
                    if (!currentBuCaFuncId.equals(buCaFuncId)) {
                        return;
                    }

                    String entityCtrlKey = entityType + '#' + propKey + '#' + appId;
                    Map<String, String> dimEntry = entityCtrlMap.computeIfAbsent(
                            entityCtrlKey, k -> Maps.newHashMapWithExpectedSize(16));
                    dimEntry.put("app", appId);
                });
            });
        }
    }

    /**
     * 子页面数据回传到父页面
     *
     * @param formView
     */
    public static void returnDataToParent(IFormView formView) {
        Map<String, Object> resultMap = new HashMap<>(16);
        Long currentDimId = (Long) formView.getFormShowParameter().getCustomParam("dimId");
        // rowIndex is unboxed, so the parameter must be set as an Integer.
        int rowIndex = (int) formView.getFormShowParameter().getCustomParam("rowIndex");

        Set<String> roleDimEntityDisableSet = new HashSet<>(16);
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : entryEntity) {
            // 可用
            if (row.getBoolean("enable")) {
                continue;
            }
            // This builds the key in the same app + entity type + property format that
            // fillEntryentity reads back from roleDimRelat.
            roleDimEntityDisableSet.add(row.getString("app")
                    + row.getString("entitytype.id") + row.getString("propkey"));
        }
        // The card stays enabled when at least one row is enabled. For example, 3 rows with 1
        // disabled give true, and 3 of 3 disabled give false. Zero rows also give false, since 0
        // equals 0.
        boolean enableCard = roleDimEntityDisableSet.size() != entryEntity.size();
        // 没有行、全部禁用或全部可用时需要联动
        boolean cascade = !enableCard || roleDimEntityDisableSet.isEmpty();
        resultMap.put("actionId", "1");
        resultMap.put("dimId", currentDimId.toString());
        resultMap.put("resultSet", roleDimEntityDisableSet);
        resultMap.put("rowIndex", rowIndex);
        resultMap.put("enableCard", enableCard);
        resultMap.put("cascade", cascade);
        // Data is handed back to the parent before the sub-page is closed.
        formView.returnDataToParent(resultMap);
        formView.close();
    }

    private static DynamicObject[] getEntityCtrl(Long currentDimId,
                        PermPageCacheUtil permPageCacheUtil, String currentBuCaFuncId, String roleId) {
        // By default, the candidate entities are all entity numbers found in the cached function
        // permission data.
        List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
        Set<String> entityList = funcPermDataList.stream()
                .map(item -> item.get("entityNumber"))
                .collect(Collectors.toSet());
        // 查看状态下按角色维度关联的实体过滤
        String viewStatus = permPageCacheUtil.get("viewStatus");
        // In view mode with a role, the candidates narrow to the entity types stored on that
        // role's record for this dimension and business function. currentBuCaFuncId must parse as
        // a long.
        if (HRStringUtils.equals("1", viewStatus)
                && HRStringUtils.isNotEmpty(roleId)) {
            HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
            DynamicObject roleDimension = roleDimensionHelper.queryOne("entry.entitytype",
                    new QFilter[]{new QFilter("role", "=", roleId)
                            .and("dimension", "=", currentDimId)
                            .and("bucafunc", "=", Long.valueOf(currentBuCaFuncId))});
            if (null != roleDimension) {
                entityList = roleDimension
                        .getDynamicObjectCollection("entry").stream()
                        .map(it -> it.getString("entitytype.id")).collect(Collectors.toSet());
            } else {
                // If the role has no dimension record, the role's own function permission data
                // supplies the entity list.
                List<Map<String, String>> roleFuncPermDataList = permPageCacheUtil.getRoleFuncPermDataList();
                entityList = roleFuncPermDataList.stream()
                        .map(item -> item.get("entityNumber"))
                        .collect(Collectors.toSet());
            }
        }

        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Selects records whose entity type is a candidate and that have an entry for the current
        // dimension. doPrepareData still checks each entry's dimension id itself.
        QFilter[] filters = new QFilter[]{new QFilter("entitytype", "in", entityList),
                                          new QFilter("entryentity.dimension", "=", currentDimId)};
        return entityCtrlHelper.query(
                "bizapp,entitytype,entryentity.propkey,entryentity.dimension,entryentity.ismust,entryentity.issyspreset," +
                        "entryentity.authrange,entryentity.crossot,entryentity.crossot.fbasedataid,description",
                filters, "bizapp desc");
    }

    /**
     * 准备实体控制数据
     *
     * @param formView
     * @param currentBuCaFuncId
     * @param currentDimId
     * @param entityCtrlMap
     * @param permPageCacheUtil
     */
    public static void prepareData(IFormView formView, String currentBuCaFuncId,
                                   Long currentDimId, Map<String, Map<String, String>> entityCtrlMap,
                                   PermPageCacheUtil permPageCacheUtil) {
        // roleId may be absent, and then getEntityCtrl does not narrow the entity list by role.
        String roleId = formView.getFormShowParameter().getCustomParam("roleId");
        DynamicObject[] items = getEntityCtrl(currentDimId, permPageCacheUtil, currentBuCaFuncId, roleId);
        // When there are no matching records, the caller's map is left unchanged.
        if (items == null || items.length == 0) {
            return;
        }
        doPrepareData(formView, currentBuCaFuncId, currentDimId, items, entityCtrlMap, permPageCacheUtil);
    }

    /**
     * 准备实体控制数据, 只收集app信息
     *
     * @param currentBuCaFuncId
     * @param currentDimId
     * @param entityCtrlMap
     * @param permPageCacheUtil
     */
    public static void prepareDataForJudgement(String currentBuCaFuncId,
                                   Long currentDimId, Map<String, Map<String, String>> entityCtrlMap,
                                   PermPageCacheUtil permPageCacheUtil) {
        // A null role id means the view-mode role narrowing in getEntityCtrl never applies on this
        // path.
        DynamicObject[] items = getEntityCtrl(currentDimId, permPageCacheUtil, currentBuCaFuncId, null);
        if (items == null || items.length == 0) {
            return;
        }
        doPrepareDataForJudgement(currentBuCaFuncId, currentDimId, items, entityCtrlMap, permPageCacheUtil);
    }
}
