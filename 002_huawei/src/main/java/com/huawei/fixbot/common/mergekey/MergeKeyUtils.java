/*
 * Builds an identifier for a reported defect by concatenating rule id, file name, function name,
 * extra message and whitespace-stripped buggy code. That text is then hashed with MD5 into a
 * 32-character lowercase hex string. The overload taking a code action first extracts those parts
 * through CodeActionUtils and FileUtil, then delegates.
 */
package com.huawei.fixbot.common.mergekey;

import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.lsp.BaseTextDocumentService;
import com.huawei.fixbot.common.utils.CodeActionUtils;
import com.huawei.fixbot.common.utils.FileUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.lsp4j.CodeAction;

/**
 * Conflict Merge Key Tool Class
 **/
public class MergeKeyUtils {
    /**
     * Generating a conflict Merge Key
     *
     * @param ruleId rule ID
     * @param fileName file name
     * @param functionName Function name of the code snippet
     * @param extraMsg Necessary information is found from SARIF
     * @param mainBuggyCode Main defective code
     * @return MD5 hash of all information
     */
    public static String generateMergeKey(String ruleId, String fileName, String functionName, String extraMsg,
                                          String mainBuggyCode) {
        StringBuilder sb = new StringBuilder();
        // Whitespace is removed so that reformatting the defective code does not change the key.
        String curMainBuggyCode = delBlank(mainBuggyCode);

        // Parts are joined with no separator; a null function name, extra message or code
        // contributes nothing.
        sb.append(ruleId)
            .append(fileName)
            .append(functionName == null ? "" : functionName)
            .append(extraMsg == null ? "" : extraMsg)
            .append(curMainBuggyCode == null ? "" : curMainBuggyCode);
        // Returns null if the MD5 algorithm is unavailable.
        return md5(sb.toString());
    }

    public static String generateMergeKey(BaseTextDocumentService service, CodeAction action, String uri,
                                          String fileContent, List<FunctionRange> functionRanges, Language language) {
        String ruleId = CodeActionUtils.getRuleIdFromCodeAction(service, action, language);
        String fileName = FileUtil.getFileNameFromUri(uri);
        String functionName = CodeActionUtils.getFunctionNameFromCodeAction(action, functionRanges);
        // The extra message is always empty on this path.
        String extraMsg = "";
        String mainBuggyCode = CodeActionUtils.getMainBuggyCodeFromCodeAction(fileContent, action);
        return generateMergeKey(ruleId, fileName, functionName, extraMsg, mainBuggyCode);
    }

    public static String md5(String plainText) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] byteString = md.digest();
            StringBuilder buf = new StringBuilder("");

            // Each byte widens to a signed int in the range -128..127.
            for (int b : byteString) {
                int size = b;
                if (size < 0) {
                    // Maps negative values into 0..255; for example, byte -1 becomes 255 and is
                    // written as "ff".
                    size += 256;
                }

                if (size < 16) {
                    // Pads values below 16 to two digits, so 10 becomes "0a" and the 16-byte
                    // digest always yields 32 characters.
                    buf.append("0");
                }
                buf.append(Integer.toHexString(size));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String delBlank(String str) {
        String res = "";
        // Null and empty input both give the empty string.
        if (StringUtils.isEmpty(str)) {
            return res;
        }
        // Strips every whitespace character, so "int a = 1;\n" becomes "inta=1;".
        res = str.replaceAll("\\s*|\t|\r|\n", "");
        return res;
    }
}
