/*
 * getInstance builds one with both fields set. Neither value is checked, so a null or unexpected
 * idType passes through unchanged.
 */
package kd.hr.hrcs.esign3rd.fadada.bean.common;

/**
 * 主体标识：idType 为 corp（企业）或 person（个人），openId 为该主体在服务商处的 ID。
 */
public class OpenId {

    private String idType;
    private String openId;

    public static OpenId getInstance(String idType, String openId) {
        OpenId id = new OpenId();
        id.setIdType(idType);
        id.setOpenId(openId);
        return id;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
