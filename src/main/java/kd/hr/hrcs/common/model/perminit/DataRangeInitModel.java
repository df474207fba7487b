/*
 * Extends the shared dimension and data-range row model with the organisation range, held both as
 * raw text and as a list of ids, plus a map of structure values and the list of dimension values.
 * No method keeps the text and the list in step, so each must be set on its own.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.List;
import java.util.Map;

/**
 * A row of the role data range sheet: the organisation range and the dimension values of the role.
 */
public class DataRangeInitModel extends DimAndDataRangeBaseModel {

    private static final long serialVersionUID = 1L;

    private String orgRange;
    private List<Long> orgRangeList;
    private Map<String, String> structValueMap;
    /**
     * Null until setDimValues is called; the list is held by reference, not copied.
     */
    private List<DimValueBean> dimValues;

    public String getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(String orgRange) {
        this.orgRange = orgRange;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public Map<String, String> getStructValueMap() {
        return structValueMap;
    }

    public void setStructValueMap(Map<String, String> structValueMap) {
        this.structValueMap = structValueMap;
    }

    public List<DimValueBean> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<DimValueBean> dimValues) {
        this.dimValues = dimValues;
    }
}
