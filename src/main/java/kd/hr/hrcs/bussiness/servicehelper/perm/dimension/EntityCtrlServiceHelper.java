/*
 * Static helpers behind the HR permission pages for entities: they read field lists, permission
 * items, related apps, blocked entities and apps, and the roles tied to a data dimension, and they
 * remove a dimension mapping from role and user data. Field lists come either from a configured
 * control table or from parsed entity metadata, and checkModelType picks the path. Rows in
 * hrcs_entityforbid, read by queryEntityForBidInfo, feed buildFilterForF7 and getHRApps. The app
 * lists returned by setAppComboForPerm and getEntityRelatedApps are mapped to master app IDs.
 * getDimRelRoles and showDelTip gather and show the roles a deletion touches, and deleteRoleRange
 * deletes in its own transaction, from role dimension to dimension group to user dimension group.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;

public class EntityCtrlServiceHelper {

    private static final Log LOG = LogFactory.getLog(EntityCtrlServiceHelper.class);

    /**
     * Returns field key to display name for the entity and never returns null: it is empty when
     * dynamic-form or report entities have no control row, or when metadata parsing throws
     * KDException.
     */
    public static Map<String, String> getEntityFieldMap(DynamicObject entity) {
        // The entity number is both the entitytype filter value for the control table and the key
        // for the metadata cache lookup.
        String entityNum = entity.getString("number");
        // 动态表单或页面报表：取配置的字段
        if (checkModelType(entity)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
            // queryOne reads a single control row, so all fields come from that row's entryentity
            // rows.
            DynamicObject ctrl = serviceHelper.queryOne("entryentity.propkey," +
                            "entryentity.propname", new QFilter[]{new QFilter("entitytype", "=", entityNum)});
            if (null == ctrl) {
                return new HashMap<>(16);
            } else {
                DynamicObjectCollection collection = ctrl.getDynamicObjectCollection("entryentity");
                // Collectors.toMap needs propkey to be unique across the entry rows; a repeated
                // key throws IllegalStateException instead of overwriting.
                return collection.stream().collect(Collectors.toMap(row -> row.getString("propkey"),
                        row -> row.getString("propname")));
            }
        } else {
            // 其他模型：解析实体元数据的属性
            ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
            try {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                // Each returned map carries the keys "field_id" and "field_name", which the next
                // lines flatten into one map.
                List<Map<String, String>> propertyList = customQuery.parsePropertySub(mainEntityType, new ArrayList<>(16),
                        new HashMap<>(16), null, new ArrayList<>(10));
                Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(propertyList.size());
                // HashMap.put lets a later entry with the same field_id overwrite an earlier one,
                // so duplicates do not throw on this path.
                propertyList.forEach(tempMap -> fieldMap.put(tempMap.get("field_id"), tempMap.get("field_name")));
                LOG.info("EntityCtrlServiceHelper,getEntityFieldMap result is {} ",fieldMap.toString());
                return fieldMap;
            } catch (KDException exception) {
                LOG.error("kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper.getEntityFieldMap error :{}", exception.getMessage());
                return new HashMap<>(16);
            }
        }
    }

    /**
     * Looks up the bos_entityobject row whose id equals the given number, reads only modeltype,
     * and hands the row to the overload below.
     */
    public static boolean checkModelType(String entityNumber) {
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObject entityType = entityHelper.queryOriginalOne("modeltype", new QFilter("id", "=", entityNumber));
        return checkModelType(entityType);
    }

    /**
     * Returns true only for the two model types named below; for example "BillFormModel" gives
     * false, so getEntityFieldMap takes the metadata path.
     */
    public static boolean checkModelType(DynamicObject entityType) {
        String modelType = entityType.getString("modeltype");
        // 只认 DynamicFormModel 和 ReportFormModel 两种模型
        return HRStringUtils.equals(modelType, "DynamicFormModel") || HRStringUtils.equals(modelType, "ReportFormModel");
    }

    /**
     * Builds a DataSet of the roles bound to a dimension by joining hrcs_roledimension to
     * hrcs_role and then to perm_role; each result row carries rolegrp, property and
     * isintersection plus the perm_role id, number, name, roletype, group and enable.
     */
    public static DataSet getRoles(long dimensionId) {
        String algoKeyPrefix = EntityCtrlServiceHelper.class.getClass().getName() + ".getRoles.";
        HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
        QFilter filter = new QFilter("dimension", "=", dimensionId);
        DataSet rows = roleDimensionHelper.queryDataSet(algoKeyPrefix, "role.id", new QFilter[]{filter});
        // The loop walks a copy, so rows itself is not consumed and can still be joined below.
        Iterator<Row> iterator = rows.copy().iterator();
        // A set drops role IDs that occur in more than one role-dimension row, so the IN filters
        // stay short.
        Set<String> roleIds = new HashSet<>();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            roleIds.add(next.getString("role.id"));
        }
        HRBaseServiceHelper hrcsRoleRoleHelper = new HRBaseServiceHelper("hrcs_role");
        QFilter hrRoleFilter = new QFilter("id", "in", roleIds);
        DataSet hrRoleRows = hrcsRoleRoleHelper.queryDataSet(algoKeyPrefix, "id,rolegrp,property,isintersection",
                new QFilter[]{hrRoleFilter});
        // Inner join: role-dimension rows with no matching hrcs_role record drop out. The left
        // side keeps only role.id for the next join.
        DataSet roleRelRows = rows.join(hrRoleRows).on("role.id", "id").select(new String[]{"role.id"},
                new String[]{"rolegrp", "property", "isintersection"}).finish();
        HRBaseServiceHelper permRoleHelper = new HRBaseServiceHelper("perm_role");
        QFilter permRoleFilter = new QFilter("id", "in", roleIds);
        DataSet permRoleRows = permRoleHelper.queryDataSet(algoKeyPrefix, "id,number,name," +
                "roletype,group,enable", new QFilter[]{permRoleFilter});
        // The second join keys role.id against perm_role.id and keeps only the perm_role id, so a
        // role missing from either table is not returned.
        return roleRelRows.join(permRoleRows).on("role.id", "id").select(
                new String[]{"rolegrp", "property", "isintersection"},
                new String[]{"id", "number", "name", "roletype", "group", "enable"}).finish();
    }

    public static Map<String, String> queryEntityPermItems(DynamicObject entity) {
        // Delegates with the entity's number field.
        return queryEntityPermItems(entity.getString("number"));
    }

    /**
     * Maps the number of each permission item configured in perm_functionperm for the entity to
     * its name. Rows without a permitem are skipped, and items with the same number collapse into
     * one entry.
     */
    public static Map<String, String> queryEntityPermItems(String entityNum) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
        QFilter filter = new QFilter("entitytype.number", "=", entityNum);
        DynamicObject[] dys = serviceHelper.query("permitem", new QFilter[]{filter});
        Map<String, String> res = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            DynamicObject permItem = dy.getDynamicObject("permitem");
            if (permItem != null) {
                res.put(permItem.getString("number"), permItem.getString("name"));
            }
        }
        return res;
    }

    /**
     * Builds the app drop-down for an entity: its own app first, then each other app linked
     * through perm_bizobjapp. An app is skipped when it is blocked outright or blocks this entity,
     * and item values are master app IDs.
     */
    public static List<ComboItem> setAppComboForPerm(DynamicObject entityType,
                                                     Map<String, List<String>> forBidAppEntity,
                                                     Set<String> forBidApps) {
        DynamicObject bizApp = entityType.getDynamicObject("bizappid");
        String bizAppId = bizApp.getString("id");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_bizobjapp");
        String entityTypeId = entityType.getString("id");
        QFilter filter = new QFilter("bizobj", "=", entityTypeId);
        DynamicObject[] bizObjApps = serviceHelper.query("bizapp", new QFilter[]{filter});
        // Capacity is the number of linked apps plus one for the entity's own app.
        List<ComboItem> data = new ArrayList<>(bizObjApps.length + 1);
        // Example: own app A with forBidAppEntity {A: [entity id]} leaves A out, while A in
        // forBidApps leaves it out whatever the map holds.
        if (!forBidApps.contains(bizAppId) && (forBidAppEntity.get(bizAppId) == null || !forBidAppEntity.get(bizAppId).contains(entityTypeId))) {
            data.add(new ComboItem(new LocaleString(bizApp.getString("name")), getOriginAppId(bizAppId)));
        }
        for (DynamicObject bizObjApp : bizObjApps) {
            DynamicObject app = bizObjApp.getDynamicObject("bizapp");
            String appId = app.getString("id");
            // Skipping bizAppId keeps the own app from appearing twice when perm_bizobjapp also
            // links it.
            if (!forBidApps.contains(appId) && !bizAppId.equals(appId) && (forBidAppEntity.get(appId) == null || !forBidAppEntity.get(appId).contains(entityTypeId))) {
                // getOriginAppId runs one query per added item.
                data.add(new ComboItem(new LocaleString(app.getString("name")), getOriginAppId(appId)));
            }
        }
        return data;
    }

    /**
     * Loads the bos_devportal_bizapp row by ID and returns its masterid when that is non-empty,
     * otherwise the ID it was given.
     */
    private static String getOriginAppId(String extAppId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject dynamicObject = serviceHelper.queryOne("id,masterid", extAppId);
        return HRStringUtils.isNotEmpty(dynamicObject.getString("masterid")) ? dynamicObject.getString("masterid") : extAppId;
    }

    /**
     * Collects the entity's own app and every app linked to it in perm_bizobjapp, then maps them
     * to master app IDs.
     */
    public static Set<String> getEntityRelatedApps(DynamicObject entityType) {
        DynamicObject bizApp = entityType.getDynamicObject("bizappid");
        String bizAppId = bizApp.getString("id");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_bizobjapp");
        QFilter filter = new QFilter("bizobj", "=", entityType.getString("id"));
        // The own app is kept out of the query because it is added directly below.
        QFilter qFilter = filter.and(new QFilter("bizapp", "not in", bizAppId));
        DynamicObject[] bizObjApps = serviceHelper.query("bizapp", new QFilter[]{qFilter});
        Set<String> ret = new HashSet<>(16);
        ret.add(bizAppId);
        for (DynamicObject bizObjApp : bizObjApps) {
            DynamicObject app = bizObjApp.getDynamicObject("bizapp");
            ret.add(app.getString("id"));
        }
        // Only IDs found in bos_devportal_bizapp reach the result, and apps that share a master
        // merge into one entry.
        return getOriginAppIds(ret);
    }

    /**
     * Example: apps X (masterid M) and Y (no masterid) give {M, Y}; a second app whose masterid is
     * also M adds nothing more.
     */
    private static Set<String> getOriginAppIds(Set<String> appIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject[] dynamicObjects = serviceHelper.query("id,masterid", new QFilter[]{new QFilter("id", "in", appIds)});
        Set<String> originAppIds = new HashSet<>(dynamicObjects.length);
        for (DynamicObject app : dynamicObjects) {
            String id = app.getString("id");
            String masterId = app.getString("masterid");
            if (HRStringUtils.isNotEmpty(masterId)) {
                originAppIds.add(masterId);
            } else {
                originAppIds.add(id);
            }
        }
        return originAppIds;
    }

    /**
     * 构建过滤实体的条件：在HR的应用上 && 非模板 && 不在屏蔽的实体中
     * @param filterForBidApp true:排除屏蔽的应用,false:不排除屏蔽的应用
     * @return 过滤条件
     */
    public static QFilter buildFilterForF7(boolean filterForBidApp) {
        // 屏蔽的实体
        Set<String> entities = new HashSet<>(16);
        // Passing null for the app and app-entity collections makes only type "1" rows (blocked
        // entities) get collected.
        EntityCtrlServiceHelper.queryEntityForBidInfo(entities, null, null);
        // 在HR的应用上 && 非模板
        return new QFilter("bizappid.id", "in", getHRApps(filterForBidApp)).and("istemplate", "=", "0").and("number", "not in", entities);
    }

    /**
     * Returns the IDs of every app under an HR cloud; when the flag is true, apps blocked as a
     * whole (type "2" rows) are removed.
     */
    public static Set<String> getHRApps(boolean filterForBidApp) {
        // 所有HR云
        Set<String> allHRCloudId = HRCloudServiceHelper.getAllHRCloudId();
        // HR云的应用
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        QFilter filter = new QFilter("bizcloud.id", "in", allHRCloudId);
        DynamicObject[] apps = appHelper.query("id", new QFilter[]{filter});
        // Collected into a mutable set so removeAll can act on it below.
        Set<String> appIds = Arrays.stream(apps).map(it -> it.getString("id")).collect(Collectors.toSet());
        if (filterForBidApp) {
            Set<String> forBidAppIds = new HashSet<>(16);
            queryEntityForBidInfo(null, forBidAppIds, null);
            appIds.removeAll(forBidAppIds);
        }
        return appIds;
    }

    /**
     * 查询屏蔽的实体和应用，传入null的集合不收集
     * @param entities 屏蔽的实体编码
     * @param apps 屏蔽的应用ID
     * @param appEntity 应用ID和该应用下屏蔽的实体编码
     */
    public static void queryEntityForBidInfo(Set<String> entities,Set<String> apps,Map<String, List<String>> appEntity) {
        // Reads every row of the block table with no filter on each call; callers choose what to
        // collect by passing null for the collections they do not want.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        DynamicObject[] dys = serviceHelper.queryOriginalArray("id,entitytypeid,app,forbidtype", new QFilter[0]);
        for (DynamicObject dy : dys) {
            String forBidType = dy.getString("forbidtype");
            // 实体
            String entityNum = dy.getString("entitytypeid");
            // app
            String appId = dy.getString("app");
            // forbidtype "1" blocks an entity everywhere, "2" blocks an app, and "3" blocks an
            // entity only inside one app.
            switch (forBidType) {
                case "1":
                    if(entities != null && HRStringUtils.isNotEmpty(entityNum)) {
                        entities.add(entityNum);
                    }
                    break;
                case "2":
                    if(apps != null && HRStringUtils.isNotEmpty(appId)) {
                        apps.add(appId);
                    }
                    break;
                case "3":
                    // Example: rows (appA, e1) and (appA, e2) of type "3" give appA → [e1, e2];
                    // both app and entity must be non-empty.
                    if(appEntity != null && HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(entityNum)) {
                        List<String> entityList = appEntity.computeIfAbsent(appId, k -> new ArrayList<>(16));
                        entityList.add(entityNum);
                    }
                    break;
                // Any other forbidtype value is ignored.
                default:
            }
        }
    }

    /**
     * Adds the entities blocked inside the given app to entities, using a map filled by
     * queryEntityForBidInfo's third argument; an app with no entry adds nothing.
     */
    public static void getAllForBidEntityInApp(Set<String> entities,Map<String, List<String>> appEntity,String appId) {
        if(appEntity.get(appId) != null) {
            entities.addAll(appEntity.get(appId));
        }
    }

    /**
     * 过滤没有功能权限的实体，结果缓存在页面缓存中
     */
    public static QFilter filterNoPermEntity(IFormView view){
        // The entity numbers that have function permissions are cached as JSON in the page cache
        // under "entityNums". The first call on a page queries perm_functionperm, and later calls
        // reuse the cached set for the life of that page.
        String entityNumsStr = view.getPageCache().get("entityNums");
        Set<String> entityNums;
        if (null == entityNumsStr) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
            DynamicObject[] query = serviceHelper.queryOriginalArray("entitytype.number", new QFilter[0]);
            // Blank entity numbers are filtered out and the set removes the repeats that come from
            // several permission rows per entity.
            entityNums = Arrays.stream(query).filter(it -> HRStringUtils.isNotEmpty(it.getString("entitytype.number")))
                    .map(it -> it.getString("entitytype.number"))
                    .collect(Collectors.toSet());
            view.getPageCache().put("entityNums", SerializationUtils.toJsonString(entityNums));
        } else {
            // Deserialised as a raw Set, because the JSON holds only the strings written above.
            entityNums = SerializationUtils.fromJsonString(entityNumsStr, Set.class);
        }
        return new QFilter("number", "in", entityNums);
    }

    /**
     * Wraps each string in single quotes, separates them with commas and encloses the lot in
     * parentheses: ["a","b"] gives ('a','b') and an empty list gives ().
     */
    public static StringBuilder collectionToString(List<String> list) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('(');
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i);
            stringBuilder.append('\'').append(id).append('\'');
            if (i != list.size() - 1) {
                stringBuilder.append(',');
            }
        }
        return stringBuilder.append(')');
    }

    /**
     * The function ID set for this entity wins; without one, the app's function ID is used, and
     * either way it is returned as a string.
     */
    public static String getBuCaFuncFromDB(String entityNumber, String appId, Map<String, Long> allEntitySpecFunc) {
        Long buCaFunc = allEntitySpecFunc.get(entityNumber);
        if (buCaFunc != null) {
            return String.valueOf(buCaFunc);
        } else {
            // 实体没有单独指定时取应用的功能ID
            return String.valueOf(HRBuCaServiceHelper.getAppFuncId(appId));
        }
    }

    /**
     * 获取实体页面所选行影响到的数据维度和所关联的所有角色
     * @param entity 实体元数据
     * @param collection 实体页面frontEnd模型
     * @param selectRows 实体页面frontEnd模型中所选行集合
     * @param dimRoles 数据维度和关联的所有角色
     */
    public static void getDimRelRoles(DynamicObject entity, DynamicObjectCollection collection, int[] selectRows,
                                Map<Long, List<String>> dimRoles) {
        // One helper serves every selected row.
        HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        for (int selectRow : selectRows) {
            // Selected indexes refer to rows of the page model; rows without a dimension are
            // skipped.
            DynamicObject dimension = collection.get(selectRow).getDynamicObject("dimension");
            if (null != dimension) {
                long dimensionId = dimension.getLong("id");
                List<String> roleIds = dimRoles.get(dimensionId);
                // The query runs once per selected row, even when several rows share a dimension.
                Set<String> roles = queryDimRoleIds(entity, dimensionId, roleDimHelper);
                if (roleIds == null) {
                    dimRoles.put(dimensionId, new ArrayList<>(roles));
                } else {
                    // Existing and new role IDs are merged through a set: dimension 7 holding [r1]
                    // plus a query result {r1, r2} stores r1 and r2 once each, in no fixed order.
                    roles.addAll(roleIds);
                    dimRoles.put(dimensionId, new ArrayList<>(roles));
                }
            }
        }
    }

    /**
     * 查询维度所关联的启用的角色
     * @param entity 实体元数据
     * @param dimensionId 数据维度ID
     * @param roleDimHelper 角色数据维度工具
     * @return 与数据维度关联的角色ID
     */
    private static Set<String> queryDimRoleIds(DynamicObject entity, long dimensionId,
                                               HRBaseServiceHelper roleDimHelper) {
        // Only enabled entries for this entity's ID count, so roles whose matching entry is
        // disabled are left out.
        QFilter filter = new QFilter("dimension.id", "=", dimensionId)
                .and("entry.entitytype.id", "=", entity.getString("id"))
                .and("entry.enable", "=", Boolean.TRUE);
        // Only role.id is used from the result.
        DynamicObject[] roleDims = roleDimHelper.query("id,role.id", new QFilter[]{filter});
        return Arrays.stream(roleDims).map(it -> it.getString("role.id")).collect(Collectors.toSet());
    }

    /**
     * 显示删除提示窗
     * @param dimRoles 数据维度和关联的所有角色
     * @param view 显示框所依赖的view
     * @param formPlugin 显示框关闭监听的插件
     */
    public static void showDelTip(Map<Long, List<String>> dimRoles, IFormView view, IFormPlugin formPlugin) {
        // Opens the delete-tip form as a modal carrying dimRoles; closing it calls back formPlugin
        // with action key "delete_confirm".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_entitycrl_del_tip");
        parameter.setCustomParam("dimRoles", dimRoles);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(formPlugin, "delete_confirm"));
        view.showForm(parameter);
    }

    /**
     * Returns the IDs of all perm_role records, without any filter.
     */
    public static Set<String> queryPermRoleIds () {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject[] ids = serviceHelper.query("id", new QFilter[0]);
        return Arrays.stream(ids).map(it -> it.getString("id")).collect(Collectors.toSet());
    }

    /**
     * 删除所选行中分录字段，实体影响范围和功能账号业务数据范围
     * @param roleDimHelper 角色数据维度工具
     * @param dimensionId 功能账号业务数据范围数据维度
     * @param entityNum 实体影响范围实体
     * @param propKey 实体影响范围属性
     * @param buId 属性所对应的功能账号
     * @param view 用来提示信息的view
     * @param args 事件
     * @return true:删除成功，false:删除失败
     */
    public static boolean deleteRoleRange(HRBaseServiceHelper roleDimHelper, long dimensionId, String entityNum,
                                          String propKey, Long buId, IFormView view,
                                          BeforeDoOperationEventArgs args) {
        // requiresNew gives these deletions their own transaction. It is rolled back only through
        // markRollback in the catch block and is closed in finally.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 查询角色 角色数据维度分录 与之关联的 所行记录
            QFilter filter = new QFilter("dimension.id", "=", dimensionId)
                    .and("bucafunc.id", "=", buId)
                    .and("entry.entitytype", "=", entityNum)
                    .and("entry.propkey", "=", propKey);
            // Role-dimension rows are picked by dimension, function account, entity and property
            // together.
            DynamicObject[] roleDims = roleDimHelper.query("id,role.id,entry.entitytype,entry.propkey",
                    new QFilter[]{filter});
            List<String> toDeleteDimGrps = new ArrayList<>(16);
            List<Object> toDeleteRoleDims = new ArrayList<>(16);
            List<DynamicObject> toUpdateRoleDims = new ArrayList<>(16);
            for (DynamicObject roleDim : roleDims) {
                DynamicObjectCollection entry = roleDim.getDynamicObjectCollection("entry");
                // Removes the entry for this entity and property, plus any entry whose entity type
                // is missing.
                entry.removeIf(it -> null == it.getDynamicObject("entitytype") ||
                        (it.getString("entitytype.number").equals(entityNum) && it.get("propkey").equals(propKey)));
                // Rows that still have entries are saved back; empty rows are deleted, and their
                // role IDs drive the cleanup of groups and user groups below.
                if (entry.size() > 0) {
                    toUpdateRoleDims.add(roleDim);
                } else {
                    toDeleteDimGrps.add(roleDim.getString("role.id"));
                    toDeleteRoleDims.add(roleDim.get("id"));
                }
            }
            // 删除角色数据维度，详情删除分录的一行或者删除整行
            roleDimHelper.update(toUpdateRoleDims.toArray(new DynamicObject[0]));
            // Empty role-dimension rows are deleted by ID after the partial rows are updated.
            roleDimHelper.delete(toDeleteRoleDims.toArray());

            // 角色中维度记录如果对应为空,则角色数据维度也删除
            if (toDeleteDimGrps.size() > 0) {
                // Dimension groups of the affected roles lose this dimension's entry, and groups
                // left with no entries are deleted.
                List<Object> toDeleteGrps = new ArrayList<>(16);
                List<DynamicObject> toUpdateGrps = new ArrayList<>(16);
                HRBaseServiceHelper roleDimGrpHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
                QFilter idFilter = new QFilter("role.id", "in", toDeleteDimGrps);
                DynamicObject[] roleDimGrps = roleDimGrpHelper.query("id,entry.dimension", new QFilter[]{idFilter});
                for (DynamicObject roleDimGrp : roleDimGrps) {
                    DynamicObjectCollection entry = roleDimGrp.getDynamicObjectCollection("entry");
                    // Every entry for this dimension is removed, whatever entity or property it
                    // came from.
                    entry.removeIf(it -> it.getLong("dimension.id") == dimensionId);
                    if (entry.size() > 0) {
                        toUpdateGrps.add(roleDimGrp);
                    } else {
                        toDeleteGrps.add(roleDimGrp.get("id"));
                    }
                }
                roleDimGrpHelper.update(toUpdateGrps.toArray(new DynamicObject[0]));
                roleDimGrpHelper.delete(toDeleteGrps.toArray());

                // 功能账号所选角色无界面角色数据维度，则对应的用户无维度，进行同步
                List<Object> toDeleteRows = new ArrayList<>(16);
                // The same trimming is done on user role dimension groups, limited to this
                // function account and the roles whose mapping was removed.
                List<DynamicObject> toUpdateRows = new ArrayList<>(16);
                HRBaseServiceHelper userRoleDimGrpHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
                QFilter dimFilter = new QFilter("entry.dimension", "=", dimensionId)
                        .and("bucafunc.id", "=", buId)
                        .and("userrolerelat.role.id", "in", toDeleteDimGrps);
                DynamicObject[] userRoleDims = userRoleDimGrpHelper.query("id,entry.dimension",
                        new QFilter[]{dimFilter});
                for (DynamicObject userRoleDim : userRoleDims) {
                    DynamicObjectCollection entry = userRoleDim.getDynamicObjectCollection("entry");
                    entry.removeIf(it -> it.getLong("dimension.id") == dimensionId);
                    if (entry.size() > 0) {
                        toUpdateRows.add(userRoleDim);
                    } else {
                        toDeleteRows.add(userRoleDim.get("id"));
                    }
                }
                userRoleDimGrpHelper.update(toUpdateRows.toArray(new DynamicObject[0]));
                userRoleDimGrpHelper.delete(toDeleteRows.toArray());
            }
            // Reaching here means every update and delete ran without throwing.
            return true;
        } catch (Exception e) {
            // Cancelling the event stops the operation that started the deletion; args may be null
            // when no operation drives the call.
            if (args != null) {
                args.setCancel(true);
            }
            LOG.error("删除维度映射失败," + e.getMessage(), e);
            // Marks the transaction so that every update and delete made above in this method is
            // rolled back when the handle closes.
            txHandle.markRollback();
            view.showErrorNotification(ResManager.loadKDString("删除维度映射失败。",
                    "EntityCtrlServiceHelper_01", "hrmp-hrcs-business", new Object[0]));
            return false;
        } finally {
            // Closing in finally ends the new transaction on both the success and the failure
            // path.
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * Maps entity number to tree index for the app's permission tree. It returns null, not an
     * empty map, when the app has no config rows, so callers can tell no config from an empty one.
     */
    public static Map<String, Integer> getPermTreeSeq(String appId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entitytreecfg");
        QFilter filter = new QFilter("appid", "=", appId);
        // The rows are sorted by index, but the HashMap below does not keep that order; the index
        // values carry it.
        DynamicObject[] dys = serviceHelper.queryOriginalArray("number,index", new QFilter[]{filter}, "index asc");
        if (dys.length <= 0) {
            return null;
        } else {
            Map<String, Integer> ret = new HashMap<>(dys.length);
            for (DynamicObject dy : dys) {
                ret.put(dy.getString("number"), dy.getInt("index"));
            }
            return ret;
        }
    }
}
