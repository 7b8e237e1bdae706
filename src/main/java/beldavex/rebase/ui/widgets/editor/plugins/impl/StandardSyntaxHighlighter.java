/*
 * Highlights one line at a time with one alternation regex per language, each alternative a named
 * group whose name is also its COLORS key. highlight walks the line with find and adds a span for
 * the group that matched, so the spans come in line order without overlapping, and text between
 * matches gets none. Languages are looked up by exact key, so "JSON" or "xml" get no spans.
 */
package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.ui.widgets.editor.plugins.SyntaxHighlighter;

/**
 * Colours the languages of a server's files, json, yaml and properties, one line at a time:
 * keys, strings, numbers, booleans and comments. Other languages get no spans.
 */
public class StandardSyntaxHighlighter implements SyntaxHighlighter {
    private static final Map<String, Integer> COLORS = Map.of(
            "comment", 0xFF6A9955,
            "key", 0xFF9CDCFE,
            "string", 0xFFCE9178,
            "number", 0xFFB5CEA8,
            "bool", 0xFF569CD6);
    /**
     * The closing quote is optional, so an unterminated string runs to the end of the line.
     */
    private static final String STRING = "(?<string>\"(?:[^\"\\\\]|\\\\.)*\"?|'[^']*'?)";
    /**
     * The lookarounds keep digits inside words or dotted versions from counting as numbers:
     * neither 1.20.4 nor v2 matches.
     */
    private static final String NUMBER = "(?<number>(?<![\\w.])-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?(?![\\w.]))";
    private static final String BOOL = "(?<bool>\\b(?:true|false|null|yes|no|on|off)\\b)";
    /**
     * A comment's # must open the line or follow whitespace, so a#b stays plain; a key is a token
     * followed by ':' and then space or the end of the line, preceded by the start, whitespace or
     * a '-' list marker.
     */
    private static final Pattern YAML = Pattern.compile(
            "(?<comment>(?<!\\S)#.*)|(?<key>(?<![^\\s-])[\\w.\"'-]+(?=:(?:\\s|$)))|" + STRING + "|" + NUMBER + "|" + BOOL);
    /**
     * Alternatives are tried in order at each position, so a quoted JSON string followed by a
     * colon is coloured as a key, not as a string.
     */
    private static final Map<String, Pattern> PATTERNS = Map.of(
            "json", Pattern.compile("(?<key>\"(?:[^\"\\\\]|\\\\.)*\"(?=\\s*:))|" + STRING + "|" + NUMBER + "|" + BOOL),
            "yaml", YAML,
            "yml", YAML,
            "properties", Pattern.compile("(?<comment>^\\s*[#!].*)|(?<key>^\\s*[^=:\\s]+)|" + NUMBER + "|" + BOOL
                    + "|(?<string>(?<=[=:]\\s{0,8})\\S.*)"));

    @Override
    public List<Span> highlight(String line, int lineIndex, String language) {
        List<Span> spans = new ArrayList<>();
        Pattern pattern = PATTERNS.get(language);
        if (pattern == null) return spans;
        Matcher matcher = pattern.matcher(line);
        while (matcher.find()) {
            // Only the group that matched has a start of 0 or more; the rest report -1.
            for (String group : matcher.namedGroups().keySet()) {
                if (matcher.start(group) >= 0) spans.add(new Span(matcher.start(group), matcher.end(group), COLORS.get(group)));
            }
        }
        return spans;
    }
}
