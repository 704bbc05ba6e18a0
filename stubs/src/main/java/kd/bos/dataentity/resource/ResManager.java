// Stand-in for the host platform's resource manager: returns the given text, formatted when arguments are passed.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * Ignores key and project; the platform looks the text up.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
