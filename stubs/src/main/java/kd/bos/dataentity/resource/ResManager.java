/*
 * Stand-in of the kd.bos platform for running here: localized texts come back as their default
 * text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String bundle) {
        return text;
    }
}
