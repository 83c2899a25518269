package com.huawei.code.spirit.language;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declaration tests on the text around a name, for elements whose file has no syntax tree (the
 * element's parent is the file itself, as with a plain-text PSI). An element qualifies when its text
 * is a single name and the code around it declares that name.
 */
final class DeclarationText {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

    /**
     * Words that can stand before "name(" without declaring a method.
     */
    private static final Set<String> NOT_A_TYPE = Set.of("return", "new", "else", "throw", "case", "yield", "await",
        "typeof", "delete", "in", "of", "instanceof", "do", "goto", "sizeof", "co_return", "co_await");

    /**
     * Words that look like a call when followed by "(".
     */
    private static final Set<String> STATEMENTS = Set.of("if", "for", "while", "switch", "catch", "synchronized",
        "return", "new", "try", "else", "do", "sizeof", "function", "super", "this", "assert", "with", "elif",
        "foreach", "using", "defer", "go", "select", "func", "def", "fun", "class");

    private DeclarationText() {
    }

    /**
     * Whether the element is a lone name in a file without a syntax tree.
     *
     * @param element element
     * @return true for a name directly under a plain file
     */
    static boolean isPlainName(PsiElement element) {
        return element != null && element.getParent() instanceof PsiFile && !(element instanceof PsiFile)
            && element.getTextRange() != null && NAME.matcher(element.getText()).matches()
            && !STATEMENTS.contains(element.getText());
    }

    private static String before(PsiElement element) {
        String text = element.getContainingFile().getText();
        int start = element.getTextRange().getStartOffset();
        int lineStart = text.lastIndexOf('\n', start - 1) + 1;
        return text.substring(lineStart, start);
    }

    private static String after(PsiElement element) {
        String text = element.getContainingFile().getText();
        return text.substring(element.getTextRange().getEndOffset());
    }

    /**
     * The name follows one of the keywords on its line, e.g. "class Foo", "def run", "func main".
     *
     * @param element a plain name
     * @param keywords declaring keywords
     * @return whether the word before the name is one of them
     */
    static boolean followsKeyword(PsiElement element, Set<String> keywords) {
        Matcher matcher = Pattern.compile("(?:^|[^A-Za-z0-9_$])([A-Za-z_$][A-Za-z0-9_$]*)(?:\\s*\\*\\s*|\\s+)(?:<[^>]*>\\s*)?$")
            .matcher(before(element));
        return matcher.find() && keywords.contains(matcher.group(1));
    }

    /**
     * The name, its parameter list and then a body: "name(...) {" with, between ")" and "{", only what
     * the pattern allows (e.g. "throws A, B" or "const").
     *
     * @param element a plain name
     * @param betweenParenAndBrace pattern of what may stand between ")" and "{"
     * @return whether a body follows the parameter list
     */
    static boolean hasParametersAndBody(PsiElement element, String betweenParenAndBrace) {
        String rest = after(element);
        int i = skipSpace(rest, 0);
        if (i < rest.length() && rest.charAt(i) == '[') {
            int bracket = matching(rest, i);
            if (bracket < 0) {
                return false;
            }
            i = skipSpace(rest, bracket + 1);
        }
        if (i >= rest.length() || rest.charAt(i) != '(') {
            return false;
        }
        int close = matching(rest, i);
        if (close < 0) {
            return false;
        }
        String tail = rest.substring(close + 1);
        int brace = tail.indexOf('{');
        int semicolon = tail.indexOf(';');
        if (brace < 0 || (semicolon >= 0 && semicolon < brace)) {
            return false;
        }
        return tail.substring(0, brace).strip().matches(betweenParenAndBrace);
    }

    /**
     * The token before the name on its line is a type: a name that is not a statement word, or the end
     * of a generic or array type.
     *
     * @param element a plain name
     * @return whether a type stands before the name
     */
    static boolean followsType(PsiElement element) {
        String before = before(element).stripTrailing();
        if (before.endsWith(">") || before.endsWith("]") || before.endsWith("*") || before.endsWith("&")) {
            return true;
        }
        Matcher matcher = Pattern.compile("([A-Za-z_$][A-Za-z0-9_$]*)$").matcher(before);
        return matcher.find() && !NOT_A_TYPE.contains(matcher.group(1)) && !STATEMENTS.contains(matcher.group(1));
    }

    /**
     * The name starts its line, after any of the allowed modifiers, e.g. "  static async run(".
     *
     * @param element a plain name
     * @param modifiers allowed modifiers
     * @return whether only modifiers stand before the name
     */
    static boolean startsLine(PsiElement element, Set<String> modifiers) {
        for (String word : before(element).trim().split("\\s+")) {
            if (!word.isEmpty() && !modifiers.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The name is assigned a function: "name = function(" or "name = (...) =>", with let/const/var.
     *
     * @param element a plain name
     * @return whether a function expression is assigned to the name
     */
    static boolean isAssignedFunction(PsiElement element) {
        return Pattern.compile("^\\s*(?::[^=]*)?=\\s*(?:async\\s+)?(?:function\\b|\\([^)]*\\)\\s*(?::[^=]*)?=>|[A-Za-z_$][A-Za-z0-9_$]*\\s*=>)")
            .matcher(after(element)).find();
    }

    /**
     * The element is the name of its parent, a syntax-tree node of one of the given classes (matched
     * by simple class name, so the language plug-in need not be present to check).
     *
     * @param element element
     * @param parentClassNames simple names of the declaring node classes
     * @return whether the element is a leaf name under such a node
     */
    static boolean isNameOf(PsiElement element, Set<String> parentClassNames) {
        if (element == null || element.getParent() == null || element.getChildren().length > 0
            || !NAME.matcher(element.getText()).matches()) {
            return false;
        }
        if (element.getParent() instanceof PsiNameIdentifierOwner) {
            PsiElement identifier = ((PsiNameIdentifierOwner) element.getParent()).getNameIdentifier();
            if (identifier == null || !element.getTextRange().equals(identifier.getTextRange())) {
                return false;
            }
        }
        for (Class<?> type = element.getParent().getClass(); type != null; type = type.getSuperclass()) {
            if (parentClassNames.contains(type.getSimpleName())) {
                return true;
            }
            for (Class<?> face : type.getInterfaces()) {
                if (parentClassNames.contains(face.getSimpleName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The element or its nearest parent of one of the classes (by simple name), or null.
     *
     * @param element element
     * @param classNames simple class names
     * @return the node or null
     */
    static PsiElement parentNamed(PsiElement element, Set<String> classNames) {
        for (PsiElement current = element; current != null && !(current instanceof PsiFile);
            current = current.getParent()) {
            if (classNames.contains(current.getClass().getSimpleName())) {
                return current;
            }
        }
        return null;
    }

    /**
     * Every node under the root whose class has one of the simple names, in text order.
     *
     * @param root root
     * @param classNames simple class names
     * @return nodes
     */
    static java.util.List<PsiElement> childrenNamed(PsiElement root, Set<String> classNames) {
        java.util.List<PsiElement> found = new java.util.ArrayList<>();
        for (PsiElement child : root.getChildren()) {
            if (classNames.contains(child.getClass().getSimpleName())) {
                found.add(child);
            }
            found.addAll(childrenNamed(child, classNames));
        }
        return found;
    }

    private static int skipSpace(String text, int from) {
        int i = from;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int matching(String text, int open) {
        char opening = text.charAt(open);
        char closing = opening == '[' ? ']' : ')';
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == opening) {
                depth++;
            } else if (c == closing) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
}
