/*
 * Pairs a file name with its content as one String. SignTaskClient posts it to /file/upload and
 * gets a file ID back. Both fields are null until set.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * 上传待签文件（Base64 内容）。
 */
public class UploadFileReq extends BaseReq {

    private String fileName;
    private String fileContent;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
