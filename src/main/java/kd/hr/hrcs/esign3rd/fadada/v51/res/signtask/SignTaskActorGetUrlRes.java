/*
 * Reply of the actor get-url call. It holds the signing address for one actor as a String, null
 * until set.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

/**
 * 参与方签署链接。
 */
public class SignTaskActorGetUrlRes {

    private String actorSignTaskUrl;

    public String getActorSignTaskUrl() {
        return actorSignTaskUrl;
    }

    public void setActorSignTaskUrl(String actorSignTaskUrl) {
        this.actorSignTaskUrl = actorSignTaskUrl;
    }
}
