/*
 * getMessage returns one fixed message string. The static block only gives the private fields
 * their starting values when the class loads.
 */
package unnamed;

import java.util.Random;

public final class MessageUtil {
    private static boolean initialized;
    private static StringBuffer logBuffer;
    private static StringBuffer errorBuffer;
    private static int[] table;

    static {
        new Random() ;
        initialized = false ;
        logBuffer = new StringBuffer();
        errorBuffer = new StringBuffer();
        table = null ;
		}

    public static String getMessage() {
        String message = "\u4fe1\u606f\u9519\u8bef";
        return message;
    }
}
