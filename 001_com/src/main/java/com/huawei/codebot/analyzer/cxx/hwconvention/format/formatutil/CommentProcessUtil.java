/*
 * Lifts comments out of a single line of code and puts them back, and splits a preprocessor line
 * into its code and trailing comment. preprocessComment swaps each block comment for a run of
 * twenty b's and a trailing line comment for twenty a's, then returns both comment lists along
 * with the masked code. restoreComment takes that same list and refills the placeholders left to
 * right, so the two calls are used as a pair around any formatting done in between.
 * getPreCommentPart works on its own: it masks string literals with spaces so that comment markers
 * inside them are not counted.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.formatutil;

import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * comment处理模块  处理内容包括：comment的储存和回填处理
 */
public class CommentProcessUtil {
    /**
     * Placeholder for the trailing line comment; it is plain letters, so it also works as a
     * literal regex in restoreComment.
     */
    private static final String SUBSTITUTE_COM1 = new String(new char[20]).replace("\0", "a");
    /**
     * Placeholder for each block comment, kept distinct from the line-comment one so that each
     * list can be refilled on its own.
     */
    private static final String SUBSTITUTE_COM2 = new String(new char[20]).replace("\0", "b");
    
    /**
     * Matches a line ending in whitespace plus a backslash continuation; group 1 is the text up to
     * its last non-blank character, and group 2 is the blanks and the backslash.
     */
    private static final Pattern COMMENT_PATTERN = Pattern.compile("(.*\\S)(\\s+\\\\)$");
    
    /**
     * 将comment进行析取和替换
     *
     * @param originalCode  保留注释的代码
     * @return  result[0]  List<String>  slash类型注释
     *          result[1]  List<String>  star类型注释
     *          result[2]  String  已经析取过注释数据的代码
     */
    public static List<Object> preprocessComment(String originalCode) {
        List<Object> returnResults = new ArrayList<>();
        List<String> commentsInSlash = new ArrayList<>();
        List<String> commentsInStar = new ArrayList<>();
        int leftStar;
        int rightStar;
        int commentEnd;
        int commentBegin;
        String starComment;
        String absCode = originalCode;
        int lengthOfLines = originalCode.split("\n", -1).length;
        // Only a single line that is not blank is handled; for anything else an empty list is
        // returned, not three entries.
        if (lengthOfLines != 1 || originalCode.matches("\\s*")) {
            return returnResults;
        }
        // 将所有注释取出
        // 如果是第一个符号就是*/ ，那么*/之前就是注释
        rightStar = absCode.indexOf("*/", 0);
        if (rightStar >= 0) {
            leftStar = absCode.indexOf("/*", 0);
            if (leftStar < 0 || leftStar > rightStar) {
                int codeStartIndex = absCode.length() - absCode.replaceAll("^\\s+", "").length();
                starComment = absCode.substring(codeStartIndex, rightStar + 2);
                commentsInStar.add(starComment);
            }
        }
        for (int index = 0; index < absCode.length(); index = commentEnd + 1) {
            leftStar = absCode.indexOf("/*", index);
            if (leftStar < 0) {
                break;
            }
            rightStar = absCode.indexOf("*/", leftStar + 2);
            commentEnd = absCode.length() - 1;
            if (rightStar > 0) {
                commentEnd = rightStar + 1;
            }
            starComment = absCode.substring(leftStar, commentEnd + 1);
            commentsInStar.add(starComment);
        }
        // Comments were collected left to right and each replaceFirst masks the leftmost copy, so
        // the order of placeholders matches the order of the list.
        for (String star : commentsInStar) {
            if (absCode.contains(star)) {
                absCode = absCode.replaceFirst(Pattern.quote(star), SUBSTITUTE_COM2);
            }
        }
        commentBegin = absCode.indexOf("//", 0);
        if (commentBegin >= 0) {
            String slashComment = absCode.substring(commentBegin, absCode.length());
            commentsInSlash.add(slashComment);
            absCode = absCode.replaceFirst(Pattern.quote(slashComment), SUBSTITUTE_COM1);
        }
        returnResults.add(commentsInSlash);
        returnResults.add(commentsInStar);
        returnResults.add(absCode);
        return returnResults;
    }
    
    /**
     * 将comment进行回填
     * @param absResultList  preprocessComment返回的结果
     * @param absCode  需要回填的代码段
     * @return 回填注释后的代码
     */
    public static String restoreComment(List<Object> absResultList, String absCode) {
        List<String> commentsInSlash = (ArrayList<String>) absResultList.get(0);
        List<String> commentsInStar = (ArrayList<String>) absResultList.get(1);
        String resoredCode = absCode;

        // 先将slash注释回填
        for (String strInSlash : commentsInSlash) {
            // replaceFirst fills the leftmost remaining placeholder, so the lists must be in
            // left-to-right order; quoteReplacement keeps any $ and backslashes in the comments
            // literal.
            resoredCode = resoredCode.replaceFirst(SUBSTITUTE_COM1, Matcher.quoteReplacement(strInSlash));
        }

        // 再将star注释回填
        for (String strInStar : commentsInStar) {
            resoredCode = resoredCode.replaceFirst(SUBSTITUTE_COM2, Matcher.quoteReplacement(strInStar));
        }
        
        return resoredCode;
    }
    
    /**
     * 对预编译命令的注释拆分
     * @param line 预编译命令等，单行
     * @return 预编译的语句和注释部分
     */
    public static List<String> getPreCommentPart(String line) {
        int codeEndLoc = 0;
        int commentStart = 0;
        // 将字符串常量替换为等长的空白，避免字符串中的注释符号干扰
        String remainPart = CodeUtils.replaceStrLiteralKeepSameLength(line, " ");
        while (!remainPart.equals("")) {
            // 对于//和/*做寻找，检索注释类型
            int commentStart1 = remainPart.indexOf("/*");
            int commentStart2 = remainPart.indexOf("//");
            if (commentStart2 >= 0 && commentStart1 >= 0 && commentStart2 < commentStart1
                    || commentStart2 >= 0 && commentStart1 < 0) {
                // 只有//注释或者//注释在/*之前
                codeEndLoc += commentStart2;
                break;
            } else if (commentStart1 < 0 && commentStart2 < 0) {
                // 剩余部分没有注释
                codeEndLoc += remainPart.length();
                break;
            } else {
                // 遇到/*注释的情况
                int commentLeft = remainPart.indexOf("/*");
                if (commentLeft < 0) {
                    continue;
                }
                int commentRigth = remainPart.indexOf("*/", commentLeft + 2);
                if (commentRigth < 0) {
                    codeEndLoc += commentLeft;
                    break;
                } else {
                    // A closed block comment is skipped. commentStart records where it begins, and
                    // codeEndLoc moves past it, so offsets stay absolute while remainPart shrinks.
                    remainPart = remainPart.substring(commentRigth + 2);
                    commentStart = codeEndLoc + commentLeft;
                    codeEndLoc += commentRigth + 2;
                }
            }
        }
        if (remainPart.equals("")) {
            codeEndLoc = commentStart;
        }
        String codePart = line.substring(0, codeEndLoc);
        String commentPart = line.substring(codeEndLoc);
        Matcher matcher = COMMENT_PATTERN.matcher(line);    // #define hco_temp1 (1 / hco_temp0 % hco_temp0)    \n
        // A trailing continuation backslash overrides the split above: the code part loses its
        // trailing blanks, and the comment part is just the blanks and the backslash.
        if (matcher.find()) {
            codePart = matcher.group(1);
            commentPart = matcher.group(2);
        }
        List<String> result = new ArrayList<>();
        result.add(codePart);
        result.add(commentPart);
        return result;
    }
}
