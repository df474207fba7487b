// Stand-in for the platform's two-phase (try, confirm, cancel) service base class (see TCCSession).
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class TCCAdapterService {
    public abstract void Try(Object param) throws Exception;

    public abstract DtxResponse confirm(Object param, Object confirmParam) throws Exception;

    public abstract void cancel(Object param) throws Exception;
}
