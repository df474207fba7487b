/*
 * Reply of the seal list request. The list is null until set, so check it before iterating.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

import java.util.List;

/**
 * 印章列表。
 */
public class GetSealListRes {

    private List<GetListSealInfo> sealInfos;

    public List<GetListSealInfo> getSealInfos() {
        return sealInfos;
    }

    public void setSealInfos(List<GetListSealInfo> sealInfos) {
        this.sealInfos = sealInfos;
    }
}
