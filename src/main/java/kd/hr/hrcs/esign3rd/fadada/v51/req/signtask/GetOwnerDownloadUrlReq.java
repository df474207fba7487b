/*
 * Requests a download address for a sign task's files, with the owner given as an OpenId plus file
 * type and id Strings. Unlike the other task requests, it holds its own signTaskId instead of
 * extending SignTaskBaseReq.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;
import kd.hr.hrcs.esign3rd.fadada.bean.common.OpenId;

/**
 * 获取签署任务发起方的文件下载地址。
 */
public class GetOwnerDownloadUrlReq extends BaseReq {

    private OpenId ownerId;
    private String signTaskId;
    private String fileType;
    private String id;

    public OpenId getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(OpenId ownerId) {
        this.ownerId = ownerId;
    }

    public String getSignTaskId() {
        return signTaskId;
    }

    public void setSignTaskId(String signTaskId) {
        this.signTaskId = signTaskId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
