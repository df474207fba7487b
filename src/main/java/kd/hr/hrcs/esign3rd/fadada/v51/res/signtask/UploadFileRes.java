/*
 * Reply of the upload call, carrying the file ID as a String, a field CreateSignTaskReq also
 * holds.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

/**
 * 上传文件的应答：文件 ID。
 */
public class UploadFileRes {

    private String fileId;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
