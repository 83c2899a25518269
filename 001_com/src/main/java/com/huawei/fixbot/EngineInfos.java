/*
 * Enumerates engine and language pairs, one constant per C or C++ variant, with Lombok generating
 * the constructor and getters. Both SEC_A constants carry the SEC_SOLAR engine name.
 */
package com.huawei.fixbot;

import static com.huawei.fixbot.CppConsts.CLANG_TIDY;
import static com.huawei.fixbot.CppConsts.FIX_BOT_ENGINE_CXX;
import static com.huawei.fixbot.CppConsts.SEC_SOLAR;

import com.huawei.fixbot.common.Language;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum EngineInfos {
    CLANG_TIDY_CPP(CLANG_TIDY, Language.CPP),
    CLANG_TIDY_C(CLANG_TIDY,Language.C),
    CDT_CPP(FIX_BOT_ENGINE_CXX,Language.CPP),
    CDT_C(FIX_BOT_ENGINE_CXX,Language.C),
    SEC_A_CPP(SEC_SOLAR, Language.CPP),
    SEC_A_C(SEC_SOLAR, Language.C);
    @Getter
    private final String engineName;
    @Getter
    private final Language language;

}
