// Stand-in for the HR base platform's result of the sync check of one entity.
package kd.hr.hbp.business.domain.model.newhismodel.task.bo;

import java.util.List;

public class HisEntitySyncStatusValidateResultBo {
    private String entityNumber;
    private List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<HisEntityValidateErrorMsgBo> getHisEntityValidateErrorMsgBoList() {
        return hisEntityValidateErrorMsgBoList;
    }

    public void setHisEntityValidateErrorMsgBoList(List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList) {
        this.hisEntityValidateErrorMsgBoList = hisEntityValidateErrorMsgBoList;
    }
}
