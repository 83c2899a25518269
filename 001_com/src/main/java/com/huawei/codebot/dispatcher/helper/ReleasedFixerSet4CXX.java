/*
 * Maps rule types of the C and C++ analyzer to the classes that implement them, and builds a fixer
 * object on request. A static initializer fills one shared concurrent map once, when the class is
 * first initialized, and nothing shown writes to the map after that. createGenericDefectFixer
 * turns a rule name string into a DefectFixerType4C constant and checks that the constant has an
 * entry. It then instantiates the mapped class through its no-argument constructor and returns the
 * result as a GenericDefectFixer. A rule type is usable only if DefectFixerType4C knows its name
 * and the static block registered it.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseAbsolutePathCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseActionWordCommentCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseAssetCallCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseBarredFuncCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseFalsePassCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseFunctionIntegrityCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseHardCodedCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseLogFuncCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCasePathConnectorCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCasePostProcessingFunctionCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCasePrintFuncCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseProcessFunctionCommentCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseStorageCheck;
import com.huawei.codebot.analyzer.cxx.cpptestcase.CppTestCaseSysCommandCheck;
import com.huawei.codebot.analyzer.cxx.definetempvariable.DefineTempVariableChecker;
import com.huawei.codebot.analyzer.cxx.dt.DevTestProcessFunctionCommentCheck;
import com.huawei.codebot.analyzer.cxx.dt.DevTestResultCheck;
import com.huawei.codebot.analyzer.cxx.dt.DevTestSingleResponsibilitiesCheck;
import com.huawei.codebot.analyzer.cxx.edkii.EdkiiInEnglishCommentChecker;
import com.huawei.codebot.analyzer.cxx.edkii.FileNameUpperCamelCaseChecker;
import com.huawei.codebot.analyzer.cxx.hadeschecker.BacktraceSymbolsChecker;
import com.huawei.codebot.analyzer.cxx.hadeschecker.DBObjectFreeChecker;
import com.huawei.codebot.analyzer.cxx.hadeschecker.PushCurDataChecker;
import com.huawei.codebot.analyzer.cxx.his.FunctionCommentDensityChecker;
import com.huawei.codebot.analyzer.cxx.his.FunctionGotoNumberChecker;
import com.huawei.codebot.analyzer.cxx.his.FunctionRecursionChecker;
import com.huawei.codebot.analyzer.cxx.his.FunctionVocabularFrequencyChecker;
import com.huawei.codebot.analyzer.cxx.his.NonCyclePathLimitedChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.PreprocessorDirectivePairChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.arrayseclarationsize.ArrayDeclarationSizeChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.autoptr.NoUseAutoPtrChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.basictypealias.BasicTypeAliasChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.bitwiseoperator.BitwiseOperatorFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.charstar.NoUseCharStarChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.classvarstyledetection.ClassVarStyleDetectionChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.commentedoutcode.CommentedOutCodeFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.commentlocation.CommentLocationFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.commentspace.CodeCommentWhitespaceFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.commentspace.CommentContentWhitespaceFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.commentspace.CommentWhitespaceFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.correspondingheader.CorrespondingHeaderChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.cppfileextension.CppFileExtensionChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.definelength.DefineLengthLimitChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.defineparamdp.DefineParamLimitChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.deletenamespace.DeleteNameSpaceFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.dynamiccast.NoUseDynamicCastChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.elsebranch.ElseBranchChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.emptycatch.EmptyCatchFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.encodechecker.UseUtf8EncodeChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.enumuniquevalues.EnumUniqueValuesChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.expressionoperateorder.ExpressionOperateOrderChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.externhasinclude.ExternHasIncludeChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.externhasinclude.ExternHasIncludeFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.fileheadcomment.FileHeadCommentChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.fileheadcommentcompatibleoh.FileHeadCommentOHChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.filename.FileNameLowercaseChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.filenamecommentdp.FileNameCommentChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.filenamesameasclassname.FileNameSameAsClassNameChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.forbidexternexternals.ForbidExternExternalsCheck;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.classscopeorder.ClassScopeOrderFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.ConstructInitialAlignConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.InitialIndentationConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.blanklinefixer.BlankLinesConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.classscopeorderfixer.ClassScopeOrderConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.fieldreferencefixer.FieldReferenceIndentFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funccallparamfixer.FunctionParamAlignVisitor;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funcdeclparamfixer.FunctionDeclParamAlignChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funcdeclparamfixer.FunctionDeclParenthesisAndParamTypeChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funcdeclparamfixer.FunctionReturnTypeQualifierNameOneLineChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.ifelseonelinefixer.FunctionElseConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.indentoffourspaces.IndentConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.krstylefixer.KRStyleDefectConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.linelengthfixer.LineLengthConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.multivaronelinefixer.MultiVarAndAssignmentOnelineConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.multivaronelinefixer.OneStatementOneLineChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.pointerreferencefixer.PointerDeclarationConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.pointerreferencefixer.ReferenceTypeConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.precompileindentfixer.PrecompilePositionConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.shieldspacefixer.ShieldSpaceConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.structunionfixer.StructUnionInitConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.switchindentfixer.SwitchIndentationDefectVisitor;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.CxxOneClickFormatFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.KernelOneClickFormatFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.krstyle.KRStyleChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.functiondecl.FunctionDeclChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.indentoffourspaces.IndentOfFourSpacesFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.indentusingtab.IndentUsingTabFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.precompileposition.PrecompilePositionFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.structunioninit.StructUnionInitFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.tabtranstospace.TabTransToSpaceFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.formatonlyfunctioncomment.FormatOnlyFunctionCommentFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.forwarddeclaration.NoUseForwardDeclarationChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.functionbestinglevel.FunctionNestingLevelVisitor;
import com.huawei.codebot.analyzer.cxx.hwconvention.functionlikemacro.MultiStatementFunctionInMacroFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.functionreturncode.FunctionReturnCodeChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.functionsize.FunctionSizeChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.funparapointer.FunParaPointerDetectChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.globalfuncusenamespace.GlobalFuncUseNameSpaceOrStaticChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.globalvariablesasinterfaces.GlobalVariablesAsInterfacesChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.handlerreturnvalue.HandlerReturnValueChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.headerextension.HeaderExtensionChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.headerfilenouse.HeaderfileNoUseChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.inlinefunctionsize.InlineFunctionSizeVisitor;
import com.huawei.codebot.analyzer.cxx.hwconvention.keywordindefine.KeywordInDefineChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.macrodefinitionendwithcemicolon.MacroDefinitionEndwithSemicolonChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.macronamessameaskeywords.MacroNamesSameAsKeywordsChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.magicnumber.MagicNumberVisitor;
import com.huawei.codebot.analyzer.cxx.hwconvention.nouseglobalvar.NoUseGlobalVarChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.obsoletefunc.ObsoleteFuncFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.onetypecomment.OneTypeComment;
import com.huawei.codebot.analyzer.cxx.hwconvention.operandorder.OperandOrderInRelationalExpressionFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.redundantinit.RedundantInitFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.reservedidentifiers.ReservedIdentifiersChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.returnandoutput.ReturnAndOutputChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.samevarnotuseindefferentscope.SameVarNotUseInDefferentScopeChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.sharedptr.NoUseNewSharedPtrChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.sharedptr.NoUseSharedPtrChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.switchbranch.SwitchBranchChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.switchcasewithbreak.SwitchCaseWithBreakVisitor;
import com.huawei.codebot.analyzer.cxx.hwconvention.switchdefault.SwitchDefaultVisitor;
import com.huawei.codebot.analyzer.cxx.hwconvention.todochecker.TodoChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.uniqueptr.NoUseNewUniquePtrChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.usefunctioninsteadofmacro.UseFunctionInsteadOfMacroChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.usesmartpointer.UseSmartPointerInsteadofOriginPointerChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.usingnamespace.UsingShouldAfterIncludeAndNotExistInHeaderFileChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.variabledenotinoneline.VariableDefineNotOneLine;
import com.huawei.codebot.analyzer.cxx.hwconvention.variablename.VariableNameChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.variablesclose.DeclareAndInitializeVariablesCloseUsedChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.varwithunaryopt.VarWithUnaryOptVisitor;
import com.huawei.codebot.analyzer.cxx.kernel.AllParNameStyleChecker;
import com.huawei.codebot.analyzer.cxx.kernel.EnglishCommentChecker;
import com.huawei.codebot.analyzer.cxx.kernel.EnumAndMacroNameChecker;
import com.huawei.codebot.analyzer.cxx.kernel.ExportMacroClosetoFuncDefChecker;
import com.huawei.codebot.analyzer.cxx.kernel.ForceConvertVoidPtrChecker;
import com.huawei.codebot.analyzer.cxx.kernel.FuncMacroAsLeftValueChecker;
import com.huawei.codebot.analyzer.cxx.kernel.GotoLabelTooSimpleChecker;
import com.huawei.codebot.analyzer.cxx.kernel.InlinefuncAndFuncStyleMacroLengthChecker;
import com.huawei.codebot.analyzer.cxx.kernel.KernelIndentationChecker;
import com.huawei.codebot.analyzer.cxx.kernel.LocalVariableCountVisitor;
import com.huawei.codebot.analyzer.cxx.kernel.MultiBranchIfStatementBracketVisitor;
import com.huawei.codebot.analyzer.cxx.kernel.NumPrintUseBracketVisitor;
import com.huawei.codebot.analyzer.cxx.kernel.SingleBranchIfAndLoopBracketVisitor;
import com.huawei.codebot.analyzer.cxx.kernel.SwitchIndentationVisitor;
import com.huawei.codebot.analyzer.cxx.kernel.VarNameStyleVisitor;
import com.huawei.codebot.analyzer.cxx.maple.ClassScopeOrderMaple;
import com.huawei.codebot.analyzer.cxx.maple.CodeLengthCheckMaple;
import com.huawei.codebot.analyzer.cxx.maple.IndentCheckerMaple;
import com.huawei.codebot.analyzer.cxx.maple.KRStyleCheckerMaple;
import com.huawei.codebot.analyzer.cxx.maple.PrecompilePositionCheckerMaple;
import com.huawei.codebot.analyzer.cxx.maple.SwitchIndentationVisitorMaple;
import com.huawei.codebot.analyzer.cxx.misrarules.DefinedStandardFormsChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.ErrnoShallNotBeUsedChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.FunctionDeclParamIdentifierNotLackChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.FunctionWithoutParamUseVoidChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.NestingOfCommentsChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.NoUseContinueChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.NoUseSignalHeaderFileChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.NoUseStdioHeaderFileChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.NoUseStdlibAtfuncChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.NoUseStdlibOtherfuncChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.NoUseUndefChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.OffsetofShallNotBeUsedChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.OneBreakAtMostChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.OnlyBlockCommentsChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.SetjmpAndLongjmpShallNotBeUsedChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.SharpSymbolUseChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.SharpSymbolUseTimesChecker;
import com.huawei.codebot.analyzer.cxx.misrarules.SwitchStmtHasOneCaseClsAtLstChecker;
import com.huawei.codebot.analyzer.cxx.pclint.AssignToArrayParameterVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.BaseWithNoAccessSpecifierChecker;
import com.huawei.codebot.analyzer.cxx.pclint.BitFieldSizeExceedVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.BuiltInFunctionSemanticLostChecker;
import com.huawei.codebot.analyzer.cxx.pclint.CCommentContainsCppComment;
import com.huawei.codebot.analyzer.cxx.pclint.CStyleComment;
import com.huawei.codebot.analyzer.cxx.pclint.CaseDefaultInLoopVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.CastConstToNonconstVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.CompareTypeWithEOFVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.ConditionalOperatorFalseExpressionChecker;
import com.huawei.codebot.analyzer.cxx.pclint.ConstFunctionExposeInternalPointerChecker;
import com.huawei.codebot.analyzer.cxx.pclint.CppCommentContainsCComment;
import com.huawei.codebot.analyzer.cxx.pclint.CppStyleCommentContinuedViaBackSlash;
import com.huawei.codebot.analyzer.cxx.pclint.DefinitionNotEndInOneFileVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.DeleteOperatorNULLParameterChecker;
import com.huawei.codebot.analyzer.cxx.pclint.DeprecatedNameChecker;
import com.huawei.codebot.analyzer.cxx.pclint.ElaborateTypeTagReuseVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.EndOfCommentNotWithinCommentChecker;
import com.huawei.codebot.analyzer.cxx.pclint.EnumOutOfRangeVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.FieldWidthForFlagStringChecker;
import com.huawei.codebot.analyzer.cxx.pclint.ForConditionIncrementInconsistentVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.ForFirstExpressionLackSideEffectVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.ForIncrementDirectionInconsistentVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.ForIncrementIsNullVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.ForIncrementReuseVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.ForInitIncrementInconsistentVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.ForThirdExpressionLackSideEffectVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.FunctionWithoutReturnVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.GetsVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.IdentifierClashChecker;
import com.huawei.codebot.analyzer.cxx.pclint.IfConditionExitLeftHandVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.InconsistentBracingVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.InlineVirtualFunctionChecker;
import com.huawei.codebot.analyzer.cxx.pclint.LabelNotReferencedChecker;
import com.huawei.codebot.analyzer.cxx.pclint.LintCommentInSameLineChecker;
import com.huawei.codebot.analyzer.cxx.pclint.MemberNotInitializedInInitializerChecker;
import com.huawei.codebot.analyzer.cxx.pclint.MultipleAssignmentOperatorChecker;
import com.huawei.codebot.analyzer.cxx.pclint.MultipleCopyConstructorChecker;
import com.huawei.codebot.analyzer.cxx.pclint.NamespaceInExternChecker;
import com.huawei.codebot.analyzer.cxx.pclint.OpenFileWithWildcardPatternVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.ParamOfMacroFoundWithinStringChecker;
import com.huawei.codebot.analyzer.cxx.pclint.ParameterPrecedingEllipsisVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.PreprocessorInFunctionInvocationChecker;
import com.huawei.codebot.analyzer.cxx.pclint.RedeclarationHideFunctionVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.RedundantCharChecker;
import com.huawei.codebot.analyzer.cxx.pclint.RepeatedFriendDeclarationChecker;
import com.huawei.codebot.analyzer.cxx.pclint.SelfAssignmentChecker;
import com.huawei.codebot.analyzer.cxx.pclint.SpecifierOrderVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.StaticVariableInInlineFunctionVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.StringFollowingPreprocessorChecker;
import com.huawei.codebot.analyzer.cxx.pclint.StringizeBeforeMacroChecker;
import com.huawei.codebot.analyzer.cxx.pclint.SuspiciousBackslashUsageChecker;
import com.huawei.codebot.analyzer.cxx.pclint.SuspiciousConstantVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.SuspiciousHexadecimalStringVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.SuspiciousUnaryVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.SwitchControllerConstantVisitor;
import com.huawei.codebot.analyzer.cxx.pclint.ThrowNULLChecker;
import com.huawei.codebot.analyzer.cxx.pclint.TrigraphInComment;
import com.huawei.codebot.analyzer.cxx.pclint.TrigraphSequenceChecker;
import com.huawei.codebot.analyzer.cxx.pclint.UncaughtExpNotOnThrowListChecker;
import com.huawei.codebot.analyzer.cxx.pclint.UnexpectedNegativeIndentationChecker;
import com.huawei.codebot.analyzer.cxx.pclint.UnexpectedPositiveIndentationChecker;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseAbsolutePathCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseActionWordCommentCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseAssetCallCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseBarredFuncCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseFalsePassCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseFunctionIntegrityCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseHardCodedCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseLogFuncCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCasePathConnectorCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCasePostProcessingFunctionCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCasePrintFuncCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseProcessFunctionCommentCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseStorageCheck;
import com.huawei.codebot.analyzer.cxx.testcase.TestCaseSysCommandCheck;
import com.huawei.codebot.analyzer.cxx.wireless.CodeCheckSuppressedInComment;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.IRuleType;
import com.huawei.codebot.framework.exception.CodeBotMissArgumentException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds only static state and one static factory method, so callers use the class name and need no
 * instance. Calling the static method triggers class initialization first, so the static block has
 * fully populated the registry before any lookup runs.
 */
public class ReleasedFixerSet4CXX {
    /**
     * Registry from rule type to implementing class. The value type is a raw Class, so the
     * compiler never checks that a value is a GenericDefectFixer; only the cast at the end of
     * createGenericDefectFixer checks that. ConcurrentHashMap rejects null keys and values, so a
     * null constant in any put below would make the static block throw and leave the class
     * unusable. Putting the same key twice keeps only the later class, so each rule type resolves
     * to at most one implementation. Registration order has no effect on lookups.
     */
    private static ConcurrentMap<IRuleType, Class> releasedFixers = new ConcurrentHashMap<>();

    static {
        // Every entry below pairs one DefectFixerType4C constant with a class literal, and every
        // registered class must have an accessible no-argument constructor. Without one, the
        // reflective instantiation in createGenericDefectFixer fails, but only when that rule is
        // first requested, not while this block runs. The whole-file formatter keyed here and the
        // kernel-style formatter on the next line are separate keys with separate classes. The
        // caller's rule string alone decides which formatter runs.
        releasedFixers.put(DefectFixerType4C.CXX_ONE_CLICK_FORMAT, CxxOneClickFormatFixer.class);
        // Kernel formatting has its own whole-file entry, while the individual kernel layout rules
        // are registered further down under the kernel group. Requesting this key does not also
        // run those per-rule classes, because each call builds exactly one object.
        releasedFixers.put(DefectFixerType4C.KERNEL_ONE_CLICK_FORMAT, KernelOneClickFormatFixer.class);
        // This entry and the next several come from the format.conditionalfixer package tree. They
        // are keyed with C_RULE_ID_ or CPP_RULE_ID_ constants, while the plainer
        // CLASS_SCOPE_ORDER, KR_STYLE, PRECOMPILE_POS and similar keys near the end of the block
        // map to classes in other format packages. The prefix of the requested constant therefore
        // selects which implementation family runs.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_BLANK_LINE, BlankLinesConditionalFixer.class);
        // Class scope order has three separate entries: this conditional fixer,
        // ClassScopeOrderFixer under CLASS_SCOPE_ORDER, and ClassScopeOrderMaple under the maple
        // group. Each key maps to its own class, so changing one of them does not change the
        // behaviour of the other two keys.
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_CLASSSCOPE_ORDER, ClassScopeOrderConditionalFixer.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_CONSTURCT_INITIAL_ALIGN,
                ConstructInitialAlignConditionalFixer.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION_ELSE, FunctionElseConditionalFixer.class);
        // The class here is a visitor from the funccallparamfixer package. FUNCTION_PARAM_ALIGN
        // near the end of the block is a different key that maps to FunctionDeclChecker. The two
        // constants are not aliases of each other, so callers must pass the exact rule name for
        // the one they want.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION_PARAM_ALIGN, FunctionParamAlignVisitor.class);
        // Field reference indentation is registered only here, under its C_RULE_ID_ key. No later
        // entry in the block reuses this key, so nothing overrides this mapping.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FIELD_REFERENCE_INDENT, FieldReferenceIndentFixer.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_HORIZON_SPACE_SHIELD, ShieldSpaceConditionalFixer.class);
        // Indentation is covered by several unrelated keys: this conditional fixer,
        // INDENT_OF_FOUR_SPANCES mapped to IndentOfFourSpacesFixer, INDENT_USING_TAB, the kernel
        // indentation checker and the maple indent checker. A lookup returns only the class for
        // the exact constant, never a combination of them.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_INDENT_CHECK, IndentConditionalFixer.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_INIT_INDENT, InitialIndentationConditionalFixer.class);
        // Line length here is separate from the maple code length key registered later. The two
        // are independent entries, so a limit enforced by one class does not apply when the other
        // rule string is requested.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_LINE_LENGTH, LineLengthConditionalFixer.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_MULTI_VAR_AND_ASSIGNMENT_ONELINE,
                MultiVarAndAssignmentOnelineConditionalFixer.class);
        // The pointer-declaration rule uses a C_RULE_ID_ key. The matching reference-declaration
        // rule a few entries below uses a CPP_RULE_ID_ key and a different class from the same
        // pointerreferencefixer package. C code and C++ code can therefore ask for one without the
        // other.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_POINTER_DECLARE_FOLLOW_NAME,
                PointerDeclarationConditionalFixer.class);
        // Precompile position is registered three times under distinct keys: this conditional
        // fixer, PRECOMPILE_POS mapped to PrecompilePositionFixer, and the maple checker. Each key
        // yields a different class.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_PRECOMPILE_POS, PrecompilePositionConditionalFixer.class);
        // Struct and union initialization has a second entry, STRUCT_UNION_INIT, that maps to
        // StructUnionInitFixer in the format.structunioninit package. This one maps to the
        // conditional variant.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_STRUCT_UNION_FIELD_INIT, StructUnionInitConditionalFixer.class);
        // Switch indentation appears under three keys: this conditional-fixer package visitor, the
        // kernel-style key mapped to SwitchIndentationVisitor, and the maple key. Only the
        // requested constant matters.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SWITCH_INDENTATION, SwitchIndentationDefectVisitor.class);
        // K&R brace style has three entries as well: this conditional fixer, KR_STYLE mapped to
        // KRStyleChecker from the one-click format package, and the maple checker.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_KR_STYLE, KRStyleDefectConditionalFixer.class);
        // The constant name does not resemble the class name; the link between them exists only in
        // this put. Lookup never compares names, so renaming either side is harmless as long as
        // this line is kept consistent.
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_AND_SYMBOL_DECLARATION, ReferenceTypeConditionalFixer.class);
        // Classes named Checker or Visitor sit in the same map as classes named Fixer and are
        // handled identically. Whatever their names, the final cast requires them to be
        // GenericDefectFixer subtypes.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_ONE_STATEMENT_ONE_LINE, OneStatementOneLineChecker.class);
        // The key holds a doubled underscore, and fromValue must resolve the caller's string to
        // exactly this constant for the entry to be reachable.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION__RETURNTYPE_QUALIFIER_NAME_ONELINE,
                FunctionReturnTypeQualifierNameOneLineChecker.class);
        // Function declaration layout is split across three keys on adjacent lines: parameter
        // alignment, parenthesis and parameter type, and return type with qualifier and name on
        // one line. All three classes come from the funcdeclparamfixer package, but each key
        // selects only its own class.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION_DECL_PARAM_ALIGN, FunctionDeclParamAlignChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION_DECL_PARENTHESIS_PARAM_TYPE,
                FunctionDeclParenthesisAndParamTypeChecker.class);
        // Comment spacing is split into three keys from the commentspace package: spacing around
        // the comment marker, spacing between code and a trailing comment, and spacing inside
        // comment content. Each key instantiates only its own class, so one request never applies
        // all three.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_COMMENT_ADDSPASE, CommentWhitespaceFixer.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_CODE_COMMENT_ADDSPASE, CodeCommentWhitespaceFixer.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_COMMENT_CONTENT_ADDSPASE, CommentContentWhitespaceFixer.class);
        // Comment placement is its own key, separate from the spacing trio above, even though both
        // deal with comments.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_COMMENT_LOCATION, CommentLocationFixer.class);
        // The constant name and the class name describe the same check in different words. The
        // caller-facing string is whatever fromValue accepts for this constant, and renaming the
        // class leaves that string unchanged.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_COMPARISION_CONDITION,
                OperandOrderInRelationalExpressionFixer.class);
        // The function-header key maps to a class from the formatonlyfunctioncomment package; its
        // name does not repeat the key's wording.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION_HEADER, FormatOnlyFunctionCommentFixer.class);
        // Commented-out code detection is keyed here, while other comment rules such as nested
        // comments and C++ comments inside C comments appear under the MISRA and PCLint groups
        // with their own classes.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_CODE_IN_COMMENT, CommentedOutCodeFixer.class);
        // The multi-line define key maps to a fixer from the functionlikemacro package.
        // USE_FUNCTION_INSTEAD_OF_MACRO and the kernel macro length rule are separate keys.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DEFINE_MULTILINE, MultiStatementFunctionInMacroFixer.class);
        // Last entry of the formatting and comment fixers; the C++-specific checkers that follow
        // all use CPP_RULE_ID_ keys.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_REDUNDANT_INIT, RedundantInitFixer.class);

        // These keys carry the CPP_RULE_ID_ prefix and map to hwconvention checkers that target
        // C++ constructs such as namespaces, smart pointers, casts and class members.
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_CLASS_VAR_STYLE_DETECTION,
                ClassVarStyleDetectionChecker.class);
        // The constant is spelled CLOBALFUNC; fromValue must produce this exact constant for the
        // lookup to find the entry.
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_CLOBALFUNC_USE_NAMESPACE_OR_STATIC,
                GlobalFuncUseNameSpaceOrStaticChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_CLOBALVAR_NOUSE, NoUseGlobalVarChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_CPPFILE_EXTENSION, CppFileExtensionChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_DECLARE_AND_INITIALIZE_VARIABLES_CLOSE_USED_CHECKER,
                DeclareAndInitializeVariablesCloseUsedChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_FILE_NAME_SAME_AS_CLASS_NAME,
                FileNameSameAsClassNameChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_FUN_PARA_POINTER_DETECT, FunParaPointerDetectChecker.class);
        // The using-namespace policy key maps to a checker whose name spells out both conditions
        // it covers: placement after the includes and absence from header files.
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_NAMINGSPACE_USING_POLICY,
                UsingShouldAfterIncludeAndNotExistInHeaderFileChecker.class);
        // The smart pointer rules are split into separate keys for auto_ptr, new with shared_ptr,
        // new with unique_ptr, shared_ptr in general and raw pointers instead of smart pointers.
        // Each key maps to its own checker class.
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_NO_USE_AUTO_PTR, NoUseAutoPtrChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_NO_USE_CHAR_STAR, NoUseCharStarChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_NO_USE_DYNAMIC_CAST, NoUseDynamicCastChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_NO_USE_FORWARDDECLARATION,
                NoUseForwardDeclarationChecker.class);
        // The two new-with-pointer rules come from different packages, sharedptr and uniqueptr,
        // although their keys sit next to each other.
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_NO_USE_NEW_SHARED_PTR, NoUseNewSharedPtrChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_NO_USE_NEW_UNIQUE_PTR, NoUseNewUniquePtrChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_NO_USE_SHAREDPTR, NoUseSharedPtrChecker.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_SMARTPOINTER_INSTEADOF_ORIGINPOINTER,
                UseSmartPointerInsteadofOriginPointerChecker.class);

        // The C_RULE_ID_ block that follows maps general C rules to hwconvention checkers and
        // visitors. Keys are grouped here by prefix, not by package.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_ALIAS_BASIC_TYPE, BasicTypeAliasChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_CORRESPONDING_HEADER, CorrespondingHeaderChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DEFINE_LENGTH_LIMIT, DefineLengthLimitChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DEFINE_PARAM_LIMIT_DP, DefineParamLimitChecker.class);
        // The temp-variable rule comes from the definetempvariable package, outside hwconvention,
        // yet sits inside this block. The block's grouping reflects the key prefix only.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DEFINE_TEMP_VARIABLE, DefineTempVariableChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_EXPRESSION_OPERATE_ORDER, ExpressionOperateOrderChecker.class);
        // The extern-has-include rule has two entries: this checker under a C_RULE_ID_ key and
        // ExternHasIncludeFixer under EXTERN_HAS_INCLUDE near the end of the block. The two
        // classes are different, so the rule string decides whether the checker or the fixer runs.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_EXTERN_HAS_INCLUDE, ExternHasIncludeChecker.class);
        // File head comments have two keys: this checker and the OH-suffixed variant on the next
        // line, which comes from a separate package. Neither falls back to the other.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT, FileHeadCommentChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT_OH, FileHeadCommentOHChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FILE_NAME_LOWERCASE, FileNameLowercaseChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FORBID_EXTERN_EXTERNALS, ForbidExternExternalsCheck.class);
        // The class comes from the functionbestinglevel package; the package name differs from the
        // key's wording, but only the class literal matters here.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION_NESTING_LEVEL, FunctionNestingLevelVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION_SIZE, FunctionSizeChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_GLOBAL_VAR_AS_INTERFACE,
                GlobalVariablesAsInterfacesChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_HEADER_EXTENSION, HeaderExtensionChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_HEARDER_FILE_NO_USE, HeaderfileNoUseChecker.class);
        // Inline function size is keyed separately from the kernel rule that limits both inline
        // functions and function-style macros. The two keys map to different classes.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_INLINE_FUNCTION_SIZE, InlineFunctionSizeVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_KEYWORD_IN_DEFINE, KeywordInDefineChecker.class);
        // The magic number rule maps to a visitor from the magicnumber package. As an example, a
        // string that fromValue resolves to C_RULE_ID_MAGICNUMBER makes createGenericDefectFixer
        // build a new MagicNumberVisitor.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_MAGICNUMBER, MagicNumberVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_NO_USE_TODO, TodoChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_RETURN_AND_OUTPUT, ReturnAndOutputChecker.class);
        // Return codes and return values are separate rules. This key maps to
        // FunctionReturnCodeChecker, while C_RULE_ID_RETURN_VALUE further down maps to
        // HandlerReturnValueChecker.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_RETURN_CODE, FunctionReturnCodeChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SWITCH_CASE_WITH_BREAK, SwitchCaseWithBreakVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SWITCH_DEFAULT, SwitchDefaultVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_USE_FUNCTION_INSTEAD_OF_MACRO,
                UseFunctionInsteadOfMacroChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_VAR_WITH_UNARY_OPT, VarWithUnaryOptVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_VARIABLE_NAME_LENGTH, VariableNameChecker.class);

        // Test case rules for C, drawn from the testcase package. The C++ counterparts registered
        // under CPP_RULE_ID_TC_ keys map to classes from the cpptestcase package with a Cpp
        // prefix. Each language's key selects its own class, and neither set falls back to the
        // other.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_CALL_ASSERT_CHECK, TestCaseAssetCallCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK,
                TestCasePostProcessingFunctionCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK,
                TestCaseFunctionIntegrityCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_PROCESS_FUNCTION_COMMENT_CHECK,
                TestCaseProcessFunctionCommentCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_ACTION_WORD_COMMENT_CHECK,
                TestCaseActionWordCommentCheck.class);
        // Print and log function checks are two keys with two classes, so a test case can be
        // checked for one without the other.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_PRINT_FUNCTION_CHECK, TestCasePrintFuncCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_LOG_FUNCTION_CHECK, TestCaseLogFuncCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_SYS_COMMAND_CHECK, TestCaseSysCommandCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_STORAGE_CHECK, TestCaseStorageCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_BARRED_FUNCTION_CHECK, TestCaseBarredFuncCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_HARD_CODED_CHECK, TestCaseHardCodedCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_ABSOLUTE_PATH_CHECK, TestCaseAbsolutePathCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_PATH_CONNECTOR_CHECK, TestCasePathConnectorCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TC_FALSE_PASS_CHECK, TestCaseFalsePassCheck.class);
        // These three keys map to classes from the dt package and are separate from the TC_ test
        // case keys above, even where the wording overlaps. For example, the process function
        // comment check exists as both a DT key and a TC key.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DT_RESULT_CHECK, DevTestResultCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DT_PROCESS_FUNCTION_COMMENT_CHECK,
                DevTestProcessFunctionCommentCheck.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DT_SINGLE_RESPONSIBILITIES_CHECK,
                DevTestSingleResponsibilitiesCheck.class);
        // The file name comment rule with the DP suffix comes from the filenamecommentdp package,
        // much like the DP-suffixed define parameter limit rule earlier.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FILE_NAME_COMMENT_DP, FileNameCommentChecker.class);
        
        // C++ test case keys mirror the C set above with CPP_RULE_ID_TC_ constants. They are
        // listed in a different order, which has no effect on lookups.
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_FALSE_PASS_CHECK, CppTestCaseFalsePassCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_ABSOLUTE_PATH_CHECK, CppTestCaseAbsolutePathCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_ACTION_WORD_COMMENT_CHECK, CppTestCaseActionWordCommentCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_CALL_ASSERT_CHECK, CppTestCaseAssetCallCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_BARRED_FUNCTION_CHECK, CppTestCaseBarredFuncCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_HARD_CODED_CHECK, CppTestCaseHardCodedCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_LOG_FUNCTION_CHECK, CppTestCaseLogFuncCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_PATH_CONNECTOR_CHECK, CppTestCasePathConnectorCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_PRINT_FUNCTION_CHECK, CppTestCasePrintFuncCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_PROCESS_FUNCTION_COMMENT_CHECK, CppTestCaseProcessFunctionCommentCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_STORAGE_CHECK, CppTestCaseStorageCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_SYS_COMMAND_CHECK, CppTestCaseSysCommandCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK, CppTestCasePostProcessingFunctionCheck.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK, CppTestCaseFunctionIntegrityCheck.class);
        // The keys from here on use mixed prefixes, with and without ID after C_RULE. Only
        // fromValue decides which caller strings reach them.
        releasedFixers.put(DefectFixerType4C.C_RULE_RESERVED_IDENTIFIERS_CHECKER, ReservedIdentifiersChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_MACRONAME_NOT_SAME_KEYWORDS, MacroNamesSameAsKeywordsChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_MACRODEFINE_ENDWITH_SEMICOLON, MacroDefinitionEndwithSemicolonChecker.class);
        // Pairing of preprocessor directives is checked here; the constant is spelled PARE, and
        // lookups must use the exact constant.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_PREPROCESSOR_DIRECTIVE_PARE, PreprocessorDirectivePairChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_ENUM_UNIQUE_VALUE, EnumUniqueValuesChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ELSE_BRANCH_CHECKER, ElseBranchChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_SWITCH_BRANCH_CHECKER, SwitchBranchChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_SAMEVAR_NOT_USE_IN_DIFFERENT_SCOPE, SameVarNotUseInDefferentScopeChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ARRAY_DECLARATION_SIZE_CHECKER, ArrayDeclarationSizeChecker.class);
        // The return-value key maps to HandlerReturnValueChecker, distinct from the return-code
        // and return-and-output rules registered earlier.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_RETURN_VALUE, HandlerReturnValueChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_USE_UTF8_ENCODE, UseUtf8EncodeChecker.class);
        // These three entries come from the hadeschecker package: database object release,
        // cur-data push, and freeing the result of backtrace symbol lookup.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DB_OBJECT_FREE, DBObjectFreeChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_PUSH_CUR_DATA, PushCurDataChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_BACKTRACE_SYMBOLS_FREE, BacktraceSymbolsChecker.class);
        // The empty catch rule is a C++ key mapped to a Fixer class. It is registered just before
        // the kernel group and has no other entry.
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_EMPTY_CATCH, EmptyCatchFixer.class);

        //kernel
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_ALL_PAR_NAME_STYLE, AllParNameStyleChecker.class);
        // The kernel group's naming rules split into parameter names, enum and macro names, and
        // variable names. Each key has its own class from the kernel package.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_ENUM_AND_MACRO_NAME_STYLE, EnumAndMacroNameChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_VAR_NAME_STYLE, VarNameStyleVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_GOTO_LABEL_TOO_SIMPLE, GotoLabelTooSimpleChecker.class);
        // Kernel indentation is distinct from the general indentation keys earlier and from the
        // maple indent key, so each style keeps its own implementation.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_KERNEL_INDENTATION_STYLE, KernelIndentationChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SINGLE_BRANCH_IF_AND_LOOP_BRACKET, SingleBranchIfAndLoopBracketVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SWITCH_INDENTATION_KERNEL_SYTLE, SwitchIndentationVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_MULTI_BRANCH_IFSTATEMENT_BRACKET_STYLE, MultiBranchIfStatementBracketVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_EXPORT_MACRO_CLOSETO_FUNC_DEF, ExportMacroClosetoFuncDefChecker.class);
        // The English comment rule for the kernel is separate from the EDK II English comment rule
        // registered under the edk2 group, and the two keys map to different classes.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_ENGLISH_COMMENT, EnglishCommentChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_PRINT_NUMBER_DONT_USE_BRACKET, NumPrintUseBracketVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_LOCAL_VARIABLE_COUNT_LIMIT, LocalVariableCountVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_INLINE_FUNC_AND_FUNC_STYLE_MACRO_LENGTH, InlinefuncAndFuncStyleMacroLengthChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FORBID_FUNCMACRO_AS_LEFTVALUE, FuncMacroAsLeftValueChecker.class);
        // Last kernel-package entry; the next entries come from the his package although no
        // section comment marks them.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FORCE_CONVERT_VOID_PTR, ForceConvertVoidPtrChecker.class);

        // These his-package metrics rules cover recursion, goto count, comment density, acyclic
        // path count and vocabulary frequency. They sit between the kernel and maple groups, and
        // their position in the block has no effect.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION_RECURSION_CALL, FunctionRecursionChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_GOTO_NUMBER, FunctionGotoNumberChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION_COMMENT_DENSITY, FunctionCommentDensityChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_NONCYCLE_PATH_LIMITED, NonCyclePathLimitedChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_VOCABULAR_FREQUENCY, FunctionVocabularFrequencyChecker.class);

        //maple
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_INDENT_CHECK_MAPLE, IndentCheckerMaple.class);
        // The maple entries duplicate topics covered elsewhere, such as indentation, K&R style,
        // precompile position, class scope order and switch indentation. Each has a separate
        // _MAPLE key and class, so selecting the maple style requires the _MAPLE rule string.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_KR_STYLE_MAPLE, KRStyleCheckerMaple.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_PRECOMPILE_POS_MAPLE, PrecompilePositionCheckerMaple.class);
        releasedFixers.put(DefectFixerType4C.CPP_RULE_ID_CLASSSCOPE_ORDER_MAPLE, ClassScopeOrderMaple.class);
        // Code length for maple maps to CodeLengthCheckMaple, independent of the general
        // LINE_LENGTH key.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_CODE_LENGTH_MAPLE, CodeLengthCheckMaple.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SWITCH_INDENTATION_MAPLE, SwitchIndentationVisitorMaple.class);

        //edk2
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FILE_NAME_UPPER_CAMEL_CASE, FileNameUpperCamelCaseChecker.class);
        // Both EDK II rules, file names in upper camel case and English comments, use C_RULE_ID_
        // keys mapped to classes from the edkii package.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_EDKII_IN_ENGLISH_COMMENT, EdkiiInEnglishCommentChecker.class);

        //MISRA
        releasedFixers.put(DefectFixerType4C.MISRA_ONLY_BLOCK_COMMENT, OnlyBlockCommentsChecker.class);
        // The MISRA group below uses MISRA_ keys. Three more MISRA keys for the signal header, the
        // stdio header and other stdlib functions are registered near the end of the block instead
        // of here.
        releasedFixers.put(DefectFixerType4C.MISRA_ONE_BREAK_AT_MOST_IN_LOOP, OneBreakAtMostChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_NOT_USE_CONTINUE, NoUseContinueChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_NOT_USE_NESTING_COMMENT, NestingOfCommentsChecker.class);
        // The declaration parameter identifier rule and the void parameter rule on the next entry
        // are separate keys with separate checker classes.
        releasedFixers.put(DefectFixerType4C.MISRA_FUNCTION_DECL_PARAM_IDENTIFIER,
                FunctionDeclParamIdentifierNotLackChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_FUNCTION_WITHOUT_PARAM_USE_VOID,
                FunctionWithoutParamUseVoidChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_DEFINED_STANDARD_FORMS, DefinedStandardFormsChecker.class);
        // Two rules about the sharp symbol: this one limits how many times it may be used, and
        // NO_USE_SHARP_SYMBOL below covers any use. Each maps to its own class.
        releasedFixers.put(DefectFixerType4C.MISRA_SHARP_SYMBOL_USE_TIMES, SharpSymbolUseTimesChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_NO_USE_UNDEF, NoUseUndefChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_NO_USE_SHARP_SYMBOL, SharpSymbolUseChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_ERRNO_SHALL_NOT_BE_USED, ErrnoShallNotBeUsedChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_OFFSETOF_SHALL_NOT_BE_USED, OffsetofShallNotBeUsedChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_SETJMP_AND_LONGJMP_SHALL_NOT_BE_USED,
                SetjmpAndLongjmpShallNotBeUsedChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_SWITCH_STMT_HAS_ONE_CASE_CLAUSE_AT_LEAST,
                SwitchStmtHasOneCaseClsAtLstChecker.class);
        // The atexit-family stdlib rule is registered here, while the rule for other stdlib
        // functions is registered in the final group. Both keys must be present for either to be
        // requested.
        releasedFixers.put(DefectFixerType4C.MISRA_NO_USE_STDLIB_ATFUNC, NoUseStdlibAtfuncChecker.class);

        // PCLint
        releasedFixers.put(DefectFixerType4C.PCLINT_CPP_STYLE_COMMENT_CONTINUED_VIA_BACK_SLASH,
                CppStyleCommentContinuedViaBackSlash.class);
        // Most PCLint-derived rules in this group use C_RULE_ID_ keys, and only a few use PCLINT_
        // keys. Group membership comes from the package of the class, not from the key prefix.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_UNEXPECTED_POSITIVE_INDENTATION,
                UnexpectedPositiveIndentationChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_UNEXPECTED_NEGATIVE_INDENTATION,
                UnexpectedNegativeIndentationChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_UNCAUGHT_EXCEPTION_NOT_ON_THROW_LIST,
                UncaughtExpNotOnThrowListChecker.class);
        // Trigraph detection in code and trigraphs inside comments are separate keys: this checker
        // and the PCLINT_TRIGRAPH_IN_COMMENT entry further down.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_TRIGRAPH_SEQUENCE_DETECTED, TrigraphSequenceChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_THROW_NULL, ThrowNULLChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SWITCH_CONTROLLER_CONSTANT,
                SwitchControllerConstantVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SUSPICIOUS_UNARY, SuspiciousUnaryVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SUSPICIOUS_HEXADECIMAL_STRING,
                SuspiciousHexadecimalStringVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SUSPICIOUS_CONSTANT, SuspiciousConstantVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SUSPICIOUS_BACKSLASH_USAGE,
                SuspiciousBackslashUsageChecker.class);
        // The constant is named OPERATOR_BEFORE_MACRO while the class is named for stringizing
        // before a macro; only this put links them.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_OPERATOR_BEFORE_MACRO, StringizeBeforeMacroChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_STRING_FOLLOWING_PREPROCESSOR,
                StringFollowingPreprocessorChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_STATIC_VARIABLE_IN_INLINE_FUNCTION,
                StaticVariableInInlineFunctionVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SPECIFIER_DISORDER, SpecifierOrderVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_SELF_ASSIGNMENT, SelfAssignmentChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_REPEATED_FRIEND_DECLARATION,
                RepeatedFriendDeclarationChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_REDUNDANT_CHAR, RedundantCharChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_REDECLARATION_HIDE_FUNCTION,
                RedeclarationHideFunctionVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_PREPROCESSOR_IN_FUNCTION_INVOCATION,
                PreprocessorInFunctionInvocationChecker.class);
        // The constant spells MARCO; fromValue must yield exactly this constant for the lookup to
        // succeed.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_PARAM_OF_MARCO_WITHIN_STRING,
                ParamOfMacroFoundWithinStringChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_PARAMETER_PRECEDING_ELLIPSIS,
                ParameterPrecedingEllipsisVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_OPEN_FILE_WITH_WILDCARD, OpenFileWithWildcardPatternVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_NAMESPACE_IN_EXTERN, NamespaceInExternChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_MULTIPLE_COPY_CONSTRUCTOR, MultipleCopyConstructorChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_MULTIPLE_ASSIGNMENT_OPERATOR,
                MultipleAssignmentOperatorChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_MEMBER_NOT_INITIALIZED_IN_INITIALIZER,
                MemberNotInitializedInInitializerChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_LINT_COMMENT_IN_SAME_LINE, LintCommentInSameLineChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_LABEL_NOT_REFERENCED, LabelNotReferencedChecker.class);
        // The four PCLINT_-keyed comment rules here cover C-style comments, C comments holding C++
        // comments, C++ comments holding C comments and trigraphs in comments.
        releasedFixers.put(DefectFixerType4C.PCLINT_C_STYLE_COMMENT, CStyleComment.class);
        releasedFixers.put(DefectFixerType4C.PCLINT_C_COMMENT_CONTAINS_CPP_COMMENT, CCommentContainsCppComment.class);
        releasedFixers.put(DefectFixerType4C.PCLINT_CPP_COMMENT_CONTAINS_C_COMMENT, CppCommentContainsCComment.class);
        releasedFixers.put(DefectFixerType4C.PCLINT_TRIGRAPH_IN_COMMENT, TrigraphInComment.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_ASSIGN_TO_ARRAY_PARAMETER, AssignToArrayParameterVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_BASE_WITH_NO_ACCESS_SPECIFIER,
                BaseWithNoAccessSpecifierChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_BIT_FIELD_SIZE_EXCEED, BitFieldSizeExceedVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_BUILT_IN_FUNCTION_SEMANTIC_LOST,
                BuiltInFunctionSemanticLostChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_CASE_DEFAULT_IN_LOOP, CaseDefaultInLoopVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_CAST_CONST_TO_NONCONST, CastConstToNonconstVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_COMPARE_TYPE_WITH_EOF, CompareTypeWithEOFVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_END_OF_COMMENT_NOT_WITHIN_COMMENT,
                EndOfCommentNotWithinCommentChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_CONDITIONAL_OPERATOR_FALSE_EXPRESSION,
                ConditionalOperatorFalseExpressionChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_CONST_FUNCTION_EXPOSE_INTERNAL_POINTER,
                ConstFunctionExposeInternalPointerChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DEFINITION_NOT_END_IN_ONE_FILE,
                DefinitionNotEndInOneFileVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DELETE_OPERATOR_NOT_CHECK_NULL_PARAMETER,
                DeleteOperatorNULLParameterChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_DEPRECATED_NAME, DeprecatedNameChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_ELABORATE_TYPE_TAG_REUSE, ElaborateTypeTagReuseVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_ENUM_OUT_OF_RANGE, EnumOutOfRangeVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FIELD_WIDTH_FOR_FLAG_STRING, FieldWidthForFlagStringChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FOR_CONDITION_INCREMENT_INCONSISTENT,
                ForConditionIncrementInconsistentVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FOR_FIRST_EXPRESSION_LACK_SIDE_EFFECT,
                ForFirstExpressionLackSideEffectVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FOR_INCREMENT_DIRECTION_INCONSISTENT,
                ForIncrementDirectionInconsistentVisitor.class);
        // The constant name says EQUALS_NULL while the class is named ForIncrementIsNullVisitor.
        // Only this put links them, so no naming rule is needed.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FOR_INCREMENT_EQUALS_NULL, ForIncrementIsNullVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FOR_THIRD_EXPRESSION_LACK_SIDE_EFFECT,
                ForThirdExpressionLackSideEffectVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FOR_INCREMENT_REUSE, ForIncrementReuseVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FOR_INIT_INCREMENT_INCONSISTENT,
                ForInitIncrementInconsistentVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_FUNCTION_WITHOUT_RETURN, FunctionWithoutReturnVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_GETS, GetsVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_IDENTIFIER_CLASH, IdentifierClashChecker.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_IF_CONDITION_EXIT_LEFT_HAND, IfConditionExitLeftHandVisitor.class);
        // Inconsistent bracing here is a PCLint visitor, separate from the kernel bracket rules
        // for single- and multi-branch if statements.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_INCONSISTENT_BRACING, InconsistentBracingVisitor.class);
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_INLINE_VIRTUAL_FUNCTION, InlineVirtualFunctionChecker.class);
        // This entry comes from the wireless package but is registered under the PCLint group; the
        // grouping comments do not constrain which packages a group may hold.
        releasedFixers.put(DefectFixerType4C.C_RULE_ID_CODE_CHECK_SUPPRESSED_IN_COMMENT, CodeCheckSuppressedInComment.class);

        // Rules of the codeceo, format and MISRA groups whose fixers are in the analyzer packages.
        releasedFixers.put(DefectFixerType4C.BITWISE_OPERATOR, BitwiseOperatorFixer.class);
        // Class scope order without a prefix maps to ClassScopeOrderFixer, different from the
        // conditional fixer and the maple class registered earlier for the same topic.
        releasedFixers.put(DefectFixerType4C.CLASS_SCOPE_ORDER, ClassScopeOrderFixer.class);
        releasedFixers.put(DefectFixerType4C.DELETE_NAMESPACE, DeleteNameSpaceFixer.class);
        releasedFixers.put(DefectFixerType4C.EXTERN_HAS_INCLUDE, ExternHasIncludeFixer.class);
        // The unprefixed FUNCTION_PARAM_ALIGN key maps to FunctionDeclChecker from the
        // format.functiondecl package, not to the FunctionParamAlignVisitor registered under
        // C_RULE_ID_FUNCTION_PARAM_ALIGN.
        releasedFixers.put(DefectFixerType4C.FUNCTION_PARAM_ALIGN, FunctionDeclChecker.class);
        releasedFixers.put(DefectFixerType4C.INDENT_OF_FOUR_SPANCES, IndentOfFourSpacesFixer.class);
        releasedFixers.put(DefectFixerType4C.INDENT_USING_TAB, IndentUsingTabFixer.class);
        // The unprefixed K&R key maps to a checker inside the one-click format package, so it
        // shares that package with CxxOneClickFormatFixer while being requested separately.
        releasedFixers.put(DefectFixerType4C.KR_STYLE, KRStyleChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_NO_USE_SIGNAL_HEADERFILE, NoUseSignalHeaderFileChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_NO_USE_STDIO_HEADERFILE, NoUseStdioHeaderFileChecker.class);
        releasedFixers.put(DefectFixerType4C.MISRA_NO_USE_STDLIB_OTHERFUNC, NoUseStdlibOtherfuncChecker.class);
        releasedFixers.put(DefectFixerType4C.OBSOLETE_FUNC, ObsoleteFuncFixer.class);
        // ONE_TYPE_COMMENT maps to a class whose name has no Checker or Fixer suffix. Naming does
        // not matter, but the class must still be a GenericDefectFixer subtype.
        releasedFixers.put(DefectFixerType4C.ONE_TYPE_COMMENT, OneTypeComment.class);
        releasedFixers.put(DefectFixerType4C.PRECOMPILE_POS, PrecompilePositionFixer.class);
        releasedFixers.put(DefectFixerType4C.STRUCT_UNION_INIT, StructUnionInitFixer.class);
        releasedFixers.put(DefectFixerType4C.TRANS_TAB_TO_SPACE, TabTransToSpaceFixer.class);
        // Final registration; the static block ends here, and no code shown adds entries later.
        releasedFixers.put(DefectFixerType4C.VARIABLE_DEFINE_NOT_ONE_LINE, VariableDefineNotOneLine.class);
    }

    /**
     * Looks up and instantiates the implementation for a rule name in three steps: resolve the
     * string to a constant, require a registry entry, and call the class's no-argument
     * constructor. Each call returns a new object and caches nothing, so callers never share fixer
     * state through this method. For example, a string that fromValue resolves to C_RULE_ID_GETS
     * yields a new GetsVisitor, while a string that matches no constant throws at the first check.
     */
    public static GenericDefectFixer createGenericDefectFixer(String defectType) throws CodeBotRuntimeException {
        // fromValue reports an unknown name as an empty Optional, so the presence check below
        // handles that case before any map access.
        Optional<DefectFixerType4C> fixerType = DefectFixerType4C.fromValue(defectType);
        Object fixer;
        // Failing here means the string matched no DefectFixerType4C constant at all. This is
        // checked before the registry so that get() below is called only on a present Optional.
        if (!fixerType.isPresent()) {
            // The message embeds the caller's raw string, which helps tell a misspelled rule name
            // from a rule that exists but has no class registered.
            throw new CodeBotMissArgumentException("Fail to create the given defect fixer of " + defectType);
        }

        // Reaching this point only proves the string names an enum constant. A constant that was
        // not registered in the static block is rejected the same way as an unknown name.
        if (!releasedFixers.containsKey(fixerType.get())) {
            // Reached when the constant exists but no put in the static block used it; this gives
            // the same message as an unknown string, even though the two cases differ.
            throw new CodeBotMissArgumentException("Fail to create the given defect fixer of " + defectType);
        }
        // The earlier containsKey check guarantees that get() returns a non-null class here, so
        // newInstance is not called on null.
        try {
            // Class.newInstance needs an accessible no-argument constructor and creates a fresh
            // object each time. An exception thrown by the constructor itself propagates as is and
            // is not caught by the catch below.
            fixer = releasedFixers.get(fixerType.get()).newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            // Unlike the earlier messages, this one is built from the Optional holding the
            // constant, not from the caller's raw string.
            throw new CodeBotMissArgumentException("Fail to create the given defect fixer : " + fixerType.toString());
        }
        // The raw Class registry defers the type check to this cast. A registered class that is
        // not a GenericDefectFixer subtype throws ClassCastException here, after its constructor
        // has already run.
        return (GenericDefectFixer) fixer;
    }
}
