/*
 * Adds an actor ID and a redirect URL to the inherited signTaskId. SignTaskClient sends this same
 * type both to get a signing URL and to sign.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

/**
 * 获取参与方的签署链接。
 */
public class SignTaskActorGetUrlReq extends SignTaskBaseReq {

    private String actorId;
    private String redirectUrl;

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
