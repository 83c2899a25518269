/*
 * Flags object-like macros that redefine a standard C library or built-in function name. Each
 * macro definition in the parsed translation unit has its name looked up in BUILT_IN_FUNCTIONS.
 * Unless its expansion looks like an underscore-wrapped alias, a defect is saved at the macro's
 * starting line with the rule's description. getFixerInfo builds the rule type and message once
 * and reuses them for every defect, and the file's collected defect list is returned after the
 * scan.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTPreprocessorFunctionStyleMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class BuiltInFunctionSemanticLostChecker extends CxxGenericDefectFixer {
    /**
     * Names whose redefinition by #define is reported, covering math and complex functions with
     * their suffixed variants, __builtin_ forms, character classifiers, stdio, string and memory
     * routines. Only membership is tested with contains, so a name listed twice changes nothing.
     * The match is exact and case-sensitive: defining exit matches, while EXIT or Malloc does not.
     */
    static final List<String> BUILT_IN_FUNCTIONS = Arrays.asList("_exit", "alloca", "bcmp", "bzero", "dcgettext",
            "dgettext", "dremf", "dreml", "drem", "exp10f", "exp10l", "exp10", "ffsll", "ffsl", "ffs",
            "fprintf_unlocked", "fputs_unlocked", "gammaf", "gammal", "gamma", "gammaf_r", "gammal_r", "gamma_r",
            "gettext", "index", "isascii", "j0f", "j0l", "j0", "j1f", "j1l", "j1", "jnf", "jnl", "jn", "lgammaf_r",
            "lgammal_r", "lgamma_r", "mempcpy", "pow10f", "pow10l", "pow10", "printf_unlocked", "rindex", "scalbf",
            "scalbl", "scalb", "signbit", "signbitf", "signbitl", "signbitd32", "signbitd64", "signbitd128",
            "significandf", "significandl", "significand", "sincosf", "sincosl", "sincos", "stpcpy", "stpncpy",
            "strcasecmp", "strdup", "strfmon", "strncasecmp", "strndup", "strnlen", "toascii", "y0f", "y0l", "y0",
            "y1f", "y1l", "y1", "ynf", "ynl", "yn", "_Exit", "acoshf", "acoshl", "acosh", "asinhf", "asinhl", "asinh",
            "atanhf", "atanhl", "atanh", "cabsf", "cabsl", "cabs", "cacosf", "cacoshf", "cacoshl", "cacosh", "cacosl",
            "cacos", "cargf", "cargl", "carg", "casinf", "casinhf", "casinhl", "casinh", "casinl", "casin", "catanf",
            "catanhf", "catanhl", "catanh", "catanl", "catan", "cbrtf", "cbrtl", "cbrt", "ccosf", "ccoshf", "ccoshl",
            "ccosh", "ccosl", "ccos", "cexpf", "cexpl", "cexp", "cimagf", "cimagl", "cimag", "clogf", "clogl", "clog",
            "conjf", "conjl", "conj", "copysignf", "copysignl", "copysign", "cpowf", "cpowl", "cpow", "cprojf",
            "cprojl", "cproj", "crealf", "creall", "creal", "csinf", "csinhf", "csinhl", "csinh", "csinl", "csin",
            "csqrtf", "csqrtl", "csqrt", "ctanf", "ctanhf", "ctanhl", "ctanh", "ctanl", "ctan", "erfcf", "erfcl",
            "erfc", "erff", "erfl", "erf", "exp2f", "exp2l", "exp2", "expm1f", "expm1l", "expm1", "fdimf", "fdiml",
            "fdim", "fmaf", "fmal", "fmaxf", "fmaxl", "fmax", "fma", "fminf", "fminl", "fmin", "hypotf", "hypotl",
            "hypot", "ilogbf", "ilogbl", "ilogb", "imaxabs", "isblank", "iswblank", "lgammaf", "lgammal", "lgamma",
            "llabs", "llrintf", "llrintl", "llrint", "llroundf", "llroundl", "llround", "log1pf", "log1pl", "log1p",
            "log2f", "log2l", "log2", "logbf", "logbl", "logb", "lrintf", "lrintl", "lrint", "lroundf", "lroundl",
            "lround", "nearbyintf", "nearbyintl", "nearbyint", "nextafterf", "nextafterl", "nextafter", "nexttowardf",
            "nexttowardl", "nexttoward", "remainderf", "remainderl", "remainder", "remquof", "remquol", "remquo",
            "rintf", "rintl", "rint", "roundf", "roundl", "round", "scalblnf", "scalblnl", "scalbln", "scalbnf",
            "scalbnl", "scalbn", "snprintf", "tgammaf", "tgammal", "tgamma", "truncf", "truncl", "trunc", "vfscanf",
            "vscanf", "vsnprintf", "acosf", "acosl", "asinf", "asinl", "atan2f", "atan2l", "atanf", "atanl", "ceilf",
            "ceill", "cosf", "coshf", "coshl", "cosl", "expf", "expl", "fabsf", "fabsl", "floorf", "floorl", "fmodf",
            "fmodl", "frexpf", "frexpl", "ldexpf", "ldexpl", "log10f", "log10l", "logf", "logl", "modfl", "modf",
            "powf", "powl", "sinf", "sinhf", "sinhl", "sinl", "sqrtf", "sqrtl", "tanf", "tanhf", "tanhl", "tanl",
            "__builtin_fabsfn", "__builtin_fabsfnx", "__builtin_copysignfn", "__builtin_copysignfnx", "fabsfn",
            "fabsfnx", "copysignfn", "copysignfnx", "_Floatn", "_Floatnx", "iswalnum", "iswalpha", "iswcntrl",
            "iswdigit", "iswgraph", "iswlower", "iswprint", "iswpunct", "iswspace", "iswupper", "iswxdigit", "towlower",
            "towupper", "abort", "abs", "acos", "asin", "atan2", "atan", "calloc", "ceil", "cosh", "cos", "exit", "exp",
            "fabs", "floor", "fmod", "fprintf", "fputs", "frexp", "fscanf", "isalnum", "isalpha", "iscntrl", "isdigit",
            "isgraph", "islower", "isprint", "ispunct", "isspace", "isupper", "isxdigit", "tolower", "toupper", "labs",
            "ldexp", "log10", "log", "malloc", "memchr", "memcmp", "memcpy", "memset", "modf", "pow", "printf",
            "putchar", "puts", "scanf", "sinh", "sin", "snprintf", "sprintf", "sqrt", "sscanf", "strcat", "strchr",
            "strcmp", "strcpy", "strcspn", "strlen", "strncat", "strncmp", "strncpy", "strpbrk", "strrchr", "strspn",
            "strstr", "tanh", "tan", "vfprintf", "vprintf", "vsprintf", "isgreater", "isgreaterequal", "isless",
            "islessequal", "islessgreater", "isunordered", "fpclassify", "isfinite", "isinf_sign", "isnormal",
            "signbit", "isinf", "isnan", "fopen", "fseek", "ftell", "realloc", "free");

    /**
     * Walks every macro definition the parser recorded for the translation unit, in the order
     * getMacroDefinitions returns them, and saves one defect per offending macro. A file without
     * macros returns the current defect list unchanged.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        IASTPreprocessorMacroDefinition[] marcoDefinitions = translationUnit.getMacroDefinitions();
        for (IASTPreprocessorMacroDefinition macroDefinition : marcoDefinitions) {
            // Function-style macros such as #define malloc(n) my_alloc(n) are skipped, so a
            // parameterised wrapper never reports. Only object-like definitions such as #define
            // malloc my_alloc are checked.
            if (macroDefinition instanceof IASTPreprocessorFunctionStyleMacroDefinition) {
                continue;
            }
            // The name is compared as plain text, so #define strlen x gives strlen, which is in
            // the list and goes on to the expansion test.
            String macroName = macroDefinition.getName().toString();
            String macroExpansion = macroDefinition.getExpansion();
            if (!BUILT_IN_FUNCTIONS.contains(macroName)) {
                continue;
            }
            // expansions to underscore-wrapped names are treated as intended aliases
            if (macroExpansion.startsWith("_") || macroExpansion.endsWith("_")) {
                continue;
            }
            // Worked cases: #define strdup _strdup and #define strdup strdup_ are skipped by the
            // check above. #define strdup my_strdup reaches here and is reported on the line where
            // the definition starts. An empty #define free also reaches here, because an empty
            // expansion neither starts nor ends with an underscore.
            saveDefectInstance(macroDefinition.getFileLocation().getStartingLineNumber(),
                    getFixerInfo().getDescription());
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Lazily creates the rule metadata on the first call and stores it in fixerInfo, so every
        // later call returns the same object, including the one made for each defect in the loop
        // above.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_BUILT_IN_FUNCTION_SEMANTIC_LOST;
            // The message is fixed text; nothing in this class replaces the word 'string' with the
            // macro's name.
            info.description = "function 'string' #define'd, semantics may be lost.";
            fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
