/*
 * Stand-in for javax.microedition.enhance.MIDPHelper, which no registry serves.
 * It reads resources from the game's own jar or class path.
 */
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {

    /** The named resource of the game; the class argument is not used to find it. */
    public static InputStream b(Class c, String name) {
        return MIDPHelper.class.getResourceAsStream(name);
    }
}
