package kd.hr.hrcs.common.constants;

/**
 * Where a permission check comes from: a list, an F7 selection, or both. The code is what an
 * entity control's dimension entry stores as its authorisation range (authrange).
 */
public enum MethodSource {

    /**
     * The dimension entries store these codes. Renumbering them stops saved entries from matching.
     */
    METHOD_ALL("0"),
    METHOD_LIST("1"),
    METHOD_F7("2");

    private final String code;

    MethodSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
