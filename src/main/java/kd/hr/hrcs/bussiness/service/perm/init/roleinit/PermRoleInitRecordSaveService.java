/*
 * Copies the role initialization models held by a PermRoleInitRecord into the matching
 * hrcs_perminitrecord row and saves that row once. saveImportData is the only entry point. It
 * loads the stored row, calls one private builder for each entry (role base, function items,
 * dimensions, data ranges, field permissions), attaches each result and records how many roles
 * were built. Each builder starts from a freshly generated empty collection, so rows already
 * stored on the record are replaced, not merged. Role names and remarks go through
 * buildLocaleString, which turns prefixed multilingual map keys into one locale string.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DimInitCheckedBO;
import kd.hr.hrcs.common.model.perminit.DimInitModel;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.FieldPermInitModel;
import kd.hr.hrcs.common.model.perminit.FunctionItemInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p> 角色初始化信息保存</p>
 */
public class PermRoleInitRecordSaveService {
    /*日志*/
    private static final Log LOGGER = LogFactory.getLog(PermRoleInitRecordSaveService.class);
    /**
     * One helper on the record entity serves every builder, both to create the empty entry
     * collections and rows and to load and save the head row.
     */
    private static final HRBaseServiceHelper PERM_INIT_HELPER = new HRBaseServiceHelper("hrcs_perminitrecord");

    /**
     * @description <p>角色初始化数据保存<p/>
     *
     * @param initRecord 角色初始化记录
     * @return 记录不存在时返回false
     */
    public static boolean saveImportData(PermRoleInitRecord initRecord) {
        // An empty role list is treated as success with nothing written, so the stored record
        // keeps its old entries and the false result is reserved for a missing record.
        if (CollectionUtils.isEmpty(initRecord.getRoleInitModelList())) {
            LOGGER.info("roleInitModelList is empty,not need to save.recordId={}",initRecord.getId());
            return true;
        }
        // The row is looked up by the id carried on the in-memory record, so the record must
        // already have been created before import data is saved.
        DynamicObject recordDyna = PERM_INIT_HELPER.loadSingle(initRecord.getId());
        if(recordDyna == null){
            LOGGER.info("role perminit record not exist. recordId={}",initRecord.getId());
            return false;
        }
        // 角色信息子单据组装
        DynamicObjectCollection roleBaseEntryColl = buildRoleBaseEntry(recordDyna, initRecord);
        recordDyna.set("rolebaseentry", roleBaseEntryColl);
        // 角色功能权限子单据组装
        DynamicObjectCollection roleFuncEntryColl = buildRoleFuncEntry(recordDyna, initRecord);
        recordDyna.set("rolefuncentry", roleFuncEntryColl);
        // 角色维度子单据组装
        DynamicObjectCollection roleDimEntryColl = buildRoleDimEntry(recordDyna, initRecord);
        recordDyna.set("roledimentry", roleDimEntryColl);
        // 角色数据范围子单据组装
        DynamicObjectCollection roleDataEntryColl = buildRoleDataEntry(recordDyna, initRecord);
        recordDyna.set("roledataentry", roleDataEntryColl);
        // 角色字段权限子单据组装
        DynamicObjectCollection roleFieldEntryColl = buildRoleFieldEntry(recordDyna, initRecord);
        recordDyna.set("rolefieldentry", roleFieldEntryColl);
        // The count comes from the base entry, which holds one row per RoleInitModel. For example,
        // three role models give initnumber 3, however many function, dimension or field rows were
        // built.
        recordDyna.set("initnumber", roleBaseEntryColl.size());
        PERM_INIT_HELPER.saveOne(recordDyna);
        return true;
    }

    /**
     * Builds one data-range row per DataRangeInitModel. Each row carries its own organization
     * multi-select values and a nested sub-entry of dimension values.
     */
    private static DynamicObjectCollection buildRoleDataEntry(DynamicObject recordDyna, PermRoleInitRecord initRecord) {
        DynamicObjectCollection roleDataEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "roledataentry");
        if(CollectionUtils.isEmpty(initRecord.getDataRangeInitModelList())){
            return roleDataEntryColl;
        }
        for (DataRangeInitModel roleDataModel : initRecord.getDataRangeInitModelList()) {
            DynamicObject roleDataEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("roledataentry");
            roleDataEntryDyna.set("rdata_rolenumber", roleDataModel.getRoleNumber());
            roleDataEntryDyna.set("rdata_bucafunc", roleDataModel.getBuCaFuncId());
            // 用户可访问组织范围
            if (CollectionUtils.isNotEmpty(roleDataModel.getOrgRangeList())) {
                // The organization range is a multi-select collection on the row, so each
                // organization id becomes a new element of that collection's type, with the id set
                // in fbasedataid.
                DynamicObjectCollection orgRangeColl = roleDataEntryDyna.getDynamicObjectCollection("rdata_orgrange");
                DynamicObjectType orgRangeType = orgRangeColl.getDynamicObjectType();
                for (Long orgId : roleDataModel.getOrgRangeList()) {
                    DynamicObject orgDyna = new DynamicObject(orgRangeType);
                    orgDyna.set("fbasedataid",orgId);
                    orgRangeColl.add(orgDyna);
                }
            }
            // 维度值
            if (CollectionUtils.isNotEmpty(roleDataModel.getDimValues())) {
                // Dimension values go into a sub-entry under this data row, one sub-row per
                // DimValueBean, and keep the all-values flag and the structure project next to the
                // value.
                DynamicObjectCollection dimvalSubEntryColl = roleDataEntryDyna.getDynamicObjectCollection("roledatavalentry");
                DynamicObjectType dimvalType = dimvalSubEntryColl.getDynamicObjectType();
                for (DimValueBean dimValue : roleDataModel.getDimValues()) {
                    DynamicObject dimvalDyna = new DynamicObject(dimvalType);
                    dimvalDyna.set("rdata_dimension",dimValue.getDimId());
                    dimvalDyna.set("rdata_dimval",dimValue.getDimVal());
                    dimvalDyna.set("rdata_isall",dimValue.isAll());
                    dimvalDyna.set("rdata_structproject",dimValue.getStructProjectId());
                    dimvalSubEntryColl.add(dimvalDyna);
                }
            }
            roleDataEntryColl.add(roleDataEntryDyna);
        }
        return roleDataEntryColl;
    }

    /**
     * Builds exactly one field-permission row per FieldPermInitModel, copying the view and edit
     * flags as they are. An empty or null model list leaves the entry empty.
     */
    private static DynamicObjectCollection buildRoleFieldEntry(DynamicObject recordDyna, PermRoleInitRecord initRecord) {
        DynamicObjectCollection roleFieldEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "rolefieldentry");
        if(CollectionUtils.isEmpty(initRecord.getFieldPermInitModelList())){
            return roleFieldEntryColl;
        }
        for (FieldPermInitModel roleFieldModel : initRecord.getFieldPermInitModelList()) {
            DynamicObject roleFieldEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("rolefieldentry");
            roleFieldEntryDyna.set("rfield_rolenumber", roleFieldModel.getRoleNumber());
            roleFieldEntryDyna.set("rfield_app", roleFieldModel.getAppId());
            roleFieldEntryDyna.set("rfield_entitytype", roleFieldModel.getEntityNum());
            roleFieldEntryDyna.set("rfield_propkey", roleFieldModel.getFieldNumber());
            roleFieldEntryDyna.set("rfield_canread", roleFieldModel.getView());
            roleFieldEntryDyna.set("rfield_canwrite", roleFieldModel.getEdit());
            roleFieldEntryColl.add(roleFieldEntryDyna);
        }
        return roleFieldEntryColl;
    }

    /**
     * A DimInitModel can yield several rows, one for each checked dimension in its map. The map
     * keys are ignored, and the dimension id is read from the checked object.
     */
    private static DynamicObjectCollection buildRoleDimEntry(DynamicObject recordDyna, PermRoleInitRecord initRecord) {
        DynamicObjectCollection roleDimEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "roledimentry");
        if(CollectionUtils.isEmpty(initRecord.getDimInitModelList())){
            return roleDimEntryColl;
        }
        for (DimInitModel roleDimModel : initRecord.getDimInitModelList()) {
            for (Map.Entry<String, DimInitCheckedBO> entry : roleDimModel.getDimCheckedMap().entrySet()) {
                DimInitCheckedBO dimInitCheckedBO = entry.getValue();
                // Unchecked dimensions produce no row. For example, a map with two checked and one
                // unchecked dimension adds two rows sharing the model's role number and function.
                if (!dimInitCheckedBO.getCheck()) {
                    continue;
                }
                DynamicObject roleDimEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("roledimentry");
                roleDimEntryDyna.set("rdim_rolenumber", roleDimModel.getRoleNumber());
                roleDimEntryDyna.set("rdim_bucafunc", roleDimModel.getBuCaFuncId());
                roleDimEntryDyna.set("rdim_dimension", dimInitCheckedBO.getDimId());
                roleDimEntryColl.add(roleDimEntryDyna);
            }
        }
        return roleDimEntryColl;
    }

    /**
     * Fans each function item out by role. The item's roleCheckedMap is keyed by role number, and
     * only the boolean half of each pair decides whether a row is written. The integer half is not
     * read here.
     */
    private static DynamicObjectCollection buildRoleFuncEntry(DynamicObject recordDyna, PermRoleInitRecord initRecord) {
        DynamicObjectCollection roleFuncEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "rolefuncentry");
        if(CollectionUtils.isEmpty(initRecord.getFunctionItemInitModelList())){
            return roleFuncEntryColl;
        }
        for (FunctionItemInitModel roleFuncModel : initRecord.getFunctionItemInitModelList()) {
            for (Map.Entry<String, Pair<Integer, Boolean>> entry : roleFuncModel.getRoleCheckedMap().entrySet()) {
                Pair<Integer, Boolean> pair = entry.getValue();
                // For example, a map with R1 set to (0, true) and R2 set to (1, false) produces a
                // single row, for R1.
                if (!pair.getRight()) {
                    continue;
                }
                DynamicObject roleFuncEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("rolefuncentry");
                // The role number comes from the map key, not from the model, because one function
                // item is shared by several roles.
                roleFuncEntryDyna.set("rfunc_rolenumber", entry.getKey());
                roleFuncEntryDyna.set("rfunc_app", roleFuncModel.getAppId());
                roleFuncEntryDyna.set("rfunc_entitytype", roleFuncModel.getEntityNum());
                roleFuncEntryDyna.set("rfunc_permitem", roleFuncModel.getPermItemId());
                roleFuncEntryColl.add(roleFuncEntryDyna);
            }
        }
        return roleFuncEntryColl;
    }

    /**
     * Builds one base row per RoleInitModel, holding the role's number, multilingual name and
     * remark, group, property, flags, creating admin group, use scope and the two open-scope admin
     * group lists.
     */
    private static DynamicObjectCollection buildRoleBaseEntry(DynamicObject recordDyna, PermRoleInitRecord initRecord) {
        DynamicObjectCollection roleBaseEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "rolebaseentry");
        if(CollectionUtils.isEmpty(initRecord.getRoleInitModelList())){
            return roleBaseEntryColl;
        }
        for (RoleInitModel roleInitModel : initRecord.getRoleInitModelList()) {
            DynamicObject roleBaseEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("rolebaseentry");
            roleBaseEntryDyna.set("rbase_number", roleInitModel.getRoleNumber());
            // 角色名称
            ILocaleString nameLocale = buildLocaleString(roleInitModel.getMulLangMap(), "roleName");
            roleBaseEntryDyna.set("rbase_name", nameLocale);
            roleBaseEntryDyna.set("rbase_group", roleInitModel.getRoleGroupId());
            roleBaseEntryDyna.set("rbase_property", roleInitModel.getRoleProperty());
            roleBaseEntryDyna.set("rbase_isintersection", roleInitModel.getRoleCBisIntersection());
            roleBaseEntryDyna.set("rbase_createadmingrp", roleInitModel.getCreateAdminGrpId());
            roleBaseEntryDyna.set("rbase_usescope", roleInitModel.getUseScope());
            // 1.有视图权限的维护组
            if (CollectionUtils.isNotEmpty(roleInitModel.getOpenRangeWithViewIds())) {
                // Admin groups with view rights and those with edit rights go into two separate
                // multi-select collections, each element holding one group id in fbasedataid.
                DynamicObjectCollection openScopeViewColl = roleBaseEntryDyna.getDynamicObjectCollection("rbase_openscopeview");
                DynamicObjectType openScopeViewType = openScopeViewColl.getDynamicObjectType();
                for (Long adminGroupId : roleInitModel.getOpenRangeWithViewIds()) {
                    DynamicObject openScopeViewDyna = new DynamicObject(openScopeViewType);
                    openScopeViewDyna.set("fbasedataid",adminGroupId);
                    openScopeViewColl.add(openScopeViewDyna);
                }
            }
            // 2.有编辑权限的维护组
            if (CollectionUtils.isNotEmpty(roleInitModel.getOpenRangeWithEditIds())) {
                DynamicObjectCollection openScopeEditColl = roleBaseEntryDyna.getDynamicObjectCollection("rbase_openscopeedit");
                DynamicObjectType openScopeEditType = openScopeEditColl.getDynamicObjectType();
                for (Long adminGroupId : roleInitModel.getOpenRangeWithEditIds()) {
                    DynamicObject openScopeEditDyna = new DynamicObject(openScopeEditType);
                    openScopeEditDyna.set("fbasedataid",adminGroupId);
                    openScopeEditColl.add(openScopeEditDyna);
                }
            }
            // 角色说明
            ILocaleString remarkLocale = buildLocaleString(roleInitModel.getMulLangMap(), "roleRemark");
            roleBaseEntryDyna.set("rbase_remark", remarkLocale);
            roleBaseEntryColl.add(roleBaseEntryDyna);
        }
        return roleBaseEntryColl;
    }

    private static String getFieldStatusStr(Boolean can){
        if (can) {
           return "1";
        }
        return "0";
    }

    /**
     * Collects the map entries whose key starts with the prefix plus an underscore and uses the
     * rest of the key as the language code. For example, with prefix roleName, the key
     * roleName_zh_CN gives language zh_CN, while roleRemark_zh_CN is skipped. A null map throws,
     * because entrySet is called without a check.
     */
    private static ILocaleString buildLocaleString(Map<String, String> mulLangMap, String propKey){
        ILocaleString nameLocale = new LocaleString();
        for (Map.Entry<String, String> entry : mulLangMap.entrySet()) {
            String key = entry.getKey();
            if(key.startsWith(propKey + "_")){
                // replaceFirst treats the prefix as a regular expression, which matches it
                // literally only while the prefix holds no regex metacharacters, as with roleName
                // and roleRemark.
                String lang = key.replaceFirst(propKey + "_", "");
                nameLocale.setItem(lang, entry.getValue());
            }
        }
        return nameLocale;
    }

}
