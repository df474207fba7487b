// Stand-in for the platform's role information handed to the permission service (see PermissionServiceHelper).
package kd.bos.permission.api;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class RoleInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String num;
    private LocaleString localeName;
    private Boolean enable = Boolean.TRUE;
    private String groupId;
    private String remark;
    private String type;
    private String useScope;
    private String createAdminGrp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public LocaleString getLocaleName() {
        return localeName;
    }

    public void setLocaleName(LocaleString localeName) {
        this.localeName = localeName;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getCreateAdminGrp() {
        return createAdminGrp;
    }

    public void setCreateAdminGrp(String createAdminGrp) {
        this.createAdminGrp = createAdminGrp;
    }
}
