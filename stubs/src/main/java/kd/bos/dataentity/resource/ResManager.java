// Stand-in for the host platform's resource strings (kd.bos): returns the given text; formats nothing.
package kd.bos.dataentity.resource;

public final class ResManager {
    /**
     * The key and project are ignored here. The platform looks the text up by them.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
