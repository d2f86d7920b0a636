// Stand-in for the platform: resource texts. There is one language here, so the text passed in is
// the text; {0}-style arguments are filled in, and %-style ones when the text has no {0}.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (!text.contains("{0}") && text.contains("%")) {
            return String.format(text, args);
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
