// Stand-in for the beldavex.rescreen UI framework (outside code): the system clipboard, through java.awt.
package beldavex.rescreen.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

public class FileUtils {
    public static void setClipboard(String text) {
        StringSelection selection = new StringSelection(text);
        clipboard().setContents(selection, selection);
    }

    /** The clipboard's text, or "" when it holds none. */
    public static String getClipboard() {
        try {
            return (String) clipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return "";
        }
    }

    private static Clipboard clipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
}
