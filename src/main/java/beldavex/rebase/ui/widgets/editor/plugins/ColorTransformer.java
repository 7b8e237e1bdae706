package beldavex.rebase.ui.widgets.editor.plugins;

public interface ColorTransformer {
    /** Changes the per-character colours of the text drawn for the line, in place. */
    void transformColors(String line, int lineIndex, int[] colors);
}
