package kd.macc.cad.common.enums;

/**
 * Types of a system import.
 */
public enum SysImpEnum {

    /** The import replaces the collect bills of the sources it reads. */
    SYSIMPORTCOVER("cover");

    private final String value;

    SysImpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
