/*
 * Answers whether a function identifier is in a fixed set of bounds-checked memory, string and
 * formatted-I/O function names. Two private builders each return a name set, and a third merges
 * both into the single set that isSafeFunc queries.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.safefunccheckedreturn;

import com.google.common.collect.Sets;

import java.util.Set;

@Deprecated
public class SafeFunc {

    /**
     * Static fields initialise in declaration order, so these two must stay above SAFE_FUNCS,
     * whose builder reads them; placed below it, they would still be null.
     */
    private static final Set<String> HW_SAFE_FUNCS = initHWSafeFuncs();
    private static final Set<String> MS_SAFE_FUNCS = initMSSafeFuncs();
    private static final Set<String> SAFE_FUNCS = initSafeFuncs();

    public static boolean isSafeFunc(String funcId) {
        // Exact, case-sensitive match: "memcpy_s" returns true, while "memcpy" or "MEMCPY_S"
        // return false.
        return SAFE_FUNCS.contains(funcId);
    }

    private static Set<String> initSafeFuncs() {
        Set<String> safeFuncs = Sets.newHashSet();
        safeFuncs.addAll(HW_SAFE_FUNCS);
        safeFuncs.addAll(MS_SAFE_FUNCS);
        return safeFuncs;
    }

    private static Set<String> initHWSafeFuncs() {
        return Sets.newHashSet(
                "memcpy_s", "wmemcpy_s",
                "memmove_s", "wmemmove_s",
                "strcpy_s", "wcscpy_s",
                "strncpy_s", "wcsncpy_s",
                "strcat_s", "wcscat_s",
                "strncat_s", "wcsncat_s",
                "sprintf_s", "swprintf_s",
                "vsprintf_s", "vswprintf_s",
                "snprintf_s", "vsnprintf_s",
                "scanf_s", "wscanf_s",
                "vscanf_s", "vwscanf_s",
                "fscanf_s", "fwscanf_s",
                "vfscanf_s", "vfwscanf_s",
                "sscanf_s", "swscanf_s",
                "vsscanf_s", "vswscanf_s",
                "gets_s",
                "memset_s",
                "strcpy_sp", "strncpy_sp",
                "strcat_sp", "strncat_sp",
                "memcpy_sp", "memset_sp",
                "snprintf_truncated_s", "vsnprintf_truncated_s");
    }

    private static Set<String> initMSSafeFuncs() {
        return Sets.newHashSet(
                "_snprintf_s", "_snwprintf_s", "_vsnwprintf_s",
                "_snscanf_s");
    }
}
