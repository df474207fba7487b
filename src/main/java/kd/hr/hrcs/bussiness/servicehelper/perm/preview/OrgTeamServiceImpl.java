/*
 * Adapts the org-team tree to TreeNodeService. The two list methods fetch admin-permitted org-team
 * nodes from PermLazyOTTreeHelper and copy each one into a TreeNodeBean through the shared
 * transfer function. getNodeAllParents rebuilds ancestor chains from the haos_adminorgstructure
 * entity. Ancestry is read from the structlongnumber column, a path whose segments are joined by
 * "!", so a row is an ancestor when its path followed by "!" starts the node's own path. The class
 * holds no mutable state; transfer is a final field set when the instance is built.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

import org.apache.commons.lang3.tuple.Pair;

public class OrgTeamServiceImpl implements TreeNodeService {

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Long relyOnStruct, Set<String> structLongNumbers, QFilter extendQFilter) {
        List<OrgTeamTreeBean> hasAdminPermOrgList = PermLazyOTTreeHelper.getHasAdminPermOrgList(parentId, struct, relyOnStruct, structLongNumbers, extendQFilter);
        // The helper's order is kept, and transfer copies each bean field by field.
        return hasAdminPermOrgList.stream().map(transfer).collect(Collectors.toList());
    }

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Long relyOnStruct, Set<String> structLongNumbers, boolean cascade) {
        List<OrgTeamTreeBean> hasAdminPermOrgList = PermLazyOTTreeHelper.getHasAdminPermOrgList(parentId, struct, relyOnStruct, Collections.emptySet(), cascade);
        return hasAdminPermOrgList.stream().map(transfer).collect(Collectors.toList());
    }

    @Override
    public Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView formView, List<Long> nodeIds, List<Long> struct, Long relyOnStruct) {
        // Copying struct leaves the caller's list unchanged when relyOnStruct is added, and the
        // set also drops duplicate project ids.
        Set<Long> structProjectIds = new HashSet<>(struct);
        structProjectIds.add(relyOnStruct);
        // Ids equal to 0 or to LONG_MINUS_ONE are dropped before they reach the "in" filters
        // below.
        structProjectIds = structProjectIds.stream().filter(it -> 0L != it && !HRCSBaseConstants.LONG_MINUS_ONE.equals(it)).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // Each of the three queries starts from its own call to getBaseQFilterList and then adds
        // its own node or path condition plus the project condition.
        List<QFilter> qFilters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        qFilters.add(new QFilter("orgteam.id", "in", nodeIds));
        qFilters.add(new QFilter("structproject.id", "in", structProjectIds));
        Set<String> structLongNumberList = new HashSet<>(16);
        Set<String> leafStructLongNumberList = new HashSet<>(16);
        // The first query reads the long number of every structure row for the requested nodes; a
        // node placed in several projects yields several long numbers.
        Arrays.stream(serviceHelper.query("structlongnumber", HRPermCommonUtil.listToQFilters(qFilters)))
                .forEach(item -> {
                    String structLongNumber = item.getString("structlongnumber");
                    leafStructLongNumberList.add(structLongNumber);
                    // collect every ancestor path of the leaf's long number
                    while (HRStringUtils.isNotEmpty(structLongNumber)) {
                        structLongNumberList.add(structLongNumber);
                        // Example: "A!B!C" adds "A!B!C", then cuts at the last "!" to "A!B", then
                        // to "A", and stops once no "!" remains.
                        int tempIndex = structLongNumber.lastIndexOf("!");
                        if (-1 == tempIndex) {
                            break;
                        }
                        structLongNumber = structLongNumber.substring(0, tempIndex);
                    }
                });
        // Leaf paths stay in the set, so a node that is also another node's ancestor is found too.
        List<QFilter> commonParentFilters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        commonParentFilters.add(new QFilter("structlongnumber", "in", structLongNumberList));
        commonParentFilters.add(new QFilter("structproject.id", "in", structProjectIds));
        // The second query loads the id and path for every collected path. Sorting by path length
        // puts shallower rows first, so each ancestor list built below runs from the root down,
        // e.g. "A", "A!B".
        List<Pair<Long, String>> commonParent = Arrays.stream(serviceHelper.query("orgteam.id,structlongnumber", HRPermCommonUtil.listToQFilters(commonParentFilters)))
                .map(it -> Pair.of(it.getLong("orgteam.id"), it.getString("structlongnumber")))
                .sorted(Comparator.comparingInt(it -> it.getRight().length()))
                .collect(Collectors.toList());
        // The third query re-reads the leaf rows to pair each leaf path with its org-team id. If
        // one id comes back for several paths, the merge function keeps the first list built.
        List<QFilter> parentFilters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        parentFilters.add(new QFilter("structlongnumber", "in", leafStructLongNumberList));
        parentFilters.add(new QFilter("structproject.id", "in", structProjectIds));
        // Each node's list takes from commonParent only its own ancestors, those whose long number
        // followed by "!" begins its own.
        return Arrays.stream(serviceHelper.query("orgteam.id,structlongnumber", HRPermCommonUtil.listToQFilters(parentFilters)))
                .collect(Collectors.toMap(
                        item -> item.getLong("orgteam.id"),
                        item -> {
                            List<Pair<Long, String>> list = new ArrayList<>();
                            // Example: for "A!B!C", both "A" and "A!B" match. "A!BC" does not
                            // match because "A!BC!" is not a prefix. The node's own row is skipped
                            // because a match needs the trailing "!".
                            list.addAll(commonParent.stream()
                                    .filter(p -> item.getString("structlongnumber").startsWith(p.getRight() + "!"))
                                    .collect(Collectors.toList()));
                            // The node itself is appended last, so the final pair in every list is
                            // the node and the earlier pairs are its ancestors in root-first
                            // order.
                            list.add(list.size(), Pair.of(item.getLong("orgteam.id"), item.getString("structlongnumber")));
                            return list;
                        },
                        (oldValue, newValue) -> oldValue
                ));
    }

    /**
     * Both list methods use this field-by-field copy from OrgTeamTreeBean. As an instance field it
     * is set at construction, before any method can run, even though it is declared after them.
     */
    private final Function<OrgTeamTreeBean, TreeNodeBean> transfer = (orgTeamTreeBean) -> {
        TreeNodeBean treeNodeBean = new TreeNodeBean();
        treeNodeBean.setId(orgTeamTreeBean.getId());
        treeNodeBean.setNumber(orgTeamTreeBean.getNumber());
        treeNodeBean.setName(orgTeamTreeBean.getName());
        treeNodeBean.setParentId(orgTeamTreeBean.getParentId());
        treeNodeBean.setStructNumber(orgTeamTreeBean.getStructNumber());
        treeNodeBean.setStructLongNumber(orgTeamTreeBean.getStructLongNumber());
        treeNodeBean.setLeaf(orgTeamTreeBean.isLeaf());
        treeNodeBean.setHasPerm(orgTeamTreeBean.isHasPerm());
        treeNodeBean.setIncludeSub(orgTeamTreeBean.isIncludesub());
        treeNodeBean.setIncludeSubAdminOrg(orgTeamTreeBean.isIncludeSubAdminOrg());
        treeNodeBean.setChecked(orgTeamTreeBean.isChecked());
        treeNodeBean.setCurrentClassify(orgTeamTreeBean.getCurrentClassify());
        treeNodeBean.setCurrentStructProject(orgTeamTreeBean.getStructProject());
        treeNodeBean.setCurrentStructProjectRelyOn(orgTeamTreeBean.getStructProjectRelyOn());
        return treeNodeBean;
    };
}
