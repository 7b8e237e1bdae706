/*
 * Records edits as insert, delete and replace actions with their positions and text, and undoes,
 * redoes or clears them; StandardUndoRedoPlugin implements it.
 */
package beldavex.rebase.ui.widgets.editor.plugins;

public interface EditorUndoManager extends EditorPlugin {
    void addInsertAction(int line, int col, String text);

    void addDeleteAction(int startLine, int startCol, int endLine, int endCol, String deletedText);

    void addReplaceAction(int startLine, int startCol, int endLine, int endCol, String oldText, String newText);

    void undo();

    void redo();

    void clear();
}
