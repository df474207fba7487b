package kd.hr.hrcs.common.constants;

/**
 * Constants shared by the HR common services.
 */
public class HRCSBaseConstants {

    /** -1 as a Long, the value that stands for "none" where an id is expected. */
    public static final Long LONG_MINUS_ONE = -1L;

    /**
     * Holds constants only, so it is never instantiated.
     */
    private HRCSBaseConstants() {
    }
}
