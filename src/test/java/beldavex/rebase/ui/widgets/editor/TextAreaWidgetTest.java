/*
 * Drives TextAreaWidget through the same Screen calls a window makes (key codes, typed characters,
 * presses, drags and wheel moves) and checks the text, caret, selection, undo history and drawing
 * that result. Every test starts with open, which builds a 300x100 area, wraps it in a Screen and
 * ScreenManager, and clicks inside to focus it before setting the text; type, key and press then
 * send input through that screen. Recording is an IDrawContext that only writes down what is
 * drawn, so rendering can be asserted without a window; MarkdownImageTest uses it too. Other tests
 * call widget methods directly to cover search, languages, layout, scrolling, read-only editing,
 * line decoration and plugins.
 */
package beldavex.rebase.ui.widgets.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import beldavex.rebase.ui.widgets.editor.plugins.EditorPlugin;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.text.FontRegistry;
import beldavex.rescreen.text.StyledText;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.FileUtils;

class TextAreaWidgetTest {
    /**
     * Key codes as the window hands them to the screen; SHIFT and CTRL are bit flags and are
     * combined with |.
     */
    static final int ENTER = 257, TAB = 258, BACKSPACE = 259, DELETE = 261, RIGHT = 262, LEFT = 263, DOWN = 264,
            PAGE_UP = 266, PAGE_DOWN = 267, HOME = 268, END = 269, SHIFT = 1, CTRL = 2;

    TextAreaWidget area;
    Screen screen;

    /** A 300x100 text area on its own screen, focused by a click, as the window hands it events. */
    TextAreaWidget open(TextAreaWidget.Builder builder, String text) {
        // The widget is placed at the origin, so the screen coordinates used by press and mouse
        // drags are also its own coordinates.
        area = builder.position(0, 0).size(300, 100).build();
        screen = new Screen(area);
        // The manager is created only for its effect on the screen; the reference is not kept.
        new ScreenManager(screen);
        // The focusing click lands near the bottom-right corner while the area is still empty; the
        // text is set only after it.
        screen.mousePressed(290, 90, 0);
        screen.mouseReleased(290, 90, 0);
        area.setText(text);
        return area;
    }

    void type(String text) {
        for (char c : text.toCharArray()) {
            // A newline is sent as the Enter key rather than as a typed character, so auto-indent
            // and the length limit run just as they would for a user.
            if (c == '\n') key(ENTER, 0);
            else screen.charTyped(c, 0);
        }
    }

    void key(int keyCode, int modifiers) {
        screen.keyPressed(keyCode, modifiers);
    }

    void press(int line, int col) {
        // Adding 2 to the line's top puts the press inside that row rather than on its edge.
        screen.mousePressed(area.getColumnScreenX(line, col), area.getLineScreenY(line) + 2, 0);
    }

    void assertCaret(int line, int col) {
        // Compared as one "line:col" string, so a failure shows both values together.
        assertEquals(line + ":" + col, area.getCursorLine() + ":" + area.getCursorCol());
    }

    TextAreaWidget.SelectionRange range(int startLine, int startCol, int endLine, int endCol) {
        return new TextAreaWidget.SelectionRange(startLine, startCol, endLine, endCol);
    }

    /** Records what is drawn: each text as "text@colour", the fill colours and inverted rectangles. */
    static class Recording implements IDrawContext {
        final List<String> texts = new ArrayList<>();
        final List<Integer> fills = new ArrayList<>();
        final List<String> images = new ArrayList<>();
        /**
         * Counts inverted rectangles; each one is only counted, not recorded.
         */
        int inverted;
        boolean mono;

        public void fill(int x1, int y1, int x2, int y2, int color) {
            fills.add(color);
        }

        public void fillBorder(int x1, int y1, int x2, int y2, int thickness, int color) {
        }

        public void drawInvertedRect(int x1, int y1, int x2, int y2) {
            inverted++;
        }

        public void drawText(String text, int x, int y, int color, boolean shadow) {
            texts.add(text + "@" + Integer.toHexString(color));
        }

        public void drawStyledText(StyledText text, int x, int y, int maxWidth, boolean shadow) {
            // Holds only the font of the most recent styled text, so tests read it right after a
            // draw.
            mono = text.font() == FontRegistry.MONO_FONT;
            drawText(text.text(), x, y, text.color(), shadow);
        }

        public void drawPixelArt(BufferedImage image, int x, int y, int width, int height) {
            // Only the drawn size is kept, as "213x120", not the picture itself.
            images.add(width + "x" + height);
        }

        public void enableScissor(int x1, int y1, int x2, int y2) {
        }

        public void disableScissor() {
        }
    }

    Recording draw() {
        Recording recording = new Recording();
        area.render(recording, 0, 0, 1f);
        return recording;
    }

    @Test
    void typingCarriesIndentAndDedentsClosingBrackets() {
        open(new TextAreaWidget.Builder(), "");
        type("a {\nb\n}");
        // Enter after "{" carries four spaces onto the next line, and the typed "}" takes them off
        // its own line again.
        assertEquals("a {\n    b\n}", area.getText());
        key(TAB, 0);
        assertEquals("}    ", area.getCurrentLineText());
        key(TAB, SHIFT);
        // Shift+Tab shortens the five-character line to four characters.
        assertEquals("}   ", area.getCurrentLineText());
        key(DELETE, 0);
        key(HOME, CTRL);
        // Delete at the very end of the text changes nothing; after Ctrl+Home it removes the first
        // character, the "a".
        key(DELETE, 0);
        assertEquals(" {\n    b\n}   ", area.getText());
    }

    @Test
    void backspaceRemovesAnIndentABlankLineOrJoinsThePreviousLine() {
        open(new TextAreaWidget.Builder(), "        x\nab\ncd\nef");
        key(HOME, 0);
        key(BACKSPACE, 0);
        // Each Backspace inside the leading spaces removes four of them: 8 spaces, then 4, then
        // none.
        assertEquals("    x", area.getCurrentLineText());
        key(BACKSPACE, 0);
        assertEquals("x", area.getCurrentLineText());
        key(DOWN, 0);
        key(DOWN, 0);
        key(BACKSPACE, 0);
        // Backspace at column 0 joins "cd" onto "ab", and the caret lands at the join, column 2.
        assertEquals("x\nabcd\nef", area.getText());
        assertCaret(1, 2);

        area.setText("{\n    \n}");
        key(DOWN, 0);
        key(END, 0);
        key(BACKSPACE, 0);
        // Backspace at the end of a spaces-only line joins it onto the line above, and the caret
        // goes to where "{" ended, not after the spaces.
        assertEquals("{    \n}", area.getText());
        assertCaret(0, 1);
    }

    @Test
    void ctrlDeletesWholeWords() {
        open(new TextAreaWidget.Builder(), "foo bar\nbaz");
        key(END, 0);
        key(BACKSPACE, CTRL);
        // Ctrl+Backspace from the end removes "bar" but keeps the space before it.
        assertEquals("foo ", area.getCurrentLineText());
        key(HOME, 0);
        key(DELETE, CTRL);
        assertEquals("", area.getCurrentLineText());
        key(DELETE, CTRL);
        key(BACKSPACE, CTRL);
        // Ctrl+Delete on the now-empty line joins "baz" up to it, and Ctrl+Backspace at the start
        // of the text does nothing.
        assertEquals("baz", area.getText());
    }

    @Test
    void tabIndentsAndUnindentsTheSelectedLinesAsOneUndoStep() {
        open(new TextAreaWidget.Builder(), "a\n  b\nc");
        key(DOWN, SHIFT);
        key(DOWN, SHIFT);
        key(HOME, SHIFT);
        key(TAB, 0);
        assertEquals("    a\n      b\nc", area.getText());
        assertEquals(range(0, 4, 2, 0), area.getSelectionRange());
        key(TAB, SHIFT);
        key(TAB, SHIFT);
        // The first Shift+Tab removes four spaces from each line; the second removes the two that
        // are left before "b".
        assertEquals("a\nb\nc", area.getText());
        key(90, CTRL);
        // Key 90 with Ctrl undoes and with Ctrl+Shift redoes, and each block indent or unindent is
        // one step in that history.
        assertEquals("a\n  b\nc", area.getText());
        key(90, CTRL);
        assertEquals("    a\n      b\nc", area.getText());
        key(90, CTRL);
        assertEquals("a\n  b\nc", area.getText());
        key(90, CTRL | SHIFT);
        assertEquals("    a\n      b\nc", area.getText());
    }

    @Test
    void undoAndRedoStepThroughInsertsDeletesAndReplacements() {
        open(new TextAreaWidget.Builder(), "");
        List<String> changes = new ArrayList<>();
        // The listener receives the whole text after each change.
        area.onChange = changes::add;
        type("ab\ncd");
        key(BACKSPACE, 0);
        // The start point (1,0) comes after the end point (0,1); the order is accepted, and "b\n"
        // in "ab\nc" is replaced to give "aXc".
        area.replaceRange(1, 0, 0, 1, "X");
        assertEquals("aXc", area.getText());

        key(90, CTRL);
        assertEquals("ab\nc", area.getText());
        assertCaret(1, 0);
        assertEquals("ab\nc", changes.getLast());
        key(90, CTRL);
        assertEquals("ab\ncd", area.getText());
        assertCaret(1, 2);
        key(90, CTRL);
        key(90, CTRL);
        assertEquals("ab\n", area.getText());
        key(90, CTRL | SHIFT);
        key(90, CTRL | SHIFT);
        key(90, CTRL | SHIFT);
        key(90, CTRL | SHIFT);
        assertEquals("aXc", area.getText());
        // Four redos bring back every undone step, so a fifth has nothing left to apply.
        key(90, CTRL | SHIFT);
        assertEquals("aXc", area.getText());

        type("!");
        key(90, CTRL | SHIFT);
        // Typing after undo clears the redo history, so the redo here leaves the text unchanged.
        assertEquals("aX!c", area.getText());
        area.setText("new");
        key(90, CTRL);
        // setText starts a new history, so nothing before "new" can be undone.
        assertEquals("new", area.getText());

        // The closing-bracket dedent is its own step, so undoing the bracket removes the bracket.
        area.setText("{");
        key(END, 0);
        type("\n}");
        key(90, CTRL);
        assertEquals("{\n    }", area.getText());
        key(90, CTRL);
        // The first undo only puts back the four spaces that the bracket took away; the second
        // removes the bracket.
        assertEquals("{\n    ", area.getText());
    }

    @Test
    void keysMoveTheCaretAndExtendTheSelection() {
        open(new TextAreaWidget.Builder(), "foo bar\n  baz qux\nend");
        key(END, CTRL);
        assertCaret(2, 3);
        key(HOME, CTRL);
        key(RIGHT, CTRL);
        // Ctrl+Right from the start of the text stops at the start of the next word, column 4.
        assertCaret(0, 4);
        key(LEFT, CTRL);
        key(LEFT, 0);
        assertCaret(0, 0);
        key(DOWN, 0);
        key(HOME, 0);
        assertCaret(1, 2);
        key(HOME, 0);
        // Home on an indented line goes first to the first non-blank column, 2, and a second Home
        // goes to column 0.
        assertCaret(1, 0);
        key(LEFT, CTRL);
        // Ctrl+Left at column 0 crosses to the end of the line above.
        assertCaret(0, 7);
        key(RIGHT, 0);
        key(END, SHIFT);
        assertEquals(range(1, 0, 1, 9), area.getSelectionRange());
        key(PAGE_DOWN, 0);
        assertCaret(2, 3);
        key(PAGE_UP, SHIFT);
        // Page Up with Shift keeps the anchor at (2,3) and moves the caret to column 3 of the
        // first line.
        assertEquals(range(0, 3, 2, 3), area.getSelectionRange());
        key(65, CTRL);
        // Key 65 with Ctrl selects the whole text.
        assertEquals(range(0, 0, 2, 3), area.getSelectionRange());
    }

    @Test
    void mouseSelectsByClickWordLineAndDrag() {
        open(new TextAreaWidget.Builder(), "foo bar\n  baz qux\nend");
        press(0, 5);
        assertCaret(0, 5);
        press(0, 5);
        assertEquals(range(0, 4, 0, 7), area.getSelectionRange());
        press(0, 5);
        // Repeated presses on the same spot select more each time: the first places the caret, the
        // second selects the word, the third the whole line.
        assertEquals(range(0, 0, 0, 7), area.getSelectionRange());
        screen.mouseDragged(area.getColumnScreenX(1, 1), area.getLineScreenY(1) + 2, 0, 0, 0);
        assertEquals(range(0, 0, 1, 9), area.getSelectionRange());
        screen.mouseReleased(0, 0, 0);

        press(1, 4);
        press(1, 4);
        screen.mouseDragged(area.getColumnScreenX(2, 1), area.getLineScreenY(2) + 2, 0, 0, 0);
        assertEquals(range(1, 2, 2, 3), area.getSelectionRange());
        screen.mouseDragged(area.getColumnScreenX(0, 1), area.getLineScreenY(0) + 2, 0, 0, 0);
        // After a double click a drag extends by words, in both directions: downward the end snaps
        // to the end of "end", and upward the start snaps to the start of "foo" while the end
        // stays at the end of "baz".
        assertEquals(range(0, 0, 1, 5), area.getSelectionRange());
        screen.mouseReleased(0, 0, 0);

        press(2, 1);
        screen.mouseDragged(area.getColumnScreenX(1, 6), area.getLineScreenY(1) + 2, 0, 0, 0);
        assertEquals(range(1, 6, 2, 1), area.getSelectionRange());
        // A drag that goes backwards still gives a range with start before end; it covers "qux",
        // the newline and "e", which is 2 lines and 5 characters.
        assertEquals(new TextAreaWidget.SelectionStats(2, 5, 2), area.getSelectionStats());
    }

    @Test
    void copyCutAndPasteUseTheSystemClipboard() {
        open(new TextAreaWidget.Builder(), "hello world");
        key(RIGHT, CTRL | SHIFT);
        key(67, CTRL);
        // Ctrl with the word-selection key copies "hello " to the system clipboard; the next key
        // cuts the selection.
        assertEquals("hello ", FileUtils.getClipboard());
        key(88, CTRL);
        assertEquals("world", area.getText());
        key(END, 0);
        key(86, CTRL);
        assertEquals("worldhello ", area.getText());
        key(86, CTRL);
        key(88, CTRL);
        // With nothing selected the cut key leaves the text as it is, so only the second paste
        // shows.
        assertEquals("worldhello hello ", area.getText());
    }

    @Test
    void maxLengthStopsTypingEnterAndPaste() {
        open(new TextAreaWidget.Builder().maxLength(6), "");
        type("abcd\nefgh");
        // With maxLength 6, "abcd\ne" uses the whole limit, counting the newline, and the
        // remaining characters are dropped.
        assertEquals("abcd\ne", area.getText());
        key(ENTER, 0);
        key(BACKSPACE, 0);
        FileUtils.setClipboard("XYZ");
        key(86, CTRL);
        // Enter is refused, Backspace frees one character, and the paste keeps only as much of
        // "XYZ" as fits: "X".
        assertEquals("abcd\nX", area.getText());
        // A bracket that no longer fits takes no indent off the line either.
        area.setText("ab\n     ");
        key(DOWN, 0);
        key(END, 0);
        type("}");
        // The text is already over the limit, so the typed "}" is refused and no spaces are
        // removed either.
        assertEquals("ab\n     ", area.getText());
    }

    @Test
    void searchFindsStepsBothWaysAndHighlights() {
        open(new TextAreaWidget.Builder(), "foo\nbar\nbaz foo FOO");
        area.setDimNonMatchingLines(true);
        area.setShowSearchNavigation(true);
        area.search("foo");
        // "FOO" is counted as well, so matching ignores case; the first match is selected right
        // away.
        assertEquals(3, area.getMatchCount());
        assertEquals(range(0, 0, 0, 3), area.getSelectionRange());
        area.previousMatch();
        // Stepping back from the first match wraps to the last, and stepping forward from the last
        // wraps to the first.
        assertEquals(2, area.getCurrentMatchIndex());
        assertEquals(range(2, 8, 2, 11), area.getSelectionRange());
        area.nextMatch();
        assertEquals(0, area.getCurrentMatchIndex());

        Recording recording = draw();
        // The drawn counter shows the current match as one-based, "1 / 3".
        assertTrue(recording.texts.contains("1 / 3@ffe6e6e6"));
        assertEquals(1, Collections.frequency(recording.fills, 0x99000000));
        assertTrue(recording.fills.contains(0x40FFFFFF));
        assertTrue(recording.inverted >= 1);
        screen.mousePressed(290, 5, 0);
        // A press at (290,5) moves the current match from 0 to 1.
        assertEquals(1, area.getCurrentMatchIndex());

        area.search("");
        assertEquals(0, area.getMatchCount());
        // An empty query clears every match, and -1 means no current match.
        assertEquals(-1, area.getCurrentMatchIndex());
        assertFalse(draw().fills.contains(0x40FFFFFF));

        // Matches left behind by an edit stay inside the text.
        area.search("foo");
        // The edit removes the lines that held two of the three matches; nextMatch must then stay
        // inside the shorter text without changing it.
        area.replaceRange(1, 0, 2, 11, "");
        area.nextMatch();
        assertEquals("foo\n", area.getText());
    }

    @Test
    void highlightsByLanguageAndBracketsByDepth() {
        open(new TextAreaWidget.Builder(), "{\"port\": 25565, \"on\": [true, [\"x\"]]}");
        area.setLanguage("JSON");
        area.setCursor(0, 3);
        List<String> texts = draw().texts;
        assertTrue(texts.containsAll(List.of("\"port\"@ff9cdcfe", "25565@ffb5cea8", "true@ff569cd6", "\"x\"@ffce9178")), texts::toString);
        // Brackets take their colour from nesting depth, and each closing bracket gets the same
        // colour as the bracket it closes.
        assertTrue(texts.containsAll(List.of("{@ffffd700", "[@ffda70d6", "[@ff179fff", "]@ff179fff", "]@ffda70d6")), texts::toString);
        area.setCursor(0, 36);
        // With the caret at column 36 the closing brace is drawn in white instead of its depth
        // colour.
        assertTrue(draw().texts.contains("}@ffffffff"));

        // Language names are accepted in any case, as "JSON" and "yaml" show.
        area.setLanguage("yaml");
        area.setText("server:\n  port: 25565 # main\n  motd: 'hi'");
        texts = draw().texts;
        assertTrue(texts.containsAll(List.of("server@ff9cdcfe", "port@ff9cdcfe", "# main@ff6a9955", "'hi'@ffce9178")), texts::toString);

        area.setLanguage("properties");
        area.setText("# settings\nmax-players=20\nmotd=A server");
        texts = draw().texts;
        assertTrue(texts.containsAll(List.of("# settings@ff6a9955", "max-players@ff9cdcfe", "20@ffb5cea8", "A server@ffce9178")), texts::toString);

        area.setLanguage(null);
        area.setRainbowBracketsEnabled(false);
        area.setText("a: (1)");
        // With no language and no bracket colours, the whole line is drawn as a single text call.
        assertEquals(List.of("a: (1)@ffe6e6e6"), draw().texts);
    }

    @Test
    void drawsWrappedLinesLineNumbersMonospaceAndPlaceholder() {
        open(new TextAreaWidget.Builder().placeholder("Log..."), "");
        // A press outside the area takes the focus away, and the placeholder is drawn in the dim
        // colour.
        screen.mousePressed(400, 400, 0);
        assertEquals(List.of("Log...@ff8a8a8a"), draw().texts);

        area.setText("x".repeat(200) + "\nend");
        // Without wrapping, two lines take 22 pixels, 11 per row; wrapping 200 characters into the
        // width needs at least five rows in all.
        assertEquals(22, area.getTotalContentHeight());
        area.setWordWrap(true);
        assertTrue(area.getTotalContentHeight() >= 55);
        // Wrapped text never needs horizontal scrolling.
        assertEquals(0, area.getMaxScrollOffsetX());

        area.setShowLineNumbers(true);
        List<String> texts = draw().texts;
        // The number of the caret's line uses the normal text colour and other numbers use the dim
        // one.
        assertTrue(texts.containsAll(List.of("1@ffe6e6e6", "2@ff8a8a8a")), texts::toString);
        assertEquals(5 + area.getGutterWidthValue(), area.getContentStartX());
        int widest = java.util.stream.IntStream.range(0, 200).map(col -> area.getColumnScreenX(0, col)).max().getAsInt();
        // No column of the wrapped first line may reach past the end of the text area.
        assertTrue(widest <= area.getContentEndX(), widest + " is outside the text");

        area.setWordWrap(false);
        area.setMonospace(true);
        // Monospace gives every character the same advance, 6 pixels, so three columns span 18.
        assertEquals(18, area.getColumnScreenX(1, 3) - area.getColumnScreenX(1, 0));
        assertTrue(draw().mono);
    }

    @Test
    void scrollsByWheelScrollbarAndAppendWithEasing() {
        open(new TextAreaWidget.Builder(), "");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 20; i++) lines.add("line " + i + " " + "w".repeat(i * 5));
        area.appendRawLines(lines);
        assertEquals("line 0 ", area.getLinesSnapshot().getFirst());
        // Appending scrolls to the bottom: 20 rows of 11 make 220 pixels of content, less 90,
        // gives 130.
        assertEquals(220 - 90, area.getScrollOffsetY());

        area.setScrollOffsetY(0);
        screen.mouseScrolled(50, 50, -1, false);
        // A wheel step of -1 sets a target 33 pixels down (three 11-pixel rows), and each tick
        // moves only part of the way, so it takes several ticks to arrive.
        assertEquals(33, area.getTargetScrollOffsetY());
        area.tick();
        assertTrue(area.getScrollOffsetY() > 0 && area.getScrollOffsetY() < 33);
        for (int i = 0; i < 20; i++) area.tick();
        assertEquals(33, area.getScrollOffsetY());

        area.appendRawLines(List.of("more"));
        // Appending while not scrolled to the bottom leaves the offset where it was.
        assertEquals(33, area.getScrollOffsetY());
        screen.mouseScrolled(50, 50, -2, true);
        for (int i = 0; i < 20; i++) area.tick();
        // With the horizontal flag, a wheel step of -2 moves 66 pixels to the right.
        assertEquals(66, area.getScrollOffsetX());

        // The press lands at x 302, just past the area's 300-pixel width; render is then called
        // with 302, 60 before the drag.
        screen.mousePressed(302, 10, 0);
        area.render(new Recording(), 302, 60, 1f);
        screen.mouseDragged(302, 60, 0, 0, 50);
        screen.mouseReleased(302, 60, 0);
        for (int i = 0; i < 20; i++) area.tick();
        // Dragging there 50 pixels down moves the view by more than 80 pixels.
        assertTrue(area.getScrollOffsetY() > 80, "thumb drag scrolled to " + area.getScrollOffsetY());
    }

    @Test
    void callersEditDecorateAndExtendTheWidget() {
        open(new TextAreaWidget.Builder().readOnly(true), "a\r\nb");
        type("x");
        key(BACKSPACE, 0);
        // Read-only ignores typing and Backspace, and "\r\n" from setText is stored as "\n".
        assertEquals("a\nb", area.getText());
        area.performInsert("1\n2", true);
        assertEquals("1\n2a\nb", area.getText());
        area.performDelete(0, 1, 1, 1, true);
        // performInsert and performDelete still edit a read-only area; deleting (0,1) to (1,1)
        // removes "\n2".
        assertEquals("1a\nb", area.getText());
        assertEquals(area.getColumnScreenX(0, 1), area.getCursorScreenX());
        assertEquals(area.getLineScreenY(0) - 2, area.getCursorScreenY());
        assertNull(area.getSelectionStats());
        area.setSelection(0, 0, 1, 1);
        // With no selection the stats are null; selecting from (0,0) to (1,1) covers "1a\nb",
        // which is 2 lines and 4 characters.
        assertEquals(new TextAreaWidget.SelectionStats(2, 4, 2), area.getSelectionStats());

        List<Integer> decorated = new ArrayList<>();
        area.setLineDecoration(context -> decorated.add(context.lineIndex()));
        draw();
        // The decoration callback is called once for each line, in order.
        assertEquals(List.of(0, 1), decorated);

        List<String> seen = new ArrayList<>();
        EditorPlugin plugin = new EditorPlugin() {
            public void onTextChanged(String text) {
                seen.add(text);
            }

            public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
                return keyCode == 65;
            }

            public void onRemoved() {
                seen.add("removed");
            }
        };
        area.registerPlugin(plugin);
        area.setCursor(0, 0);
        key(65, CTRL);
        // The plugin's keyPressed returns true for key 65, which takes the key before select-all
        // can act, so nothing is selected.
        assertFalse(area.hasActiveSelection());
        area.appendRawLines(List.of("c"));
        area.unregisterPlugin(plugin);
        area.appendRawLines(List.of("d"));
        // Only the append made while the plugin was registered reaches it; unregistering calls
        // onRemoved, and the later append is not seen.
        assertEquals(List.of("1a\nb\nc", "removed"), seen);
    }
}
