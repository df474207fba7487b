/*
 * Builds the data for a permission tree picker over business organizations, admin org teams or any
 * other hierarchical entity, chosen by the form's "entityNumber" custom parameter. getFilter turns
 * the form parameters into query filters through a per-entity dispatch map. The loader methods run
 * the query, split each row's structural long number to fetch the missing ancestor rows, and merge
 * both result sets without duplicates through mergeAndDistinct. The node-value methods then
 * flatten each row into a string map of id, name, number, parent and long number, and entity keys
 * without a dedicated handler fall back to the common filter and node methods.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * Holds no instance state, only a static logger, so the one shared instance returned by
 * getInstance carries nothing from one call to the next.
 */
public class PermCommonTreeSupplier {
    private static final Log LOG = LogFactory.getLog(PermCommonTreeSupplier.class);

    private PermCommonTreeSupplier() {
    }

    /**
     * Holder class: INSTANCE is created on the first call to getInstance, relying on the JVM's
     * lazy, thread-safe class initialization.
     */
    private static class PermCommonTreeSupplierHandler {
        private static final PermCommonTreeSupplier INSTANCE = new PermCommonTreeSupplier();
    }

    public static PermCommonTreeSupplier getInstance() {
        return PermCommonTreeSupplierHandler.INSTANCE;
    }

    /**
     * Maps a bos_org_structure row into tree-node values using the column aliases selected in
     * getBosOrgs. The ancestor query selects disabled as the constant '1', so ancestor rows come
     * out with disable "1" and directly matched rows with "0".
     */
    private Map<String, String> getNodeValue4BosOrg(DynamicObject dynamicObject) {
        Map<String, String> result = Maps.newLinkedHashMapWithExpectedSize(8);
        result.put("id", dynamicObject.getString("org.id"));
        result.put("name", dynamicObject.getString("org.name"));
        result.put("number", dynamicObject.getString("org.number"));
        result.put("parent", dynamicObject.getString("parent.id"));
        result.put("structlongnumber", dynamicObject.getString("structlongnumber"));
        // 只有补充查询的父级节点带有 disabled 字段，其余节点视为可用
        result.put("disable", !Objects.isNull(dynamicObject.getDynamicObjectType().getProperties().get("disabled"))
                ? dynamicObject.getString("disabled")
                : "0");
        return result;
    }

    /**
     * Reads the orgteam.* and parentorgteam.id columns selected in getOrgTeams; unlike the
     * organization variant it writes no disable entry.
     */
    private Map<String, String> getNodeValue4OrgTeam(DynamicObject dynamicObject) {
        Map<String, String> result = Maps.newLinkedHashMapWithExpectedSize(8);
        result.put("id", dynamicObject.getString("orgteam.id"));
        result.put("number", dynamicObject.getString("orgteam.number"));
        result.put("name", dynamicObject.getString("orgteam.name"));
        result.put("parent", dynamicObject.getString("parentorgteam.id"));
        result.put("structlongnumber", dynamicObject.getString("structlongnumber"));
        return result;
    }

    /**
     * Node mapper for entities without an entry in getTreeNodeValueAction; expects the id, name,
     * number, parent.id and structlongnumber columns selected in getDataInfoCommon.
     */
    public Map<String, String> getNodeValue4Common(DynamicObject dynamicObject) {
        Map<String, String> result = Maps.newLinkedHashMapWithExpectedSize(8);
        result.put("id", dynamicObject.getString("id"));
        result.put("name", dynamicObject.getString("name"));
        result.put("number", dynamicObject.getString("number"));
        result.put("parent", dynamicObject.getString("parent.id"));
        result.put("structlongnumber", dynamicObject.getString("structlongnumber"));
        return result;
    }

    /**
     * Appends to baseFilter in place: the optional caller filter, then rows with status C that
     * belong to the view named by currentHRbuCaFunc and are marked as its default.
     */
    private void getFilter4BosOrg(List<QFilter> baseFilter, IFormView formView) {
        QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
        if (Objects.nonNull(paramFilter)) {
            baseFilter.add(paramFilter);
            LOG.info("getFilter4BosOrg() paramFilter:{}", paramFilter);
        }
        // currentHRbuCaFunc must be a numeric string, because Long.valueOf throws
        // NumberFormatException on null or non-numeric input.
        String hrBuCaFuncId = formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter viewFilter = new QFilter("view.id", QCP.equals, Long.valueOf(hrBuCaFuncId));
        QFilter viewDefaultFilter = new QFilter("view.isdefault", QCP.equals, "1");
        baseFilter.addAll(Arrays.asList(statusFilter, viewFilter, viewDefaultFilter));
    }

    /**
     * Adds only enabled org teams with status C. The version check runs against
     * haos_adminorgstructure because that is the entity getOrgTeams queries, not
     * haos_adminorgteam.
     */
    private void getFilter4OrgTeam(List<QFilter> baseFilter, IFormView formView) {
        QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
        if (Objects.nonNull(paramFilter)) {
            baseFilter.add(paramFilter);
            LOG.info("getFilter4OrgTeam() paramFilter:{}", paramFilter);
        }
        QFilter orgTeamEnableFilter = new QFilter("orgteam.enable", QCP.equals, "1");
        QFilter orgTeamStatusFilter = new QFilter("orgteam.status", QCP.equals, "C");
        baseFilter.add(orgTeamEnableFilter);
        baseFilter.add(orgTeamStatusFilter);
        addHisFilter("haos_adminorgstructure", baseFilter);
    }


    /**
     * Default filter for any entity number without a dedicated handler: the optional caller
     * filter, enable = 1, status = C, and a current-version filter when the entity supports it.
     */
    public void getFilter4Common(List<QFilter> baseFilter, IFormView formView) {
        QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");
        if (Objects.nonNull(paramFilter)) {
            baseFilter.add(paramFilter);
            LOG.info("getFilter4Common() paramFilter:{}", paramFilter);
        }
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        baseFilter.addAll(Arrays.asList(enableFilter, statusFilter));
        addHisFilter(entityNumber, baseFilter);
    }

    /**
     * Adds iscurrentversion = 1 only when the entity's metadata declares that field, so the same
     * filter building works for versioned and unversioned entities.
     */
    public void addHisFilter(String entityNumber, List<QFilter> baseFilter) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        if (allFields.containsKey("iscurrentversion")) {
            baseFilter.add(new QFilter("iscurrentversion", QCP.equals, "1"));
        }
    }

    /**
     * Loads organizations for the view in currentHRbuCaFunc and, unlike the other loaders, always
     * adds their ancestors, even without search text, so each returned node can link to its
     * parent.
     */
    private DynamicObject[] getBosOrgs(IFormView formView, String searchText) {
        List<QFilter> baseFilter = getFilter(formView);
        LOG.info("permF7_getBosOrgs() baseFilter:{}", baseFilter.toString());
        if (!HRStringUtils.isEmpty(searchText)) {
            baseFilter.add(new QFilter("org.name", QCP.like, "%" + searchText + "%"));
        }
        // Example: a minimum level of -1 or 3 limits rows to the org ids from getAdminGroupFunc,
        // while any other value up to 2 leaves the organization set unrestricted.
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        if (-1 == level || level > 2) {
            // 小于系统级的查看管理范围的组织
            long currentHRbuCaFunc = Long.parseLong((String) formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc"));
            List<Long> orgIds = HRPermServiceHelper.getAdminGroupFunc(currentHRbuCaFunc);
            // An empty admin range returns no rows at once instead of building an IN filter with
            // no values.
            if (orgIds.isEmpty()) {
                return new DynamicObject[0];
            }
            baseFilter.add(new QFilter("org.id", QCP.in, orgIds));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
        DynamicObject[] orgs = helper.queryOriginalArray(
                "id,org.id,org.number,org.name,parent.id,longnumber structlongnumber",
                HRPermCommonUtil.listToQFilters(baseFilter));
        LOG.info("permF7_getBosOrgs() selfInfos length:{}", orgs.length);
        if (ObjectUtils.isEmpty(orgs)) {
            return orgs;
        }
        // These long numbers are "!"-separated, so "A!B!C" gives ancestors A and B, which are then
        // looked up by org.number.
        Set<String> longNumbers = Arrays.stream(orgs).map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
        Set<String> parentNumbers = getParentNumbers(longNumbers);
        LOG.info("permF7_getBosOrgs() longNumbers:{},parentNumbers:{}", longNumbers, parentNumbers);

        // The ancestor query applies only the view filter, not the base filter, so ancestors are
        // found even when they fail the search text, status or admin-range conditions.
        String hrBuCaFuncId = formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        QFilter viewFilter = new QFilter("view.id", QCP.equals, Long.valueOf(hrBuCaFuncId));
        QFilter[] parentQFilters = new QFilter[]{viewFilter, new QFilter("org.number", QCP.in, parentNumbers)};
        // 补充查询父级组织，父级节点标记为 disabled
        DynamicObject[] parents = helper.queryOriginalArray(
                "id,org.id,org.number,org.name,parent.id,longnumber structlongnumber, '1' AS disabled",
                parentQFilters);
        LOG.info("permF7_getBosOrgs() parentInfo length:{}", parents.length);
        // Rows already in orgs win over ancestor copies with the same long number, so a matched
        // organization keeps disable "0".
        return mergeAndDistinct(orgs, parents, "structlongnumber");
    }

    /**
     * Generic counterpart of getBosOrgs and getOrgTeams for the entity in entityNumber, selecting
     * the columns that getNodeValue4Common reads.
     */
    public DynamicObject[] getDataInfoCommon(IFormView formView, String searchText) {
        List<QFilter> baseFilter = getFilter(formView);
        LOG.info("permF7_getDataInfoCommon() baseFilter:{}", baseFilter.toString());
        if (!HRStringUtils.isEmpty(searchText)) {
            baseFilter.add(new QFilter("name", QCP.like, "%" + searchText + "%"));
        }
        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] infos = helper.queryOriginalArray(
                "id,number,name,parent.id,longnumber structlongnumber",
                HRPermCommonUtil.listToQFilters(baseFilter));
        LOG.info("permF7_getDataInfoCommon() selfInfos length:{}", infos.length);
        // Without search text the query already returns the whole filtered tree, so ancestors are
        // fetched only to give search hits a path to the root.
        if (ObjectUtils.isEmpty(infos) || HRStringUtils.isEmpty(searchText)) {
            return infos;
        }

        // Drops the name LIKE filter so ancestors whose names don't match can be found; the other
        // base filters stay, so ancestors that are not enabled or not in status C are still
        // excluded.
        baseFilter.removeIf(filter -> "name".equals(filter.getProperty()));

        Set<String> longNumbers = Arrays.stream(infos).map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
        // This entity's long numbers use "." as separator, passed as the regex "\\." because split
        // takes a regular expression; "01.02.03" yields 01 and 02.
        Set<String> parentNumbers = getParentNumbers(longNumbers, "\\.");
        LOG.info("permF7_getDataInfoCommon() longNumbers:{},parentNumbers:{}", longNumbers, parentNumbers);

        // Ancestors are matched by their number field against the long-number segments.
        baseFilter.add(new QFilter("number", QCP.in, parentNumbers));
        // 补充查询搜索结果的父级节点
        DynamicObject[] parents = helper.queryOriginalArray(
                "id,number,name,parent.id,longnumber structlongnumber",
                HRPermCommonUtil.listToQFilters(baseFilter));
        LOG.info("permF7_getDataInfoCommon() parentInfo length:{}", parents.length);
        return mergeAndDistinct(infos, parents, "structlongnumber");
    }

    /**
     * Same flow as getDataInfoCommon for admin org teams, querying haos_adminorgstructure, whose
     * structlongnumber values are "!"-separated.
     */
    private DynamicObject[] getOrgTeams(IFormView formView, String searchText) {
        List<QFilter> baseFilter = this.getFilter(formView);
        LOG.info("permF7_getOrgTeams() baseFilter:{}", baseFilter.toString());
        if (!HRStringUtils.isEmpty(searchText)) {
            baseFilter.add(new QFilter("orgteam.name", QCP.like, "%" + searchText + "%"));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstructure");
        DynamicObject[] infos = helper.queryOriginalArray(
                "orgteam.id,orgteam.number,orgteam.name,parentorgteam.id,structlongnumber",
                HRPermCommonUtil.listToQFilters(baseFilter));
        LOG.info("permF7_getOrgTeams() selfInfos length:{}", infos.length);
        // With no search text or no hits the rows are returned as queried, without the ancestor
        // lookup.
        if (ObjectUtils.isEmpty(infos) || HRStringUtils.isEmpty(searchText)) {
            return infos;
        }

        // Removing only the name filter lets the ancestor query reuse the enable, status and
        // version filters.
        baseFilter.removeIf(filter -> "orgteam.name".equals(filter.getProperty()));

        Set<String> longNumbers = Arrays.stream(infos).map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
        Set<String> parentNumbers = getParentNumbers(longNumbers);
        LOG.info("permF7_getOrgTeams() structlongnumbers:{},parentNumbers:{}", longNumbers, parentNumbers);

        // Ancestor segments are matched against orgteam.structnumber rather than the org team
        // number.
        baseFilter.add(new QFilter("orgteam.structnumber", QCP.in, parentNumbers));
        // 补充查询搜索结果的父级节点
        DynamicObject[] parents = helper.queryOriginalArray(
                "orgteam.id,orgteam.number,orgteam.name,parentorgteam.id,structlongnumber",
                HRPermCommonUtil.listToQFilters(baseFilter));
        LOG.info("permF7_getOrgTeams() parentInfo length:{}", parents.length);
        return mergeAndDistinct(infos, parents, "structlongnumber");
    }

    /**
     * 数据范围列表构建过滤条件
     */
    public List<QFilter> getFilter(IFormView formView) {
        // entityNumber selects the handler; a null or unknown key makes the map lookup return null
        // and falls back to getFilter4Common.
        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");
        List<QFilter> baseFilter = Lists.newArrayListWithExpectedSize(16);
        // The map is rebuilt on each call because every consumer captures this call's baseFilter
        // and formView and fills baseFilter in place.
        Map<String, Consumer<PermCommonTreeSupplier>> treeFilterAction = PermCommonTreeSupplier.getInstance().getTreeFilterAction(baseFilter, formView);
        Consumer<PermCommonTreeSupplier> filterConsumer = treeFilterAction.get(entityNumber);
        if (Objects.isNull(filterConsumer)) {
            PermCommonTreeSupplier.getInstance().getFilter4Common(baseFilter, formView);
        } else {
            filterConsumer.accept(PermCommonTreeSupplier.getInstance());
        }
        LOG.info("PermCommonTreeSupplier_getFilter() baseFilter:{},entityNumber:{}", baseFilter, entityNumber);
        return baseFilter;
    }

    /**
     * info的parent可能不在此次查询中。需要将parent补充完整
     */
    private DynamicObject[] mergeAndDistinct(DynamicObject[] infos, DynamicObject[] parents, String field) {
        // Rows are deduplicated on the value of field through a TreeSet, so the output is also
        // sorted by it; each row needs a non-null value there, as the comparator uses natural
        // String order. Example: keys B, A, B become A, B.
        List<DynamicObject> noRepeatInfos = Arrays.stream(infos).collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(t -> t.getString(field)))),
                        ArrayList::new));
        // Ancestors whose key already appears among infos are dropped, then deduplicated and
        // sorted the same way and appended after the infos.
        Set<String> longNumberSet = Arrays.stream(infos).map(info -> info.getString(field)).collect(Collectors.toSet());
        List<DynamicObject> noRepeatParents = Arrays.stream(parents).filter(parent -> !longNumberSet.contains(parent.getString(field))).collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(t -> t.getString(field)))),
                        ArrayList::new));
        noRepeatInfos.addAll(noRepeatParents);
        return noRepeatInfos.toArray(new DynamicObject[0]);
    }

    /**
     * Default "!" separator, used for the organization and org-team long numbers.
     */
    private static Set<String> getParentNumbers(Set<String> longNumbers) {
        return getParentNumbers(longNumbers, "!");
    }

    /**
     * Collects every segment except the last of each long number into one set, so shared ancestors
     * appear once. Example: {"A!B!C", "A!D"} gives {A, B}; a single-segment long number adds
     * nothing.
     */
    private static Set<String> getParentNumbers(Set<String> longNumbers, String splitStr) {
        Set<String> numbers = Sets.newHashSetWithExpectedSize(16);
        longNumbers.forEach(longNumber -> {
            // splitStr is a regular expression, and String.split drops trailing empty segments, so
            // "A!B!" yields only A.
            String[] split = longNumber.split(splitStr);
            //剔除最后一级: 最后一级就是自己
            for (int index = 0; index < split.length; index++) {
                if (index != split.length - 1) {
                    numbers.add(split[index]);
                }
            }
        });
        return numbers;
    }


    /**
     * Dispatch map of lazy loaders keyed by entity number; only bos_org and haos_adminorgteam have
     * dedicated loaders, and any other key gets null from the map.
     */
    Map<String, Supplier<DynamicObject[]>> getDataInfoAction(IFormView formView, String text) {
        Map<String, Supplier<DynamicObject[]>> consumerMap = Maps.newHashMapWithExpectedSize(4);
        consumerMap.put("bos_org", () -> PermCommonTreeSupplier.getInstance().getBosOrgs(formView, text));
        consumerMap.put("haos_adminorgteam", () -> PermCommonTreeSupplier.getInstance().getOrgTeams(formView, text));
        return consumerMap;
    }


    /**
     * Node conversion dispatch with the same keys; each supplier defers converting info until the
     * caller runs the entry it picked.
     */
    Map<String, Supplier<Map<String, String>>> getTreeNodeValueAction(DynamicObject info) {
        Map<String, Supplier<Map<String, String>>> consumerMap = Maps.newHashMapWithExpectedSize(4);
        consumerMap.put("bos_org", () -> PermCommonTreeSupplier.getInstance().getNodeValue4BosOrg(info));
        consumerMap.put("haos_adminorgteam", () -> PermCommonTreeSupplier.getInstance().getNodeValue4OrgTeam(info));
        return consumerMap;
    }

    /**
     * Filter dispatch used by getFilter; each consumer receives the shared instance so it can
     * reach the private filter builders.
     */
    Map<String, Consumer<PermCommonTreeSupplier>> getTreeFilterAction(List<QFilter> baseFilter, IFormView formView) {
        Map<String, Consumer<PermCommonTreeSupplier>> consumerMap = Maps.newHashMapWithExpectedSize(4);
        consumerMap.put("bos_org", consumer -> consumer.getFilter4BosOrg(baseFilter, formView));
        consumerMap.put("haos_adminorgteam", consumer -> consumer.getFilter4OrgTeam(baseFilter, formView));
        return consumerMap;
    }
}
