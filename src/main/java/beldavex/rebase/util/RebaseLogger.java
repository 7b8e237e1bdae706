/*
 * Prints a message to standard output with a [Rebase] prefix.
 */
package beldavex.rebase.util;

public class RebaseLogger {
    public static void log(String message) {
        System.out.println("[Rebase] " + message);
    }
}
