package beldavex.rebase.ui.widgets.editor.plugins;

import java.util.List;

public interface SyntaxHighlighter extends EditorPlugin {
    /** Coloured spans of the line, columns [start, end). */
    List<Span> highlight(String line, int lineIndex, String language);

    record Span(int start, int end, int color) {
    }
}
