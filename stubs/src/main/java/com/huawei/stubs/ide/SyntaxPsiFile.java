// Stand-in internals for the IntelliJ Platform: a PSI file with a small syntax tree, for Java (classes, and methods
// with their name, parameter list and body), Python (functions and classes), Kotlin (functions, classes and objects)
// and C/C++ (function definitions with their declarator), the nodes of the last three named as their plug-ins name
// them; every other element is a word, symbol, comment or white-space
// run of the text, as in PlainPsiFile.
package com.huawei.stubs.ide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.python.psi.PyFunction;

/**
 * A Java, Python, Kotlin or C/C++ file element whose children form a syntax tree of its declarations. The tree is read
 * again from the document on every request, and elements are equal when they are of the same kind over the same range.
 */
public final class SyntaxPsiFile extends PlainPsiFile {
    private static final Set<String> TYPE_KEYWORDS = Set.of("class", "interface", "enum", "record");

    private static final Set<String> MODIFIERS = Set.of("public", "protected", "private", "static", "final",
        "abstract", "synchronized", "native", "default", "strictfp", "transient", "volatile");

    private static final Pattern PY_DEF = Pattern.compile("^([ \\t]*)(?:async\\s+)?(def|class)\\s+(\\w+)\\s*[(:]",
        Pattern.MULTILINE);

    private static final Set<String> KT_KEYWORDS = Set.of("fun", "class", "interface", "object");

    public SyntaxPsiFile(Project project, VirtualFile file, Document document) {
        super(project, file, document);
    }

    private static final Pattern C_FILE = Pattern.compile(".*\\.(c|cc|cpp|cxx|h|hh|hpp|hxx)");

    /** Whether the file's language gets a syntax tree here (Java, Python, Kotlin, C/C++). */
    public static boolean hasSyntax(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        return name.endsWith(".java") || name.endsWith(".py") || name.endsWith(".kt") || C_FILE.matcher(name).matches();
    }

    @Override
    public PsiElement[] getChildren() {
        String text = document.getText();
        String name = file.getName().toLowerCase(Locale.ROOT);
        List<Tok> tokens = tokenize(text, name.endsWith(".py"));
        List<Node> nodes = name.endsWith(".py") ? pythonNodes(text, tokens, 0, tokens.size(), null, -1)
            : C_FILE.matcher(name).matches() ? cNodes(tokens, 0, tokens.size(), null)
            : name.endsWith(".kt") ? kotlinNodes(tokens, 0, tokens.size(), null)
            : javaMembers(tokens, 0, tokens.size(), null);
        return nodes.toArray(new PsiElement[0]);
    }

    /** The leaf at the offset (a word, symbol, comment or white space), as the platform gives it. */
    @Override
    public PsiElement findElementAt(int offset) {
        if (offset < 0 || offset >= document.getTextLength()) {
            return null;
        }
        PsiElement[] level = getChildren();
        PsiElement found = null;
        while (true) {
            PsiElement next = null;
            for (PsiElement child : level) {
                TextRange range = child.getTextRange();
                if (range.getStartOffset() <= offset && offset < range.getEndOffset()) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                return found;
            }
            found = next;
            level = next.getChildren();
            if (level.length == 0) {
                return found;
            }
        }
    }

    // ---- tokens ----

    /** A token of the text: white space, comment, literal, word or single symbol. */
    private static final class Tok {
        final int start;
        final int end;
        final char kind;
        final String text;

        Tok(String source, int start, int end, char kind) {
            this.start = start;
            this.end = end;
            this.kind = kind;
            this.text = source.substring(start, end);
        }

        boolean is(String symbol) {
            return kind == 'p' && text.equals(symbol);
        }

        boolean blank() {
            return kind == 's' || kind == 'c';
        }
    }

    private static List<Tok> tokenize(String text, boolean python) {
        List<Tok> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            int start = i;
            char c = text.charAt(i);
            char kind;
            if (Character.isWhitespace(c)) {
                while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                kind = 's';
            } else if (!python && text.startsWith("//", i) || python && c == '#') {
                int end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end;
                kind = 'c';
            } else if (!python && text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
                kind = 'c';
            } else if (c == '"' || c == '\'') {
                String triple = String.valueOf(c).repeat(3);
                if (text.startsWith(triple, i)) {
                    int end = text.indexOf(triple, i + 3);
                    i = end < 0 ? text.length() : end + 3;
                } else {
                    i++;
                    while (i < text.length() && text.charAt(i) != c && text.charAt(i) != '\n') {
                        i += text.charAt(i) == '\\' ? 2 : 1;
                    }
                    i = Math.min(text.length(), i + 1);
                }
                kind = 'l';
            } else if (Character.isJavaIdentifierPart(c)) {
                while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
                    i++;
                }
                kind = 'w';
            } else {
                i++;
                kind = 'p';
            }
            tokens.add(new Tok(text, start, i, kind));
        }
        return tokens;
    }

    // ---- Java ----

    private List<Node> javaMembers(List<Tok> tokens, int from, int to, Node parent) {
        List<Node> result = new ArrayList<>();
        int i = from;
        while (i < to) {
            if (tokens.get(i).blank()) {
                result.add(leaf(tokens.get(i), parent));
                i++;
                continue;
            }
            int j = statementEnd(tokens, i, to);
            if (j >= to || tokens.get(j).is("}")) {
                int end = Math.min(j + 1, to);
                addLeaves(result, tokens, i, end, parent);
                i = end;
                continue;
            }
            int keyword = typeKeyword(tokens, i, j);
            int paren = keyword < 0 ? methodParen(tokens, i, j) : -1;
            if (tokens.get(j).is("{")) {
                int close = matching(tokens, j, to, "{", "}");
                if (keyword >= 0) {
                    result.add(javaClass(tokens, i, j, close, keyword, parent));
                } else if (paren >= 0) {
                    result.add(javaMethod(tokens, i, paren, j, close, parent));
                } else {
                    // An instance or static initializer block stays a run of leaves; the platform
                    // gives it a PsiClassInitializer element.
                    addLeaves(result, tokens, i, close + 1, parent);
                }
                i = close + 1;
            } else {
                if (paren >= 0) {
                    result.add(javaMethod(tokens, i, paren, j, j, parent));
                } else {
                    // Fields, package and import statements and any other statement ending in ";"
                    // stay token leaves, where the platform builds PsiField, PsiPackageStatement
                    // and PsiImportStatement elements.
                    addLeaves(result, tokens, i, j + 1, parent);
                }
                i = j + 1;
            }
        }
        return result;
    }

    /** The class keyword of a declaration head (not "x.class"), or -1. */
    private static int typeKeyword(List<Tok> tokens, int from, int to) {
        for (int k = from; k < to; k++) {
            Tok t = tokens.get(k);
            if (t.kind == 'w' && TYPE_KEYWORDS.contains(t.text)) {
                int prev = previous(tokens, k - 1, from);
                if (prev < 0 || !tokens.get(prev).is(".")) {
                    return k;
                }
            }
        }
        return -1;
    }

    /** The "(" of a method declaration head: after a name that no "@" precedes, with no "=" before it; or -1. */
    private static int methodParen(List<Tok> tokens, int from, int to) {
        int depth = 0;
        int found = -1;
        for (int k = from; k < to; k++) {
            Tok t = tokens.get(k);
            if (t.is("=") && depth == 0 || t.kind == 'w' && (t.text.equals("import") || t.text.equals("package"))) {
                return -1;
            }
            if (t.is("(")) {
                if (depth == 0) {
                    int name = previous(tokens, k - 1, from);
                    int at = name < 0 ? -1 : previous(tokens, name - 1, from);
                    if (name >= 0 && tokens.get(name).kind == 'w' && (at < 0 || !tokens.get(at).is("@"))
                        && !Character.isDigit(tokens.get(name).text.charAt(0))) {
                        found = k;
                    }
                }
                depth++;
            } else if (t.is(")")) {
                depth--;
            }
        }
        return found;
    }

    private static int previous(List<Tok> tokens, int k, int from) {
        for (int i = k; i >= from; i--) {
            if (!tokens.get(i).blank()) {
                return i;
            }
        }
        return -1;
    }

    /** The first ";", "{" or "}" from the token on that is outside parentheses and brackets, or to. */
    private static int statementEnd(List<Tok> tokens, int from, int to) {
        int depth = 0;
        for (int j = from; j < to; j++) {
            Tok t = tokens.get(j);
            if (t.is("(") || t.is("[")) {
                depth++;
            } else if (t.is(")") || t.is("]")) {
                depth--;
            } else if (depth == 0 && (t.is(";") || t.is("{") || t.is("}"))) {
                return j;
            }
        }
        return to;
    }

    /** The closing bracket matching the opening one at open, or to - 1. */
    private static int matching(List<Tok> tokens, int open, int to, String opening, String closing) {
        int depth = 0;
        for (int k = open; k < to; k++) {
            if (tokens.get(k).is(opening)) {
                depth++;
            } else if (tokens.get(k).is(closing) && --depth == 0) {
                return k;
            }
        }
        return to - 1;
    }

    private Node javaClass(List<Tok> tokens, int from, int brace, int close, int keyword, Node parent) {
        JavaClassNode node = new JavaClassNode(tokens.get(from).start, tokens.get(close).end, parent);
        node.keyword = tokens.get(keyword).text;
        int at = previous(tokens, keyword - 1, from);
        node.annotation = at >= 0 && tokens.get(at).is("@");
        int name = keyword + 1;
        while (name < brace && tokens.get(name).blank()) {
            name++;
        }
        for (int k = from; k < brace; k++) {
            node.children.add(k == name && tokens.get(k).kind == 'w' ? new IdentifierNode(tokens.get(k), node)
                : leaf(tokens.get(k), node));
        }
        node.children.add(leaf(tokens.get(brace), node));
        node.children.addAll(javaMembers(tokens, brace + 1, close, node));
        if (close > brace) {
            node.children.add(leaf(tokens.get(close), node));
        }
        return node;
    }

    private Node javaMethod(List<Tok> tokens, int from, int paren, int end, int close, Node parent) {
        JavaMethodNode node = new JavaMethodNode(tokens.get(from).start, tokens.get(close).end, parent);
        int name = previous(tokens, paren - 1, from);
        int modifiersEnd = from;
        while (modifiersEnd < name && (tokens.get(modifiersEnd).blank() || tokens.get(modifiersEnd).kind == 'w'
            && MODIFIERS.contains(tokens.get(modifiersEnd).text) || tokens.get(modifiersEnd).is("@")
            || modifiersEnd > from && tokens.get(modifiersEnd - 1).is("@"))) {
            modifiersEnd++;
        }
        ModifierListNode modifiers = new ModifierListNode(tokens.get(from).start,
            modifiersEnd > from ? tokens.get(modifiersEnd - 1).end : tokens.get(from).start, node);
        addLeaves(modifiers.children, tokens, from, modifiersEnd, modifiers);
        node.children.add(modifiers);
        addLeaves(node.children, tokens, modifiersEnd, name, node);
        node.children.add(new IdentifierNode(tokens.get(name), node));
        addLeaves(node.children, tokens, name + 1, paren, node);
        int closeParen = matching(tokens, paren, end, "(", ")");
        node.children.add(parameterList(tokens, paren, closeParen, node));
        addLeaves(node.children, tokens, closeParen + 1, end, node);
        if (close > end) {
            CodeBlockNode body = new CodeBlockNode(tokens.get(end).start, tokens.get(close).end, node);
            // The body holds only token leaves, with no statements or expressions, unlike a
            // platform PsiCodeBlock, whose children are statements; its opening brace is a plain
            // leaf and only the closing brace is a PsiJavaToken, while on the platform every Java
            // token is one.
            addLeaves(body.children, tokens, end, close, body);
            body.children.add(new TokenNode(tokens.get(close), body));
            node.children.add(body);
        } else {
            node.children.add(leaf(tokens.get(end), node));
        }
        return node;
    }

    private Node parameterList(List<Tok> tokens, int open, int close, Node parent) {
        ParameterListNode list = new ParameterListNode(tokens.get(open).start, tokens.get(close).end, parent);
        list.children.add(leaf(tokens.get(open), list));
        int start = open + 1;
        int depth = 0;
        for (int k = open + 1; k <= close; k++) {
            Tok t = tokens.get(k);
            if (t.is("<") || t.is("(") || t.is("[")) {
                depth++;
            } else if (t.is(">") || t.is("]") || t.is(")") && k < close) {
                depth--;
            }
            if (k == close || depth == 0 && t.is(",")) {
                addParameter(list, tokens, start, k);
                if (k < close) {
                    list.children.add(leaf(t, list));
                }
                start = k + 1;
            }
        }
        list.children.add(leaf(tokens.get(close), list));
        return list;
    }

    private void addParameter(ParameterListNode list, List<Tok> tokens, int from, int to) {
        int first = from;
        while (first < to && tokens.get(first).blank()) {
            list.children.add(leaf(tokens.get(first), list));
            first++;
        }
        int last = to - 1;
        while (last >= first && tokens.get(last).blank()) {
            last--;
        }
        if (last < first) {
            return;
        }
        ParameterNode parameter = new ParameterNode(tokens.get(first).start, tokens.get(last).end, list);
        StringBuilder type = new StringBuilder();
        boolean annotation = false;
        for (int k = first; k <= last; k++) {
            Tok t = tokens.get(k);
            if (k == last && t.kind == 'w') {
                parameter.name = t.text;
                parameter.children.add(new IdentifierNode(t, parameter));
                continue;
            }
            parameter.children.add(leaf(t, parameter));
            if (t.is("@")) {
                annotation = true;
            } else if (annotation && t.kind == 'w') {
                annotation = false;
            } else if (!t.blank() && !(t.kind == 'w' && t.text.equals("final"))) {
                type.append(t.text);
            } else if (t.kind == 's' && type.length() > 0) {
                type.append(' ');
            }
        }
        // The type is the parameter's source text without its annotations and "final", with
        // spacing tidied; it is never resolved, unlike the platform's PsiType, which is resolved
        // against the imports and the project.
        parameter.type = type.toString().trim().replace(" <", "<").replace(" ...", "...").replaceAll(",(?=\\S)", ", ");
        for (int k = last + 1; k < to; k++) {
            list.children.add(leaf(tokens.get(k), list));
        }
        list.children.add(parameter);
    }

    // ---- C/C++ ----

    /** Function definitions (also inside namespace and extern blocks) and leaves of tokens [from, to). */
    private List<Node> cNodes(List<Tok> tokens, int from, int to, Node parent) {
        List<Node> result = new ArrayList<>();
        int i = from;
        while (i < to) {
            Tok first = tokens.get(i);
            if (first.blank()) {
                result.add(leaf(first, parent));
                i++;
                continue;
            }
            if (first.is("#")) {
                while (i < to && !(tokens.get(i).kind == 's' && tokens.get(i).text.contains("\n"))) {
                    result.add(leaf(tokens.get(i), parent));
                    i++;
                }
                continue;
            }
            int j = statementEnd(tokens, i, to);
            if (j >= to || !tokens.get(j).is("{")) {
                int end = Math.min(j + 1, to);
                addLeaves(result, tokens, i, end, parent);
                i = end;
                continue;
            }
            int close = matching(tokens, j, to, "{", "}");
            boolean block = false;
            boolean type = false;
            for (int k = i; k < j; k++) {
                String word = tokens.get(k).kind == 'w' ? tokens.get(k).text : "";
                block |= word.equals("namespace") || word.equals("extern");
                type |= word.equals("class") || word.equals("struct") || word.equals("union") || word.equals("enum");
            }
            int paren = block || type ? -1 : methodParen(tokens, i, j);
            if (block) {
                addLeaves(result, tokens, i, j + 1, parent);
                result.addAll(cNodes(tokens, j + 1, close, parent));
                result.add(leaf(tokens.get(close), parent));
            } else if (paren >= 0) {
                result.add(cFunction(tokens, i, paren, j, close, parent));
            } else {
                addLeaves(result, tokens, i, close + 1, parent);
            }
            i = close + 1;
        }
        return result;
    }

    private Node cFunction(List<Tok> tokens, int from, int paren, int brace, int close, Node parent) {
        Node function = new OCFunctionDefinition(tokens.get(from).start, tokens.get(close).end, parent);
        int name = previous(tokens, paren - 1, from);
        while (name - 1 >= from && (tokens.get(name - 1).is(":") || tokens.get(name - 1).is("~"))) {
            name = previous(tokens, name - 2, from) < 0 ? name - 1 : previous(tokens, name - 2, from);
        }
        int closeParen = matching(tokens, paren, brace, "(", ")");
        addLeaves(function.children, tokens, from, name, function);
        Node declarator = new OCDeclarator(tokens.get(name).start, tokens.get(closeParen).end, function);
        addLeaves(declarator.children, tokens, name, closeParen + 1, declarator);
        function.children.add(declarator);
        addLeaves(function.children, tokens, closeParen + 1, close + 1, function);
        return function;
    }

    // ---- Kotlin ----

    /** The functions, classes and objects (with what they declare inside) and leaves of tokens [from, to). */
    private List<Node> kotlinNodes(List<Tok> tokens, int from, int to, Node parent) {
        List<Node> result = new ArrayList<>();
        int i = from;
        while (i < to) {
            int keyword = kotlinKeyword(tokens, i, from, to);
            if (keyword < 0) {
                // Properties, imports and every statement other than a function, class or object
                // stay single-token leaves; the Kotlin plug-in's PSI gives them their own
                // elements, such as KtProperty and KtImportDirective.
                result.add(leaf(tokens.get(i), parent));
                i++;
                continue;
            }
            int head = kotlinHead(tokens, keyword, to);
            int close = tokens.get(head).is("{") ? matching(tokens, head, to, "{", "}") : head;
            String word = tokens.get(keyword).text;
            int start = tokens.get(i).start;
            int end = tokens.get(close).end;
            Node node = word.equals("fun") ? new KtNamedFunction(start, end, parent)
                : word.equals("object") ? new KtObjectDeclaration(start, end, parent) : new KtClass(start, end, parent);
            addLeaves(node.children, tokens, i, head + 1, node);
            if (close > head) {
                node.children.addAll(kotlinNodes(tokens, head + 1, close, node));
                node.children.add(leaf(tokens.get(close), node));
            }
            result.add(node);
            i = close + 1;
        }
        return result;
    }

    /**
     * The keyword of a declaration that starts at token i (a statement's first token; modifiers and annotations may
     * stand before the keyword on its line, a name or, for a function, type parameters after it), or -1.
     */
    private static int kotlinKeyword(List<Tok> tokens, int i, int from, int to) {
        int prev = previous(tokens, i - 1, from);
        if (tokens.get(i).blank() || prev >= 0 && !tokens.get(prev).is("{") && !tokens.get(prev).is("}")
            && !tokens.get(prev).is(";") && !tokens.get(i - 1).text.contains("\n")) {
            return -1;
        }
        for (int k = i; k < to && !(tokens.get(k).kind == 's' && tokens.get(k).text.contains("\n")); k++) {
            Tok t = tokens.get(k);
            if (t.kind == 'w' && KT_KEYWORDS.contains(t.text)) {
                int name = next(tokens, k + 1, to);
                return name >= 0 && (tokens.get(name).kind == 'w' || t.text.equals("fun") && tokens.get(name).is("<"))
                    ? k : -1;
            }
            if (!(t.blank() || t.kind == 'w' || t.kind == 'l' || t.is("@") || t.is("(") || t.is(")") || t.is(".")
                || t.is(","))) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * The "{" of the body of the declaration whose keyword is at k, or its last token when it has none (a header
     * ending its line, or an expression body "= ...").
     */
    private static int kotlinHead(List<Tok> tokens, int k, int to) {
        int depth = 0;
        int last = k;
        boolean expression = false;
        for (int j = k + 1; j < to; j++) {
            Tok t = tokens.get(j);
            if (depth == 0 && !expression && t.is("{")) {
                return j;
            }
            if (t.is("(") || t.is("[") || t.is("{")) {
                depth++;
            } else if (t.is(")") || t.is("]") || t.is("}")) {
                if (--depth < 0) {
                    break;
                }
            } else if (depth == 0 && (t.is(";") || t.kind == 's' && t.text.contains("\n")
                && !Set.of(":", ",", "=", ".").contains(tokens.get(last).text) && !kotlinGoesOn(tokens, j + 1, to))) {
                break;
            }
            expression |= depth == 0 && t.is("=");
            if (!t.blank()) {
                last = j;
            }
        }
        return last;
    }

    /** Whether the next line goes on with the statement (it starts with ".", "?." or ":"). */
    private static boolean kotlinGoesOn(List<Tok> tokens, int from, int to) {
        int next = next(tokens, from, to);
        return next >= 0 && (tokens.get(next).is(".") || tokens.get(next).is("?") || tokens.get(next).is(":"));
    }

    private static int next(List<Tok> tokens, int k, int to) {
        for (int i = k; i < to; i++) {
            if (!tokens.get(i).blank()) {
                return i;
            }
        }
        return -1;
    }

    // ---- Python ----

    /** The functions and classes (with what they declare inside) and leaves of tokens [from, to). */
    private List<Node> pythonNodes(String text, List<Tok> tokens, int from, int to, Node parent, int parentIndent) {
        List<Node> result = new ArrayList<>();
        int i = from;
        int rangeEnd = to == 0 ? 0 : tokens.get(to - 1).end;
        Matcher def = PY_DEF.matcher(text);
        int searchFrom = from < tokens.size() ? tokens.get(from).start : text.length();
        while (i < to) {
            if (!def.find(searchFrom) || def.start(3) >= rangeEnd) {
                // Statements other than def and class stay single-token leaves; the Python plug-in
                // builds statement and expression elements, such as PyAssignmentStatement.
                addLeaves(result, tokens, i, to, parent);
                break;
            }
            int indent = def.group(1).length();
            // The node starts at "async", "def" or "class", so any decorator lines above it stay
            // outside as leaves of the enclosing level; the Python plug-in's PyFunction and
            // PyClass hold their decorator list as their first child.
            int start = def.start() + indent;
            int end = pythonBlockEnd(text, def.end(), indent, rangeEnd);
            int first = tokenAt(tokens, start, i, to);
            int last = tokenAt(tokens, end - 1, first, to);
            addLeaves(result, tokens, i, first, parent);
            int nodeStart = tokens.get(first).start;
            int nodeEnd = tokens.get(last).end;
            Node node = def.group(2).equals("class") ? new PyClassImpl(nodeStart, nodeEnd, parent)
                : new PyFunctionNode(nodeStart, nodeEnd, parent, def.group(3));
            int nameToken = tokenAt(tokens, def.start(3), first, last + 1);
            List<Node> inner = new ArrayList<>();
            addLeaves(inner, tokens, first, nameToken, node);
            inner.add(leaf(tokens.get(nameToken), node));
            inner.addAll(pythonNodes(text, tokens, nameToken + 1, last + 1, node, indent));
            node.children.addAll(inner);
            result.add(node);
            i = last + 1;
            searchFrom = i < tokens.size() ? tokens.get(i).start : text.length();
        }
        return result;
    }

    /** The end of a block opened at the line of offset, with the given indent: before the next line indented as little. */
    private static int pythonBlockEnd(String text, int offset, int indent, int limit) {
        int lineEnd = text.indexOf('\n', offset);
        int end = lineEnd < 0 ? text.length() : lineEnd;
        int pos = end + 1;
        while (pos < Math.min(text.length(), limit)) {
            int next = text.indexOf('\n', pos);
            int stop = next < 0 ? text.length() : next;
            String line = text.substring(pos, stop);
            if (!line.isBlank()) {
                int lineIndent = line.length() - line.stripLeading().length();
                if (lineIndent <= indent) {
                    break;
                }
                end = stop;
            }
            pos = stop + 1;
        }
        return Math.min(end, limit);
    }

    private static int tokenAt(List<Tok> tokens, int offset, int from, int to) {
        for (int k = from; k < to; k++) {
            if (tokens.get(k).start <= offset && offset < tokens.get(k).end) {
                return k;
            }
        }
        return Math.max(from, to - 1);
    }

    // ---- elements ----

    private void addLeaves(List<Node> into, List<Tok> tokens, int from, int to, Node parent) {
        for (int k = from; k < to; k++) {
            into.add(leaf(tokens.get(k), parent));
        }
    }

    private Node leaf(Tok t, Node parent) {
        if (t.kind == 's') {
            return new SpaceNode(t, parent);
        }
        return t.kind == 'c' ? new CommentNode(t, parent) : new LeafNode(t.start, t.end, parent);
    }

    /** An element of the tree over a range of the text. */
    private class Node extends Leaf {
        final Node parent;
        final List<Node> children = new ArrayList<>();

        Node(int start, int end, Node parent) {
            super(start, end);
            this.parent = parent;
        }

        @Override
        public PsiElement getParent() {
            return parent == null ? SyntaxPsiFile.this : parent;
        }

        @Override
        public PsiElement[] getChildren() {
            return children.toArray(new PsiElement[0]);
        }

        @Override
        public PsiElement findElementAt(int offset) {
            int absolute = start + offset;
            for (Node child : children) {
                if (child.start <= absolute && absolute < child.end) {
                    return child.children.isEmpty() ? child : child.findElementAt(absolute - child.start);
                }
            }
            return null;
        }
    }

    private class LeafNode extends Node {
        LeafNode(int start, int end, Node parent) {
            super(start, end, parent);
        }
    }

    private final class SpaceNode extends LeafNode implements PsiWhiteSpace {
        SpaceNode(Tok t, Node parent) {
            super(t.start, t.end, parent);
        }
    }

    private final class CommentNode extends LeafNode implements PsiComment {
        CommentNode(Tok t, Node parent) {
            super(t.start, t.end, parent);
        }
    }

    private final class IdentifierNode extends LeafNode implements PsiIdentifier {
        IdentifierNode(Tok t, Node parent) {
            super(t.start, t.end, parent);
        }
    }

    private final class TokenNode extends LeafNode implements PsiJavaToken {
        TokenNode(Tok t, Node parent) {
            super(t.start, t.end, parent);
        }
    }

    private final class JavaClassNode extends Node implements PsiClass {
        String keyword = "";
        boolean annotation;

        JavaClassNode(int start, int end, Node parent) {
            super(start, end, parent);
        }

        @Override
        public boolean isInterface() {
            return keyword.equals("interface");
        }

        @Override
        public boolean isAnnotationType() {
            return annotation;
        }

        @Override
        public String getName() {
            return children.stream().filter(c -> c instanceof IdentifierNode).findFirst().map(PsiElement::getText)
                .orElse(null);
        }

        @Override
        public PsiMethod[] getMethods() {
            return children.stream().filter(c -> c instanceof PsiMethod).toArray(PsiMethod[]::new);
        }

        @Override
        public PsiMethod[] findMethodsByName(String name, boolean checkBases) {
            // checkBases is ignored and only the methods declared in this class body are searched;
            // the platform also searches superclasses and interfaces when it is true.
            return children.stream().filter(c -> c instanceof PsiMethod && name.equals(((PsiMethod) c).getName()))
                .toArray(PsiMethod[]::new);
        }
    }

    private final class JavaMethodNode extends Node implements PsiMethod {
        JavaMethodNode(int start, int end, Node parent) {
            super(start, end, parent);
        }

        @Override
        public String getName() {
            return children.stream().filter(c -> c instanceof IdentifierNode).findFirst().map(PsiElement::getText)
                .orElse(null);
        }

        @Override
        public PsiCodeBlock getBody() {
            return (PsiCodeBlock) children.stream().filter(c -> c instanceof PsiCodeBlock).findFirst().orElse(null);
        }

        @Override
        public PsiModifierList getModifierList() {
            return (PsiModifierList) children.stream().filter(c -> c instanceof PsiModifierList).findFirst().orElse(null);
        }

        @Override
        public PsiParameterList getParameterList() {
            return (PsiParameterList) children.stream().filter(c -> c instanceof PsiParameterList).findFirst()
                .orElse(null);
        }
    }

    private final class ModifierListNode extends Node implements PsiModifierList {
        ModifierListNode(int start, int end, Node parent) {
            super(start, end, parent);
        }
    }

    private final class ParameterListNode extends Node implements PsiParameterList {
        ParameterListNode(int start, int end, Node parent) {
            super(start, end, parent);
        }

        @Override
        public PsiParameter[] getParameters() {
            return children.stream().filter(c -> c instanceof PsiParameter).toArray(PsiParameter[]::new);
        }
    }

    private final class ParameterNode extends Node implements PsiParameter {
        String name = "";
        String type = "";

        ParameterNode(int start, int end, Node parent) {
            super(start, end, parent);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public PsiType getType() {
            return () -> type;
        }
    }

    private final class CodeBlockNode extends Node implements PsiCodeBlock {
        CodeBlockNode(int start, int end, Node parent) {
            super(start, end, parent);
        }

        @Override
        public PsiJavaToken getRBrace() {
            Node last = children.isEmpty() ? null : children.get(children.size() - 1);
            return last instanceof PsiJavaToken ? (PsiJavaToken) last : null;
        }
    }

    /** A C/C++ function definition (named as the C/C++ plug-in's element). */
    private final class OCFunctionDefinition extends Node {
        OCFunctionDefinition(int start, int end, Node parent) {
            super(start, end, parent);
        }
    }

    /** The declarator of a C/C++ function: its name and parameter list. */
    private final class OCDeclarator extends Node {
        OCDeclarator(int start, int end, Node parent) {
            super(start, end, parent);
        }
    }

    private final class PyFunctionNode extends Node implements PyFunction {
        final String name;

        PyFunctionNode(int start, int end, Node parent, String name) {
            super(start, end, parent);
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /** A Python class (named as the Python plug-in's element). */
    private final class PyClassImpl extends Node {
        /**
         * This element implements no PyClass interface, unlike the Python plug-in's PyClassImpl,
         * which is a PyClass.
         */
        PyClassImpl(int start, int end, Node parent) {
            super(start, end, parent);
        }
    }

    /** A Kotlin function (named as the Kotlin plug-in's element). */
    private final class KtNamedFunction extends Node {
        KtNamedFunction(int start, int end, Node parent) {
            super(start, end, parent);
        }
    }

    /** A Kotlin class or interface (named as the Kotlin plug-in's element). */
    private final class KtClass extends Node {
        KtClass(int start, int end, Node parent) {
            super(start, end, parent);
        }
    }

    /** A Kotlin object declaration (named as the Kotlin plug-in's element). */
    private final class KtObjectDeclaration extends Node {
        KtObjectDeclaration(int start, int end, Node parent) {
            super(start, end, parent);
        }
    }
}
