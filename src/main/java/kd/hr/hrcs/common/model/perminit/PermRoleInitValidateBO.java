package kd.hr.hrcs.common.model.perminit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of checking a role import record: the messages of each of its five sheets.
 */
public class PermRoleInitValidateBO {

    /** Role sheet: row -> message. */
    private final Map<Integer, String> roleErrMsgMap;
    /** Function sheet: row -> {column -> message}; column 0 is the row's own message. */
    private final Map<Integer, Map<Integer, String>> functionItemErrMsgMap;
    private final DimInitValidateBO dimErrMsgBO;
    private final DataRangeInitValidateBO dataRangeInitValidateBO;
    private final FieldPermInitValidateBO fieldPermInitValidateBO;

    public PermRoleInitValidateBO(Map<Integer, String> roleErrMsgMap, Map<Integer, Map<Integer, String>> functionItemErrMsgMap,
                                  DimInitValidateBO dimErrMsgBO, DataRangeInitValidateBO dataRangeInitValidateBO,
                                  FieldPermInitValidateBO fieldPermInitValidateBO) {
        this.roleErrMsgMap = roleErrMsgMap;
        this.functionItemErrMsgMap = functionItemErrMsgMap;
        this.dimErrMsgBO = dimErrMsgBO;
        this.dataRangeInitValidateBO = dataRangeInitValidateBO;
        this.fieldPermInitValidateBO = fieldPermInitValidateBO;
    }

    public Map<Integer, String> getRoleErrMsgMap() {
        return roleErrMsgMap;
    }

    public Map<Integer, Map<Integer, String>> getFunctionItemErrMsgMap() {
        return functionItemErrMsgMap;
    }

    public DimInitValidateBO getDimErrMsgBO() {
        return dimErrMsgBO;
    }

    public DataRangeInitValidateBO getDataRangeInitValidateBO() {
        return dataRangeInitValidateBO;
    }

    public FieldPermInitValidateBO getFieldPermInitValidateBO() {
        return fieldPermInitValidateBO;
    }

    /**
     * The number of roles in error on each sheet, in tab order: role, function, dimension, data
     * range, field. A role row in error is one role; on the function sheet a role is its column.
     */
    public List<Integer> getErrorRoleNumList() {
        // Collecting columns in a set counts a role once, however many rows flag it. For example,
        // messages at row 3 column 4, row 5 column 4 and row 3 column 0 give a count of 1.
        Set<Integer> funcErrRoleCols = new HashSet<>(16);
        functionItemErrMsgMap.values().forEach(colMap -> colMap.keySet().forEach(col -> {
            // Column 0 holds a row's own message, not a role, so it is skipped.
            if (col > 0) {
                funcErrRoleCols.add(col);
            }
        }));
        // The role tab counts rows, so two failing rows for one role count as 2. The other tabs
        // count role numbers. roleErrMsgMap, functionItemErrMsgMap and the three BOs must be
        // non-null, or this throws.
        return Arrays.asList(roleErrMsgMap.size(), funcErrRoleCols.size(), sizeOf(dimErrMsgBO.getAllErrorRoleNumSet()),
            sizeOf(dataRangeInitValidateBO.getAllErrorRoleNumSet()), sizeOf(fieldPermInitValidateBO.getAllErrorRoleNumSet()));
    }

    /**
     * Treats a null set as zero, so a BO whose set was never filled still yields a count.
     */
    private static int sizeOf(Set<String> roleNums) {
        return roleNums == null ? 0 : roleNums.size();
    }
}
