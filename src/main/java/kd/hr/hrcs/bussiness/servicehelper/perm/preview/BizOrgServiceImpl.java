/*
 * Supplies the organization-structure variant of the preview tree. Every query reads
 * bos_org_structure, limited to status C and to the default view of the function id passed as
 * currentHRbuCaFunc, plus any filter passed in the form parameters. Users whose group minimum
 * level is 0 to 2 see everything. Other users get the orgs bound to the function's admin groups,
 * each resolved to its long number in that view and granted together with its sub-orgs.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;

public class BizOrgServiceImpl extends AbstractTreeNodeService {

    private final Log LOGGER = LogFactory.getLog(BizOrgServiceImpl.class);

    @Override
    protected AuthorizedOrgResultWithSub getHasPermAdminOrgWithSub(IFormView formView) {
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        LOGGER.info("Got level:[{}].", level);

        // 0-2 的等级拥有全部权
        if (level >= 0L && level <= 2L) {
            return AuthorizedOrgResultWithSub.allOrg();
        }

        String currentHRbuCaFunc = formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        // The function id arrives as a string parameter; Long.parseLong throws
        // NumberFormatException when it is absent or not numeric.
        List<Long> adminGroupFuncIds = HRPermServiceHelper.getAdminGroupFunc(Long.parseLong(currentHRbuCaFunc));

        // 获取当前所有行政组职能对应的bean list
        List<TreeNodeBean> orgBeans = this.getStructBeansByIds(formView, adminGroupFuncIds);
        // Collectors.toMap throws IllegalStateException if the same org id comes back in two rows.
        Map<Long, TreeNodeBean> orgBeanMap = orgBeans.stream().collect(Collectors.toMap(TreeNodeBean::getId, bean -> bean));
        LOGGER.info("Got all admin group func ids: [{}], orgBeans:[{}], orgBeanMap:[{}]", adminGroupFuncIds, orgBeans, orgBeanMap);

        List<OrgSubInfo> orgSubInfos = Lists.newArrayListWithCapacity(adminGroupFuncIds.size());
        // Walks the function's org ids in their given order; an id with no structure row in the
        // current default view is dropped and grants nothing.
        for (Long orgId : adminGroupFuncIds) {
            TreeNodeBean orgBean = orgBeanMap.get(orgId);
            if (orgBean != null) {
                // containsSub is true for each grant, which lets hasAllCurrentNodePerm accept any
                // parent that lies beneath it.
                orgSubInfos.add(new OrgSubInfo(orgId, true, orgBean.getStructNumber(), orgBean.getStructLongNumber()));
            }
        }
        // false marks a partial scope, so the caller checks the grants node by node.
        return new AuthorizedOrgResultWithSub(false, orgSubInfos);
    }

    @Override
    protected String getStructEntityNumber(String entityNumber) {
        // The page's entity number is ignored; every query of this tree reads the org structure
        // entity.
        return "bos_org_structure";
    }

    @Override
    protected String getStructLongNumber(IFormView formView, String entityNumber, Long id) {
        String structEntityNumber = getStructEntityNumber(entityNumber);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityNumber);
        // The org's row in the current function's default view, as the tree's other queries read
        // it; throws NullPointerException if the org has no row there.
        String hrBuCaFuncId = formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        QFilter viewFilter = new QFilter("view.id", QCP.equals, Long.valueOf(hrBuCaFuncId));
        QFilter viewDefaultFilter = new QFilter("view.isdefault", QCP.equals, "1");
        DynamicObject item = serviceHelper.queryOriginalOne("longnumber", new QFilter[]{new QFilter("org.id", QCP.equals, id), viewFilter, viewDefaultFilter});

        return item.getString("longnumber");
    }

    @Override
    protected List<QFilter> getBaseFilter(IFormView formView) {
        List<QFilter> baseFilter = Lists.newArrayListWithExpectedSize(16);
        String hrBuCaFuncId = formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        // 处理参数带入的filter
        QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
        if (Objects.nonNull(paramFilter)) {
            baseFilter.add(paramFilter);
        }

        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter viewFilter = new QFilter("view.id", QCP.equals, Long.valueOf(hrBuCaFuncId));
        // 只取默认视图
        QFilter viewDefaultFilter = new QFilter("view.isdefault", QCP.equals, "1");

        baseFilter.addAll(Arrays.asList(statusFilter, viewFilter, viewDefaultFilter));
        return baseFilter;
    }

    @Override
    protected String getPrimaryKey() {
        // Structure rows are keyed by the org they place, so node ids are org ids rather than
        // structure row ids.
        return "org.id";
    }

    @Override
    protected String getSelectFields() {
        // structnumber repeats org.number, so the tree compares org numbers with the segments of
        // granted long numbers.
        return "org.id id,parent.id parentid,org.number number,org.name name,org.enable enable, longnumber longnumber,org.number structnumber";
    }

    @Override
    protected String getOrderBy() {
        return "org.number";
    }

    @Override
    protected String getSeparator() {
        // Matches the '!' that splitLongNumber splits on, so ancestor prefixes and segment lookups
        // agree for org trees.
        return "!";
    }

    /**
     * 根据id list，查询出对应行政组的bean list
     */
    private List<TreeNodeBean> getStructBeansByIds(IFormView formView, List<Long> orgIds) {
        // Fetches only the id, number and long number, which are the fields needed to build an
        // OrgSubInfo.
        String selectFields = "org.id id,org.number structnumber,longnumber";
        List<QFilter> baseQFilterList = this.getBaseFilter(formView);
        QFilter idsQFilter = new QFilter("org.id", QCP.in, orgIds);
        baseQFilterList.add(idsQFilter);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
        // 查询出的是平面的数据
        DynamicObjectCollection orgColl = serviceHelper.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));

        return orgColl.stream().map((dyno) -> {
            TreeNodeBean treeNodeBean = new TreeNodeBean();
            treeNodeBean.setId(dyno.getLong("id"));
            treeNodeBean.setStructNumber(dyno.getString("structnumber"));
            treeNodeBean.setStructLongNumber(dyno.getString("longnumber"));
            treeNodeBean.setCurrentClassify(PermOrgConst.OT_CLASSIFY_ADMIN_FUNC_ID);
            return treeNodeBean;
        }).collect(Collectors.toList());
    }

}
