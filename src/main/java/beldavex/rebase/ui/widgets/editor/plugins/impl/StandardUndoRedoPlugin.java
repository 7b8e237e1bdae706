package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.ArrayDeque;
import java.util.Deque;

import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rebase.ui.widgets.editor.plugins.EditorUndoManager;

/**
 * One step per recorded action. Undo and redo replay through TextAreaWidget.replaceRange, which
 * leaves the caret after the change and notifies onChange and the plugins; nothing is recorded
 * while replaying.
 */
public class StandardUndoRedoPlugin implements EditorUndoManager {
    /**
     * Every action is oldText replaced by newText at (line, col): an insert has no oldText and a
     * delete no newText.
     */
    private record Action(int line, int col, String oldText, String newText) {
    }

    private final Deque<Action> undoStack = new ArrayDeque<>();
    private final Deque<Action> redoStack = new ArrayDeque<>();
    private TextAreaWidget widget;
    private boolean replaying;

    @Override
    public void onAttach(TextAreaWidget widget) {
        this.widget = widget;
    }

    @Override
    public void addInsertAction(int line, int col, String text) {
        remember(new Action(line, col, "", text));
    }

    @Override
    public void addDeleteAction(int startLine, int startCol, int endLine, int endCol, String deletedText) {
        remember(new Action(startLine, startCol, deletedText, ""));
    }

    @Override
    public void addReplaceAction(int startLine, int startCol, int endLine, int endCol, String oldText, String newText) {
        remember(new Action(startLine, startCol, oldText, newText));
    }

    private void remember(Action action) {
        if (replaying) return;
        undoStack.push(action);
        redoStack.clear();
    }

    @Override
    public void undo() {
        replay(undoStack, redoStack, true);
    }

    @Override
    public void redo() {
        replay(redoStack, undoStack, false);
    }

    private void replay(Deque<Action> from, Deque<Action> to, boolean undo) {
        if (from.isEmpty()) return;
        Action action = from.pop();
        String present = undo ? action.newText : action.oldText;
        // The text now at (line, col) ends after its last line break, or further along the line.
        int breaks = (int) present.chars().filter(c -> c == '\n').count();
        int endCol = breaks == 0 ? action.col + present.length() : present.length() - present.lastIndexOf('\n') - 1;
        replaying = true;
        try {
            widget.replaceRange(action.line, action.col, action.line + breaks, endCol, undo ? action.oldText : action.newText);
        } finally {
            replaying = false;
        }
        to.push(action);
    }

    @Override
    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
