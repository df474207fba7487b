// Stand-in for the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode render = new ErrorCode("render", "%s");

    private BosErrorCode() {
    }
}
