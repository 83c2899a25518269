/*
 * Its message is the fixed text followed directly by getName(); a null language throws
 * NullPointerException.
 */
package com.huawei.fixbot.common.exception;

import com.huawei.fixbot.common.Language;

/*
 * unsupported language exception
 *
 */
public class UnSupportedLanguageException extends FixBotException {
    public UnSupportedLanguageException(Language language) {
        super("unsupported language" + language.getName());
    }
}
