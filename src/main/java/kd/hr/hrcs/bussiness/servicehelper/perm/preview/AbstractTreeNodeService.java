/*
 * Builds one lazily loaded level of a permission-preview tree and finds ancestor chains for chosen
 * nodes. Subclasses supply the entity names, field lists, base filters, separator and permission
 * scope. getHasAdminPermTreeNodeList reads the children of a parent, then their children only to
 * decide which nodes are leaves. It then either shows every child as permitted or keeps only
 * children that lie on the path to a granted org. getNodeAllParents works from stored long
 * numbers, cutting them at the separator to find ancestors and querying those rows.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractTreeNodeService implements TreeNodeService {

    /**
     * Built from getClass(), so log lines carry the concrete subclass name rather than this
     * abstract class.
     */
    private final Log LOGGER = LogFactory.getLog(this.getClass());

    /**
     * Permission scope for the tree; when isHasAllOrgPerm is true, the per-org grant list is not
     * consulted and every first-level node is shown with permission.
     */
    protected abstract AuthorizedOrgResultWithSub getHasPermAdminOrgWithSub(IFormView formView);

    protected abstract String getStructEntityNumber(String entityNumber);
    /**
     * Long number of the node with the given id, used to test whether the expanded parent lies
     * inside a granted scope.
     */
    protected abstract String getStructLongNumber(IFormView formView, String entityNumber, Long id);

    /**
     * Must return a new mutable list on each call, because every caller appends its own filters to
     * the result.
     */
    protected abstract List<QFilter> getBaseFilter(IFormView formView);

    protected abstract String getPrimaryKey();

    /**
     * Must alias columns as id, parentid, name, number, enable, longnumber and structnumber, the
     * keys the node mappers read.
     */
    protected abstract String getSelectFields();

    protected abstract String getOrderBy();

    /**
     * Divides levels inside a long number; ancestor matching appends it to a prefix, so a shorter
     * number only matches at a level boundary.
     */
    protected abstract String getSeparator();

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> otClassifies, Long relyOnStruct
            , Set<String> structLongNumbers, QFilter extendQFilter) {
        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");

        // 取第一层数据(结构类实体: 企业;非结构实体:全部)
        List<TreeNodeBean> firstLevelList = this.getFirstLevelData(formView, parentId, otClassifies, structLongNumbers, extendQFilter);
        // The children's ids are collected so the next query can fetch grandchildren and mark
        // leaves.
        List<Long> firstLevelIdList = firstLevelList.stream().map(TreeNodeBean::getId).collect(Collectors.toList());
        AuthorizedOrgResultWithSub permOrgResult = this.getHasPermAdminOrgWithSub(formView);
        List<OrgSubInfo> orgsWithSub = permOrgResult.getHasPermOrgsWithSub();

        // 取第二层数据
        List<TreeNodeBean> secondLevelList = this.getSecondLevelData(formView, firstLevelIdList, null);
        final boolean hasAll;
        if (permOrgResult.isHasAllOrgPerm()) {
            hasAll = true;
        } else {
            // 只要 当前节点及其所有下级节点 属于 任一权限范围（包含下级），都视为 具备所有权
            hasAll = hasAllCurrentNodePerm(formView, entityNumber, parentId, orgsWithSub);
        }
        LOGGER.info("Got admin perm tree node param values with hasAll:[{}], firstLevelList:[{}], secondLevelList:[{}], orgsWithSub:[{}]."
                , hasAll, firstLevelList.size(), secondLevelList.size(), orgsWithSub);
        List<TreeNodeBean> result;
        if (hasAll) {
            // 若【全部权】: 第一层全部显示, 并标识是否叶子节点
            result = getFirstLevelWithAllPerm(firstLevelList, secondLevelList);
        }
        else {
            // 若非【全部权】
            result = getFirstLevelWithoutAllPerm(firstLevelList, secondLevelList, orgsWithSub);
        }

        return result;
    }

    /**
     * Maps each requested node id to its ancestor chain as pairs of id and long number, ordered
     * root first and ending with the node itself. Example with separator '!': a node with long
     * number '1!2!3' yields the prefixes '1!2!3', '1!2' and '1'. The ancestors '1' and '1!2' are
     * queried and sorted by length, and the node's own pair is appended last.
     */
    @Override
    public Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView formView, List<Long> nodeIds, List<Long> struct, Long relyOnStruct) {
        String primaryKey = this.getPrimaryKey();
        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");
        String structEntityNumber = this.getStructEntityNumber(entityNumber);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityNumber);

        List<QFilter> qFilters = this.getBaseFilter(formView);
        qFilters.add(new QFilter(primaryKey, QCP.in, nodeIds));

        // Holds every prefix of the requested long numbers, including the numbers themselves until
        // the leaves are removed below.
        Set<String> structLongNumberList = new HashSet<>(16);
        Set<String> leafStructLongNumberList = new HashSet<>(16);
        Arrays.stream(serviceHelper.query("longnumber", HRPermCommonUtil.listToQFilters(qFilters)))
                .forEach(item -> {
                    String structLongNumber = item.getString("longnumber");
                    // 体系范围数据
                    leafStructLongNumberList.add(structLongNumber);
                    // Each pass strips the last segment until no separator remains, so a number
                    // without a separator adds only itself.
                    int tempIndex;
                    while (HRStringUtils.isNotEmpty(structLongNumber)) {
                        structLongNumberList.add(structLongNumber);
                        tempIndex = structLongNumber.lastIndexOf(this.getSeparator());
                        if (-1 == tempIndex) {
                            break;
                        }
                        structLongNumber = structLongNumber.substring(0, tempIndex);
                    }
                });
        // Leaves are taken out of the prefix set, but the union below puts them back. A requested
        // node that is also an ancestor of another requested node therefore still appears in that
        // node's chain.
        structLongNumberList.removeAll(leafStructLongNumberList);

        // 公共上级数据
        List<QFilter> commonParentFilters = this.getBaseFilter(formView);
        commonParentFilters.add(new QFilter("longnumber", QCP.in, Sets.union(structLongNumberList, leafStructLongNumberList)));
        // Sorting by long-number length puts shallower ancestors first, which fixes the root-first
        // order of every chain built below.
        List<Pair<Long, String>> commonParent = Arrays.stream(serviceHelper.query(primaryKey + ",longnumber", HRPermCommonUtil.listToQFilters(commonParentFilters)))
                .map(it -> Pair.of(it.getLong(primaryKey), it.getString("longnumber")))
                .sorted(Comparator.comparingInt(it -> it.getRight().length())).collect(Collectors.toList());

        List<QFilter> parentFilters = this.getBaseFilter(formView);
        parentFilters.add(new QFilter("longnumber", QCP.in, leafStructLongNumberList));
        // When an id repeats among the rows, the first chain built is kept; requested ids whose
        // rows fail the base filters are absent from the map.
        return Arrays.stream(serviceHelper.query(primaryKey + ",longnumber", HRPermCommonUtil.listToQFilters(parentFilters)))
                .collect(Collectors.toMap(item -> item.getLong(primaryKey),
                        item -> {
                            List<Pair<Long, String>> list = new ArrayList<>();
                            list.addAll(commonParent.stream()
                                    .filter(p -> item.getString("longnumber").startsWith(p.getRight() + this.getSeparator()))
                                    .collect(Collectors.toList()));
                            list.add(list.size(), Pair.of(item.getLong(primaryKey), item.getString("longnumber")));
                            return list;
                        },
                        (oldValue, newValue) -> oldValue
                ));
    }

    /**
     * 取第一层数据(结构类实体: 企业;非结构实体:全部)
     */
    private List<TreeNodeBean> getFirstLevelData(IFormView formView, Long parentId, List<Long> otClassifies, Set<String> structLongNumbers
            , QFilter extendQFilter) {
        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");

        String structEntityNumber = this.getStructEntityNumber(entityNumber);
        String selectFields = this.getSelectFields();
        List<QFilter> baseQFilterList = this.getBaseFilter(formView);

        // Only direct children of parentId are read.
        baseQFilterList.add(new QFilter("parent", QCP.equals, parentId));
        // A classify list holding only 0 returns an empty level without any query. Any other list,
        // including an empty one, is not used as a filter.
        if (otClassifies.size() == 1 && otClassifies.get(0) == 0L) {
            return new ArrayList<>();
        }
        // A null or empty set leaves the long number unrestricted.
        if (null != structLongNumbers && !structLongNumbers.isEmpty()) {
            baseQFilterList.add(new QFilter("longnumber", QCP.in, structLongNumbers));
        }
        if (null != extendQFilter) {
            baseQFilterList.add(extendQFilter);
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityNumber);
        DynamicObjectCollection firstLevelCollection = serviceHelper.queryOriginalCollection(selectFields
                , HRPermCommonUtil.listToQFilters(baseQFilterList), this.getOrderBy());
        // Rows with id 0 are dropped. Each node takes its disabled suffix from getDisabledName and
        // carries no parent id, since its parent is the node being expanded.
        return firstLevelCollection.stream().filter((dyno) -> {
            return 0L != dyno.getLong("id");
        }).map((dyno) -> {
            String name = getDisabledName(dyno.getString("name"), dyno.getString("enable"));
            TreeNodeBean nodeBean = new TreeNodeBean();
            nodeBean.setId(dyno.getLong("id"));
            nodeBean.setName(name);
            nodeBean.setNumber(dyno.getString("number"));
            nodeBean.setStructNumber(dyno.getString("structnumber"));
            nodeBean.setStructLongNumber(dyno.getString("longnumber"));
            nodeBean.setCurrentClassify(PermOrgConst.OT_CLASSIFY_ADMIN_FUNC_ID);
            return nodeBean;
        }).collect(Collectors.toList());
    }

    /**
     * 取第二层数据
     */
    private List<TreeNodeBean> getSecondLevelData(IFormView formView, List<Long> firstLevelIdList, QFilter extendQFilter) {
        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");
        String structEntityNumber = this.getStructEntityNumber(entityNumber);

        List<QFilter> baseQFilterList = this.getBaseFilter(formView);
        // Only parent ids and long numbers are kept, which is enough to mark which first-level
        // nodes have children.
        baseQFilterList.add(new QFilter("parent", QCP.in, firstLevelIdList));
        baseQFilterList.add(extendQFilter);
        String selectFields = this.getSelectFields();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityNumber);
        DynamicObjectCollection secondLevelColl = serviceHelper.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));

        return secondLevelColl.stream().map((dyno) -> {
            TreeNodeBean nodeBean = new TreeNodeBean();
            nodeBean.setId(dyno.getLong("id"));
            nodeBean.setParentId(dyno.getLong("parentid"));
            nodeBean.setStructLongNumber(dyno.getString("longnumber"));
            nodeBean.setCurrentClassify(PermOrgConst.OT_CLASSIFY_ADMIN_FUNC_ID);
            return nodeBean;
        }).collect(Collectors.toList());
    }

    /**
     * Returns true at the first grant that has containsSub set and whose long number equals the
     * parent's or is an ancestor of it. Grants without sub-orgs or with an empty long number never
     * count, and an empty grant list yields false.
     */
    private boolean hasAllCurrentNodePerm(IFormView formView, String entityNumber, Long parentId, List<OrgSubInfo> orgsWithSub) {
        String structLongNumber = this.getStructLongNumber(formView, entityNumber, parentId);
        boolean hasAll = false;
        for (OrgSubInfo orgSubInfo : orgsWithSub) {
            if (HRStringUtils.isEmpty(orgSubInfo.getLongStructNumber())) {
                continue;
            }
            // The match is the same long number or a prefix ending at a separator, so "1!2" does not match "1!23".
            if (orgSubInfo.isContainsSub() && (structLongNumber.equals(orgSubInfo.getLongStructNumber())
                    || structLongNumber.startsWith(orgSubInfo.getLongStructNumber() + this.getSeparator()))) {
                hasAll = true;
                break;
            }
        }

        return hasAll;
    }


    /**
     * 若【全部权】: 第一层(或当前)全部显示, 标识是否叶子节点并都有权限
     */
    private List<TreeNodeBean> getFirstLevelWithAllPerm(List<TreeNodeBean> firstLevelList, List<TreeNodeBean> secondLevelList) {
        // Any first-level id named as a parent by a second-level row has children; the rest are
        // leaves.
        Set<Long> parentIdSet = secondLevelList.stream().map(TreeNodeBean::getParentId).collect(Collectors.toSet());

        for (TreeNodeBean orgBean : firstLevelList) {
            orgBean.setLeaf(!parentIdSet.contains(orgBean.getId()));
            orgBean.setHasPerm(true);
        }

        return firstLevelList;
    }


    /**
     * 若非【全部权】: 第一层(或当前)只有【自己及下级】或【下级】才显示,并标识【是否有权限】
     */
    private List<TreeNodeBean> getFirstLevelWithoutAllPerm(List<TreeNodeBean> firstLevelList, List<TreeNodeBean> secondLevelList, List<OrgSubInfo> orgsWithSub) {
        // A first-level node stays only when its structNumber equals some segment of a granted
        // long number. Example: the granted long number '1!2!2.1' gives {'1','2','2.1'}. A child
        // numbered '2' is kept, with hasPerm false unless its own id was granted, while a child
        // numbered '3' is dropped.
        Set<String> hasPermAllParentStructNumber = getAllParentStructNumber(orgsWithSub);
        Set<Long> parentIdSet = secondLevelList.stream().map(TreeNodeBean::getParentId).collect(Collectors.toSet());
        Set<Long> hasPermOrgIds = orgsWithSub.stream().map(OrgSubInfo::getOrgId).collect(Collectors.toSet());
        LOGGER.info("Got all parent struct number: [{}], hasPermOrgIds:[{}].", hasPermAllParentStructNumber, hasPermOrgIds);

        List<TreeNodeBean> result = Lists.newArrayListWithExpectedSize(16);

        for (TreeNodeBean orgBean : firstLevelList) {
            if (!hasPermAllParentStructNumber.contains(orgBean.getStructNumber())) {
                continue;
            }
            result.add(orgBean);
            // Permission is exact id membership, so a visible ancestor of a grant is shown but not
            // marked as permitted.
            orgBean.setHasPerm(hasPermOrgIds.contains(orgBean.getId()));
            orgBean.setLeaf(!parentIdSet.contains(orgBean.getId()));
        }

        return result;
    }

    /**
     * 拆分出所有的父级的结构number
     *  "1!2!2.1!2.2"
     *  -> "1","2","2.1","2.2"
     */
    private static Set<String> getAllParentStructNumber(List<OrgSubInfo> orgsWithSub) {
        // Null or empty long numbers add nothing.
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        for (OrgSubInfo orgSubInfo : orgsWithSub) {
            result.addAll(splitLongNumber(orgSubInfo.getLongStructNumber()));
        }
        return result;
    }

    private static Set<String> splitLongNumber(String longNumber) {
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.isEmpty(longNumber)) {
            return result;
        }
        // Splits on a literal '!', whatever getSeparator returns.
        String[] structNumberArr = longNumber.split("!");
        Collections.addAll(result, structNumberArr);
        return result;
    }

    /**
     * Appends the localized disabled mark only when enable is exactly the string '0'; any other
     * value, null included, returns the name unchanged.
     */
    public String getDisabledName(String oriName, String enable) {
        final String disabledPrefix = ResManager.loadKDString("（禁用）", "PermOTLazyTreeCommonHelper_1", "hrmp-hrcs-business", new Object[0]);
        String name = oriName;
        if ("0".equals(enable)) {
            name = oriName + disabledPrefix;
        }
        return name;
    }
}
