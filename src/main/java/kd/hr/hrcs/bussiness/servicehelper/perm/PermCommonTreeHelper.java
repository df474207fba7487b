/*
 * Builds a permission-dimension organization tree for a picker dialog and keeps the tree checks,
 * the "entryentity" grid and a JSON copy of the grid in step. buildTree loads rows for the entity
 * named by the form's "entityNumber" custom param and links them under a root node from
 * getRootNode. It caches two maps in the page cache: "dataInfo" maps a node id to its fields, and
 * "parentMap" maps a parent id to its children's field maps. Both maps hold the same inner map
 * objects. handleTreeNodeCheck reads these cached maps and the cached root id, so buildTree must
 * run before any check event. handleClearAll removes selected rows, and handleOk hands the grid
 * back to the parent form.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;
import kd.hr.hrcs.common.model.PermTreeNode;

import org.apache.commons.lang3.tuple.Pair;

public class PermCommonTreeHelper {

    private static final Log LOG = LogFactory.getLog(PermCommonTreeHelper.class);

    /**
     * Keyed by entity number: the structure entity to query and the id and name field paths inside
     * it. Entity numbers missing here fall back to the entity itself, "id" and "name" in
     * getRootNode.
     */
    private static final Map<String, String> NUMBER_STRUCT_MAP = Maps.newHashMapWithExpectedSize(4);
    private static final Map<String, String> NUMBER_ID_MAP = Maps.newHashMapWithExpectedSize(4);
    private static final Map<String, String> NUMBER_NAME_MAP = Maps.newHashMapWithExpectedSize(4);
    /**
     * Parent field used to find the top row; any other entity number uses "parent".
     */
    private static final Map<String, String> NUMBER_PARENT_MAP = Maps.newHashMapWithExpectedSize(2);

    // 基础管理组织可再进行扩充
    static{
        // bos_org_structure：组织发布
        NUMBER_STRUCT_MAP.put("bos_org", "bos_org_structure");
        // haos_adminorgstructure：管理团队结构
        NUMBER_STRUCT_MAP.put("haos_adminorgteam", "haos_adminorgstructure");
        // haos_adminorgstruct：管理组织结构
        NUMBER_STRUCT_MAP.put("haos_adminorghr", "haos_adminorgstruct");

        NUMBER_ID_MAP.put("bos_org", "org.id");
        NUMBER_ID_MAP.put("haos_adminorgteam", "orgteam.id");
        NUMBER_ID_MAP.put("haos_adminorghr", "adminorg.id");

        NUMBER_NAME_MAP.put("bos_org", "org.name");
        NUMBER_NAME_MAP.put("haos_adminorgteam", "orgteam.name");
        NUMBER_NAME_MAP.put("haos_adminorghr", "adminorg.name");

        NUMBER_PARENT_MAP.put("haos_adminorgteam", "parentorgteam");
        NUMBER_PARENT_MAP.put("haos_adminorghr", "parentorg");
    }

    private PermCommonTreeHelper(){
        //do nothing
    }

    /**
     * Holder class: the JVM initializes it on first access to getInstance, which creates the
     * single instance lazily and with thread-safe initialization.
     */
    private static class PermCommonTreeHandler{
        private static final PermCommonTreeHelper instance = new PermCommonTreeHelper();
    }

    /**
     * Every field is static, so the shared instance carries no state of its own and only serves
     * the non-static methods.
     */
    public static PermCommonTreeHelper getInstance(){
        return PermCommonTreeHandler.instance;
    }

    /**
     * 构建树形数据<br>
     * @param keyword 过滤关键字
     */
    public TreeNode buildTree(IFormView formView, String keyword) {
        // When this param is present, getHasPermAdminFunc may restrict which nodes stay enabled.
        String currentHrBuFunc = formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");

        PermTreeNode rootNode = getRootNode(formView);
        DynamicObject[] infos = getDataInfo(formView, keyword);
        Pair<Boolean, List<Long>> permAdminFunc = getHasPermAdminFunc(currentHrBuFunc);

        TreeView treeview = formView.getControl("treeview");
        HRPageCache pageCache = new HRPageCache(formView);
        // dataInfo maps node id to {id, name, number, parentId} and later "haschildren". parentMap
        // maps parent id to (child id to the same map object), so a key added to one map shows in
        // the other.
        Map<String, Map<String, String>> dataInfo = Maps.newHashMapWithExpectedSize(infos.length);
        Map<String, Map<String, Map<String, String>>> parentMap = Maps.newHashMapWithExpectedSize(infos.length);
        List<TreeNode> nodeList = Lists.newArrayListWithCapacity(infos.length);
        String disabledPostfix = ResManager.loadKDString("（禁用）", "PermCommonTreeHelper_1", "hrmp-hrcs-business");
        for (DynamicObject dynamicObject : infos) {
            Map<String, String> nodeValue = getNodeValue(formView, dynamicObject);
            String nodeId = nodeValue.get("id");
            String nodeName = nodeValue.get("name");
            String nodeNumber = nodeValue.get("number");
            String parentId = nodeValue.get("parent");
            // Duplicate ids are dropped: only the first row with a given id becomes a node.
            if(!dataInfo.containsKey(nodeId)){
                // A parent of "0" or empty marks the top row. That row creates no new node; it
                // only gives its number and disabled state to rootNode, which is then added and
                // expanded.
                if(!HRStringUtils.equals("0", parentId) && !HRStringUtils.isEmpty(parentId)){
                    // The localized disabled suffix also ends up in the cached name, so grid rows
                    // added later show it too.
                    if ("0".equals(nodeValue.get("enable"))) {
                        nodeName += disabledPostfix;
                    }
                    PermTreeNode treeNode = new PermTreeNode(parentId, nodeId, nodeName);
                    treeNode.setLongNumber(nodeNumber);

                   //是否包含管理组权限
                    if(!permAdminFunc.getKey()){
                        treeNode.setDisabled(!permAdminFunc.getValue().contains(Long.parseLong(nodeId)));
                    }

                    nodeList.add(treeNode);
                    // During a keyword search every non-root node is expanded, so matches deep in
                    // the tree are visible.
                    if(!HRStringUtils.isEmpty(keyword)){
                        treeview.expand(treeNode.getId());
                    }
                }else{
                    rootNode.setLongNumber(nodeNumber);
                    if(!permAdminFunc.getKey()){
                        rootNode.setDisabled(!permAdminFunc.getValue().contains(Long.parseLong(nodeId)));
                    }
                    treeview.addNode(rootNode);
                    treeview.expand(rootNode.getId());
                }

                // 构建编码树形
                Map<String, String> tempMap = Maps.newHashMapWithExpectedSize(3);
                // The child map is created on first use and registered under parentId, including
                // "0" or empty for the top row.
                Map<String, Map<String,String>> childrenMap = parentMap.get(parentId);
                if(CollectionUtils.isEmpty(childrenMap)){
                    childrenMap = new HashMap<>(16);
                }
                Map<String, String> tempNode = childrenMap.get(nodeId);
                if(Objects.isNull(tempNode)){
                    childrenMap.put(nodeId, tempMap);
                    parentMap.put(parentId, childrenMap);
                }
                tempMap.put("id", nodeId);
                tempMap.put("name", nodeName);
                tempMap.put("number", nodeNumber);
                tempMap.put("parentId", parentId);
                dataInfo.put(nodeId, tempMap);
            }
        }

        // 组装树形
        Map<String, List<TreeNode>> parent2Child = nodeList.stream().collect(Collectors.groupingBy(TreeNode::getParentid));
        parent2Child.values().forEach(nodes->nodes.forEach(node->node.setChildren(parent2Child.get(node.getId()))));
        List<TreeNode> rootChilds = parent2Child.get(rootNode.getId());
        LOG.info("buildTree() rootChilds.length:{}", rootChilds == null?0:rootChilds.size());
        rootNode.setChildren(rootChilds);
        // "haschildren" is "1" only when some non-root node names this id as its parent. The top
        // row never counts as a child here.
        dataInfo.entrySet().forEach(item -> {
            Map<String, String> nodeInfo = item.getValue();
            nodeInfo.put("haschildren", CollectionUtils.isEmpty(parent2Child.get(item.getKey())) ? "0" : "1");
        });

        // 树形控件复选框
        Map<String, Object> treeProMap = Maps.newHashMapWithExpectedSize(1);
        treeProMap.put("cpn", Boolean.FALSE);
        formView.updateControlMetadata("treeview", treeProMap);
        // handleTreeNodeCheck reads both entries back: "dataInfo" to fill a grid row and
        // "parentMap" to walk descendants.
        pageCache.put("dataInfo", dataInfo);
        pageCache.put("parentMap", parentMap);
        return rootNode;
    }

    public PermTreeNode getRootNode(IFormView formView){
        // The returned filter list is changed in place by the add below.
        List<QFilter> baseFilter = PermCommonTreeSupplier.getInstance().getFilter(formView);

        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");
        LOG.info("getRootNode() entityNumber:{}", entityNumber);
        baseFilter.add(new QFilter(NUMBER_PARENT_MAP.getOrDefault(entityNumber, "parent"), "=", 0));
        // Example: for "haos_adminorghr" this queries "haos_adminorgstruct" for
        // "adminorg.id,adminorg.name" where parentorg = 0. For an unmapped number it queries that
        // entity for "id,name" where parent = 0.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(NUMBER_STRUCT_MAP.getOrDefault(entityNumber, entityNumber));
        String id = NUMBER_ID_MAP.getOrDefault(entityNumber, "id");
        String name = NUMBER_NAME_MAP.getOrDefault(entityNumber, "name");
        DynamicObject org = helper.queryOriginalOne(id + "," + name,
            HRPermCommonUtil.listToQFilters(baseFilter));
        if(Objects.isNull(org)){
            LOG.error("getRootNode() is null.");
            // The fallback root uses the HR root org id and the text "ALL", and its id is not
            // cached as "treeViewRootNodeId".
            return  new PermTreeNode("", OrgServiceUtil.getHRRootOrgId()+"", "ALL", true);
        }
        PermTreeNode rootNode = new PermTreeNode("", org.getString(id), org.getString(name), true);
        LOG.info("getRootNode() rooNode:{}", rootNode);
        // handleTreeNodeCheck reads this id to keep the root out of the grid and to decide when to
        // uncheck tree nodes.
        formView.getPageCache().put("treeViewRootNodeId",rootNode.getId());
        return rootNode;
    }

    public DynamicObject[] getDataInfo(IFormView formView, String keyword) {
        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");
        LOG.info("getDataInfo() entityNumber:{}", entityNumber);
        // Uses the entity-specific supplier when getDataInfoAction has one for this entity number;
        // otherwise it uses getDataInfoCommon.
        Map<String, Supplier<DynamicObject[]>> dataInfoAction = PermCommonTreeSupplier.getInstance().getDataInfoAction(formView, keyword);
        DynamicObject[] infos;
        Supplier<DynamicObject[]> supplier = dataInfoAction.get(entityNumber);
        if(Objects.isNull(supplier)){
            infos = PermCommonTreeSupplier.getInstance().getDataInfoCommon(formView, keyword);
        }else{
            infos = supplier.get();
        }
        return infos;
    }

    /**
     * 获取组织是否含有管理组权限明细<br>
     * [boolean, list]：是否含有管理组权限,管理组可选组织
     */
    public static Pair<Boolean, List<Long>> getHasPermAdminFunc(String currentHrBuFunc) {
        // 是否有管理组权限
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // The restriction applies only with a non-empty function id and a minimum user-group level
        // outside 0..2. Example: level 1 returns (true, []), so nothing is disabled. Level 3 with
        // "123" returns (false, admin-group org ids for 123). A non-numeric id throws
        // NumberFormatException.
        if(!HRStringUtils.isEmpty(currentHrBuFunc) && (level < 0 || level > 2)){
            long currentHRbuCaFunc = Long.parseLong(currentHrBuFunc);
            List<Long> adminGroupOrgIds = HRPermServiceHelper.getAdminGroupFunc(currentHRbuCaFunc);
            return Pair.of(false, adminGroupOrgIds);
        }
        return Pair.of(true, Collections.emptyList());
    }

    /**
     * 获取树信息值<br>
     * @return map {id, number, name, parent, enable}
     */
    private Map<String, String> getNodeValue(IFormView formView, DynamicObject dynamicObject) {
        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");
        // The action map is rebuilt for each row. Entities without their own supplier use
        // getNodeValue4Common, which must still yield the id, number, name, parent and enable keys
        // that buildTree reads.
        Map<String, Supplier<Map<String, String>>> treeNodeValueAction = PermCommonTreeSupplier.getInstance()
                .getTreeNodeValueAction(dynamicObject);
        Map<String, String> nodeValue;
        Supplier<Map<String, String>> valueSupplier = treeNodeValueAction.get(entityNumber);
        if(Objects.isNull(valueSupplier)){
            nodeValue = PermCommonTreeSupplier.getInstance().getNodeValue4Common(dynamicObject);
        }else{
            nodeValue = valueSupplier.get();
        }
        return nodeValue;
    }

    /**
     * 构建树形结构<br>
     */
    public static String queryChildren(Map<String, Map<String, Map<String, String>>> parentMap,
                                       List<TreeNode> nodeList, Map.Entry<String, Map<String, String>> childDataEntry) {

        // Adds one TreeNode built from the cached fields and marks it as a parent when parentMap
        // has a non-empty child map for its id. Returns that id.
        String childId = childDataEntry.getKey();
        Map<String, String> childDataInfo = childDataEntry.getValue();

        Map<String, Map<String,String>> tempMap = parentMap.get(childId);
        boolean isParent = false;
        if(!CollectionUtils.isEmpty(tempMap)){
            isParent = true;
        }
        nodeList.add(new TreeNode(childDataInfo.get("parentId"), childDataInfo.get("id"), childDataInfo.get("name"), isParent));
        return childId;
    }

    /**
     * 勾选父级收集该父级全部子级<br>
     */
    private static void getChildrenNodes(String id, Map<String, Map<String, Map<String, String>>> parentMap,
                                         Set<String> nodeSet){

        // Depth-first walk that adds every descendant id of id to nodeSet, each after its own
        // subtree. The start id itself is not added.
        Map<String, Map<String,String>> childrenMap = parentMap.get(id);
        if(CollectionUtils.isEmpty(childrenMap)){
            // check是否存在子级
            return;
        }else{
            // 该id存在子集，收集返回该子集收集信息返回
            for (Map.Entry<String, Map<String, String>> tempMap: childrenMap.entrySet()){
                Map<String, String> child = tempMap.getValue();
                String nodeId = child.get("id");
                getChildrenNodes(nodeId, parentMap, nodeSet);
                nodeSet.add(nodeId);
            }
        }
    }

    /**
     * 勾选父级列表菜单添加该父级的全部子级<br>
     */
    private static void buildCheckNodes(IDataModel model, int index, String id,
                                        Map<String, Map<String, Map<String, String>>> parentMap, List<TreeNode> nodeList,
                                        String rootNodeId, Set<String> existedIds){

        // Walks the subtree of id. Every descendant not already in the grid gets a grid row,
        // unless it is the root, and is always appended to nodeList for checking. index is an int
        // copy, so rows inserted in recursive calls do not move the caller's index. Each child is
        // inserted only after the recursive call for its descendants, at the index this call
        // holds.
        Map<String, Map<String,String>> childrenMap = parentMap.get(id);
        if(CollectionUtils.isEmpty(childrenMap)){
            // check是否存在子级
            return;
        }else{
            // 该id存在子集，收集返回该子集收集信息返回
            for (Map.Entry<String, Map<String, String>> tempMap: childrenMap.entrySet()){
                Map<String, String> child = tempMap.getValue();
                String parentId = child.get("parentId");
                String childId = child.get("id");
                String name = child.get("name");
                // A child already in the grid is skipped together with its whole subtree, because
                // the recursion is not entered.
                if(existedIds.contains(childId)){
                    continue;
                }
                buildCheckNodes(model, index, childId, parentMap, nodeList, rootNodeId, existedIds);
                Map<String, Map<String,String>> tempChilrenMap = parentMap.get(childId);
                boolean isParent = false;
                if(!CollectionUtils.isEmpty(tempChilrenMap)){
                    isParent = true;
                }
                // The root id never gets a grid row, but it still goes into nodeList below.
                if(!HRStringUtils.equals(rootNodeId, childId)){
                    model.insertEntryRow("entryentity", index);
                    model.setValue("id",childId, index);
                    model.setValue("name", name, index);
                    model.setValue("number",child.get("number"), index);
                    model.setValue("haschildren", isParent ? "1" : "0", index);
                    index++;
                }
                TreeNode treeNode =  new TreeNode(parentId, childId, name, isParent);
                treeNode.setLongNumber(child.get("number"));
                nodeList.add(treeNode);
            }
        }
    }

    /**
     * 树形控件勾选/取消勾选事件<br>
     */
    public void handleTreeNodeCheck(IFormView formView, TreeNodeCheckEvent treeNodeCheckEvent) {
        // Any non-empty "deleteEntry" value in the page cache makes the handler return without
        // touching the grid, tree or cache.
        IPageCache cache = formView.getPageCache();
        String deleteEntryFlag = cache.get("deleteEntry");
        if(HRStringUtils.isNotEmpty(deleteEntryFlag)){
            return;
        }
        TreeView treeView = (TreeView)treeNodeCheckEvent.getSource();
        IDataModel model = formView.getModel();
        // 勾选或取消勾选父级，全部勾选或取消勾选该父级的子级，没有包含子部门时，勾选或取消不影响下级
        // 待获取；勾选或取消的节点
        boolean checked = treeNodeCheckEvent.getChecked();
        String nodeid = (String)treeNodeCheckEvent.getNodeId();
        treeNodeCheckEvent.getExpandedNode();
        // Decides whether checking or unchecking a node carries over to its descendants.
        boolean includeSub = (boolean)model.getValue("cbincludesub");
        HRPageCache pageCache = new HRPageCache(formView);
        String rootNodeId = pageCache.get("treeViewRootNodeId", String.class);
        // table中所有数据
        DynamicObjectCollection collection = model.getEntryEntity("entryentity");
        // 获取结构保存菜单层级关系数据
        Map<String, Map<String,Map<String, String>>> parentMap  =
                (Map<String, Map<String, Map<String, String>>>)pageCache.get("parentMap", Map.class);
        if(checked){
            // New rows are appended after the current last grid row.
            int index = collection.size();
            List<TreeNode> nodeList = new ArrayList<>();
            // Row inserts run between beginInit and endInit, and the grid is then refreshed with
            // updateView.
            model.beginInit();
            Map<String, Map<String, String>> dataInfoMap = (Map<String, Map<String, String>>)pageCache.get("dataInfo", Map.class);
            // Relies on buildTree having cached an entry for every node id the tree can report.
            Map<String, String> dataInfo = dataInfoMap.get(nodeid);
            String id = dataInfo.get("id");
            // A node already in the grid adds nothing: no row, no descendants and no memory
            // update.
            Set<String> existedIds = (Set<String>)collection.stream().map(dyno->dyno.getString("id")).collect(Collectors.toSet());
            if(!existedIds.contains(dataInfo.get("id"))){
                model.insertEntryRow("entryentity", index);
                model.setValue("id",dataInfo.get("id"), index);
                model.setValue("name", dataInfo.get("name"), index);
                model.setValue("number",dataInfo.get("number"), index);
                model.setValue("haschildren", dataInfo.get("haschildren"), index);
                index++;
                // 未包含子部门不勾选子部门
                if(includeSub){
                    buildCheckNodes(model, index, id, parentMap, nodeList, rootNodeId, existedIds);
                    // The tree checks every visited descendant, including the root if it lies in
                    // the subtree.
                    treeView.checkNodes(nodeList);
                }
                // Runs even without includeSub, in which case nodeList is empty and only the
                // checked node is recorded.
                updateMemoryEntry(formView, dataInfo, includeSub, nodeList);
            }
            model.endInit();
            formView.updateView("entryentity");
        }else{
            // Example: unchecking A with includeSub, where A has child B and B has child C, gives
            // {A, B, C}. All grid rows with those ids are deleted in one call.
            List<Integer> collectionIndex = Lists.newArrayList();
            List<String> uncheckList = Lists.newArrayList();
            // 勾选子部门：删除父部门和及其子部门
            // 不勾选子部门，只移除父部门
            Set<String> childrenNodes = Sets.newHashSet();
            childrenNodes.add(nodeid);
            if(includeSub){
                getChildrenNodes(nodeid,parentMap, childrenNodes);
            }
            for(int i = 0; i < collection.size(); i++){
                DynamicObject item = (DynamicObject)collection.get(i);
                String nodeId = item.getString("id");
                if(childrenNodes.contains(nodeId)){
                    collectionIndex.add(i);
                    uncheckList.add(nodeId);
                }
            }
            if(!CollectionUtils.isEmpty(collectionIndex)){
                int[] resultArr = collectionIndex.stream().mapToInt(i->i).toArray();
                // "uncheck" is "1" in the page cache only while deleteEntryRows runs, and is
                // removed right after.
                pageCache.put("uncheck", "1");
                model.deleteEntryRows("entryentity", resultArr);
                pageCache.remove("uncheck");
            }
            // 取消顶层节点或子树区勾选的节点进行uncheck
            if(includeSub || HRStringUtils.equals(rootNodeId, nodeid)){
                treeView.uncheckNodes(uncheckList);
            }

            deleteMemoryEntry(formView, uncheckList);
        }
    }

    /**
     * 树形控件勾选事件添加数据修改内存缓存数据<br>
     */
    private void updateMemoryEntry(IFormView formView, Map<String, String> dataInfo, boolean includeSub, List<TreeNode> nodeList) {
        // Without an existing JSON copy nothing is recorded, so a copy must already be in the
        // cache for later checks to be tracked.
        String originalEntryValue = formView.getPageCache().get("originalEntryValue");
        if(HRStringUtils.isEmpty(originalEntryValue)){
            return;
        }

        List<PermDimTreeEntryModel> memoryEntry = getMemoryEntry(formView);
        PermDimTreeEntryModel parentModel = new PermDimTreeEntryModel();
        parentModel.setId(dataInfo.get("id"));
        parentModel.setNumber(dataInfo.get("number"));
        parentModel.setName(dataInfo.get("name"));
        parentModel.setHaschildren("1".equals(dataInfo.get("haschildren")));
        // 保存原始排序
        memoryEntry.add(parentModel);
        if(includeSub){
            nodeList.forEach(node->{
                PermDimTreeEntryModel model = new PermDimTreeEntryModel();
                model.setId(node.getId());
                model.setNumber(node.getLongNumber());
                model.setName(node.getText());
                // haschildren here depends on whether the TreeNode's getChildren() is non-null,
                // not on parentMap as for grid rows.
                model.setHaschildren(!Objects.isNull(node.getChildren()));
                memoryEntry.add(model);
            });
        }
        formView.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
    }

    /**
     * 树形控件取消勾选事件添加数据修改内存缓存数据<br>
     */
    private void deleteMemoryEntry(IFormView formView, List<String> uncheckList) {
        String originalEntryValue = formView.getPageCache().get("originalEntryValue");
        if(HRStringUtils.isEmpty(originalEntryValue)){
            return;
        }

        List<PermDimTreeEntryModel> memoryEntry = getMemoryEntry(formView);

        // Entries are removed by id only, so every entry with an unchecked id goes.
        memoryEntry.removeIf(model->uncheckList.contains(model.getId()));
        formView.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
    }

    public List<PermDimTreeEntryModel> getMemoryEntry(IFormView formView) {
        // Parses the cached JSON. A missing or empty result yields a fresh empty list; otherwise
        // the entries come back sorted by seq in ascending order.
        List<PermDimTreeEntryModel> memoryEntryTemp =  SerializationUtils.fromJsonStringToList(
                formView.getPageCache().get("originalEntryValue"), PermDimTreeEntryModel.class);
        if(CollectionUtils.isEmpty(memoryEntryTemp)){
            return Lists.newArrayListWithExpectedSize(1);
        }

        return memoryEntryTemp.stream().sorted(Comparator.comparing(PermDimTreeEntryModel::getSeq))
                .collect(Collectors.toList());
    }

    /**
     * 数据项删除按钮事件<br>
     */
    public static void handleClearAll(IFormView formView) {
        // Deletes only the selected rows and leaves their descendants in the grid. The matching
        // tree nodes and memory entries are removed as well.
        EntryGrid eg = formView.getControl("entryentity");
        int[] selectRows = eg.getSelectRows();

        if(selectRows.length <= 0){
            formView.showTipNotification(ResManager.loadKDString("请选择需要清空的数据",
                    "PermCommonTreeHelper_2", "hrmp-hrcs-business"));
            return;
        }

        TreeView treeView = formView.getControl("treeview");

        List<String> selectRowIds = Lists.newArrayListWithExpectedSize(selectRows.length);

        // Ids are read by row index before deleteEntryRows, since deleting rows shifts the
        // indexes.
        for (int selectRow : selectRows) {
            String nodeId = (String)formView.getModel().getValue("id", selectRow);
            selectRowIds.add(nodeId);
        }

        treeView.uncheckNodes(selectRowIds);
        formView.getModel().deleteEntryRows("entryentity", selectRows);
        // -1 clears the grid selection after the rows are gone.
        eg.selectRows(-1);

        // The memory copy is pruned only if one is cached, the same way deleteMemoryEntry does it.
        if (!HRStringUtils.isEmpty(formView.getPageCache().get("originalEntryValue"))) {
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(formView);

            memoryEntry.removeIf(model->selectRowIds.contains(model.getId()));
            formView.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
        }
    }

    /**
     * 弹窗组织维度控件，点击确定按钮<br>
     */
    public static void handleOk(IFormView formView) {
        // The grid collection itself goes into the return map with the four custom params, and
        // then the dialog closes.
        DynamicObjectCollection collection = formView.getModel().getEntryEntity("entryentity");
        // 控件标识
        String controlId = formView.getFormShowParameter().getCustomParam("controlId");
        // 维度值
        String dimensionNumber = formView.getFormShowParameter().getCustomParam("dimensionNumber");
        // 控件在BizApp中唯一标识
        String dimId = formView.getFormShowParameter().getCustomParam("dimId");
        // 表单控件唯一标识
        String htmlControlKey = formView.getFormShowParameter().getCustomParam("htmlControlKey");

        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
        returnData.put("controlId", controlId);
        returnData.put("dimensionNumber", dimensionNumber);
        returnData.put("dimId", dimId);
        returnData.put("collection", collection);
        returnData.put("htmlControlKey", htmlControlKey);
        formView.returnDataToParent(returnData);
        formView.close();
    }

}
