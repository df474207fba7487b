/*
 * Turns the rows of an imported role-permission workbook into a PermRoleInitRecord.
 * getExcelRowData splits the rows by their sheetKey into five sheets (role list, function
 * permissions, organisation dimensions, business data ranges, field permissions) and hands each
 * sheet to its own builder. Each builder turns a row into a model, checks required columns, writes
 * failures into the caller's logMap under that sheet's key, and keeps only rows that pass. The
 * caller's maps are stored in fields first, so builders add role numbers, column errors and
 * dimension errors straight into them. The get* code lookups at the end stand alone and read no
 * instance state.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DimInitCheckedBO;
import kd.hr.hrcs.common.model.perminit.DimInitModel;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.FieldPermInitModel;
import kd.hr.hrcs.common.model.perminit.FunctionItemInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 打包excel数据
 */
public class PermRoleDataPckService {

    /**
     * Role numbers whose columns are read on every function-permission row; this same set is also
     * published as the role count for the function sheet.
     */
    private Set<String> roleSet;

    /**
     * Only the role set is fixed here; every other map is supplied per call through
     * getExcelRowData, which must run before any builder.
     */
    public PermRoleDataPckService(Set<String> roleSet) {
        this.roleSet = roleSet;
    }

    // key为sheetKey表示哪一张sheet
    private Map<String, Map<Integer, String>> logMap = Maps.newHashMapWithExpectedSize(16);
    // 问题角色
    private Set<String> errorRoleSet = Sets.newHashSetWithExpectedSize(16);
    // 功能权限角色与列号
    private Map<String, Integer> funcRoleMap;
    /**
     * Row number to (column index, message) pairs for function-permission cells holding something
     * other than empty or √; owned by the caller and shared across calls.
     */
    private Map<Integer, List<Pair<Integer, String>>> colErrorMap;
    /**
     * True when the role-list header reports an extra row; the function sheet then skips row 4 and
     * finds role columns through the header cells instead of by role number.
     */
    private boolean hasErrorLine = false;

    /**
     * Sheet key to the set of role numbers seen on that sheet, so the caller can compare which
     * roles appear on which sheets.
     */
    private Map<String, Set<String>> roleCountMap;
    /**
     * Row number to message for dimension cells that are neither empty nor √; a row with several
     * bad cells keeps a single message.
     */
    private Map<Integer, String> dimErrorMap;

    /**
     * Header cells of the function sheet; in header-offset mode each role's column index is found
     * here by matching the cell name to the role number.
     */
    List<ExcelCellInfo> roleFunList;

    /**
     * Stores the caller's maps before any builder runs, because the builders read and fill them
     * through fields. errorRoleSet is not cleared here, so reusing one instance keeps roles
     * gathered by earlier calls. The role list is built first and the field sheet last; each
     * builder only touches its own logMap entry.
     */
    public PermRoleInitRecord getExcelRowData(List<ImportBillData> rowDataList, Long id, Map<String, Map<Integer, String>> logMap,
                                              Map<String, Integer> funcRoleMap, Map<Integer, List<Pair<Integer, String>>> colErrorMap, Table<String, Integer,
            List<ExcelCellInfo>> headerTb, Map<String, Set<String>> roleMap, Map<Integer, String> dimErrorMap, List<ExcelCellInfo> roleFunList) {
        PermRoleInitRecord permRoleInitRecord = new PermRoleInitRecord();
        permRoleInitRecord.setId(id);
        this.logMap = logMap;
        this.funcRoleMap = funcRoleMap;
        this.colErrorMap = colErrorMap;
        this.roleCountMap = roleMap;
        this.dimErrorMap = dimErrorMap;
        this.roleFunList =roleFunList;
        // The third header cell of row 2 on the role sheet carries the offset flag, so a non-empty
        // list must hold at least three cells.
        List<ExcelCellInfo> excelCellInfos = headerTb.get("importRoleList", 2);
        if (CollectionUtils.isNotEmpty(excelCellInfos)) {
            // 是否偏移一行
            this.hasErrorLine = excelCellInfos.get(2).isHasErrorLine();
        }
        // 角色表sheet页
        List<ImportBillData> roleList =
                rowDataList.stream().filter(it -> it.getData().getString("sheetKey").equals("importRoleList")).collect(Collectors.toList());
        // 角色功能权限sheet页
        List<ImportBillData> roleFuncPermList =
                rowDataList.stream().filter(it -> it.getData().getString("sheetKey").equals("importRoleFunc")).collect(Collectors.toList());
        // 角色组织维度sheet页
        List<ImportBillData> roleDimList = rowDataList.stream().filter(it -> it.getData().getString("sheetKey").equals("importRoleDim")).collect(Collectors.toList());
        // 角色业务组织范围sheet页
        List<ImportBillData> roleDataRangeList =
                rowDataList.stream().filter(it -> it.getData().getString("sheetKey").equals("importRoleDataRange")).collect(Collectors.toList());
        // Every row must carry a sheetKey; a row whose key matches none of the five names is
        // silently dropped.
        List<ImportBillData> roleFieldList = rowDataList.stream().filter(it -> it.getData().getString("sheetKey").equals("importRoleFp")).collect(Collectors.toList());
        permRoleInitRecord.setRoleInitModelList(getExcelRoleList(roleList));
        permRoleInitRecord.setFunctionItemInitModelList(getExcelRoleFuncPerm(roleFuncPermList));
        permRoleInitRecord.setDimInitModelList(getExcelRoleDim(roleDimList));
        permRoleInitRecord.setDataRangeInitModelList(getExcelRoleDataRange(roleDataRangeList));
        permRoleInitRecord.setFieldPermInitModelList(getExcelRoleField(roleFieldList));
        permRoleInitRecord.setErrorRoleSet(errorRoleSet);
        return permRoleInitRecord;
    }

    /**
     * Builds one data-range model per row and keeps only rows that have a role number, a function
     * type and an org range. Rejected rows are logged by row number but, unlike dimension rows, do
     * not mark their role as an error role.
     */
    private List<DataRangeInitModel> getExcelRoleDataRange(List<ImportBillData> roleDataRangeList) {
        List<DataRangeInitModel> dataRangeInitModelList = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(roleDataRangeList)) {
            return dataRangeInitModelList;
        }
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        // The map is registered before the loop, so logMap holds an entry for this sheet even when
        // every row passes.
        logMap.put("importRoleDataRange", checkEmptyRow);

        for (ImportBillData importBillData : roleDataRangeList) {
            JSONObject data = importBillData.getData();
            int rowNum = data.getInteger("rowNum");
            DataRangeInitModel dataRangeInitModel = new DataRangeInitModel();
            dataRangeInitModel.setRowNum(rowNum);
            dataRangeInitModel.setRoleNumber(data.getString("roleNumber"));
            if (HRStringUtils.isNotEmpty(dataRangeInitModel.getRoleNumber())) {
                // Only non-empty role numbers are counted, and the set removes duplicates, so
                // several rows of one role count once.
                roleCountMap.computeIfAbsent("importRoleDataRange", key -> Sets.newHashSet()).add(dataRangeInitModel.getRoleNumber());
            }
            dataRangeInitModel.setRoleName(data.getString("roleName"));
            dataRangeInitModel.setOrgRange(data.getString("orgRange"));
            dataRangeInitModel.setBuCaFuncName(data.getString("buCaFuncName"));
            // Structure key to the cell text of the matching column for this row.
            Map<String, String> dimMap = Maps.newHashMapWithExpectedSize(16);

            JSONArray dim = data.getJSONArray("dim");
            if (Objects.nonNull(dim)) {
                for (Object obj : dim) {
                    // Each dim entry is expected to be a HashMap with id, type, ot and a code or
                    // oldCode naming the column to read; any other element type fails the cast.
                    HashMap<String, Object> dimCode = (HashMap<String, Object>) obj;
                    String ot = (String)dimCode.get("ot");
                    // Entries flagged ot = Y are keyed as id#type and read from the oldCode
                    // column; an entry with id 5 and type T becomes key 5#T. Other entries are
                    // keyed by the bare id and read from the code column, so two such entries with
                    // one id overwrite each other.
                    if (HRStringUtils.equals("Y", ot)) {
                        String key = dimCode.get("id") + "#" + dimCode.get("type");
                        dimMap.put(key, data.getString((String)dimCode.get("oldCode")));
                    } else {
                        String key = String.valueOf(dimCode.get("id"));
                        dimMap.put(key, data.getString((String)dimCode.get("code")));
                    }
                }
            }
            dataRangeInitModel.setStructValueMap(dimMap);
            // The check records the failure message itself; a false result only means the row is
            // left out.
            if (checkEmptyDataRangeRow(dataRangeInitModel, checkEmptyRow)) {
                dataRangeInitModelList.add(dataRangeInitModel);
            }
        }
        return dataRangeInitModelList;
    }

    /**
     * Builds one dimension model per row, recording for each dimension column its name, column
     * number, dimension id and whether it holds √. Rows missing a role number or function type are
     * logged and their role number joins errorRoleSet.
     */
    private List<DimInitModel> getExcelRoleDim(List<ImportBillData> roleDimList) {
        List<DimInitModel> dimInitModelList = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(roleDimList)) {
            return dimInitModelList;
        }
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleDim", checkEmptyRow);
        // Dimension code to dimension id, fetched once for the whole sheet; a code missing from
        // this map yields a null dimId.
        Map<String, Long> dims = new PermInitImportService().getDims(true);
        for (ImportBillData importBillData : roleDimList) {
            JSONObject data = importBillData.getData();
            int rowNum = data.getInteger("rowNum");
            Map<String, DimInitCheckedBO> dimCheckedMap = Maps.newHashMapWithExpectedSize(16);
            DimInitModel dimInitModel = new DimInitModel();
            dimInitModel.setRowNum(rowNum);
            dimInitModel.setRoleNumber(data.getString("roleNumber"));
            if (HRStringUtils.isNotEmpty(dimInitModel.getRoleNumber())) {
                roleCountMap.computeIfAbsent("importRoleDim", key -> Sets.newHashSet()).add(dimInitModel.getRoleNumber());
            }
            dimInitModel.setRoleName(data.getString("roleName"));
            dimInitModel.setBuCaFuncName(data.getString("buCaFuncName"));
            // column maps dimension code to its sheet column and dimExcelName maps code to header
            // text; both must be present on every row.
            JSONObject column = data.getJSONObject("column");
            JSONObject dimExcelName = data.getJSONObject("dimExcelName");
            for (String dimCode : dimExcelName.keySet()) {
                DimInitCheckedBO dimInitCheckedBO = new DimInitCheckedBO();
                dimInitCheckedBO.setDimName(dimExcelName.getString(dimCode));
                dimInitCheckedBO.setColNum(column.getInteger(dimCode));
                dimInitCheckedBO.setDimId(dims.get(dimCode));
                dimCheckedMap.put(dimCode, dimInitCheckedBO);
                String check = data.getString(dimCode);
                // An empty cell means unchecked and √ means checked; any other text is treated as
                // unchecked and reported for the row through dimErrorMap.
                if (HRStringUtils.isEmpty(check) || HRStringUtils.isNotEmpty(check) && "√".equals(check)) {
                    dimInitCheckedBO.setCheck(HRStringUtils.isNotEmpty(check) && "√".equals(check));
                } else {
                    // 错误数据
                    dimInitCheckedBO.setCheck(false);
                    // The message is keyed only by row, so the row still goes on to the
                    // required-field check and may be kept with that dimension unchecked.
                    dimErrorMap.put(rowNum,
                                    ResManager.loadKDString("存在错误数据，请按要求打√选择维度列", "PermRoleDataPckService_24", "hrmp-hrcs-business", new Object[0]));
                }
            }
            dimInitModel.setDimCheckedMap(dimCheckedMap);
            if (checkEmptyDimRow(dimInitModel, checkEmptyRow)) {
                dimInitModelList.add(dimInitModel);
            } else {
                // The role number added here may be empty or null when the role number itself was
                // the missing field.
                errorRoleSet.add(dimInitModel.getRoleNumber());
            }
        }
        return dimInitModelList;
    }

    /**
     * Copies the field-permission columns into one model per row; view and edit are kept as raw
     * text, and a row needs role, app, entity, field, view and edit to be kept.
     */
    private List<FieldPermInitModel> getExcelRoleField(List<ImportBillData> roleFieldList) {
        List<FieldPermInitModel> fieldPermInitModelList = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(roleFieldList)) {
            return fieldPermInitModelList;
        }
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleFp", checkEmptyRow);
        for (ImportBillData importBillData : roleFieldList) {
            JSONObject data = importBillData.getData();
            int rowNum = data.getInteger("rowNum");
            FieldPermInitModel fieldPermInitModel = new FieldPermInitModel();
            fieldPermInitModel.setRowNum(rowNum);
            fieldPermInitModel.setRoleNumber(data.getString("roleNumber"));
            if (HRStringUtils.isNotEmpty(fieldPermInitModel.getRoleNumber())) {
                // Counted before the required-field check, so a role on a rejected row still
                // appears in the count for this sheet.
                roleCountMap.computeIfAbsent("importRoleFp", key -> Sets.newHashSet()).add(fieldPermInitModel.getRoleNumber());
            }
            fieldPermInitModel.setRoleName(data.getString("roleName"));
            fieldPermInitModel.setAppNum(data.getString("appNum"));
            fieldPermInitModel.setAppName(data.getString("appName"));
            fieldPermInitModel.setEntityNum(data.getString("entityNum"));
            fieldPermInitModel.setEntityName(data.getString("entityName"));
            fieldPermInitModel.setFieldNumber(data.getString("fieldNumber"));
            fieldPermInitModel.setFieldName(data.getString("fieldName"));
            fieldPermInitModel.setView(data.getString("view"));
            fieldPermInitModel.setEdit(data.getString("edit"));
            if (checkEmptyFieldRow(fieldPermInitModel, checkEmptyRow)) {
                fieldPermInitModelList.add(fieldPermInitModel);
            }
        }
        return fieldPermInitModelList;
    }

    /**
     * Builds the function-permission items, one per row, with a map from role number to (column,
     * checked). A cell may be empty (no permission) or √ (permission); any other value is logged
     * in colErrorMap for that row and column and leaves that role out of the row's map.
     */
    private List<FunctionItemInitModel> getExcelRoleFuncPerm(List<ImportBillData> roleFuncPermList) {
        List<FunctionItemInitModel> functionItemInitModelList = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(roleFuncPermList)) {
            // An empty sheet still yields one placeholder row with every role unchecked.
            initFuncList(functionItemInitModelList);
            return functionItemInitModelList;
        }
        // Here the count for this sheet is the whole role set, not the roles actually found in its
        // rows.
        roleCountMap.put("importRoleFunc", roleSet);
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleFunc", checkEmptyRow);
        for (ImportBillData importBillData : roleFuncPermList) {
            FunctionItemInitModel functionItemInitModel = new FunctionItemInitModel();
            JSONObject data = importBillData.getData();
            int rowNum = data.getInteger("rowNum");
            // In header-offset mode row 4 holds header content rather than a permission item, so
            // it is skipped.
            if (hasErrorLine && rowNum == 4) {
                continue;
            }
            functionItemInitModel.setRowNum(rowNum);
            functionItemInitModel.setCloudNum(data.getString("cloudNum"));
            functionItemInitModel.setCloudName(data.getString("cloudName"));
            functionItemInitModel.setAppNum(data.getString("appNum"));
            functionItemInitModel.setAppName(data.getString("appName"));
            functionItemInitModel.setEntityNum(data.getString("entityNum"));
            functionItemInitModel.setEntityName(data.getString("entityName"));
            functionItemInitModel.setName(data.getString("name"));
            functionItemInitModel.setBuCaFuncName(data.getString("buCaFuncName"));
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = Maps.newHashMapWithExpectedSize(16);
            JSONObject column = data.getJSONObject("column");
            // The two branches differ only in how a role's cell is found: by header position when
            // the header is offset, by role number otherwise.
            if (hasErrorLine) {
                // 表头偏移时按表头单元格定位角色所在列
                for (String roleNum : roleSet) {
                    // A role whose name matches no header cell is left out of this row's map
                    // entirely.
                    Optional<ExcelCellInfo> any = roleFunList.stream().filter(it -> it.getName().equals(roleNum)).findAny();
                    if (any.isPresent()) {
                        int colIndex = any.get().getColIndex();
                        // Cell values in this mode are keyed by the column index written as a
                        // string, such as "7" for column 7.
                        String check = data.getString(colIndex + "");
                        // 存在错误数据，记录错误行信息
                        if (HRStringUtils.isEmpty(check) || HRStringUtils.isNotEmpty(check) && "√".equals(check)) {
                        } else {
                            // Creates the row's error list on first use and appends otherwise; the
                            // put afterwards stores a newly created list.
                            List<Pair<Integer, String>> pairs = colErrorMap.get(rowNum);
                            if (pairs == null) {
                                pairs = Lists.newArrayList(Pair.of(colIndex,
                                                                   ResManager.loadKDString("存在错误数据，请按要求打√选择权限项", "PermRoleDataPckService_23",
                                                                                           "hrmp-hrcs-business", new Object[0])));
                            } else {
                                pairs.add(Pair.of(colIndex, ResManager.loadKDString("存在错误数据，请按要求打√选择权限项", "PermRoleDataPckService_23",
                                                                                    "hrmp-hrcs-business", new Object[0])));
                            }
                            colErrorMap.put(rowNum, pairs);
                            // Skips only this role; the remaining roles of the row are still read.
                            continue;
                        }
                        // 为空代表无权限，√代表有权限
                        if ("√".equals(check)) {
                            roleCheckedMap.put(roleNum, Pair.of(colIndex, true));
                        } else {
                            roleCheckedMap.put(roleNum, Pair.of(colIndex, false));
                        }
                    }
                }
            } else {
                for (String roleNum : roleSet) {
                    // Without the offset, cell values are keyed by role number and the column
                    // comes from the row's column map, which may give null when it lacks the role.
                    String check = data.getString(roleNum);
                    Integer integer = column.getInteger(roleNum);
                    // 存在错误数据，记录错误行信息
                    if (HRStringUtils.isEmpty(check) || HRStringUtils.isNotEmpty(check) && "√".equals(check)) {
                    } else {
                        // Same error bookkeeping as the offset branch, keyed by this row.
                        List<Pair<Integer, String>> pairs = colErrorMap.get(rowNum);
                        if (pairs == null) {
                            pairs = Lists.newArrayList(Pair.of(integer,
                                                               ResManager.loadKDString("存在错误数据，请按要求打√选择权限项", "PermRoleDataPckService_23", "hrmp-hrcs-business",
                                                                                       new Object[0])));
                        } else {
                            pairs.add(Pair.of(integer, ResManager.loadKDString("存在错误数据，请按要求打√选择权限项", "PermRoleDataPckService_23",
                                                                               "hrmp-hrcs-business", new Object[0])));
                        }
                        colErrorMap.put(rowNum, pairs);
                        continue;
                    }
                    // 为空代表无权限，√代表有权限
                    if ("√".equals(check)) {
                        roleCheckedMap.put(roleNum, Pair.of(integer, true));
                    } else {
                        roleCheckedMap.put(roleNum, Pair.of(integer, false));
                    }
                }
            }
            functionItemInitModel.setRoleCheckedMap(roleCheckedMap);
            // A row is kept only if its required columns are filled and no bad cell was recorded
            // for its row number, including one left in the shared map by an earlier call.
            if (checkEmptyFuncRow(functionItemInitModel, checkEmptyRow)
                && !colErrorMap.containsKey(rowNum)) {
                functionItemInitModelList.add(functionItemInitModel);
            }
            // Runs after every row, so a placeholder is added whenever the list is still empty at
            // that point; once added it stays, and later valid rows follow it.
            initFuncList(functionItemInitModelList);
        }
        return functionItemInitModelList;
    }

    /**
     * 角色功能权限空页时默认一行
     * 
     * @param functionItemInitModelList
     */
    private void initFuncList(List<FunctionItemInitModel> functionItemInitModelList) {
        // Acts only on an empty list, so calling it again after a row has been added does nothing.
        if (functionItemInitModelList.size() == 0) {
            // 添加空行
            FunctionItemInitModel funcInitModel = new FunctionItemInitModel();
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = Maps.newHashMapWithExpectedSize(16);
            // Every role from funcRoleMap is set unchecked at its known column, so the placeholder
            // still lists all role columns.
            funcRoleMap.forEach((key, value) -> roleCheckedMap.put(key, Pair.of(value, false)));
            funcInitModel.setRoleCheckedMap(roleCheckedMap);
            // Row 4 is the row number the placeholder reports when it is logged or shown.
            funcInitModel.setRowNum(4);
            functionItemInitModelList.add(funcInitModel);
        }
    }

    /**
     * Builds role models, taking the name and remark shown for the current language plus a map of
     * every enabled language's name and remark columns. A row needs role number, name,
     * member-range property and use scope, and is rejected when the number exceeds 30 characters
     * or the name exceeds 50.
     */
    private List<RoleInitModel> getExcelRoleList(List<ImportBillData> roleList) {
        List<RoleInitModel> roleInitModelList = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(roleList)) {
            return roleInitModelList;
        }
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        // The request language picks the column, so a language named X reads roleName_X and
        // roleRemark_X.
        Lang lang = RequestContext.get().getLang();
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleList", checkEmptyRow);
        for (ImportBillData importBillData : roleList) {
            Map<String, String> mulLangMap = Maps.newHashMapWithExpectedSize(4);
            RoleInitModel roleInitModel = new RoleInitModel();
            JSONObject data = importBillData.getData();
            int rowNum = data.getInteger("rowNum");
            roleInitModel.setRowNum(rowNum);
            roleInitModel.setRoleNumber(data.getString("roleNumber"));
            // A missing cell gives a LocaleString with no value, which the required-field check
            // then reports as a missing name.
            roleInitModel.setRoleName(new LocaleString(data.getString("roleName_" + lang.name())));
            dealExcelMulLangValue(enabledLangList, mulLangMap, data);
            roleInitModel.setRoleRemark(new LocaleString(data.getString("roleRemark_" + lang.name())));
            roleInitModel.setMulLangMap(mulLangMap);
            roleInitModel.setRoleGroupNumber(data.getString("roleGroupNumber"));
            if (HRStringUtils.isNotEmpty(roleInitModel.getRoleNumber())) {
                // Counted before validation, so the role of a rejected row still counts for this
                // sheet.
                roleCountMap.computeIfAbsent("importRoleList", key -> Sets.newHashSet()).add(roleInitModel.getRoleNumber());
            }
            roleInitModel.setRoleGroupName(data.getString("roleGroupName"));
            roleInitModel.setRoleProperty(data.getString("roleProperty"));
            roleInitModel.setRoleCBisIntersection(data.getString("roleCBisIntersection"));
            roleInitModel.setUseScope(data.getString("useScope"));
            roleInitModel.setCreateAdminGrpNumber(data.getString("createAdminGrpNumber"));
            roleInitModel.setCreateAdminGrpName(data.getString("createAdminGrpName"));
            roleInitModel.setOpenRangeWithView(data.getString("openRangeWithView"));
            roleInitModel.setOpenRangeWithEdit(data.getString("openRangeWithEdit"));
            // Unlike the dimension sheet, rejected role rows do not add to errorRoleSet.
            if (checkEmptyRoleListRow(roleInitModel, checkEmptyRow)) {
                roleInitModelList.add(roleInitModel);
            }
        }
        return roleInitModelList;
    }

    /**
     * 校验角色必填字段
     * 
     * @param roleInitModel
     * @param checkEmptyRow
     * @return
     */
    private boolean checkEmptyRoleListRow(RoleInitModel roleInitModel, Map<Integer, String> checkEmptyRow) {
        // Collects every problem of the row into one message, so a user sees all of them at once.
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(roleInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10", "hrmp-hrcs-business", new Object[0]));
        }
        if (Objects.isNull(roleInitModel.getRoleName().getLocaleValue())) {
            msg.append(ResManager.loadKDString("角色名称、", "PermRoleDataPckService_11", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(roleInitModel.getRoleProperty())) {
            msg.append(ResManager.loadKDString("角色成员范围属性、", "PermRoleDataPckService_12", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(roleInitModel.getUseScope())) {
            msg.append(ResManager.loadKDString("公开状态、", "PermRoleDataPckService_14", "hrmp-hrcs-business", new Object[0]));
        }
        boolean result = true;
        if (msg.length() > 0) {
            // Each label ends with the list separator; removing the last character drops the
            // trailing one before the suffix. Missing role number and use scope give 角色编码、公开状态
            // followed by the required-field suffix.
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空；", "PermRoleDataPckService_15", "hrmp-hrcs-business", new Object[0]));
            result = false;
        }
        // Length checks run even after a missing-field failure and append to the same message.
        if (HRStringUtils.isNotEmpty(roleInitModel.getRoleNumber()) && roleInitModel.getRoleNumber().length() > 30) {
            msg.append(ResManager.loadKDString("角色编码超过30个字符，请检查；", "PermRoleDataPckService_21", "hrmp-hrcs-business", new Object[0]));
            result = false;
        }
        if (HRStringUtils.isNotEmpty(roleInitModel.getRoleName().getLocaleValue()) && roleInitModel.getRoleName().getLocaleValue().length() > 50) {
            msg.append(ResManager.loadKDString("角色名称超过50个字符，请检查；", "PermRoleDataPckService_22", "hrmp-hrcs-business", new Object[0]));
            result = false;
        }
        if (!result) {
            // One message per row number; a second failure on the same row number replaces the
            // earlier text.
            checkEmptyRow.put(roleInitModel.getRowNum(), msg.toString());
        }
        return result;
    }

    /**
     * 校验角色功能权限必填字段
     * 
     * @param functionItemInitModel
     * @param checkEmptyRow
     * @return
     */
    private boolean checkEmptyFuncRow(FunctionItemInitModel functionItemInitModel, Map<Integer, String> checkEmptyRow) {
        // Requires app number, entity number and permission-item name; role cells are checked
        // separately through colErrorMap.
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(functionItemInitModel.getAppNum())) {
            msg.append(ResManager.loadKDString("应用编码、", "PermRoleDataPckService_16", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(functionItemInitModel.getEntityNum())) {
            msg.append(ResManager.loadKDString("业务对象编码、", "PermRoleDataPckService_17", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(functionItemInitModel.getName())) {
            msg.append(ResManager.loadKDString("权限项、", "PermRoleDataPckService_18", "hrmp-hrcs-business", new Object[0]));
        }
        if (msg.length() > 0) {
            // Same trim-then-suffix pattern as the role check: the trailing separator of the last
            // label is dropped.
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空", "PermRoleDataPckService_15", "hrmp-hrcs-business", new Object[0]));
            checkEmptyRow.put(functionItemInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    /**
     * 校验角色组织维度必填字段
     * 
     * @param dimInitModel
     * @param checkEmptyRow
     * @return
     */
    private boolean checkEmptyDimRow(DimInitModel dimInitModel, Map<Integer, String> checkEmptyRow) {
        // Requires a role number and a function type; dimension cells are not part of this check.
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(dimInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(dimInitModel.getBuCaFuncName())) {
            msg.append(ResManager.loadKDString("职能类型、", "PermRoleDataPckService_19", "hrmp-hrcs-business", new Object[0]));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空", "PermRoleDataPckService_15", "hrmp-hrcs-business", new Object[0]));
            checkEmptyRow.put(dimInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    /**
     * 校验角色业务组织范围必填字段
     * 
     * @param dataRangeInitModel
     * @param checkEmptyRow
     * @return
     */
    private boolean checkEmptyDataRangeRow(DataRangeInitModel dataRangeInitModel, Map<Integer, String> checkEmptyRow) {
        // Requires role number, function type and org range for a data-range row.
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(dataRangeInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(dataRangeInitModel.getBuCaFuncName())) {
            msg.append(ResManager.loadKDString("职能类型、", "PermRoleDataPckService_19", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(dataRangeInitModel.getOrgRange())) {
            msg.append(ResManager.loadKDString("业务组织范围、", "PermRoleDataPckService_20", "hrmp-hrcs-business", new Object[0]));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空", "PermRoleDataPckService_15", "hrmp-hrcs-business", new Object[0]));
            checkEmptyRow.put(dataRangeInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    /**
     * 校验角色字段权限项必填字段
     * 
     * @param fieldPermInitModel
     * @param checkEmptyRow
     * @return
     */
    private boolean checkEmptyFieldRow(FieldPermInitModel fieldPermInitModel, Map<Integer, String> checkEmptyRow) {
        // Requires role, app, entity, field, view and edit; all missing ones go into one message.
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(fieldPermInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getAppNum())) {
            msg.append(ResManager.loadKDString("应用编码、", "PermRoleDataPckService_11", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getEntityNum())) {
            msg.append(ResManager.loadKDString("业务对象编码、", "PermRoleDataPckService_12", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getFieldNumber())) {
            msg.append(ResManager.loadKDString("字段属性、", "PermRoleDataPckService_13", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getView())) {
            msg.append(ResManager.loadKDString("查看、", "PermRoleDataPckService_14", "hrmp-hrcs-business", new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getEdit())) {
            msg.append(ResManager.loadKDString("编辑、", "PermRoleDataPckService_14", "hrmp-hrcs-business", new Object[0]));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空", "PermRoleDataPckService_15", "hrmp-hrcs-business", new Object[0]));
            checkEmptyRow.put(fieldPermInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    /**
     * Adds two entries per enabled language, keyed by the column names, with null values where the
     * sheet lacks that column.
     */
    private void dealExcelMulLangValue(List<EnabledLang> enabledLangList, Map<String, String> mulLangMap, JSONObject data) {
        for (EnabledLang enabledLang : enabledLangList) {
            String roleNameKey = "roleName_" + enabledLang.getNumber();
            String remarkKey = "roleRemark_" + enabledLang.getNumber();
            mulLangMap.put(roleNameKey, data.getString(roleNameKey));
            mulLangMap.put(remarkKey, data.getString(remarkKey));
        }
    }

    /**
     * Maps the use-scope display text returned by loadKDString to its code, so 公开 gives 2;
     * unmatched text returns null.
     */
    public String getUseScope(String useScope) {
        Map<String, String> useScopeMap = Maps.newHashMapWithExpectedSize(4);
        useScopeMap.put(ResManager.loadKDString("私有", "PermRoleDataPckService_1", "hrmp-hrcs-business", new Object[0]), "0");
        useScopeMap.put(ResManager.loadKDString("分配", "PermRoleDataPckService_2", "hrmp-hrcs-business", new Object[0]), "1");
        useScopeMap.put(ResManager.loadKDString("公开", "PermRoleDataPckService_3", "hrmp-hrcs-business", new Object[0]), "2");
        return useScopeMap.get(useScope);
    }

    /**
     * Maps the member-range display text to 0 or 1, returning null for any other text.
     */
    public String getRoleProperty(String pro) {
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put(ResManager.loadKDString("不允许自定义", "PermRoleDataPckService_4", "hrmp-hrcs-business", new Object[0]), "0");
        resultMap.put(ResManager.loadKDString("允许自定义", "PermRoleDataPckService_5", "hrmp-hrcs-business", new Object[0]), "1");
        return resultMap.get(pro);
    }

    /**
     * Maps the restriction-mode display text to a code from 0 to 3, returning null when the text
     * matches none of the four.
     */
    public String getRoleBc(String pro) {
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put(ResManager.loadKDString("自定义范围不受角色限制", "PermRoleDataPckService_6", "hrmp-hrcs-business", new Object[0]), "0");
        resultMap.put(ResManager.loadKDString("自定义范围受角色限制", "PermRoleDataPckService_7", "hrmp-hrcs-business", new Object[0]), "1");
        resultMap.put(ResManager.loadKDString("仅自定义数据范围受角色限制", "PermRoleDataPckService_8", "hrmp-hrcs-business", new Object[0]), "2");
        resultMap.put(ResManager.loadKDString("仅自定义字段权限受角色限制", "PermRoleDataPckService_9", "hrmp-hrcs-business", new Object[0]), "3");
        return resultMap.get(pro);
    }
}
