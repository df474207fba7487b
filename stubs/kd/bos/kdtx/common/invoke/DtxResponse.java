// Stand-in for the platform's response of a distributed-transaction step.
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}
