/*
 * Names the kinds of context recorded around a safe-function call; GuidedInstance passes these to
 * template abstraction and uses a constant's name() as a context key.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.safefunccheckedreturn;

@Deprecated
public enum  ContextType {
    SafeFuncCallArg,
    SafeFuncCallId,//安全函数调用ID
    EnclosingFuncDeclarator,
    PureSafeFuncCall,//纯安全函数调用
    SafeFuncCallRetVarId,//安全函数返回变量值
    SafeFuncCallRetVarType,//安全函数返回值类型
    DefinedSafeFuncCallRetVarDecl,
    DefinedVarDecl,
    LineNumOfSafeFuncCallRetVarDecl,
    EnclosingFuncId  //安全函数所在的外层函数ID
}
