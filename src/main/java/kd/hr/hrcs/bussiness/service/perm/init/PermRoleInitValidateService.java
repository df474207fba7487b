/*
 * Validates a role import record sheet by sheet, in a fixed order: role basics, function items,
 * dimensions, data ranges and field permissions. Each check collects messages keyed by sheet row
 * number, and most passes then drop the flagged rows from the record's model lists, so later
 * passes and later sheets see only rows that survived. Earlier checks also write resolved ids back
 * onto the models (app ids, permission item ids, function ids, dimension values). They also fill
 * instance fields such as funcMap, appIdMap, dimMapById and roleFuncMap, which later checks read.
 * The per-sheet results, including failed role sets and missing-entry messages, are gathered into
 * one PermRoleInitValidateBO.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermRoleInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DataRangeInitValidateBO;
import kd.hr.hrcs.common.model.perminit.DimAndDataRangeBaseModel;
import kd.hr.hrcs.common.model.perminit.DimInitCheckedBO;
import kd.hr.hrcs.common.model.perminit.DimInitModel;
import kd.hr.hrcs.common.model.perminit.DimInitValidateBO;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.FieldPermInitModel;
import kd.hr.hrcs.common.model.perminit.FieldPermInitValidateBO;
import kd.hr.hrcs.common.model.perminit.FunctionItemInitModel;
import kd.hr.hrcs.common.model.perminit.PermInitBaseModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Keeps lookup state in instance fields between checks, so the public per-sheet checks depend on
 * earlier ones having run on the same object: checkDimSheet needs the app ids set by
 * checkFunctionItemSheet, and checkDataRangeSheet and the field sheet read fields filled by the
 * dimension and function item checks.
 */
public class PermRoleInitValidateService {

    private final static Log LOGGER = LogFactory.getLog(PermRoleInitValidateService.class);
    /**
     * Supplies HR app lookups, permission items grouped by entity, entity dimension configuration
     * and related-item maps used by several checks below.
     */
    private final PermRoleFuncService funcService = new PermRoleFuncService();

    /**
     * Runs the five sheet checks in the order their shared state requires; the dimension result is
     * handed to the data range check so rows of roles that failed dimension checks are rejected
     * there too. The whole result is logged as JSON before being returned.
     */
    public PermRoleInitValidateBO validate(PermRoleInitRecord record) {
        Map<Integer, String> roleErrMsgMap = checkRoleSheet(record);
        Map<Integer, Map<Integer, String>> funcErrMsgMap = checkFunctionItemSheet(record);
        DimInitValidateBO dimInitValidateBO = checkDimSheet(record);
        DataRangeInitValidateBO dataRangeInitValidateBO = checkDataRangeSheet(record, dimInitValidateBO);
        FieldPermInitValidateBO fieldPermInitValidateBO = checkFieldPermSheet(record);
        PermRoleInitValidateBO permRoleInitValidateBO =
            new PermRoleInitValidateBO(roleErrMsgMap, funcErrMsgMap, dimInitValidateBO, dataRangeInitValidateBO, fieldPermInitValidateBO);
        LOGGER.info("PermRoleInitValidateService_validate:{}", JSON.toJSONString(permRoleInitValidateBO));
        return permRoleInitValidateBO;
    }

    /**
     * Collects each role row's number, name, role group, owning admin group and open-range admin
     * group numbers first, so each existence lookup is one bulk query. Four passes follow; after
     * each, removeErrInfo drops flagged rows from the role list, so a row carries only the message
     * of the first pass that failed it, and later passes and later sheets that look roles up in
     * this list no longer see it.
     */
    public Map<Integer, String> checkRoleSheet(PermRoleInitRecord record) {
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();
        // Lists rather than sets, so validateDuplicate can detect repeats by comparing indexOf
        // with lastIndexOf.
        List<String> roleNumList = Lists.newArrayListWithExpectedSize(roleInitModelList.size());
        List<String> roleNameList = Lists.newArrayListWithExpectedSize(roleInitModelList.size());
        Set<String> roleGroupNumSet = Sets.newHashSetWithExpectedSize(roleInitModelList.size());
        Set<String> createAdminGrpNumSet = Sets.newHashSetWithExpectedSize(roleInitModelList.size());
        Set<String> adminGroupNumSet = Sets.newHashSetWithExpectedSize(roleInitModelList.size());
        for (RoleInitModel roleInitModel : roleInitModelList) {
            roleNumList.add(roleInitModel.getRoleNumber());
            roleNameList.add(roleInitModel.getRoleName().getLocaleValue());
            roleGroupNumSet.add(roleInitModel.getRoleGroupNumber());
            createAdminGrpNumSet.add(roleInitModel.getCreateAdminGrpNumber());
            // View and edit open ranges are split by dealValueCode into bare admin group numbers
            // and pooled in one set; for example "G1[Sales];G2" contributes G1 and G2.
            // validateAdminGroup later resolves them all in one query.
            String openRangeWithView = roleInitModel.getOpenRangeWithView();
            if (!HRStringUtils.isEmpty(openRangeWithView)) {
                String[] split = dealValueCode(openRangeWithView).toArray(new String[0]);
                adminGroupNumSet.addAll(Arrays.asList(split));
            }
            String openRangeWithEdit = roleInitModel.getOpenRangeWithEdit();
            if (!HRStringUtils.isEmpty(openRangeWithEdit)) {
                String[] split = dealValueCode(openRangeWithEdit).toArray(new String[0]);
                adminGroupNumSet.addAll(Arrays.asList(split));
            }
        }
        Map<Integer, String> errorMsgMap = Maps.newHashMapWithExpectedSize(roleInitModelList.size());
        this.validateNumberAndName(errorMsgMap, roleInitModelList, roleNumList, roleNameList);
        this.removeErrInfo(errorMsgMap, roleInitModelList);
        this.validateValueError(errorMsgMap, roleInitModelList, roleGroupNumSet, createAdminGrpNumSet);
        this.removeErrInfo(errorMsgMap, roleInitModelList);
        this.validateUserScope(errorMsgMap, roleInitModelList);
        this.removeErrInfo(errorMsgMap, roleInitModelList);
        this.validateAdminGroup(errorMsgMap, roleInitModelList, adminGroupNumSet);
        this.removeErrInfo(errorMsgMap, roleInitModelList);
        return errorMsgMap;
    }

    /**
     * Function lookup keyed first by app id, then by entity number, each value a function row read
     * for its name and id. It is assigned in checkDimSheet and read by validateBuUncheck,
     * validateCheckedDim and validateLackWithDataRange, so those paths need checkDimSheet to have
     * run on this instance.
     */
    private Map<String, Map<String, DynamicObject>> funcMap;

    /**
     * The result is keyed by sheet row and then by column: column 0 holds a row-level error and
     * positive columns are role columns, taken from the left element of each roleCheckedMap pair.
     * validateFuncItem runs first because it sets the app ids and permission item numbers that
     * later sheets read.
     */
    public Map<Integer, Map<Integer, String>> checkFunctionItemSheet(PermRoleInitRecord record) {
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();
        Map<Integer, Map<Integer, String>> errMsgMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());
        this.validateFuncItem(errMsgMap, record);
        this.validateFuncWithRole(errMsgMap, record);
        // Every role column with any error is gathered here and then removed from each row's
        // roleCheckedMap. For example an error in column 3 on the top row removes the pair whose
        // left value is 3 from all rows, so getSuccessFuncSet no longer lists that role and the
        // dimension, data range and field sheets reject its rows.
        Set<Integer> errRoleCol = Sets.newHashSetWithExpectedSize(record.getRoleInitModelList().size());
        errMsgMap.forEach((key, value) -> value.forEach((col, errMsg) -> {
            if (col > 0) {
                errRoleCol.add(col);
            }
        }));
        // Removal matches on the column index, the pair's left element, not on the role number
        // key.
        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();
            roleCheckedMap.entrySet().removeIf(next -> errRoleCol.contains(next.getValue().getKey()));
        }
        return errMsgMap;
    }


    /**
     * Validates the dimension sheet in passes, each followed by addErrRoleNum, which removes
     * flagged rows and records their roles. Two role sets are kept: allErrRoleNumSet gathers roles
     * from the role and function passes, while errRoleNumSet starts from record.getErrorRoleSet()
     * and gathers roles from the later passes and from missing-dimension findings; only
     * errRoleNumSet goes to the data range sheet as the error role set.
     */
    public DimInitValidateBO checkDimSheet(PermRoleInitRecord record) {
        Map<Integer, String> errorMsgMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());
        // 记录角色名和行号映射关系，异常报文定位使用
        Map<String, Integer> roleRowNumMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());
        // A role with several dimension rows keeps the row number of its last row, since put
        // overwrites; validateLack uses it to place a missing-function message.
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {
            roleRowNumMap.put(dimInitModel.getRoleNumber(), dimInitModel.getRowNum());
        }

        // 角色功能性错误
        Set<String> allErrRoleNumSet = Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size());
        // Rows whose role is absent from the surviving role list are flagged first, then removed
        // with their roles noted before the function check runs.
        this.validateRoleWithDim(errorMsgMap, record);
        List<PermInitBaseModel> removeList = Lists.newArrayListWithExpectedSize(record.getDimInitModelList().size());
        this.addErrRoleNum(errorMsgMap, record.getDimInitModelList(), allErrRoleNumSet, removeList);

        // Rejects rows whose role no longer appears in any function item row's role columns.
        this.validateFuncWithDim(errorMsgMap, record);
        this.addErrRoleNum(errorMsgMap, record.getDimInitModelList(), allErrRoleNumSet, removeList);
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();
        // Groups entity numbers by app id. The app id was set on each item by validateFuncItem.
        // Items whose app number did not resolve stay in the list with no app id.
        Map<String, List<String>> entityGroup = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());
        // Only entities that at least one role checked are collected here; getDimMap loads
        // dimension configuration for those entities alone.
        Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(functionItemInitModelList.size());
        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {
            String appId = functionItemInitModel.getAppId();
            String entityNum = functionItemInitModel.getEntityNum();
            // getOrDefault hands out a fresh list when the app is new and the put stores it; an
            // entity repeats in its app's list once per permission item row.
            List<String> entityNumList = entityGroup.getOrDefault(appId, Lists.newArrayListWithExpectedSize(functionItemInitModelList.size()));
            entityNumList.add(entityNum);
            entityGroup.put(appId,entityNumList);
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();
            // The pair's right element is the checked flag; its left element is the column index.
            roleCheckedMap.forEach((key, value) -> {
                if (Boolean.TRUE.equals(value.getValue())) {
                    // 查询关联维度用
                    entityNumSet.add(entityNum);
                }
            });
        }
        // 业务对象的职能map
        // appId_EntityNum
        funcMap = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityGroup);
        // dimMap is keyed by entity number, each value carrying an entryentity collection of
        // dimension rows with dimension number, name and ismust. The funcMap field assigned just
        // before must be in place for validateBuWithDim, which reads it.
        Map<String, DynamicObject> dimMap = this.funcService.getDimMap(entityNumSet);
        // Flags rows whose function the role does not have through its checked entities, and rows
        // repeating a role and function pair; matching rows get their function id stored.
        this.validateBuWithDim(errorMsgMap, record);
        Set<String> errRoleNumSet = Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size());
        // Roles already marked as failed on the record are seeded in, so they stay in the set
        // handed to the data range sheet.
        errRoleNumSet.addAll(record.getErrorRoleSet());
        this.addErrRoleNum(errorMsgMap, record.getDimInitModelList(), errRoleNumSet, removeList);
        // Compares checked dimensions with the entity configuration and rebuilds the roleFuncMap
        // field that validateLack reads next.
        this.validateCheckedDim(errorMsgMap, record, dimMap);
        this.addErrRoleNum(errorMsgMap, record.getDimInitModelList(), errRoleNumSet, removeList);

        // removeList now holds each dimension row dropped by the passes above, so validateLack
        // skips role and function pairs that already carry an error instead of also reporting them
        // as missing.
        DimInitValidateBO dimInitValidateBO = this.validateLack(record, dimMap, removeList, roleRowNumMap);
        for (Map.Entry<DimAndDataRangeBaseModel, String> entry : dimInitValidateBO.getLackMsgMap().entrySet()) {
            errRoleNumSet.add(entry.getKey().getRoleNumber());
        }
        dimInitValidateBO.setErrMsgMap(errorMsgMap);
        dimInitValidateBO.setErrorRoleNumSet(errRoleNumSet);
        // The final set is both sets merged minus the record's own error roles. For example, with
        // record errors {R1}, errRoleNumSet {R1, R2} and allErrRoleNumSet {R3}, the result is {R2,
        // R3}.
        allErrRoleNumSet.addAll(errRoleNumSet);
        allErrRoleNumSet.removeAll(record.getErrorRoleSet());
        dimInitValidateBO.setAllErrorRoleNumSet(allErrRoleNumSet);
        return dimInitValidateBO;
    }

    /**
     * Data range rows are checked in the same drop-as-you-go style, with roles of dropped rows
     * collected in allErrRoleNumSet. roleRowNumMap keeps each role's last data range row number
     * for placing missing-function messages.
     */
    public DataRangeInitValidateBO checkDataRangeSheet(PermRoleInitRecord record,DimInitValidateBO dimInitValidateBO) {
        Map<Integer, String> errorMsgMap = Maps.newHashMapWithExpectedSize(record.getDataRangeInitModelList().size());
        // 记录角色名和行号映射关系，异常报文定位使用
        Map<String, Integer> roleRowNumMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {
            String roleNumber = dataRangeInitModel.getRoleNumber();
            roleRowNumMap.put(roleNumber,dataRangeInitModel.getRowNum());
        }
        // 角色功能性错误
        Set<String> allErrRoleNumSet = Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size());
        // Role existence and function success are checked first, each followed by removal of
        // flagged rows.
        this.validateRoleWithDataRange(errorMsgMap, record);
        List<PermInitBaseModel> removeList = Lists.newArrayListWithExpectedSize(record.getDimInitModelList().size());
        this.addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        this.validateFuncWithDataRange(errorMsgMap, record);
        // 记录包含错误行项数据的角色编码，后续只校验正确的行项数据
        this.addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        // 维度错误
        this.validateDimWithDataRange(errorMsgMap, record, dimInitValidateBO);

        // Drops rows of roles reported in the dimension sheet's errorRoleNumSet.
        this.addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        // 业务对象不匹配维度项
        this.validateBuWithDataRange(errorMsgMap,record);
        // Drops rows whose function is not among the role's checked entities; matching rows
        // receive their function id from validateBuUncheck.
        this.addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        // 未勾选维度
        this.validateDimCheckWithDataRange(errorMsgMap,record);
        // Drops rows that fill a dimension not checked for their role and function. That call also
        // set dimMapById, which the fill and range value checks that follow look up by dimension
        // id.
        this.addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        // 维度未填范围
        this.validateDimFillWithDataRange(errorMsgMap,record);

        // 填写范围值非法
        this.validateRangeValWithDataRange(errorMsgMap, record);

        // 先校验行间，后续要排重
        this.validateDiffWithDataRange(errorMsgMap, record);

        // The fill, range value and consistency checks all run on the same surviving rows, and the
        // rows they flag are removed together here before the missing-function check.
        this.addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        // 缺数据范围
        Map<DimAndDataRangeBaseModel, String> lackMsgMap = this.validateLackWithDataRange(record, removeList, roleRowNumMap);
        // Lack entries are keyed by new models rather than row numbers, so they travel in
        // lackMsgMap beside errorMsgMap; their roles still join the failed role set.
        DataRangeInitValidateBO dataRangeInitValidateBO = new DataRangeInitValidateBO();
        dataRangeInitValidateBO.setErrMsgMap(errorMsgMap);
        dataRangeInitValidateBO.setLackMsgMap(lackMsgMap);
        for (Map.Entry<DimAndDataRangeBaseModel, String> entry : lackMsgMap.entrySet()) {
            allErrRoleNumSet.add(entry.getKey().getRoleNumber());
        }
        dataRangeInitValidateBO.setAllErrorRoleNumSet(allErrRoleNumSet);
        return dataRangeInitValidateBO;
    }

    /**
     * Field permission rows pass through role, function, permission, value and duplicate checks.
     * errorMsgMap keeps growing, so each later removeErrInfo call also returns a null for each row
     * removed in an earlier pass; those nulls are skipped when the failed role numbers are
     * gathered below.
     */
    private FieldPermInitValidateBO checkFieldPermSheet(PermRoleInitRecord record) {
        Map<Integer, String> errorMsgMap = Maps.newHashMapWithExpectedSize(record.getDataRangeInitModelList().size());
        // 角色功能性错误
        this.validateRoleWithField(errorMsgMap, record);
        // Removed rows of each pass are accumulated so their roles can be reported as failed.
        List<PermInitBaseModel> removeErrInfoList = this.removeErrInfo(errorMsgMap, record.getFieldPermInitModelList());

        this.validateFuncWithField(errorMsgMap, record);
        removeErrInfoList.addAll(this.removeErrInfo(errorMsgMap, record.getFieldPermInitModelList()));


        this.validatePermWithField(errorMsgMap, record);
        removeErrInfoList.addAll(this.removeErrInfo(errorMsgMap, record.getFieldPermInitModelList()));

        this.validateValueWithField(errorMsgMap, record);
        removeErrInfoList.addAll(this.removeErrInfo(errorMsgMap, record.getFieldPermInitModelList()));

        // 先校验行间重复，后续要排重
        this.validateDuplicateWithField(errorMsgMap,record);
        removeErrInfoList.addAll(this.removeErrInfo(errorMsgMap, record.getFieldPermInitModelList()));

        Set<String> allErrRoleNumSet = Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size());
        for (PermInitBaseModel permInitBaseModel : removeErrInfoList) {
            FieldPermInitModel fieldPermInitModel = (FieldPermInitModel)permInitBaseModel;
            if (fieldPermInitModel == null) {
                continue;
            }
            allErrRoleNumSet.add(fieldPermInitModel.getRoleNumber());
        }
        FieldPermInitValidateBO fieldPermInitValidateBO = new FieldPermInitValidateBO();
        fieldPermInitValidateBO.setErrMsgMap(errorMsgMap);
        fieldPermInitValidateBO.setAllErrorRoleNumSet(allErrRoleNumSet);
        return fieldPermInitValidateBO;
    }

    /**
     * Role rows that failed checkRoleSheet were removed from the role list, so a missing role and
     * a failed role get the same message.
     */
    private void validateRoleWithField(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        // 角色性错误
        List<FieldPermInitModel> fieldPermInitModelList = record.getFieldPermInitModelList();
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();
        Set<String> roleNumSet = roleInitModelList.stream()
            .map(RoleInitModel::getRoleNumber)
            .collect(Collectors.toSet());
        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {
            String roleNumber = fieldPermInitModel.getRoleNumber();
            if (!roleNumSet.contains(roleNumber)) {
                String errMsg =
                    ResManager.loadKDString("【角色基本信息】中不存在当前角色，或导入失败，请检查", "PermRoleInitValidateService_21", "hrmp-hrcs-business");
                errorMsgMap.put(fieldPermInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * getSuccessFuncSet lists role numbers still present as role columns in the function item
     * rows; roles whose column had an error were removed there by checkFunctionItemSheet.
     */
    private void validateFuncWithField(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        Set<String> successFuncSet = this.getSuccessFuncSet(record);
        for (FieldPermInitModel fieldPermInitModel : record.getFieldPermInitModelList()) {
            if (!successFuncSet.contains(fieldPermInitModel.getRoleNumber())) {
                String errMsg = ResManager.loadKDString("【角色功能权限】页签导入失败，请检查", "PermRoleInitValidateService_22", "hrmp-hrcs-business");
                errorMsgMap.put(fieldPermInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * Builds, per role, the app number plus entity number of each item it checked, and per
     * "appId#entityNum" the permission item numbers checked there. A field row passes when its
     * role checked an item of that app and entity, or when getRelItemMap returns an entry for the
     * app id and entity; a passing row gets its app id from appIdMap.
     */
    private void validatePermWithField(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();
        // key1: roleNum
        // key2: appNumber + entityNumber
        // 角色勾选映射表
        Map<String, Set<String>> roleAppEntityMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());
        // 记录应用 + 业务对象下勾选的权限项
        Map<String, List<String>> entityGroup = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());
        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();
            String appNum = functionItemInitModel.getAppNum();
            String entityNum = functionItemInitModel.getEntityNum();
            for (Map.Entry<String, Pair<Integer, Boolean>> entry : roleCheckedMap.entrySet()) {
                // The pair's right element is the checked flag; unchecked columns contribute
                // nothing.
                if (Boolean.TRUE.equals(entry.getValue().getRight())) {
                    Set<String> appEntitySet = roleAppEntityMap.getOrDefault(entry.getKey(), Sets.newHashSetWithExpectedSize(functionItemInitModelList.size()));
                    appEntitySet.add(appNum + entityNum);
                    roleAppEntityMap.put(entry.getKey(), appEntitySet);
                    // The app id here was set by validateFuncItem; the same "appId#entityNum"
                    // shape is used to look up removeRelItemMap below.
                    String key = functionItemInitModel.getAppId() + "#" + entityNum;
                    List<String> permItemNumList = entityGroup.getOrDefault(key,Lists.newArrayListWithExpectedSize(128));
                    permItemNumList.add(functionItemInitModel.getPermItemNum());
                    entityGroup.put(key, permItemNumList);
                }
            }
        }
        // 业务对象删除关联项
        Map<String, List<String>> removeRelItemMap = funcService.getRelItemMap(entityGroup);

        List<FieldPermInitModel> fieldPermInitModelList = record.getFieldPermInitModelList();
        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {
            String roleNumber = fieldPermInitModel.getRoleNumber();
            String appNum = fieldPermInitModel.getAppNum();
            String entityNum = fieldPermInitModel.getEntityNum();
            // A null set means the role checked nothing in the function items; the related-item
            // check below can still pass the row.
            Set<String> appEntitySet = roleAppEntityMap.get(roleNumber);
            // appIdMap is filled by validateFuncItem, so checkFunctionItemSheet must run before
            // this sheet.
            String appId = this.appIdMap.get(appNum);
            if (appEntitySet != null && appEntitySet.contains(appNum + entityNum)) {
                fieldPermInitModel.setAppId(appId);
                continue;
            }
            // 关联项校验
            if (removeRelItemMap != null && removeRelItemMap.containsKey(appId + "#" + entityNum)) {
                fieldPermInitModel.setAppId(appId);
                continue;
            }
            // Rows reaching here match neither the role's checked entities nor a related item; the
            // message names the app and entity numbers.
            String errMsg = String.format(
                ResManager.loadKDString("业务对象编码错误或该角色无“%1$s”的“%2$s”权限，请检查数据", "PermRoleInitValidateService_39",
                    "hrmp-hrcs-business"), fieldPermInitModel.getAppNum(), fieldPermInitModel.getEntityNum());
            errorMsgMap.put(fieldPermInitModel.getRowNum(), errMsg);
        }
    }

    /**
     * Loads the field map of each distinct entity once, then checks per row that the field exists,
     * that the view and edit cells hold the localized allowed or not-allowed label, and that not
     * allowed for view comes with not allowed for edit. Valid cells are rewritten to "0" (not
     * allowed) or "1" (allowed), and the problems of a row are joined by newlines into one
     * message.
     */
    private void validateValueWithField(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        List<FieldPermInitModel> fieldPermInitModelList = record.getFieldPermInitModelList();
        // 键：对象编码
        // 值：字段属性
        Set<String> successEntityNumSet = Sets.newHashSetWithExpectedSize(fieldPermInitModelList.size());
        // Rows failing earlier passes are already gone, so only entities of surviving rows are
        // loaded.
        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {
            successEntityNumSet.add(fieldPermInitModel.getEntityNum());
        }
        Map<String, Map<String, String>> entityFieldMap = Maps.newHashMapWithExpectedSize(successEntityNumSet.size());
        for (String entityNum : successEntityNumSet) {
            // One metadata lookup per distinct entity number rather than per row.
            Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);
            entityFieldMap.put(entityNum, fieldMap);
        }

        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {
            String entityNum = fieldPermInitModel.getEntityNum();
            String fieldNumber = fieldPermInitModel.getFieldNumber();
            Map<String, String> fieldMap = entityFieldMap.get(entityNum);
            StringBuilder stringBuilder = new StringBuilder();
            // A missing field map and a missing field key give the same message.
            if (fieldMap == null || !fieldMap.containsKey(fieldNumber)) {
                String errMsg = ResManager.loadKDString("业务对象无“%s”字段属性", "PermRoleInitValidateService_40", "hrmp-hrcs-business", fieldNumber);
                stringBuilder.append(errMsg).append("\n");
            }
            String view = fieldPermInitModel.getView();
            String edit = fieldPermInitModel.getEdit();
            String notAllowed = ResManager.loadKDString("不允许", "RoleTemplateExcelWriter_54", "hrmp-hrcs-formplugin");
            // For example view not allowed with edit allowed is flagged here, while view is still
            // rewritten to "0" and edit to "1" below because both labels are valid on their own.
            if (notAllowed.equals(view) && !notAllowed.equals(edit)) {
                String errMsg = ResManager.loadKDString("【查看】列的值为“不允许”时，【编辑】列的值只能设置为“不允许”", "PermRoleInitValidateService_43", "hrmp-hrcs-business");
                stringBuilder.append(errMsg).append("\n");
            }
            String allowed = ResManager.loadKDString("允许", "RoleTemplateExcelWriter_53", "hrmp-hrcs-formplugin");
            if (!notAllowed.equals(view) && !allowed.equals(view)) {
                String errMsg = ResManager.loadKDString("查看列值错误", "PermRoleInitValidateService_45", "hrmp-hrcs-business");
                stringBuilder.append(errMsg).append("\n");
            }else {
                // Only recognised labels are converted; an unrecognised label is left as typed and
                // the row is flagged.
                fieldPermInitModel.setView(HRStringUtils.equals(view, notAllowed) ? "0" : "1");
            }
            if (!notAllowed.equals(edit) && !allowed.equals(edit)) {
                String errMsg = ResManager.loadKDString("编辑列值错误", "PermRoleInitValidateService_46", "hrmp-hrcs-business");
                stringBuilder.append(errMsg).append("\n");
            }else {
                fieldPermInitModel.setEdit(HRStringUtils.equals(edit, notAllowed) ? "0" : "1");
            }
            if (stringBuilder.length() > 0) {
                errorMsgMap.put(fieldPermInitModel.getRowNum(), stringBuilder.toString());
            }
        }
    }

    /**
     * Flags every row whose role, entity and field combination occurs more than once among the
     * rows still present. The role number is part of the key.
     */
    private void validateDuplicateWithField(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        List<FieldPermInitModel> fieldPermInitModelList = record.getFieldPermInitModelList();
        // 角色编码 + 对象编码 + 字段属性
        List<String> fieldStrList = Lists.newArrayListWithExpectedSize(fieldPermInitModelList.size());
        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {
            fieldStrList.add(fieldPermInitModel.getRoleNumber() + "#" + fieldPermInitModel.getEntityNum() + "#" + fieldPermInitModel.getFieldNumber());
        }
        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {
            String fieldStr = fieldPermInitModel.getRoleNumber() + "#" + fieldPermInitModel.getEntityNum() + "#" + fieldPermInitModel.getFieldNumber();
            // indexOf and lastIndexOf differ exactly when the key occurs twice or more, so each
            // copy is flagged. For example keys R1#E#f at positions 0 and 2 give 0 and 2, and both
            // rows get the message.
            if (fieldStrList.indexOf(fieldStr) != fieldStrList.lastIndexOf(fieldStr)) {
                String errMsg =
                    ResManager.loadKDString("角色在“%s”业务对象下，存在相同字段属性，请检查数据", "PermRoleInitValidateService_44", "hrmp-hrcs-business", fieldPermInitModel.getEntityNum());
                errorMsgMap.put(fieldPermInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * Same role existence rule as the field sheet, applied to data range rows.
     */
    private void validateRoleWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        // 角色级错误
        List<DataRangeInitModel> dataRangeInitModelList = record.getDataRangeInitModelList();
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();
        Set<String> roleNumSet = roleInitModelList.stream()
            .map(RoleInitModel::getRoleNumber)
            .collect(Collectors.toSet());
        for (DataRangeInitModel dataRangeInitModel : dataRangeInitModelList) {
            String roleNumber = dataRangeInitModel.getRoleNumber();
            if (!roleNumSet.contains(roleNumber)) {
                String errMsg =
                    ResManager.loadKDString("【角色基本信息】中不存在当前角色，或导入失败，请检查", "PermRoleInitValidateService_21", "hrmp-hrcs-business");
                errorMsgMap.put(dataRangeInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * Same function rule as the field sheet: the role must still have a column in the function
     * item rows.
     */
    private void validateFuncWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        Set<String> successFuncSet = this.getSuccessFuncSet(record);
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {
            if (!successFuncSet.contains(dataRangeInitModel.getRoleNumber())) {
                String errMsg = ResManager.loadKDString("【角色功能权限】页签导入失败，请检查", "PermRoleInitValidateService_22", "hrmp-hrcs-business");
                errorMsgMap.put(dataRangeInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * errorRoleNumSet holds the record's error roles plus roles dropped by the dimension sheet's
     * later passes and missing-dimension findings; roles dropped by its role and function passes
     * are not in it, and the matching checks have already run on this sheet.
     */
    private void validateDimWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record, DimInitValidateBO dimInitValidateBO) {
        Set<String> errorRoleNumSet = dimInitValidateBO.getErrorRoleNumSet();
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {
            if (errorRoleNumSet.contains(dataRangeInitModel.getRoleNumber())) {
                String errMsg = ResManager.loadKDString("【角色维度】页签导入失败，请检查", "PermRoleInitValidateService_30", "hrmp-hrcs-business");
                errorMsgMap.put(dataRangeInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * Applies the dimension sheet's function match to each data range row. Unlike
     * validateBuWithDim no duplicate check follows, since several rows may share a role and
     * function; validateDiffWithDataRange instead requires them to agree on org range.
     */
    private void validateBuWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        Map<String, List<String>> roleAppEntityMap = this.getRoleAppEntityMap(record);
        List<String> roleFuncList = Lists.newArrayList();
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {
            this.validateBuUncheck(roleAppEntityMap, errorMsgMap, roleFuncList, dataRangeInitModel);
        }
    }

    /**
     * Key is role number and function name joined without a separator. Each data range row with a
     * non-empty value for a dimension not checked under its role and function is flagged with the
     * dimension names; when the role and function have no surviving dimension row, every filled
     * dimension is listed.
     */
    private void validateDimCheckWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        // key1:roleNum
        // key2:buFunc
        Map<String, Map<Long, String>> roleDimCheckedMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());
        // Only surviving dimension rows contribute, so a role and function whose dimension row
        // failed has no entry here.
        for (DimInitModel dimInitModel: record.getDimInitModelList()) {
            for (Map.Entry<String, DimInitCheckedBO> entry : dimInitModel.getDimCheckedMap().entrySet()) {
                DimInitCheckedBO value = entry.getValue();
                if (Boolean.TRUE.equals(value.getCheck())) {
                    String key = dimInitModel.getRoleNumber() + dimInitModel.getBuCaFuncName();
                    Map<Long, String> dimMap = roleDimCheckedMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(dimInitModel.getDimCheckedMap().size()));
                    dimMap.put(value.getDimId(), value.getDimName());
                    roleDimCheckedMap.put(key, dimMap);
                }
            }
        }
        // Structure value keys are either a dimension id alone or a dimension id and a structure
        // project id joined by '#'; the first part is the dimension id used for the bulk query.
        Set<Long> dimIdSet = Sets.newHashSetWithExpectedSize(record.getDataRangeInitModelList().size());
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {
            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();
            for (Map.Entry<String, String> entry : structValueMap.entrySet()) {
                String[] split = entry.getKey().split("#");
                dimIdSet.add(Long.parseLong(split[0]));
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dims = serviceHelper.queryOriginalArray("id,name,number,datasource", new QFilter[]{new QFilter("id", "in", dimIdSet)});
        // Stored in the dimMapById field for the fill and range value checks; if the query
        // returned an id twice, the later row wins.
        this.dimMapById = Arrays.stream(dims).collect(Collectors.toMap(rs -> rs.getLong("id"), rs -> rs, (key1, key2) -> key2));
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {
            String key = dataRangeInitModel.getRoleNumber() + dataRangeInitModel.getBuCaFuncName();
            Map<Long, String> dimMap = roleDimCheckedMap.get(key);
            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : structValueMap.entrySet()) {
                String[] split = entry.getKey().split("#");
                // Empty cells are ignored, so an unchecked dimension may be left blank.
                if (!HRStringUtils.isEmpty(entry.getValue())) {
                    long dimId = Long.parseLong(split[0]);
                    String name = dimMapById.get(dimId).getString("name");
                    // No checked dimensions for this role and function: every filled dimension is
                    // quoted.
                    if (dimMap == null) {
                        stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", name));
                        continue;
                    }
                    if (!dimMap.containsKey(dimId)) {
                        stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", name));
                    }
                }
            }
            if (stringBuilder.length() > 0) {
                errorMsgMap.put(dataRangeInitModel.getRowNum(), ResManager.loadKDString("当前角色维度未勾选%s，请检查数据", "PermRoleInitValidateService_31", "hrmp-hrcs-business", stringBuilder.toString()));
            }
        }
    }

    /**
     * Uses the same role and function pairing, with '#' between them. For each checked dimension a
     * plain column (key without '#') must be filled, while a dimension spread over several
     * structure columns needs at least one of them filled.
     */
    private void validateDimFillWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        Map<String, Set<String>> dimCheckedMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {
            String key = dimInitModel.getRoleNumber() + "#" + dimInitModel.getBuCaFuncName();
            for (Map.Entry<String, DimInitCheckedBO> entry : dimInitModel.getDimCheckedMap().entrySet()) {
                // The set is stored even when no dimension is checked, so a role and function with
                // nothing checked has an empty set and its rows skip this check.
                Set<String> checkedDimNumSet = dimCheckedMap.getOrDefault(key, Sets.newHashSetWithExpectedSize(dimInitModel.getDimCheckedMap().size()));
                if (Boolean.TRUE.equals(entry.getValue().getCheck())) {
                    checkedDimNumSet.add(entry.getKey());
                }
                dimCheckedMap.put(key, checkedDimNumSet);
            }
        }
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {
            String key = dataRangeInitModel.getRoleNumber() + "#" + dataRangeInitModel.getBuCaFuncName();
            Set<String> dimNumSet = dimCheckedMap.get(key);
            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();
            List<String> errMsgList = new ArrayList<>(2);
            // Rows whose role and function have no checked dimension, or no dimension row, are not
            // checked here.
            if (!CollectionUtils.isEmpty(dimNumSet)) {
                StringBuilder stringBuilder = new StringBuilder();
                Map<String, String> emptyDimMap = Maps.newHashMapWithExpectedSize(structValueMap.size());
                // 至少选择的维度中的任一维度
                Set<String> hasValueDimSet = Sets.newHashSetWithExpectedSize(structValueMap.size());
                for (Map.Entry<String, String> entry : structValueMap.entrySet()) {
                    String[] split = entry.getKey().split("#");
                    DynamicObject dim = this.dimMapById.get(Long.parseLong(split[0]));
                    String dimNum = dim.getString("number");
                    String dimName = dim.getString("name");
                    if (dimNumSet.contains(dimNum)) {
                        // Example: dimension ORG checked with columns 100#1 empty and 100#2 filled
                        // puts ORG in hasValueDimSet, so it is removed from emptyDimMap below and
                        // not reported; with both empty, ORG is reported once because emptyDimMap
                        // is keyed by dimension number.
                        if (split.length == 1) {
                            if (HRStringUtils.isEmpty(entry.getValue())) {
                                stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", dimName));
                            }
                        }else {
                            if (HRStringUtils.isEmpty(entry.getValue())) {
                                emptyDimMap.put(dimNum, dimName);
                            }else {
                                hasValueDimSet.add(dimNum);
                            }
                        }
                    }
                }
                if (stringBuilder.length() > 0) {
                    errMsgList.add(String.format(ResManager.loadKDString("当前角色“%1$s”下需设置%2$s范围", "PermRoleInitValidateService_32", "hrmp-hrcs-business"), dataRangeInitModel.getBuCaFuncName(), stringBuilder));
                }
                // A dimension filled under any of its structure columns clears its empty entry.
                for (String dimNum : hasValueDimSet) {
                    emptyDimMap.remove(dimNum);
                }
                StringBuilder emptyDimNames = new StringBuilder();
                for (Map.Entry<String, String> entry : emptyDimMap.entrySet()) {
                    emptyDimNames.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", entry.getValue()));
                }
                if (emptyDimNames.length() > 0) {
                    errMsgList.add(ResManager.loadKDString("%s必须设置一个组织架构范围", "PermRoleInitValidateService_36", "hrmp-hrcs-business", emptyDimNames.toString()));
                }
            }
            if (!CollectionUtils.isEmpty(errMsgList)) {
                errorMsgMap.put(dataRangeInitModel.getRowNum(), String.join(System.lineSeparator(), errMsgList));
            }
        }
    }

    /**
     * Maps app number to app id for HR apps; built by validateFuncItem and read by
     * validatePermWithField.
     */
    Map<String, String> appIdMap;
    /**
     * Maps dimension id to its hrcs_dimension row (id, name, number, datasource); set by
     * validateDimCheckWithDataRange and read by the two data range checks that run after it.
     */
    Map<Long,DynamicObject> dimMapById;
    /**
     * The first pass collects org numbers and dimension value numbers across rows, keyed by
     * structure value key, so lookups become bulk queries. The second pass resolves each row: org
     * numbers to ids stored in orgRangeList, dimension values to DimValueBean entries stored in
     * dimValues, and unresolved numbers are quoted in the row's message. Both lists are set on
     * each row even when it has errors, holding only what resolved.
     */
    private void validateRangeValWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        List<DataRangeInitModel> dataRangeInitModelList = record.getDataRangeInitModelList();
        // 收集待校验编码
        Set<String> orgNumSetAll = Sets.newHashSetWithExpectedSize(dataRangeInitModelList.size());
        // 维度编码对象维度编码集合映射
        Map<String, List<String>> dimValMap = Maps.newHashMapWithExpectedSize(dataRangeInitModelList.size());
        // 维度编码以及结构维度ID映射
        Map<Long, Pair<String, Long>> structNameMap = Maps.newHashMapWithExpectedSize(dataRangeInitModelList.size());

        for (DataRangeInitModel dataRangeInitModel : dataRangeInitModelList) {
            String orgRange = dataRangeInitModel.getOrgRange();
            // dealValueCode strips any bracketed name and splits on semicolons, so "O1[Head
            // office];O2" yields O1 and O2.
            Set<String> orgNumSet = dealValueCode(orgRange);
            orgNumSetAll.addAll(orgNumSet);
            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();
            for (Map.Entry<String, String> entry : structValueMap.entrySet()) {
                if (!HRStringUtils.isEmpty(entry.getValue())) {
                    Set<String> dimValSet = dealValueCode(entry.getValue());
                    String [] split = entry.getKey().split("#");
                    List<String> dimValList = dimValMap.getOrDefault(entry.getKey(), Lists.newArrayListWithExpectedSize(16));
                    dimValList.addAll(dimValSet);
                    dimValMap.put(entry.getKey(),dimValList);
                    // Only structure columns carry a second id; structNameMap is seeded with it
                    // and filled with the structure's name and relied-on structure below.
                    if (split.length > 1) {
                        // 关联维度id集合
                        structNameMap.put(Long.parseLong(split[1]), null);
                    }
                }
            }
        }
        // oTDimValueMap starts empty and is passed to structDimInfoByNumber; below it is read as
        // dimension id to triples of structure id, value number and value id. resultMap is read as
        // dimension id text to a map from value number to value.
        Map<Long,List<Triple<Long,String,Long>>> oTDimValueMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, String>> resultMap = PermInitServiceHelper.structDimInfoByNumber(dimValMap, oTDimValueMap);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org");
        // Org numbers from all rows are resolved in bos_org in one query.
        DynamicObject[] org = serviceHelper.query("id,name,number", new QFilter[]{new QFilter("number", "in", orgNumSetAll)});
        Map<String, Long> orgMap = Arrays.stream(org).collect(Collectors.toMap(og -> og.getString("number"), og -> og.getLong("id")));
        HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] struct = structServiceHelper.query("id,name,number,relyonstructproject", new QFilter[]{new QFilter("id", "in", structNameMap.keySet())});
        for (DynamicObject dyn : struct) {
            String name = dyn.getString("name");
            // relyonstructproject gives a second structure under which a value may also be found.
            long relyId = dyn.getLong("relyonstructproject.id");
            structNameMap.put(dyn.getLong("id"), Pair.of(name, relyId));
        }
        for (DataRangeInitModel dataRangeInitModel : dataRangeInitModelList) {
            String orgRange = dataRangeInitModel.getOrgRange();
            Set<String> orgNumSet = dealValueCode(orgRange);
            List<Long> orgRangeList = Lists.newArrayListWithExpectedSize(orgNumSet.size());
            String errMsg = null;
            StringBuilder stringBuilder = new StringBuilder();
            for (String orgNum : orgNumSet) {
                Long orgId = orgMap.get(orgNum);
                // A number with no org row, or one whose id is 0, counts as missing.
                if (orgId == null || orgId == 0L) {
                    stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", orgNum));
                }else {
                    orgRangeList.add(orgId);
                }
            }
            // Set before the error check, so a partly valid range keeps the ids that did resolve.
            dataRangeInitModel.setOrgRangeList(orgRangeList);
            if (stringBuilder.length() > 0) {
                errMsg = ResManager.loadKDString("“业务组织范围”的%s值不存在，请检查数据", "PermRoleInitValidateService_33",
                    "hrmp-hrcs-business", stringBuilder.toString()) + "\n";
            }
            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();
            List<DimValueBean> dimValues = Lists.newArrayListWithExpectedSize(structValueMap.size());
            StringBuilder stringBuilderDimValError = new StringBuilder();
            for (Map.Entry<String, String> entry : structValueMap.entrySet()) {
                if (!HRStringUtils.isEmpty(entry.getValue())) {
                    StringBuilder stringBuilderDimVal = new StringBuilder();
                    String[] split = entry.getKey().split("#");
                    Long dimId = Long.parseLong(split[0]);
                    Set<String> dimValSet = dealValueCode(entry.getValue());
                    String key = null;
                    // Structure column: the message key combines dimension name and structure
                    // name, and each value number must exist under this structure or under the
                    // structure it relies on.
                    if (split.length > 1) {
                        // 结构维度
                        long structId = Long.parseLong(split[1]);
                        long relyStructId = structNameMap.get(structId).getRight();
                        key = dimMapById.get(dimId).getString("name") + "_" + structNameMap.get(structId).getLeft();
                        List<Triple<Long,String,Long>> triples = oTDimValueMap.get(dimId);
                        // No triples for this dimension means none of its typed values can
                        // resolve, so all are listed.
                        if (triples == null) {
                            for (String dimValNum : dimValSet) {
                                stringBuilderDimVal.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", dimValNum));
                            }
                        }else {
                            // o、t结构下的维度-维度值-结构，一一映射
                            Map<String, Map<Long,Long>> otStructMap = Maps.newHashMapWithExpectedSize(triples.size());
                            // Groups triples by value number into structure id to value id, so one
                            // value number can resolve differently per structure.
                            for (Triple<Long, String, Long> triple : triples) {
                                Map<Long,Long> tripleMap = otStructMap.getOrDefault(triple.getMiddle(), Maps.newHashMapWithExpectedSize(triples.size()));
                                tripleMap.put(triple.getLeft(), triple.getRight());
                                otStructMap.put(triple.getMiddle(),tripleMap);
                            }
                            for (String dimValNum : dimValSet) {
                                Map<Long, Long> structMap = otStructMap.get(dimValNum);
                                if (structMap == null) {
                                    stringBuilderDimVal.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", dimValNum));
                                    continue;
                                }
                                // Own structure takes precedence. Example: structure 10 relies on
                                // 5 and value V1 maps to {5: 900}; 10 is absent, so 900 is used
                                // and the bean keeps 10 as its structure project id.
                                if (structMap.get(structId) == null && structMap.get(relyStructId) == null) {
                                    stringBuilderDimVal.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", dimValNum));
                                    continue;
                                }
                                Long dimVal = structMap.get(structId);
                                if (dimVal == null) {
                                    dimVal = structMap.get(relyStructId);
                                }
                                DimValueBean dimValueBean = new DimValueBean(dimId,dimVal.toString());
                                dimValueBean.setStructProjectId(structId);
                                dimValues.add(dimValueBean);
                            }
                        }

                    }else {
                        // 普通维度
                        key = dimMapById.get(dimId).getString("name");
                        // Plain column: values resolve through resultMap, looked up by the
                        // dimension id as text.
                        Map<String, String> dimValNumMap = resultMap.get(dimId.toString());
                        if (dimValNumMap != null) {
                            for (String dimValNum : dimValSet) {
                                String dimVal = dimValNumMap.get(dimValNum);
                                // An unresolved value is accepted when it is the localized
                                // unlimited label or "all" in any case, producing a bean with all
                                // set; anything else is listed as missing.
                                if (HRStringUtils.isEmpty(dimVal)) {
                                    String isAll = ResManager.loadKDString("不限", "PermRoleInitValidateService_47", "hrmp-hrcs-business");
                                    if (!HRStringUtils.equals(isAll, dimValNum) && !HRStringUtils.equals("all", dimValNum.toLowerCase())) {
                                        stringBuilderDimVal.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", dimValNum));
                                    }else {
                                        // 不限值
                                        DimValueBean dimValueBean = new DimValueBean();
                                        dimValueBean.setDimId(dimId);
                                        dimValueBean.setAll(true);
                                        dimValues.add(dimValueBean);
                                    }
                                }else {
                                    String datasource = dimMapById.get(dimId).getString("datasource");
                                    // For enum dimensions the bean stores the typed number itself
                                    // rather than the looked-up value.
                                    if ("enum".equals(datasource)) {
                                        dimVal = dimValNum;
                                    }
                                    DimValueBean dimValueBean = new DimValueBean(dimId,dimVal);
                                    dimValues.add(dimValueBean);
                                }
                            }
                        }
                    }
                    // key names the dimension, plus the structure name for structure columns, in
                    // the message.
                    if (stringBuilderDimVal.length() > 0) {
                        String dimValErrorMsg = String.format(ResManager.loadKDString("“%1$s”的%2$s值不存在，请检查数据", "PermRoleInitValidateService_34", "hrmp-hrcs-business"),key, stringBuilderDimVal.toString());
                        stringBuilderDimValError.append(dimValErrorMsg).append("\n");
                    }
                }
            }
            // Org and dimension messages are concatenated, org first, each line ending in a
            // newline.
            if (stringBuilderDimValError.length() > 0) {
                String stringBuilderDimValErrorMsg = stringBuilderDimValError.toString();
                errMsg = errMsg == null ? "" : errMsg;
                errMsg = errMsg + stringBuilderDimValErrorMsg;
            }
            if (!HRStringUtils.isEmpty(errMsg)) {
                errorMsgMap.put(dataRangeInitModel.getRowNum(), errMsg);
            }
            // dimValues holds resolved values and, for an unlimited entry, a bean with all set.
            dataRangeInitModel.setDimValues(dimValues);
        }
    }

    /**
     * Rows with the same role and function, joined without a separator, must carry identical org
     * range text. The first non-empty value becomes the reference and later rows are compared as
     * raw strings, so "O1;O2" and "O2;O1" count as different.
     */
    private void validateDiffWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        List<DataRangeInitModel> dataRangeInitModelList = record.getDataRangeInitModelList();
        Map<String, String> roleBuOrgMap = Maps.newHashMapWithExpectedSize(dataRangeInitModelList.size());
        Set<String> diffSet = Sets.newHashSetWithExpectedSize(dataRangeInitModelList.size());
        for (DataRangeInitModel dataRangeInitModel : dataRangeInitModelList) {
            String key = dataRangeInitModel.getRoleNumber() + dataRangeInitModel.getBuCaFuncName();
            String orgRange = roleBuOrgMap.get(key);
            // An empty org range never becomes the reference; the next non-empty one does. Once a
            // reference exists, an empty row differs from it.
            if (HRStringUtils.isEmpty(orgRange)) {
                roleBuOrgMap.put(key, dataRangeInitModel.getOrgRange());
                continue;
            }
            if (!HRStringUtils.equals(orgRange, dataRangeInitModel.getOrgRange())) {
                diffSet.add(key);
            }
        }
        // Flags all rows of a role and function with differing ranges, including the reference
        // row.
        for (DataRangeInitModel dataRangeInitModel : dataRangeInitModelList) {
            String key = dataRangeInitModel.getRoleNumber() + dataRangeInitModel.getBuCaFuncName();
            if (diffSet.contains(key)) {
                errorMsgMap.put(dataRangeInitModel.getRowNum(), ResManager.loadKDString("当前角色职能下，业务组织范围不一致", "PermRoleInitValidateService_35", "hrmp-hrcs-business"));
            }
        }
    }

    /**
     * Reports functions a role checked in the function items but has no data range row for.
     * removeMap gathers role to function names of rows dropped earlier, skipping nulls from
     * removeErrInfo, and those names are merged into roleNumFuncMap so a function whose rows
     * failed is not reported again as missing.
     */
    private Map<DimAndDataRangeBaseModel, String> validateLackWithDataRange(PermRoleInitRecord record, List<PermInitBaseModel> removeList, Map<String, Integer> roleRowNumMap) {
        Map<String, Set<String>> removeMap = Maps.newHashMapWithExpectedSize(removeList.size());
        for (PermInitBaseModel permInitBaseModel : removeList) {
            DataRangeInitModel dataRangeInitModel = (DataRangeInitModel)permInitBaseModel;
            if (dataRangeInitModel == null) {
                continue;
            }
            Set<String> funcSet = removeMap.getOrDefault(dataRangeInitModel.getRoleNumber(),Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size()));
            funcSet.add(dataRangeInitModel.getBuCaFuncName());
            removeMap.put(dataRangeInitModel.getRoleNumber(),funcSet);
        }
        Map<String, Set<String>> roleNumFuncMap = Maps.newHashMapWithExpectedSize(record.getDataRangeInitModelList().size());
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {
            String roleNumber = dataRangeInitModel.getRoleNumber();
            String buCaFuncName = dataRangeInitModel.getBuCaFuncName();
            // 去掉后续不必要校验的错误校验
            Set<String> funcErrorSet = removeMap.get(roleNumber);
            Set<String> funcSet = roleNumFuncMap.getOrDefault(roleNumber, Sets.newHashSetWithExpectedSize(record.getDataRangeInitModelList().size()));
            funcSet.add(buCaFuncName);
            if (funcErrorSet != null) {
                funcSet.addAll(funcErrorSet);
            }
            roleNumFuncMap.put(roleNumber, funcSet);
        }

        // 缺数据范围角色维度、角色不匹配
        Map<DimAndDataRangeBaseModel, String> lackMsgMap = Maps.newHashMapWithExpectedSize(16);
        // key1:roleNumber
        // key2:buFuncName
        Map<String, Map<String,Long>> roleFuncMap = Maps.newHashMapWithExpectedSize(record.getFunctionItemInitModelList().size());
        // Builds per role the function name to function id of each function item it checked, via
        // funcMap from checkDimSheet. The map named funcMap inside the loop is a local variable,
        // not the field.
        for (FunctionItemInitModel functionItemInitModel : record.getFunctionItemInitModelList()) {
            String entityNum = functionItemInitModel.getEntityNum();
            // Reads the instance field funcMap from checkDimSheet. An entity without a function
            // mapping makes getString throw.
            Map<String, DynamicObject> entityFuncMap = this.funcMap.get(functionItemInitModel.getAppId());
            // Items whose app id has no function map are skipped.
            if (entityFuncMap == null) {
                continue;
            }
            DynamicObject func = entityFuncMap.get(entityNum);
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();
            String buFuncName = func.getString("name");
            long buCaFuncId = func.getLong("id");
            for (Map.Entry<String, Pair<Integer, Boolean>> entry : roleCheckedMap.entrySet()) {
                if (Boolean.TRUE.equals(entry.getValue().getValue())) {
                    // Function names are the keys, so two entities with the same function name
                    // keep the id of the last one seen.
                    Map<String,Long> funcMap = roleFuncMap.getOrDefault(entry.getKey(),Maps.newHashMapWithExpectedSize(roleCheckedMap.size()));
                    funcMap.put(buFuncName,buCaFuncId);
                    roleFuncMap.put(entry.getKey(),funcMap);
                }
            }
        }
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();
        for (RoleInitModel roleInitModel : roleInitModelList) {
            String rolePropertyValue = roleInitModel.getRolePropertyValue();
            String roleNumber = roleInitModel.getRoleNumber();
            String roleName = roleInitModel.getRoleName().getLocaleValue();
            // "0" is the role property value that validateCombo stores when the property label
            // maps to combo value 0; such roles need a data range for each checked function. With
            // no surviving data range row the message has no row number; otherwise one message per
            // missing function is placed at the role's last data range row.
            if ("0".equals(rolePropertyValue)) {
                Set<String> removeFuncSet = removeMap.get(roleNumber);
                Map<String, Long> funcMap = roleFuncMap.get(roleNumber);
                // A role that checked no function has nothing to require.
                if (funcMap == null) {continue;}
                for (Map.Entry<String, Long> entry : funcMap.entrySet()) {
                    String buFuncName = entry.getKey();
                    Long buCaFuncId = entry.getValue();
                    // 前期职能已有错误，则不验证角色勾选与数据范围不匹配
                    if (removeFuncSet != null && removeFuncSet.contains(buFuncName)) {
                        continue;
                    }
                    Set<String> funcSet = roleNumFuncMap.get(roleNumber);
                    if (funcSet == null) {
                        String errMsg = ResManager.loadKDString("当前角色在《角色基本信息》中设置了“不允许自定义范围”，必须设置数据范围；", "PermRoleInitValidateService_37", "hrmp-hrcs-business");
                        this.addLackMsgByDataRange(roleNumber, roleName, buFuncName, buCaFuncId, null, errMsg, lackMsgMap);
                        continue;
                    }
                    if (!funcSet.contains(buFuncName)) {
                        String errMsg = ResManager.loadKDString("当前角色缺少“%s”，请补充数据范围", "PermRoleInitValidateService_38", "hrmp-hrcs-business", buFuncName);
                        this.addLackMsgByDataRange(roleNumber, roleName, buFuncName, buCaFuncId, roleRowNumMap.get(roleNumber), errMsg, lackMsgMap);
                    }
                }
            }else {
                // Other property values only check roles that have data range rows: each checked
                // function must then appear among them, failed rows included.
                Set<String> funcSet = roleNumFuncMap.get(roleNumber);
                Map<String, Long> funcMap = roleFuncMap.get(roleNumber);
                if (funcSet == null || funcMap == null) {continue;}
                for (Map.Entry<String, Long> entry : funcMap.entrySet()) {
                    String buFuncName = entry.getKey();
                    Long buCaFuncId = entry.getValue();
                    if (!funcSet.contains(buFuncName)) {
                        String errMsg = ResManager.loadKDString("当前角色缺少“%s”，请补充数据范围", "PermRoleInitValidateService_38", "hrmp-hrcs-business", buFuncName);
                        this.addLackMsgByDataRange(roleNumber, roleName, buFuncName, buCaFuncId, roleRowNumMap.get(roleNumber), errMsg, lackMsgMap);
                    }
                }
            }
        }
        return lackMsgMap;
    }

    /**
     * Same role existence rule as the other sheets, applied to dimension rows.
     */
    private void validateRoleWithDim(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        // 角色级错误
        List<DimInitModel> dimInitModelList = record.getDimInitModelList();
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();
        Set<String> roleNumSet =
            roleInitModelList.stream().map(RoleInitModel::getRoleNumber).collect(Collectors.toSet());
        for (DimInitModel dimInitModel : dimInitModelList) {
            String roleNumber = dimInitModel.getRoleNumber();
            if (!roleNumSet.contains(roleNumber)) {
                String errMsg =
                    ResManager.loadKDString("【角色基本信息】中不存在当前角色，或导入失败，请检查", "PermRoleInitValidateService_21", "hrmp-hrcs-business");
                errorMsgMap.put(dimInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * Same function rule as the other sheets, applied to dimension rows.
     */
    private void validateFuncWithDim(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        Set<String> successFuncSet = this.getSuccessFuncSet(record);
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {
            if (!successFuncSet.contains(dimInitModel.getRoleNumber())) {
                String errMsg = ResManager.loadKDString("【角色功能权限】页签导入失败，请检查", "PermRoleInitValidateService_22", "hrmp-hrcs-business");
                errorMsgMap.put(dimInitModel.getRowNum(), errMsg);
            }
        }
    }

    // 验证：重复、不匹配
    private void validateBuWithDim(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {
        // key1:roleNumber
        // key2:appId + entityNumber
        Map<String, List<String>> roleAppEntityMap = this.getRoleAppEntityMap(record);
        // validateBuUncheck appends role#function for each row into roleFuncList; the second loop
        // then flags each row whose pair occurs more than once, appending the duplicate message
        // after any mismatch message from the first loop. For example two rows for R1 and function
        // F both get the duplicate message.
        List<String> roleFuncList = Lists.newArrayListWithExpectedSize(record.getDimInitModelList().size());
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {
            this.validateBuUncheck(roleAppEntityMap, errorMsgMap, roleFuncList, dimInitModel);
        }
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {
            String roleNumber = dimInitModel.getRoleNumber();
            String buCaFuncName = dimInitModel.getBuCaFuncName();
            String key = roleNumber + "#" + buCaFuncName;
            if (roleFuncList.indexOf(key) != roleFuncList.lastIndexOf(key)) {
                String errMsg = errorMsgMap.get(dimInitModel.getRowNum());
                String dupErrMsg = ResManager.loadKDString("角色职能重复，请检查数据", "PermRoleInitValidateService_24", "hrmp-hrcs-business");
                if (!HRStringUtils.isEmpty(errMsg)) {
                    dupErrMsg = errMsg + "\n" + dupErrMsg;
                }
                errorMsgMap.put(dimInitModel.getRowNum(), dupErrMsg);
            }
        }
    }

    /**
     * Expected dimensions per "roleNumber#functionName": dimension number to whether it is
     * mandatory. Rebuilt by validateCheckedDim and read by validateLack.
     */
    Map<String,Map<String,Boolean>> roleFuncMap;

    /**
     * Builds roleFuncMap from the function items each role checked and the dimension rows
     * configured for those entities, then compares each surviving dimension row against it: a
     * checked dimension not expected is reported as unneeded, and an unchecked dimension expected
     * as mandatory is reported as required. Both messages can land on one row, required first,
     * joined by a newline.
     */
    private void validateCheckedDim(Map<Integer, String> errorMsgMap, PermRoleInitRecord record, Map<String,DynamicObject> dimMap) {
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();
        // 角色业务对象“应该”勾选维度名称
        // key1:roleNum#funcName
        // key2:dimNumber
        this.roleFuncMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());
        // Items whose app has no function map are skipped.
        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {
            String entityNum = functionItemInitModel.getEntityNum();
            Map<String, DynamicObject> entityFuncMap = this.funcMap.get(functionItemInitModel.getAppId());
            if (entityFuncMap == null) {
                continue;
            }
            DynamicObject func = entityFuncMap.get(entityNum);
            DynamicObject dim = dimMap.get(entityNum);
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();
            for (Map.Entry<String, Pair<Integer, Boolean>> entry : roleCheckedMap.entrySet()) {
                String roleNum = entry.getKey();
                // The key uses the function name, so different entities sharing one function merge
                // their dimension expectations.
                String key = roleNum + "#" + func.getString("name");
                Pair<Integer, Boolean> value = entry.getValue();
                if (Boolean.TRUE.equals(value.getValue())) {
                    if (dim != null) {
                        DynamicObjectCollection rows = dim.getDynamicObjectCollection("entryentity");
                        // The entity's configured dimension rows merge into the map for this role
                        // and function.
                        Map<String, Boolean> dimIsMustMap = this.roleFuncMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(functionItemInitModelList.size()));
                        for (DynamicObject row : rows) {
                            String number = row.getString("dimension.number");
                            Boolean isMust = dimIsMustMap.get(number);
                            // "必选"字段优先，没有就取第一个
                            if (isMust == null || Boolean.FALSE.equals(isMust)) {
                                dimIsMustMap.put(number, row.getBoolean("ismust"));
                            }
                            this.roleFuncMap.put(key, dimIsMustMap);
                        }
                    }
                }
            }
        }
        // Dimension rows that failed earlier passes are already removed from this list.
        for (DimInitModel dimInitModel: record.getDimInitModelList()) {
            String roleNumber = dimInitModel.getRoleNumber();
            String buCaFuncName = dimInitModel.getBuCaFuncName();
            String key = roleNumber + "#" + buCaFuncName;
            Map<String, Boolean> dimIsMustMap = this.roleFuncMap.get(key);
            StringBuilder mustCheckDims = new StringBuilder();
            StringBuilder needlessDims = new StringBuilder();
            for (Map.Entry<String, DimInitCheckedBO> entry : dimInitModel.getDimCheckedMap().entrySet()) {
                // The checked map's keys are compared with the dimension numbers from the
                // configuration.
                if (Boolean.TRUE.equals(entry.getValue().getCheck())) {
                    if (dimIsMustMap != null && dimIsMustMap.containsKey(entry.getKey())) {
                        continue;
                    }
                    needlessDims.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", entry.getValue().getDimName()));
                }else {
                    // With no expected map, unchecked dimensions raise nothing.
                    if (dimIsMustMap != null) {
                        Boolean isMust = dimIsMustMap.get(entry.getKey());
                        if (Boolean.TRUE.equals(isMust)) {
                            mustCheckDims.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", entry.getValue().getDimName()));
                        }
                    }
                }
            }
            if (mustCheckDims.length() > 0) {
                errorMsgMap.put(dimInitModel.getRowNum(), ResManager.loadKDString("角色需勾选%s", "PermRoleInitValidateService_25", "hrmp-hrcs-business", mustCheckDims.toString()));
            }
            if (needlessDims.length() > 0) {
                String errMsg = ResManager.loadKDString("根据角色功能权限和系统业务对象维度映射配置，检测角色无需勾选%s，请检查数据", "PermRoleInitValidateService_26", "hrmp-hrcs-business", needlessDims.toString());
                String errMsgOrigin = errorMsgMap.get(dimInitModel.getRowNum());
                if (!HRStringUtils.isEmpty(errMsgOrigin)) {
                    errMsg = errMsgOrigin + "\n" + errMsg;
                }
                errorMsgMap.put(dimInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * Reports mandatory dimensions for role and function pairs that roleFuncMap expects but the
     * surviving dimension rows lack, skipping pairs whose rows were dropped earlier. If the role
     * has no surviving dimension row the entry carries no row number; otherwise it is placed at
     * the role's last dimension row. Pairs whose expected dimensions are all optional produce
     * nothing.
     */
    private DimInitValidateBO validateLack(PermRoleInitRecord record, Map<String,DynamicObject> dimMap, List<PermInitBaseModel> removeList, Map<String, Integer> roleRowNumMap) {
        Map<String, String> dimNameMap = Maps.newHashMapWithExpectedSize(dimMap.size());
        dimMap.forEach((key,value) -> {
            DynamicObjectCollection dimEntry = value.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : dimEntry) {
                String name = row.getString("dimension.name");
                String number = row.getString("dimension.number");
                dimNameMap.put(number,name);
            }
        });

        Map<String, String> roleNameMap = Maps.newHashMapWithExpectedSize(record.getFunctionItemInitModelList().size());
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();
        for (RoleInitModel roleInitModel : roleInitModelList) {
            roleNameMap.put(roleInitModel.getRoleNumber(),roleInitModel.getRoleName().getLocaleValue());
        }
        Map<DimAndDataRangeBaseModel, String> lackMsgMap = Maps.newHashMapWithExpectedSize(16);
        // key1:roleNumber
        // key2:buCaFuncName...
        Map<String, Set<String>> roleFuncNamesMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());
        // Built from surviving dimension rows only.
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {
            Set<String> funcSet = roleFuncNamesMap.getOrDefault(dimInitModel.getRoleNumber(), Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size()));
            funcSet.add(dimInitModel.getBuCaFuncName());
            roleFuncNamesMap.put(dimInitModel.getRoleNumber(), funcSet);
        }

        // roleNumber 对应的 funcName 集合
        Map<String, Set<String>> removeMap = Maps.newHashMapWithExpectedSize(removeList.size());
        // Null entries stand for rows removed before the pass that returned them and are skipped.
        for (PermInitBaseModel permInitBaseModel : removeList) {
            DimInitModel dimInitModel = (DimInitModel) permInitBaseModel;
            if (dimInitModel == null) {
                continue;
            }
            Set<String> funcSet = removeMap.getOrDefault(dimInitModel.getRoleNumber(),Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size()));
            funcSet.add(dimInitModel.getBuCaFuncName());
            removeMap.put(dimInitModel.getRoleNumber(),funcSet);
        }
        // 缺数据范围角色维度、角色不匹配
        for (Map.Entry<String, Map<String, Boolean>> entry : this.roleFuncMap.entrySet()) {
            String[] split = entry.getKey().split("#");
            String roleNum = split[0];
            String funcName = split[1];
            Set<String> funcSet = roleFuncNamesMap.get(roleNum);
            Set<String> removeFuncSet = removeMap.get(roleNum);
            if (removeFuncSet != null && removeFuncSet.contains(funcName)) {
                continue;
            }
            if (funcSet == null) {
                Map<String, Boolean> value = entry.getValue();
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, Boolean> isMustEntry : value.entrySet()) {
                    if (Boolean.TRUE.equals(isMustEntry.getValue())) {
                        stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", dimNameMap.get(isMustEntry.getKey())));
                    }
                }
                if (stringBuilder.length() > 0) {
                    DimInitModel dimInitModel = new DimInitModel(roleNum, roleNameMap.get(roleNum), funcName, null);
                    String errMsg = ResManager.loadKDString("角色需勾选%s", "PermRoleInitValidateService_25", "hrmp-hrcs-business", stringBuilder.toString());
                    lackMsgMap.put(dimInitModel, errMsg);
                }
                continue;
            }
            // The role has dimension rows, but none for this function.
            if (!funcSet.contains(funcName)) {
                StringBuilder stringBuilder = new StringBuilder();
                Map<String, Boolean> value = entry.getValue();
                for (Map.Entry<String, Boolean> isMustEntry : value.entrySet()) {
                    if (Boolean.TRUE.equals(isMustEntry.getValue())) {
                        stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", dimNameMap.get(isMustEntry.getKey())));
                    }
                }
                if (stringBuilder.length() > 0) {
                    String errMsg = ResManager.loadKDString("当前角色职能下未勾选%s", "PermRoleInitValidateService_27", "hrmp-hrcs-business", stringBuilder.toString());
                    DimInitModel dimInitModel = new DimInitModel(roleNum, roleNameMap.get(roleNum), funcName, null);
                    dimInitModel.setRowNum(roleRowNumMap.get(roleNum));
                    lackMsgMap.put(dimInitModel, errMsg);
                }
            }
        }
        DimInitValidateBO dimInitValidateBO = new DimInitValidateBO();
        dimInitValidateBO.setLackMsgMap(lackMsgMap);
        return dimInitValidateBO;
    }

    /**
     * Resolves each function item row in three steps: app number to app id through appIdMap, built
     * here from the HR app map; entity membership, accepted when perm_bizobjapp links the entity
     * to that app or bos_entityobject places it there; and permission item, matched by trimmed
     * name among the entity's items, whose id and number are then stored. A failure gives a
     * general message in column 0 of the row and a role-failure message in each checked role's
     * column of the first row.
     */
    private void validateFuncItem(Map<Integer, Map<Integer, String>> errMsgMap, PermRoleInitRecord record) {
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();
        // key1: 应用编码
        // key2：业务对象编码
        Map<String, List<String>> appEntityMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());
        // 业务对象编码集合
        Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(functionItemInitModelList.size());
        // Groups entity numbers by the typed app number for the link table query.
        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {
            String appNum = functionItemInitModel.getAppNum();
            String entityNum = functionItemInitModel.getEntityNum();
            List<String> entityNumList = appEntityMap.getOrDefault(appNum, Lists.newArrayListWithExpectedSize(functionItemInitModelList.size()));
            entityNumList.add(entityNum);
            appEntityMap.put(appNum, entityNumList);
            entityNumSet.add(entityNum);
        }
        // perm_bizobjapp links apps to entities; it is queried by app number and regrouped by app
        // id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_bizobjapp");
        // 业务对象与应用映射表
        DynamicObject[] appEntityRel = serviceHelper.query("id,bizobj,bizapp", new QFilter[] {new QFilter("bizapp.number", "in", appEntityMap.keySet())});
        // 业务应用与业务对象中间表映射
        // key1：应用id
        // key2：业务对象编码list
        Map<String, List<String>> appEntityRelMap = Maps.newHashMapWithExpectedSize(appEntityRel.length);
        for (DynamicObject rel : appEntityRel) {
            String appId = rel.getString("bizapp.id");
            String entityNum = rel.getString("bizobj.number");
            List<String> entityNumList = appEntityRelMap.getOrDefault(appId, Lists.newArrayListWithExpectedSize(appEntityRel.length));
            entityNumList.add(entityNum);
            appEntityRelMap.put(appId, entityNumList);
        }
        // hrAppMap is keyed by app id; entities whose app is not in it are ignored.
        Map<String,DynamicObject> hrAppMap = funcService.getHRAppMap();
        HRBaseServiceHelper entityObjectHelper = new HRBaseServiceHelper("bos_entityobject");
        // 要校验的对象改为数据库有效关系
        DynamicObject[] entities = entityObjectHelper.queryOriginalArray("id,bizappid", new QFilter[]{new QFilter("number", "in", entityNumSet)});
        // 键：应用id
        // 值：对象编码
        Map<String, List<String>> appEntityDBMap = Maps.newHashMapWithExpectedSize(appEntityRel.length);
        for (DynamicObject entity : entities) {
            String appId = entity.getString("bizappid");
            DynamicObject app = hrAppMap.get(appId);
            if (app == null) {
                continue;
            }
            // When the app has a master id, its entities are grouped under the master id instead
            // of the app's own id.
            String masterId = app.getString("masterid");
            if (!HRStringUtils.isEmpty(masterId)) {
                appId = masterId;
            }
            String entityNum = entity.getString("id");
            List<String> entityNumList = appEntityDBMap.getOrDefault(appId, Lists.newArrayListWithExpectedSize(appEntityRel.length));
            entityNumList.add(entityNum);
            appEntityDBMap.put(appId, entityNumList);
        }
        // appIdMap is also read later by validatePermWithField.
        this.appIdMap = Maps.newHashMapWithExpectedSize(hrAppMap.size());
        for (Map.Entry<String,DynamicObject> entry : hrAppMap.entrySet()) {
            this.appIdMap.put(entry.getValue().getString("number"), entry.getKey());
        }

        // key1: 业务对象编码
        // value: 权限项集合
        Map<String, List<DynamicObject>> hrFuncItemGroup = funcService.getHRFuncItemGroup(entityNumSet);
        // Each row ends with either its app id and permission item id and number set, or an error
        // message.
        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {
            String appNum = functionItemInitModel.getAppNum();
            String appId = this.appIdMap.get(appNum);
            String errMsg = null;
            if (HRStringUtils.isEmpty(appId)) {
                errMsg = ResManager.loadKDString("以下值错误，请检查“应用编码”“业务对象编码”“权限项”", "PermRoleInitValidateService_18", "hrmp-hrcs-business");
            }else {
                functionItemInitModel.setAppId(appId);
                String entityNum = functionItemInitModel.getEntityNum();
                List<String> entityNumRelList = appEntityRelMap.get(appId);
                List<String> entityNumList = appEntityDBMap.get(appId);
                // The link table is consulted first and the entity table is the fallback; both
                // branches end in the same permission item name match.
                if (entityNumRelList == null || !entityNumRelList.contains(entityNum)) {
                    // 还要校验有效关联
                    if (entityNumList == null || !entityNumList.contains(entityNum)) {
                        errMsg = ResManager.loadKDString("以下值错误，请检查“应用编码”“业务对象编码”“权限项”", "PermRoleInitValidateService_18",
                            "hrmp-hrcs-business");
                    } else {
                        List<DynamicObject> itemList = hrFuncItemGroup.get(entityNum);
                        boolean hasItem = false;
                        if (itemList != null) {
                            for (DynamicObject item : itemList) {
                                // Item names are trimmed before comparison and the row's name is
                                // not, so a name typed with surrounding spaces does not match.
                                String name = item.getString("permitem.name").trim();
                                if (HRStringUtils.equals(functionItemInitModel.getName(), name)) {
                                    hasItem = true;
                                    functionItemInitModel.setPermItemId(item.getString("permitem.id"));
                                    functionItemInitModel.setPermItemNum(item.getString("permitem.number"));
                                    break;
                                }
                            }
                        }
                        if (!hasItem) {
                            errMsg = ResManager.loadKDString("以下值错误，请检查“应用编码”“业务对象编码”“权限项”", "PermRoleInitValidateService_18",
                                "hrmp-hrcs-business");
                        }
                    }
                }else {
                    List<DynamicObject> itemList = hrFuncItemGroup.get(entityNum);
                    boolean hasItem = false;
                    if (itemList != null) {
                        for (DynamicObject item : itemList) {
                            String name = item.getString("permitem.name").trim();
                            if (HRStringUtils.equals(functionItemInitModel.getName(), name)) {
                                hasItem = true;
                                functionItemInitModel.setPermItemId(item.getString("permitem.id"));
                                functionItemInitModel.setPermItemNum(item.getString("permitem.number"));
                                break;
                            }
                        }
                    }
                    if (!hasItem) {
                        errMsg = ResManager.loadKDString("以下值错误，请检查“应用编码”“业务对象编码”“权限项”", "PermRoleInitValidateService_18", "hrmp-hrcs-business");
                    }
                }
            }
            // A failed row keeps its role columns; the role column errors placed on the first row
            // are what later cause those roles to be dropped.
            if (errMsg != null) {
                Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();
                Map<Integer, String> colErrMsgMap = Maps.newHashMapWithExpectedSize(roleCheckedMap.size());
                colErrMsgMap.put(0, errMsg);
                errMsgMap.put(functionItemInitModel.getRowNum(), colErrMsgMap);
                // Role column errors gather on the first row of the list, the same row
                // validateFuncWithRole writes to. When the failing row is itself the first row,
                // the map stored just above is reused.
                Map<Integer, String> colRoleErrMsgMap = errMsgMap.getOrDefault(functionItemInitModelList.get(0).getRowNum(), Maps.newHashMapWithExpectedSize(roleCheckedMap.size()));
                roleCheckedMap.forEach((key, value) -> {
                    if (Boolean.TRUE.equals(value.getValue())) {
                        colRoleErrMsgMap.put(value.getKey(), ResManager.loadKDString("权限项错误，导致角色导入失败", "PermRoleInitValidateService_19", "hrmp-hrcs-business"));
                        errMsgMap.put(functionItemInitModelList.get(0).getRowNum(), colRoleErrMsgMap);
                    }
                });
            }
        }
    }

    /**
     * Uses the role columns of the first function item row as the list of roles in the sheet. A
     * role checked in no row, or absent from the surviving role rows, gets a message appended in
     * its column of the first row; each appended message starts with a newline, even when nothing
     * preceded it.
     */
    private void validateFuncWithRole(Map<Integer, Map<Integer, String>> errMsgMap, PermRoleInitRecord record) {
        // key1: 角色编码
        // value: false / true
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();
        // Records each role that checked at least one item in any row.
        Map<String, Boolean> isRoleCheckedMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());
        for (FunctionItemInitModel itemInitModel : functionItemInitModelList) {
            for (Map.Entry<String, Pair<Integer, Boolean>> entry : itemInitModel.getRoleCheckedMap().entrySet()) {
                if (Boolean.TRUE.equals(entry.getValue().getValue())) {
                    isRoleCheckedMap.put(entry.getKey(), Boolean.TRUE);
                }
            }
        }
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();
        Set<String> roleNumSet = roleInitModelList.stream()
                .map(RoleInitModel::getRoleNumber)
                .collect(Collectors.toSet());
        FunctionItemInitModel topFunctionItemInitModel = functionItemInitModelList.get(0);
        Map<String, Pair<Integer, Boolean>> roleCheckedMap = topFunctionItemInitModel.getRoleCheckedMap();
        // Both checks may append to the same column message.
        roleCheckedMap.forEach((key,value)-> {
            if (!isRoleCheckedMap.containsKey(key)) {
                Map<Integer, String> colErrMsgMap = errMsgMap.getOrDefault(topFunctionItemInitModel.getRowNum(), Maps.newHashMapWithExpectedSize(roleCheckedMap.size()));
                String errMsg = colErrMsgMap.get(value.getKey());
                errMsg = errMsg == null ? "" : errMsg;
                errMsg = errMsg + "\n" + ResManager.loadKDString("角色未勾选功能权限项", "PermRoleInitValidateService_20", "hrmp-hrcs-business");
                colErrMsgMap.put(value.getKey(), errMsg);
                errMsgMap.put(topFunctionItemInitModel.getRowNum(), colErrMsgMap);
            }
            if (!roleNumSet.contains(key)) {
                Map<Integer, String> colErrMsgMap = errMsgMap.getOrDefault(topFunctionItemInitModel.getRowNum(), Maps.newHashMapWithExpectedSize(roleCheckedMap.size()));
                String errMsg = colErrMsgMap.get(value.getKey());
                errMsg = errMsg == null ? "" : errMsg;
                errMsg = errMsg + "\n" + ResManager.loadKDString("【角色基本信息】中不存在当前角色，或导入失败，请检查", "PermRoleInitValidateService_21", "hrmp-hrcs-business");
                colErrMsgMap.put(value.getKey(), errMsg);
                errMsgMap.put(topFunctionItemInitModel.getRowNum(), colErrMsgMap);
            }
        });
    }

    /**
     * Each row is checked against roles already in the system, by number and by name, and for
     * repeats within the sheet; both findings go into one message, each ending in a newline.
     */
    private void validateNumberAndName(Map<Integer, String> errorMsgMap, List<RoleInitModel> roleInitModelList, List<String> roleNumList, List<String> roleNameList) {
        // Bulk lookups return which of the given numbers and names already exist.
        Set<String> existRoleNum = PermRoleInitServiceHelper.isExistRoleNum(roleNumList);
        Set<String> existRoleName = PermRoleInitServiceHelper.isExistRoleName(roleNameList);
        for (RoleInitModel roleInitModel : roleInitModelList) {
            StringBuilder stringBuilder = new StringBuilder();
            String errMsg = this.validateIsExist(existRoleNum, existRoleName, roleInitModel);
            if (errMsg != null) {
                stringBuilder.append(errMsg).append("\n");
            }
            errMsg = this.validateDuplicate(roleNumList, roleNameList, roleInitModel);
            if (errMsg != null) {
                stringBuilder.append(errMsg).append("\n");
            }
            if (stringBuilder.length() > 0) {
                errorMsgMap.put(roleInitModel.getRowNum(), stringBuilder.toString());
            }
        }
    }

    /**
     * Reads the hrcs_role combo fields for property, isintersection and usescope and maps each
     * item's localized label to its stored value, because the sheet holds labels. Role group and
     * owning admin group numbers are resolved in bulk, then each row gets its combo and base data
     * messages combined.
     */
    private void validateValueError(Map<Integer, String> errorMsgMap, List<RoleInitModel> roleInitModelList, Set<String> roleGroupNumSet, Set<String> createAdminGrpNumSet) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hrcs_role");
        ComboProp property = (ComboProp)mainEntityType.getProperty("property");
        ComboProp isIntersection = (ComboProp)mainEntityType.getProperty("isintersection");
        ComboProp userScope = (ComboProp)mainEntityType.getProperty("usescope");

        // Keys are localized labels, so sheet values must match the current locale's labels.
        Map<String, String> propertyMap = property.getComboItems()
            .stream()
            .collect(Collectors.toMap(item -> item.getName().getLocaleValue(), ValueMapItem::getValue));
        Map<String, String> isIntersectionMap = isIntersection.getComboItems()
            .stream()
            .collect(Collectors.toMap(item -> item.getName().getLocaleValue(), ValueMapItem::getValue));
        Map<String, String> userScopeMap = userScope.getComboItems()
            .stream()
            .collect(Collectors.toMap(item -> item.getName().getLocaleValue(), ValueMapItem::getValue));
        Map<String, String> existRoleGroup = PermRoleInitServiceHelper.isExistRoleGroup(roleGroupNumSet);
        Map<String, Long> existAdminGroup = PermRoleInitServiceHelper.isExistAdminGroup(createAdminGrpNumSet);
        for (RoleInitModel roleInitModel : roleInitModelList) {
            StringBuilder stringBuilder = new StringBuilder();
            String errMsg = this.validateCombo(roleInitModel, propertyMap, isIntersectionMap, userScopeMap);
            if (errMsg != null) {
                stringBuilder.append(errMsg).append("\n");
            }
            errMsg = this.validateBaseData(roleInitModel, existRoleGroup, existAdminGroup);
            if (errMsg != null) {
                stringBuilder.append(errMsg).append("\n");
            }
            if (stringBuilder.length() > 0) {
                errorMsgMap.put(roleInitModel.getRowNum(), stringBuilder.toString());
            }
        }
    }

    /**
     * The usescope map here goes from stored value to label, since the row still holds the label;
     * this pass runs after validateValueError dropped rows with unknown labels. An owning admin
     * group number is required when the scope is value "0" or "1" or any open range is set; value
     * "2" forbids the view range; value "0" forbids both ranges.
     */
    private void validateUserScope(Map<Integer, String> errorMsgMap,List<RoleInitModel> roleInitModelList) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hrcs_role");
        ComboProp userScope = (ComboProp)mainEntityType.getProperty("usescope");
        Map<String,String> userScopeMap = userScope.getComboItems().stream()
            .collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue()));
        for (RoleInitModel roleInitModel : roleInitModelList) {
            String useScope = roleInitModel.getUseScope();
            StringBuilder stringBuilder = new StringBuilder();
            if ((userScopeMap.get("0").equals(useScope)  || userScopeMap.get("1").equals(useScope)
                || !HRStringUtils.isEmpty(roleInitModel.getOpenRangeWithView())
                || !HRStringUtils.isEmpty(roleInitModel.getOpenRangeWithEdit())) && HRStringUtils.isEmpty(roleInitModel.getCreateAdminGrpNumber())) {
                stringBuilder.append(ResManager.loadKDString("“所属管理员组编码”不允许为空", "PermRoleInitValidateService_11", "hrmp-hrcs-business")).append("\n");
            }
            if (userScopeMap.get("2").equals(useScope) && !HRStringUtils.isEmpty(roleInitModel.getOpenRangeWithView())) {
                stringBuilder.append(ResManager.loadKDString("公开状态值为“公开”时，无需设置“角色公开范围（查看）”", "PermRoleInitValidateService_12", "hrmp-hrcs-business")).append("\n");
            }
            if (userScopeMap.get("0").equals(useScope) && (!HRStringUtils.isEmpty(roleInitModel.getOpenRangeWithView()) || !HRStringUtils.isEmpty(roleInitModel.getOpenRangeWithEdit()))) {
                stringBuilder.append(ResManager.loadKDString("公开状态值为“私有”时无需设置“角色公开范围(查看)”和“角色公开范围(编辑)”", "PermRoleInitValidateService_13", "hrmp-hrcs-business")).append("\n");
            }
            if (stringBuilder.length() > 0) {
                errorMsgMap.put(roleInitModel.getRowNum(),stringBuilder.toString());
            }
        }
    }

    private void validateAdminGroup(Map<Integer, String> errorMsgMap, List<RoleInitModel> roleInitModelList, Set<String> adminGroupNumSet) {
        // All open-range numbers gathered in checkRoleSheet are resolved in one query.
        Map<String, Long> existAdminGroup = PermRoleInitServiceHelper.isExistAdminGroup(adminGroupNumSet);
        for (RoleInitModel roleInitModel : roleInitModelList) {
            StringBuilder stringBuilderAll = new StringBuilder();
            String openRangeWithView = roleInitModel.getOpenRangeWithView();
            // Ids are added only when every number in that range exists; otherwise all missing
            // numbers are quoted in one message and no id from that range is added.
            if (!HRStringUtils.isEmpty(openRangeWithView)) {
                String[] split = dealValueCode(openRangeWithView).toArray(new String[0]);
                StringBuilder stringBuilder = this.getAdminGroupNumBuilder(existAdminGroup, split);
                if (stringBuilder.length() > 0) {
                    stringBuilderAll.append(ResManager.loadKDString("“角色公开范围（查看)”的值%s不存在，请检查",
                        "PermRoleInitValidateService_15", "hrmp-hrcs-business", stringBuilder.toString())).append("\n");
                }else {
                    // split is the deduplicated output of dealValueCode, so each id is added once
                    // per range.
                    for (String num: split) {
                        Long id = existAdminGroup.get(num);
                        roleInitModel.getOpenRangeWithViewIds().add(id);
                    }
                }

            }
            String openRangeWithEdit = roleInitModel.getOpenRangeWithEdit();
            if (!HRStringUtils.isEmpty(openRangeWithEdit)) {
                String[] split = dealValueCode(openRangeWithEdit).toArray(new String[0]);
                StringBuilder stringBuilder = this.getAdminGroupNumBuilder(existAdminGroup, split);
                if (stringBuilder.length() > 0) {
                    stringBuilderAll.append(ResManager.loadKDString("“角色公开范围（编辑)”的值%s不存在，请检查",
                        "PermRoleInitValidateService_14", "hrmp-hrcs-business", stringBuilder.toString())).append("\n");
                }else {
                    for (String num: split) {
                        Long id = existAdminGroup.get(num);
                        roleInitModel.getOpenRangeWithEditIds().add(id);
                    }
                }
            }
            if (stringBuilderAll.length() > 0) {
                errorMsgMap.put(roleInitModel.getRowNum(),stringBuilderAll.toString());
            }
        }
    }

    /**
     * Quotes each number not found, in order, returning an empty builder when all exist.
     */
    private StringBuilder getAdminGroupNumBuilder(Map<String, Long> existAdminGroup, String[] adminGroupNums) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String adminGroupNum : adminGroupNums) {
            if (!existAdminGroup.containsKey(adminGroupNum)) {
                stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business", adminGroupNum));
            }
        }
        return stringBuilder;
    }

    /**
     * Returns null when neither the number nor the name exists.
     */
    private String validateIsExist(Set<String> existRoleNum, Set<String> existRoleName, RoleInitModel roleInitModel) {
        String errMsg = null;
        String roleNumber = roleInitModel.getRoleNumber();
        String roleName = roleInitModel.getRoleName().getLocaleValue();
        if (existRoleNum.contains(roleNumber)) {
            String param = ResManager.loadKDString("角色编码", "PermRoleInitValidateService_4", "hrmp-hrcs-business");
            errMsg = ResManager.loadKDString("系统已存在角色“%s”，请检查", "PermRoleInitValidateService_0", "hrmp-hrcs-business", param);
        }
        // When both number and name exist, a single combined message names both labels.
        if (existRoleName.contains(roleName)) {
            String param = ResManager.loadKDString("角色名称", "PermRoleInitValidateService_5", "hrmp-hrcs-business");
            if (errMsg == null) {
                errMsg = ResManager.loadKDString("系统已存在角色“%s”，请检查", "PermRoleInitValidateService_0", "hrmp-hrcs-business", param);
            }else {
                String roleNumberLabel = ResManager.loadKDString("角色编码", "PermRoleInitValidateService_4", "hrmp-hrcs-business");
                errMsg = String.format(ResManager.loadKDString("系统已存在角色“%1$s”“%2$s”，请检查", "PermRoleInitValidateService_1", "hrmp-hrcs-business"),roleNumberLabel, param);
            }
        }
        return errMsg;
    }

    /**
     * Repeats are found by comparing first and last positions in the sheet-wide lists; for numbers
     * [R1, R2, R1], R1 gives 0 and 2, so both R1 rows are flagged. When number and name both
     * repeat, one combined message is returned.
     */
    private String validateDuplicate(List<String> roleNumList, List<String> roleNameList, RoleInitModel roleInitModel) {
        String errMsg = null;
        String roleNumber = roleInitModel.getRoleNumber();
        String roleName = roleInitModel.getRoleName().getLocaleValue();
        if (roleNumList.indexOf(roleNumber) != roleNumList.lastIndexOf(roleNumber)) {
            String param = ResManager.loadKDString("角色编码", "PermRoleInitValidateService_4", "hrmp-hrcs-business");
            errMsg = ResManager.loadKDString("“%s”重复，请检查", "PermRoleInitValidateService_3", "hrmp-hrcs-business", param);
        }
        if (roleNameList.indexOf(roleName) != roleNameList.lastIndexOf(roleName)) {
            if (errMsg == null) {
                String param = ResManager.loadKDString("角色名称", "PermRoleInitValidateService_5", "hrmp-hrcs-business");
                errMsg = ResManager.loadKDString("“%s”重复，请检查", "PermRoleInitValidateService_3", "hrmp-hrcs-business",param);
            }else {
                errMsg = ResManager.loadKDString("角色编码、角色名称重复，请检查", "PermRoleInitValidateService_2", "hrmp-hrcs-business");
            }
        }
        return errMsg;
    }

    /**
     * Looks up each row number in errorMsgMap among the given models, removes those models from
     * the list and returns them. A key whose row is no longer in the list yields a null entry,
     * which callers skip. Example: keys {3, 5} with list rows {4, 5, 6} returns a null and row 5,
     * in map iteration order, and leaves {4, 6}.
     */
    private List<PermInitBaseModel> removeErrInfo(Map<Integer, String> errorMsgMap, List<? extends PermInitBaseModel> modelList) {
        List<PermInitBaseModel> removeList = Lists.newArrayListWithExpectedSize(modelList.size());
        Map<Integer, PermInitBaseModel> modelMap = modelList.stream()
                .collect(Collectors.toMap(PermInitBaseModel::getRowNum, model -> model));
        errorMsgMap.forEach((key, value) -> removeList.add(modelMap.get(key)));
        modelList.removeAll(removeList);
        return removeList;
    }

    /**
     * Checks labels against the combo maps. A property whose value is "1" needs a valid
     * intersection label; one whose value is "0" must leave it empty. Resolved values are written
     * to the row only when these pass. Unknown labels are listed under one header message,
     * followed by the more specific message if any.
     */
    private String validateCombo(RoleInitModel roleInitModel, Map<String, String> propertyMap, Map<String, String> isIntersectionMap, Map<String, String> userScopeMap) {
        String roleProperty = roleInitModel.getRoleProperty();
        String roleCBisIntersection = roleInitModel.getRoleCBisIntersection();
        String useScope = roleInitModel.getUseScope();
        StringBuilder stringBuilder = new StringBuilder();
        String errMsg = null;
        // Unknown property label: it is listed under the header and the intersection checks are
        // skipped.
        if (!propertyMap.containsKey(roleProperty)) {
            String name = ResManager.loadKDString("角色成员范围属性", "PermRoleInitValidateService_7", "hrmp-hrcs-business");
            stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business",name));
        }else if ("1".equals(propertyMap.get(roleProperty))) {
            if (HRStringUtils.isEmpty(roleCBisIntersection)) {
                errMsg = ResManager.loadKDString("“自定义范围是否受限于角色范围”不允许为空", "PermRoleInitValidateService_28", "hrmp-hrcs-business");
            }else {
                if (!isIntersectionMap.containsKey(roleCBisIntersection)) {
                    String name = ResManager.loadKDString("自定义范围是否受限于角色范围", "PermRoleInitValidateService_8", "hrmp-hrcs-business");
                    stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business",name));
                }else {
                    roleInitModel.setRolePropertyValue(propertyMap.get(roleProperty));
                    roleInitModel.setRoleCBisIntersectionValue(isIntersectionMap.get(roleCBisIntersection));
                }
            }
        }else if ("0".equals(propertyMap.get(roleProperty))) {
            // Value "0" must leave the intersection cell empty; only then are property and
            // intersection values stored.
            if (!HRStringUtils.isEmpty(roleCBisIntersection)) {
                errMsg = ResManager.loadKDString("“自定义范围是否受限于角色范围”无需设值，请检查", "PermRoleInitValidateService_29", "hrmp-hrcs-business");
            }else {
                roleInitModel.setRolePropertyValue(propertyMap.get(roleProperty));
                roleInitModel.setRoleCBisIntersectionValue(isIntersectionMap.get(roleCBisIntersection));
            }
        }
        // The use scope is resolved independently of the property result.
        if (!userScopeMap.containsKey(useScope)) {
            String name = ResManager.loadKDString("公开状态", "PermRoleInitValidateService_9", "hrmp-hrcs-business");
            stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", "hrmp-hrcs-business",name));
        }else {
            roleInitModel.setUseScopeValue(userScopeMap.get(useScope));
        }
        if (stringBuilder.length() > 0) {
            errMsg = errMsg == null ? "" : errMsg;
            errMsg = ResManager.loadKDString("以下信息值录入错误，请查看批注后调整：%s",
                "PermRoleInitValidateService_6", "hrmp-hrcs-business", stringBuilder.toString()) + "\n" + errMsg;
        }
        return errMsg;
    }

    /**
     * Blank numbers are skipped; a given number must exist, and its id is then stored on the row.
     * Returns null when nothing is wrong.
     */
    private String validateBaseData(RoleInitModel roleInitModel, Map<String, String> roleGroupNumMap, Map<String, Long> createAdminGrpNumMap) {
        String roleGroupNumber = roleInitModel.getRoleGroupNumber();
        String createAdminGrpNumber = roleInitModel.getCreateAdminGrpNumber();
        StringBuilder stringBuilder = new StringBuilder();
        if (!HRStringUtils.isEmpty(roleGroupNumber)) {
            if (!roleGroupNumMap.containsKey(roleGroupNumber)) {
                String fieldName = ResManager.loadKDString("角色组编码", "RoleTemplateExcelWriter_3", "hrmp-hrcs-formplugin");
                stringBuilder.append(ResManager.loadKDString("“%s”值不存在，请检查", "PermRoleInitValidateService_10", "hrmp-hrcs-business",fieldName)).append("\n");
            }else {
                roleInitModel.setRoleGroupId(roleGroupNumMap.get(roleGroupNumber));
            }
        }
        if (!HRStringUtils.isEmpty(createAdminGrpNumber)) {
            if (!createAdminGrpNumMap.containsKey(createAdminGrpNumber)) {
                String fieldName = ResManager.loadKDString("所属管理员组编码", "RoleTemplateExcelWriter_8", "hrmp-hrcs-formplugin");
                stringBuilder.append(ResManager.loadKDString("“%s”值不存在，请检查", "PermRoleInitValidateService_10", "hrmp-hrcs-business",fieldName)).append("\n");
            }else {
                roleInitModel.setCreateAdminGrpId(createAdminGrpNumMap.get(createAdminGrpNumber));
            }
        }
        return stringBuilder.length() > 0 ? stringBuilder.toString() : null;
    }

    /**
     * Turns a cell such as "O1[Head office]；O2【Branch】" into {O1, O2}: newlines are removed,
     * full-width brackets and semicolons are normalised, the text is split on ';' and each
     * non-empty part keeps what precedes its first '['. Because newlines are removed rather than
     * treated as separators, values on separate lines still need a semicolon between them. Parts
     * are not trimmed, and repeats collapse in the set.
     */
    private Set<String> dealValueCode(String orgCodeStr) {
        if (HRStringUtils.isEmpty(orgCodeStr)) {
            return Sets.newHashSet();
        }
        String codeStr = orgCodeStr.replaceAll("\\n", "").replaceAll("【","[");
        String dotStr = codeStr.replaceAll("；", ";");
        String[] val = dotStr.split(";");
        Set<String> codeSet = Sets.newHashSetWithExpectedSize(val.length);
        for (String dv : val) {
            if (!HRStringUtils.isEmpty(dv)) {
                String[] dvs = dv.split("\\[");
                String code = dvs[0];
                codeSet.add(code);
            }
        }
        return codeSet;
    }

    /**
     * Looks up apps by number in bos_devportal_bizapp, restricted to deploystatus "2", and returns
     * number to id.
     */
    public Map<String, String> getAppIdMap(Set<String> appNumSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        QFilter enableFilter = new QFilter("deploystatus", "=", "2");
        QFilter numFilter = new QFilter("number", "in", appNumSet);
        DynamicObject[] results = serviceHelper.queryOriginalArray("id,number", new QFilter[]{enableFilter,numFilter});
        return Arrays.stream(results).collect(Collectors.toMap(rs -> rs.getString("number"), rs -> rs.getString("id")));
    }

    /**
     * Collects each role number that is a key in any row's roleCheckedMap, whether checked or not;
     * a role is missing here when its column was removed by checkFunctionItemSheet or it never had
     * one.
     */
    private Set<String> getSuccessFuncSet(PermRoleInitRecord record) {
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();
        Set<String> successFuncSet = Sets.newHashSetWithExpectedSize(functionItemInitModelList.size());
        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();
            successFuncSet.addAll(roleCheckedMap.keySet());
        }
        return successFuncSet;
    }

    /**
     * Maps role number to "appId#entityNum" for each item it checked; an entity with several
     * checked items appears several times.
     */
    private Map<String, List<String>> getRoleAppEntityMap(PermRoleInitRecord record) {
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();

        // 拼装应用 + 业务
        Map<String, List<String>> roleAppEntityMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());
        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {
            String appId = functionItemInitModel.getAppId();
            String entityNum = functionItemInitModel.getEntityNum();
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();
            roleCheckedMap.forEach((key, value) -> {
                if (Boolean.TRUE.equals(value.getValue())) {
                    String key2 = appId + "#" + entityNum;
                    List<String> appEntityList = roleAppEntityMap.getOrDefault(key, Lists.newArrayListWithExpectedSize(functionItemInitModelList.size()));
                    appEntityList.add(key2);
                    roleAppEntityMap.put(key, appEntityList);
                }
            });
        }
        return roleAppEntityMap;
    }

    /**
     * Records the row's role#function pair in roleFuncList for the caller's duplicate check, then
     * walks the role's checked app and entity pairs, looking each up in funcMap; the first entity
     * whose function name equals the row's function name supplies the function id stored on the
     * row. No match gives the message naming the function.
     */
    private void validateBuUncheck(Map<String, List<String>> roleAppEntityMap, Map<Integer, String> errorMsgMap, List<String> roleFuncList, DimAndDataRangeBaseModel model) {
        String roleNumber = model.getRoleNumber();
        roleFuncList.add(roleNumber + "#" + model.getBuCaFuncName());
        List<String> appEntityList = roleAppEntityMap.get(roleNumber);
        boolean isExist = false;
        // The first matching entity wins; later entities with the same function name are not
        // examined.
        for (String appEntity : appEntityList) {
            String[] split = appEntity.split("#");
            Map<String, DynamicObject> entityFuncMap = this.funcMap.get(split[0]);
            if (CollectionUtils.isEmpty(entityFuncMap)) {
                continue;
            }
            DynamicObject func = entityFuncMap.get(split[1]);
            if (func != null && HRStringUtils.equals(func.getString("name"), model.getBuCaFuncName())) {
                isExist = true;
                model.setBuCaFuncId(func.getLong("id"));
                break;
            }
        }
        if (!isExist) {
            errorMsgMap.put(model.getRowNum(), ResManager.loadKDString("角色无“%s”，请检查“角色功能权限”是否遗漏勾选权限项。",
                "PermRoleInitValidateService_23", "hrmp-hrcs-business", model.getBuCaFuncName()));
        }
    }

    /**
     * Wraps removeErrInfo for dimension and data range rows: flagged rows are removed from the
     * given list, their role numbers added to errRoleNumSet, and all returned entries, nulls
     * included, appended to removeList for the lack checks.
     */
    private void addErrRoleNum(Map<Integer, String> errorMsgMap, List<? extends DimAndDataRangeBaseModel> dimInitModelList, Set<String> errRoleNumSet, List<PermInitBaseModel> removeList) {
        List<PermInitBaseModel> removeDimWithBuList = this.removeErrInfo(errorMsgMap, dimInitModelList);
        for (PermInitBaseModel permInitBaseModel : removeDimWithBuList) {
            if (permInitBaseModel == null) {
                continue;
            }
            DimAndDataRangeBaseModel dimAndDataRangeBaseModel = (DimAndDataRangeBaseModel) permInitBaseModel;
            errRoleNumSet.add(dimAndDataRangeBaseModel.getRoleNumber());
        }
        // Nulls are kept in removeList; the lack checks skip them.
        removeList.addAll(removeDimWithBuList);
    }

    /**
     * The lack message is keyed by a new data range model carrying the role, function and function
     * id; rowNum may be null when there is no row to point at.
     */
    private void addLackMsgByDataRange(String roleNumber,String roleName, String buCaFuncName, Long buCAFuncId, Integer rowNum, String errMsg, Map<DimAndDataRangeBaseModel, String> lackMsgMap) {
        DataRangeInitModel dataRangeInitModel = new DataRangeInitModel();
        dataRangeInitModel.setRoleNumber(roleNumber);
        dataRangeInitModel.setRoleName(roleName);
        dataRangeInitModel.setBuCaFuncName(buCaFuncName);
        dataRangeInitModel.setBuCaFuncId(buCAFuncId);
        dataRangeInitModel.setRowNum(rowNum);
        lackMsgMap.put(dataRangeInitModel, errMsg);
    }
}
