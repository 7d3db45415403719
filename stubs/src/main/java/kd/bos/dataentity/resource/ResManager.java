/*
 * Stand-in for the Cosmic platform class kd.bos.dataentity.resource.ResManager: the text in the
 * default language, formatted with the arguments. Holds only the members this project calls.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String app, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
