// Stand-in for the platform's import of a permission workbook: it hands the rows read from the
// sheets, with one import logger per sheet and the page, to the project's import services in the
// order they are written for, and returns what they logged, built and saved. It computes nothing.
package host;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportValidateService;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitRecordSaveService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleDataPckService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitValidateService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;
import kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitRecordSaveService;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;

public final class WorkbookImport {
    private static final String[] USER_SHEETS = {PermTemplateFieldMap.USER_ROLE, PermTemplateFieldMap.USER_DATA_RULE,
        PermTemplateFieldMap.USER_BD_RULE, PermTemplateFieldMap.USER_FIELD};
    private static final String[] ROLE_SHEETS = {PermRoleTemplateFieldMap.ROLE_LIST, PermRoleTemplateFieldMap.ROLE_FUNC_PERM,
        PermRoleTemplateFieldMap.ROLE_DIM, PermRoleTemplateFieldMap.ROLE_DATA_RANGE, PermRoleTemplateFieldMap.ROLE_FIELD};

    private WorkbookImport() {
    }

    /**
     * The user permission workbook into init record recordId: the user-role sheet first
     * (initExcelData), then the rule and field sheets (initParams), the closing progress, the save.
     */
    public static Map<String, Object> userPermissions(List<ImportBillData> rows, Long recordId, IFormView page)
        throws ParseException {
        Map<String, ImportLogger> loggers = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        sheets(USER_SHEETS, rows, loggers, counts);
        PermInitImportValidateService service = new PermInitImportValidateService(loggers, counts, page);
        PermInitRecord record = new PermInitRecord();
        service.initExcelData(record, rows);
        service.initParams(record, rows, recordId);
        service.feedbackProgress(true, null, null);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("saved", PermInitRecordSaveService.saveImportData(record));
        report(result, loggers, page);
        result.put("record", record);
        return result;
    }

    /**
     * The role workbook into init record recordId: the rows become a record
     * (PermRoleDataPckService, the roles being the role columns of the function sheet), the record
     * is checked (PermRoleInitValidateService) and what passed is saved, its drop-down texts as
     * their values (PermRoleDataPckService.getRoleProperty, getRoleBc, getUseScope). The errors of
     * each sheet's rows go to that sheet's import logger, and the closing progress to the page
     * (PermRoleInitImportService.feedbackProgress).
     */
    public static Map<String, Object> roles(List<ImportBillData> rows, Long recordId, IFormView page) {
        Set<String> roleSet = new LinkedHashSet<>();
        Map<String, Integer> funcRoleMap = new LinkedHashMap<>();
        for (ImportBillData row : rows) {
            if ("importRoleFunc".equals(row.getData().getString("sheetKey")) && row.getData().getJSONObject("column") != null) {
                row.getData().getJSONObject("column").forEach((role, col) -> {
                    roleSet.add(role);
                    funcRoleMap.put(role, ((Number) col).intValue());
                });
            }
        }
        Map<String, Map<Integer, String>> logMap = new LinkedHashMap<>();
        Map<Integer, List<Pair<Integer, String>>> colErrorMap = new LinkedHashMap<>();
        Table<String, Integer, List<ExcelCellInfo>> headerTb = HashBasedTable.create();
        Map<String, Set<String>> roleMap = new LinkedHashMap<>();
        Map<Integer, String> dimErrorMap = new LinkedHashMap<>();
        PermRoleDataPckService pck = new PermRoleDataPckService(roleSet);
        PermRoleInitRecord record = pck.getExcelRowData(rows, recordId, logMap, funcRoleMap, colErrorMap, headerTb, roleMap,
            dimErrorMap, new java.util.ArrayList<>());
        PermRoleInitValidateBO checked = new PermRoleInitValidateService().validate(record);
        // the sheet's drop-down texts are stored as their values
        for (RoleInitModel role : record.getRoleInitModelList()) {
            role.setRoleProperty(pck.getRoleProperty(role.getRoleProperty()));
            role.setRoleCBisIntersection(pck.getRoleBc(role.getRoleCBisIntersection()));
            role.setUseScope(pck.getUseScope(role.getUseScope()));
        }
        Map<String, ImportLogger> loggers = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        sheets(ROLE_SHEETS, rows, loggers, counts);
        logMap.forEach((sheet, errors) -> log(loggers.get(sheet), errors));
        colErrorMap.forEach((row, errors) -> errors.forEach(error -> loggers.get(PermRoleTemplateFieldMap.ROLE_FUNC_PERM).log(row, error.getRight())));
        log(loggers.get(PermRoleTemplateFieldMap.ROLE_DIM), dimErrorMap);
        log(loggers.get(PermRoleTemplateFieldMap.ROLE_LIST), checked.getRoleErrMsgMap());
        checked.getFunctionItemErrMsgMap().forEach((row, errors) -> errors.values().forEach(error -> loggers.get(PermRoleTemplateFieldMap.ROLE_FUNC_PERM).log(row, error)));
        log(loggers.get(PermRoleTemplateFieldMap.ROLE_DIM), checked.getDimErrMsgBO().getErrMsgMap());
        log(loggers.get(PermRoleTemplateFieldMap.ROLE_DATA_RANGE), checked.getDataRangeInitValidateBO().getErrMsgMap());
        log(loggers.get(PermRoleTemplateFieldMap.ROLE_FIELD), checked.getFieldPermInitValidateBO().getErrMsgMap());
        new PermRoleInitImportService(loggers, counts, page).feedbackProgress(true, null);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("saved", PermRoleInitRecordSaveService.saveImportData(record));
        result.put("emptyCells", logMap);
        result.put("badChecks", colErrorMap);
        result.put("badDimChecks", dimErrorMap);
        result.put("rolesPerSheet", roleMap);
        result.put("errorRolesPerSheet", checked.getErrorRoleNumList());
        result.put("checks", checked);
        result.put("record", record);
        report(result, loggers, page);
        return result;
    }

    /** An import logger and a row count for each sheet. */
    private static void sheets(String[] sheets, List<ImportBillData> rows, Map<String, ImportLogger> loggers, Map<String, Integer> counts) {
        for (String sheet : sheets) {
            loggers.put(sheet, new ImportLogger());
            counts.put(sheet, 0);
        }
        for (ImportBillData row : rows) {
            counts.merge(row.getData().getString("sheetKey"), 1, Integer::sum);
        }
    }

    /** Each sheet's logged errors and the progress left on the page. */
    private static void report(Map<String, Object> result, Map<String, ImportLogger> loggers, IFormView page) {
        Map<String, Object> logs = new LinkedHashMap<>();
        loggers.forEach((sheet, logger) -> logs.put(sheet, logger.getLogCache()));
        result.put("logs", logs);
        result.put("progress", JSON.parseObject(page.getService(IPageCache.class).get("Cached_Import_Logger")));
    }

    private static void log(ImportLogger logger, Map<Integer, String> errors) {
        if (errors != null) {
            errors.forEach(logger::log);
        }
    }
}
