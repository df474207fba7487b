/*
 * Builds the data for a lazily loaded admin-org tree on permission forms. Selected values come
 * from the form's "checkValue" parameter, deserialized into a RoleDataPermModel and narrowed by
 * "controlId" and "dimensionNumber". Their keys are turned into org ids, and beans for those orgs
 * are loaded from the org-team and org-structure entities, tagged with a struct project.
 * buildRootNode picks a single root from the structure rows the user may see, using the common
 * structlongnumber prefix. The child methods find descendants by matching structlongnumber against
 * the parent's value followed by "!". All structure queries use the two shared service helpers and
 * the base filter list.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;
import kd.hr.hrcs.common.model.PermTreeNode;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 权限行政组织懒加载树的公共Helper
 */
public class PermOTLazyTreeCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(PermOTLazyTreeCommonHelper.class);
    /**
     * Structure rows, read for structlongnumber, structproject and orgteam; shared by every query
     * method here.
     */
    public static HRBaseServiceHelper OT_STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstructure");
    /**
     * Org-team rows, read by id for number, name, enable and otclassify.
     */
    public static HRBaseServiceHelper OT_HELPER = new HRBaseServiceHelper("haos_adminorgteam");

    /**
     * Icon class names; buildRootNode uses the first when showTips is true and the second
     * otherwise.
     */
    public static final String MAIN_STRUCT_PROJECT = "kdfont kdfont-shitizuzhi";
    public static final String RELY_ON_STRUCT_PROJECT = "kdfont kdfont-xiangmuxingtuandui";

    /**
     * Returns a new mutable list on every call, so callers can add their own filters without
     * affecting other queries.
     */
    public static List<QFilter> getBaseQFilterList() {
        return Lists.newArrayList(
                new QFilter("status", QCP.equals, "C"),
                new QFilter("datastatus", QCP.equals, "1"),
                new QFilter("initstatus", QCP.equals, "2"),
                new QFilter("iscurrentversion", QCP.equals, "1"));
    }


    /**
     * 获取当前基础资料列表中所有勾选的行政组织
     *
     * @param formView
     * @return
     */
    public static Map<String, Map<String, Object>> getSelectedAdminOrgValueMap(IFormView formView) {
        // Returned empty on every early exit, so callers only need an emptiness check.
        Map<String, Map<String, Object>> nullValueMap = Maps.newHashMapWithExpectedSize(16);
        JSONObject jsonValue = (JSONObject) formView.getFormShowParameter().getCustomParam("checkValue");
        RoleDataPermModel permModel = JSONObject.toJavaObject(jsonValue, RoleDataPermModel.class);
        if (Objects.isNull(permModel)) {
            return nullValueMap;
        }
        Map<String, DimGrpModel> dimGroupMap = permModel.getDimGroupMap();
        String controlId = formView.getFormShowParameter().getCustomParam("controlId");
        // A controlId with fewer than three '#' segments throws here; for "a#b#g1#s1" the group
        // key is "g1".
        String[] split = controlId.split("#");
        DimGrpModel dimGrpModel = dimGroupMap.get(split[2]);
        if (Objects.isNull(dimGrpModel)) {
            return nullValueMap;
        }
        String dimensionNumber = formView.getFormShowParameter().getCustomParam("dimensionNumber");
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        DimModel dimModel = dimMap.get(dimensionNumber);
        if (Objects.isNull(dimModel)) {
            return nullValueMap;
        }
        // The text after the last '#' is the struct, e.g. "s1" for "a#b#g1#s1".
        String struct = controlId.substring(controlId.lastIndexOf("#") + 1);
        Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
        // Removes entries in place from the deserialized model's map and keeps keys ending in the
        // struct, e.g. "1001#s1".
        dimValues.entrySet().removeIf(dimValue -> !dimValue.getKey().endsWith(struct));
        return dimValues;
    }

    /**
     * 获取当前选中的行政组织
     *
     * @param formView
     * @return
     */
    public static List<Long> getSelectedOrgIds(IFormView formView) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView);
        // Skips the id parse when nothing is selected and returns an empty list.
        if (CollectionUtils.isEmpty(selectedValueMap)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        return getSelectedOrgIds(selectedValueMap);
    }

    /**
     * Empty keys are skipped, and the text before the first '#' is parsed, so "1001#s1" and "1001"
     * both give 1001; non-numeric text throws NumberFormatException.
     */
    private static List<Long> getSelectedOrgIds(Map<String, Map<String, Object>> selectedValueMap) {
        return selectedValueMap.keySet().stream().filter(HRStringUtils::isNotEmpty)
                .map(it -> {
                    int index = it.indexOf("#");
                    if (index != -1){
                        return Long.parseLong(it.substring(0, it.indexOf("#")));
                    }
                    return Long.parseLong(it);
                }).collect(Collectors.toList());
    }

    /**
     * 构建选中行政组织实体
     *
     * @param formView
     * @return List
     */
    public static List<OrgTeamTreeBean> buildEntryData(IFormView formView, String struct) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView);
//        获取原始的selectedValueMap之后，将id中的#及之后的内容删除，即仅保留id的内容，避免#影响long型的转换问题
        Map<String, Map<String, Object>> newSelectedValueMap = new HashMap<>();
        // If two keys strip to the same id, the entry written last wins, in HashMap iteration
        // order.
        selectedValueMap.entrySet().forEach(it->{
            String key = it.getKey();
            int index = key.indexOf("#");
            if (index != -1){
                key = key.substring(0, key.indexOf("#"));
            }
            newSelectedValueMap.put(key, it.getValue());
        });
        if (CollectionUtils.isEmpty(newSelectedValueMap)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // These keys no longer contain '#', so every key takes the plain parse branch.
        List<Long> selectedIds = getSelectedOrgIds(newSelectedValueMap);
        // 构建回填行政组织数据
        List<OrgTeamTreeBean> selectedOrgInfos = getAdminOrgInfoByIds(selectedIds, struct);
        for (OrgTeamTreeBean orgBean : selectedOrgInfos) {
            Map<String, Object> orgEntryInfo = newSelectedValueMap.get(orgBean.getId().toString());
            // Orgs returned by the query but not found by stripped id keep their default include
            // flags.
            if (orgEntryInfo == null) {
                continue;
            }
            orgBean.setIncludesub((Boolean) orgEntryInfo.get("includeSub"));
            // A bean tagged with a non-zero rely-on project always gets includeSubAdminOrg set to
            // false, whatever was stored.
            if (null != orgBean.getStructProjectRelyOn() && 0 != orgBean.getStructProjectRelyOn()) {
                //依赖组织不能选下级
                orgBean.setIncludeSubAdminOrg(false);
            } else {
                orgBean.setIncludeSubAdminOrg((Boolean) orgEntryInfo.get("includeSubAdminOrg"));
            }
        }
        return selectedOrgInfos;
    }

    /**
     * 构建根节点
     *
     * @return PermTreeNode
     */
    public static PermTreeNode buildRootNode(List<Long> structProjects, boolean showTips, IFormView formView) {
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        // Levels 0 to 2 see every org; any other level is limited to the org teams of the user's
        // admin group for these struct projects.
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        if (!(0 <= level && level <= 2)) {
            List<Long> otIds = HRPermServiceHelper.getAdminGroupOrgTeams(structProjects);
            baseQFilterList.add(new QFilter("orgteam.id", QCP.in, otIds));
        }

        DynamicObject orgTeam;
        //查找依赖组织架构的项目
        HRBaseServiceHelper dependencyServiceHelper = new HRBaseServiceHelper("haos_structproject");
        // Reads the rely-on project of a single matching project row; a value of 0 means it relies
        // on no other project.
        DynamicObject item = dependencyServiceHelper.queryOriginalOne("relyonstructproject.id", new QFilter[]{new QFilter("id", QCP.in, structProjects)});
        long relyOnStructProject = item.getLong("relyonstructproject.id");
        // Adds the depended-on project so that its orgs also count toward the root.
        if (0 != relyOnStructProject) {
            List<Long> allStructProjects = Lists.newArrayList(structProjects);
            allStructProjects.add(item.getLong("relyonstructproject.id"));
            baseQFilterList.add(new QFilter("structproject.id", QCP.in, allStructProjects));
        } else {
            baseQFilterList.add(new QFilter("structproject.id", QCP.in, structProjects));
        }
        DynamicObjectCollection ots = OT_STRUCT_HELPER.queryOriginalCollection("id,structlongnumber,orgteam.id,orgteam.name", HRPermCommonUtil.listToQFilters(baseQFilterList));
        // The depth of a node is its segment count in structlongnumber. All nodes are kept,
        // shallowest first; when there are several, their common prefix becomes the root so that
        // all lie under it.
        List<Pair<DynamicObject, Integer>> items = ots.stream().map(it -> Pair.of(it,
                it.getString("structlongnumber").split("!").length)).sorted(Comparator.comparingInt(Pair::getValue)).collect(Collectors.toList());
        // With no visible rows, shows a tip only when asked to and a view exists, then returns an
        // empty node.
        if (items.isEmpty()) {
            if (showTips && null != formView) {
                formView.showTipNotification(ResManager.loadKDString("您没有当前组织架构的数据范围，请先联系上级管理员分配组织架构范围",
                        "PermOTLazyTreeCommonHelper_2", "hrmp-hrcs-business", new Object[0]));
            }
            LOGGER.error("buildRootNode() is null.");
            return new PermTreeNode();
        } else if (items.size() == 1) {
            orgTeam = items.get(0).getKey();
        } else {
            // Several nodes at the same or different depths are resolved to their nearest shared
            // ancestor, looked up by the exact long number the common prefix yields.
            List<QFilter> rootBaseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
            // For "1!2!3" and "1!2!4" the shared number is "1!2", whose row becomes the root.
            String structLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber("!",
                    items.stream().map(Pair::getKey).toArray(DynamicObject[]::new));
            rootBaseQFilterList.add(new QFilter("structlongnumber", QCP.equals, structLongNumber));
            orgTeam = OT_STRUCT_HELPER.queryOne("orgteam.id,orgteam.name", HRPermCommonUtil.listToQFilters(rootBaseQFilterList));
        }
        // The root has an empty parent id and starts opened with an empty child list, so children
        // can be loaded lazily.
        PermTreeNode rootNode = new PermTreeNode("", orgTeam.getString("orgteam.id"), orgTeam.getString("orgteam.name"), true);
        rootNode.setChildren(new ArrayList<>());
        rootNode.setIsOpened(true);
        // Disabled when the user may not operate on the root org itself, even though its subtree
        // is visible.
        rootNode.setDisabled(!hasRootNodePerm(structProjects, Long.parseLong(rootNode.getId())));
        if (showTips) {
            rootNode.setIcon(MAIN_STRUCT_PROJECT);
        } else {
            rootNode.setIcon(RELY_ON_STRUCT_PROJECT);
        }
        LOGGER.info("buildRootNode() rooNode:{}", rootNode);
        return rootNode;
    }

    /**
     * 根据组织IDList获取组织实体
     *
     * @param orgIds List<Long>
     * @return List<OrgTeamTreeBean>
     */
    public static List<OrgTeamTreeBean> getAdminOrgInfoByIds(List<Long> orgIds, String struct) {
        // Defaults to the given struct and is replaced below by its rely-on project when that is
        // non-zero.
        long relyOnStruct = Long.parseLong(struct);
        HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("haos_structproject");
        DynamicObject relyOnStructItem = SERVICE_HELPER.queryOne("relyonstructproject.id", new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(struct))});
        if (null != relyOnStructItem) {
            long relyOnId = relyOnStructItem.getLong("relyonstructproject.id");
            if (relyOnId != 0) {
                relyOnStruct = relyOnStructItem.getLong("relyonstructproject.id");
            }
        }
        // Ids among orgIds that have a structure row in the given struct project; the base filters
        // are not applied here.
        Set<Long> currentStructSet = OT_STRUCT_HELPER.queryOriginalCollection("orgteam.id",
                new QFilter[]{new QFilter("orgteam.id", QCP.in, orgIds),
                        new QFilter("structproject", QCP.equals, Long.parseLong(struct))})
                .stream().map(it -> it.getLong("orgteam.id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", QCP.in, orgIds);
        // Result order follows this query, not the order of orgIds, and ids with no org row are
        // dropped.
        DynamicObjectCollection items = OT_HELPER.queryOriginalCollection("id,number,name,enable,otclassify otclassify", qFilter.toArray());
        // Effectively final copy for the lambda.
        long finalRelyOnStruct = relyOnStruct;
        return items.stream().map(item -> {
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(item.getLong("id"));
            orgBean.setNumber(item.getString("number"));
            orgBean.setCurrentClassify(item.getLong("otclassify"));
            // Orgs found in the given struct are tagged with it and with its rely-on project, if any; all
            // other orgs are tagged with the rely-on project and get no rely-on value.
            orgBean.setStructProject(currentStructSet.contains(orgBean.getId()) ? Long.parseLong(struct) : finalRelyOnStruct);
            // Example: struct 10 relying on 5 gives (10, 5) for an org in struct 10 and (5, null)
            // otherwise; with no rely-on, every org gets (10, null).
            orgBean.setStructProjectRelyOn(currentStructSet.contains(orgBean.getId()) && finalRelyOnStruct != Long.parseLong(struct) ? finalRelyOnStruct : null);
            String name = getDisabledName(item.getString("name"), item.getString("enable"));
            orgBean.setName(name);
            return orgBean;
        }).collect(Collectors.toList());
    }



    /**
     * 根据id获取行政组织实体数据
     *
     * @param orgId Long
     * @return OrgTeamTreeBean
     */
    public static OrgTeamTreeBean getAdminOrgInfoById(Long orgId, String struct) {
        // Throws IndexOutOfBoundsException when no org row exists for the id.
        List<OrgTeamTreeBean> list = getAdminOrgInfoByIds(Collections.singletonList(orgId), struct);
        return list.get(0);
    }

    /**
     * Appends the localized disabled marker after the name when enable is "0", e.g. "Sales"
     * becomes "Sales" plus the marker; other values keep the name.
     */
    public static String getDisabledName(String oriName, String enable) {
        String disabledPrefix = ResManager.loadKDString("（禁用）", "PermOTLazyTreeCommonHelper_1", "hrmp-hrcs-business", new Object[0]);
        String name = oriName;
        if ("0".equals(enable)) {
            name = name + disabledPrefix;
        }
        return name;
    }

    /**
     * 获取当前分录已有的行政组织id
     *
     * @param formView
     * @return
     */
    public static List<Long> getOrgIdsByEntry(IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObjectCollection collection = model.getEntryEntity("entryentity");
        // Reads the "id" field of each row of the "entryentity" entry, in row order.
        return collection.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toList());
    }


    /**
     * 判断是否有操作根节点的权限
     *
     * @param structProjectIds
     * @param orgId
     * @return
     */
    public static boolean hasRootNodePerm(List<Long> structProjectIds, Long orgId) {
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // Same level rule as buildRootNode, checked against the root org id alone.
        if (0 <= level && level <= 2) {
            return true;
        }

        List<Long> adminGroupOrgIds = HRPermServiceHelper.getAdminGroupOrgTeams(structProjectIds);
        return adminGroupOrgIds.contains(orgId);
    }

    /**
     * Two queries: the parent's structlongnumber first, then all descendants at any depth within
     * the given struct projects. Parent "1!2" matches "1!2!3" and "1!2!3!4" but not "1!2" itself
     * or "1!23". An unknown parent gives an empty list.
     */
    public static List<OrgTeamTreeBean> getAllChildrenByParentId(Long parentId, List<Long> struct) {
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        baseQFilterList.add(new QFilter("orgteam.id", "=", parentId));
        List<OrgTeamTreeBean> result = Lists.newArrayListWithExpectedSize(16);

        // The parent lookup does not filter by struct project, so one row is taken if the org
        // appears in several structures.
        DynamicObject dynamicObject = OT_STRUCT_HELPER.queryOriginalOne("structlongnumber", HRPermCommonUtil.listToQFilters(baseQFilterList));
        if (dynamicObject == null) {
            return result;
        }
        String longNumber = dynamicObject.getString("structlongnumber");
        baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        baseQFilterList.add(new QFilter("structlongnumber", "like", longNumber + "!" + "%"));
        baseQFilterList.add(new QFilter("structproject", "in", struct));

        String selectFields = "orgteam.id id,orgteam.number number, orgteam.name name,orgteam.enable enable, orgteam.otclassify otclassify,structproject.id";
        DynamicObjectCollection items = OT_STRUCT_HELPER.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));
        for (DynamicObject item : items) {
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(item.getLong("id"));
            orgBean.setNumber(item.getString("number"));
            orgBean.setCurrentClassify(item.getLong("otclassify"));
            // Each child keeps the struct project of its own structure row, so children of a
            // relied-on structure are tagged with that project.
            orgBean.setStructProject(item.getLong("structproject.id"));
            String name = PermOTLazyTreeCommonHelper.getDisabledName(item.getString("name"), item.getString("enable"));
            orgBean.setName(name);

            result.add(orgBean);

        }

        return result;
    }

    /**
     * Same descendant match as getAllChildrenByParentId but with no struct project filter, so it
     * can count rows from every structure; returns 0 for an unknown parent.
     */
    public static int getAllChildrenCountByParentId(Long parentId) {
        int count = 0;
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        baseQFilterList.add(new QFilter("orgteam.id", "=", parentId));
        DynamicObject dynamicObject = OT_STRUCT_HELPER.queryOriginalOne("structlongnumber", HRPermCommonUtil.listToQFilters(baseQFilterList));
        if (dynamicObject == null) {
            return count;
        }
        String longNumber = dynamicObject.getString("structlongnumber");
        baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        baseQFilterList.add(new QFilter("structlongnumber", "like", longNumber + "!" + "%"));
        return OT_STRUCT_HELPER.count("haos_adminorgstructure", HRPermCommonUtil.listToQFilters(baseQFilterList));
    }

    /**
     * Folds commonPrefix over all items, so the array must have at least one element. Each step
     * yields a prefix ending in the separator, which is cut once at the end. Example: "1!2!3",
     * "1!2!4" and "1!2!5!6" give "1!2!", then "1!2".
     */
    public static String getLongestCommonStructLongNumber(String splitString, DynamicObject[] items) {
        String structLongNumber = items[0].getString("structlongnumber");
        for (int index = 1; index < items.length; index ++){
            structLongNumber = PermOTLazyTreeCommonHelper.commonPrefix(splitString,structLongNumber, items[index].getString("structlongnumber"));
        }
        if (structLongNumber.endsWith(StringEscapeUtils.unescapeJava(splitString))) {
            // Cuts a single character, which matches the separator only when it unescapes to one
            // character, as "!" does.
            structLongNumber = structLongNumber.substring(0, structLongNumber.length() - 1);
        }
        return structLongNumber;
    }

    /**
     * Both strings are split with String.split, so splitString is a regex. Whole segments are
     * compared from the start, and the separator is appended after each match. "1!2!3" and "1!2!4"
     * give "1!2!"; a different first segment gives "".
     */
    public static String commonPrefix(String splitString, String str1, String str2){
        String longStr;
        String shortStr;
        // The longer string by length is the one split into the outer array, so the loop runs over
        // the shorter string's segments.
        if (str1.length() > str2.length()){
            longStr = str1;
            shortStr = str2;
        } else {
            longStr = str2;
            shortStr = str1;
        }
        StringBuilder result = new StringBuilder();
        String[] longItems = longStr.split(splitString);
        String[] shortItems = shortStr.split(splitString);

        for (int index = 0; index < shortItems.length; index++) {
            // Stops at the first differing segment, so "1!23" and "1!2" share only "1!" and never
            // "1!2".
            if (!shortItems[index].equals(longItems[index])){
                break;
            }
            result.append(shortItems[index]).append(StringEscapeUtils.unescapeJava(splitString));
        }
        return result.toString();
    }
}
