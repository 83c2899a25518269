package com.huawei.codebot.analyzer.cxx.hwconvention.encodechecker;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * utfcoding format detection
 *
 */
public class UseUtf8EncodeChecker extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(UseUtf8EncodeChecker.class);
    
    private void check(CxxFileModel fileModel) {
        String filePath = fileModel.getFilePath();
        File file = new File(filePath);
        // A path that does not exist on disk yields no defect and no log entry.
        if (!file.exists()) {
            return;
        }
        try (FileInputStream inputStream = FileUtils.openInputStream(file)) {
            // Charset detection and the byte scan run under a class-wide lock, so only one
            // instance checks a file at a time.
            synchronized (UseUtf8EncodeChecker.class) {
                try {
                    Charset charset = com.huawei.codebot.utils.FileUtils.detectCharset(filePath);
                    if (!Charset.availableCharsets().values().contains(charset)) {
                        String defectMsg = this.getFixerInfo().getDescription();
                        saveDefectInstance(0, 0, defectMsg);
                    }
                    // The name test comes first, so a UTF-8 file never has its bytes read; under
                    // any other charset, a file made only of bytes 0..127 passes.
                    if (! charset.name().equals("UTF-8") && !UseUtf8EncodeChecker.isAllASCII(inputStream)) {
                        String defectMsg = this.getFixerInfo().getDescription();
                        saveDefectInstance(0, 0, defectMsg);
                    }

                } 
                catch (IOException ex) {
                    logger.error("error in detectCharset: " + ex.getMessage());
                }

            }
        } catch (IOException e) {
            logger.error("io failed.");
        }

    }
    
    /**
     * Closes a possibly null resource, logging a failure rather than rethrowing it.
     */
    public static void closeResource(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.error("close IO reader fail: " + e.getMessage());
            }
        }
    }

    public static boolean isAllASCII(InputStream in) throws IOException {
        boolean ret = true;
        int read;
        // Reads byte by byte from the stream's current position and stops at the first byte above
        // 127 or at end of stream (-1), so an empty stream counts as all ASCII.
        do {
            read = in.read();
            if (read > 127) {
                ret = false;
                break;
            }
        } while (read != -1);
        return ret;
    }


    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        try {
            // Outside one-click mode the fix does nothing; the file lines and line break come from
            // the base class's state for the current file.
            if (arguments.isOneClick()) {
                com.huawei.codebot.utils.FileUtils.writeNewFileSimpleUtf8(defectWarning.getMainBuggyFilePath(),
                        getCurrentFileLines(), getLineBreak(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.error("change the charset to UTF-8 failed: " + defectWarning.getMainBuggyFilePath() + e.getMessage());
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_USE_UTF8_ENCODE;
            info.description = "UTF-8 encoding for non-pure ASCII source files.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
