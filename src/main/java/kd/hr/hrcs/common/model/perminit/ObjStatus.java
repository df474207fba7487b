/*
 * Holds one looked-up object with its number, name, permission id, enable and status values, and
 * an organisation given both by number and by id. The enable and status values are kept as strings
 * rather than as booleans or enums.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * A looked-up object of the user permission import (permission item, data rule or permission file) with its status.
 */
public class ObjStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String permId;
    private String enable;
    private String status;
    private String orgNumber;
    /**
     * Primitive long, so 0 until setOrgId is called, whereas orgNumber is null until set.
     */
    private long orgId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPermId() {
        return permId;
    }

    public void setPermId(String permId) {
        this.permId = permId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
