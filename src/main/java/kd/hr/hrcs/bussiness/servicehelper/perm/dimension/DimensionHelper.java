/*
 * Keeps a role-authorization form's data-permission state in its page cache. That state is a map
 * keyed by business unit function id, and each model in it holds named dimension groups that map
 * dimension numbers to dimension models. Every mutating method reads the map through
 * PermPageCacheUtil, changes it and writes it back with setDataPerm, so a change lasts only after
 * that write-back. loadRoleDimData queries the role's assigned dimensions and caches them.
 * addDimGrp then filters those dimensions, builds a group panel, seeds the group via initDimGrp
 * and opens a group form in it, and cacheDim later stores one dimension's values or no-limit flag.
 * addDimCardEntry shows one card form per business unit function that has dimensions.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.EntityCtrlViewHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度权限控制帮助类
 */
public class DimensionHelper {


    private static final Log LOGGER = LogFactory.getLog(DimensionHelper.class);

    /**
     * 初始化维度组
     *
     * @param formView       角色赋权表单
     * @param groupKey       维度组控件key
     * @param dimNumberList  过滤后的维度集合
     * @param currentHRbuFun 业务单元业务线
     */
    public static void initDimGrp(IFormView formView, String groupKey, List<String> dimNumberList, String currentHRbuFun) {
        // Reads and writes the cache of the form's own page; callers pass the main role form here,
        // not a child form.
        IPageCache pageCache = new PageCache(formView.getPageId(), false);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(pageCache);
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
        // The order of the loaded objects decides each dimension's seq below.
        List<DynamicObject> dimObjList = DynamicControlHelper.loadDimensionData(dimNumberList);
        RoleDataPermModel roleDataPermModel = dataPermMap.get(currentHRbuFun);
        // A missing model is created and put into the map first, so the group built below is part
        // of what is written back.
        if (Objects.isNull(roleDataPermModel)) {
            roleDataPermModel = new RoleDataPermModel();
            dataPermMap.put(currentHRbuFun, roleDataPermModel);
        }
        // currentHRbuFun must be a numeric id string; parseLong throws NumberFormatException
        // otherwise.
        roleDataPermModel.setHrBuCaFunc(Long.parseLong(currentHRbuFun));
        Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
        DimGrpModel dimGrpModel = dimGroupMap.get(groupKey);
        // The group is seeded only when it is not already cached, so a repeated call for an
        // existing group key keeps the dimension models and values already stored under it.
        if (CollectionUtils.isEmpty(dimGroupMap) || Objects.isNull(dimGrpModel)) {
            dimGrpModel = new DimGrpModel();
            TreeMap<String, DimModel> dimMap = new TreeMap<>();
            dimGrpModel.setDimGroup(groupKey);
            dimGrpModel.setDimMap(dimMap);
            // seq keeps the load order while the TreeMap sorts by number: objects loaded as "B",
            // "A" get seq 0 and 1 but iterate as A, B.
            int i = 0;
            for (DynamicObject obj : dimObjList) {
                String dimId = obj.getString("id");
                String number = obj.getString("number");
                DimModel dimModel = new DimModel();
                dimModel.setSeq(i);
                dimModel.setDimNumber(number);
                dimModel.setDimId(dimId);
                // Two objects with the same number leave only the later one, with the later seq.
                dimMap.put(number, dimModel);
                i++;
            }
            dimGroupMap.put(groupKey, dimGrpModel);
        }

        // The group map is set back on the model before the whole map is written to the cache.
        roleDataPermModel.setDimGroupMap(dimGroupMap);
        permPageCacheUtil.setDataPerm(dataPermMap);
    }


    /**
     * 初始化当前角色的数据权限
     *
     * @param formView          角色赋权表单
     * @param roleDataPermModel 当前角色的数据权限模型
     */
    public static void initDataPerm(IFormView formView, Map<String, RoleDataPermModel> roleDataPermModel) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView, false);
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
        // Merges without overwriting: if the cache holds key "1" and the argument holds "1" and
        // "2", only "2" is added and the cached "1" model is kept.
        roleDataPermModel.forEach((k, v) -> {
            RoleDataPermModel model = dataPermMap.get(k);
            if (Objects.isNull(model)) {
                dataPermMap.put(k, v);
            }
        });
        // Written back only after the merge, so the cache sees all added entries at once.
        permPageCacheUtil.setDataPerm(dataPermMap);
    }

    /**
     * 获取当前业务单元业务线
     *
     * @param pageCache 当前页面缓存
     * @return 当前业务单元业务线
     */
    public static String getHrbuFunc(IPageCache pageCache) {
        // Returns null when the page has not stored a current business unit function.
        return pageCache.get("currentHRbuCaFunc");
    }



    /**
     * 缓存修改后的维度权限信息
     *
     * @param formView      角色赋权表单
     * @param dimGroup      当前维度组
     * @param dimensionKey  当前维度组中的维度Id
     * @param dimensionValueMap 指定维度组中的维度模型
     */
    public static void cacheDim(IFormView formView, String currentHRbuFunc, String dimGroup, String dimensionKey, Map<String, Map<String, Object>> dimensionValueMap, Boolean notLimit) {
        // Same as the full overload with no callback, so only the value map and the no-limit flag
        // are applied.
        cacheDim(formView, currentHRbuFunc, dimGroup, dimensionKey, dimensionValueMap, notLimit, null);
    }

    /**
     * 缓存修改后的维度权限信息
     *
     * @param formView          角色赋权表单
     * @param dimGroup          当前维度组
     * @param dimensionId       当前维度组中的维度Id
     * @param dimensionValueMap 指定维度组中的维度模型
     */
    public static void cacheDim(IFormView formView, String currentHRbuFunc, String dimGroup, String dimensionId, Map<String, Map<String, Object>> dimensionValueMap, Boolean notLimit, BiConsumer<DimModel, Map<String, Map<String, Object>>> biConsumer) {
        // With both the value map and notLimit null there is nothing to store, so the call returns
        // before touching the cache.
        boolean emptyAll = Objects.isNull(notLimit) && Objects.isNull(dimensionValueMap);
        // A blank function, group or dimension id also aborts, since each one is a key on the path
        // to the dimension model.
        boolean emptyKey = HRStringUtils.isEmpty(currentHRbuFunc) || HRStringUtils.isEmpty(dimGroup) || HRStringUtils.isEmpty(dimensionId);
        LOGGER.info("Cache dim. CurrentHRbuFunc: {}, dimensionGroup: {}, dimId: {}, dimensionValue: {}, notLimit: {}, valueNull: {}, keyNull: {}.",
                currentHRbuFunc, dimGroup, dimensionId, dimensionValueMap, notLimit, emptyAll, emptyKey);
        if (emptyAll || emptyKey) {
            return;
        }
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
        Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel roleDataPermModel = dataPermMap.get(currentHRbuFunc);
        Map<String, Map<String, Object>> dimInfoMap = pageCacheUtil.getAssignedDimInfo();
        // Precondition: dimensionId must be a key of the assigned dimension info cached by
        // loadRoleDimData; for any other id dimInfo is null and the next line throws.
        Map<String, Object> dimInfo = dimInfoMap.get(dimensionId);
        String dimNumber = (String) dimInfo.get("dimensionNumber");
        LOGGER.info("Got dataPermMap: {}, dimInfo: {}.", dataPermMap, dimInfo);
        DimModel dimModel;
        // No model for this function yet: builds the whole chain of role model, a one-entry group
        // map, a TreeMap keyed by dimension number, and a new DimModel.
        if (Objects.isNull(roleDataPermModel)) {
            roleDataPermModel = new RoleDataPermModel();
            dataPermMap.put(currentHRbuFunc, roleDataPermModel);
            Map<String, DimGrpModel> dimGroupMap = Maps.newHashMapWithExpectedSize(1);
            roleDataPermModel.setDimGroupMap(dimGroupMap);
            DimGrpModel dimGrpModel = new DimGrpModel();
            dimGroupMap.put(dimGroup, dimGrpModel);
            TreeMap<String, DimModel> dimMap = Maps.newTreeMap();
            dimModel = new DimModel();
            dimModel.setDimId(dimensionId);
            dimModel.setDimNumber(dimNumber);
            dimMap.put(dimNumber, dimModel);
            dimGrpModel.setDimMap(dimMap);
        } else {
            // computeIfAbsent adds an empty group under this key when it is missing, so a first
            // write to a new group still lands in the cached map.
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            DimGrpModel dimGrpModel = dimGroupMap.computeIfAbsent(dimGroup, key -> new DimGrpModel());
            // A group without a dim map gets a fresh TreeMap, which is attached to the group only
            // when a new DimModel is added below.
            TreeMap<String, DimModel> dimModelMap = Optional.ofNullable(dimGrpModel.getDimMap()).orElseGet(() -> new TreeMap<>());
            // Models are looked up by dimension number, not id, matching how initDimGrp keys them.
            dimModel = dimModelMap.get(dimInfo.get("dimensionNumber"));
            if (dimModel == null) {
                dimModel = new DimModel();
                dimModel.setDimId(dimensionId);
                dimModel.setDimNumber(dimNumber);
                dimModelMap.put(dimNumber, dimModel);
                dimGrpModel.setDimMap(dimModelMap);
            }
        }
        // Fills in the number for a cached model that has none.
        if (HRStringUtils.isEmpty(dimModel.getDimNumber())) {
            dimModel.setDimNumber(dimNumber);
        }
        // The callback runs before the values are replaced, so it sees the model's old values
        // alongside the incoming map.
        if (null != biConsumer) {
            biConsumer.accept(dimModel, dimensionValueMap);
        }
        // A null map leaves the stored values as they are, so a call that only changes notLimit
        // keeps them.
        if (Objects.nonNull(dimensionValueMap)) {
            dimModel.setDimValues(dimensionValueMap);
        }
        // notLimit true stores "1" and clears the values even if a map was just set; for example
        // notLimit=true with map {a} ends with limit "1" and null values. false stores "0" and
        // keeps them.
        if (Objects.nonNull(notLimit)) {
            dimModel.setLimit(notLimit ? "1" : "0");
            if(notLimit){
                dimModel.setDimValues(null);
            }
        }
        // The stored id is taken from the cached dimension info instead of the argument.
        dimModel.setDimId((String) dimInfo.get("dimId"));
        pageCacheUtil.setDataPerm(dataPermMap);
    }




    /**
     * 删除指定的维度组, 仅在界面操作, 不回写后台!
     *
     * @param formView 角色赋权主页面
     */
    public static void deleteDimGrp(IFormView formView) {
        // Runs on the group form; its custom parameters name the main page, the group key and the
        // business unit function.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String mainPageId = formShowParameter.getCustomParam("mainPageId");
        IFormView mainFormView = formView.getView(mainPageId);
        // The permission cache belongs to the main role form, so the main view is looked up by its
        // page id.
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(mainFormView, false);
        String dimensionGroup = formShowParameter.getCustomParam("dimensionGroup");
        String currentHRbuFunc = formShowParameter.getCustomParam("currentHRbuCaFunc");
        Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
        // A cached model for the function must exist or this throws; removing a group key that is
        // not present changes nothing.
        dataPermMap.get(currentHRbuFunc)
                .getDimGroupMap().remove(dimensionGroup);
        pageCacheUtil.setDataPerm(dataPermMap);
    }

    /**
     * 添加一个维度组
     *
     * @param formView    主表单
     * @param panelKey    维度组面板
     */
    public static void addDimGrp(IFormView formView, String panelKey) {
        // Generates a fresh control id so each added group gets its own panel key.
        String groupPanelKey = DynamicControlHelper.genControlId("group");
        addDimGrp(formView, panelKey, groupPanelKey);
    }

    /**
     * 添加一个维度组
     *
     * @param formView    主表单
     * @param panelKey 维度组面板
     */
    public static void addDimGrp(IFormView formView, String panelKey, String groupPanelKey) {

        // Here the main view is the parent view; mainPageId is only logged and passed on to the
        // group form.
        String mainPageId = formView.getFormShowParameter().getCustomParam("mainPageId");
        String currentHRbuFunc = formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        IFormView mainFormView = formView.getParentView();
        LOGGER.info("Got main page id: {}, main form view id: {}, currentHRbuFunc: {}.",
                mainPageId, mainFormView.getPageId(), currentHRbuFunc);

        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainFormView, false);
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
        // Makes sure a model exists for the function so its disable map can be read.
        RoleDataPermModel roleDataPermModel = dataPermMap.computeIfAbsent(currentHRbuFunc, key -> new RoleDataPermModel());

        // Maps a dimension id to the set of entity keys disabled for it.
        Map<String, Set<String>> roleDimRelatMap = roleDataPermModel.getRoleDimRelatDisableMap();
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        Map<String, Map<String, Object>> dimMap = assignedHrBuCaDim.get(currentHRbuFunc);
        // When the function has no assigned dimensions, the advconap1 control is hidden and no
        // panel is built.
        if (dimMap == null || CollectionUtils.isEmpty(dimMap.values())) {
            formView.setVisible(Boolean.FALSE, "advconap1");
            LOGGER.info("there is no available dimension.");
            return;
        }
        LOGGER.info("Got assignedHrBuCaDim: {}, dimMap: {}.", assignedHrBuCaDim, dimMap);
        // The pair holds the ids and the numbers of the dimensions that still have at least one
        // enabled entity.
        Pair<Set<String>, List<String>> pair = getDimResult(dimMap, roleDimRelatMap, currentHRbuFunc, permPageCacheUtil);
        Set<String> dimIds = pair.getKey();
        List<String> dimNumberList = pair.getValue();
        // 维度缓存补充
        permPageCacheUtil.setDimResultSet(dimIds);

        // When every dimension is filtered out, advconap1 is hidden and no panel is built.
        if (dimNumberList.isEmpty()) {
            formView.setVisible(Boolean.FALSE, "advconap1");
            LOGGER.info("All dimension is disabled.");
            return;
        }
        LOGGER.info("Filter dimNumber result: {}.", dimNumberList);

        // 获取面板
        Container fp1 = (Container) formView.getControl(panelKey);
        // 组装面板
        FlexPanelAp fp2 = DynamicControlHelper.createRowFlexPanelAp(groupPanelKey, 1);
        // The outer row panel holds the field panel and, when editable, the button panel, without
        // wrapping.
        fp2.setJustifyContent("flex-start");
        fp2.setAlignItems("flex-start");
        fp2.setWrap(false);

        // 将视图添加到这个面板里，展示字段用的
        String fp3Id = groupPanelKey + "fieldPanel";
        // The field panel's id is the target key the group form is later opened into, at 90% of
        // the row width.
        FlexPanelAp fp3 = DynamicControlHelper.createRowFlexPanelAp(fp3Id, 1);
        List<Map<String, Object>> fp3s = Lists.newArrayListWithExpectedSize(1);
        // 按钮面板
        String fp4Id = DynamicControlHelper.genControlId("flexpanelapsub");
        fp3.setWidth(new LocaleString("90%"));
        fp2.getItems().add(fp3);


        // When viewStatus is anything other than "1", a control panel with copy and remove labels
        // is added.
        String viewStatus = formView.getFormShowParameter().getCustomParam("viewStatus");
        LOGGER.info("Got view status: [{}].", viewStatus);
        if (!HRStringUtils.equals("1", viewStatus)) {
            FlexPanelAp fp5 = DynamicControlHelper.createRowFlexPanelAp(groupPanelKey + "controlpanel", 0);
            //控件记录
            Map<String, Map<String, Object>> controlMap = permPageCacheUtil.getControlMap();
            // Both label ids map to this same entry, so either one resolves to the group key.
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(4);
            tempMap.put("dimensionGroup", groupPanelKey);
            Map<String, Map<String, Object>> newMap = Maps.newHashMapWithExpectedSize(2);
            newMap.put("labelcopy" + fp4Id, tempMap);
            newMap.put("labelremove" + fp4Id, tempMap);
            LOGGER.info("Current control map: {}, controlPanelId: {}, main page id: {}, main form view id: {}, currentHRbuFunc: {}.",
                    controlMap, fp4Id, mainPageId, mainFormView.getPageId(), currentHRbuFunc);
            // Merged into the existing control map, so labels of earlier groups are kept.
            controlMap.putAll(newMap);
            permPageCacheUtil.setControlMap(controlMap);

            // 组装控件面板
            Map<String, List<String>> grpControlMap = permPageCacheUtil.getGrpControlMap();
            // 维度组可操作控件缓存补充
            grpControlMap.put(groupPanelKey, new ArrayList<>(newMap.keySet()));
            // Records which label ids belong to this group.
            permPageCacheUtil.setGrpControlMap(grpControlMap);
            fp5.setWrap(false);
            fp5.setJustifyContent("center");
            fp5.setAlignItems("center");
            fp5.setWidth(new LocaleString("120px"));
            // A 20px left margin separates the button panel from the field panel.
            Style style = new Style();
            Margin margin = new Margin();
            margin.setLeft("20px");
            style.setMargin(margin);
            fp5.setStyle(style);

            // 添加控件
            DynamicControlHelper.addLabelControl(fp4Id, fp5);
            // The panel ends at 10% width and may grow or shrink with the row.
            fp5.setGrow(1);
            fp5.setWidth(new LocaleString("10%"));
            fp5.setShrink(1);

            fp2.getItems().add(fp5);
        }
        // The row is converted to control metadata and added to the panel, then updateView
        // refreshes it so the new row is rendered.
        fp3s.add(fp2.createControl());
        // 添加到容器去展示
        fp1.addControls(fp3s);
        formView.updateView(panelKey);

        // The group is seeded in the main form's cache under the new panel key before the group
        // form is opened.
        initDimGrp(mainFormView, groupPanelKey, dimNumberList, currentHRbuFunc);


        LOGGER.info("Current dimNumberList: {}.", dimNumberList);
        // These parameters let the group form find the main page, its group key, the function and
        // the allowed dimension numbers.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        params.put("dimension", dimNumberList);
        params.put("dimensionGroup", groupPanelKey);
        params.put("mainPageId", mainPageId);
        params.put("currentHRbuCaFunc", currentHRbuFunc);
        params.put("viewStatus", viewStatus);
        params.put("custom_parent_f7_prop", "hrcs_role_f7");
        // Opens the group form inside the field panel created above.
        showFormInContainer(formView, "hrcs_dimgrpcontainer", fp3Id, params);
    }

    private static Pair<Set<String>, List<String>> getDimResult(Map<String, Map<String, Object>> dimMap, Map<String, Set<String>> roleDimRelatMap, String currentHRbuFunc, PermPageCacheUtil permPageCacheUtil) {
        // Filled as a side effect of the map step, so it holds only the ids of dimensions that
        // passed the filter.
        Set<String> dimIds = new HashSet<>(dimMap.size());
        List<String> dimNumberList = dimMap.values().stream()
                .filter(dim -> {
                    // 获取该维度下的实体模型
                    String dimId = dim.get("dimId").toString();
                    // A dimension with no disable entry gets an empty set, so any entity found for
                    // it keeps it.
                    Set<String> disableEntitySet = roleDimRelatMap.getOrDefault(dimId, new HashSet<>(16));
                    Map<String, Map<String, String>> setMap = Maps.newHashMapWithExpectedSize(16);
                    // Fills setMap with entity data for this dimension; each key must contain "#",
                    // otherwise split yields one part and the index 1 access throws.
                    EntityCtrlViewHelper.prepareDataForJudgement(currentHRbuFunc, Long.parseLong(dimId), setMap, permPageCacheUtil);
                    // Each item is the app value joined with the first two "#" parts of the key:
                    // key "x#y" with app "z" gives "zxy".
                    Set<String> items = setMap.entrySet().stream().map(set ->

                            set.getValue().get("app") + set.getKey().split("#")[0] + set.getKey().split("#")[1]
                    ).collect(Collectors.toSet());

                    // Kept when at least one item is not disabled; a dimension with no items is
                    // dropped, because containsAll of an empty set is true.
                    return !disableEntitySet.containsAll(items);
                })
                .map(dim -> {
                    dimIds.add((String) dim.get("dimId"));
                    return (String) dim.get("dimensionNumber");
                })
                .collect(Collectors.toList());
        return Pair.of(dimIds, dimNumberList);
    }

    /**
     * 获取DimId序集合(非维度组内,而是已经分配好的维度)
     *
     * @param permPageCacheUtil 权限缓存加速处理器
     * @return 业务单元业务线与其可用维度Id集合
     */
    public static Map<String, Set<String>> getDimIdResults(PermPageCacheUtil permPageCacheUtil) {
        // Applies the same filter as addDimGrp to every business unit function and keeps only the
        // surviving ids.
        Map<String, Set<String>> results = new HashMap<>(16);
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : assignedHrBuCaDim.entrySet()) {
            String currentHRbuFunc = entry.getKey();
            Map<String, Map<String, Object>> dimMap = assignedHrBuCaDim.get(currentHRbuFunc);
            // Functions without assigned dimensions are left out of the result.
            if (dimMap == null || CollectionUtils.isEmpty(dimMap.values())) {
                LOGGER.info("there is no available dimension.");
                continue;
            }

            Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
            // Models created here go into the map that getDataPermMap returned; this method does
            // not write that map back.
            RoleDataPermModel roleDataPermModel = dataPermMap.computeIfAbsent(currentHRbuFunc, key -> new RoleDataPermModel());

            Map<String, Set<String>> roleDimRelatMap = roleDataPermModel.getRoleDimRelatDisableMap();
            Pair<Set<String>, List<String>> pair = getDimResult(dimMap, roleDimRelatMap, currentHRbuFunc, permPageCacheUtil);
            // Only the id set is kept; the number list is discarded.
            results.put(currentHRbuFunc, pair.getKey());
        }
        return results;
    }


    public static void showFormInContainer(IFormView formView, String formId, String key, Map<String, Object> params) {
        // 开始调用动态表单放入容器中
        Map<String, Object> formParam = Maps.newHashMapWithExpectedSize(1);
        // formId picks which form to open.
        formParam.put("formId", formId);
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(formParam);
        // 组装参数
        if (!CollectionUtils.isEmpty(params)) {
            // Custom parameters are set only when some are given.
            formShowParameter.setCustomParams(params);
        }
        // 设置成缩放到容器
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 设置容器控件标识
        formShowParameter.getOpenStyle().setTargetKey(key);
        // 调用
        formView.showForm(formShowParameter);
    }

    /**
     * 获取角色权限数据Map
     *
     * @param formView 当前表单
     * @return 角色权限数据Map
     */
    public static Map<String, RoleDataPermModel> getDataPermMap(IFormView formView) {
        // A read-only view of the cached map; changes to it are not written back unless
        // setDataPerm is called.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView, false);
        return permPageCacheUtil.getDataPermMap();
    }


    /**
     * 创建卡片式维度
     *
     * @param key               控件
     * @param formView          当前视图
     * @param permPageCacheUtil 权限缓存加速工具类
     */
    public static void addDimCardEntry(String key, IFormView formView, PermPageCacheUtil permPageCacheUtil) {

        Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
        HRPageCache hrPageCache = new HRPageCache(formView);
        // 获取面板
        Container container = (Container) formView.getControl(key);
        List<Map<String, Object>> controls = Lists.newArrayListWithExpectedSize(1);

        Map<String, Map<String, Map<String, Object>>> buCaFuncDim = permPageCacheUtil.getRealTimeBuCaFuncDim();
        // Holds the panel ids added by earlier calls, so those panels can be removed before new
        // ones are added.
        List<String> ids = hrPageCache.get("lastCtrlKeys", List.class);
        if (CollectionUtils.isEmpty(ids)) {
            ids = Lists.newArrayListWithExpectedSize(16);
        }
        // viewStatus comes from the page cache here, while the group form gets it as a custom
        // parameter.
        String viewStatus = formView.getPageCache().get("viewStatus");
        String roleId = formView.getFormShowParameter().getCustomParam("roleId");
        String mainPageId = formView.getPageId();
        LOGGER.info("Got Dim card info with assignedHrBuCaMap:[{}], realTimeBuCaFuncDim:[{}].", assignedHrBuCaMap, buCaFuncDim);
        for (Map.Entry<String, Map<String, Object>> entry : assignedHrBuCaMap.entrySet()) {
            String hrBuCaFuncId = entry.getKey();
            Map<String, Object> assignHrBuCaFunc = entry.getValue();
            // Dimension info for this function comes from the real-time cache, not from the
            // assigned map being iterated.
            Map<String, Map<String, Object>> dimInfo = buCaFuncDim.get(hrBuCaFuncId);
            // Functions with no dimensions, or with a null entry, get no card.
            if (CollectionUtils.isEmpty(dimInfo) || null == assignHrBuCaFunc) {
                LOGGER.info("Ignore null dimInfo with hrBuCaFuncId:[{}].", hrBuCaFuncId);
                continue;
            }
            // 业务单元业务线名称
            String currentHRbuCaFuncName = (String) assignHrBuCaFunc.get("name");
            // 获取巢状Control
            //  该控件应该是是面板容器
            String fp2Id = DynamicControlHelper.genControlId("dimsetting");
            // Each card gets its own column panel with visible overflow, so card content is not
            // clipped.
            FlexPanelAp fp2 = DynamicControlHelper.createRowFlexPanelAp(fp2Id, 1, "column", "stretch", false);
            fp2.setOverflow("visible");

            controls.add(fp2.createControl());
            // 加载表单视图
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
            params.put("mainPageId", mainPageId);
            params.put("roleId", roleId);
            params.put("currentHRbuCaFunc", hrBuCaFuncId);
            params.put("currentHRbuCaFuncName", currentHRbuCaFuncName);
            params.put("viewStatus", viewStatus);
            // Each card form receives its function's id and name and the main page id, so it can
            // reach the shared permission cache.
            showFormInContainer(formView, "hrcs_dimcard", fp2Id, params);

            // New ids are appended to the earlier ones, so the next call removes these panels as
            // well.
            ids.add(fp2Id);
        }
        hrPageCache.put("lastCtrlKeys", ids);
        // Old panels are deleted before the new ones are added, so repeated calls replace the
        // cards instead of stacking them.
        container.deleteControls(ids.toArray(new String[0]));
        container.addControls(controls);

        // Shows the dimension panel when at least one card was added, and the tips panel
        // otherwise.
        if (controls.size() > 0) {
            formView.setVisible(Boolean.FALSE, "tipspanel");
            formView.setVisible(Boolean.TRUE, "dimpanel");
        } else {
            formView.setVisible(Boolean.TRUE, "tipspanel");
            formView.setVisible(Boolean.FALSE, "dimpanel");
        }
    }

    /**
     * 获取角色维度
     *
     * @param formView          当前视图
     * @param id                角色id
     * @param permPageCacheUtil 权限缓存加速工具类
     */
    public static void loadRoleDimData(IFormView formView, String id, PermPageCacheUtil permPageCacheUtil) {
        HRBaseServiceHelper roledimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // Selects each assigned row's function, dimension id, name, number, show type and data
        // source for the given role.
        DynamicObject[] roleDims = roledimHelper.query("bucafunc,dimension,dimension.name,dimension.number,dimension.showtype,dimension.datasource", new QFilter[]{new QFilter("role", "=", id)});

        Map<String, Set<String>> buCaFuncDim = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, Object>> assignedDimInfo = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject roleDim : roleDims) {
            // Rows are grouped by function id; one dimension may appear under several functions.
            String buCaFuncId = roleDim.getString("bucafunc.id");
            String dimension = roleDim.getString("dimension.id");
            LOGGER.info("Got dim[id:{}, buCaFuncId: {}] from db with role[{}].", dimension, buCaFuncId, id);
            // 防止空数据
            if (HRStringUtils.isEmpty(dimension)) {
                continue;
            }
            String dimNumber = roleDim.getString("dimension.number");
            String dimName = roleDim.getString("dimension.name");
            String dataSource = roleDim.getString("dimension.datasource");
            // Per-function map of dimension id to dimension info, created on first use.
            Map<String, Map<String, Object>> hrBuCaDimMap = assignedHrBuCaDim.computeIfAbsent(buCaFuncId, k -> Maps.newHashMapWithExpectedSize(16));
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
            tempMap.put("dimensionNumber", dimNumber);
            tempMap.put("dimId", dimension);
            tempMap.put("dimensionName", dimName);
            tempMap.put("dataSource", dataSource);
            String showType = roleDim.getString("dimension.showtype");
            tempMap.put("showType", showType);
            // 复选框类型维度, 记录枚举值
            if (HRStringUtils.equals("checkbox", showType)) {
                // Checkbox dimensions also record each entry's value and id, kept in matching list
                // order.
                DynamicObjectCollection entries = roleDim.getDynamicObjectCollection("dimension.entry");
                List<String> enumEntryList = entries.stream().map(entryRow -> entryRow.getString("value")).collect(Collectors.toList());
                List<Long> enumEntryIdList = entries.stream().map(enumIdrow -> enumIdrow.getLong("id")).collect(Collectors.toList());
                tempMap.put("enumList", enumEntryList);
                tempMap.put("enumIdList", enumEntryIdList);
            }
            // The same info map object is stored in both caches.
            hrBuCaDimMap.put(dimension, tempMap);
            // Keyed by dimension id only, so a dimension assigned under several functions keeps
            // the info from the last row.
            assignedDimInfo.put(dimension, tempMap);
            // 变量化为Set, 方便后续操作
            Set<String> idSet = buCaFuncDim.computeIfAbsent(buCaFuncId, k -> Sets.newHashSetWithExpectedSize(16));
            idSet.add(dimension);
        }
        LOGGER.info("Generate assignedHrBuCaDim: {}.", assignedHrBuCaDim);
        // Function ids with their dimension id sets, the per-function info and the flat info by id
        // are written as three separate cache entries.
        permPageCacheUtil.setRoleDimData(buCaFuncDim);
        permPageCacheUtil.setAssignedHrBuCaDim(assignedHrBuCaDim);
        permPageCacheUtil.setAssignedDimIntoCache(assignedDimInfo);


        // The copy holds the same Set objects as buCaFuncDim, so the removals below change those
        // sets too.
        Map<String, Set<String>> buCaFuncDimTemp = Maps.newHashMapWithExpectedSize(16);
        buCaFuncDim.forEach((hrbuca, dimid) -> {
            buCaFuncDimTemp.put(hrbuca, dimid);
        });

        // Reconciles the cached groups with the assignment: assigned dimension ids not found in
        // any group of a function are added to each of its groups. For example, assigned {1,2,3}
        // with groups holding 1 and 2 adds 3 to every group.
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
        dataPermMap.forEach((hrbuca, roleDataPermModel) -> {
            // Inside forEach, return skips to the next function.
            if (CollectionUtils.isEmpty(buCaFuncDimTemp)) {
                return;
            }
            Set<String> dimIdSet = buCaFuncDimTemp.get(hrbuca);
            if (CollectionUtils.isEmpty(dimIdSet)) {
                return;
            }

            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            dimGroupMap.forEach((grop, dimGrpModel) -> {
                TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
                // Whatever is left in dimIdSet after this pass is missing from all groups.
                dimMap.forEach((dimnumber, dimModel) -> {
                    String dimId = dimModel.getDimId();
                    dimIdSet.remove(dimId);
                });

            });

            if (!CollectionUtils.isEmpty(dimIdSet)) {
                dimGroupMap.forEach((grop, dimGrpModel) -> {
                    for (String dimId : dimIdSet) {
                        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
                        // Runs one query per missing dimension per group, to get that dimension's
                        // number.
                        HRBaseServiceHelper dimhelper = new HRBaseServiceHelper("hrcs_dimension");
                        DynamicObject dimDyObj = dimhelper.queryOne("id,number,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(dimId))});
                        // Added models start with limit "0" and an empty value map, keyed by
                        // number like the existing ones.
                        DimModel dimModel = new DimModel();
                        dimModel.setLimit("0");
                        dimModel.setDimNumber(dimDyObj.getString("number"));
                        dimModel.setDimId(dimId);
                        dimModel.setDimValues(new HashMap<>());
                        dimMap.put(dimDyObj.getString("number"), dimModel);
                    }

                });
            }


        });
        // Writes the reconciled map back to the cache.
        permPageCacheUtil.setDataPerm(dataPermMap);
    }


}
