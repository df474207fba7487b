/*
 * Wraps one GetListSealInfo, the same shape each list entry uses, so code reading either reply can
 * share its handling.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

/**
 * 印章详情。
 */
public class GetSealDetailRes {

    private GetListSealInfo sealInfo;

    public GetListSealInfo getSealInfo() {
        return sealInfo;
    }

    public void setSealInfo(GetListSealInfo sealInfo) {
        this.sealInfo = sealInfo;
    }
}
