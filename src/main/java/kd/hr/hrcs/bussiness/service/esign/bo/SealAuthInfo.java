/*
 * Bean that carries a seal authorization request between services: which corporation, which seals,
 * which client user and for what time window. It is mutable and validates nothing, so any field
 * may be null.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 印章免验证签授权信息：用印企业、待授权印章及授权期间；sealIdMappingPkId 为印章 ID 到平台授权记录主键的映射。
 */
public class SealAuthInfo {

    private String openCorpId;
    private Set<Object> sealIds;
    /**
     * Keys are seal IDs as strings while sealIds holds plain Objects, so a lookup needs the ID in
     * its string form.
     */
    private Map<String, Long> sealIdMappingPkId;
    private String clientUserId;
    private Date startTime;
    private Date endTime;

    public SealAuthInfo() {
    }

    /**
     * Sets only the corporation and seals; the mapping, user and time window stay null until set.
     */
    public SealAuthInfo(String openCorpId, Set<Object> sealIds) {
        this.openCorpId = openCorpId;
        this.sealIds = sealIds;
    }

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public Set<Object> getSealIds() {
        return sealIds;
    }

    public void setSealIds(Set<Object> sealIds) {
        this.sealIds = sealIds;
    }

    public Map<String, Long> getSealIdMappingPkId() {
        return sealIdMappingPkId;
    }

    public void setSealIdMappingPkId(Map<String, Long> sealIdMappingPkId) {
        this.sealIdMappingPkId = sealIdMappingPkId;
    }

    public String getClientUserId() {
        return clientUserId;
    }

    public void setClientUserId(String clientUserId) {
        this.clientUserId = clientUserId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
