/*
 * Gathers one labelling result: the policy, task number, top business id, label object, dimension
 * and creation time, plus display fields and label entries. Display values go in through
 * putDisplayField, which stores dates as formatted text. Label entries go in through
 * addLabelResult, which relies on LabelResultEntry equality, so a repeated label, value and
 * business value triple is kept once.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class LabelResultInfo {

    private Object id;

    private Long policyId;

    private String taskNumber;

    private Object topBizId;

    private Long labelObjectId;

    private Long dimensionId;

    private Date createTime;

    /**
     * Insertion-ordered, so display fields come back in the order they were put; 16 is only the
     * initial capacity.
     */
    private Map<String, Object> displayFields = new LinkedHashMap<>(16);

    /**
     * Duplicates are judged by LabelResultEntry.equals and hashCode, which ignore the value name.
     */
    private Set<LabelResultEntry> labelResult = new HashSet<>(16);



    public void putDisplayField(String fieldKey, Object fieldValue) {
        // Dates are stored as text from HRDateTimeUtils.format. Other values, null included, are
        // stored as given, and putting an existing key replaces its earlier value.
        if (fieldValue instanceof Date) {
            this.displayFields.put(fieldKey, HRDateTimeUtils.format((Date)fieldValue));
        } else {
            this.displayFields.put(fieldKey, fieldValue);
        }
    }

    public void addLabelResult(Long labelId, Long labelValueId, String labelValueName, String labelBizValue) {
        // When an equal entry is already present, HashSet.add keeps the existing one, so the first
        // value name given for a triple stays.
        this.labelResult.add(new LabelResultEntry(labelId, labelValueId, labelValueName, labelBizValue));
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public Object getTopBizId() {
        return topBizId;
    }

    public void setTopBizId(Object topBizId) {
        this.topBizId = topBizId;
    }

    public Long getLabelObjectId() {
        return labelObjectId;
    }

    public void setLabelObjectId(Long labelObjectId) {
        this.labelObjectId = labelObjectId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Map<String, Object> getDisplayFields() {
        return displayFields;
    }

    /**
     * Replaces the map that putDisplayField writes into, so the supplied map must be non-null and
     * mutable for later puts.
     */
    public void setDisplayFields(Map<String, Object> displayFields) {
        this.displayFields = displayFields;
    }

    public Set<LabelResultEntry> getLabelResult() {
        return labelResult;
    }

    /**
     * Replaces the set that addLabelResult writes into, so the supplied set must be non-null and
     * mutable for later adds.
     */
    public void setLabelResult(Set<LabelResultEntry> labelResult) {
        this.labelResult = labelResult;
    }

}
