/*
 * Gathers what creating a sign task sends: the corp, business and reference IDs, a subject, one
 * file ID and the actors. All fields are plain and null until set. Nothing here checks that a file
 * or any actor is given.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * 创建签署任务：发起企业、场景码、业务编号、文件及参与方（corp、person）。
 */
public class CreateSignTaskReq extends BaseReq {

    private String openCorpId;
    private String businessId;
    private String transReferenceId;
    private String signTaskSubject;
    /**
     * A single String, so a task built from this request names one file. It has the same name as
     * the ID that UploadFileRes returns.
     */
    private String fileId;
    /**
     * Actors are plain Strings here, and the setter keeps the caller's list rather than a copy.
     */
    private java.util.List<String> actors;

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getTransReferenceId() {
        return transReferenceId;
    }

    public void setTransReferenceId(String transReferenceId) {
        this.transReferenceId = transReferenceId;
    }

    public String getSignTaskSubject() {
        return signTaskSubject;
    }

    public void setSignTaskSubject(String signTaskSubject) {
        this.signTaskSubject = signTaskSubject;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public java.util.List<String> getActors() {
        return actors;
    }

    public void setActors(java.util.List<String> actors) {
        this.actors = actors;
    }
}
