package kd.macc.cad.common.enums;

/**
 * Status of a collect run as the collect report shows it.
 */
public enum CollectStatus {

    /** The run went on, but something needs the user's attention. */
    REMIND
}
