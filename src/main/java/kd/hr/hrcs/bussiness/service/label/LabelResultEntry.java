/*
 * Holds one label assignment made of a label id, a label value id, that value's display name and a
 * business value. Equality and hashing use only the two ids and the business value, so a hash set
 * keeps one entry per such triple whatever name it carries.
 */
package kd.hr.hrcs.bussiness.service.label;

import kd.hr.hbp.common.util.HRStringUtils;

public class LabelResultEntry {

    private Long labelId;

    private Long labelValueId;

    private String labelValueName;

    private String labelBizValue;


    public LabelResultEntry(Long labelId, Long labelValueId, String labelValueName, String labelBizValue) {
        this.labelId = labelId;
        this.labelValueId = labelValueId;
        this.labelValueName = labelValueName;
        this.labelBizValue = labelBizValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LabelResultEntry) {
            LabelResultEntry another = (LabelResultEntry)obj;
            // Two entries are equal only when this entry's label id and value id are non-null and
            // match the other's, and the business values match under HRStringUtils.equals. An
            // entry whose label id or value id is null never equals another entry.
            return this.labelId != null && this.labelId.equals(another.getLabelId())
                    && this.labelValueId != null && this.labelValueId.equals(another.getLabelValueId())
                    && HRStringUtils.equals(this.labelBizValue, another.getLabelBizValue());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The hash uses only the fields that equals compares; the value name is left out so that
        // equal entries with different names hash alike.
        String str = String.valueOf(this.labelId) + this.labelValueId + this.labelBizValue;
        // The key is built by plain concatenation, with nulls written as "null"; for example,
        // label id 1, value id 2 and business value A give "12A".
        return str.hashCode();
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public Long getLabelValueId() {
        return labelValueId;
    }

    public void setLabelValueId(Long labelValueId) {
        this.labelValueId = labelValueId;
    }

    public String getLabelValueName() {
        return labelValueName;
    }

    public void setLabelValueName(String labelValueName) {
        this.labelValueName = labelValueName;
    }

    public String getLabelBizValue() {
        return labelBizValue;
    }

    public void setLabelBizValue(String labelBizValue) {
        this.labelBizValue = labelBizValue;
    }
}
