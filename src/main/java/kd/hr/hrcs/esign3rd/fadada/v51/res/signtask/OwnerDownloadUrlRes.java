/*
 * Reply of the owner download request, holding one address String that stays null when unset.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

/**
 * 文件下载地址。
 */
public class OwnerDownloadUrlRes {

    private String downloadUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
