/*
 * Validates a permission-role initialization record when the user finishes it. The record's role,
 * function permission, dimension, data range and field permission entries are turned into models,
 * passed to PermRoleInitValidateService, and the returned messages are written back onto the entry
 * rows and into separate error entries before the record is saved. Conversion fills three instance
 * fields: the role number to index map, the function row to key map and the dimension definitions.
 * The write-back step reads them to map error indices back to roles and items, so conversion must
 * run before write-back on the same instance. Each model carries the row index of its source entry
 * or group, so error maps keyed by index land on the right rows.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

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
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DataRangeInitValidateBO;
import kd.hr.hrcs.common.model.perminit.DimAndDataRangeBaseModel;
import kd.hr.hrcs.common.model.perminit.DimInitCheckedBO;
import kd.hr.hrcs.common.model.perminit.DimInitModel;
import kd.hr.hrcs.common.model.perminit.DimInitValidateBO;
import kd.hr.hrcs.common.model.perminit.FieldPermInitModel;
import kd.hr.hrcs.common.model.perminit.FunctionItemInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 权限角色初始化-点击完成校验
 */
public class PermRoleInitFinishValidateService {
    private static final Log LOGGER = LogFactory.getLog(PermRoleInitFinishValidateService.class);

    /**
     * 功能权限页签第index行 -> 业务应用id # 功能实体编码 # 功能权限id
     */
    Map<Integer, String> funcItemRowNumMap;
    /**
     * 角色编码 -> 角色页签行索引; a role that only function rows name gets an index after the
     * tab's rows
     */
    Map<String, Integer> roleRowNumMap;
    /**
     * 维度定义
     */
    List<DynamicObject> dimList;
    /**
     * The maps above are replaced on each clickFinishValidate call and read back later in that
     * same call, so two calls running at once on one instance would see each other's state.
     */
    final PermRoleInitValidateService service = new PermRoleInitValidateService();
    /**
     * Supplies the dimension definitions through getDimList(null), which both the dimension and
     * data range conversions read.
     */
    final PermRoleFuncService funcService = new PermRoleFuncService();

    /**
     * 点击完成校验，校验结果写回初始化记录并保存
     *
     * @param recordId 初始化记录id
     * @return 五个页签各自的错误角色数
     */
    public int[] clickFinishValidate(Long recordId) {
        HRBaseServiceHelper permInitRecordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordDyna = permInitRecordHelper.loadSingle(recordId);

        // 入参校验对象构造
        PermRoleInitRecord permRoleInitRecord = convertToModel(recordDyna);
        // Validation returns messages keyed by row and column indices that match the rowNum values
        // set on the models during conversion.
        PermRoleInitValidateBO validate = service.validate(permRoleInitRecord);
        // Must follow convertToModel, because setErrMsg reads roleRowNumMap and funcItemRowNumMap,
        // which conversion fills.
        int[] errNum = setErrMsg(validate, recordDyna);
        // Messages are only set on the loaded object, so this save persists them, including the
        // nulls that clear messages left by an earlier run.
        permInitRecordHelper.saveOne(recordDyna);
        return errNum;

    }

    /**
     * Roles are converted first because the function tab conversion extends roleRowNumMap with
     * roles that appear only in function rows. The error role set starts empty for the validator
     * to fill.
     */
    private PermRoleInitRecord convertToModel(DynamicObject recordDyna) {
        List<RoleInitModel> roleInitModelList = getRoleInitModelList(recordDyna);
        this.roleRowNumMap = Maps.newHashMapWithExpectedSize(roleInitModelList.size());
        for (RoleInitModel roleInitModel : roleInitModelList) {
            // If two role rows share a number, the later row's index replaces the earlier one.
            roleRowNumMap.put(roleInitModel.getRoleNumber(), roleInitModel.getRowNum());
        }
        List<FunctionItemInitModel> functionItemInitModelList = getFunctionItemInitModelList(recordDyna, roleInitModelList);
        // Besides building the models, getDimInitModelList loads dimList, which
        // getDataRangeModelList then reuses instead of querying again.
        List<DimInitModel> dimInitModelList = getDimInitModelList(recordDyna);
        List<DataRangeInitModel> dataRangeModelList = getDataRangeModelList(recordDyna);
        List<FieldPermInitModel> fieldPermInitModelList = getFieldPermInitModelList(recordDyna);

        PermRoleInitRecord permRoleInitRecord = new PermRoleInitRecord();
        permRoleInitRecord.setRoleInitModelList(roleInitModelList);
        permRoleInitRecord.setFunctionItemInitModelList(functionItemInitModelList);
        permRoleInitRecord.setDimInitModelList(dimInitModelList);
        permRoleInitRecord.setDataRangeInitModelList(dataRangeModelList);
        permRoleInitRecord.setFieldPermInitModelList(fieldPermInitModelList);
        permRoleInitRecord.setErrorRoleSet(Sets.newHashSet());
        return permRoleInitRecord;
    }

    /**
     * Writes every tab's messages onto the record in place and returns the validator's first five
     * error role counts, in the order its list holds them.
     */
    private int[] setErrMsg(PermRoleInitValidateBO validate, DynamicObject recordDyna) {

        // 角色页签错误信息:角色行索引-> 角色页签错误信息
        Map<Integer, String> roleErrMsgMap = validate.getRoleErrMsgMap();
        // 业务单据
        DynamicObjectCollection roleBaseEntry = recordDyna.getDynamicObjectCollection("rolebaseentry");
        int rowNum = 0;
        for (DynamicObject role : roleBaseEntry) {
            // 处理角色页签
            String errMsg = roleErrMsgMap.get(rowNum);
            role.set("rbase_errormsg", errMsg);
            rowNum++;
        }
        // 功能权限页签错误信息
        // {功能权限行索引 -> {列索引 -> msg} }
        Map<Integer, Map<Integer, String>> functionItemErrMsgMap = validate.getFunctionItemErrMsgMap();
        // 业务单据
        DynamicObjectCollection funcItemRowErrorEntry = recordDyna.getDynamicObjectCollection("rolefuncrowerrorentry");
        DynamicObjectCollection funcItemColErrorEntry = recordDyna.getDynamicObjectCollection("rolefunccolerrorentry");
        // Both function error entries are rebuilt from scratch on each run, so clearing them first
        // keeps stale rows from piling up.
        funcItemRowErrorEntry.clear();
        funcItemColErrorEntry.clear();
        // 构造索引 -> 角色编码的反Map
        Map<Integer, String> roleColNumMap = Maps.newHashMapWithExpectedSize(roleRowNumMap.size());
        for (Map.Entry<String, Integer> entry : roleRowNumMap.entrySet()) {
            roleColNumMap.put(entry.getValue(), entry.getKey());
        }
        for (Map.Entry<Integer, Map<Integer, String>> entry : functionItemErrMsgMap.entrySet()) {
            Integer funcRowNum = entry.getKey();
            Map<Integer, String> value = entry.getValue();
            for (Map.Entry<Integer, String> subEntry : value.entrySet()) {
                // Key 0 of an item's message map holds the row-level message, and keys from 1 up
                // are role columns. Function models set each column to the role index plus one, so
                // subtracting one here maps column 1 back to role index 0.
                if (subEntry.getKey() > 0) {
                    // 按列  索引为0是行错误信息
                    DynamicObject colError = funcItemColErrorEntry.addNew();
                    // 列是从1开始  mapKey从0开始
                    colError.set("rfunccol_rolenumber", roleColNumMap.get(subEntry.getKey() - 1));
                    colError.set("rfunccol_errormsg", subEntry.getValue());
                } else {
                    // funcRowNum is the rowNum assigned in getFunctionItemInitModelList, starting
                    // from 4, so it finds that item's app id # entity # item id key.
                    String key = funcItemRowNumMap.get(funcRowNum);
                    String[] split = key.split("#");
                    // 按行
                    DynamicObject rowError = funcItemRowErrorEntry.addNew();
                    rowError.set("rfuncrow_app", split[0]);
                    // For the placeholder row built when the function tab is empty, the entity and
                    // item parts are empty. String.split drops trailing empty strings, so one part
                    // remains and only the app column is written.
                    if (split.length > 1) {
                        rowError.set("rfuncrow_entitytype", split[1]);
                        rowError.set("rfuncrow_permitem", split[2]);
                    }
                    rowError.set("rfuncrow_errormsg", subEntry.getValue());
                }
            }
        }
        // 维度页签
        setDimError(validate, recordDyna);
        // 用户范围页签
        setDataRangeError(validate, recordDyna);
        //字段权限页签
        setFieldError(validate, recordDyna);
        // 结果
        int[] errNum = new int[5];
        errNum[0] = validate.getErrorRoleNumList().get(0);
        errNum[1] = validate.getErrorRoleNumList().get(1);
        errNum[2] = validate.getErrorRoleNumList().get(2);
        errNum[3] = validate.getErrorRoleNumList().get(3);
        errNum[4] = validate.getErrorRoleNumList().get(4);
        return errNum;
    }

    /**
     * Gives each dimension entry its group's message and rebuilds the missing-item error entry
     * from the validator's lack map.
     */
    private void setDimError(PermRoleInitValidateBO validate, DynamicObject recordDyna) {
        DimInitValidateBO dimErrMsgBO = validate.getDimErrMsgBO();
        Map<Integer, String> dimErrMsgMap = dimErrMsgBO.getErrMsgMap();
        Map<DimAndDataRangeBaseModel, String> dimLackMsgMap = dimErrMsgBO.getLackMsgMap();

        // 业务单据
        DynamicObjectCollection dimCol = recordDyna.getDynamicObjectCollection("roledimentry");
        DynamicObjectCollection dimErrorRowEntry = recordDyna.getDynamicObjectCollection("roledimrowerrorentry");
        Set<Long> bosFuncIdSet = Sets.newHashSetWithExpectedSize(dimCol.size());
        for (DynamicObject dim : dimCol) {
            // The function ids are collected first so their names are fetched in a single query
            // rather than one per row.
            bosFuncIdSet.add(dim.getLong("rdim_bucafunc.id"));
        }
        Map<Long, String> hrFuncNameMap = getHrFuncNameMap(bosFuncIdSet);
        Map<String, List<DynamicObject>> checkedDimMap = Maps.newLinkedHashMapWithExpectedSize(dimCol.size());
        for (DynamicObject dim : dimCol) {
            // Uses the same role number # function name key as getDimInitModelList. An id with no
            // name yields null in that position in both places, so the groups still line up.
            String key = dim.getString("rdim_rolenumber") + "#" + hrFuncNameMap.get(dim.getLong("rdim_bucafunc.id"));
            List<DynamicObject> dimList = checkedDimMap.getOrDefault(key, Lists.newArrayListWithExpectedSize(200));
            dimList.add(dim);
            checkedDimMap.put(key, dimList);
        }

        // This relies on checkedDimMap iterating in the same order as the map built in
        // getDimInitModelList. Both are LinkedHashMaps keyed by role number and the name from
        // hbss_hrbucafunc, filled in entry order, so they iterate alike.
        int rowNum = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : checkedDimMap.entrySet()) {
            // Each group index maps to one dimension model row, and every entry in the group gets
            // the same message. For example, if the first group holds three entries for one role
            // and function, all three receive the message at index 0.
            String errMsg = dimErrMsgMap.get(rowNum);
            for (DynamicObject dim : entry.getValue()) {
                dim.set("rdim_errormsg", errMsg);
            }
            rowNum++;
        }

        // 处理缺失项的错误信息
        dimErrorRowEntry.clear();
        for (Map.Entry<DimAndDataRangeBaseModel, String> dimInitModelEntry : dimLackMsgMap.entrySet()) {
            DimAndDataRangeBaseModel model = dimInitModelEntry.getKey();

            // 按行
            DynamicObject dimError = dimErrorRowEntry.addNew();
            dimError.set("rdimrow_rolenumber", model.getRoleNumber());
            dimError.set("rdimrow_bucafunc", model.getBuCaFuncId());
            dimError.set("rdimrow_errormsg", dimInitModelEntry.getValue());
        }
    }

    /**
     * Data range models are built one per roledataentry row in order, so an entry's position
     * equals its message key.
     */
    private void setDataRangeError(PermRoleInitValidateBO validate, DynamicObject recordDyna) {
        DataRangeInitValidateBO dataRangeInitValidateBO = validate.getDataRangeInitValidateBO();

        Map<Integer, String> dataRangeErrMsgMap = dataRangeInitValidateBO.getErrMsgMap();
        Map<DimAndDataRangeBaseModel, String> dataRangeLackMsgMap = dataRangeInitValidateBO.getLackMsgMap();

        DynamicObjectCollection dataRangeEntry = recordDyna.getDynamicObjectCollection("roledataentry");
        DynamicObjectCollection dataRangeErrorRowEntry = recordDyna.getDynamicObjectCollection("roledatarowerrorentry");

        int rowNum = 0;
        for (DynamicObject dim : dataRangeEntry) {
            String errMsg = dataRangeErrMsgMap.get(rowNum);
            dim.set("rdata_errormsg", errMsg);
            rowNum++;
        }

        // 处理缺失项的错误信息
        dataRangeErrorRowEntry.clear();
        // Each missing role and function pair reported by the validator becomes one new error row
        // carrying its message.
        for (Map.Entry<DimAndDataRangeBaseModel, String> dimInitModelEntry : dataRangeLackMsgMap.entrySet()) {
            DimAndDataRangeBaseModel model = dimInitModelEntry.getKey();

            // 按行
            DynamicObject dimError = dataRangeErrorRowEntry.addNew();
            dimError.set("rdatarow_rolenumber", model.getRoleNumber());
            dimError.set("rdatarow_bucafunc", model.getBuCaFuncId());
            dimError.set("rdatarow_errormsg", dimInitModelEntry.getValue());
        }
    }

    /**
     * Field models are built one per rolefieldentry row in order, so position equals message key.
     * A null message clears an old one.
     */
    private void setFieldError(PermRoleInitValidateBO validate, DynamicObject recordDyna) {
        // 字段权限页签错误信息  第几行的错误信息
        Map<Integer, String> fieldErrMsgMap = validate.getFieldPermInitValidateBO().getErrMsgMap();

        // 业务单据  字段权限
        DynamicObjectCollection fieldCol = recordDyna.getDynamicObjectCollection("rolefieldentry");

        int rowNum = 0;
        for (DynamicObject field : fieldCol) {
            String errMsg = fieldErrMsgMap.get(rowNum);
            field.set("rfield_errormsg", errMsg);
            rowNum++;
        }
    }

    /**
     * 构造角色页签的模型，下拉字段转换为显示名称
     */
    private List<RoleInitModel> getRoleInitModelList(DynamicObject recordDyna) {
        // 业务单据
        DynamicObjectCollection roleBaseEntry = recordDyna.getDynamicObjectCollection("rolebaseentry");
        // Combo fields on hrcs_role are turned from stored values into display names, so the
        // models hold the text a user sees on the tab.
        List<RoleInitModel> roleInitModelList = Lists.newArrayListWithExpectedSize(roleBaseEntry.size());
        // 角色表定义
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hrcs_role");
        // 需要转换名称的字段
        ComboProp property = (ComboProp) mainEntityType.getProperty("property");
        ComboProp isIntersection = (ComboProp) mainEntityType.getProperty("isintersection");
        ComboProp userScope = (ComboProp) mainEntityType.getProperty("usescope");

        // Each map goes from a combo item's stored value to its name in the current locale. A row
        // value missing from the items maps to null.
        Map<String, String> propertyMap =
            property.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue()));
        Map<String, String> isIntersectionMap =
            isIntersection.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue()));
        Map<String, String> userScopeMap =
            userScope.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue()));

        int rowNum = 0;
        for (DynamicObject role : roleBaseEntry) {
            RoleInitModel roleInitModel = getRoleInitModel(role, propertyMap, isIntersectionMap, userScopeMap);
            // rowNum is the entry's position. setErrMsg uses it to find the role's message, and
            // roleRowNumMap stores it as the role's index.
            roleInitModel.setRowNum(rowNum);
            roleInitModelList.add(roleInitModel);
            rowNum++;
        }
        return roleInitModelList;
    }

    /**
     * Copies one role entry into a model, resolving the three combo values through the maps passed
     * in.
     */
    private RoleInitModel getRoleInitModel(DynamicObject role,
                                           Map<String, String> propertyMap,
                                           Map<String, String> isIntersectionMap,
                                           Map<String, String> userScopeMap) {
        RoleInitModel roleInitModel = new RoleInitModel();
        roleInitModel.setRoleNumber(role.getString("rbase_number"));
        roleInitModel.setRoleName(role.getLocaleString("rbase_name"));
        roleInitModel.setRoleGroupNumber(role.getString("rbase_group.number"));
        roleInitModel.setRoleGroupName(role.getString("rbase_group.name"));
        roleInitModel.setRoleProperty(propertyMap.get(role.getString("rbase_property")));
        roleInitModel.setRoleCBisIntersection(isIntersectionMap.get(role.getString("rbase_isintersection")));
        roleInitModel.setCreateAdminGrpNumber(role.getString("rbase_createadmingrp.number"));
        roleInitModel.setCreateAdminGrpName(role.getString("rbase_createadmingrp.name"));
        roleInitModel.setUseScope(userScopeMap.get(role.getString("rbase_usescope")));
        DynamicObjectCollection adminGroupWithView = role.getDynamicObjectCollection("rbase_openscopeview");
        StringBuilder adminGroupWithViewStr = new StringBuilder();
        // Admin group numbers are joined with a full-width semicolon. For groups G1 and G2 this
        // builds G1；G2；, and the trim below gives G1；G2.
        for (DynamicObject dynamicObject : adminGroupWithView) {
            String number = dynamicObject.getString("fbasedataid.number");
            adminGroupWithViewStr.append(number).append("；");
        }
        // With no groups the open range stays unset rather than becoming an empty string.
        if (adminGroupWithViewStr.length() > 0) {
            // 去掉末尾；
            roleInitModel.setOpenRangeWithView(adminGroupWithViewStr.substring(0, adminGroupWithViewStr.length() - 1));
        }
        DynamicObjectCollection adminGroupWithEdit = role.getDynamicObjectCollection("rbase_openscopeedit");
        StringBuilder adminGroupWithEditStr = new StringBuilder();
        // Same join and trim as the view scope, applied to the edit scope.
        for (DynamicObject dynamicObject : adminGroupWithEdit) {
            String number = dynamicObject.getString("fbasedataid.number");
            adminGroupWithEditStr.append(number).append("；");
        }
        if (adminGroupWithEditStr.length() > 0) {
            // 去掉末尾；
            roleInitModel.setOpenRangeWithEdit(adminGroupWithEditStr.substring(0, adminGroupWithEditStr.length() - 1));
        }

        roleInitModel.setRoleRemark(role.getLocaleString("rbase_remark"));
        return roleInitModel;
    }

    /**
     * Builds one function model per distinct app, entity and permission item. Each model records
     * every known role's checked state and column, and funcItemRowNumMap is filled for error
     * write-back.
     */
    private List<FunctionItemInitModel> getFunctionItemInitModelList(DynamicObject recordDyna, List<RoleInitModel> roleInitModelList) {
        // 业务单据
        DynamicObjectCollection funcCol = recordDyna.getDynamicObjectCollection("rolefuncentry");
        // 业务应用 # 功能实体名称 # 功能权限
        Map<String, Map<String, Map<String, String>>> appEntityFuncGroup = Maps.newLinkedHashMapWithExpectedSize(funcCol.size());
        // roleCheckMap goes from app number, entity number and item name, concatenated with no
        // separator, to the roles that have a row for that item.
        Map<String, Map<String, Boolean>> roleCheckMap = Maps.newHashMapWithExpectedSize(funcCol.size());
        Map<String, String> appIdMap = Maps.newHashMapWithExpectedSize(funcCol.size());

        for (DynamicObject func : funcCol) {
            String appNum = func.getString("rfunc_app.number");
            // When several rows share an app number, the last one read decides its id.
            appIdMap.put(appNum, func.getString("rfunc_app.id"));
            String entityNum = func.getString("rfunc_entitytype.number");
            // Because of the trim, item names that differ only in surrounding spaces share one
            // roleCheckMap key.
            String funcItemName = func.getString("rfunc_permitem.name").trim();
            String funcItemId = func.getString("rfunc_permitem.id");

            // The getOrDefault-then-put pattern creates each nested map the first time it is
            // needed. The app level keeps insertion order, while the entity and item levels are
            // HashMaps with no fixed order.
            Map<String, Map<String, String>> entityFuncMap = appEntityFuncGroup.getOrDefault(appNum, Maps.newHashMapWithExpectedSize(funcCol.size()));
            Map<String, String> funcMap = entityFuncMap.getOrDefault(entityNum, Maps.newHashMapWithExpectedSize(funcCol.size()));
            // Items are keyed by id, so repeated rows for the same item under one entity collapse
            // into one model.
            funcMap.put(funcItemId, funcItemName);
            entityFuncMap.put(entityNum, funcMap);
            appEntityFuncGroup.put(appNum, entityFuncMap);

            String key = appNum + entityNum + funcItemName;
            Map<String, Boolean> roleNumMap = roleCheckMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(16));

            String roleNum = func.getString("rfunc_rolenumber");
            roleNumMap.put(roleNum, true);
            // A role missing from the role tab gets a column after the tab's rows, so the check
            // reports it on that role.
            roleRowNumMap.computeIfAbsent(roleNum, number -> roleInitModelList.size() + roleRowNumMap.size());
            roleCheckMap.put(key, roleNumMap);
        }

        // With no function rows, a placeholder item with empty app, entity and name is added with
        // every role unchecked, so the validator still gets one row listing all roles.
        if (funcCol.isEmpty()) {
            Map<String, Boolean> roleNumMap = Maps.newHashMapWithExpectedSize(16);
            for (RoleInitModel roleInitModel : roleInitModelList) {
                roleNumMap.put(roleInitModel.getRoleNumber(), false);
            }
            roleCheckMap.put("", roleNumMap);

            Map<String, String> funcMap = Maps.newHashMapWithExpectedSize(funcCol.size());
            funcMap.put("", "");
            Map<String, Map<String, String>> entityFuncMap = Maps.newHashMapWithExpectedSize(funcCol.size());
            entityFuncMap.put("", funcMap);
            appEntityFuncGroup.put("", entityFuncMap);
        }

        // 从4行开始
        int rowNum = 4;
        // Each item's row number also keys this map, so setErrMsg can turn a row message back into
        // the app id, entity and item id.
        funcItemRowNumMap = Maps.newHashMapWithExpectedSize(funcCol.size());
        List<FunctionItemInitModel> functionItemInitModelList = Lists.newArrayListWithExpectedSize(funcCol.size());
        for (Map.Entry<String, Map<String, Map<String, String>>> appEntry : appEntityFuncGroup.entrySet()) {
            for (Map.Entry<String, Map<String, String>> entityEntry : appEntry.getValue().entrySet()) {
                for (Map.Entry<String, String> funcEntry : entityEntry.getValue().entrySet()) {
                    FunctionItemInitModel functionItemInitModel = new FunctionItemInitModel();
                    functionItemInitModel.setAppNum(appEntry.getKey());
                    functionItemInitModel.setAppId(appIdMap.get(functionItemInitModel.getAppNum()));
                    functionItemInitModel.setEntityNum(entityEntry.getKey());
                    functionItemInitModel.setName(funcEntry.getValue());
                    functionItemInitModel.setPermItemId(funcEntry.getKey());
                    // Uses the same concatenated key as above. For the placeholder all three parts
                    // are empty, so it finds the map stored under the empty key.
                    Map<String, Boolean> roleNumMap =
                        roleCheckMap.get(appEntry.getKey() + entityEntry.getKey() + funcEntry.getValue());
                    // Every role column is on each item, unchecked where the role has no row, so
                    // validation sees each role column.
                    roleRowNumMap.keySet().forEach(roleNum -> roleNumMap.putIfAbsent(roleNum, false));

                    // 角色编码->（第几行 ， 是否勾选）
                    Map<String, Pair<Integer, Boolean>> roleCheckedMap = Maps.newHashMapWithExpectedSize(roleNumMap.size());
                    // Each pair holds the role's index plus one as its column, and whether the
                    // role is checked. A role at index 2 becomes column 3.
                    for (Map.Entry<String, Boolean> entry : roleNumMap.entrySet()) {
                        // 及角色页签是第几行
                        roleCheckedMap.put(entry.getKey(), Pair.of(roleRowNumMap.get(entry.getKey()) + 1, entry.getValue()));
                    }

                    functionItemInitModel.setRoleCheckedMap(roleCheckedMap);
                    functionItemInitModel.setRowNum(rowNum);
                    functionItemInitModelList.add(functionItemInitModel);

                    // 处理错误信息用的 行索引 -> 业务应用id # 功能实体编码 # 功能权限id
                    this.funcItemRowNumMap.put(rowNum, functionItemInitModel.getAppId() +
                            "#" + functionItemInitModel.getEntityNum() + "#" + functionItemInitModel.getPermItemId());
                    rowNum++;
                }
            }
        }
        return functionItemInitModelList;
    }

    /**
     * Groups dimension entries by role number and function name into one model row per group, and
     * marks each defined dimension as checked or not.
     */
    private List<DimInitModel> getDimInitModelList(DynamicObject recordDyna) {
        // 业务单据
        DynamicObjectCollection dimCol = recordDyna.getDynamicObjectCollection("roledimentry");
        // 取HR职能ID
        Set<Long> bosFuncIdSet = Sets.newHashSetWithExpectedSize(dimCol.size());
        for (DynamicObject dim : dimCol) {
            bosFuncIdSet.add(dim.getLong("rdim_bucafunc.id"));
        }
        // A function id with no hbss_hrbucafunc record gets no name, and the key then carries null
        // in the name position.
        Map<Long, String> hrFuncNameMap = getHrFuncNameMap(bosFuncIdSet);

        // 角色编码 # 职能名称 -> 维度编码
        Map<String, Set<String>> checkedDimMap = Maps.newLinkedHashMapWithExpectedSize(dimCol.size());
        for (DynamicObject dim : dimCol) {
            long buFuncId = dim.getLong("rdim_bucafunc.id");
            String key = dim.getString("rdim_rolenumber") + "#" + hrFuncNameMap.get(buFuncId);
            // The set drops repeated dimension numbers within a group.
            Set<String> dimNumSet = checkedDimMap.getOrDefault(key, Sets.newHashSetWithExpectedSize(200));
            dimNumSet.add(dim.getString("rdim_dimension.number"));
            checkedDimMap.put(key, dimNumSet);
        }
        // Kept in the field so getDataRangeModelList and later rows can reuse the same
        // definitions.
        dimList = funcService.getDimList(null);

        int rowNum = 0;
        List<DimInitModel> dimInitModelList = Lists.newArrayListWithExpectedSize(dimCol.size());
        for (Map.Entry<String, Set<String>> entry : checkedDimMap.entrySet()) {
            // split[1] is the function name. This assumes neither role numbers nor names contain
            // #.
            String[] split = entry.getKey().split("#");
            DimInitModel dimInitModel = new DimInitModel();
            dimInitModel.setRoleNumber(split[0]);
            dimInitModel.setBuCaFuncName(split[1]);
            dimInitModel.setRowNum(rowNum);
            Map<String, DimInitCheckedBO> dimCheckedMap = Maps.newLinkedHashMapWithExpectedSize(entry.getValue().size());
            // Every row lists every defined dimension in dimList order. For dimensions D1, D2 and
            // D3 with D1 and D3 chosen, the row gets D1 true, D2 false and D3 true.
            for (DynamicObject dim : dimList) {
                String dimNum = dim.getString("number");
                String dimName = dim.getString("name");
                DimInitCheckedBO dimInitCheckedBO = new DimInitCheckedBO();
                dimInitCheckedBO.setDimName(dimName);
                dimInitCheckedBO.setDimId(dim.getLong("id"));

                dimInitCheckedBO.setCheck(entry.getValue().contains(dimNum));
                dimCheckedMap.put(dimNum, dimInitCheckedBO);
            }
            dimInitModel.setDimCheckedMap(dimCheckedMap);
            dimInitModelList.add(dimInitModel);
            rowNum++;
        }

        // The whole model list is logged as JSON, so the log grows with the number of rows.
        LOGGER.info("PermRoleInitFinishValidateService_getDimInitModelList:{}", JSON.toJSONString(dimInitModelList));

        return dimInitModelList;
    }

    /**
     * Builds one data range model per roledataentry row. Each model holds the org range text and,
     * for every dimension and team combination, the chosen values, or null where none were
     * entered.
     */
    public List<DataRangeInitModel> getDataRangeModelList(DynamicObject recordDyna) {
        // 业务单据
        DynamicObjectCollection dimCol = recordDyna.getDynamicObjectCollection("roledataentry");
        // The first pass gathers all values per dimension id, plus the team ids, so names and
        // numbers are looked up once for all rows.
        Map<Long, List<String>> allDimValMap = Maps.newHashMapWithExpectedSize(dimCol.size());
        //团队
        List<Long> orgTeamIds = Lists.newArrayListWithExpectedSize(dimCol.size());
        Set<Long> bosFuncIdSet = Sets.newHashSetWithExpectedSize(dimCol.size());
        for (DynamicObject dimEntry : dimCol) {
            bosFuncIdSet.add(dimEntry.getLong("rdata_bucafunc.id"));
            DynamicObjectCollection dimSubEntry = dimEntry.getDynamicObjectCollection("roledatavalentry");
            for (DynamicObject dimSub : dimSubEntry) {
                long dimId = dimSub.getLong("rdata_dimension.id");
                String dimVal = dimSub.getString("rdata_dimval");
                List<String> dimValList = allDimValMap.getOrDefault(dimId, Lists.newArrayListWithExpectedSize(dimSubEntry.size()));
                dimValList.add(dimVal);
                allDimValMap.put(dimId, dimValList);
                //判断维度值是否是团队
                long structId = dimSub.getLong("rdata_structproject.id");
                // A value tied to a structure project is a team, and the value is parsed as a long
                // id.
                if (structId != 0L) {
                    orgTeamIds.add(Long.parseLong(dimVal));
                }
            }
        }
        Map<Long, String> hrFuncNameMap = getHrFuncNameMap(bosFuncIdSet);
        // The result goes from dimension id to value to a pair whose left side is used as the name
        // and right side as the number.
        Map<Long, Map<String, Pair<String, String>>> allDimInfo = PermInitServiceHelper.structDimInfoById(allDimValMap, orgTeamIds);
        List<DataRangeInitModel> dataRangeInitModelList = Lists.newArrayListWithExpectedSize(dimCol.size());
        int rowNum = 0;
        String prefix = ResManager.loadKDString("【", "PermRoleInitFinishValidateService_1", "hrmp-hrcs-business",
            new Object[0]);
        String suffix = ResManager.loadKDString("】", "PermRoleInitFinishValidateService_1", "hrmp-hrcs-business",
            new Object[0]);

        for (DynamicObject dimEntry : dimCol) {
            DataRangeInitModel dataRangeInitModel = new DataRangeInitModel();
            dataRangeInitModel.setRoleNumber(dimEntry.getString("rdata_rolenumber"));
            dataRangeInitModel.setBuCaFuncName(hrFuncNameMap.get(dimEntry.getLong("rdata_bucafunc.id")));
            StringBuilder stringBuilder = new StringBuilder();
            // 行政组织范围
            DynamicObjectCollection orgRanges = dimEntry.getDynamicObjectCollection("rdata_orgrange");
            for (DynamicObject orgRange : orgRanges) {

                // Each org is written as number【name】 followed by a semicolon, and the trim below
                // drops the last semicolon. For example, orgs O1 named A and O2 named B give
                // O1【A】;O2【B】.
                stringBuilder.append(orgRange.getDynamicObject("fbasedataid").getString("number"))
                    .append(prefix).append(orgRange.getDynamicObject("fbasedataid").getString("name")).append(suffix).append(";");
            }
            if (stringBuilder.length() > 0) {
                // 去掉末尾;
                dataRangeInitModel.setOrgRange(stringBuilder.substring(0, stringBuilder.length() - 1));
            }

            // 维度及维度值
            DynamicObjectCollection dimSubEntry = dimEntry.getDynamicObjectCollection("roledatavalentry");
            // 维度id(#团队id) -> 维度值 重复值用;分号隔开
            Map<String, String> structValueMap = Maps.newLinkedHashMapWithExpectedSize(dimSubEntry.size());
            Set<String> alreadyAddDimSet = Sets.newHashSetWithExpectedSize(dimSubEntry.size());
            for (DynamicObject dimSub : dimSubEntry) {
                long dimId = dimSub.getLong("rdata_dimension.id");
                String dimVal = dimSub.getString("rdata_dimval");
                boolean isAll = dimSub.getBoolean("rdata_isall");
                String dimValNum;
                // When all values are chosen, the text is all instead of a looked-up value.
                if (isAll) {
                    dimValNum = "all";
                } else {
                    Map<String, Pair<String, String>> dimValMap = allDimInfo.get(dimId);
                    Pair<String, String> dimValNameAndNum = dimValMap.get(dimVal);
                    // Each value becomes number【name】, the same form used for org ranges.
                    dimValNum = dimValNameAndNum.getRight() + prefix + dimValNameAndNum.getLeft() + suffix;
                }

                //添加团队纬度
                long structId = dimSub.getLong("rdata_structproject.id");
                //如果团队不为空，纬度设置为纬度id+团队id，否则为纬度id
                String key;
                // Team values are kept apart per team. Dimension 7 with team 3 uses key 7#3, and
                // dimension 7 without a team uses key 7.
                if (structId != 0L) {
                    key = dimId + "#" + structId;
                } else {
                    key = dimId + "";
                }
                // Values under one key are appended, each ending with a semicolon, so two values
                // give V1;V2; with the final semicolon kept.
                String dimValStr = structValueMap.get(key);
                if (HRStringUtils.isEmpty(dimValStr)) {
                    dimValStr = dimValNum + ";";
                } else {
                    dimValStr = dimValStr + dimValNum + ";";
                }
                structValueMap.put(key, dimValStr);
                alreadyAddDimSet.add(key);
            }
            //没有输入维度值的维度单独处理
            if (dimList == null) {
                dimList = funcService.getDimList(null);
            }
            //维度的类型
            List<Long> typeIdList = dimList.stream().map(dyn -> dyn.getLong("teamtype.id"))
                .collect(Collectors.toList());
            // This query runs once per data range row. It fetches structure projects whose team
            // type matches a dimension's and whose enable value is not 10, ordered by create time.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
            DynamicObject[] struct = serviceHelper.query("id,name,number,otclassify.teamtype",
                new QFilter[]{new QFilter("otclassify.teamtype.id", "in", typeIdList),
                    new QFilter("enable", "!=", "10")}, "createtime");
            Map<Long, List<DynamicObject>> structGroup =
                Arrays.stream(struct).collect(Collectors.groupingBy(dyn -> dyn.getLong("otclassify.teamtype.id")));
            // A dimension whose team type has projects gets one key per project, otherwise a
            // single key. Any key not filled above is added with null, so the validator sees every
            // possible column.
            for (DynamicObject dyn : dimList) {
                long typeId = dyn.getLong("teamtype.id");
                long dimId = dyn.getLong("id");
                List<DynamicObject> structList = structGroup.get(typeId);
                String key = dimId + "";
                if (!CollectionUtils.isEmpty(structList)) {
                    for (DynamicObject structDyn : structList) {
                        long structId = structDyn.getLong("id");
                        String key2 = key + "#" + structId;
                        if (!alreadyAddDimSet.contains(key2)) {
                            structValueMap.put(key2, null);
                        }
                    }
                } else {
                    if (!alreadyAddDimSet.contains(key)) {
                        structValueMap.put(key, null);
                    }
                }
            }
            dataRangeInitModel.setStructValueMap(structValueMap);
            dataRangeInitModel.setRowNum(rowNum);
            dataRangeInitModelList.add(dataRangeInitModel);
            rowNum++;
        }


        return dataRangeInitModelList;
    }

    /**
     * Builds one field model per rolefieldentry row in order, with rowNum matching the entry's
     * position.
     */
    private List<FieldPermInitModel> getFieldPermInitModelList(DynamicObject recordDyna) {
        // 业务单据 字段权限
        DynamicObjectCollection fieldCol = recordDyna.getDynamicObjectCollection("rolefieldentry");
        int rowNum = 0;
        List<FieldPermInitModel> fieldPermInitModelList = Lists.newArrayListWithExpectedSize(fieldCol.size());
        for (DynamicObject field : fieldCol) {
            FieldPermInitModel fieldPermInitModel = new FieldPermInitModel();

            fieldPermInitModel.setRoleNumber(field.getString("rfield_rolenumber"));
            fieldPermInitModel.setAppNum(field.getString("rfield_app.number"));
            fieldPermInitModel.setAppName(field.getString("rfield_app.name"));
            fieldPermInitModel.setEntityNum(field.getString("rfield_entitytype.number"));
            fieldPermInitModel.setEntityName(field.getString("rfield_entitytype.name"));
            fieldPermInitModel.setFieldNumber(field.getString("rfield_propkey"));

            String viewValue = field.getString("rfield_canread");
            String editValue = field.getString("rfield_canwrite");

            // 查看、编辑权限的显示文本
            String allow =
                ResManager.loadKDString("允许", "RoleTemplateExcelWriter_53", "hrmp-hrcs-formplugin", new Object[0]);
            String notAllow =
                ResManager.loadKDString("不允许", "RoleTemplateExcelWriter_54", "hrmp-hrcs-formplugin", new Object[0]);
            // Only a stored value of 0 shows as not allowed. Any other value, null included, shows
            // as allowed.
            fieldPermInitModel.setView("0".equals(viewValue) ? notAllow : allow);
            fieldPermInitModel.setEdit("0".equals(editValue) ? notAllow : allow);

            fieldPermInitModel.setRowNum(rowNum);
            fieldPermInitModelList.add(fieldPermInitModel);
            rowNum++;
        }

        return fieldPermInitModelList;
    }

    /**
     * Resolves function ids to names with one query. Ids without a record are absent from the map,
     * so callers' get calls return null for them.
     */
    public Map<Long, String> getHrFuncNameMap(Set<Long> bosFuncIdSet) {// 查到HR职能的名称
        HRBaseServiceHelper hrOrgServiceHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        DynamicObject[] hrFunc = hrOrgServiceHelper.queryOriginalArray("id,number,name",
            new QFilter[]{new QFilter("id", "in", bosFuncIdSet)});
        return Arrays.stream(hrFunc).collect(Collectors.toMap(
            hf -> hf.getLong("id"), hf -> hf.getString("name")
        ));
    }
}
