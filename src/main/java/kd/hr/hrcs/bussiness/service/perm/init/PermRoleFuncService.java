/*
 * Gathers the lookup data for permission initialization. This covers apps under each HR cloud,
 * each app's entities from the function permission tree, the function permission items per entity,
 * and related permission items implied by relation rules. It also covers entity control dimensions
 * and enabled data dimensions in display order. getEntityGroup returns an app-to-entity-number
 * map, which is the input getRemoveRelItemMap takes. The two relation methods return maps keyed by
 * "appId#entityId" strings. No state is kept: each call builds its own helpers and queries afresh.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermTreeService;

public class PermRoleFuncService {

    /**
     * 获取各应用下的实体
     *
     * @param hrAppIdList 应用标识
     * @return key:业务应用id;value:实体类型标识集合
     */
    public Map<String, List<String>> getEntityGroup(Set<String> hrAppIdList) {
        // 求出每个应用下的实体(已分类好)
        HRPermTreeService hrPermTreeService = new HRPermTreeService();
        // Each tree row pairs an app id (burf_appid) with an entity number (entd_num). The same
        // pair can appear on several rows, so entities are deduplicated per app below.
        DataSet allFuncPermTreeByText = hrPermTreeService.getAllFuncPermTree();
        // A linked map keeps apps in the order they are first met in the tree.
        Map<String, List<String>> entityGroup = Maps.newLinkedHashMapWithExpectedSize(16);
        while (allFuncPermTreeByText.hasNext()) {
            Row next = allFuncPermTreeByText.next();
            String appId = next.getString("burf_appid");
            String entityNum = next.getString("entd_num");
            // For an unseen app, getOrDefault supplies a new list and put stores it. For a known
            // app, put stores the same list again. contains keeps each entity number once per app.
            List<String> entityIdList = entityGroup.getOrDefault(appId, Lists.newArrayListWithExpectedSize(128));
            if (!entityIdList.contains(entityNum)) {
                entityIdList.add(entityNum);
            }
            entityGroup.put(appId, entityIdList);
        }

        // 过滤权限范围外的应用下的实体
        entityGroup.entrySet().removeIf(entry -> !hrAppIdList.contains(entry.getKey()));

        // 禁用指定实体
        removeForbid(entityGroup);

        return entityGroup;
    }

    /**
     * 获取业务应用
     *
     * @return key:业务应用id;value:业务应用对象
     */
    public Map<String, DynamicObject> getHRAppMap() {
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper("hrcs_hrcloud");
        // Cloud ids are read ordered by index, and their apps are fetched in one call. The
        // returned map is built by Collectors.toMap, which guarantees no ordering. It throws
        // IllegalStateException if two app objects share an id.
        DynamicObjectCollection cloudResults = cloudHelper.queryOriginalCollection("id,number,index", new QFilter[]{}, "index");
        List<String> cloudIdList = cloudResults.stream().map(cl -> cl.getString("id")).collect(Collectors.toList());
        List<DynamicObject> appDynByCloudIds = HRAppServiceHelper.getAPPDynByCloudIds(cloudIdList);
        return appDynByCloudIds.stream().collect(Collectors.toMap(dyn -> dyn.getString("id"), dyn -> dyn));
    }

    /**
     * 获取功能权限项集合
     *
     * @param entityNumSet 应用实体类型集合
     * @return key:应用实体类型;value:功能权限项
     */
    public Map<String, List<DynamicObject>> getHRFuncItemGroup(Set<String> entityNumSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
        // Items arrive sorted by seq and keep that order within each entity's list. Items whose
        // permission item name is empty are skipped.
        DynamicObject[] items = serviceHelper.queryOriginalArray("id,permitem.number,permitem.name,entitytype,permitem.id,entitytypeid",
                new QFilter[]{new QFilter("entitytype", "in", entityNumSet)}, "seq");
        // A linked map keeps entities in the order first met in the seq-sorted result.
        Map<String, List<DynamicObject>> itemGroup = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject item : items) {
            String itemName = item.getString("permitem.name");
            if (HRStringUtils.isEmpty(itemName)) {
                continue;
            }
            String entityNum = item.getString("entitytype");
            List<DynamicObject> itemList = itemGroup.getOrDefault(entityNum, Lists.newArrayListWithExpectedSize(128));
            itemList.add(item);
            itemGroup.put(entityNum, itemList);
        }
        return itemGroup;
    }

    /**
     * For every appId#entityId pair named in relation rules on the given apps and entities,
     * collects the permission item numbers those rules list. Pairs that have an assigned custom
     * configuration are skipped. The entity numbers of all apps are pooled into one set for the
     * query filter.
     */
    public Map<String, List<String>> getRemoveRelItemMap(Map<String, List<String>> entityGroup) {
        Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(entityGroup.size());
        entityGroup.forEach((key, value) -> entityNumSet.addAll(value));
        // 查询自定义权限项
        HRBaseServiceHelper cfgServiceHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        // All assigned custom configurations are loaded, whatever their app or entity. Their keys
        // serve only to skip pairs below.
        DynamicObject[] results = cfgServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("isassign", "=", "1")});
        Map<String, List<String>> diyItemMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject result : results) {
            String appId = result.getString("app.id");
            String entityId = result.getString("entitytype.id");
            String itemNum = result.getString("permitem.number");
            String key = appId + "#" + entityId;
            List<String> itemList = diyItemMap.getOrDefault(key, Lists.newArrayListWithExpectedSize(results.length));
            itemList.add(itemNum);
            diyItemMap.put(key, itemList);
        }
        // 查询应用规则权限项
        HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        // Every entry row of each returned rule is walked below, without rechecking its app or
        // entity against the inputs.
        DynamicObject[] relResults = relServiceHelper.loadDynamicObjectArray(
                new QFilter[]{
                        new QFilter("entryentity.app", "in", entityGroup.keySet()),
                        new QFilter("entryentity.entitytypeid", "in", entityNumSet)
                }
        );
        Map<String, List<String>> removeItemMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject relResult : relResults) {
            DynamicObjectCollection dynamicObjectCollection = relResult.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String appId = dynamicObject.getString("app.id");
                String entityId = dynamicObject.getString("entitytypeid.id");
                String itemNumStr = dynamicObject.getString("permitemid");
                String key = appId + "#" + entityId;
                List<String> itemList = diyItemMap.get(key);
                // A pair with custom configuration contributes nothing, even when relation rules
                // list items for it.
                if (itemList != null) {
                    continue;
                }
                // permitemid holds comma-separated item numbers. For example, "a,b" under key
                // "1#2" appends a and b to that key's list. Duplicates across rules are kept.
                String[] split = itemNumStr.split(",");
                for (String itemNum : split) {
                    List<String> removeItemList = removeItemMap.getOrDefault(key, Lists.newArrayListWithExpectedSize(results.length));
                    removeItemList.add(itemNum);
                    removeItemMap.put(key, removeItemList);
                }
            }
        }
        return removeItemMap;
    }

    /**
     * Takes appId#entityId keys mapped to selected main permission items. Returns, per
     * appId#entityId pair, the related item numbers from relation rules whose main item is
     * selected. As in getRemoveRelItemMap, pairs with an assigned custom configuration are
     * skipped.
     */
    public Map<String, List<String>> getRelItemMap(Map<String, List<String>> entityPermItemGroup) {
        // 构建条件
        Set<String> appIdSet = Sets.newHashSetWithExpectedSize(entityPermItemGroup.size());
        Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(entityPermItemGroup.size());
        for (Map.Entry<String, List<String>> entry : entityPermItemGroup.entrySet()) {
            // Each key must contain '#', or split[1] throws ArrayIndexOutOfBoundsException. The
            // app and entity sets are built independently, so the query can return rules for pairs
            // not in the input; those are filtered out below.
            String[] split = entry.getKey().split("#");
            appIdSet.add(split[0]);
            entityNumSet.add(split[1]);
        }

        // 查询自定义权限项
        HRBaseServiceHelper cfgServiceHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        // These are the same assigned custom configurations as in getRemoveRelItemMap. They are
        // used only to skip pairs.
        DynamicObject[] results = cfgServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("isassign", "=", "1")});
        Map<String, List<String>> diyItemMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject result : results) {
            String appId = result.getString("app.id");
            String entityId = result.getString("entitytype.id");
            String itemNum = result.getString("permitem.number");
            String key = appId + "#" + entityId;
            List<String> itemList = diyItemMap.getOrDefault(key, Lists.newArrayListWithExpectedSize(results.length));
            itemList.add(itemNum);
            diyItemMap.put(key, itemList);
        }

        HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        DynamicObject[] relResults = relServiceHelper.loadDynamicObjectArray(
                new QFilter[]{
                        new QFilter("bizapp", "in", appIdSet),
                        new QFilter("entitytype.id", "in", entityNumSet)
                }
        );

        Map<String, List<String>> removeItemMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject relResult : relResults) {
            String appMainId = relResult.getString("bizapp.id");
            String entityMainId = relResult.getString("entitytype.id");
            String mainPermItem = relResult.getString("mainpermitem");
            // The key is rebuilt from the rule header. A rule is skipped when its pair is not in
            // the input or its main item is not selected. For example, input {"1#2": [view]} keeps
            // only rules on app 1, entity 2 whose mainpermitem is view.
            List<String> mainPermItemList = entityPermItemGroup.get(appMainId + "#" + entityMainId);
            if (mainPermItemList == null) {
                continue;
            }
            if (!mainPermItemList.contains(mainPermItem)) {
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection = relResult.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String appId = dynamicObject.getString("app.id");
                String entityId = dynamicObject.getString("entitytypeid.id");
                String itemNumStr = dynamicObject.getString("permitemid");
                String key = appId + "#" + entityId;
                List<String> itemList = diyItemMap.get(key);
                if (itemList != null) {
                    continue;
                }
                // The split is the same as in getRemoveRelItemMap. Items from several matching
                // rules accumulate under one key, duplicates included.
                String[] split = itemNumStr.split(",");
                for (String itemNum : split) {
                    List<String> removeItemList = removeItemMap.getOrDefault(key, Lists.newArrayListWithExpectedSize(results.length));
                    removeItemList.add(itemNum);
                    removeItemMap.put(key, removeItemList);
                }
            }
        }
        return removeItemMap;
    }

    /**
     * Maps each entity type id to its control record, which carries the required dimensions. If
     * two records share an entity type, the later one in the result wins.
     */
    public Map<String, DynamicObject> getDimMap(Set<String> entityNumSet) {
        HRBaseServiceHelper dimServiceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] dimResults = dimServiceHelper.query("id,entryentity.dimension,entryentity.ismust,entitytype",
                new QFilter[]{new QFilter("entitytype", "in", entityNumSet)});
        Map<String, DynamicObject> dimMap = Maps.newHashMapWithExpectedSize(dimResults.length);
        for (DynamicObject dimResult : dimResults) {
            dimMap.put(dimResult.getString("entitytype.id"), dimResult);
        }
        return dimMap;
    }

    /**
     * 获取数据维度
     *
     * @param dimNumberSet 维度标识集合，为null时返回全部启用维度
     * @return 维度集合
     */
    public List<DynamicObject> getDimList(Set<String> dimNumberSet) {
        // 1.过滤：只取启用的维度，指定维度标识集合时只取集合内的维度
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        QFilter qFilter = new QFilter("enable", "=", "1");
        if (null != dimNumberSet) {
            qFilter.and(new QFilter("number", "in", dimNumberSet));
        }
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});

        // 2.排序：先按“数据来源：组织团队、基础资料、HRBU、枚举”，再按“预置>自定义>按创建时间升序”
        List<String> typeListWithSort = Lists.newArrayList("orgteam", "basedata", "hrbu", "enum");
        // The TreeMap orders data sources by their position in typeListWithSort, and unknown
        // sources rank 999. The comparator returns 0 between two unknown sources, so all of them
        // share one bucket, kept under the first such key met, and that bucket sorts last.
        Map<String, List<DynamicObject>> dimGroup = Maps.newTreeMap((k1, k2) -> {
            int index1 = typeListWithSort.indexOf(k1);
            int index2 = typeListWithSort.indexOf(k2);
            index1 = (index1 == -1) ? 999 : index1;
            index2 = (index2 == -1) ? 999 : index2;
            return index1 - index2;
        });

        for (DynamicObject result : results) {
            String type = result.getString("datasource");
            List<DynamicObject> dimList = dimGroup.getOrDefault(type, Lists.newArrayListWithExpectedSize(results.length));
            dimList.add(result);
            dimGroup.put(type, dimList);
        }

        List<DynamicObject> dimList = Lists.newArrayListWithExpectedSize(results.length);
        for (Map.Entry<String, List<DynamicObject>> entry : dimGroup.entrySet()) {
            // Within a data source, preset dimensions come before custom ones. Each group is then
            // ordered by ascending createtime, so createtime must be set on every dimension.
            entry.getValue().sort((x1, x2) -> {
                boolean x1Sys = x1.getBoolean("issyspreset");
                boolean x2Sys = x2.getBoolean("issyspreset");
                Date createTime1 = x1.getDate("createtime");
                Date createTime2 = x2.getDate("createtime");
                if (x1Sys == x2Sys) {
                    return createTime1.compareTo(createTime2);
                }
                if (x1Sys) {
                    return -1;
                }
                return 1;
            });
            // Buckets are appended in TreeMap order. For example, a preset enum dimension comes
            // after every orgteam dimension, even a custom one.
            dimList.addAll(entry.getValue());
        }
        return dimList;
    }

    /**
     * Loads every forbid record, and for type "3" only, removes that record's entity number from
     * its app's list in place. An app whose list ends up empty is removed from the map. Records of
     * other types, or for apps not in the map, change nothing.
     */
    private void removeForbid(Map<String, List<String>> entityGroup) {
        HRBaseServiceHelper forBidServiceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        DynamicObject[] forBidResults = forBidServiceHelper.loadDynamicObjectArray(new QFilter[]{});
        for (DynamicObject forBidResult : forBidResults) {
            String forbidType = forBidResult.getString("forbidtype");
            String entityNum = forBidResult.getString("entitytypeid.number");
            String appId = forBidResult.getString("app.id");
            if (!"3".equals(forbidType)) {
                continue;
            }
            List<String> entityNumList = entityGroup.get(appId);
            if (entityNumList == null) {
                continue;
            }
            // Every occurrence of the forbidden number is removed, using a string equality helper.
            entityNumList.removeIf(s -> HRStringUtils.equals(entityNum, s));
            if (entityNumList.isEmpty()) {
                entityGroup.remove(appId);
            }
        }
    }
}
