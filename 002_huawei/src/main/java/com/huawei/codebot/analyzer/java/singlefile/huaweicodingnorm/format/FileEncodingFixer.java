package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports source files that are not UTF-8 encoded.
 */
public class FileEncodingFixer extends JavaGenericDefectFixer {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final int MAX_SIZE = 5 * 1024 * 1024;
    private static final Logger LOGGER = LoggerFactory.getLogger(FileEncodingFixer.class);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        if (!isUTF8Encoding(this.getCurrentFilePath())) {
            DefectInstance instance = createADummyDefectInstance(1, 1, 1, 1);
            saveDefectInstance(instance);
        }
        return getCurrentFileDefectInstances();
    }

    /**
     * Any exception, such as a missing or unreadable file, yields false, so the file is reported.
     * For an empty file available() is 0, read on a zero-length buffer returns 0 rather than -1,
     * and decoding nothing succeeds, so the result is true.
     */
    private boolean isUTF8Encoding(String filePath) {
        FileInputStream inputStream = null;
        BufferedInputStream input = null;
        try {
            inputStream = new FileInputStream(filePath);
            input = new BufferedInputStream(inputStream);
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            decoder.reset();
            // files larger than MAX_SIZE are not checked
            if (input.available() > MAX_SIZE) {
                return true;
            }
            // The buffer is sized from available(), the byte count the stream reports as readable
            // without blocking; the loop ends once a buffer decodes or at end of stream.
            byte[] buffer = new byte[input.available()];
            boolean identified = false;
            while (input.read(buffer) != -1 && !identified) {
                identified = identify(buffer, decoder);
            }
            input.close();
            return identified;
        } catch (Exception e) {
            return false;
        } finally {
            // Both the raw stream and its buffered wrapper are closed here, and a close failure is
            // only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error("Close fileInputStream failed");
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.error("Close bufferedInputStream failed");
                }
            }
        }
    }

    /**
     * A decoder from newDecoder reports malformed or unmappable input by throwing
     * CharacterCodingException, which becomes false; the whole buffer is decoded in one call.
     */
    private boolean identify(byte[] bytes, CharsetDecoder decoder) {
        try {
            decoder.decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException e) {
            return false;
        }
        return true;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FILE_ENCODING;
            fixerInfo.description = DefectFixerType4Java.FILE_ENCODING.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
