// Stand-in for the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode render = new ErrorCode("render", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");

    private BosErrorCode() {
    }
}
