/*
 * Supplies the generic variant of the preview tree. It reads the entity named by the entityNumber
 * parameter directly and keys nodes by that entity's own id. Every user is given the all-org
 * scope. Queries keep only enabled rows in status C, plus the current version when the entity
 * defines iscurrentversion.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;

public class CommonTreeNodeServiceImpl extends AbstractTreeNodeService {
    @Override
    protected AuthorizedOrgResultWithSub getHasPermAdminOrgWithSub(IFormView formView) {
        return AuthorizedOrgResultWithSub.allOrg();
    }

    @Override
    protected String getStructEntityNumber(String entityNumber) {
        return entityNumber;
    }

    @Override
    protected String getStructLongNumber(IFormView formView, String entityNumber, Long id) {
        String structEntityNumber = getStructEntityNumber(entityNumber);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityNumber);
        // Reads the row by primary key alone; the base filters are not applied here.
        DynamicObject item = serviceHelper.queryOriginalOne("longnumber", id);

        return item.getString("longnumber");
    }

    @Override
    protected List<QFilter> getBaseFilter(IFormView formView) {
        List<QFilter> baseFilter = Lists.newArrayListWithExpectedSize(16);
        QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
        String entityNumber = formView.getFormShowParameter().getCustomParam("entityNumber");
        if (Objects.nonNull(paramFilter)) {
            baseFilter.add(paramFilter);
        }

        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        baseFilter.addAll(Arrays.asList(enableFilter, statusFilter));
        // 有效期属性
        addHisFilter(entityNumber, baseFilter);
        return baseFilter;
    }

    @Override
    protected String getPrimaryKey() {
        return "id";
    }

    @Override
    protected String getSelectFields() {
        // structnumber is the long number itself, so struct numbers here are full paths rather
        // than single codes.
        return "id,number,name,enable,parent.id parentid,longnumber longnumber,longnumber structnumber";
    }

    @Override
    protected String getOrderBy() {
        return "number";
    }

    @Override
    protected String getSeparator() {
        // Ancestor lookups in getNodeAllParents cut long numbers at '.' for these entities.
        return ".";
    }

    //添加有效期的过滤条件
    public void addHisFilter(String entityNumber,List<QFilter> baseFilter){
        // Reads the entity's fields from cached metadata. The current-version filter is added only
        // when a field named iscurrentversion exists, so other entities are not filtered by
        // version.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        if(allFields.containsKey("iscurrentversion")){
            baseFilter.add(new QFilter("iscurrentversion", QCP.equals, "1"));
        }
    }
}
