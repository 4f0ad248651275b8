package kd.macc.cad.common.utils;

import java.util.Map;

/**
 * Messages handed back to the caller of a collect run.
 */
public class MsgUtils {

    /** Adds the message under its type ("error", ...); messages of the same type are kept one a line. */
    public static void putMsg2Map(String type, String msg, Map<String, String> responseInfo) {
        responseInfo.merge(type, msg, (old, added) -> old + "\n" + added);
    }
}
