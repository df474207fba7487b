// Stand-in for the platform's distributed-transaction factory.
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.tcc.TCCSession;

public class DtxFactory {
    private DtxFactory() {
    }

    public static TCCSession createTCC(String businessKey) {
        return new TCCSession(businessKey);
    }
}
