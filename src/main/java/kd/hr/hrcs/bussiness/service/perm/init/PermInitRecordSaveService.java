/*
 * Copies the parsed rows of a permission-initialization import into the stored record document and
 * saves it. saveImportData loads the record by id, then calls four builders in turn: user
 * dimensions (with optional organization-range and dimension-value sub-entries), business data
 * rules, base-data rules and field permissions. Each builder starts from an empty entry collection
 * of the record and adds one row per model in the matching list of the PermInitRecord. Each built
 * collection is set onto the record in place of its current one. The record's init count is then
 * set, and the record is written with a single saveOne call.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.ImportUserBdDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDimModel;
import kd.hr.hrcs.common.model.perminit.ImportUserFieldModel;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;

/**
 * 描述：保存明细数据至导入初始化记录单
 */
public class PermInitRecordSaveService {

    private static final Log LOGGER = LogFactory.getLog(PermInitRecordSaveService.class);
    /**
     * One helper bound to the hrcs_perminitrecord entity serves every method here: loading the
     * record, creating empty entry collections and rows, and saving.
     */
    private static final HRBaseServiceHelper PERM_INIT_HELPER = new HRBaseServiceHelper("hrcs_perminitrecord");

    /**
     * Returns false only when no record exists for the id, and true otherwise. An empty
     * user-dimension list returns true before anything is loaded, so nothing is saved even if the
     * other three lists hold rows.
     */
    public static boolean saveImportData(PermInitRecord initRecord) {
        if (CollectionUtils.isEmpty(initRecord.getUserDimModelList())) {
            LOGGER.info("userDimModelList is empty,not need to save.recordId={}", initRecord.getId());
            return true;
        }
        // 加载初始化记录单据
        DynamicObject recordDyna = PERM_INIT_HELPER.loadSingle(initRecord.getId());
        // A missing record is logged and reported as false; no record is created.
        if (recordDyna == null) {
            LOGGER.info("perminit record not exist. recordId={}", initRecord.getId());
            return false;
        }

        // 构建数据用户维度分录
        DynamicObjectCollection userDimEntryColl = buildUserDimEntry(recordDyna, initRecord);
        recordDyna.set("userdimentry", userDimEntryColl);

        // 构建业务数据规则分录
        DynamicObjectCollection userDataRuleEntryColl = buildUserDataRuleEntry(recordDyna, initRecord);
        recordDyna.set("userdataruleentry", userDataRuleEntryColl);

        // 构建基础资料数据规则分录
        DynamicObjectCollection userBdDataRuleEntryColl = buildUserBdDataRuleEntry(recordDyna, initRecord);
        recordDyna.set("userbdentry", userBdDataRuleEntryColl);

        // 构建字段权限分录
        DynamicObjectCollection userFieldEntryColl = buildUserFieldEntry(recordDyna, initRecord);
        recordDyna.set("userfieldentry", userFieldEntryColl);

        // 保存初始化记录条数
        recordDyna.set("initnumber", userDimEntryColl.size());

        // One save writes the header count and all four entry collections together. The count set
        // just before comes only from the user-dimension rows, so 3 dimension rows and 5 field
        // rows store 3.
        PERM_INIT_HELPER.saveOne(recordDyna);
        return true;
    }

    /**
     * 构建用户维度分录
     *
     * @param recordDyna 初始化记录单据
     * @param initRecord 记录单据模型对象
     * @return 用户维度分录
     */
    private static DynamicObjectCollection buildUserDimEntry(DynamicObject recordDyna, PermInitRecord initRecord) {
        // Rows are added to a fresh collection bound to the record, not to the rows loaded with
        // it.
        DynamicObjectCollection userDimEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "userdimentry");
        // saveImportData has already returned on an empty list, so here this only yields an empty
        // collection.
        if (CollectionUtils.isEmpty(initRecord.getUserDimModelList())) {
            return userDimEntryColl;
        }
        for (ImportUserDimModel userDimModel : initRecord.getUserDimModelList()) {
            // Each row is created from the entry name alone and joins the record's collection only
            // at the end of its iteration.
            DynamicObject userDimEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("userdimentry");
            userDimEntryDyna.set("dim_user", userDimModel.getUserId());
            userDimEntryDyna.set("dim_fileorg", userDimModel.getFileOrgId());
            userDimEntryDyna.set("dim_role", userDimModel.getRoleId());
            userDimEntryDyna.set("dim_validstart", userDimModel.getValidStart());
            userDimEntryDyna.set("dim_validend", userDimModel.getValidEnd());
            // The string form of the custom-enable flag is stored. The boolean form decides below
            // whether sub-entries are written.
            userDimEntryDyna.set("dim_customenable", userDimModel.getCustomEnableStr());
            userDimEntryDyna.set("dim_bucafunc", userDimModel.getBucaFuncId());
            userDimEntryDyna.set("dim_errormsg", userDimModel.getErrorMsg());
            // When custom enable is off, any org ranges and dimension values on the model are not
            // stored.
            if (userDimModel.getCustomEnable()) {
                // 保存组织范围及维度值子分录
                if (CollectionUtils.isNotEmpty(userDimModel.getOrgRangeList())) {
                    // dim_orgrange is a multi-select field. Each org id becomes one element of the
                    // field's own type, holding the id in fbasedataid.
                    DynamicObjectCollection orgRangeColl = userDimEntryDyna.getDynamicObjectCollection("dim_orgrange");
                    DynamicObjectType orgRangeType = orgRangeColl.getDynamicObjectType();
                    for (Long orgId : userDimModel.getOrgRangeList()) {
                        DynamicObject orgDyna = new DynamicObject(orgRangeType);
                        orgDyna.set("fbasedataid", orgId);
                        orgRangeColl.add(orgDyna);
                    }
                }
                if (CollectionUtils.isNotEmpty(userDimModel.getDimValues())) {
                    // Each DimValueBean becomes one row of the userdimvalueentry sub-entry under
                    // this user-dimension row.
                    DynamicObjectCollection dimvalSubEntryColl = userDimEntryDyna.getDynamicObjectCollection("userdimvalueentry");
                    DynamicObjectType dimvalType = dimvalSubEntryColl.getDynamicObjectType();
                    for (DimValueBean dimValue : userDimModel.getDimValues()) {
                        DynamicObject dimvalDyna = new DynamicObject(dimvalType);
                        dimvalDyna.set("dim_dimension", dimValue.getDimId());
                        dimvalDyna.set("dim_otclassify", dimValue.getOtClassifyId());
                        dimvalDyna.set("dim_dimval", dimValue.getDimVal());
                        dimvalDyna.set("dim_isall", dimValue.isAll());
                        dimvalDyna.set("dim_structproject", dimValue.getStructProjectId());
                        dimvalSubEntryColl.add(dimvalDyna);
                    }
                }
            }
            userDimEntryColl.add(userDimEntryDyna);
        }
        return userDimEntryColl;
    }

    /**
     * 构建业务规则分录
     *
     * @param recordDyna 初始化记录单据
     * @param initRecord 记录单据模型对象
     * @return 业务规则分录
     */
    private static DynamicObjectCollection buildUserDataRuleEntry(DynamicObject recordDyna, PermInitRecord initRecord) {
        // Business data-rule rows go into a fresh userdataruleentry collection, one row per model
        // and with no custom-enable condition.
        DynamicObjectCollection userDataRuleEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "userdataruleentry");
        if (CollectionUtils.isEmpty(initRecord.getUserDataRuleModelList())) {
            return userDataRuleEntryColl;
        }
        for (ImportUserDataRuleModel userDataRuleModel : initRecord.getUserDataRuleModelList()) {
            DynamicObject userDataRuleEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("userdataruleentry");
            userDataRuleEntryDyna.set("dr_user", userDataRuleModel.getUserId());
            userDataRuleEntryDyna.set("dr_fileorg", userDataRuleModel.getFileOrgId());
            userDataRuleEntryDyna.set("dr_role", userDataRuleModel.getRoleId());
            userDataRuleEntryDyna.set("dr_errormsg", userDataRuleModel.getErrorMsg());
            userDataRuleEntryDyna.set("dr_app", userDataRuleModel.getAppId());
            userDataRuleEntryDyna.set("dr_entitytype", userDataRuleModel.getEntityNumber());
            userDataRuleEntryDyna.set("dr_datarule", userDataRuleModel.getDataRuleId());
            // 保存权限项,多选
            DynamicObjectCollection permItemColl = userDataRuleEntryDyna.getDynamicObjectCollection("dr_permitemmulti");
            DynamicObjectType permItemType = permItemColl.getDynamicObjectType();
            // Unlike the org-range loop, this list is iterated with no null or empty check, so
            // every model must supply a non-null list. An empty list leaves dr_permitemmulti with
            // no selections.
            for (String permItemId : userDataRuleModel.getPermItemList()) {
                DynamicObject permItemDyna = new DynamicObject(permItemType);
                permItemDyna.set("fbasedataid", permItemId);
                permItemColl.add(permItemDyna);
            }
            userDataRuleEntryColl.add(userDataRuleEntryDyna);
        }
        return userDataRuleEntryColl;
    }

    /**
     * 构建基础资料规则分录
     *
     * @param recordDyna 初始化记录单据
     * @param initRecord 记录单据模型对象
     * @return 基础资料规则分录
     */
    private static DynamicObjectCollection buildUserBdDataRuleEntry(DynamicObject recordDyna, PermInitRecord initRecord) {
        // Base-data rule rows also carry the property key and the property entity number. They
        // have no sub-entries.
        DynamicObjectCollection userBdDataRuleEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "userbdentry");
        if (CollectionUtils.isEmpty(initRecord.getUserBdDataRuleModelList())) {
            return userBdDataRuleEntryColl;
        }
        for (ImportUserBdDataRuleModel userBdDataRuleModel : initRecord.getUserBdDataRuleModelList()) {
            DynamicObject userBdDataRuleEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("userbdentry");
            userBdDataRuleEntryDyna.set("bd_user", userBdDataRuleModel.getUserId());
            userBdDataRuleEntryDyna.set("bd_fileorg", userBdDataRuleModel.getFileOrgId());
            userBdDataRuleEntryDyna.set("bd_role", userBdDataRuleModel.getRoleId());
            userBdDataRuleEntryDyna.set("bd_errormsg", userBdDataRuleModel.getErrorMsg());
            userBdDataRuleEntryDyna.set("bd_app", userBdDataRuleModel.getAppId());
            userBdDataRuleEntryDyna.set("bd_entitytype", userBdDataRuleModel.getEntityNumber());
            userBdDataRuleEntryDyna.set("bd_propkey", userBdDataRuleModel.getPropKey());
            userBdDataRuleEntryDyna.set("bd_propentnum", userBdDataRuleModel.getPropEntNum());
            userBdDataRuleEntryDyna.set("bd_datarule", userBdDataRuleModel.getDataRuleId());
            userBdDataRuleEntryColl.add(userBdDataRuleEntryDyna);
        }
        return userBdDataRuleEntryColl;
    }

    /**
     * 构建字段权限分录
     *
     * @param recordDyna 初始化记录单据
     * @param initRecord 记录单据模型对象
     * @return 字段权限分录
     */
    private static DynamicObjectCollection buildUserFieldEntry(DynamicObject recordDyna, PermInitRecord initRecord) {
        // Field-permission rows go into a fresh userfieldentry collection, one per model.
        DynamicObjectCollection userFieldEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "userfieldentry");
        if (CollectionUtils.isEmpty(initRecord.getUserFieldModelList())) {
            return userFieldEntryColl;
        }
        for (ImportUserFieldModel userFieldModel : initRecord.getUserFieldModelList()) {
            DynamicObject userFieldEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("userfieldentry");
            userFieldEntryDyna.set("field_user", userFieldModel.getUserId());
            userFieldEntryDyna.set("field_fileorg", userFieldModel.getFileOrgId());
            userFieldEntryDyna.set("field_role", userFieldModel.getRoleId());
            userFieldEntryDyna.set("field_errormsg", userFieldModel.getErrorMsg());
            userFieldEntryDyna.set("field_app", userFieldModel.getAppId());
            userFieldEntryDyna.set("field_entitytype", userFieldModel.getEntityNumber());
            userFieldEntryDyna.set("field_propkey", userFieldModel.getPropKey());
            // The read and write flags are stored as the strings "1" and "0" through
            // getFieldStatusStr.
            userFieldEntryDyna.set("field_canread", getFieldStatusStr(userFieldModel.isCanRead()));
            userFieldEntryDyna.set("field_canwrite", getFieldStatusStr(userFieldModel.isCanWrite()));
            userFieldEntryColl.add(userFieldEntryDyna);
        }
        return userFieldEntryColl;
    }

    /**
     * Maps true to "1" and false to "0". The Boolean is unboxed, so callers must pass a non-null
     * value.
     */
    private static String getFieldStatusStr(Boolean can) {
        if (can) {
            return "1";
        }
        return "0";
    }
}
