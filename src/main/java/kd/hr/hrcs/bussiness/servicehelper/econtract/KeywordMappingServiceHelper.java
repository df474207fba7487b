/*
 * Reads, writes and reshapes the records that bind contract-template keywords to entity fields
 * (hrcs_keywordmapping), the entity relations behind them (hrcs_relateentity), and the tree of
 * template-variable configs (hrcs_tplvariableconfig), whose rows link to their parent through
 * parentid. Keyword mappings are always located by form number plus contract template id. The tree
 * builders run one query per node, starting from a root id and recursing into each child. They
 * feed both a TreeView and a JSON payload for a custom control. The upgrade path walks every
 * unflagged relate-entity record, turns its parent/child entity mappings into config nodes, and
 * points the matching keyword entries at those nodes. It then flags everything as upgraded inside
 * one transaction.
 */
package kd.hr.hrcs.bussiness.servicehelper.econtract;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.econtract.EContractConstant;
import kd.hr.hrcs.common.constants.econtract.TreeMethodEnum;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.econtract.EContTreeNode;
import kd.hr.hrcs.common.util.EntityFieldTreeUtil;

public class KeywordMappingServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(KeywordMappingServiceHelper.class);

    /**
     * Removes every keyword mapping row matching the form number and template id pair and returns
     * how many rows were deleted; zero means nothing matched.
     */
    public static int deleteKeywordMapping(String formNumber, Object bizTemplateId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
        int deleteRow = serviceHelper.deleteByFilter(new QFilter[]{formNumberFilter});
        return deleteRow;
    }

    /**
     * Reads only the entry columns needed to resolve keyword to field, plus the header id,
     * template id and customize flag, for the first row matching the form and template pair.
     */
    public static DynamicObject selectKeywordMapping(String formNumber, Object bizTemplateId) {
        String selectField = "id,"
                + "entryentity.entityfield,"
                + "entryentity.entitynumber,"
                + "entryentity.wordfield,"
                + "contempid,"
                + "iscustomize";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
        return serviceHelper.queryOne(selectField, formNumberFilter);
    }

    /**
     * Same match as selectKeywordMapping, but also pulls the per-entry relation id, filter
     * condition and customize settings that the variable-config tree needs.
     */
    public static DynamicObject selectKeywordMappingWithCondition(String formNumber, Object bizTemplateId) {
        String selectField = "id,"
                + "entryentity.entityfield,"
                + "entryentity.entitynumber,"
                + "entryentity.wordfield,"
                + "contempid,"
                + "entryentity.relateentityid,"
                + "entryentity.filtercondition,"
                + "entryentity.iscustomize,"
                + "entryentity.customizekey";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
        return serviceHelper.queryOne(selectField, formNumberFilter);
    }

    /**
     * Loads the complete mapping object, not a field subset, so the result can be modified and
     * saved back through saveOne or update.
     */
    public static DynamicObject loadKeywordMapping(String formNumber, Object bizTemplateId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
        return serviceHelper.loadDynamicObject(formNumberFilter);
    }

    /**
     * Relate-entity records are matched on the number of their main entity reference rather than
     * on a form number column, hence the separate filter builder.
     */
    public static DynamicObject loadRelateEntity(String formNumber, Object bizTemplateId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
        QFilter formNumberFilter = getMainFormFilter(formNumber, bizTemplateId);
        return serviceHelper.loadDynamicObject(formNumberFilter);
    }

    /**
     * Matches on template id alone, so the form the relation belongs to plays no part.
     */
    public static DynamicObject loadRelateEntityByContmepId(Object bizTemplateId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
        QFilter formNumberFilter = new QFilter("contempid", "=", bizTemplateId);
        return serviceHelper.loadDynamicObject(formNumberFilter);
    }

    public static DynamicObject loadKeywordMappingDyById(Object id){
        DynamicObject dy = null;

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
        dy = helper.loadSingle(id);

        return dy;
    }

    /**
     * Fetches only the id column through queryOriginalOne, which is enough to test whether a
     * mapping exists for the pair.
     */
    public static DynamicObject queryId(String formNumber, Object bizTemplateId){
        DynamicObject dy = null;

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);

        dy = helper.queryOriginalOne("id",formNumberFilter);

        return dy;
    }

    /**
     * Groups the entity fields by entity number, joined with commas.
     */
    public static Map<String, String> getMapFromKeywordMapping(DynamicObjectCollection dyColl) {
        // Worked example: entries (A, f1), (B, g), (A, f2) give {A: "f1,f2", B: "g"}. Fields are
        // appended in collection order and repeats are not removed.
        Map<String, String> fieldEntityMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : dyColl) {
            String entityNumber = dy.getString("entitynumber");
            String entityField = dy.getString("entityfield");
            if (fieldEntityMap.size() == 0) {
                fieldEntityMap.put(entityNumber, entityField);
                continue;
            }
            if (fieldEntityMap.containsKey(entityNumber)) {
                fieldEntityMap.put(entityNumber, fieldEntityMap.get(entityNumber) + "," + entityField);
            } else {
                fieldEntityMap.put(entityNumber, entityField);
            }
        }
        return fieldEntityMap;
    }

    public static void saveOne(DynamicObject dy){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
        helper.saveOne(dy);
    }

    public static void update(DynamicObject dy){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
        helper.update(new DynamicObject[]{dy});
    }

    /**
     * Reconciles existing keyword entries with the set of word fields now in the template. With an
     * empty set, entries are returned unchanged, or as copies when isCopy is true. Otherwise
     * entries whose word field is still in the set are kept and the rest are dropped, and each
     * remaining word field becomes a new bare entry. The caller's newFieldSet is emptied of every
     * matched field as a side effect.
     */
    public static DynamicObjectCollection compareKeyword(Set<String> newFieldSet, DynamicObjectCollection entityColl,
                                                         boolean isCopy) {
        DynamicObjectCollection returnColl = new DynamicObjectCollection();
        if (CollectionUtils.isEmpty(newFieldSet)) {
            if (!isCopy){
                returnColl.addAll(entityColl);
            }else {
                // copies every entry with a new id
                long[] newEntrtIds = DBServiceHelper.genLongIds("hrcs_keymappingentry", entityColl.size());
                int i = 0;
                for (DynamicObject dy : entityColl) {
                    DynamicObject newDy = new DynamicObject(dy.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(dy, newDy);
                    newDy.set("id", newEntrtIds[i]);
                    returnColl.add(newDy);
                    i++;
                }
            }
        } else {
            // keeps the entries whose word field is still present, then adds the new ones
            long[] newEntrtIds = DBServiceHelper.genLongIds("hrcs_keymappingentry", newFieldSet.size());
            int i = 0;
            for (DynamicObject dy : entityColl) {
                String wordField = dy.getString("wordfield");
                // A second entry with the same word field no longer matches, because the first one
                // removed the field from the set, so duplicates collapse to one entry.
                if (newFieldSet.contains(wordField)) {
                    if (isCopy) {
                        DynamicObject newDy = new DynamicObject(dy.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(dy, newDy);
                        newDy.set("id", newEntrtIds[i]);
                        returnColl.add(newDy);
                    } else {
                        returnColl.add(dy);
                    }
                    i++;
                    newFieldSet.remove(wordField);
                }
            }
            // Whatever is left in the set has no existing entry and gets a fresh row carrying only
            // id and word field; all other columns stay at their defaults.
            if (newFieldSet.size() > 0) {
                int j = 0;
                for (String addField : newFieldSet) {
                    DynamicObject dy = new DynamicObject(entityColl.getDynamicObjectType());
                    // Offset i counts the kept entries, so new rows continue right after the ids
                    // already handed out.
                    dy.set("id", newEntrtIds[i+j]);
                    dy.set("wordfield", addField);
                    returnColl.add(dy);
                    j++;
                }
            }
        }
        return returnColl;
    }

    /**
     * Both conditions are ANDed, so a mapping is unique per form number and template id pair.
     */
    private static QFilter getFormFilter(String formNumber, Object bizTemplateId) {
        QFilter formNumberFilter = new QFilter("formnumber", "=", formNumber);
        formNumberFilter.and("contempid", "=", bizTemplateId);
        return formNumberFilter;
    }

    private static QFilter getMainFormFilter(String formNumber, Object bizTemplateId) {
        QFilter formNumberFilter = new QFilter("mainentity.number", "=", formNumber);
        formNumberFilter.and("contempid", "=", bizTemplateId);
        return formNumberFilter;
    }

    /**
     * Same two conditions as getFormFilter, passed as separate filters, and returns only the entry
     * entity number and word field.
     */
    public static DynamicObject queryKeyWordMapping(String formNumber, Long contempid) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter qFilter = new QFilter("formnumber", "=", formNumber);
        return serviceHelper.queryOne("entryentity,entryentity.entitynumber,entryentity.wordfield", new QFilter[]{qFilter, new QFilter("contempid", "=", contempid)});
    }

    /**
     * Clears every relate-entity record of the template regardless of its main entity.
     */
    public static int deleteRelateEntityMapping(Long contempDyId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
        int deleteRow = serviceHelper.deleteByFilter(new QFilter[]{new QFilter("contempid", "=", contempDyId)});
        return deleteRow;
    }

    /**
     * Loads the config by primary key with all its fields; getTreeNodeInfoJson relies on this for
     * the rule column.
     */
    public static DynamicObject getTplVariableConfig(Object pk) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        return serviceHelper.queryOne(pk);
    }

    public static DynamicObject getTplVariableConfigSimple(String field, Object pk) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        return serviceHelper.queryOne(field, pk);
    }

    /**
     * Looks up hbp_entityobject through queryOne with the number as its only argument.
     */
    public static DynamicObject getEntityobject(String number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbp_entityobject");
        return serviceHelper.queryOne(number);
    }

    /**
     * Returns null for a null or empty rule so callers can skip filtering; otherwise the JSON is
     * converted against the given entity's metadata.
     */
    public static QFilter convertJsonToQFilter(String entityId, String dataRuleJson) {
        if (HRStringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        return HRPermCommonUtil.getQFilterFromFilterCondition(entityId, dataRuleJson);
    }

    /**
     * Reads runtime entity metadata and logs the elapsed milliseconds, taken from two wall-clock
     * readings around the read.
     */
    public static EntityMetadata getRuntimeMetaData(String entityId) {
        long startTime = System.currentTimeMillis();
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        long endTime = System.currentTimeMillis();
        LOGGER.info("HisCommonFilterService.getRuntimeMetaData excute time " + (endTime - startTime));
        return metadata;
    }

    /**
     * An empty filter array returns every config row, with only the alias column loaded.
     */
    public static DynamicObject[] getTplvariableConfigList() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        return serviceHelper.query("sonentityalias", new QFilter[0]);
    }

    /**
     * Returns the direct children of one tree node only, not deeper descendants.
     */
    public static DynamicObject[] findEntityByParentId(long parentId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        return serviceHelper.query("parentid,isentry,entryname", new QFilter[]{new QFilter("parentid", "=", parentId)});
    }

    /**
     * Deletes by primary key. Child rows whose parentid points at these ids are not touched here.
     */
    public static void deleteEntityById(ArrayList<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        serviceHelper.delete(ids.toArray(new Long[ids.size()]));
    }


    /**
     * Rebuilds the entity tree on the form unless treeNodeClick is "1", in which case the current
     * tree is kept as is. mainEntity is used both as the root node id and as the parentid to
     * query, so it must be the numeric config id string that Long.valueOf accepts.
     */
    public static void initEntityTree(TreeNode focusNode, IFormView view, String mainEntity, String mainEntityName, String treeNodeClick) {
        if (HRStringUtils.equals("1", treeNodeClick)) {
            return;
        }
        TreeView tv = (TreeView)view.getControl("treeviewap");
        // Existing nodes are removed first so a rebuild never stacks duplicates on the previous
        // tree.
        tv.deleteAllNodes();

        List<String[]> treeNodeInfos = Lists.newArrayListWithCapacity(16);
        // TreeNode takes parent id, id and text, so the root has parent "0" and the main entity id
        // as its key.
        TreeNode root = new TreeNode("0", mainEntity, mainEntityName);

        String[] treeNodeInfo = {root.getText(), root.getId(), root.getParentid()};
        treeNodeInfos.add(treeNodeInfo);
        tv.expand(root.getId());
        // Children must be attached before addNode sends the root to the view, otherwise only the
        // bare root would be shown.
        constractEntityTree(root, mainEntity, treeNodeInfos);
        tv.addNode(root);
        root.setIsOpened(true);
        tv.focusNode(focusNode);
        Map<String, Object> treeData = Maps.newHashMapWithExpectedSize(16);
        // The same tree is also serialised for the custom control, with a per-node flag telling
        // whether a data rule is configured.
        EContTreeNode eContTreeNode = cachTreeNodeJson(root);
        treeData.put("method", TreeMethodEnum.INIT_TREE);
        treeData.put("treeNodes", eContTreeNode);
        treeData.put("entityMappingPage", true);
        // The timestamp changes on every call, so the control receives a payload that differs from
        // the last one even when the tree is unchanged.
        treeData.put("timestamp", System.currentTimeMillis());
        treeData.put("focusNodeId", focusNode.getId());

        CustomControl fieldTreeControl = (CustomControl)view.getControl("fieldmptreeap");
        if (!HRStringUtils.equals("1", treeNodeClick)) {
            fieldTreeControl.setData(SerializationUtils.toJsonString(treeData));
        }

        // The full root, with its nested children, is cached as JSON under treeNodeInfos for later
        // requests on the same page.
        view.getPageCache().put("treeNodeInfos", SerializationUtils.toJsonString(root));
    }

    /**
     * The root's flag is fixed at "0"; only descendants are checked for a configured rule.
     */
    public static EContTreeNode cachTreeNodeJson(TreeNode root) {
        EContTreeNode eContTreeNode = new EContTreeNode();
        eContTreeNode.setKey(root.getId());
        eContTreeNode.setTitle(root.getText());
        eContTreeNode.setHasConfigFilter("0");
        List<TreeNode> children = root.getChildren();
        getTreeNodeInfoJson(children, eContTreeNode);
        return eContTreeNode;
    }

    /**
     * Recursively mirrors TreeNode children into EContTreeNode children, setting each node's
     * parent key to its parent's key. Every child id must be an existing config row, because the
     * loaded record is read without a null check. This costs one query per node.
     */
    private static void getTreeNodeInfoJson(List<TreeNode> children, EContTreeNode parentTreeNode) {
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        ArrayList<EContTreeNode> childrenList = Lists.newArrayListWithCapacity(16);
        for (TreeNode child : children) {
            EContTreeNode eContTreeNode = new EContTreeNode();
            DynamicObject tplVariableConfig = KeywordMappingServiceHelper.getTplVariableConfig(child.getId());
            String rule = tplVariableConfig.getString("rule");
            // Any non-empty rule marks the node with "1", which the control uses to show that a
            // filter is configured.
            if (HRStringUtils.isNotEmpty(rule)) {
                eContTreeNode.setHasConfigFilter("1");
            } else {
                eContTreeNode.setHasConfigFilter("0");
            }
            eContTreeNode.setKey(child.getId());
            eContTreeNode.setTitle(child.getText());
            eContTreeNode.setParentId(parentTreeNode.getKey());
            childrenList.add(eContTreeNode);
            getTreeNodeInfoJson(child.getChildren(), eContTreeNode);
        }
        // Leaves the parent's children untouched when the source list is empty, because of the
        // early return above.
        parentTreeNode.setChildren(childrenList);
    }

    /**
     * Depth-first build: queries children of parentId ordered by creation time, attaches one
     * TreeNode per row, then recurses with that row's pk as the next parentId. Each node is also
     * recorded in treeNodeInfos as {text, id, parentId}.
     */
    public static void constractEntityTree(TreeNode parentNode, String parentId, List<String[]> treeNodeInfos) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObject[] query = serviceHelper.query(
                "sonentityalias,sonentity,entryname",
                new QFilter[]{new QFilter("parentid", "=", Long.valueOf(parentId))}, "createtime asc");
        Arrays.stream(query).forEach(entityMapping -> {
            DynamicObject sonEntity = (DynamicObject)entityMapping.get("sonentity");
            String name = "";
            Object pkValue = entityMapping.getPkValue();
            if (null == sonEntity) {
                // entry nodes have no son entity, their name is stored on the config itself
                name = entityMapping.getString("entryname");
            } else {
                name = sonEntity.getString("name");
            }

            String alias = entityMapping.getString("sonentityalias");

            // The alias wins when set. Example: alias "Signer" with entity name "Person" shows
            // "Signer"; an empty alias shows "Person".
            TreeNode sonNode = new TreeNode(parentNode.getId(), pkValue.toString(), HRStringUtils.isEmpty(alias) ? name : alias);
            String[] treeNodeInfo = {sonNode.getText(), sonNode.getId(), sonNode.getParentid()};
            treeNodeInfos.add(treeNodeInfo);
            sonNode.setIsOpened(Boolean.TRUE);
            parentNode.addChild(sonNode);
            constractEntityTree(sonNode, pkValue.toString(), treeNodeInfos);
        });
    }

    /**
     * Same traversal as constractEntityTree, but it also records the entity number and parent
     * entity number. It fills a flat map from node id to EContTreeNode covering every descendant,
     * for lookup by id. Entry nodes keep an empty entity number.
     */
    public static void constractEntityTreeForShow(TreeNode parentNode, String parentId, Map<String, EContTreeNode> treeNodeInfos) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObject[] query = serviceHelper.query(
                "sonentityalias,sonentity,entryname,parententity,isentry,parententity,entrynumber",
                new QFilter[]{new QFilter("parentid", "=", Long.valueOf(parentId))}, "createtime asc");
        Arrays.stream(query).forEach(entityMapping -> {
            DynamicObject sonEntity = (DynamicObject)entityMapping.get("sonentity");

            String name = "";
            String entityNum = "";
            Object pkValue = entityMapping.getPkValue();
            if (null == sonEntity) {
                // entry nodes have no son entity, their name is stored on the config itself
                name = entityMapping.getString("entryname");
            } else {
                name = sonEntity.getString("name");
                entityNum = sonEntity.getString("number");
            }

            String alias = entityMapping.getString("sonentityalias");

            TreeNode sonNode = new TreeNode(parentNode.getId(), pkValue.toString(), HRStringUtils.isEmpty(alias) ? name : alias, entityNum);
            DynamicObject parentEntity = (DynamicObject)entityMapping.get("parententity");
            // A missing parent entity yields an empty number rather than failing.
            String parentEntityNum = parentEntity == null ? "" : parentEntity.getString("number");
            EContTreeNode eContTreeNode = new EContTreeNode(sonNode.getText(), sonNode.getId(), entityNum, sonNode.getParentid(), parentEntityNum, entityMapping.getString("isentry"), entityMapping.getString("entrynumber"));
            treeNodeInfos.put(sonNode.getId(), eContTreeNode);
            sonNode.setIsOpened(Boolean.TRUE);
            parentNode.addChild(sonNode);
            constractEntityTreeForShow(sonNode, pkValue.toString(), treeNodeInfos);
        });
    }

    /**
     * Builds an EContTreeNode hierarchy directly, without TreeNode, keyed in the map by config pk.
     * Each node's parent key is the key of the node passed in, so the caller's root key decides
     * the parent of the first level.
     */
    public static void constractEntityTreeForCustom(EContTreeNode parentNode, String parentId, Map<String, EContTreeNode> treeNodeInfos) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObject[] query = serviceHelper.query(
                "sonentityalias,sonentity,entryname,parententity,isentry,parententity,entrynumber",
                new QFilter[]{new QFilter("parentid", "=", Long.valueOf(parentId))}, "createtime asc");
        List<EContTreeNode> currentNodes = Lists.newArrayListWithCapacity(16);
        Arrays.stream(query).forEach(entityMapping -> {
            DynamicObject sonEntity = (DynamicObject)entityMapping.get("sonentity");

            String name = "";
            String entityNum = "";
            String currentIdPkValue = entityMapping.getPkValue().toString();
            if (null == sonEntity) {
                // entry nodes have no son entity, their name is stored on the config itself
                name = entityMapping.getString("entryname");
            } else {
                name = sonEntity.getString("name");
                entityNum = sonEntity.getString("number");
            }

            String alias = entityMapping.getString("sonentityalias");
            String text = HRStringUtils.isEmpty(alias) ? name : alias;

            DynamicObject parentEntity = (DynamicObject)entityMapping.get("parententity");
            String parentEntityNum = parentEntity == null ? "" : parentEntity.getString("number");
            EContTreeNode eContTreeNode = new EContTreeNode(currentIdPkValue, text, entityNum, parentNode.getKey(), parentEntityNum, entityMapping.getString("isentry"), entityMapping.getString("entrynumber"));
            treeNodeInfos.put(currentIdPkValue, eContTreeNode);
            currentNodes.add(eContTreeNode);
            constractEntityTreeForCustom(eContTreeNode, currentIdPkValue, treeNodeInfos);
        });
        // Leaf nodes keep whatever children value they already had instead of receiving an empty
        // list.
        if (!currentNodes.isEmpty()) {
            parentNode.setChildren(currentNodes);
        }
    }

    /**
     * One-off migration that runs within a single required transaction. For each relate-entity
     * record not yet flagged, it converts the entity mappings into config nodes under ROOT_ID and
     * repoints keyword entries at them. It then saves the nodes, flags all records and disables a
     * schedule job. Any exception logs the error, marks the transaction for rollback and is
     * rethrown as a KDException.
     */
    public static void upgradTplVariableData() {
        TXHandle txHandle = TX.required();
        try {
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_relateentity");
            DynamicObject[] relateEntitys = baseServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("upgrad", "!=", "1")});
            if (relateEntitys == null || relateEntitys.length == 0) {
                // With nothing left to upgrade, the method returns early; the finally block still
                // closes the transaction.
                return;
            }
            DynamicObjectCollection tplVariableConfigs = new DynamicObjectCollection();
            for (DynamicObject relateEntity : relateEntitys) {
                Long contempid = (Long)relateEntity.get("contempid");
                DynamicObjectCollection entitymappingconfig = relateEntity.getDynamicObjectCollection("entitymappingconfig");
                // The walk always starts from hlcm_contractapplybase with ROOT_ID as parent, so
                // only mappings reachable from that entity become nodes.
                getChildren(tplVariableConfigs, "hlcm_contractapplybase", entitymappingconfig, EContractConstant.ROOT_ID, contempid);
            }
            // Runs before the flags are set, since it only reads keyword rows whose upgrad is not
            // "1".
            updateMainEntityFilterCondition();
            HRBaseServiceHelper tplvariableconfig = new HRBaseServiceHelper("hrcs_tplvariableconfig");
            tplvariableconfig.save(tplVariableConfigs);
            // Flagging comes last because every keyword query above filters on upgrad not equal to
            // "1"; flagging earlier would hide those rows.
            updateUpgradFlag(relateEntitys);
            ScheduleService scheduleService = ScheduleService.getInstance();
            // Disables the schedule job with this fixed number once the data is converted.
            scheduleService.getObjectFactory().getScheduleDao().disableSchedule("3IMLZ3SVTIPR");
        } catch (Exception exception) {
            LOGGER.error("upgradTplVariableData error", exception);
            txHandle.markRollback();
            throw new KDException(exception, BosErrorCode.sQL, String.format(Locale.ROOT, "Error:%s", exception.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Flags every relate-entity record passed in, then every keyword mapping row. The keyword
     * query has no filter, so rows without a matching relate entity are flagged too.
     */
    private static void updateUpgradFlag(DynamicObject[] relateEntitys) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_relateentity");
        for (DynamicObject relateEntity : relateEntitys) {
            relateEntity.set("upgrad", "1");
        }
        baseServiceHelper.update(relateEntitys);
        HRBaseServiceHelper keywordMapping = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject[] upgrads = keywordMapping.query("upgrad", new QFilter[]{});
        for (DynamicObject upgrad : upgrads) {
            upgrad.set("upgrad", "1");
        }
        keywordMapping.update(upgrads);
    }

    /**
     * Treats entitymappingconfig as an edge list. For each row whose parent number equals
     * entityNumber, it creates a config node under parentId, copies the field join rows, and
     * repoints keyword entries to that node. It adds one extra node per entry table of the child
     * entity, then recurses with the child entity as the new parent. Example: rows A→B and B→C
     * starting at A give B under ROOT_ID and C under B's id.
     */
    private static void getChildren(ArrayList<DynamicObject> tplVariableConfigs, String entityNumber,
                                    DynamicObjectCollection entitymappingconfig, Long parentId, Long contempid) {
        for (DynamicObject entityMapping : entitymappingconfig) {
            // Both references are dereferenced directly, so every mapping row needs a parent
            // entity and an entity set.
            String parentNumber = entityMapping.getDynamicObject("parententity").getString("number");
            String sonNumber = entityMapping.getDynamicObject("entity").getString("number");
            if (entityNumber.equals(parentNumber)) {
                DynamicObject dynamicObject = genTplDynamicObject(sonNumber, parentNumber);
                dynamicObject.set("parentid", parentId);

                getEntryentity(entityMapping, dynamicObject, parentNumber, sonNumber);

                // The node's pk is generated up front in genTplDynamicObject, so keyword entries
                // can point at it before the node is saved.
                updateKeyWordRelateId(contempid, sonNumber, (Long)dynamicObject.getPkValue());
                tplVariableConfigs.add(dynamicObject);
                // Entry nodes hang under the node just created, not under its parent.
                List<DynamicObject> entryDynamicObject = getEntryDynamicObject(sonNumber, (Long)dynamicObject.getPkValue());
                if (!CollectionUtils.isEmpty(entryDynamicObject)) {
                    getEntryentityEntry(entryDynamicObject);
                    updateKeyWordEntryRelateId(entryDynamicObject, contempid, sonNumber);
                    tplVariableConfigs.addAll(entryDynamicObject);
                }
                getChildren(tplVariableConfigs, sonNumber, entitymappingconfig, (Long)dynamicObject.getPkValue(), contempid);
            }
        }
    }

    /**
     * Keyword entries bound to the main entity itself have no config node, so they are tied to
     * ROOT_ID and their filter condition is rewrapped under that id.
     */
    private static void updateMainEntityFilterCondition() {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject[] contempIds = baseServiceHelper.query("entryentity.entitynumber,entryentity.relateentityid,entryentity.filtercondition", new QFilter[]{
                new QFilter("upgrad", "!=", "1")});
        for (DynamicObject dynamicObject : contempIds) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                String keyWordEntityNumber = object.getString("entitynumber");
                if ("hlcm_contractapplybase".equals(keyWordEntityNumber)) {
                    object.set("relateentityid", EContractConstant.ROOT_ID);
                    String filtercondition = object.getString("filtercondition");
                    if (!setFilterCondition(filtercondition, EContractConstant.ROOT_ID.toString(), object)) {
                        continue;
                    }
                }
            }
        }
        baseServiceHelper.update(contempIds);
    }

    /**
     * For every unflagged keyword mapping of the template, any entry whose entity number equals
     * entityNumber is pointed at relateEntityId. A plain filter condition is rewrapped under that
     * id. The changes are written back with one update call.
     */
    private static void updateKeyWordRelateId(Long contempid, String entityNumber, Long relateEntityId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject[] contempIds = baseServiceHelper.query("entryentity.entitynumber,entryentity.relateentityid,entryentity.filtercondition", new QFilter[]{
                new QFilter("contempid", "=", contempid), new QFilter("upgrad", "!=", "1")});
        for (DynamicObject dynamicObject : contempIds) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                String keyWordEntityNumber = object.getString("entitynumber");
                if (entityNumber.equals(keyWordEntityNumber)) {
                    object.set("relateentityid", relateEntityId);
                    String filtercondition = object.getString("filtercondition");
                    if (!setFilterCondition(filtercondition, relateEntityId.toString(), object)) {
                        continue;
                    }
                }
            }
        }
        baseServiceHelper.update(contempIds);
    }

    /**
     * Entry numbers have the form parentNumber.entryName, so split[1] is the entry name. Example:
     * "hlcm_x.entryentity" matches keyword entries of that entity whose entity field contains
     * "entryentity". A later matching entry node overwrites the relation id set by an earlier one.
     */
    private static void updateKeyWordEntryRelateId(List<DynamicObject> entryDynamicObject, Long contempid, String entityNumber) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject[] contempIds = baseServiceHelper.query(
                "entryentity.entitynumber,entryentity.relateentityid,entryentity.filtercondition,entryentity.entityfield",
                new QFilter[]{new QFilter("contempid", "=", contempid),
                        new QFilter("upgrad", "!=", "1")});
        for (DynamicObject entry : entryDynamicObject) {
            String entryNumber = entry.getString("entrynumber");
            String[] split = entryNumber.split("\\.");
            for (DynamicObject dynamicObject : contempIds) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryentity) {
                    String keyWordEntityNumber = object.getString("entitynumber");
                    String entityfield = object.getString("entityfield");
                    String filtercondition = object.getString("filtercondition");
                    if (entityNumber.equals(keyWordEntityNumber) && entityfield.contains(split[1])) {
                        object.set("relateentityid", entry.getPkValue());
                        // A condition already wrapped by updateKeyWordRelateId no longer starts
                        // with the plain prefix, so it is left as stored while only the relation
                        // id changes.
                        if (!setFilterCondition(filtercondition, entry.getPkValue().toString(), object)) {
                            continue;
                        }
                    }
                }
            }
        }
        baseServiceHelper.update(contempIds);
    }

    /**
     * Wraps a plain filter condition into a map keyed by the related entity id.
     * Returns false when the stored condition is not in the plain format.
     */
    private static boolean setFilterCondition(String filtercondition, String relateEntityId, DynamicObject object) {
        // An empty or null condition is left as is and still counts as success.
        if (HRStringUtils.isNotEmpty(filtercondition)) {
            // A condition that is already a map keyed by id starts with a different prefix, which
            // keeps a second call from wrapping it twice.
            if (!filtercondition.startsWith("{\"filterRow")) {
                return false;
            }
            // Example: a stored plain condition C with relation id 42 becomes the JSON of {"42":
            // C}.
            FilterCondition fc = SerializationUtils.fromJsonString(filtercondition, FilterCondition.class);
            Map<String, Object> conditionMap = Maps.newHashMapWithExpectedSize(16);
            conditionMap.put(relateEntityId, fc);
            String newFiltercondition = SerializationUtils.toJsonString(conditionMap);
            object.set("filtercondition", newFiltercondition);
        }
        return true;
    }

    /**
     * Copies each parent-to-child field pair from the old mapping's subentry rows into the new
     * node's entry rows. Each field's display name is resolved from "entityNumber.field", and the
     * condition text is loaded by resource key. Rows are appended to the entry collection returned
     * for mainDy.
     */
    private static void getEntryentity(DynamicObject entityMapping, DynamicObject mainDy, String parentNumber,
                                       String sonNumber) {
        DynamicObjectCollection subentryentity = entityMapping.getDynamicObjectCollection("subentryentity");
        HRBaseServiceHelper tplvariableconfig = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObjectCollection dynamicObjects = tplvariableconfig.generateEmptyEntryCollection(mainDy, "entryentity");
        for (DynamicObject dynamicObject : subentryentity) {
            String parentEntityField = dynamicObject.getString("parententityfield");
            String entityField = dynamicObject.getString("entityfield");
            DynamicObject entryEntity = tplvariableconfig.generateEmptyEntryDynamicObject("entryentity");
            entryEntity.set("parentfield", parentEntityField);
            entryEntity.set("sonfield", entityField);
            entryEntity.set("parentfieldname",
                    EntityFieldTreeUtil.getDisplayNameContainsEntry(parentNumber + "." + parentEntityField, Boolean.FALSE));
            entryEntity.set("sonfieldname",
                    EntityFieldTreeUtil.getDisplayNameContainsEntry(sonNumber + "." + entityField, Boolean.FALSE));
            entryEntity.set("fieldcondition",
                    ResManager.loadKDString("\u7b49\u4e8e", "TplVariableConfigPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            dynamicObjects.add(entryEntity);
        }
    }

    /**
     * Entry-table nodes join to their parent on id equals id, so each gets exactly one join row
     * with every field set to "id".
     */
    private static void getEntryentityEntry(List<DynamicObject> entryDynamicObject) {
        HRBaseServiceHelper tplvariableconfig = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        for (DynamicObject dynamicObject : entryDynamicObject) {
            DynamicObjectCollection dynamicObjects = tplvariableconfig.generateEmptyEntryCollection(dynamicObject, "entryentity");
            DynamicObject entryEntity = tplvariableconfig.generateEmptyEntryDynamicObject("entryentity");
            entryEntity.set("parentfield", "id");
            entryEntity.set("sonfield", "id");
            entryEntity.set("parentfieldname", "id");
            entryEntity.set("sonfieldname", "id");
            entryEntity.set("fieldcondition",
                    ResManager.loadKDString("\u7b49\u4e8e", "TplVariableConfigPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            dynamicObjects.add(entryEntity);
        }
    }

    /**
     * Creates one entry-node config per entry property of the entity that has a display name and a
     * non-empty item alias. The whole entity is skipped when the entity itself has no display
     * name. The result is empty when nothing qualifies.
     */
    private static List<DynamicObject> getEntryDynamicObject(String entityNumber, Long parentId) {
        ArrayList<DynamicObject> entrys = Lists.newArrayListWithCapacity(16);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                String alias = ((EntryProp)property).getDynamicCollectionItemPropertyType().getAlias();
                if (!Objects.isNull(property.getDisplayName()) && !HRStringUtils.isEmpty(alias)) {
                    if (Objects.isNull(dataEntityType.getDisplayName())) {
                        continue;
                    }
                    DynamicObject dynamicObject = genTplEntryDynamicObject(entityNumber, dataEntityType.getDisplayName().getLocaleValue(),
                            property.getDisplayName().getLocaleValue(), property.getName(), parentId);
                    entrys.add(dynamicObject);
                }
            }
        }
        return entrys;
    }

    /**
     * Creates an unsaved non-entry node with a freshly generated pk, rooted at
     * hlcm_contractapplybase and owned by the org tree root. The caller must set parentid.
     */
    private static DynamicObject genTplDynamicObject(String entityNumber, String parentNumber) {
        HRBaseServiceHelper tplvariableconfig = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        long[] longIds = DBServiceHelper.genLongIds("hrcs_tplvariableconfig", 1);
        DynamicObject dynamicObject = tplvariableconfig.generateEmptyDynamicObject();
        dynamicObject.set("id", longIds[0]);
        dynamicObject.set("parententity", parentNumber);
        dynamicObject.set("sonentity", entityNumber);
        dynamicObject.set("mainentity", "hlcm_contractapplybase");
        dynamicObject.set("createorg", getOrgRootId());
        dynamicObject.set("ctrlstrategy", "5");
        dynamicObject.set("isentry", "0");
        dynamicObject.set("status", "C");
        return dynamicObject;
    }

    /**
     * The id is generated at once because keyword entries refer to this node's pk in
     * updateKeyWordEntryRelateId before anything is saved.
     */
    private static DynamicObject genTplEntryDynamicObject(String parentNumber, String parentName, String entryName,
                                                          String entryNumber, Long parentId) {
        HRBaseServiceHelper tplvariableconfig = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        long[] longIds = DBServiceHelper.genLongIds("hrcs_tplvariableconfig", 1);
        DynamicObject dynamicObject = tplvariableconfig.generateEmptyDynamicObject();
        dynamicObject.set("id", longIds[0]);
        dynamicObject.set("parentid", parentId);
        dynamicObject.set("parententity", parentNumber);
        dynamicObject.set("mainentity", "hlcm_contractapplybase");
        dynamicObject.set("createorg", getOrgRootId());
        dynamicObject.set("ctrlstrategy", "5");
        dynamicObject.set("isentry", "1");
        dynamicObject.set("status", "C");
        // Both values are prefixed with the parent, for example "hlcm_x.entryentity", which
        // updateKeyWordEntryRelateId later splits on the dot.
        dynamicObject.set("entrynumber", parentNumber + "." + entryNumber);
        dynamicObject.set("entryname", parentName + "." + entryName);
        return dynamicObject;
    }

    /**
     * Returns the id of the root node of the org view numbered "11". A fresh root lookup happens
     * on every call, including once per generated config node.
     */
    public static String getOrgRootId() {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("11");
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        return rootNode.getId();
    }

    /**
     * Returns ROOT_ID as a string whatever formNumber is passed.
     */
    public static String getRootId(String formNumber) {
        if ("hlcm_contractapplybase".equals(formNumber)) {
            return EContractConstant.ROOT_ID.toString();
        }
        return EContractConstant.ROOT_ID.toString();
    }
}
