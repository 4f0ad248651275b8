/*
 * Stand-in for the host platform's multi-language resources: it has no translations, so a text
 * comes back in its default language.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
