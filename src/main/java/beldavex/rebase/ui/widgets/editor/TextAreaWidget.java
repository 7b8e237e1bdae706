/*
 * A multi-line text editor widget that stores the document as a list of mutable line buffers, with
 * a parallel layout cache of per-line pixel heights, a selection anchor/end pair with the cursor
 * kept at the end, and eased horizontal and vertical scroll offsets. Edits go through insertText,
 * deleteSelection or the key handlers: they change the buffers, set cachedWidthForWrap to -1 so
 * the next layout pass rebuilds, keep longestLineLength current, record undo actions, mark
 * brackets dirty, and then fire onChange and each plugin's onTextChanged. Drawing rebuilds the
 * layout if it is stale, walks the cached heights to skip rows above the viewport, and draws
 * highlighted text, selection and cursor, then the gutter, scrollbars and search controls. Mouse
 * hit-testing walks the same cached heights, so clicks land on the rows that were drawn. Plugins,
 * sorted by their order, receive draw, input, cursor and change callbacks, and the inner
 * SearchManager is one of them.
 */
package beldavex.rebase.ui.widgets.editor;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.ui.widgets.editor.plugins.BracketService;
import beldavex.rebase.ui.widgets.editor.plugins.ColorTransformer;
import beldavex.rebase.ui.widgets.editor.plugins.EditorPlugin;
import beldavex.rebase.ui.widgets.editor.plugins.EditorUndoManager;
import beldavex.rebase.ui.widgets.editor.plugins.SyntaxHighlighter;
import beldavex.rebase.ui.widgets.editor.plugins.impl.RainbowBracketsPlugin;
import beldavex.rebase.ui.widgets.editor.plugins.impl.StandardSyntaxHighlighter;
import beldavex.rebase.ui.widgets.editor.plugins.impl.StandardUndoRedoPlugin;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.text.FontRegistry;
import beldavex.rescreen.text.StyledText;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.MathHelper;

public class TextAreaWidget extends AnimatedWidget {

    /**
     * Never empty: the constructor seeds one empty builder, setRawLines adds one when given
     * nothing, and merges only remove a line that has a neighbour. No stored line contains a line
     * break, because all input is split on breaks before it is stored, and getText joins lines
     * with "\n".
     */
    protected final List<StringBuilder> lines = new ArrayList<>();

    /**
     * Index-aligned with lines, with one LineInfo per line when valid. It goes stale as soon as
     * lines change, and it is trusted only after updateLayoutCache has compared sizes and width.
     */
    private final List<LineInfo> lineCache = new ArrayList<>();

    /**
     * Sum of every LineInfo height, which is the scrollable content height before padding.
     */
    private int totalWrappedHeight = 0;
    /**
     * Content width the cache was built for. Because real content widths are at least 10, the
     * value -1 never matches and forces the next updateLayoutCache to rebuild.
     */
    private int cachedWidthForWrap = -1;

    private String placeholder = "Type...";
    /**
     * Cursor position as a line index and a character column within that line's buffer.
     */
    private int cursorLine = 0;
    private int cursorCol = 0;
    /**
     * Selection anchor. The end fields below follow the cursor while extending, and equal start
     * and end means no selection.
     */
    private int selectionStartLine = 0;
    private int selectionStartCol = 0;
    private int selectionEndLine = 0;
    private int selectionEndCol = 0;

    /**
     * Offsets actually used for drawing. tick eases them toward the target offsets below.
     */
    private float scrollOffsetX = 0;
    private float scrollOffsetY = 0;
    /**
     * Where scrolling is heading. Wheel, scrollbar and cursor-follow logic write these, and tick
     * moves the drawn offsets toward them.
     */
    private float targetScrollOffsetX = 0;
    private float targetScrollOffsetY = 0;
    private float scrollSpeed = Config.globalScrollSpeed;

    /**
     * Receives the full joined text after changes made by typing, key editing, setRawLines and
     * notifyTextChanged.
     */
    public Consumer<String> onChange;
    /**
     * Cap on the length of getText, including the "\n" separators. insertText truncates input to
     * the remaining room.
     */
    private int maxLength = Integer.MAX_VALUE;

    private static final int LINE_SPACING = 2;
    private static final int PADDING = 5;
    private static final int TAB_SIZE = 4;

    /**
     * True while a scrollbar press or drag is in progress. It stops tick's out-of-range easing and
     * routes drags to the scrollbar instead of text selection.
     */
    private boolean isInteractingWithScrollbar = false;

    private boolean monospace = false;
    private String language = "plain";
    /**
     * Width of one mono glyph, measured lazily. The value -1 means it has not been measured yet.
     */
    private int monoCharWidth = -1;
    private boolean rainbowBracketsEnabled = true;

    private boolean readOnly = false;

    private boolean wordWrap = false;

    private boolean showLineNumbers = false;

    private boolean showCursorLineHighlight = false;

    /**
     * Controls only the inverted box over the current search match, not the dimming of other
     * lines.
     */
    private boolean showSearchMatchHighlight = true;
    private boolean dimNonMatchingLines = false;
    /**
     * Records that a search turned the cursor-line highlight on, so clearing the search turns it
     * back off.
     */
    private boolean searchForcesCursorHighlight = false;

    private boolean showSearchNav = false;

    /**
     * When on, lines consisting only of markdown image syntax are laid out and drawn as preview
     * boxes instead of text.
     */
    private boolean markdownImagePreview = false;
    private String markdownImageUploadProjectId;
    private String markdownImageUploadCategory;
    private SquareButtonWidget searchPrevButton;
    private SquareButtonWidget searchNextButton;

    /**
     * When false, setRawLines and appendRawLines stop snapping to the bottom, and
     * ensureCursorVisible does nothing.
     */
    private boolean autoScrollEnabled = true;

    /**
     * In mono mode, lines longer than this many characters are drawn as a visible column slice
     * only, and syntax colouring is skipped for them.
     */
    private static final int LARGE_LINE_LIMIT = 2000;
    /**
     * Character count of the longest line. It drives the mono horizontal extent and truncates
     * drawn text when not wrapping. Under word wrap it is set to 0, because horizontal scrolling
     * is disabled.
     */
    private int longestLineLength = 0;

    private long lastClickTime = 0L;
    /**
     * Number of consecutive clicks counted within the time and distance limits below. The value 1
     * positions the cursor, 2 selects a word, and 3 or more select the whole line.
     */
    private int clickCount = 0;
    private double lastClickX = 0;
    private double lastClickY = 0;
    private static final int DOUBLE_CLICK_TIME_MS = 400;
    /**
     * Maximum distance in pixels between clicks that still counts as a repeat. It is compared
     * squared, against 36.
     */
    private static final int CLICK_MAX_DIST_PX = 6;

    /**
     * Set by a double-click. A following drag then extends the selection by whole words from the
     * anchor word.
     */
    private boolean doubleClickSelectingWords = false;

    private boolean tripleClickSelectingLine = false;

    private boolean doubleClickDrag = false;

    /**
     * Column and line of the double-click, plus the word bounds found there, kept so dragging can
     * grow the selection on either side while the first word stays selected.
     */
    private int doubleClickAnchorCol = 0;
    private int doubleClickAnchorLine = 0;
    private int doubleClickInitialWordStart = 0;
    private int doubleClickInitialWordEnd = 0;

    private static final String INDENT = "    ";

    /**
     * Matches a whole trimmed line of the form ![alt](url) with an optional quoted title. Group 1
     * is the alt text and group 2 the URL, which cannot contain whitespace or ')'. Example:
     * ![logo](img.png "Logo") gives alt "logo" and URL "img.png".
     */
    private static final Pattern MARKDOWN_IMAGE_PATTERN = Pattern.compile("!\\[([^\\]]*)]\\(([^\\s)]+)(?:\\s+\"[^\"]*\")?\\)");
    private static final int MARKDOWN_IMAGE_MAX_HEIGHT = 120;
    private static final int MARKDOWN_IMAGE_GAP = 4;
    /**
     * Static, so all widgets share it. The access-ordered LinkedHashMap plus removeEldestEntry
     * keeps the 80 most recently used images, and the synchronized wrapper serializes the reads
     * and writes.
     */
    private static final Map<String, BufferedImage> markdownImageCache = Collections.synchronizedMap(new LinkedHashMap<String, BufferedImage>(80, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
            return size() > 80;
        }
    });
    /**
     * URLs with a download in flight, so repeated layout passes do not start duplicate requests
     * for the same image.
     */
    private static final Set<String> loadingMarkdownImages = Collections.synchronizedSet(new HashSet<>());

    /**
     * Kept sorted by getOrder, and iterated in that order for every callback dispatch.
     */
    private final List<EditorPlugin> plugins = new ArrayList<>();

    /**
     * Subset of plugins that recolour characters. They are applied in registration order after
     * syntax spans in drawHighlightedLine.
     */
    private final List<ColorTransformer> transformers = new ArrayList<>();

    /**
     * The most recently registered plugin of each of these kinds becomes the active one used
     * directly by the widget.
     */
    private SyntaxHighlighter syntaxHighlighter;

    private BracketService bracketService;

    private EditorUndoManager undo;

    private final SearchManager searchManager;

    private TextLineDecoration lineDecoration;

    public boolean isShowLineNumbers() {
        return showLineNumbers;
    }

    public void setLineDecoration(TextLineDecoration lineDecoration) {
        this.lineDecoration = lineDecoration;
    }

    /**
     * Seeds one empty line and a matching cache entry so the one-entry-per-line rule holds before
     * the first layout, then registers the four default plugins. Registering a replacement later
     * swaps the active field.
     */
    public TextAreaWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");

        lines.add(new StringBuilder());
        lineCache.add(new LineInfo(getLineHeight(), 1));

        undo = new StandardUndoRedoPlugin();
        syntaxHighlighter = new StandardSyntaxHighlighter();
        bracketService = new RainbowBracketsPlugin();
        searchManager = new SearchManager();

        registerPlugin(undo);
        registerPlugin(syntaxHighlighter);
        registerPlugin(bracketService);
        registerPlugin(searchManager);
    }

    /**
     * onAttach runs before the typed fields are switched. A plugin implementing several interfaces
     * fills each matching role. The sort is stable, so plugins with equal order keep registration
     * order. A replaced default stays in the plugins list and keeps receiving callbacks until it
     * is unregistered.
     */
    public void registerPlugin(EditorPlugin plugin) {
        if (plugin == null) return;
        plugin.onAttach(this);

        if (plugin instanceof SyntaxHighlighter sh) this.syntaxHighlighter = sh;

        if (plugin instanceof ColorTransformer ct) {
            if (!transformers.contains(ct)) transformers.add(ct);
        }

        if (plugin instanceof BracketService bs) {
            this.bracketService = bs;
            bracketService.setEnabled(rainbowBracketsEnabled);
        }

        if (plugin instanceof EditorUndoManager um) this.undo = um;

        plugins.add(plugin);
        plugins.sort(Comparator.comparingInt(EditorPlugin::getOrder));
    }

    /**
     * Removes the plugin from dispatch and from the transformer list only. The undo,
     * syntaxHighlighter and bracketService fields keep whatever they referenced.
     */
    public void unregisterPlugin(EditorPlugin plugin) {
        if (plugin == null) return;
        plugins.remove(plugin);
        if (plugin instanceof ColorTransformer ct) transformers.remove(ct);
        plugin.onRemoved();
    }

    public void setText(String text) {
        // The limit -1 keeps trailing empty strings, so "a\n" becomes two lines, "a" and "", and
        // the cursor can reach the empty last line.
        String[] arr = normalizeLineSeparators(text).split("\n", -1);
        setRawLines(Arrays.asList(arr));
    }

    /**
     * CRLF is converted first so it becomes a single break rather than two. Example: "a\r\nb\rc"
     * gives "a\nb\nc". null gives "".
     */
    private static String normalizeLineSeparators(String text) {
        if (text == null) return "";
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Flattens entries that themselves contain breaks, so every stored line is break-free.
     * Example: ["a\nb", "c"] gives ["a", "b", "c"]. null gives an empty list.
     */
    private static List<String> normalizeRawLines(List<String> rawLines) {
        List<String> normalized = new ArrayList<>();
        if (rawLines == null) return normalized;
        for (String rawLine : rawLines) {
            String[] parts = normalizeLineSeparators(rawLine).split("\n", -1);
            normalized.addAll(Arrays.asList(parts));
        }
        return normalized;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Replaces the whole document, resets cursor and selection to the origin, and clears undo
     * history, so the replacement itself cannot be undone. Listeners are always notified, even
     * when the text is unchanged.
     */
    protected void setRawLines(List<String> newLines) {
        newLines = normalizeRawLines(newLines);
        // Measured against the old layout before the buffers are cleared. getMaxScrollOffsetY
        // rebuilds the cache for the old content if needed.
        float oldMaxOffset = getMaxScrollOffsetY();
        // Within one pixel of the maximum counts as already at the bottom, so small float drift
        // still follows new output.
        boolean implicitlyAtBottom = Math.abs(oldMaxOffset - targetScrollOffsetY) <= 1.0f;
        float prevScroll = scrollOffsetY;
        float prevTarget = targetScrollOffsetY;

        lines.clear();
        longestLineLength = 0;
        for (String s : newLines) lines.add(new StringBuilder(s));

        for (StringBuilder s : lines) {
            if (s.length() > longestLineLength) longestLineLength = s.length();
        }

        if (lines.isEmpty()) lines.add(new StringBuilder());
        cursorLine = 0;
        cursorCol = 0;
        selectionStartLine = 0;
        selectionStartCol = 0;
        selectionEndLine = 0;
        selectionEndCol = 0;
        cachedWidthForWrap = -1;
        // Under word wrap there is no horizontal extent, so the count just computed is discarded.
        if (wordWrap) longestLineLength = 0;
        updateLayoutCache();

        // Example: with content height 90, old content 200 and target 110, the view is at the
        // bottom. If the new content is 300, both offsets jump to 210 with no easing. Otherwise
        // the previous offsets are restored and then clamped to the new range.
        if (implicitlyAtBottom && autoScrollEnabled) {
            float newMaxOffset = getMaxScrollOffsetY();
            targetScrollOffsetY = newMaxOffset;
            scrollOffsetY = newMaxOffset;
        } else {
            scrollOffsetY = prevScroll;
            targetScrollOffsetY = prevTarget;
        }
        clampScroll();

        if (undo != null) undo.clear();
        if (bracketService != null) bracketService.markDirty();
        // Re-runs the last query against the new text. With a non-empty query this also moves
        // cursor and selection onto the first match.
        if (searchManager != null) searchManager.refresh();

        if (onChange != null) onChange.accept(getText());
        for (EditorPlugin p : plugins) p.onTextChanged(getText());
    }

    /**
     * n lines give n - 1 separators, so a single empty line returns "" and "a" plus "" returns
     * "a\n".
     */
    public String getText() {
        return String.join("\n", lines.stream().map(StringBuilder::toString).toList());
    }

    /**
     * Glyph widths change, so the wrap layout is invalidated. In mono mode the longest line count
     * is recomputed because it becomes the horizontal extent.
     */
    public void setMonospace(boolean enable) {
        this.monospace = enable;
        cachedWidthForWrap = -1;
        if (enable) {
            int maxLen = 0;
            for (StringBuilder sb : lines) {
                if (sb.length() > maxLen) maxLen = sb.length();
            }
            longestLineLength = maxLen;
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Turning wrap off recomputes the longest line, because wrapping had set it to 0.
     */
    public void setWordWrap(boolean wordWrap) {
        if (this.wordWrap != wordWrap) {
            this.wordWrap = wordWrap;
            cachedWidthForWrap = -1;
            if (!wordWrap) {

                int maxLen = 0;
                for (StringBuilder sb : lines) if (sb.length() > maxLen) maxLen = sb.length();
                longestLineLength = maxLen;
            }
        }
    }

    public boolean isWordWrap() {
        return wordWrap;
    }

    public void setShowLineNumbers(boolean show) {
        this.showLineNumbers = show;
    }

    public boolean isShowCursorLineHighlight() {
        return showCursorLineHighlight;
    }

    public void setShowCursorLineHighlight(boolean show) {
        this.showCursorLineHighlight = show;
    }

    public void setShowSearchMatchHighlight(boolean show) {
        this.showSearchMatchHighlight = show;
    }

    public void setDimNonMatchingLines(boolean dim) {
        this.dimNonMatchingLines = dim;
    }

    public void setShowSearchNavigation(boolean show) {
        this.showSearchNav = show;
        if (showSearchNav) ensureSearchNavButtons();
    }

    /**
     * Image lines change height, so the layout is rebuilt only when the flag actually flips.
     */
    public void setMarkdownImagePreview(boolean markdownImagePreview) {
        if (this.markdownImagePreview != markdownImagePreview) {
            this.markdownImagePreview = markdownImagePreview;
            this.cachedWidthForWrap = -1;
        }
    }

    public boolean isMarkdownImagePreview() {
        return markdownImagePreview;
    }

    public void setMarkdownImageUploadTarget(String projectId, String category) {
        this.markdownImageUploadProjectId = projectId;
        this.markdownImageUploadCategory = category;
    }

    /**
     * Creates each button once, using the same image turned in opposite directions. Clicks go to
     * previousMatch and nextMatch. drawContent also calls this, so the buttons exist whenever they
     * are drawn.
     */
    private void ensureSearchNavButtons() {
        if (searchPrevButton == null) {
            searchPrevButton = new SquareButtonWidget.Builder()
                    .animateElevation(false)
                    .imagePath("goforward.png")
                    .rotate(-90)
                    .onClick(this::previousMatch)
                    .build();
        }
        if (searchNextButton == null) {
            searchNextButton = new SquareButtonWidget.Builder()
                    .animateElevation(false)
                    .imagePath("goforward.png")
                    .rotate(90)
                    .onClick(this::nextMatch)
                    .build();
        }
    }

    public void setScrollSpeed(float speed) {
        this.scrollSpeed = speed;
    }

    /**
     * Notifies listeners and restores the scroll position unless the view was following the
     * bottom.
     */
    public void appendRawLines(List<String> newLines) {
        appendRawLines(newLines, true, true);
    }

    /**
     * Appends lines while measuring only the new ones when the cache still matches the current
     * width and line count. Example: a cache built at width 190 with 3 entries for 3 lines accepts
     * 2 new unwrapped lines as two 11-pixel entries, and totalWrappedHeight grows by 22. Otherwise
     * the whole layout is rebuilt.
     */
    public void appendRawLines(List<String> newLines, boolean notify, boolean keepScrollPosition) {
        newLines = normalizeRawLines(newLines);
        if (newLines.isEmpty()) return;
        float oldMaxOffset = getMaxScrollOffsetY();
        boolean implicitlyAtBottom = Math.abs(oldMaxOffset - targetScrollOffsetY) <= 1.0f;
        float prevScroll = scrollOffsetY;
        float prevTarget = targetScrollOffsetY;
        // A document that is just one empty line is dropped, so appended lines start at index 0
        // instead of after a blank line. The cleared cache and -1 width make canIncremental false,
        // so the layout is rebuilt.
        if (lines.size() == 1 && lines.getFirst().isEmpty()) {
            lines.clear();
            lineCache.clear();
            totalWrappedHeight = 0;
            cachedWidthForWrap = -1;
        }

        // Same content width formula as updateLayoutCache, so the comparison with
        // cachedWidthForWrap decides correctly whether the cache can be extended.
        int contentWidth = Math.max(10, getWidth() - 10 - (showLineNumbers ? calculateGutterWidth() : 0));
        boolean canIncremental = cachedWidthForWrap == contentWidth && lineCache.size() == lines.size();
        int lineH = getLineHeight();

        boolean hadWrap = wordWrap;

        for (String line : newLines) {
            lines.add(new StringBuilder(line));
            if (line.length() > longestLineLength) longestLineLength = line.length();
            if (canIncremental) {
                LineInfo info;
                if (wordWrap) {
                    List<String> segments = wrapText(line, contentWidth);
                    info = new LineInfo(Math.max(1, segments.size()) * lineH, Math.max(1, segments.size()));
                    info.segments = segments;
                } else {
                    info = new LineInfo(lineH, 1);
                }
                // Applied after the wrap result, so an image line's height replaces its wrapped
                // height, just as in a full rebuild.
                applyMarkdownImageInfo(line, info, contentWidth, lineH);
                lineCache.add(info);
                totalWrappedHeight += info.height;
            }
        }

        if (!canIncremental) {

            cachedWidthForWrap = -1;
            updateLayoutCache();
        }

        // Under wrap the count is zeroed as in setRawLines. Otherwise it is rescanned over all
        // lines, including the ones that existed before.
        if (hadWrap) {
            longestLineLength = 0;
        } else {
            longestLineLength = 0;
            for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
        }

        float newMaxOffset = getMaxScrollOffsetY();
        // With keepScrollPosition false and the view not at the bottom, the offsets are left where
        // they were and only clamped.
        if (implicitlyAtBottom && autoScrollEnabled) {
            targetScrollOffsetY = newMaxOffset;
            scrollOffsetY = newMaxOffset;
        } else if (keepScrollPosition) {
            scrollOffsetY = prevScroll;
            targetScrollOffsetY = prevTarget;
        }
        clampScroll();

        // With notify false no listener runs, and notifyTextChanged can fire them later for the
        // whole batch.
        if (notify) {
            String text = getText();
            if (onChange != null) onChange.accept(text);
            for (EditorPlugin p : plugins) p.onTextChanged(text);
        }
    }

    public void setAutoScrollEnabled(boolean enabled) {
        this.autoScrollEnabled = enabled;
    }

    /**
     * With applyNow the view jumps to the bottom at once, whatever the value of enabled.
     */
    public void setAutoScrollEnabled(boolean enabled, boolean applyNow) {
        this.autoScrollEnabled = enabled;
        if (applyNow) {

            int contentHeight = getHeight() - (PADDING * 2);
            float maxScrollY = Math.max(0, getTotalContentHeight() - contentHeight);
            targetScrollOffsetY = maxScrollY;
            scrollOffsetY = maxScrollY;
        }
    }

    public float getTargetScrollOffsetY() {
        return targetScrollOffsetY;
    }

    /**
     * Width of the digits of the line count plus 10 pixels. Example: 250 lines is 3 digits, and
     * with a 6-pixel digit the gutter is 28. Crossing 99 to 100 lines widens it, which changes the
     * content width and forces a rewrap.
     */
    private int calculateGutterWidth() {
        if (lines.isEmpty()) return 0;
        int lineCount = lines.size();
        int digits = String.valueOf(lineCount).length();
        return (digits * (monospace && FontRegistry.MONO_FONT != null ? getMonoCharWidth() : TextRenderer.tr.getWidth("8"))) + 10;
    }

    /**
     * Number of columns that fit, plus 2 so partly visible columns at both edges are still drawn.
     * In proportional fonts the width of "W" is used as the per-column estimate. A zero mono width
     * gives 0.
     */
    private int getVisibleColLimit(int contentWidth) {
        if (monospace && FontRegistry.MONO_FONT != null) {
            int charW = getMonoCharWidth();
            if (charW <= 0) return 0;
            return Math.max(1, contentWidth / charW + 2);
        } else {

            return Math.max(1, (contentWidth / Math.max(1, TextRenderer.tr.getWidth("W"))) + 2);
        }
    }

    public void setLanguage(String lang) {
        // Stored lowercase. null or blank falls back to "plain", which turns syntax highlighting
        // off in drawHighlightedLine.
        this.language = lang != null && !lang.isBlank() ? lang.toLowerCase(Locale.ROOT) : "plain";
    }

    /**
     * Overrides the computed value. Besides the mono scroll extent, it shortens any line drawn
     * without wrap to this many characters.
     */
    public void setLongestLineLength(int length) {
        this.longestLineLength = Math.max(0, length);
    }

    public void setRainbowBracketsEnabled(boolean enabled) {
        this.rainbowBracketsEnabled = enabled;
        if (bracketService != null) bracketService.setEnabled(enabled);
    }

    private int getMonoCharWidth() {
        if (monoCharWidth == -1) {
            monoCharWidth = TextRenderer.tr.getWidth("W", FontRegistry.MONO_FONT);
        }
        return monoCharWidth;
    }

    /**
     * Measures the display form, so tabs count as their expanded spaces and control characters as
     * one space each.
     */
    private int getTextWidth(String text) {
        text = toDisplayText(text);
        if (monospace && FontRegistry.MONO_FONT != null) {
            return text.length() * getMonoCharWidth();
        }
        return TextRenderer.tr.getWidth(text);
    }

    /**
     * Bounds are clamped into the text. The slice is the display text of [0, end) minus the
     * display text of [0, start), so a tab's width depends on its column from the start of the
     * line. Example: for "a\tb" with start 1 and end 2, the prefix "a" is removed from "a   ",
     * leaving three spaces.
     */
    private int getTextWidth(String text, int start, int end) {
        if (start < 0) start = 0;
        if (end < start) end = start;
        if (end > text.length()) end = text.length();
        if (start == 0 && end == text.length()) {
            return getTextWidth(text);
        }
        String displayText = toDisplayText(text, 0, end).substring(toDisplayText(text, 0, start).length());
        if (monospace && FontRegistry.MONO_FONT != null) {
            return displayText.length() * getMonoCharWidth();
        }
        return TextRenderer.tr.getWidth(displayText);
    }

    private String toDisplayText(String text) {
        return toDisplayText(text, 0, text != null ? text.length() : 0);
    }

    /**
     * Walks from column 0 even when start is later, because tab stops depend on the visual column
     * reached so far. Example: in "ab\tc" the tab sits at column 2 and expands to 2 spaces,
     * reaching the stop at 4. Only characters at or after start are emitted.
     */
    private String toDisplayText(String text, int start, int end) {
        if (text == null || text.isEmpty()) return "";
        start = Math.max(0, Math.min(text.length(), start));
        end = Math.max(start, Math.min(text.length(), end));
        StringBuilder display = new StringBuilder(end - start);
        int visualCol = 0;
        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);
            int add;
            if (c == '\t') {
                add = TAB_SIZE - (visualCol % TAB_SIZE);
            } else if (c == '\r' || c == '\n') {
                add = 0;
            } else {
                add = 1;
            }
            if (i >= start) {
                if (c == '\t') {
                    display.append(" ".repeat(add));
                } else if (c == '\r' || c == '\n') {
                    // line breaks are not rendered
                } else if (Character.isISOControl(c)) {
                    display.append(' ');
                } else {
                    display.append(c);
                }
            }
            visualCol += add;
        }
        return display.toString();
    }

    public void search(String query) {
        searchManager.performSearch(query);
    }

    public void nextMatch() {
        searchManager.next();
    }

    public void previousMatch() {
        searchManager.previous();
    }

    public int getMatchCount() {
        // Reads the inner manager's list directly. The count is that of the last search.
        return searchManager.matches.size();
    }

    public int getCurrentMatchIndex() {
        // The value is -1 when the last search found nothing or the query was empty.
        return searchManager.currentIndex;
    }

    /**
     * Layout of one logical line. height is in pixels and wrappedLines counts rows. segments is
     * set only under wrap, and concatenated it equals the line text. markdownImage is set for
     * image lines, whose height is then the preview height plus the gap.
     */
    private static class LineInfo {
        int height;
        int wrappedLines;
        List<String> segments;
        MarkdownImage markdownImage;

        LineInfo(int height, int wrappedLines) {
            this.height = height;
            this.wrappedLines = wrappedLines;
        }
    }

    /**
     * Rebuilds lineCache and totalWrappedHeight. It returns early only when the width is unchanged
     * and the cache has one entry per line. Wrapping uses the widget width minus 10 and the line
     * number gutter, with a floor of 10 pixels.
     */
    private void updateLayoutCache() {
        int maxTextWidth = getWidth() - 10 - (showLineNumbers ? calculateGutterWidth() : 0);
        int contentWidth = Math.max(10, maxTextWidth);

        if (contentWidth == cachedWidthForWrap && !lineCache.isEmpty() && lineCache.size() == lines.size()) return;
        cachedWidthForWrap = contentWidth;
        totalWrappedHeight = 0;
        lineCache.clear();
        // Row height of 11 pixels, as every other layout and drawing step reads it.
        int lineH = getLineHeight();
        for (StringBuilder line : lines) {
            LineInfo info;
            // Example: a line that wraps into 3 segments gets height 33 and wrappedLines 3. An
            // empty line still gets one empty segment and one row.
            if (wordWrap) {
                List<String> segments = wrapText(line.toString(), contentWidth);
                info = new LineInfo(Math.max(1, segments.size()) * lineH, Math.max(1, segments.size()));
                info.segments = segments;
            } else {
                info = new LineInfo(lineH, 1);
            }
            applyMarkdownImageInfo(line.toString(), info, contentWidth, lineH);
            lineCache.add(info);
            totalWrappedHeight += info.height;
        }
    }

    /**
     * Does nothing unless previews are on and the whole line is image syntax. Until the image
     * loads, a placeholder of 180 by 68 is used (240 by 90 for video), with the width capped to
     * the content width. A loaded image is scaled to fit both the width and a height of 120, and
     * never enlarged. Example: 800 by 400 at width 300 gives min(0.375, 0.3), which is 240 by 120,
     * so the line height is 124.
     */
    private void applyMarkdownImageInfo(String line, LineInfo info, int contentWidth, int lineH) {
        if (!markdownImagePreview) return;
        MarkdownImage markdownImage = parseMarkdownImage(line);
        if (markdownImage == null) return;

        BufferedImage image = getMarkdownImage(markdownImage.url);
        int availableWidth = Math.max(1, contentWidth);
        int imageWidth = Math.min(availableWidth, markdownImage.video ? 240 : 180);
        int imageHeight = markdownImage.video ? 90 : 68;
        if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
            float scale = Math.min((float) availableWidth / image.getWidth(), MARKDOWN_IMAGE_MAX_HEIGHT / (float) image.getHeight());
            scale = Math.min(scale, 1.0f);
            imageWidth = Math.max(1, Math.round(image.getWidth() * scale));
            imageHeight = Math.max(1, Math.round(image.getHeight() * scale));
        }
        markdownImage.width = imageWidth;
        markdownImage.height = imageHeight;
        markdownImage.image = image;
        info.markdownImage = markdownImage;
        info.height = imageHeight + MARKDOWN_IMAGE_GAP;
    }

    private MarkdownImage parseMarkdownImage(String line) {
        if (line == null || line.isBlank()) return null;
        // Trimmed and fully matched, so surrounding spaces are allowed but any other text on the
        // line means no preview.
        Matcher matcher = MARKDOWN_IMAGE_PATTERN.matcher(line.trim());
        if (!matcher.matches()) return null;
        String url = matcher.group(2);
        if (url == null || url.isBlank()) return null;
        return new MarkdownImage(matcher.group(1), url);
    }

    /**
     * Video URLs are never fetched. On a cache miss, one asynchronous load starts and null is
     * returned, so layout uses the placeholder size. The completion runs through
     * ScreenManager.execute, stores the image and invalidates this widget's layout so the next
     * pass picks up the real size. A failed or null load only clears the in-flight mark, so a
     * later layout pass tries again.
     */
    private BufferedImage getMarkdownImage(String url) {
        if (isVideoUrl(url)) return null;
        BufferedImage cached = markdownImageCache.get(url);
        if (cached == null && !loadingMarkdownImages.contains(url)) {
            loadingMarkdownImages.add(url);
            HttpUtils.loadImage(url, 640, 360)
                    .thenAccept(image -> ScreenManager.getInstance().execute(() -> {
                        loadingMarkdownImages.remove(url);
                        if (image != null) {
                            markdownImageCache.put(url, image);
                            cachedWidthForWrap = -1;
                        }
                    }))
                    .exceptionally(error -> {
                        loadingMarkdownImages.remove(url);
                        return null;
                    });
            return null;
        }
        return cached;
    }

    /**
     * Greedy character-level breaking with no regard for word boundaries. Each segment holds at
     * least one character, so a width narrower than one glyph still advances. Example: 6-pixel
     * mono glyphs at width 20 fit 3, so "abcdefg" becomes "abc", "def", "g".
     */
    private List<String> wrapText(String text, int width) {
        if (text.isEmpty()) return Collections.singletonList("");
        List<String> list = new ArrayList<>();
        int offset = 0;
        while (offset < text.length()) {
            int len = fitText(text.substring(offset), width);
            if (len <= 0) len = 1;
            list.add(text.substring(offset, Math.min(offset + len, text.length())));
            offset += len;
        }
        return list;
    }

    /**
     * Mono mode uses integer division. Proportional mode shrinks from the full length one
     * character at a time until the prefix fits, so its cost grows with line length. It returns 0
     * when not even one character fits, and wrapText then forces 1.
     */
    private int fitText(String text, int maxWidth) {
        if (text.isEmpty()) return 0;
        if (monospace && FontRegistry.MONO_FONT != null) {
            int charW = getMonoCharWidth();
            if (charW <= 0) return 1;
            return Math.min(maxWidth / charW, text.length());
        } else {
            int len = text.length();
            while (len > 0 && TextRenderer.tr.getWidth(text.substring(0, len)) > maxWidth) len--;
            return len;
        }
    }

    /**
     * 0 under wrap, which disables horizontal scrolling. Mono mode multiplies the cached longest
     * length without scanning. Proportional mode measures every line on each call.
     */
    private int getMaxLinePixelWidth() {
        if (wordWrap) return 0;
        if (monospace && FontRegistry.MONO_FONT != null) {
            return longestLineLength * getMonoCharWidth();
        } else {
            int max = 0;
            for (StringBuilder line : lines) {
                int w = getTextWidth(line.toString());
                if (w > max) max = w;
            }
            return max;
        }
    }

    /**
     * Rebuilds a stale layout first, so callers always get the height for the current text and
     * width.
     */
    public int getTotalContentHeight() {
        updateLayoutCache();
        return totalWrappedHeight;
    }

    /**
     * Walks the same cached heights as the text, so each number sits on the first row of its line
     * and wrapped or image lines leave the gutter blank below. Numbers are right-aligned with a
     * PADDING margin, and the cursor line uses the active colour.
     */
    private void drawLineNumbers(IDrawContext ctx, int mouseY, int contentHeight, int lineH) {
        int gutterWidth = calculateGutterWidth();

        int lineNumberColor = ThemeManager.getColor(ThemeColor.textDark);
        int lineNumberActiveColor = ThemeManager.getColor(ThemeColor.text);
        int separatorColor = ThemeManager.getColor(ThemeColor.elementBorder);

        ctx.enableScissor(getX() + PADDING, getY() + PADDING, getX() + PADDING + gutterWidth, getY() + getHeight() - PADDING);
        int visibleYStart = (int) scrollOffsetY;
        int visibleYEnd = visibleYStart + contentHeight;
        // PADDING / 2 is 2 with integer division, matching the LINE_SPACING offset added to text
        // rows, so numbers line up with their text.
        int currentY = PADDING / 2;
        int startY = getY() + PADDING - (int) scrollOffsetY;
        int gutterStartX = getX() + PADDING;
        for (int i = 0; i < lines.size(); i++) {
            LineInfo info = lineCache.get(i);
            if (currentY + info.height < visibleYStart) {
                currentY += info.height;
                continue;
            }
            if (currentY > visibleYEnd) break;

            int drawY = startY + currentY;
            String lineNumber = String.valueOf(i + 1);
            int textX = gutterStartX + gutterWidth - PADDING - (monospace && FontRegistry.MONO_FONT != null ? (getMonoCharWidth() * lineNumber.length()) : TextRenderer.tr.getWidth(lineNumber));
            if (i == cursorLine) {
                drawMaybeMono(ctx, lineNumber, textX, drawY, lineNumberActiveColor);
            } else {
                drawMaybeMono(ctx, lineNumber, textX, drawY, lineNumberColor);
            }

            currentY += info.height;
        }
        ctx.fill(gutterStartX + gutterWidth - 1, getY() + PADDING, gutterStartX + gutterWidth, getY() + getHeight() - PADDING, separatorColor);
        ctx.disableScissor();
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // The layout is brought up to date before plugins' beforeDraw, so plugins that query line
        // positions see the current layout.
        updateLayoutCache();
        for (EditorPlugin p : plugins) p.beforeDraw(ctx, mouseX, mouseY, Config.deltaTime);

        int contentHeight = getHeight() - (PADDING * 2);
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int contentWidth = Math.max(10, getWidth() - 10 - gutterWidth);
        int lineH = getLineHeight();

        int globalDarkTextColor = ThemeManager.getColor(ThemeColor.textDark);
        int globalCursorAnimatedColor = ThemeManager.getColor(ThemeColor.cursorAnimated);

        ctx.enableScissor(getX() + PADDING + gutterWidth, getY() + PADDING, getX() + getWidth() - PADDING, getY() + getHeight() - PADDING);

        // The placeholder shows only for an empty, unfocused document. Focusing reveals the cursor
        // on the empty line instead.
        if (lines.size() == 1 && lines.getFirst().isEmpty() && !isFocused()) {
            drawMaybeMono(ctx, placeholder, getX() + PADDING + gutterWidth, getY() + PADDING, globalDarkTextColor);
        } else {

            if (this.bracketService != null) {
                try {
                    // The bracket structure is built from an immutable snapshot. Any exception
                    // from the service is ignored so that text still draws.
                    this.bracketService.ensureBuilt(getLinesSnapshot());

                    this.bracketService.setCursor(cursorLine, cursorCol);
                } catch (Exception e) {

                }
            }

            int visibleYStart = (int) scrollOffsetY;
            int visibleYEnd = visibleYStart + contentHeight;
            int currentY = 0;
            int startX = getX() + PADDING + gutterWidth;
            int startY = getY() + PADDING - (int) scrollOffsetY + LINE_SPACING;

            // Includes scrollOffsetX and is used only by the long-line path below, where the slice
            // starts at the first scrolled-to column.
            int visibleColLimit = getVisibleColLimit(contentWidth + (int) scrollOffsetX);

            for (int i = 0; i < lines.size(); i++) {
                LineInfo info = lineCache.get(i);

                if (currentY + info.height < visibleYStart) {
                    currentY += info.height;
                    continue;
                }

                if (currentY > visibleYEnd) break;

                String lineText = lines.get(i).toString();
                // Without wrap, lines are cut to longestLineLength characters. This matters only
                // when that value was set lower through setLongestLineLength.
                if (!wordWrap && lineText.length() > longestLineLength) {
                    lineText = lineText.substring(0, longestLineLength);
                }

                int drawY = startY + currentY;

                if (i == cursorLine && showCursorLineHighlight) {

                    ctx.fill(getX() + PADDING, drawY - LINE_SPACING, getX() + getWidth() - PADDING, drawY + info.height - LINE_SPACING, 0x40FFFFFF);
                }

                boolean hasMatches = this.searchManager.hasMatches();
                SearchManager.Match currentMatch = this.searchManager.getCurrentMatch();
                boolean hasLineMatch = hasMatches && this.searchManager.hasMatchInLine(i);
                boolean isCurrentMatchLine = currentMatch != null && currentMatch.line == i;
                // With matches present, lines without any match are dimmed, except the line of the
                // current match and the cursor line.
                boolean dimLine = this.dimNonMatchingLines && hasMatches && !hasLineMatch && !isCurrentMatchLine && i != cursorLine;
                if (dimLine) {
                    ctx.fill(getX() + PADDING, drawY - LINE_SPACING, getX() + getWidth() - PADDING, drawY + info.height - LINE_SPACING, 0x99000000);
                }

                // Order of drawing modes: image preview, then wrapped segments, then the sliced
                // path for very long mono lines, then a normal scrolled line.
                if (info.markdownImage != null) {
                    drawMarkdownImagePreview(ctx, info, startX, drawY, lineH, contentWidth);
                } else if (wordWrap && info.segments != null) {
                    drawWrappedLine(ctx, i, info.segments, startX, drawY, lineH, contentWidth, mouseX, mouseY);
                } else {

                    if (monospace && FontRegistry.MONO_FONT != null && lineText.length() > LARGE_LINE_LIMIT) {
                        int charW = getMonoCharWidth();
                        // Starting column from the scroll offset. Example: 6-pixel glyphs scrolled
                        // by 125 start at column 20, and the slice is drawn at startX with the
                        // leftover 5 pixels dropped.
                        int startCol = Math.min(lineText.length(), Math.max(0, (int) (scrollOffsetX / Math.max(1, charW))));
                        int endCol = Math.min(lineText.length(), startCol + visibleColLimit);
                        String slice = lineText.substring(startCol, endCol);
                        drawMaybeMono(ctx, slice, startX, drawY, textColor);

                        if (showSearchMatchHighlight) {
                            if (currentMatch != null && currentMatch.line == i) {
                                int matchStart = Math.max(startCol, currentMatch.start);
                                int matchEnd = Math.min(endCol, currentMatch.end);
                                if (matchStart < matchEnd) {
                                    // Match columns are made relative to the slice, so the box
                                    // covers only the part of the match that is in view.
                                    int mx1 = startX + getTextWidth(slice, 0, matchStart - startCol);
                                    int mx2 = startX + getTextWidth(slice, 0, matchEnd - startCol);
                                    ctx.drawInvertedRect(mx1, drawY, mx2, drawY + lineH);
                                }
                            }
                        }
                    } else {
                        // Normal lines are shifted left by the horizontal scroll, and the scissor
                        // clips what falls outside.
                        int drawX = startX - (int) scrollOffsetX;
                        drawHighlightedLine(ctx, lineText, drawX, drawY, i);
                        drawLineDecoration(ctx, lineText, i, drawX, drawY, lineH, mouseX, mouseY);

                        if (showSearchMatchHighlight) {
                            if (currentMatch != null && currentMatch.line == i) {
                                int mx1 = drawX + getTextWidth(lineText, 0, currentMatch.start);
                                int mx2 = drawX + getTextWidth(lineText, 0, currentMatch.end);
                                ctx.drawInvertedRect(mx1, drawY, mx2, drawY + lineH);
                            }
                        }
                    }
                }

                // Selection and cursor are skipped on image lines and while unfocused. The cursor
                // blinks by wall-clock time, showing during the second half of each second.
                if (isFocused() && info.markdownImage == null) {
                    if (hasSelection()) {
                        drawSelectionForLine(ctx, i, drawY, lineText, info, lineH);
                    }

                    if (i == cursorLine && (System.currentTimeMillis() % 1000 > 500)) {
                        drawCursorForLine(ctx, i, drawY, lineText, info, lineH, globalCursorAnimatedColor);
                    }
                }

                currentY += info.height;
            }
        }

        ctx.disableScissor();

        if (showLineNumbers) {
            drawLineNumbers(ctx, mouseY, contentHeight, lineH);
        }

        int totalH = getTotalContentHeight();
        if (totalH > contentHeight) {
            // The vertical bar is drawn just outside the right edge and identified by this
            // widget's hashCode, the same key the mouse handlers use, so the bar's drag state
            // matches this widget.
            Render.ScrollBar.render(String.valueOf(this.hashCode()), ctx, ScreenManager.currentScreen, mouseX, mouseY, totalH, scrollOffsetY, getX() + getWidth() + 2, getY(), 2, getHeight());
        }

        if (!wordWrap) {
            int totalW = getMaxLinePixelWidth();
            if (totalW > contentWidth) {
                int barX = getX() + PADDING + gutterWidth;
                int barY = getY() + getHeight() - 2;
                int barW = contentWidth;
                int barH = 2;
                // The thumb width is proportional to the visible share, with a minimum of 10.
                // Example: a 200-pixel bar over 800 pixels of text gives a 50-pixel thumb.
                // Scrolled 300 of a possible 600 gives a ratio of 0.5, placing the thumb 75 pixels
                // in.
                int lineW = Math.max(10, (int) ((float) barW * barW / totalW));
                float ratio = scrollOffsetX / Math.max(1, totalW - barW);
                int lineX = barX + (int) ((barW - lineW) * Math.max(0, Math.min(1, ratio)));
                int trackColor = ThemeManager.getColor(ThemeColor.elementBackground);
                int lineColor = ThemeManager.getColor(ThemeColor.elementBorder);
                ctx.fill(barX, barY, barX + barW, barY + barH, trackColor);
                ctx.fill(lineX, barY, lineX + lineW, barY + barH, lineColor);
            }
        }
        for (EditorPlugin p : plugins) p.afterDraw(ctx, mouseX, mouseY, Config.deltaTime);

        if (this.showSearchNav && getMatchCount() > 0) {
            ensureSearchNavButtons();
            // The indicator is 1-based for display. The controls are placed at the top-right each
            // frame, because the widget may move.
            String indicator = (getCurrentMatchIndex() + 1) + " / " + getMatchCount();
            int indicatorW = TextRenderer.tr.getWidth(indicator);
            int nextX = getX() + getWidth() - searchNextButton.getWidth() - 2;
            int prevX = nextX - searchPrevButton.getWidth() - 1;
            int indicatorX = prevX - indicatorW - 4;
            int btnY = getY() + 2;
            searchNextButton.setPosition(nextX, btnY);
            searchPrevButton.setPosition(prevX, btnY);
            ctx.drawText(indicator, indicatorX, btnY + 2, ThemeManager.getColor(ThemeColor.text), true);
            searchPrevButton.render(ctx, mouseX, mouseY, 0);
            searchNextButton.render(ctx, mouseX, mouseY, 0);
        }
    }

    public float getScrollOffsetX() {
        return scrollOffsetX;
    }

    public float getScrollOffsetY() {
        return scrollOffsetY;
    }

    public void setTargetScrollOffsetY(float target) {
        this.targetScrollOffsetY = target;
        clampScroll();
    }

    /**
     * Content height minus both paddings, never below 0.
     */
    public float getMaxScrollOffsetY() {
        int contentHeight = getHeight() - (PADDING * 2);
        return Math.max(0, getTotalContentHeight() - contentHeight);
    }

    public void setScrollOffsetY(float scrollY) {
        this.targetScrollOffsetY = scrollY;
        this.scrollOffsetY = scrollY;
        clampScroll();
    }

    public void setScrollOffsetX(float scrollX) {
        this.targetScrollOffsetX = scrollX;
        this.scrollOffsetX = scrollX;
        clampScroll();
    }

    public float getMaxScrollOffsetX() {
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int contentWidth = Math.max(10, getWidth() - 10 - gutterWidth);
        return Math.max(0, getMaxLinePixelWidth() - contentWidth);
    }

    /**
     * Each tick closes a fraction scrollSpeed times deltaTime of the gap and snaps when under half
     * a pixel away. Example: with a fraction of 0.2, moving from 0 toward 100 goes to 20, then 36,
     * then 48.8. Targets outside the range are eased back only while no scrollbar is held, and the
     * final clampScroll pins both targets and offsets into range.
     */
    @Override
    public void tick() {
        super.tick();
        scrollOffsetX += (targetScrollOffsetX - scrollOffsetX) * scrollSpeed * Config.deltaTime;
        scrollOffsetY += (targetScrollOffsetY - scrollOffsetY) * scrollSpeed * Config.deltaTime;
        if (Math.abs(targetScrollOffsetX - scrollOffsetX) < 0.5f) scrollOffsetX = targetScrollOffsetX;
        if (Math.abs(targetScrollOffsetY - scrollOffsetY) < 0.5f) scrollOffsetY = targetScrollOffsetY;
        if (!isInteractingWithScrollbar) {
            int contentHeight = getHeight() - (PADDING * 2);
            float maxOffset = Math.max(0, getTotalContentHeight() - contentHeight);
            if (targetScrollOffsetY < 0) {
                targetScrollOffsetY += (0 - targetScrollOffsetY) * scrollSpeed * Config.deltaTime;
                if (Math.abs(targetScrollOffsetY) < 0.5f) targetScrollOffsetY = 0;
            } else if (targetScrollOffsetY > maxOffset) {
                targetScrollOffsetY += (maxOffset - targetScrollOffsetY) * scrollSpeed * Config.deltaTime;
                if (Math.abs(targetScrollOffsetY - maxOffset) < 0.5f) targetScrollOffsetY = maxOffset;
            }
        }
        clampScroll();
    }

    /**
     * Each segment is drawn at the content start with no horizontal scroll, one row below the
     * previous one. segStart carries the character offset, so line-relative match columns map onto
     * segment columns. Example: with segments "abc" and "def" and a match from 2 to 5, "abc" gets
     * column 2 to 3 and "def" gets columns 0 to 2.
     */
    private void drawWrappedLine(IDrawContext ctx, int lineIndex, List<String> segments, int x, int y, int lineH, int width, int mouseX, int mouseY) {
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;

        int currentDrawY = y;
        int segStart = 0;
        int fixedX = getX() + PADDING + gutterWidth;

        for (String segment : segments) {
            drawHighlightedLine(ctx, segment, fixedX, currentDrawY, lineIndex);
            drawLineDecoration(ctx, segment, lineIndex, fixedX, currentDrawY, lineH, mouseX, mouseY);

            if (showSearchMatchHighlight) {
                SearchManager.Match currentMatch = this.searchManager.getCurrentMatch();
                if (currentMatch != null && currentMatch.line == lineIndex) {
                    int segEnd = segStart + segment.length();
                    int overlapStart = Math.max(segStart, currentMatch.start);
                    int overlapEnd = Math.min(segEnd, currentMatch.end);
                    if (overlapStart < overlapEnd) {
                        int hx1 = fixedX + getTextWidth(segment, 0, overlapStart - segStart);
                        int hx2 = fixedX + getTextWidth(segment, 0, overlapEnd - segStart);
                        ctx.drawInvertedRect(hx1, currentDrawY, hx2, currentDrawY + lineH);
                    }
                }
            }
            currentDrawY += lineH;
            segStart += segment.length();
        }
    }

    /**
     * Fills a background box, then draws a play box and label for video, the image scaled into the
     * box, or a loading label, and finally a one-pixel border on top.
     */
    private void drawMarkdownImagePreview(IDrawContext ctx, LineInfo info, int imageX, int imageY, int lineH, int contentWidth) {
        if (info.markdownImage == null) return;
        int imageWidth = Math.min(info.markdownImage.width, contentWidth);
        int imageHeight = info.markdownImage.height;
        int borderColor = ThemeManager.getColor(ThemeColor.elementBorder);
        int backgroundColor = ThemeManager.getColor(ThemeColor.inClickableBackground);

        ctx.fill(imageX, imageY, imageX + imageWidth, imageY + imageHeight, backgroundColor);
        if (info.markdownImage.video) {
            String label = "Video";
            int labelWidth = TextRenderer.tr.getWidth(label);
            int playSize = 20;
            int playX = imageX + (imageWidth - playSize) / 2;
            int playY = imageY + (imageHeight - playSize) / 2 - 6;
            ctx.fill(playX, playY, playX + playSize, playY + playSize, ThemeManager.getColor(ThemeColor.elementBorder));
            ctx.drawText(">", playX + 8, playY + 5, ThemeManager.getColor(ThemeColor.text), Config.shadow);
            ctx.drawText(label, imageX + (imageWidth - labelWidth) / 2, playY + playSize + 6, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        } else if (info.markdownImage.image != null) {
            ctx.drawPixelArt(info.markdownImage.image, imageX, imageY, imageWidth, imageHeight);
        } else {
            ctx.drawText("Loading Image", imageX + 6, imageY + Math.max(4, (imageHeight - 9) / 2), ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        }
        ctx.fillBorder(imageX, imageY, imageX + imageWidth, imageY + imageHeight, 1, borderColor);
    }

    private void drawSelectionForLine(IDrawContext ctx, int i, int y, String lineText, LineInfo info, int lineH) {
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        SelectionPoint start = getOrderedSelectionStart();
        SelectionPoint end = getOrderedSelectionEnd();
        if (i < start.line || i > end.line) return;

        int currentY = y;
        int offset = 0;

        int segmentsCount = wordWrap ? (info.segments != null ? info.segments.size() : 1) : 1;

        for (int s = 0; s < segmentsCount; s++) {
            String segment = (wordWrap && info.segments != null) ? info.segments.get(s) : lineText;
            int segLen = segment.length();
            int selS = (i == start.line ? start.col : 0);
            int selE = (i == end.line ? end.col : lineText.length());

            int overlapStart = Math.max(offset, selS);
            int overlapEnd = Math.min(offset + segLen, selE);

            if (overlapStart < overlapEnd || (i == cursorLine && lineText.isEmpty())) {

                int startX = getTextWidth(segment, 0, Math.max(0, overlapStart - offset));
                int endX = getTextWidth(segment, 0, Math.max(0, overlapEnd - offset));
                int drawX = getX() + PADDING + gutterWidth + (wordWrap ? 0 : -(int) scrollOffsetX);

                ctx.drawInvertedRect(drawX + startX, currentY - LINE_SPACING, drawX + endX, currentY + lineH - LINE_SPACING);
            }

            offset += segLen;
            currentY += lineH;
        }
    }

    /**
     * Finds the segment that contains the cursor column. A column equal to a segment's end belongs
     * to the next segment unless it is the last one, so a cursor at a wrap point shows at the
     * start of the next row. The bar is 1 pixel wide, starts one pixel above the row and is 10
     * pixels tall.
     */
    private void drawCursorForLine(IDrawContext ctx, int i, int y, String lineText, LineInfo info, int lineH, int color) {
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int currentY = y;
        int offset = 0;
        int segmentsCount = wordWrap ? (info.segments != null ? info.segments.size() : 1) : 1;

        for (int s = 0; s < segmentsCount; s++) {
            String segment = (wordWrap && info.segments != null) ? info.segments.get(s) : lineText;
            int segLen = segment.length();
            if (cursorCol >= offset && cursorCol <= offset + segLen) {
                boolean atSegEnd = (cursorCol == offset + segLen);
                boolean isLastSeg = (s == segmentsCount - 1);

                if (!atSegEnd || isLastSeg) {
                    int cx = getTextWidth(segment, 0, cursorCol - offset);
                    int drawX = getX() + PADDING + gutterWidth + (wordWrap ? 0 : -(int) scrollOffsetX) + cx;
                    ctx.fill(drawX, currentY - 1, drawX + 1, currentY + 9, color);
                    return;
                }
            }
            offset += segLen;
            currentY += lineH;
        }
    }

    private SelectionPoint getPosFromCoords(double mouseX, double mouseY) {
        updateLayoutCache();
        int lineH = getLineHeight();
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;

        int relY = (int) (mouseY - (getY() + PADDING) + scrollOffsetY);
        int relX = (int) (mouseX - (getX() + PADDING + gutterWidth));
        if (!wordWrap) relX += scrollOffsetX;

        int currentY = 0;
        int foundLine = -1;

        for (int i = 0; i < lines.size() && i < lineCache.size(); i++) {
            int h = lineCache.get(i).height;
            if (relY >= currentY && relY < currentY + h) {
                foundLine = i;
                relY -= currentY;
                break;
            }
            currentY += h;
        }

        if (foundLine == -1) {
            if (relY < 0) foundLine = 0;
            else foundLine = lines.size() - 1;
        }

        if (foundLine < 0) foundLine = 0;

        String lineText = lines.get(foundLine).toString();
        LineInfo info = lineCache.get(foundLine);
        if (info.markdownImage != null) {
            return new SelectionPoint(foundLine, lineText.length());
        }

        if (wordWrap && info.segments != null) {
            int segIdx = relY / lineH;
            if (segIdx >= info.segments.size()) segIdx = info.segments.size() - 1;
            if (segIdx < 0) segIdx = 0;

            int offset = 0;
            for (int i = 0; i < segIdx; i++) offset += info.segments.get(i).length();

            String segment = info.segments.get(segIdx);
            int colInSeg = getColInLine(segment, relX);
            return new SelectionPoint(foundLine, offset + colInSeg);
        } else {
            return new SelectionPoint(foundLine, getColInLine(lineText, relX));
        }
    }

    /**
     * Starts every character at textColor, overlays syntax spans clamped to the line with later
     * spans overwriting earlier ones, then lets each transformer edit the array in place. Wrapped
     * lines pass segment text and segment-relative columns with the line's index.
     */
    private void drawHighlightedLine(IDrawContext ctx, String line, int x, int y, int lineIndex) {
        int[] colors = new int[line.length()];
        Arrays.fill(colors, textColor);
        if (!"plain".equals(language) && !line.isEmpty() && this.syntaxHighlighter != null) {
            var spans = this.syntaxHighlighter.highlight(line, lineIndex, this.language);
            for (var s : spans) {
                for (int i = Math.max(0, s.start()); i < Math.min(line.length(), s.end()); i++) colors[i] = s.color();
            }
        }
        for (ColorTransformer t : transformers) t.transformColors(line, lineIndex, colors);
        drawColoredSegments(ctx, line, x, y, colors);
    }

    /**
     * Draws runs of equal colour in one call each, advancing x by each run's display width.
     * Example: "ab(" coloured A, A, B draws "ab" in A, then "(" in B. Runs are converted from line
     * column 0, so tabs expand to the right stops.
     */
    private void drawColoredSegments(IDrawContext ctx, String line, int x, int y, int[] colors) {
        int currentX = x;
        if (line.isEmpty()) return;
        int currentRunStart = 0;
        for (int i = 1; i <= line.length(); i++) {
            if (i == line.length() || colors[i] != colors[currentRunStart]) {
                String segment = toDisplayText(line, currentRunStart, i);
                drawMaybeMono(ctx, segment, currentX, y, colors[currentRunStart]);
                currentX += getTextWidth(segment);
                currentRunStart = i;
            }
        }
    }

    private void drawMaybeMono(IDrawContext ctx, String text, int x, int y, int color) {
        // Conversion has no further effect on text that is already in display form, such as the
        // runs from drawColoredSegments.
        text = toDisplayText(text);
        if (monospace && FontRegistry.MONO_FONT != null) {
            ctx.drawStyledText(new StyledText(text, color, FontRegistry.MONO_FONT), x, y, 0, Config.shadow);
        } else {
            ctx.drawText(text, x, y, color, Config.shadow);
        }
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
        for (EditorPlugin p : plugins)
            if (p.mouseScrolled(mouseX, mouseY, verticalAmount)) return true;
        if (ScreenManager.currentScreen.hasShiftDown() && !wordWrap && isMouseOver(mouseX, mouseY)) {
            float scrollDelta = (float) (verticalAmount * getLineHeight() * 3.0);
            targetScrollOffsetX -= scrollDelta;
            clampScroll();
            return true;
        } else if (isMouseOver(mouseX, mouseY)) {
            if (!wordWrap) {
                int barY = getY() + getHeight() - 2;
                if (mouseY >= barY && mouseY <= barY + 2) {
                    float scrollDelta = (float) (verticalAmount * getLineHeight() * 3.0);
                    targetScrollOffsetX -= scrollDelta;
                    clampScroll();
                    return true;
                }
            }
            float scrollDelta = (float) (verticalAmount * getLineHeight() * 3.0);
            targetScrollOffsetY -= scrollDelta;
            Render.ScrollBar.setPendingOffset(String.valueOf(this.hashCode()), targetScrollOffsetY);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            long now = System.currentTimeMillis();
            double dx = mouseX - lastClickX;
            double dy = mouseY - lastClickY;
            double distSq = dx * dx + dy * dy;
            if (now - lastClickTime <= DOUBLE_CLICK_TIME_MS && distSq <= (CLICK_MAX_DIST_PX * CLICK_MAX_DIST_PX)) {
                clickCount++;
            } else {
                clickCount = 1;
            }
            lastClickTime = now;
            lastClickX = mouseX;
            lastClickY = mouseY;
            SelectionPoint p = getPosFromCoords(mouseX, mouseY);
            if (clickCount == 1) {

                setCursor(p.line, p.col);
                doubleClickSelectingWords = false;
                tripleClickSelectingLine = false;
            } else if (clickCount == 2) {

                String lineText = lines.get(p.line).toString();
                int[] bounds = getWordBoundaries(lineText, p.col);
                setSelection(p.line, bounds[0], p.line, bounds[1]);
                doubleClickSelectingWords = true;
                tripleClickSelectingLine = false;
                doubleClickDrag = false;
                doubleClickAnchorCol = p.col;
                doubleClickAnchorLine = p.line;
                doubleClickInitialWordStart = bounds[0];
                doubleClickInitialWordEnd = bounds[1];
            } else {

                setSelection(p.line, 0, p.line, lines.get(p.line).length());
                tripleClickSelectingLine = true;
                doubleClickSelectingWords = false;
                doubleClickDrag = false;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (lineDecoration != null && lineDecoration.mouseClicked(new TextLineDecoration.TextLineDecorationClickContext(mouseX, mouseY, button))) {
            return true;
        }
        if (showSearchNav && getMatchCount() > 0) {
            if (searchPrevButton != null && searchPrevButton.mouseClicked(mouseX, mouseY, button)) return true;
            if (searchNextButton != null && searchNextButton.mouseClicked(mouseX, mouseY, button)) return true;
        }
        for (EditorPlugin p : plugins)
            if (p.mouseClicked(mouseX, mouseY, button)) return true;
        if (!isMouseOver(mouseX, mouseY) && !isMouseOver(mouseX - 5, mouseY)) return false; // or on the vertical scrollbar, right of the widget
        if (!wordWrap) {
            int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
            int contentWidth = Math.max(10, getWidth() - 10 - gutterWidth);
            int totalW = getMaxLinePixelWidth();
            int barY = getY() + getHeight() - 2;
            if (totalW > contentWidth && mouseY >= barY && mouseY <= barY + 2) {
                float ratio = (float) MathHelper.clamp(((mouseX - (getX() + PADDING + gutterWidth)) / Math.max(1, contentWidth)), 0, 1);
                targetScrollOffsetX = ratio * Math.max(0, (totalW - contentWidth));
                this.isInteractingWithScrollbar = true;
                return true;
            }
        }
        int scrollbarX = getX() + getWidth() + 1;
        // This column lies outside the widget, from 1 to 5 pixels past its right edge. The
        // isMouseOver check shifted by 5 lets these clicks get this far.
        if (mouseX >= scrollbarX && mouseX < scrollbarX + 4) {
            if (Render.ScrollBar.handleMousePressed(String.valueOf(this.hashCode()), ScreenManager.currentScreen, (int) mouseX, (int) mouseY, getTotalContentHeight(), scrollOffsetY, getX() + getWidth() + 2, getY(), 2, getHeight())) {
                targetScrollOffsetY = Render.ScrollBar.getPendingOffset(String.valueOf(this.hashCode()));
                this.isInteractingWithScrollbar = true;
                return true;
            }
        }
        onClick(mouseX, mouseY, button);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!wordWrap) {
            int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
            int contentWidth = Math.max(10, getWidth() - 10 - gutterWidth);
            int totalW = getMaxLinePixelWidth();
            int barY = getY() + getHeight() - 2;
            if (totalW > contentWidth && mouseY >= barY && mouseY <= barY + 2 && this.isInteractingWithScrollbar) {
                float ratio = (float) MathHelper.clamp(((mouseX - (getX() + PADDING + gutterWidth)) / Math.max(1, contentWidth)), 0, 1);
                targetScrollOffsetX = ratio * Math.max(0, (totalW - contentWidth));
                return true;
            }
        }
        if (!this.isInteractingWithScrollbar && !Render.ScrollBar.handleMouseDragged(String.valueOf(this.hashCode()), ScreenManager.currentScreen, (int) mouseY, getTotalContentHeight(), getHeight())) {
            if (isFocused() && button == 0 && isMouseOver(mouseX, mouseY)) {
                SelectionPoint p = getPosFromCoords(mouseX, mouseY);

                if (doubleClickSelectingWords) {

                    String currLineText = lines.get(p.line).toString();
                    int[] curBounds = getWordBoundaries(currLineText, p.col);
                    if (p.line == doubleClickAnchorLine) {
                        if (p.col >= doubleClickAnchorCol) {
                            setSelection(doubleClickAnchorLine, doubleClickInitialWordStart, p.line, curBounds[1]);
                        } else {
                            setSelection(p.line, curBounds[0], doubleClickAnchorLine, doubleClickInitialWordEnd);
                        }
                    } else if (p.line > doubleClickAnchorLine) {
                        setSelection(doubleClickAnchorLine, doubleClickInitialWordStart, p.line, curBounds[1]);
                    } else {

                        setSelection(p.line, curBounds[0], doubleClickAnchorLine, doubleClickInitialWordEnd);
                    }
                    doubleClickDrag = true;
                    return true;
                }

                if (tripleClickSelectingLine) {
                    int startLine = Math.min(doubleClickAnchorLine, p.line);
                    int endLine = Math.max(doubleClickAnchorLine, p.line);
                    setSelection(startLine, 0, endLine, lines.get(endLine).length());
                    return true;
                }

                setCursorWithSelection(p.line, p.col);
                return true;
            }
            return false;
        } else {
            targetScrollOffsetY = Render.ScrollBar.getPendingOffset(String.valueOf(this.hashCode()));
            this.isInteractingWithScrollbar = true;
            return true;
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        this.isInteractingWithScrollbar = false;
        Render.ScrollBar.handleMouseReleased();
        doubleClickSelectingWords = false;
        tripleClickSelectingLine = false;
        doubleClickDrag = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (EditorPlugin p : plugins) if (p.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (!isFocused()) return false;
        boolean ctrl = (modifiers & 2) != 0;
        boolean shift = (modifiers & 1) != 0;

        if (ctrl && keyCode == 90 && !readOnly) {
            if (shift) undo.redo();
            else undo.undo();
            return true;
        }

        if (keyCode == 258 && !readOnly) {
            if (hasSelection()) {
                handleIndentSelection(shift);
            } else if (shift) {
                handleSmartBackspace();
            } else {
                insertText(INDENT, true);
            }
            if (onChange != null) onChange.accept(getText());
            for (EditorPlugin p : plugins) p.onTextChanged(getText());
            return true;
        }

        if (handleSelectionKeys(keyCode, ctrl, shift)) return true;

        // Read-only mode permits only navigation and copying. Every editing branch below is
        // unreachable.
        if (readOnly) {

            if (ctrl && keyCode == 67) {
                copySelection();
                return true;
            }
            if (ctrl && keyCode == 65) {
                setSelection(0, 0, lines.size() - 1, lines.getLast().length());
                return true;
            }
            return false;
        }

        if (handleEditingKeys(keyCode, ctrl)) return true;

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (readOnly) return false;
        for (EditorPlugin p : plugins) if (p.charTyped(chr, modifiers)) return true;
        if (isFocused() && !Character.isISOControl(chr) && (hasSelection() || getText().length() < maxLength)) {
            try {
                deleteSelection(true);
                insertText(String.valueOf(chr), true);

                // Typing a closer on a line with at least 4 whitespace characters before it
                // removes one INDENT in front of it, as a separate undo entry. Example: 8 spaces
                // then "}" at column 8 leaves "    }" with the cursor at 5.
                if (chr == '}' || chr == ']' || chr == ')' || chr == '>') {
                    String lineText = lines.get(cursorLine).toString();
                    String beforeCursor = lineText.substring(0, Math.max(0, cursorCol - 1));
                    if (beforeCursor.trim().isEmpty() && beforeCursor.length() >= INDENT.length()) {
                        int toRemove = INDENT.length();
                        if (undo != null) undo.addDeleteAction(cursorLine, cursorCol - toRemove - 1, cursorLine, cursorCol - 1, lineText.substring(cursorCol - toRemove - 1, cursorCol - 1));
                        lines.get(cursorLine).delete(cursorCol - toRemove - 1, cursorCol - 1);
                        cachedWidthForWrap = -1;
                        if (lines.get(cursorLine).length() < longestLineLength) {
                            longestLineLength = 0;
                            for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
                        }
                        setCursor(cursorLine, cursorCol - toRemove);
                        if (bracketService != null) bracketService.markDirty();
                    }
                }
                if (onChange != null) onChange.accept(getText());
                for (EditorPlugin p : plugins) p.onTextChanged(getText());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Works on whole lines from the selection start to the end, skipping the end line when the
     * selection stops at column 0 of it. One replace action records the before and after text of
     * those lines. Unindent removes up to 4 leading spaces and leaves tabs alone. The selection
     * columns then shift by the amount added or removed.
     */
    private void handleIndentSelection(boolean unindent) {
        SelectionPoint start = getOrderedSelectionStart();
        SelectionPoint end = getOrderedSelectionEnd();

        int startLine = start.line;
        int endLine = end.line;

        if (end.col == 0 && endLine > startLine) {
            endLine--;
        }

        StringBuilder compoundText = new StringBuilder();
        for (int i = startLine; i <= endLine; i++) {
            compoundText.append(lines.get(i));
            if (i < endLine) compoundText.append("\n");
        }
        String originalText = compoundText.toString();

        for (int i = startLine; i <= endLine; i++) {
            if (unindent) {
                String line = lines.get(i).toString();
                if (line.startsWith(INDENT)) {
                    lines.get(i).delete(0, INDENT.length());
                } else if (line.startsWith(" ")) {
                    int spacesToRemove = Math.min(INDENT.length(), line.length() - line.replaceAll("^ +", "").length());
                    lines.get(i).delete(0, spacesToRemove);
                }
            } else {
                lines.get(i).insert(0, INDENT);
            }
        }

        StringBuilder newText = new StringBuilder();
        for (int i = startLine; i <= endLine; i++) {
            newText.append(lines.get(i));
            if (i < endLine) newText.append("\n");
        }

        if (undo != null) {
            undo.addReplaceAction(startLine, 0, endLine, lines.get(endLine).length(), originalText, newText.toString());
        }

        if (bracketService != null) bracketService.markDirty();
        cachedWidthForWrap = -1;
        longestLineLength = 0;
        for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();

        int newStartCol = start.col;
        int newEndCol = end.col;
        if (unindent) {
            // Recomputes from the original first line how many spaces were removed there, so the
            // start column moves by exactly that amount.
            String origLine = originalText.split("\n", -1)[0];
            int removed = origLine.startsWith(INDENT) ? INDENT.length() : Math.min(INDENT.length(), origLine.length() - origLine.replaceAll("^ +", "").length());
            newStartCol = Math.max(0, start.col - removed);
        } else {
            newStartCol = start.col + INDENT.length();
        }
        if (end.line == endLine) {
            if (unindent) {
                String[] origLines = originalText.split("\n", -1);
                String origEndLine = origLines[endLine - startLine];
                int removed = origEndLine.startsWith(INDENT) ? INDENT.length() : Math.min(INDENT.length(), origEndLine.length() - origEndLine.replaceAll("^ +", "").length());
                newEndCol = Math.max(0, end.col - removed);
            } else {
                newEndCol = end.col + INDENT.length();
            }
        }
        setSelection(start.line, newStartCol, end.line, newEndCol);
    }

    /**
     * When only whitespace precedes the cursor, up to 4 characters of it are removed. Otherwise
     * one character before the cursor is deleted. Example: "      foo" with the cursor at 6
     * becomes "  foo" with the cursor at 2.
     */
    private void handleSmartBackspace() {
        if (cursorCol == 0) return;
        String line = lines.get(cursorLine).toString();
        String beforeCursor = line.substring(0, cursorCol);
        if (beforeCursor.trim().isEmpty()) {
            int spaces = beforeCursor.length();
            int toRemove = Math.min(INDENT.length(), spaces);
            if (undo != null) {
                undo.addDeleteAction(cursorLine, cursorCol - toRemove, cursorLine, cursorCol, beforeCursor.substring(cursorCol - toRemove));
            }
            lines.get(cursorLine).delete(cursorCol - toRemove, cursorCol);
            cachedWidthForWrap = -1;
            if (lines.get(cursorLine).length() < longestLineLength) {
                longestLineLength = 0;
                for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
            }
            setCursor(cursorLine, cursorCol - toRemove);
            if (bracketService != null) bracketService.markDirty();
        } else {

            if (undo != null) {
                undo.addDeleteAction(cursorLine, cursorCol - 1, cursorLine, cursorCol, beforeCursor.substring(cursorCol - 1));
            }
            lines.get(cursorLine).deleteCharAt(cursorCol - 1);
            cachedWidthForWrap = -1;
            if (lines.get(cursorLine).length() < longestLineLength) {
                longestLineLength = 0;
                for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
            }
            setCursor(cursorLine, cursorCol - 1);
            if (bracketService != null) bracketService.markDirty();
        }
    }

    /**
     * With ctrl: 65 selects all and puts the cursor at the end; 263 and 262 jump by words, moving
     * to the neighbouring line at a line edge; 268 and 269 go to the start and end of the
     * document. Unhandled ctrl keys return false so copy and cut are handled later. Without ctrl,
     * the arrow keys move by one, the vertical moves keep the column clamped, and 266 and 267
     * page.
     */
    private boolean handleSelectionKeys(int keyCode, boolean ctrl, boolean shift) {
        if (ctrl) {
            if (keyCode == 65) {
                selectionStartLine = 0;
                selectionStartCol = 0;
                cursorLine = selectionEndLine = lines.size() - 1;
                cursorCol = selectionEndCol = lines.get(cursorLine).length();
                ensureCursorVisible();
            } else if (keyCode == 263) {
                if (cursorCol > 0) {
                    String lineText = lines.get(cursorLine).toString();
                    int newCol = cursorCol;
                    while (newCol > 0 && Character.isWhitespace(lineText.charAt(newCol - 1))) newCol--;
                    while (newCol > 0 && !Character.isWhitespace(lineText.charAt(newCol - 1))) newCol--;
                    if (shift) setCursorWithSelection(cursorLine, newCol);
                    else setCursor(cursorLine, newCol);
                } else if (cursorLine > 0) {
                    if (shift) setCursorWithSelection(cursorLine - 1, lines.get(cursorLine - 1).length());
                    else setCursor(cursorLine - 1, lines.get(cursorLine - 1).length());
                }
            } else if (keyCode == 262) {
                if (cursorCol < lines.get(cursorLine).length()) {
                    String lineText = lines.get(cursorLine).toString();
                    int newCol = cursorCol;
                    while (newCol < lineText.length() && !Character.isWhitespace(lineText.charAt(newCol))) newCol++;
                    while (newCol < lineText.length() && Character.isWhitespace(lineText.charAt(newCol))) newCol++;
                    if (shift) setCursorWithSelection(cursorLine, newCol);
                    else setCursor(cursorLine, newCol);
                } else if (cursorLine < lines.size() - 1) {
                    if (shift) setCursorWithSelection(cursorLine + 1, 0);
                    else setCursor(cursorLine + 1, 0);
                }
            } else if (keyCode == 268) {
                if (shift) setCursorWithSelection(0, 0);
                else setCursor(0, 0);
            } else if (keyCode == 269) {
                int lastLine = lines.size() - 1;
                int lastCol = lines.get(lastLine).length();
                if (shift) setCursorWithSelection(lastLine, lastCol);
                else setCursor(lastLine, lastCol);
            } else return false;
            return true;
        }
        if (keyCode == 263) {
            if (cursorCol > 0) {
                if (shift) setCursorWithSelection(cursorLine, cursorCol - 1);
                else setCursor(cursorLine, cursorCol - 1);
            } else if (cursorLine > 0) {
                if (shift) setCursorWithSelection(cursorLine - 1, lines.get(cursorLine - 1).length());
                else setCursor(cursorLine - 1, lines.get(cursorLine - 1).length());
            }
        } else if (keyCode == 262) {
            if (cursorCol < lines.get(cursorLine).length()) {
                if (shift) setCursorWithSelection(cursorLine, cursorCol + 1);
                else setCursor(cursorLine, cursorCol + 1);
            } else if (cursorLine < lines.size() - 1) {
                if (shift) setCursorWithSelection(cursorLine + 1, 0);
                else setCursor(cursorLine + 1, 0);
            }
        } else if (keyCode == 265) {
            if (cursorLine > 0) {
                if (shift) setCursorWithSelection(cursorLine - 1, Math.min(cursorCol, lines.get(cursorLine - 1).length()));
                else setCursor(cursorLine - 1, Math.min(cursorCol, lines.get(cursorLine - 1).length()));
            }
        } else if (keyCode == 264) {
            if (cursorLine < lines.size() - 1) {
                if (shift) setCursorWithSelection(cursorLine + 1, Math.min(cursorCol, lines.get(cursorLine + 1).length()));
                else setCursor(cursorLine + 1, Math.min(cursorCol, lines.get(cursorLine + 1).length()));
            }
        } else if (keyCode == 268) {
            String lineText = lines.get(cursorLine).toString();
            // Leading whitespace is counted by stripping it. A line of only whitespace counts its
            // full length. Example: "    abc" gives 4, so from column 4 the cursor goes to 0, and
            // from any other column it goes to 4.
            int firstNonWhitespace = lineText.length() - lineText.replaceAll("^\\s+", "").length();
            int targetCol = (cursorCol == firstNonWhitespace) ? 0 : firstNonWhitespace;
            if (shift) setCursorWithSelection(cursorLine, targetCol);
            else setCursor(cursorLine, targetCol);
        } else if (keyCode == 269) {
            if (shift) setCursorWithSelection(cursorLine, lines.get(cursorLine).length());
            else setCursor(cursorLine, lines.get(cursorLine).length());
        } else if (keyCode == 266) {
            int lineH = getLineHeight();
            int contentHeight = getHeight() - (PADDING * 2);
            // The page size counts logical lines, not wrapped rows. Example: height 100 leaves 90
            // pixels, so the page is 8 lines.
            int pageAmount = Math.max(1, contentHeight / lineH);
            int newLine = Math.max(0, cursorLine - pageAmount);
            if (shift) setCursorWithSelection(newLine, cursorCol);
            else setCursor(newLine, cursorCol);
        } else if (keyCode == 267) {
            int lineH = getLineHeight();
            int contentHeight = getHeight() - (PADDING * 2);
            int pageAmount = Math.max(1, contentHeight / lineH);
            int newLine = Math.min(lines.size() - 1, cursorLine + pageAmount);
            if (shift) setCursorWithSelection(newLine, cursorCol);
            else setCursor(newLine, cursorCol);
        } else return false;
        return true;
    }

    /**
     * With a selection, 259 and 261 delete it, and ctrl with 67 copies it or with 88 cuts it.
     * Otherwise: 257 splits the line with auto-indent; 259 deletes backward, by word with ctrl;
     * 261 deletes forward, by word with ctrl; ctrl with 86 pastes. Each handled branch except the
     * blank-line join notifies once at the end.
     */
    private boolean handleEditingKeys(int keyCode, boolean ctrl) {
        if (hasSelection()) {
            if (keyCode == 259 || keyCode == 261) {
                deleteSelection(true);
                if (onChange != null) onChange.accept(getText());
                for (EditorPlugin p : plugins) p.onTextChanged(getText());
                return true;
            }
            if (ctrl && keyCode == 67) {
                copySelection();
                return true;
            }
            if (ctrl && keyCode == 88) {
                copySelection();
                deleteSelection(true);
                if (onChange != null) onChange.accept(getText());
                for (EditorPlugin p : plugins) p.onTextChanged(getText());
                return true;
            }
        }
        if (keyCode == 257) {
            deleteSelection(true);
            // The indent is copied from the current line, and the opener check looks at the whole
            // trimmed line, including text after the cursor. The indent insertions pass undoable
            // false, so only the line break is recorded.
            String prevLineIndent = getLineIndent(cursorLine);
            String lineText = lines.get(cursorLine).toString();
            boolean endsWithOpenBrace = lineText.trim().endsWith("{") || lineText.trim().endsWith("[") || lineText.trim().endsWith("(") || lineText.trim().endsWith("<");

            insertText("\n", true);

            if (!prevLineIndent.isEmpty()) insertText(prevLineIndent, false);

            if (endsWithOpenBrace) insertText(INDENT, false);
        } else if (keyCode == 259) {
            if (ctrl) {

                if (cursorCol > 0) {
                    String lineText = lines.get(cursorLine).toString();
                    int newCol = cursorCol;
                    while (newCol > 0 && Character.isWhitespace(lineText.charAt(newCol - 1))) newCol--;
                    while (newCol > 0 && !Character.isWhitespace(lineText.charAt(newCol - 1))) newCol--;
                    if (newCol < cursorCol) {
                        String deleted = lineText.substring(newCol, cursorCol);
                        if (undo != null) undo.addDeleteAction(cursorLine, newCol, cursorLine, cursorCol, deleted);
                        lines.get(cursorLine).delete(newCol, cursorCol);
                        cachedWidthForWrap = -1;
                        if (lines.get(cursorLine).length() < longestLineLength) {
                            longestLineLength = 0;
                            for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
                        }
                        setCursor(cursorLine, newCol);
                        if (bracketService != null) {
                            bracketService.markDirty();
                        }
                    }
                } else if (cursorLine > 0) {
                    if (undo != null)
                        undo.addDeleteAction(cursorLine - 1, lines.get(cursorLine - 1).length(), cursorLine, 0, "\n");
                    int prevLineLen = lines.get(cursorLine - 1).length();
                    lines.get(cursorLine - 1).append(lines.get(cursorLine));
                    lines.remove(cursorLine);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine - 1).length();
                    if (mergedLen > longestLineLength) longestLineLength = mergedLen;
                    setCursor(cursorLine - 1, prevLineLen);
                    if (bracketService != null) {
                        bracketService.markDirty();
                    }
                }
            } else {

                String lineText = lines.get(cursorLine).toString();
                int expectedCols = getExpectedIndentColumnsForLine(cursorLine);
                // On a whitespace-only line with the cursor at or before the expected indent, the
                // line is joined to the previous one, and its whitespace is appended there.
                // Example: at bracket depth 2 the expected indent is 8, so the cursor at column 8
                // joins.
                if (lineText.trim().isEmpty() && cursorCol <= expectedCols && cursorLine > 0) {
                    if (undo != null)
                        undo.addDeleteAction(cursorLine - 1, lines.get(cursorLine - 1).length(), cursorLine, 0, "\n");
                    int prevLen = lines.get(cursorLine - 1).length();
                    lines.get(cursorLine - 1).append(lines.get(cursorLine));
                    lines.remove(cursorLine);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine - 1).length();
                    if (mergedLen > longestLineLength) longestLineLength = mergedLen;
                    setCursor(cursorLine - 1, prevLen);
                    if (bracketService != null) {
                        bracketService.markDirty();
                    }
                    if (onChange != null) onChange.accept(getText());
                    for (EditorPlugin p : plugins) p.onTextChanged(getText());
                    return true;
                }

                String beforeCursor = cursorCol > 0 ? lineText.substring(0, cursorCol) : "";
                // With 4 or more whitespace characters before the cursor, one INDENT width is
                // removed at once.
                if (cursorCol > 0 && beforeCursor.trim().isEmpty() && beforeCursor.length() >= INDENT.length()) {

                    int toRemove = INDENT.length();
                    if (undo != null) {
                        undo.addDeleteAction(cursorLine, cursorCol - toRemove, cursorLine, cursorCol, beforeCursor.substring(cursorCol - toRemove));
                    }
                    lines.get(cursorLine).delete(cursorCol - toRemove, cursorCol);
                    cachedWidthForWrap = -1;
                    if (lines.get(cursorLine).length() < longestLineLength) {
                        longestLineLength = 0;

                        for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
                    }
                    setCursor(cursorLine, cursorCol - toRemove);
                    if (bracketService != null) {
                        bracketService.markDirty();
                    }
                } else if (cursorCol > 0) {

                    String deleted = lines.get(cursorLine).substring(cursorCol - 1, cursorCol);
                    if (undo != null) undo.addDeleteAction(cursorLine, cursorCol - 1, cursorLine, cursorCol, deleted);
                    lines.get(cursorLine).deleteCharAt(cursorCol - 1);
                    cachedWidthForWrap = -1;
                    if (lines.get(cursorLine).length() < longestLineLength) {
                        longestLineLength = 0;
                        for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
                    }
                    setCursor(cursorLine, cursorCol - 1);
                    if (bracketService != null) {
                        bracketService.markDirty();
                    }
                } else if (cursorLine > 0) {
                    if (undo != null)
                        undo.addDeleteAction(cursorLine - 1, lines.get(cursorLine - 1).length(), cursorLine, 0, "\n");
                    int prevLineLen = lines.get(cursorLine - 1).length();
                    lines.get(cursorLine - 1).append(lines.get(cursorLine));
                    lines.remove(cursorLine);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine - 1).length();
                    if (mergedLen > longestLineLength) longestLineLength = mergedLen;
                    setCursor(cursorLine - 1, prevLineLen);
                    if (bracketService != null) {
                        bracketService.markDirty();
                    }
                }
            }
        } else if (keyCode == 261) {
            // A word delete skips the word, then the whitespace after it. At the end of a line,
            // the next line is joined instead.
            if (ctrl) {
                if (cursorCol < lines.get(cursorLine).length()) {
                    String lineText = lines.get(cursorLine).toString();
                    int newCol = cursorCol;
                    while (newCol < lineText.length() && !Character.isWhitespace(lineText.charAt(newCol))) newCol++;
                    while (newCol < lineText.length() && Character.isWhitespace(lineText.charAt(newCol))) newCol++;
                    if (newCol > cursorCol) {
                        String deleted = lineText.substring(cursorCol, newCol);
                        if (undo != null) undo.addDeleteAction(cursorLine, cursorCol, cursorLine, newCol, deleted);
                        lines.get(cursorLine).delete(cursorCol, newCol);
                        cachedWidthForWrap = -1;
                        if (lines.get(cursorLine).length() < longestLineLength) {
                            longestLineLength = 0;
                            for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
                        }
                        setCursor(cursorLine, cursorCol);
                        if (bracketService != null) {
                            bracketService.markDirty();
                        }
                    }
                } else if (cursorLine < lines.size() - 1) {
                    if (undo != null) undo.addDeleteAction(cursorLine, cursorCol, cursorLine + 1, 0, "\n");
                    lines.get(cursorLine).append(lines.get(cursorLine + 1));
                    lines.remove(cursorLine + 1);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine).length();
                    if (mergedLen > longestLineLength) longestLineLength = mergedLen;
                    setCursor(cursorLine, cursorCol);
                    if (bracketService != null) {
                        bracketService.markDirty();
                    }
                }
            } else {
                if (cursorCol < lines.get(cursorLine).length()) {
                    String deleted = lines.get(cursorLine).substring(cursorCol, cursorCol + 1);
                    if (undo != null)
                        undo.addDeleteAction(cursorLine, cursorCol, cursorLine, cursorCol + 1, deleted);
                    lines.get(cursorLine).deleteCharAt(cursorCol);
                    cachedWidthForWrap = -1;
                    if (lines.get(cursorLine).length() < longestLineLength) {
                        longestLineLength = 0;

                        for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
                    }
                    setCursor(cursorLine, cursorCol);
                    if (bracketService != null) {
                        bracketService.markDirty();
                    }
                } else if (cursorLine < lines.size() - 1) {
                    if (undo != null) undo.addDeleteAction(cursorLine, cursorCol, cursorLine + 1, 0, "\n");
                    lines.get(cursorLine).append(lines.get(cursorLine + 1));
                    lines.remove(cursorLine + 1);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine).length();
                    if (mergedLen > longestLineLength) longestLineLength = mergedLen;
                    setCursor(cursorLine, cursorCol);
                    if (bracketService != null) {
                        bracketService.markDirty();
                    }
                }
            }
        } else if (ctrl && keyCode == 86) {
            paste();
        } else return false;
        if (onChange != null) onChange.accept(getText());
        for (EditorPlugin p : plugins) p.onTextChanged(getText());
        return true;
    }

    /**
     * Returns the exact leading whitespace characters, tabs included, so a new line copies the
     * same characters.
     */
    private String getLineIndent(int line) {
        if (line < 0 || line >= lines.size()) return "";
        String lineText = lines.get(line).toString();
        int i = 0;
        while (i < lineText.length() && Character.isWhitespace(lineText.charAt(i))) i++;
        return lineText.substring(0, i);
    }

    /**
     * Bracket depth times the INDENT width, one level less when the first non-whitespace character
     * is a closer. Example: depth 2 with "    }" gives 1 level, which is 4 columns.
     */
    private int getExpectedIndentColumnsForLine(int line) {
        if (line < 0 || line >= lines.size()) return 0;
        if (bracketService != null) bracketService.ensureBuilt(getLinesSnapshot());
        int base = bracketService != null ? bracketService.baseDepthForLine(line) : 0;
        String text = lines.get(line).toString();
        int i = 0;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
        if (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == ')' || ch == ']' || ch == '}' || ch == '>') {
                base = Math.max(0, base - 1);
            }
        }
        return base * INDENT.length();
    }

    /**
     * Moves the targets only as far as needed. Example: with content height 90, a cursor row at Y
     * 110 and the target at 0, the target becomes 110 + 11 - 90 = 31. Under wrap the cursor's row
     * within its line is added. Horizontally, the cursor's X is kept within the content width.
     */
    private void ensureCursorVisible() {
        if (!autoScrollEnabled) return;
        updateLayoutCache();
        int lineH = getLineHeight();
        int contentHeight = getHeight() - (PADDING * 2);
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int contentWidth = getWidth() - 10 - gutterWidth;
        int cursorY = 0;
        for (int i = 0; i < cursorLine; i++) cursorY += lineCache.get(i).height;
        if (wordWrap && lineCache.size() > cursorLine) {
            List<String> segs = lineCache.get(cursorLine).segments;
            if (segs != null) {
                int offset = 0;
                for (String seg : segs) {
                    if (cursorCol <= offset + seg.length()) break;
                    cursorY += lineH;
                    offset += seg.length();
                }
            }
        }
        if (cursorY < targetScrollOffsetY) targetScrollOffsetY = cursorY;
        if (cursorY + lineH > targetScrollOffsetY + contentHeight)
            targetScrollOffsetY = cursorY + lineH - contentHeight;
        float maxScrollY = Math.max(0, totalWrappedHeight - contentHeight);
        targetScrollOffsetY = (float) MathHelper.clamp(targetScrollOffsetY, 0, maxScrollY);
        if (!wordWrap) {
            int cx = getTextWidth(lines.get(cursorLine).toString(), 0, cursorCol);
            if (cx < targetScrollOffsetX) targetScrollOffsetX = cx;
            if (cx > targetScrollOffsetX + contentWidth) targetScrollOffsetX = cx - contentWidth;
        }
    }

    /**
     * Binary search over columns, which works because prefix widths grow with the column. It keeps
     * the closest boundary. Example: widths 0, 6, 12 and 18 with relX 10 give column 2, because 12
     * is nearer than 6, so clicks past a glyph's middle land after it.
     */
    private int getColInLine(String text, int relX) {
        int low = 0;
        int high = text.length();
        int bestCol = 0;
        int minDiff = Integer.MAX_VALUE;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int w = getTextWidth(text, 0, mid);
            int diff = Math.abs(w - relX);
            if (diff < minDiff) {
                minDiff = diff;
                bestCol = mid;
            }
            if (w < relX) low = mid + 1;
            else if (w > relX) high = mid - 1;
            else return mid;
        }
        return bestCol;
    }

    /**
     * Clamps the line first, then the column against that line's length. The selection collapses
     * onto the cursor, the view follows, and plugins are told the cursor moved.
     */
    public void setCursor(int line, int col) {
        cursorLine = Math.max(0, Math.min(lines.size() - 1, line));
        cursorCol = Math.max(0, Math.min(lines.get(cursorLine).length(), col));
        selectionStartLine = selectionEndLine = cursorLine;
        selectionStartCol = selectionEndCol = cursorCol;
        ensureCursorVisible();
        for (EditorPlugin p : plugins) p.onCursorMoved(cursorLine, cursorCol);
    }

    /**
     * Keeps the anchor and moves only the selection end along with the cursor.
     */
    private void setCursorWithSelection(int line, int col) {
        cursorLine = Math.max(0, Math.min(lines.size() - 1, line));
        cursorCol = Math.max(0, Math.min(lines.get(cursorLine).length(), col));
        selectionEndLine = cursorLine;
        selectionEndCol = cursorCol;
        ensureCursorVisible();
        for (EditorPlugin p : plugins) p.onCursorMoved(cursorLine, cursorCol);
    }

    /**
     * Same placement rules as drawing: no horizontal scroll under wrap, and the position comes
     * from the segment that holds the column.
     */
    public int getCursorScreenX() {
        updateLayoutCache();
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int startX = getX() + PADDING + gutterWidth - (int) scrollOffsetX;
        if (wordWrap) startX = getX() + PADDING + gutterWidth;

        String lineText = getCurrentLineText();
        LineInfo info = lineCache.get(cursorLine);
        if (wordWrap && info.segments != null) {
            int offset = 0;
            for (String seg : info.segments) {
                if (cursorCol <= offset + seg.length()) {
                    int segRelCol = cursorCol - offset;
                    return startX + getTextWidth(seg, 0, segRelCol);
                }
                offset += seg.length();
            }
            return startX;
        } else {
            return startX + getTextWidth(lineText, 0, cursorCol);
        }
    }

    private void drawLineDecoration(IDrawContext ctx, String text, int lineIndex, int drawX, int drawY, int lineHeight, int mouseX, int mouseY) {
        if (lineDecoration == null) return;
        lineDecoration.draw(new TextLineDecoration.TextLineDecorationContext(
                ctx,
                text,
                lineIndex,
                drawX,
                drawY,
                lineHeight,
                scrollOffsetX,
                scrollOffsetY,
                monospace,
                monospace && FontRegistry.MONO_FONT != null ? getMonoCharWidth() : -1,
                mouseX,
                mouseY
        ));
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getLineHeight() {
        return 11;
    }

    public int getGutterWidthValue() {
        return showLineNumbers ? calculateGutterWidth() : 0;
    }

    public int getContentStartX() {
        return getX() + PADDING + getGutterWidthValue();
    }

    public int getContentEndX() {
        return getX() + getWidth() - PADDING;
    }

    public int getVisibleContentTop() {
        return getY() + PADDING;
    }

    public int getVisibleContentBottom() {
        return getY() + getHeight() - PADDING;
    }

    /**
     * Includes the LINE_SPACING offset used by drawContent, so the result is the top of the drawn
     * text for that line. The line index is clamped.
     */
    public int getLineScreenY(int line) {
        updateLayoutCache();
        int safeLine = Math.max(0, Math.min(lines.size() - 1, line));
        int y = getY() + PADDING - (int) scrollOffsetY + LINE_SPACING;
        for (int i = 0; i < safeLine; i++) y += lineCache.get(i).height;
        return y;
    }

    /**
     * Both line and column are clamped first. Under wrap, the first segment whose end reaches the
     * column supplies the offset.
     */
    public int getColumnScreenX(int line, int col) {
        updateLayoutCache();
        int safeLine = Math.max(0, Math.min(lines.size() - 1, line));
        int safeCol = Math.max(0, Math.min(lines.get(safeLine).length(), col));
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int startX = getX() + PADDING + gutterWidth - (int) scrollOffsetX;
        if (wordWrap) startX = getX() + PADDING + gutterWidth;
        if (wordWrap && lineCache.get(safeLine).segments != null) {
            int offset = 0;
            for (String seg : lineCache.get(safeLine).segments) {
                if (safeCol <= offset + seg.length()) {
                    return startX + getTextWidth(seg, 0, safeCol - offset);
                }
                offset += seg.length();
            }
            return startX;
        }
        return startX + getTextWidth(lines.get(safeLine).toString(), 0, safeCol);
    }

    /**
     * Clamps both the targets and the drawn offsets to [0, max]. Under wrap, horizontal scroll is
     * forced to 0.
     */
    private void clampScroll() {
        int contentHeight = getHeight() - (PADDING * 2);
        int maxH = Math.max(0, getTotalContentHeight() - contentHeight);
        targetScrollOffsetY = (float) MathHelper.clamp(targetScrollOffsetY, 0, maxH);
        scrollOffsetY = (float) MathHelper.clamp(scrollOffsetY, 0, maxH);
        if (wordWrap) {
            targetScrollOffsetX = 0;
            scrollOffsetX = 0;
        } else {
            float maxX = getMaxScrollOffsetX();
            targetScrollOffsetX = (float) MathHelper.clamp(targetScrollOffsetX, 0, maxX);
            scrollOffsetX = (float) MathHelper.clamp(scrollOffsetX, 0, maxX);
        }
    }

    private void copySelection() {
        String t = getSelectionText();
        // An empty selection leaves the clipboard unchanged.
        if (!t.isEmpty()) FileUtils.setClipboard(t);
    }

    /**
     * In preview mode the selection is removed first, and the upload helper may take over the
     * paste. Otherwise clipboard text replaces the selection. A null clipboard becomes "" in
     * normalizeLineSeparators, so nothing is inserted.
     */
    private void paste() {
        if (markdownImagePreview && hasSelection()) {
            deleteSelection(true);
        }
        if (markdownImagePreview && MarkdownImageUploadSupport.pasteUploadAndInsert(this, markdownImageUploadProjectId, markdownImageUploadCategory)) {
            return;
        }
        String clipboard = FileUtils.getClipboard();
        if (hasSelection()) {
            deleteSelection(true);
        }
        insertText(clipboard, true);
    }

    /**
     * Entry points for plugins. They do not fire onChange, so callers use notifyTextChanged when
     * needed.
     */
    public void performInsert(String text, boolean undoable) {
        insertText(text, undoable);
    }

    public void performDelete(int startLine, int startCol, int endLine, int endCol, boolean undoable) {
        // The range is stored without clamping before deletion.
        setSelection(startLine, startCol, endLine, endCol);
        deleteSelection(undoable);
    }

    public int getLineLength(int line) {
        if (line < 0 || line >= lines.size()) return 0;
        return lines.get(line).length();
    }

    public int getCursorLine() {
        return cursorLine;
    }

    public int getCursorCol() {
        return cursorCol;
    }

    public String getCurrentLineText() {
        if (cursorLine < 0 || cursorLine >= lines.size()) return "";
        return lines.get(cursorLine).toString();
    }

    /**
     * Collects letters, digits and underscores directly before the cursor. Example: "foo.bar_1"
     * with the cursor at the end gives "bar_1".
     */
    public String getWordBeforeCursor() {
        String lineText = getCurrentLineText();
        int idx = Math.min(cursorCol, lineText.length());
        int start = idx;
        while (start > 0) {
            char c = lineText.charAt(start - 1);
            if (!Character.isLetterOrDigit(c) && c != '_') break;
            start--;
        }
        return lineText.substring(start, idx);
    }

    /**
     * Wraps a 200 by 100 widget at the origin. Placeholder and maxLength are written straight to
     * the fields, and the other options go through the setters.
     */
    public static class Builder extends AnimatedWidget.Builder<TextAreaWidget, TextAreaWidget.Builder> {
        public Builder() {
            super(new TextAreaWidget(0, 0, 200, 100));
        }

        public TextAreaWidget.Builder text(String t) {
            widget.setText(t);
            return this;
        }

        public TextAreaWidget.Builder placeholder(String p) {
            widget.placeholder = p;
            return this;
        }

        public TextAreaWidget.Builder maxLength(int len) {
            widget.maxLength = len;
            return this;
        }

        public TextAreaWidget.Builder onChange(Consumer<String> r) {
            widget.onChange = r;
            return this;
        }

        public TextAreaWidget.Builder readOnly(boolean ro) {
            widget.setReadOnly(ro);
            return this;
        }

        public TextAreaWidget.Builder wordWrap(boolean ww) {
            widget.setWordWrap(ww);
            return this;
        }

        public TextAreaWidget.Builder showLineNumbers(boolean show) {
            widget.setShowLineNumbers(show);
            return this;
        }

        public TextAreaWidget.Builder markdownImagePreview(boolean preview) {
            widget.setMarkdownImagePreview(preview);
            return this;
        }

        public TextAreaWidget.Builder markdownImageUploadTarget(String projectId, String category) {
            widget.setMarkdownImageUploadTarget(projectId, category);
            return this;
        }

        @Override
        protected TextAreaWidget.Builder self() {
            return this;
        }
    }

    /**
     * Returns the top of the cursor's row without the LINE_SPACING offset that getLineScreenY
     * adds.
     */
    public int getCursorScreenY() {
        updateLayoutCache();
        int currentY = getY() + PADDING - (int) scrollOffsetY;
        int lineH = getLineHeight();
        for (int i = 0; i < cursorLine; i++) currentY += lineCache.get(i).height;
        if (wordWrap && lineCache.get(cursorLine).segments != null) {
            int offset = 0;
            for (String seg : lineCache.get(cursorLine).segments) {
                if (cursorCol <= offset + seg.length()) break;
                currentY += lineH;
                offset += seg.length();
            }
        }
        return currentY;
    }

    /**
     * Clamps both ends and swaps them if reversed, so (3,5) to (1,2) becomes (1,2) to (3,5). One
     * replace action is recorded for undo, the delete and insert record nothing, and listeners are
     * notified once.
     */
    public void replaceRange(int startLine, int startCol, int endLine, int endCol, String text) {
        int safeStartLine = Math.max(0, Math.min(lines.size() - 1, startLine));
        int safeEndLine = Math.max(0, Math.min(lines.size() - 1, endLine));
        int safeStartCol = Math.max(0, Math.min(lines.get(safeStartLine).length(), startCol));
        int safeEndCol = Math.max(0, Math.min(lines.get(safeEndLine).length(), endCol));
        if (safeStartLine > safeEndLine || (safeStartLine == safeEndLine && safeStartCol > safeEndCol)) {
            int line = safeStartLine;
            int col = safeStartCol;
            safeStartLine = safeEndLine;
            safeStartCol = safeEndCol;
            safeEndLine = line;
            safeEndCol = col;
        }
        setSelection(safeStartLine, safeStartCol, safeEndLine, safeEndCol);
        String oldText = getSelectionText();
        String replacement = normalizeLineSeparators(text);
        if (undo != null) {
            undo.addReplaceAction(safeStartLine, safeStartCol, safeEndLine, safeEndCol, oldText, replacement);
        }
        deleteSelection(false);
        insertText(replacement, false);
        notifyTextChanged();
    }

    public void notifyTextChanged() {
        String text = getText();
        if (onChange != null) onChange.accept(text);
        for (EditorPlugin p : plugins) p.onTextChanged(text);
    }

    /**
     * Normalizes breaks and truncates to the room left under maxLength. The tail after the cursor
     * moves to the end of the last inserted piece. Example: "abXYZ" with the cursor at 2 and the
     * input "1\n2" becomes "ab1" and "2XYZ", with the cursor at column 1 of the second line. Any
     * selection is left for callers to delete first.
     */
    private void insertText(String text, boolean undoable) {
        text = normalizeLineSeparators(text);
        text = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - getText().length())));
        if (text == null || text.isEmpty()) return;
        if (undoable && undo != null) undo.addInsertAction(cursorLine, cursorCol, text);
        StringBuilder line = lines.get(cursorLine);
        String suffix = line.substring(cursorCol);
        line.delete(cursorCol, line.length());
        String[] parts = text.split("\n", -1);
        line.append(parts[0]);
        for (int i = 1; i < parts.length; i++) lines.add(cursorLine + i, new StringBuilder(parts[i]));
        int endLine = cursorLine + parts.length - 1;
        lines.get(endLine).append(suffix);
        cachedWidthForWrap = -1;
        // A line break shifts many lines, so the longest length is rescanned. Otherwise only the
        // edited line can have grown.
        if (text.indexOf('\n') >= 0) {
            longestLineLength = 0;
            for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
        } else {
            int updatedLen = lines.get(endLine).length();
            if (updatedLen > longestLineLength) longestLineLength = updatedLen;
        }
        setCursor(endLine, parts.length == 1 ? cursorCol + parts[0].length() : parts[parts.length - 1].length());
    }

    /**
     * Keeps the head of the start line, appends the tail of the end line, and removes the lines in
     * between. Example: "abcd", "ef", "ghi" with (0,2) to (2,1) becomes "abhi". The cursor lands
     * at the start. The longest length rises if the merged line is longer, and is rescanned
     * otherwise.
     */
    private void deleteSelection(boolean undoable) {
        if (!hasSelection()) return;
        SelectionPoint start = getOrderedSelectionStart();
        SelectionPoint end = getOrderedSelectionEnd();
        if (undoable && undo != null) undo.addDeleteAction(start.line, start.col, end.line, end.col, getSelectionText());
        if (start.line == end.line) {
            lines.get(start.line).delete(start.col, end.col);
        } else {
            lines.get(start.line).delete(start.col, lines.get(start.line).length());
            lines.get(start.line).append(lines.get(end.line).substring(end.col));
            lines.subList(start.line + 1, end.line + 1).clear();
        }
        cachedWidthForWrap = -1;
        int mergedLen = lines.get(start.line).length();
        if (mergedLen > longestLineLength) longestLineLength = mergedLen;
        else {
            longestLineLength = 0;
            for (StringBuilder sb : lines) if (sb.length() > longestLineLength) longestLineLength = sb.length();
        }
        setCursor(start.line, start.col);
    }

    /**
     * Lines are joined with "\n", so the result matches the same range of getText.
     */
    private String getSelectionText() {
        if (!hasSelection()) return "";
        SelectionPoint start = getOrderedSelectionStart();
        SelectionPoint end = getOrderedSelectionEnd();
        StringBuilder sb = new StringBuilder();
        for (int i = start.line; i <= end.line; i++) {
            String l = lines.get(i).toString();
            int s = (i == start.line ? start.col : 0);
            int e = (i == end.line ? end.col : l.length());
            if (s < e) sb.append(l, s, e);
            if (i < end.line) sb.append("\n");
        }
        return sb.toString();
    }

    private boolean hasSelection() {
        return selectionStartLine != selectionEndLine || selectionStartCol != selectionEndCol;
    }

    /**
     * Orders by line first, then by column within the same line, so anchor and end may be in
     * either order.
     */
    private SelectionPoint getOrderedSelectionStart() {
        if (selectionStartLine < selectionEndLine) return new SelectionPoint(selectionStartLine, selectionStartCol);
        else if (selectionStartLine > selectionEndLine) return new SelectionPoint(selectionEndLine, selectionEndCol);
        else return new SelectionPoint(selectionStartLine, Math.min(selectionStartCol, selectionEndCol));
    }

    private SelectionPoint getOrderedSelectionEnd() {
        if (selectionStartLine < selectionEndLine) return new SelectionPoint(selectionEndLine, selectionEndCol);
        else if (selectionStartLine > selectionEndLine) return new SelectionPoint(selectionStartLine, selectionStartCol);
        else return new SelectionPoint(selectionStartLine, Math.max(selectionStartCol, selectionEndCol));
    }

    private record SelectionPoint(int line, int col) {
    }

    private boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * Inside a line, the character left of col is classified, so a click just after a word selects
     * that word. Expansion continues while the class matches, so runs of spaces or punctuation
     * select as one. Example: "foo bar" at column 5 gives [4, 7], and at column 3 gives [0, 3].
     */
    private int[] getWordBoundaries(String lineText, int col) {
        int len = lineText.length();
        if (len == 0) return new int[]{0, 0};
        int idx = col;
        if (idx >= len) idx = len - 1;
        if (idx < 0) idx = 0;
        if (col > 0 && col < len) idx = col - 1;
        boolean wordClass = isWordChar(lineText.charAt(idx));
        int start = idx;
        while (start > 0 && (isWordChar(lineText.charAt(start - 1)) == wordClass)) start--;
        int end = idx + 1;
        while (end < len && (isWordChar(lineText.charAt(end)) == wordClass)) end++;
        return new int[]{start, end};
    }

    public List<String> getLinesSnapshot() {
        // Returns a list of new String copies, so plugins cannot change the buffers through it.
        return lines.stream().map(StringBuilder::toString).toList();
    }

    /**
     * No clamping and no onCursorMoved. The cursor is placed at the end point and the view follows
     * it.
     */
    public void setSelection(int sl, int sc, int el, int ec) {
        selectionStartLine = sl;
        selectionStartCol = sc;
        selectionEndLine = el;
        selectionEndCol = ec;
        cursorLine = el;
        cursorCol = ec;
        ensureCursorVisible();
    }

    /**
     * A new instance is made on each layout rebuild. image, width and height are filled in by
     * applyMarkdownImageInfo.
     */
    private static class MarkdownImage {
        private final String alt;
        private final String url;
        private final boolean video;
        private BufferedImage image;
        private int width;
        private int height;

        private MarkdownImage(String alt, String url) {
            this.alt = alt;
            this.url = url;
            this.video = isVideoUrl(url);
        }
    }

    /**
     * Strips any query string, then checks a few file extensions or a "/video/" path part,
     * case-insensitively. Example: "clip.MP4?x=1" counts as video.
     */
    private static boolean isVideoUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        int queryIndex = lower.indexOf('?');
        if (queryIndex >= 0) lower = lower.substring(0, queryIndex);
        return lower.endsWith(".mp4")
                || lower.endsWith(".webm")
                || lower.endsWith(".mov")
                || lower.endsWith(".m4v")
                || lower.contains("/video/");
    }

    public boolean hasActiveSelection() {
        return hasSelection();
    }

    public record SelectionRange(int startLine, int startCol, int endLine, int endCol) {
    }

    /**
     * Ordered endpoints, or null when nothing is selected.
     */
    public SelectionRange getSelectionRange() {
        if (!hasSelection()) return null;
        SelectionPoint start = getOrderedSelectionStart();
        SelectionPoint end = getOrderedSelectionEnd();
        return new SelectionRange(start.line, start.col, end.line, end.col);
    }

    public record SelectionStats(int lines, int chars, int words) {
    }

    /**
     * Each crossed line break counts as one character, and words are runs of non-whitespace. Word
     * state resets at each line end, so a break always separates words. Example: selecting "ab c"
     * plus "d" on the next line gives 2 lines, 6 characters and 3 words.
     */
    public SelectionStats getSelectionStats() {
        SelectionRange r = getSelectionRange();
        if (r == null) return null;
        int sl = Math.max(0, Math.min(this.lines.size() - 1, r.startLine));
        int el = Math.max(0, Math.min(this.lines.size() - 1, r.endLine));
        int startCol = Math.max(0, r.startCol);
        int endCol = Math.max(0, r.endCol);
        if (sl > el) return null;

        int selectedLines = (el - sl + 1);

        int chars = 0;
        if (sl == el) {
            int len = this.lines.get(sl).length();
            int s = Math.min(startCol, len);
            int e = Math.min(endCol, len);
            chars = Math.max(0, e - s);
        } else {

            int firstLen = this.lines.get(sl).length();
            int s0 = Math.min(startCol, firstLen);
            chars += Math.max(0, firstLen - s0);
            chars += 1;

            for (int i = sl + 1; i < el; i++) {
                chars += this.lines.get(i).length();
                chars += 1;
            }

            int lastLen = this.lines.get(el).length();
            int eL = Math.min(endCol, lastLen);
            chars += Math.max(0, eL);
        }

        int words = 0;
        boolean inWord = false;
        for (int lineIndex = sl; lineIndex <= el; lineIndex++) {
            StringBuilder line = this.lines.get(lineIndex);
            int len = line.length();
            int from = 0;
            int to = len;
            if (lineIndex == sl) from = Math.min(startCol, len);
            if (lineIndex == el) to = Math.min(endCol, len);
            for (int i = from; i < to; i++) {
                char c = line.charAt(i);
                boolean ws = Character.isWhitespace(c);
                if (ws) {
                    inWord = false;
                } else {
                    if (!inWord) {
                        inWord = true;
                        words++;
                    }
                }
            }

            inWord = false;
        }

        return new SelectionStats(selectedLines, chars, words);
    }

    /**
     * Case-insensitive, non-overlapping search. Each match ends at its start plus the query
     * length. Example: "aaaa" with "aa" matches at 0 and 2. A non-empty query turns the
     * cursor-line highlight on, and clearing the query turns it off only if the search had turned
     * it on. Only setRawLines refreshes it, so after other edits the match positions stay those of
     * the last search.
     */
    private class SearchManager implements EditorPlugin {
        private String query = "";
        private final List<Match> matches = new ArrayList<>();
        private int currentIndex = -1;

        record Match(int line, int start, int end) {
        }

        public void performSearch(String q) {
            this.query = q;
            matches.clear();
            currentIndex = -1;
            boolean wasForced = TextAreaWidget.this.searchForcesCursorHighlight;
            TextAreaWidget.this.searchForcesCursorHighlight = (q != null && !q.isEmpty());
            if (TextAreaWidget.this.searchForcesCursorHighlight && !TextAreaWidget.this.showCursorLineHighlight) {
                TextAreaWidget.this.showCursorLineHighlight = true;
            } else if (!TextAreaWidget.this.searchForcesCursorHighlight && wasForced) {
                TextAreaWidget.this.showCursorLineHighlight = false;
            }
            if (q == null || q.isEmpty()) return;
            String lowerQ = q.toLowerCase();
            for (int i = 0; i < lines.size(); i++) {
                String l = lines.get(i).toString().toLowerCase();
                int idx = 0;
                while ((idx = l.indexOf(lowerQ, idx)) != -1) {
                    matches.add(new Match(i, idx, idx + q.length()));
                    idx += q.length();
                }
            }
            if (!matches.isEmpty()) {
                currentIndex = 0;
                scrollToMatch();
            }
        }

        public void next() {
            if (matches.isEmpty()) return;
            // Wraps around both ways. Example: with 3 matches, next from 2 gives 0 and previous
            // from 0 gives 2.
            currentIndex = (currentIndex + 1) % matches.size();
            scrollToMatch();
        }

        public void previous() {
            if (matches.isEmpty()) return;
            currentIndex = (currentIndex - 1 + matches.size()) % matches.size();
            scrollToMatch();
        }

        public void refresh() {
            performSearch(query);
        }

        public boolean hasMatches() {
            return !matches.isEmpty();
        }

        public boolean hasMatchInLine(int line) {
            for (Match m : matches) if (m.line == line) return true;
            return false;
        }

        /**
         * Selects the match with the anchor at its start and the cursor at its end, so the view
         * scrolls to it and copying takes the matched text.
         */
        private void scrollToMatch() {
            if (currentIndex < 0 || currentIndex >= matches.size()) return;
            Match m = matches.get(currentIndex);
            setCursor(m.line, m.start);
            setCursorWithSelection(m.line, m.end);
            ensureCursorVisible();
        }

        public Match getCurrentMatch() {
            if (currentIndex < 0 || currentIndex >= matches.size()) return null;
            return matches.get(currentIndex);
        }
    }
}
