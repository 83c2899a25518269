/*
 * Models one Javadoc comment as its file line range, an optional description block and a list of
 * tags, each with its own line range. It also records whether @param, @return and @throws appear
 * in that relative order. One constructor scans raw comment lines by text. The other reads a JDT
 * Javadoc node and takes positions from the compilation unit. Both finish by running the same
 * order check over the collected tags. Getters expose the results, and the column bounds can be
 * set afterwards.
 */
package com.huawei.codebot.analyzer.java.bean;

import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;

public class JavaDoc {
    private final List<String> lines;
    /**
     * from and to are 1-based, inclusive file line numbers of the comment's first and last line.
     */
    private final int from;
    private final int to;
    private int columnFrom;
    private int columnTo;
    /**
     * Stays true unless checkOrder finds a ranked tag after a higher-ranked one.
     */
    private boolean isTagOrdered = true;
    /**
     * Stays null when no description text is found.
     */
    private Description description = null;
    private final List<Tag> tags = new ArrayList<>();

    /**
     * only support two type javaDoc:
     * /**
     * ......
     * /
     * /**
     * /
     * */

    public JavaDoc(List<String> lines, int offset) {
        this.lines = lines;
        // offset is the number of file lines before the comment, so list index 0 maps to file line
        // offset+1. For example, offset 9 with 4 lines gives from 10 and to 13.
        this.from = offset + 1;
        this.to = offset + lines.size();

        // Each line is trimmed, stripped of leading '*' characters by JavaCodeUtils and trimmed
        // again before any matching.
        List<String> cleanLines = lines.stream().map(this::clean).collect(Collectors.toList());
        // description
        int tagIndex = lines.size();
        for (int i = 1; i < cleanLines.size() - 1; i++) {
            if (cleanLines.get(i).matches("@\\S+.*")) {
                tagIndex = i;
                break;
            }
        }
        int begin = 0;
        // Math.min keeps the closing line out of the search when there are no tags.
        for (int i = 1; i <= Math.min(tagIndex, lines.size() - 1) - 1; i++) {
            if (!cleanLines.get(i).isEmpty()) {
                begin = i;
                break;
            }
        }

        int end = 0;
        for (int i = Math.min(tagIndex, lines.size() - 1) - 1; i >= 1; i--) {
            if (!cleanLines.get(i).isEmpty()) {
                end = i;
                break;
            }
        }

        if (begin > 0 && end > 0) {
            // List indices are converted back to file lines the same way as from; the sublist
            // holds the cleaned text, with inner blank lines kept.
            description = new Description(begin + 1 + offset, end + 1 + offset, cleanLines.subList(begin, end + 1));
        }

        if (tagIndex < lines.size()) {
            // Each tag is taken from one line only. Following lines that do not start with '@' are
            // dropped, and the closing line is excluded.
            for (int i = tagIndex; i < cleanLines.size() - 1; i++) {
                String cleanLine = cleanLines.get(i);

                if (cleanLine.matches("@\\S+.*")) {
                    // The name runs up to the first space. "@param count the size" gives the name
                    // "@param" and the note "count the size", while a bare "@deprecated" gets an
                    // empty note.
                    int spaceIndex = cleanLine.indexOf(" ");
                    String name = spaceIndex > 0 ? cleanLine.substring(0, spaceIndex) : cleanLine.trim();
                    String desc = spaceIndex > 0 ? cleanLine.substring(spaceIndex).trim() : "";
                    Tag tag = new Tag(name, desc, i + 1 + offset, i + 1 + offset);
                    tags.add(tag);
                }
            }
            checkOrder();
        }
    }

    public JavaDoc(Javadoc javadoc, JavaClass javaClass) {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // The end values come from the offset just past the comment, so columnTo is the 1-based
        // column of its last character, while columnFrom has 1 added to a 0-based column.
        this.from = compilationUnit.getLineNumber(javadoc.getStartPosition());
        this.to = compilationUnit.getLineNumber(javadoc.getStartPosition() + javadoc.getLength());
        this.columnFrom = compilationUnit.getColumnNumber(javadoc.getStartPosition()) + 1;
        this.columnTo = compilationUnit.getColumnNumber(javadoc.getStartPosition() + javadoc.getLength());

        // from-1 converts to a 0-based index, and to as the exclusive bound includes the last
        // line; subList gives a view backed by the file's line list.
        this.lines = javaClass.getFileLines().subList(this.from - 1, this.to);

        // JDT puts leading text in a TagElement with a null name; only the first such element
        // becomes the description.
        for (Object obj : javadoc.tags()) {
            TagElement tagElement = (TagElement) obj;
            int begin = compilationUnit.getLineNumber(tagElement.getStartPosition());
            int end = compilationUnit.getLineNumber(tagElement.getStartPosition() + tagElement.getLength());
            String tagName = tagElement.getTagName();
            if (tagName == null && description == null) {
                // Only plain text fragments are kept, so other fragment kinds inside the
                // description are dropped.
                List<String> list = (List<String>) tagElement.fragments().stream()
                        .filter(frg -> frg instanceof TextElement)
                        .map(frg -> ((TextElement) frg).getText()).collect(Collectors.toList());
                description = new Description(begin, end, list);
            }

            if (tagName != null) {
                // Names give their identifier or qualified name, text gives its text, and any
                // other fragment becomes an empty string; the results are joined with single
                // spaces.
                List<String> notes = (List<String>) tagElement.fragments().stream().map(frg -> {
                    if (frg instanceof SimpleName) {
                        return ((SimpleName) frg).getIdentifier();
                    } else if (frg instanceof QualifiedName) {
                        return ((QualifiedName) frg).getFullyQualifiedName();
                    } else if (frg instanceof TextElement) {
                        return ((TextElement) frg).getText();
                    }
                    return "";
                }).collect(Collectors.toList());

                Tag tag = new Tag(tagName, StringUtils.join(notes, " "), begin, end);
                tags.add(tag);
            }
        }
        checkOrder();
    }

    private void checkOrder() {
        int order = 0;
        for (Tag tag : tags) {
            int tmp = getOrder(tag.name);
            if (tmp > 0) {
                if (tmp < order) {
                    isTagOrdered = false;
                } else {
                    order = tmp;
                }
            }
        }
    }

    public List<String> getLines() {
        return lines;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public int getColumnFrom() {
        return columnFrom;
    }

    public void setColumnFrom(int columnFrom) {
        this.columnFrom = columnFrom;
    }

    public int getColumnTo() {
        return columnTo;
    }

    public void setColumnTo(int columnTo) {
        this.columnTo = columnTo;
    }

    public boolean isTagOrdered() {
        return isTagOrdered;
    }

    public Description getDescription() {
        return description;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public List<Tag> getTagsByName(String name) {
        return tags.stream().filter(tag -> tag.name.equals(name)).collect(Collectors.toList());
    }

    private String clean(String input) {
        return JavaCodeUtils.trimLeadingCharacter(input.trim(), '*').trim();
    }

    public static class Description {
        List<String> descriptions;
        int from;
        int to;

        Description(int from, int to, List<String> descriptions) {
            this.from = from;
            this.to = to;
            this.descriptions = descriptions;
        }

        public List<String> getDescriptions() {
            return descriptions;
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }
    }

    public static class Tag {
        String name;
        String note;
        int from;
        int to;

        public boolean hasDescription() {
            if (note.isEmpty()) {
                return false;
            }

            if (name.equals("@param") || name.equals("@throws")) {
                return note.split(" ").length > 1;
            } else {
                return true;
            }
        }

        Tag(String name, String note, int from, int to) {
            this.name = name;
            this.note = note;
            this.from = from;
            this.to = to;
        }

        public String getName() {
            return name;
        }

        public String getNote() {
            return note;
        }

        public String getTrimNote() {
            return note.trim();
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }
    }

    /**
     * An exact name match against every collected tag, including repeats.
     */
    public boolean hasTag(String name) {
        return tags.stream().map(Tag::getName).collect(Collectors.toList()).contains(name);
    }

    private int getOrder(String name) {
        switch (name) {
            case "@param":
                return 1;
            case "@return":
                return 2;
            case "@throws":
                return 3;
            default:
                return 0;
        }
    }
}
