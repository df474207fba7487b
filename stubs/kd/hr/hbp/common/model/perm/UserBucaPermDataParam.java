// Stand-in for the HR base platform's permission data of a user for one business unit function: orgs (with "contains sub") and dimension groups.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class UserBucaPermDataParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long bucaId;
    private Map<Long, Boolean> orgInfos = new java.util.HashMap<>();
    private List<DimGroupParam> userDimGroupData = new java.util.ArrayList<>();

    public Long getBucaId() {
        return bucaId;
    }

    public void setBucaId(Long bucaId) {
        this.bucaId = bucaId;
    }

    public Map<Long, Boolean> getOrgInfos() {
        return orgInfos;
    }

    public void setOrgInfos(Map<Long, Boolean> orgInfos) {
        this.orgInfos = orgInfos;
    }

    public List<DimGroupParam> getUserDimGroupData() {
        return userDimGroupData;
    }

    public void setUserDimGroupData(List<DimGroupParam> userDimGroupData) {
        this.userDimGroupData = userDimGroupData;
    }
}
