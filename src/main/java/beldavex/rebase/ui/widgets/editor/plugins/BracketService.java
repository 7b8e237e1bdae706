package beldavex.rebase.ui.widgets.editor.plugins;

import java.util.List;

public interface BracketService extends EditorPlugin {
    void setEnabled(boolean enabled);

    /** The next ensureBuilt rebuilds. */
    void markDirty();

    void ensureBuilt(List<String> lines);

    void setCursor(int line, int col);

    /** Bracket nesting depth at the start of the line. */
    int baseDepthForLine(int line);
}
