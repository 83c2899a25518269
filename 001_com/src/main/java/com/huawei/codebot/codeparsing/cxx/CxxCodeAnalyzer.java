/*
 * Builds a model of C and C++ source files with the Eclipse CDT parser. First a file is read, its
 * conditional-compilation lines are commented out, and the result is written to a temporary copy.
 * That copy is parsed into an AST on a worker thread with a time limit, and the temporary copy is
 * deleted afterwards. The AST is then walked to fill a CxxFileModel with includes, object-style
 * macros, variables, extern variables, structs, classes, free functions and, for each function
 * body, its local variables, callees and allocation assignments. Static helpers also parse plain
 * strings and list function, namespace, record and enum line ranges.
 */
package com.huawei.codebot.codeparsing.cxx;

import com.huawei.codebot.codeparsing.GenericClass;
import com.huawei.codebot.codeparsing.GenericVariableDeclaration;
import com.huawei.codebot.utils.CommonUtil;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codebot.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTPointerOperator;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorObjectStyleMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNameSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamespaceDefinition;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.parser.DefaultLogService;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IParserLogService;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTArrayDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTArrayModifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTBinaryExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTCastExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDeclarationStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTEnumerationSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTEqualsInitializer;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTExpressionStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFieldReference;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionCallExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDefinition;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTIdExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTInitializerList;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTLinkageSpecification;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTLiteralExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTName;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTNamedTypeSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTNamespaceDefinition;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTPointer;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTQualifiedName;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTSimpleDeclSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTSimpleDeclaration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTTemplateSpecialization;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContent;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * extract struct, variable, function, from c++ code
 */
public class CxxCodeAnalyzer {
    private static final Logger logger = LoggerFactory.getLogger(CxxCodeAnalyzer.class);
    /**
     * Characters stripped by rmIllegalChar from the file content before preprocessing, when they
     * appear at the very start or end.
     */
    private static final List<String> ILLEGAL_CHAR_LIST =  Stream.of("\ufeff").collect(Collectors.toList());
    /**
     * Holds every method call found while analyzing function bodies, keyed by the raw source text
     * of the call expression. A later call with identical text replaces the earlier entry. Nothing
     * in this class clears the map, so it keeps growing across all files analyzed by one instance.
     */
    protected Map<String, CxxFunction> calledMethodCache = new HashMap<>();

    /**
     * Merges up to four files into one model in the fixed order header, precompiled header, inc.c
     * file, code file; a null or empty path is skipped. Each call overwrites fileName and
     * filePath, so the model ends up named after the last non-empty file. Because classes already
     * in the model seed the class map of each pass, methods defined out of class in the code file
     * attach to classes declared in the header.
     */
    public CxxFileModel extractCxxFileModel(String headerFileName, String phHeaderFile,  String incCFile,  String cxxCodeFile) throws IOException {
        CxxFileModel fileModel = new CxxFileModel();

        if (headerFileName != null && !headerFileName.equals("")) {
            extractCxxFileModel(headerFileName, fileModel);
        }

        // add precompile file model
        if (phHeaderFile != null && !phHeaderFile.equals("")) {
            extractCxxFileModel(phHeaderFile, fileModel);
        }

        // add inc.c file model
        if (incCFile != null && !incCFile.equals("")) {
            extractCxxFileModel(incCFile, fileModel);
        }

        if (cxxCodeFile != null && !cxxCodeFile.equals("")) {
            extractCxxFileModel(cxxCodeFile, fileModel);
        }

        return fileModel;
    }

    /**
     * Same merging as the four-file variant, but for a header followed by one code file. For
     * example, with "a.h" and "a.cpp" the model carries the name of a.cpp and holds the
     * declarations of both files.
     */
    public CxxFileModel extractCxxFileModel(String headerFileName, String cppCodeFile) throws IOException {
        CxxFileModel fileModel = new CxxFileModel();

        if (headerFileName != null && !headerFileName.equals("")) {
            extractCxxFileModel(headerFileName, fileModel);
        }

        if (cppCodeFile != null && !cppCodeFile.equals("")) {
            extractCxxFileModel(cppCodeFile, fileModel);
        }

        return fileModel;
    }   
    /**
     * get file's fileModel
     *
     * @param filePath: input file path
     * @param processedFile: preprocessed content of the file
     * @return file's fileModel
     * @throws IOException:
     */
    public CxxFileModel extractCxxFileModel(String filePath, PreprocessedFile processedFile) throws IOException {
        // Builds a fresh model from a file that was preprocessed by the caller. If the parse
        // yields no unit, the model keeps only the name, path and content fields.
        CxxFileModel cxxFileModel = new CxxFileModel();
        String fileName = CommonUtil.getFileName(filePath);
        cxxFileModel.setFileName(fileName);
        cxxFileModel.setFilePath(filePath);

        // Returns null for a null processedFile. When the file was preprocessed, the temporary
        // copy at its modified path is deleted once parsing ends, so the same PreprocessedFile
        // cannot be parsed from disk a second time.
        IASTTranslationUnit tu = getTranslationUnit(processedFile);

        if(processedFile != null) {
        	cxxFileModel.setFileContent(processedFile.getFileContent());
        	cxxFileModel.setLineBreak(processedFile.getLineBreak());
        	// Lines are split from the preprocessed text. Preprocessing only prefixes lines with
        	// "//" or "void " and never adds or removes lines, so line numbers from the AST also
        	// match the original lines kept below.
        	cxxFileModel.setFileLines(StringUtil.getLines(cxxFileModel.getFileContent()));
        	cxxFileModel.setOriginalFileContent(processedFile.getOriginalFileContent());
        	cxxFileModel.setOriginalFileLines(processedFile.getOriginalFileLines());
        } 
        if(tu != null) {
        	cxxFileModel.setAstTranlationUnit(tu);
        	extractDeclarationsForFileModel(cxxFileModel, tu);
        }

        return cxxFileModel;
    }

    
    /**
     * get file's fileModel
     *
     * @param filePath: input file path
     * @param fileModel: output
     * @throws IOException:
     */
    public CxxFileModel extractCxxFileModel(String filePath, CxxFileModel fileModel) throws IOException {
        String fileName = CommonUtil.getFileName(filePath);
        fileModel.setFileName(fileName);
        fileModel.setFilePath(filePath);

        // Always preprocesses, which writes a temporary copy; getTranslationUnit deletes that copy
        // after parsing.
        PreprocessedFile processedFile = preprocess(filePath,true);
        IASTTranslationUnit tu = getTranslationUnit(processedFile);

        if(tu != null) {
        	extractDeclarationsForFileModel(fileModel, tu);
        }
        return fileModel;
    }


	/**
	 * Fills the model in three passes over the translation unit: include directives, object-style
	 * macros, then top-level declarations routed through analyzeASTDeclaration. Results are added
	 * to whatever the model already holds.
	 */
	private void extractDeclarationsForFileModel(CxxFileModel fileModel, IASTTranslationUnit tu) {
	    // get includes and copy into fileModel
	    IASTPreprocessorIncludeStatement[] includeStatements = tu.getIncludeDirectives();
	    for (IASTPreprocessorIncludeStatement iastPreprocessorIncludeStatement : includeStatements) {
	        // The directive's string form has its include keyword stripped and is trimmed. What
	        // remains is the name as the directive wrote it, quotes or angle brackets included.
	        String includeStatement = iastPreprocessorIncludeStatement.toString();
	        String includeStr = null;
	        if (includeStatement.contains("" + "#include")) {
	            includeStr = includeStatement.replaceAll("" + "#include", "").replaceAll("\"", "\"");
	        } else if (includeStatement.contains("include")) {
	            includeStr = includeStatement.replaceAll("include", "").replaceAll("\"", "\"");
	        }
	        if (includeStr != null) {
	            includeStr = includeStr.trim();
	            fileModel.addInclude(includeStr);
	        }
	    }
	    // get macro definitions and copy into fileModel
	    IASTPreprocessorMacroDefinition[] macroDefinitions = tu.getMacroDefinitions();
	    // Only object-style macros are recorded, as name mapped to expansion text; function-like
	    // macros are skipped.
	    for (int i = 0; i < macroDefinitions.length; i++) {
	        if (macroDefinitions[i] instanceof IASTPreprocessorObjectStyleMacroDefinition ) {
	            IASTPreprocessorObjectStyleMacroDefinition macroDef = (IASTPreprocessorObjectStyleMacroDefinition) macroDefinitions[i];
	            String macroName = macroDef.getName().toString();
	            String macroExpansion = macroDef.getExpansion();
	            fileModel.addMacros(macroName, macroExpansion);
	        }
	    }

	    // The class map is seeded from classes already in the model. This lets an out-of-class
	    // definition such as Foo::run in a .cpp file find class Foo from an earlier header pass.
	    // Entries are keyed by qualified name, so a later class with the same name replaces the
	    // earlier one. The map is written back to the model at the end.
	    HashMap<String, CppClass> declaredClasses = new HashMap<>();
	    for (CppClass cppClass : fileModel.getCppClasses()) {
	        declaredClasses.put(cppClass.getName(), cppClass);
	    }

	    IASTDeclaration[] tuus =  tu.getDeclarations();
	    for (IASTDeclaration tuu : tuus) {
	        // Each top-level declaration starts with an empty namespace path.
	        // analyzeASTDeclaration pushes and pops names on it while recursing.
	        ArrayList<String> namespacePath = new ArrayList<>();
	        analyzeASTDeclaration(fileModel, namespacePath, declaredClasses, tuu);
	    }
	    fileModel.setCppClasses(declaredClasses);
	}

	/**
	 * Routes one declaration by its node class: the contents of linkage specifications and
	 * namespaces are analyzed recursively, template specializations are unwrapped, simple
	 * declarations become variables, classes or structs, and function definitions go to
	 * iASTFunctionDefinition. Any other declaration kind is ignored.
	 */
	private void analyzeASTDeclaration(CxxFileModel fileModel, ArrayList<String> namespacePath,
			HashMap<String, CppClass> declaredClasses, IASTDeclaration tuu) {
		// The declarations inside an extern linkage block, such as extern "C" { ... }, are
		// analyzed with the current namespace path unchanged, since a linkage block adds no name
		// scope.
		if(tuu instanceof CPPASTLinkageSpecification) {
			CPPASTLinkageSpecification linkTuu = (CPPASTLinkageSpecification)tuu;
			IASTDeclaration[] subTuus = linkTuu.getDeclarations();
			for(IASTDeclaration subTuu: subTuus) {
				analyzeASTDeclaration(fileModel, namespacePath, declaredClasses, subTuu);
			}
		}
	    if (tuu instanceof CPPASTNamespaceDefinition) {
	        // namespace
	        String currentNamespaceName = ((CPPASTNamespaceDefinition) tuu).getName().toString();
	        // The name is pushed before recursing and popped after, so the path always mirrors the
	        // nesting. For example, namespace a { namespace b { struct S; } } gives the path [a,
	        // b] and the name "a::b::S".
	        namespacePath.add(currentNamespaceName);
	        IASTDeclaration[] declarations = ((CPPASTNamespaceDefinition) tuu).getDeclarations();
	        for (IASTDeclaration iastDeclaration : declarations) {
	            analyzeASTDeclaration(fileModel, namespacePath, declaredClasses, iastDeclaration);
	        }
	        namespacePath.remove(namespacePath.size() - 1);

	    } else if (tuu instanceof CPPASTTemplateSpecialization) {
	        CPPASTTemplateSpecialization cppTemplateSpecialization = (CPPASTTemplateSpecialization) tuu;
	        // Only the inner declaration of a template specialization is analyzed, with the same
	        // namespace path.
	        analyzeASTDeclaration(fileModel, namespacePath, declaredClasses, cppTemplateSpecialization.getDeclaration());

	    } else if (tuu instanceof CPPASTSimpleDeclaration) {
	        // variables or class definitions
	        CPPASTSimpleDeclaration cppSimpleDec = (CPPASTSimpleDeclaration) tuu;
	        String rawSignature = cppSimpleDec.getRawSignature();
	        // A simple declaration counts as variables when the extractor returns any. Composite
	        // type specifiers yield no short type, so struct S { int x; } s; produces no variables
	        // and falls through to class and struct extraction.
	        List<CxxVariableDeclaration> vars = extractCxxVariableFromSimpleDeclaration(namespacePath, cppSimpleDec);
	        if (vars != null && vars.size() > 0) {
	            for(GenericVariableDeclaration var: vars) {
	                var.setFilePath(fileModel.getFilePath());
	            }
	            // The extern list is chosen by the raw text alone. For example, extern int g; goes
	            // to the extern variables, while int g = 0; goes to the ordinary file variables.
	            if(rawSignature.trim().startsWith("extern")) {
	                // extern variables
	                fileModel.getExternVariables().addAll(vars);
	            }
	            else {
	                fileModel.addVariables(vars);
	            }
	        } else {
	        	// class or struct definitions
	            CppClass cppClass = extractCppClassFromSimpleDeclaration(fileModel, namespacePath, cppSimpleDec);
	            if(cppClass != null) {
	                declaredClasses.put(cppClass.getName(),cppClass);
	            } else {
	                // Reached only when the declaration is not a class. Struct extraction also
	                // ignores unions, because it needs the struct key.
	                extractCxxStructFromSimpleDeclaration(fileModel, namespacePath, cppSimpleDec);
	            }
	        }

	    } else if (tuu instanceof IASTFunctionDefinition) {
	    	iASTFunctionDefinition(fileModel, declaredClasses, (IASTFunctionDefinition) tuu);
	    }
	}

	/**
	 * Handles C++ function definitions. A qualified name makes the definition a method of a known
	 * struct or class, or of a placeholder class created for it. An unqualified name makes it a
	 * free function of the file.
	 */
	private void iASTFunctionDefinition(CxxFileModel fileModel, HashMap<String, CppClass> declaredClasses,
			IASTFunctionDefinition tuu) {
		// funtion/methods definition
		if (tuu instanceof CPPASTFunctionDefinition) {
		    CPPASTFunctionDefinition funDef = (CPPASTFunctionDefinition) tuu;
		        // A qualified declarator name marks a method defined outside its class body. For
		        // example, ns::Foo::run has the qualifiers [ns, Foo], which join to "ns::Foo".
		        if (funDef.getDeclarator().getName() instanceof CPPASTQualifiedName) {
		        // out class method
		        CPPASTQualifiedName qName = (CPPASTQualifiedName) funDef.getDeclarator().getName();
		        ICPPASTNameSpecifier[] qualifiers = qName.getQualifier();

		        String className = generateClassName(qualifiers);
		        boolean analyzed = false;
		        // Structs are checked first, by exact name, so the qualifier must equal the
		        // struct's full recorded name, namespace prefix included. Each matching struct
		        // gets its own new method object.
		        if(fileModel.getCxxStructs() !=  null && fileModel.getCxxStructs().size() > 0) {
		        	for(CxxStruct cxxStruct : fileModel.getCxxStructs()) {
		        		if(cxxStruct.getName().equals(className)) {
		        			analyzed = true;
		        			// should be struct method 
		        	        CppMethod method = new CppMethod();
		        	        // set as struct
		        			extractCxxFunctionInfoAndCallee(fileModel, cxxStruct, funDef, method);
				  	        method.setOwnerClassType(className);
		        			cxxStruct.addMethod(method);
		        		}
		        	}
		        }
		        // With no struct match the method goes to a class. If the class was not declared,
		        // a class holding only the name is created and stored in the map, so it still ends
		        // up in the model.
		        if(!analyzed) {
		
			        CppClass cppClass;
			
			        if (declaredClasses.containsKey(className)) {
			            cppClass =  declaredClasses.get(className);
			        } else {
			            cppClass = new CppClass();
			            cppClass.setName(className);
			        }
			        // add method into class
			        CppMethod method = new CppMethod();
			  	    method.setOwnerClassType(className);
			        extractCxxFunctionInfoAndCallee(fileModel, cppClass, funDef, method);
			        cppClass.addMethod(method);
			        declaredClasses.put(className, cppClass);
		        }
		    } else {
		        // non method
		        CxxFunction cxxFunc = new CxxFunction();
		        extractCxxFunctionInfoAndCallee(fileModel, null, funDef, cxxFunc);
		        fileModel.addCxxFunction(cxxFunc);
		    }
		}
	}

	/**
	 * Builds a CxxStruct from a struct definition: the name gets the namespace prefix, base
	 * structs are recorded by name, member simple declarations become fields, and inline member
	 * function bodies become methods with their callees. Classes and unions are not handled here.
	 */
	private void extractCxxStructFromSimpleDeclaration(CxxFileModel fileModel, ArrayList<String> namespacePath,
			CPPASTSimpleDeclaration cppSimpleDec) {
		if (cppSimpleDec.getDeclSpecifier() instanceof CPPASTCompositeTypeSpecifier) {
		    CPPASTCompositeTypeSpecifier compositeTypeSpec = (CPPASTCompositeTypeSpecifier) cppSimpleDec.getDeclSpecifier();
		    if (compositeTypeSpec.getKey() ==  org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier.k_struct) {
		        CxxStruct cxxStruct = new CxxStruct();

		        List<GenericVariableDeclaration> vars = new ArrayList<>();
		        
				String namespacePathStr = generateNamespaceStr(namespacePath);
				// For example, with the namespace path [net] and struct Pkt, the name becomes
				// "net::Pkt"; with an empty path it is just "Pkt".
				String unifiedTypeName = getUnifiedTypeName(compositeTypeSpec.getName().toString());
				if(namespacePathStr != null && namespacePathStr.length() > 0) {
					cxxStruct.setName(namespacePathStr + "::" + unifiedTypeName);
				} else {
					cxxStruct.setName(unifiedTypeName);
				}

		        // declarations of struct
		        IASTDeclaration[] tuus = compositeTypeSpec.getDeclarations(true);
		        // struct inherite
		        if (compositeTypeSpec.getBaseSpecifiers() != null && compositeTypeSpec.getBaseSpecifiers().length > 0) {
		            for (int i = 0; i < compositeTypeSpec.getBaseSpecifiers().length; ++i) {
		                ICPPASTCompositeTypeSpecifier.ICPPASTBaseSpecifier baseSpec = compositeTypeSpec.getBaseSpecifiers()[i];
		                // Parents are recorded by the text of their name specifier, without the
		                // leading "::" trimming that class parents receive.
		                String parentName = baseSpec.getNameSpecifier().toString();
		                cxxStruct.addParentStruct(new CxxStruct(parentName));
		            }
		        }

		        for (IASTDeclaration tuuf : tuus) {
		            if (tuuf instanceof CPPASTSimpleDeclaration) {
		                // Member declarations are extracted with the enclosing namespace path, so
		                // each field type carries that prefix. Member prototypes produce no
		                // fields, because function declarators are excluded from variables.
		                vars.addAll(extractCxxVariableFromSimpleDeclaration(namespacePath, (CPPASTSimpleDeclaration) tuuf));
		            } else if (tuuf instanceof CPPASTFunctionDefinition) {
		            	CPPASTFunctionDefinition funDef = (CPPASTFunctionDefinition) tuuf;
		        		// struct method 
		  	        	CppMethod method = new CppMethod();
		  	        	// The owner is set as a struct type here, while struct methods defined
		  	        	// outside the body, handled in iASTFunctionDefinition, get an owner class
		  	        	// type instead.
		  	        	method.setOwnerStructType(cxxStruct.getName());
		  	        	
		  	        	// parse method and callees
		  	        	extractCxxFunctionInfoAndCallee(fileModel, cxxStruct, funDef, method);
		        		cxxStruct.addMethod(method);
		            }
		        }

		        // The collected fields replace any field list the struct had. The struct is added
		        // to the model only after all its members are walked.
		        cxxStruct.setFields(vars);
				fileModel.addCxxStruct(cxxStruct);
		    } 
		}
	}

	/**
	 * Normalizes a type name by trimming it, dropping one leading "::" and turning every "<::"
	 * into "<". For example, "::std::vector<::Foo>" becomes "std::vector<Foo>".
	 */
	private String getUnifiedTypeName(String typeName) {
		String unifiedNameStr = typeName.trim();
		if(unifiedNameStr.startsWith("::")) {
			unifiedNameStr = unifiedNameStr.substring(2);
		}
		
		if(unifiedNameStr.contains("<::")) {
			unifiedNameStr = unifiedNameStr.replace("<::","<");
		}

		return unifiedNameStr;
	}

	/**
	 * join the qualifiers of a qualified name with "::"
	 *
	 * @param qualifiers name qualifiers
	 * @return the class name
	 */
	private String generateClassName(ICPPASTNameSpecifier[] qualifiers) {
		// Qualifiers are joined with "::" between them. For example, [ns, Foo] gives "ns::Foo",
		// and an empty array gives "".
		String className = "";
		for (ICPPASTNameSpecifier icppastNameSpecifier : qualifiers) {
		    if (!className.equals("")) {
		        className += "::";
		    }
		    className += icppastNameSpecifier;
		}
		return className;
	}

	/**
	 * Fills in the function header first, so its parameters are already in the declared variables
	 * when the body is visited. Call arguments that name a parameter can then be resolved. The
	 * visitor then walks the whole definition, recording calls, local declarations and assignment
	 * statements.
	 */
	private void extractCxxFunctionInfoAndCallee(
				CxxFileModel fileModel, GenericClass cppClass, CPPASTFunctionDefinition functionDef, CxxFunction cxxFunction) {
        
		processCxxFunction(functionDef, cxxFunction);
	    // iterate functions' callee (function, fielded function (methods)) list
	    functionDef.accept(new ASTVisitor() {

	        {
	            // Both flags are needed: expression visits find calls, while statement visits find
	            // local declarations and assignment statements.
	            shouldVisitExpressions = true;
	            shouldVisitStatements = true;
	        }

	        public int visit(IASTExpression expression)  {
	            if (expression instanceof CPPASTFunctionCallExpression) {
	                CPPASTFunctionCallExpression fcExpression = (CPPASTFunctionCallExpression) expression;
	                extractFunctionCalleeFromFunctionCallExpression(fileModel, cppClass, cxxFunction, fcExpression);
	                // PROCESS_CONTINUE still descends into the call's children, so nested calls
	                // such as f(g(x)) record both f and g.
	                return PROCESS_CONTINUE;
	            }
	            return super.visit(expression);
	        }

	        public int visit(IASTStatement statement) {

	            // A declaration statement is visited before the expressions inside it. The locals
	            // of int *p = make(n); are therefore stored before the call in the initializer is
	            // examined. Locals are keyed by name, so a later declaration with the same name,
	            // for example in an inner block, replaces the earlier one.
	            if (statement instanceof IASTDeclarationStatement) {
	                IASTDeclarationStatement declarationStatement = (IASTDeclarationStatement) statement;
	                if (declarationStatement instanceof CPPASTDeclarationStatement
	                        && ((CPPASTDeclarationStatement) declarationStatement).getDeclaration() instanceof CPPASTSimpleDeclaration) {
	                    // Variable declaration
	                    CPPASTSimpleDeclaration simpleDecl = (CPPASTSimpleDeclaration) ((CPPASTDeclarationStatement) declarationStatement)
	                            .getDeclaration();
	                    // A null namespace path keeps local variable types free of any namespace
	                    // prefix.
	                    List<CxxVariableDeclaration> declaredVariables = extractCxxVariableFromSimpleDeclaration(null, simpleDecl);
	                    for(GenericVariableDeclaration declaredVar: declaredVariables) {
	                        declaredVar.setLocal(true);
	                        cxxFunction.getDeclaredVariables().put(declaredVar.getName(), declaredVar);
	                    }
	                }
	                return PROCESS_CONTINUE;
	            } else if (statement instanceof CPPASTExpressionStatement) {
	                CPPASTExpressionStatement exprStmt = (CPPASTExpressionStatement) statement;
	                // Only expression statements whose top-level expression is binary are
	                // examined. Assignments nested inside conditions or other expressions are not.
	                if (exprStmt.getExpression() instanceof CPPASTBinaryExpression) {
	                    CPPASTBinaryExpression binExpr = (CPPASTBinaryExpression) exprStmt.getExpression();
	                    analyzeBinaryExpression(fileModel, cppClass, cxxFunction, binExpr);
	                }
	            }
	            // The default visit result lets traversal continue into the statement's children.
	            return super.visit(statement);
	        }
	    });
	}

	/**
	 * Fills in name, full source text, line range, return type and parameters. The declarator must
	 * be a CPPASTFunctionDeclarator, or the cast throws.
	 */
	private void processCxxFunction(
			CPPASTFunctionDefinition functionDef, CxxFunction cxxFunction) {
		CPPASTFunctionDeclarator funDeclarator = (CPPASTFunctionDeclarator)functionDef.getDeclarator();
	    // Only the last part of a qualified name is kept. For example, Foo::run gives "run".
	    cxxFunction.setName(funDeclarator.getName().getLastName().toString());
	    // The raw signature of a definition node is its whole source text, body included.
	    cxxFunction.setSignature(functionDef.getRawSignature());

	    cxxFunction.setBeginLineNumber(functionDef.getFileLocation().getStartingLineNumber());
	    cxxFunction.setEndLineNumber(functionDef.getFileLocation().getEndingLineNumber());

	    // For example, a declaration specifier rendered as "::size_t" gives the return type
	    // "size_t".
	    cxxFunction.setReturnType(getUnifiedTypeName(functionDef.getDeclSpecifier().toString()));
	    if(funDeclarator.getParameters() != null && funDeclarator.getParameters().length > 0) {
	        for(ICPPASTParameterDeclaration funcParam : funDeclarator.getParameters()) {
	            // Each parameter is stored both as an input parameter and as a declared variable,
	            // so lookups in the body find it. A lone void parameter has an empty declarator
	            // name and produces no variable, so f(void) has no input params.
	            List<CxxVariableDeclaration> vars = extractCxxVariableFromParameterDeclaration(null, funcParam);
	            for(GenericVariableDeclaration var: vars) {
	                //add to input params
	                var.setInputParam(true);
	                cxxFunction.addInputParam(var);
	                //add to local
	                cxxFunction.getDeclaredVariables().put(var.getName(), var);
	            }
	        }
	    }

	}
	
	
    /**
     * extract variable declaration from c++ BinaryExpression
     *
     * @param fileModel: current fileModel
     * @param cppClass: cppClass(all method's declared classes)
     * @param cxxFunction:  cxxFunction corresponding to the binaryExpression
     * @param binExpr: condition expression: BinaryExpression
     */
    protected void analyzeBinaryExpression(CxxFileModel fileModel, GenericClass cppClass, CxxFunction cxxFunction, CPPASTBinaryExpression binExpr) {
        // Only plain "=" assignments are examined; compound assignments such as += are ignored.
        if (binExpr.getOperator() == IASTBinaryExpression.op_assign) {
            if (binExpr.getOperand2() instanceof CPPASTCastExpression) {
                CPPASTCastExpression castExpression = (CPPASTCastExpression) binExpr.getOperand2();
                // The target is the raw text of the left side, such as "p" or "s->buf", and that
                // full text is the name used for lookup and for any new variable.
                String varName = binExpr.getOperand1().getRawSignature();

                //extract struct datas
                IASTPointerOperator[] operators = ((CPPASTCastExpression)binExpr.getOperand2()).getTypeId().getAbstractDeclarator().getPointerOperators();
                int pointerNumber = 0;
                boolean isPointer = false;
                if (operators.length > 0) {
                    pointerNumber = operators.length;
                    isPointer = true;
                }
                // The short type is the cast's declaration specifier text, such as "char" or
                // "struct Node".
                String typeName = castExpression.getTypeId().getDeclSpecifier().getRawSignature();
                String mallocSize = null;
                if(castExpression.getOperand() instanceof CPPASTFunctionCallExpression) {

                    CPPASTFunctionCallExpression fcExpression  = (CPPASTFunctionCallExpression) castExpression.getOperand();
                    if(fcExpression.getFunctionNameExpression() instanceof CPPASTIdExpression) {
                        CPPASTIdExpression functionName = (CPPASTIdExpression) fcExpression.getFunctionNameExpression();
                        String funNameStr = functionName.getName().toString();
                        // The size is taken from the first argument of malloc and the second of
                        // VOS_Malloc. For example, p = (char *)malloc(n * 4); records the object
                        // size "n * 4". Any other callee leaves the size null, and that null still
                        // replaces an existing size below.
                        if (funNameStr.equals("malloc") && fcExpression.getArguments().length >= 1) {
                            IASTInitializerClause mallocLength = fcExpression.getArguments()[0];
                            mallocSize = mallocLength.getRawSignature();
                        } else if (funNameStr.equals("VOS_Malloc") && fcExpression.getArguments().length >= 2) {
                            IASTInitializerClause mallocLength = fcExpression.getArguments()[1];
                            mallocSize = mallocLength.getRawSignature();
                        }
                    }
                }
                // A variable found in scope is updated in place. Otherwise a new variable is added
                // to the file-level variables, not to the function's locals.
                GenericVariableDeclaration existedVar = CxxASTUtil.retrieveVariableDeclaration(fileModel, cppClass, cxxFunction, varName);
                if(existedVar != null) {
                    existedVar.setShortType(typeName);
                    existedVar.setObjectSize(mallocSize);
                    existedVar.setPointer(isPointer);
                    existedVar.setPointerNumber(pointerNumber);
                } else {
                    CxxVariableDeclaration newVar = new CxxVariableDeclaration();
                    newVar.setName(varName);
                    newVar.setShortType(typeName);
                    newVar.setObjectSize(mallocSize);
                    newVar.setPointer(isPointer);
                    newVar.setPointerNumber(pointerNumber);
                    fileModel.addVariable(newVar);
                }
            } else if( binExpr.getOperand2() instanceof CPPASTFunctionCallExpression) {
            	cppASTFunctionCallExpression(fileModel, cppClass, cxxFunction, binExpr);
            }
        }
    }

	/**
	 * Handles an assignment whose right side is a call without a cast. The target is always marked
	 * as a pointer, whatever the callee. Only the size is derived from the call's arguments.
	 */
	private void cppASTFunctionCallExpression(CxxFileModel fileModel, GenericClass cppClass,
			CxxFunction cxxFunction, CPPASTBinaryExpression binExpr) {
        // assignment from an allocation call without a cast; only the size argument is checked
        CPPASTFunctionCallExpression functionCallExpression = (CPPASTFunctionCallExpression) binExpr.getOperand2();
        String varName = binExpr.getOperand1().getRawSignature();

        //extract struct datas
        boolean isPointer = true;
        String mallocSize = null;
        if(functionCallExpression.getFunctionNameExpression() instanceof CPPASTIdExpression) {
            CPPASTIdExpression functionName = (CPPASTIdExpression) functionCallExpression.getFunctionNameExpression();
            String funNameStr = functionName.getName().toString();
           
            // Suffix matching accepts any name ending in "malloc", such as "xmalloc". "VOS_Malloc"
            // ends in a capital-M "Malloc", so it misses this test and reaches the second branch,
            // where its size is the second argument.
            if(funNameStr.endsWith("malloc")) {
            	if(functionCallExpression.getArguments().length > 0) {
            		 IASTInitializerClause mallocLength = functionCallExpression.getArguments()[0];
            		 mallocSize = mallocLength.getRawSignature();
            	}
            } else if (funNameStr.endsWith("VOS_Malloc") && functionCallExpression.getArguments().length > 1) {
                IASTInitializerClause mallocLength = functionCallExpression.getArguments()[1];
                mallocSize = mallocLength.getRawSignature();
            }
        }
        // Unlike the cast path, the short type and pointer depth of an existing variable are left
        // unchanged here.
        GenericVariableDeclaration existedVar = CxxASTUtil.retrieveVariableDeclaration(fileModel, cppClass, cxxFunction, varName);
        if(existedVar != null) {
            existedVar.setObjectSize(mallocSize);
            existedVar.setPointer(isPointer);
        } else {
            CxxVariableDeclaration newVar = new CxxVariableDeclaration();
            newVar.setName(varName);
            newVar.setObjectSize(mallocSize);
            newVar.setPointer(isPointer);
            fileModel.addVariable(newVar);
        }
	}
	

    /**
     * Records one call found in a function body. A field reference callee, such as obj.run() or
     * obj->run(), becomes a CppMethod callee and is also cached. A plain identifier callee, such
     * as f(x), becomes a CxxFunction callee. Calls through any other callee expression are not
     * recorded.
     */
    protected void extractFunctionCalleeFromFunctionCallExpression(
            CxxFileModel fileModel,
            GenericClass cppClass,
            CxxFunction cxxFunction,
            CPPASTFunctionCallExpression fcExpression) {

        if (fcExpression.getFunctionNameExpression() instanceof CPPASTFieldReference) {
        	CppMethod calledMethod = new CppMethod();
        	calledMethod.setBeginLineNumber(fcExpression.getFileLocation().getStartingLineNumber());
            // getMethod
            CPPASTFieldReference fieldReference = (CPPASTFieldReference) fcExpression.getFunctionNameExpression();
            if (fieldReference.getFieldOwner() instanceof CPPASTIdExpression) {
            	// The owner's text is looked up as a variable in the current function, class and
            	// file context. When the lookup finds nothing, the owner type stays unset.
            	calledMethod.setOwnerName(fieldReference.getFieldOwner().toString());
                GenericVariableDeclaration varDec = CxxASTUtil.retrieveVariableDeclaration(fileModel, cppClass, cxxFunction, calledMethod.getOwnerName());
                if (varDec != null)
                	calledMethod.setOwnerClassType(varDec.getType());
            } else if (fieldReference.getFieldOwner() instanceof IASTFunctionCallExpression) {
                // owner is function call
            	calledMethod.setOwnerName(null);
            	calledMethod.setOwnerClassType(null);
                IASTFunctionCallExpression ce = ((IASTFunctionCallExpression)fieldReference.getFieldOwner());
                calledMethod.setOwnerFuncCallSignature(ce.getRawSignature());
                if(cxxFunction.getDeclaredVariables().get(calledMethod.getOwnerName()) != null) {
                	calledMethod.setOwnerClassType(cxxFunction.getDeclaredVariables().get(calledMethod.getOwnerName()).getType());
                }
            }
            // The name is set only when the field name is a plain name node; other name forms
            // leave it unset.
            if (fieldReference.getFieldName() instanceof CPPASTName) {
            	calledMethod.setName(fieldReference.getFieldName().toString());
            }
            // Each argument is summarized in call order by extractInputParamForCallee.
            if(fcExpression.getArguments() != null && fcExpression.getArguments().length > 0) {
                for (IASTInitializerClause argument : fcExpression.getArguments()) {
                    extractInputParamForCallee(fileModel, cppClass, cxxFunction, calledMethod, argument);
                }
            }
            calledMethod.setSignature(fcExpression.getRawSignature());
            cxxFunction.addCppMethodCallee(calledMethod);
            // Identical call text at two places in the code shares one key, so the cache keeps the
            // method analyzed last.
            calledMethodCache.put(fcExpression.getRawSignature(), calledMethod);
        } else if (fcExpression.getFunctionNameExpression() instanceof CPPASTIdExpression) {
        	//Function call
            CxxFunction calledFunction = new CxxFunction();
            calledFunction.setBeginLineNumber(fcExpression.getFileLocation().getStartingLineNumber());
            // get Function
            CPPASTIdExpression functionName = (CPPASTIdExpression) fcExpression.getFunctionNameExpression();
            // The name is the identifier as written, qualification included, for example
            // "std::move".
            calledFunction.setName(functionName.toString());
            // A call with no arguments has an empty array, so the loop simply runs zero times.
            for (IASTInitializerClause argument : fcExpression.getArguments()) {
                extractInputParamForCallee(fileModel, cppClass, cxxFunction, calledFunction, argument);
            }
            calledFunction.setSignature(fcExpression.getRawSignature());
            cxxFunction.addCxxFunctionCallee(calledFunction);
        }
    }

	/**
	 * Classifies one call argument as a name, type and value triple, then appends it both as a
	 * summary and as the raw AST argument, in matching order. A known variable buf keeps its name
	 * and declared type. An unknown NULL or null gives NotGiven, NotGiven and the value "NULL".
	 * Any other unknown name gets the type OutOfScope.
	 */
	private void extractInputParamForCallee(
			CxxFileModel fileModel, GenericClass cppClass, CxxFunction callerMethod,
			CxxFunction calledMethod, IASTInitializerClause argument) {
		String argumentName = "";
		String argumentType = "";
		String argumentValue = null;
		if (argument instanceof CPPASTIdExpression) {
		    argumentName = argument.toString();
		    //find into function's context
		    GenericVariableDeclaration varDef = CxxASTUtil.retrieveVariableDeclaration(fileModel, cppClass, callerMethod, argumentName);
		    if (varDef != null) {
		        argumentType = varDef.getType();
		    } else if(argumentName.equalsIgnoreCase("null")){
		        argumentName = "NotGiven";
		        argumentType = "NotGiven";
		        argumentValue = "NULL";
		    } else {
		        argumentType = "OutOfScope";
		    }
		} else if(argument instanceof CPPASTLiteralExpression) {
		    // A literal keeps its text as the value. Quoted strings and characters, such as "abc"
		    // or 'x', get the name NotGiven and the type string. Other literals, such as 42, get
		    // an empty name and the type OutOfScope.
		    argumentValue = argument.toString();
		    // string or char const
		    if((argument.toString().startsWith("\"") && argument.toString().endsWith("\"")) ||
		            (argument.toString().startsWith("'") && argument.toString().endsWith("'"))) {
		        argumentName = "NotGiven";
		        argumentType = "string";
		    } else {
		        argumentType = "OutOfScope";
		    }
		} else {
		    // not parsed
		    argumentName = "NotYetParsed";
		    argumentType = "NotYetParsed";
		}

		GenericVariableDeclaration var = new GenericVariableDeclaration(argumentName, argumentType, argumentValue);
		calledMethod.addInputParam(var);
		calledMethod.addActualParams(argument);
	}

    /**
     * Removes every "void" and "const" substring and trims the result. For example, "const char *"
     * becomes "char *" and "void *" becomes "*". A null input is returned as null.
     */
    public String getRealParamType(String paramType) {
        if(paramType != null) {
            //remove 'void' and 'const'
            if (paramType.contains("void")) {
                paramType = paramType.replace("void", "");
            }
            if (paramType.contains("const")) {
                paramType = paramType.replace("const", "");
            }
            paramType = paramType.trim();
        }
        return paramType;
    }


	/**
	 * Builds a CppClass only for the class key; structs and unions return null. Base classes,
	 * member fields and inline member function bodies are collected, and methods get the class
	 * name as their owner type. The class is returned rather than stored in the model, and the
	 * caller puts it into the class map.
	 */
	private CppClass extractCppClassFromSimpleDeclaration(CxxFileModel fileModel, ArrayList<String> namespacePath,CPPASTSimpleDeclaration cppSimpleDec) {
		
		if (cppSimpleDec.getDeclSpecifier() instanceof CPPASTCompositeTypeSpecifier) {
		    CPPASTCompositeTypeSpecifier compositeTypeSpec = (CPPASTCompositeTypeSpecifier) cppSimpleDec.getDeclSpecifier();
		    if (compositeTypeSpec.getKey() ==  ICPPASTCompositeTypeSpecifier.k_class) {
		        CppClass cppClass = new CppClass();
		
		        List<GenericVariableDeclaration> vars = new ArrayList<>();
				String unifiedTypeName = getUnifiedTypeName(compositeTypeSpec.getName().toString());
				String namespacePathStr = generateNamespaceStr(namespacePath);
				if(namespacePathStr != null && namespacePathStr.length() > 0) {
					cppClass.setName(namespacePathStr + "::" + unifiedTypeName);
				} else {
					cppClass.setName(unifiedTypeName);
				}
				
		        // declarations of class
		        IASTDeclaration[] tuus = compositeTypeSpec.getDeclarations(true);
		        // class inherite
		        if (compositeTypeSpec.getBaseSpecifiers() != null && compositeTypeSpec.getBaseSpecifiers().length > 0) {
		            for (int i = 0; i < compositeTypeSpec.getBaseSpecifiers().length; ++i) {
		                ICPPASTCompositeTypeSpecifier.ICPPASTBaseSpecifier baseSpec = compositeTypeSpec.getBaseSpecifiers()[i];
		                // Parent names are normalized, so "::Base" is recorded as "Base".
		                String parentName = getUnifiedTypeName(baseSpec.getName().toString());
		                cppClass.addParentClass(new CppClass(parentName));
		            }
		        }
		
		        for (IASTDeclaration tuuf : tuus) {
		            if (tuuf instanceof CPPASTSimpleDeclaration) {
		                // Fields carry the enclosing namespace prefix in their type. Member
		                // prototypes add no fields.
		                vars.addAll(extractCxxVariableFromSimpleDeclaration(namespacePath, (CPPASTSimpleDeclaration) tuuf));
		            } else if (tuuf instanceof CPPASTFunctionDefinition) {
		            	CPPASTFunctionDefinition funDef = (CPPASTFunctionDefinition) tuuf;
			        	CppMethod method = new CppMethod();
	          	        extractCxxFunctionInfoAndCallee(fileModel, cppClass, funDef, method);
				  	    method.setOwnerClassType(cppClass.getName());
				  	    cppClass.addMethod(method);
		            }
		        }
		        cppClass.setFields(vars);
		        return cppClass;
		    } 
		}
		return null;
	}

	/**
	 * Joins namespace names with "::". For example, null or [] gives "", and [a, b, c] gives
	 * "a::b::c".
	 */
	private String generateNamespaceStr(ArrayList<String> namespaceNames) {
		if(namespaceNames == null) {
			return "";
		} else {
			StringBuilder namespaceStr = new StringBuilder();
			if(namespaceNames != null && namespaceNames.size() > 0) {
				namespaceStr.append(namespaceNames.get(0));
			}
			
			for(int i = 1; i < namespaceNames.size(); i++) {
				namespaceStr.append("::");
				namespaceStr.append(namespaceNames.get(i));
			}
			
			return namespaceStr.toString();
		}
	}

    private List<CxxVariableDeclaration> extractCxxVariableFromParameterDeclaration(ArrayList<String> namespacePath, IASTParameterDeclaration cppParameterDec) {
        // A parameter has exactly one declarator, so it is wrapped in a one-element array to reuse
        // the shared extractor. Parameters get no raw declaration attached.
        IASTDeclarator[] declarators = new IASTDeclarator[1];
        declarators[0] = cppParameterDec.getDeclarator();
        return extractCxxVariableFromSimpleDeclaration(namespacePath, cppParameterDec.getDeclSpecifier(), declarators);
    }

    /**
     * generate cxxVariableDeclaration
     *
     * @param namespacePath
     * @param cppSimpleDec
     * @return
     */
    public List<CxxVariableDeclaration> extractCxxVariableFromSimpleDeclaration(ArrayList<String> namespacePath, CPPASTSimpleDeclaration cppSimpleDec){
        // Each variable also keeps a reference to the declaration it came from.
        List<CxxVariableDeclaration> vars =  extractCxxVariableFromSimpleDeclaration(namespacePath,cppSimpleDec.getDeclSpecifier(), cppSimpleDec.getDeclarators());
        for(CxxVariableDeclaration var :vars) {
        	var.setRawDecl(cppSimpleDec);
        }
        return vars;
    }

    /**
     * Turns one type specifier plus its declarators into variables. The type is prefixed with the
     * namespace path even for built-in types; for example, int x inside namespace a gives the type
     * "a::int" and the short type "int". If the specifier has no short type, such as a composite,
     * enum or elaborated specifier, an empty list is returned.
     */
    private List<CxxVariableDeclaration> extractCxxVariableFromSimpleDeclaration(ArrayList<String> namespacePath, IASTDeclSpecifier typeSpecifier, IASTDeclarator[] decs) {
        // type
        String shortType = shortType(typeSpecifier);
        String type = shortType;
        if(namespacePath != null) {
        	String namespacePathStr = generateNamespaceStr(namespacePath);
			if(namespacePathStr.length() > 0) {
				type = namespacePathStr + "::" + type;
			}
    	}
 
        List<CxxVariableDeclaration> vars = new ArrayList<>();
        if (shortType != null && !shortType.equals("")) {
            // names
            for (IASTDeclarator dec : decs) {
            	// Arrays are tested first because the array declarator class extends
            	// CPPASTDeclarator and would otherwise take the generic branch. Pointer operators
            	// are not recorded for arrays.
            	if(dec instanceof CPPASTArrayDeclarator) {
            		// myType xx[];
            		CPPASTArrayDeclarator arrayDec = (CPPASTArrayDeclarator) dec;
            		String variableName = arrayDec.getName().toString();
                    if (variableName != null && !variableName.equals("")) {
                        CxxVariableDeclaration var = new CxxVariableDeclaration();
                        // array length
                        if(arrayDec.getArrayModifiers().length > 0) {
	                        // Only the first dimension is read. For example, int m[ROWS][COLS]
	                        // gives the length "ROWS", and char b[16] gives "16". A computed size
	                        // such as N+1, or an empty [], leaves the length unset and the
	                        // variable not marked as initialized.
	                        CPPASTArrayModifier mod = (CPPASTArrayModifier)arrayDec.getArrayModifiers()[0];
	                        if(mod.getConstantExpression() instanceof CPPASTIdExpression) {
	                            CPPASTIdExpression expression = (CPPASTIdExpression) mod.getConstantExpression();
	                            String lengthValue = expression.getName().toString();
	                            var.setObjectSize(lengthValue);
	                            var.setArrayLength(lengthValue);
	                            var.setInitilized(true);
	                        } else if(mod.getConstantExpression() instanceof CPPASTLiteralExpression) {
	                            CPPASTLiteralExpression expression = (CPPASTLiteralExpression) mod.getConstantExpression();
	                            String lengthValue = expression.toString();
	                            var.setObjectSize(lengthValue);
	                            var.setArrayLength(lengthValue);
	                            var.setInitilized(true);
	                        }
	                    }
                        var.setName(variableName);
                        var.setType(type);
                        var.setShortType(shortType);
                        var.setArray(true);
                        // The line comes from the type specifier, so every declarator in int a,\n
                        // b; gets the first line.
                        var.setLineNumber(typeSpecifier.getFileLocation().getStartingLineNumber());
                        vars.add(var);
                    }
            	} else if (dec instanceof CPPASTDeclarator && !(dec instanceof CPPASTFunctionDeclarator)) {
                    CPPASTDeclarator simpleDec = (CPPASTDeclarator) dec;
                    String variableName = simpleDec.getName().toString();
                    if (variableName != null && !variableName.equals("")) {
                        vars.add(getCxxVariableDeclaration(typeSpecifier, type, simpleDec, variableName));
                    }
                }
            }
        }
        return vars;
    }

	/**
	 * Named type specifiers give their name, such as "Foo" or "std::string". Built-in specifiers
	 * give their normalized text. Every other specifier kind, for example the elaborated one in
	 * struct S *p;, gives null.
	 */
	private String shortType(IASTDeclSpecifier typeSpecifier) {
		String shortType = null;
		if (typeSpecifier instanceof CPPASTNamedTypeSpecifier) {
		    shortType = ((CPPASTNamedTypeSpecifier) typeSpecifier).getName().toString();
		} else if (typeSpecifier instanceof CPPASTSimpleDeclSpecifier) {
			CPPASTSimpleDeclSpecifier simpleDeclSpec = (CPPASTSimpleDeclSpecifier)typeSpecifier;
			shortType = getUnifiedTypeName(simpleDeclSpec.toString());
		}
		return shortType;
	}

	/**
	 * Builds one variable from a plain declarator. The pointer depth is the number of pointer
	 * operators when the first one is a pointer, so char **pp gives 2, while a reference such as
	 * int &r is not marked as a pointer.
	 */
	private CxxVariableDeclaration getCxxVariableDeclaration(IASTDeclSpecifier typeSpecifier, String type,
			CPPASTDeclarator simpleDec, String variableName) {
		CxxVariableDeclaration var = new CxxVariableDeclaration();
		// ownerName, typeName, valueName
		IASTPointerOperator[] pointerOps = simpleDec.getPointerOperators();
		if (pointerOps != null && pointerOps.length > 0) {
		    // pointer
		    if (pointerOps[0] instanceof CPPASTPointer) {
		        var.setPointer(true);
		        var.setPointerNumber(pointerOps.length);
		    }
		}
		var.setName(variableName);
		var.setType(type);
		var.setShortType(shortType(typeSpecifier));
		// Only "=" initializers set a value: a literal keeps its text, a brace list like {1, 2}
		// becomes "[1,2,]", and an identifier keeps its text. Other clauses, such as a call, leave
		// the value unset but still mark the variable as initialized. Brace initialization without
		// "=" marks nothing.
		if (simpleDec.getInitializer() instanceof CPPASTEqualsInitializer) {
		    CPPASTEqualsInitializer initializer = (CPPASTEqualsInitializer) simpleDec.getInitializer();
		    IASTInitializerClause clause = initializer.getInitializerClause();
		    if (clause instanceof CPPASTLiteralExpression) {
		        CPPASTLiteralExpression literalClause = (CPPASTLiteralExpression) clause;
		        var.setValue(literalClause.toString());
		    } else if (clause instanceof CPPASTInitializerList) {
		        CPPASTInitializerList initializers = (CPPASTInitializerList) clause;
		        StringBuffer initStr = new StringBuffer();
		        initStr.append("[");
		        for (IASTInitializer init : initializers.getInitializers()) {
		            initStr.append(init.toString()).append(",");
		        }
		        initStr.append("]");
		        var.setValue(initStr.toString());
		    } else if (clause instanceof CPPASTIdExpression) {
		        CPPASTIdExpression idExpression = (CPPASTIdExpression) clause;
		        var.setValue(idExpression.getRawSignature());
		    }
		    var.setInitilized(true);
		}
		var.setLineNumber(typeSpecifier.getFileLocation().getStartingLineNumber());
		return var;
	}


    public List<PotentialRiskFuncCallInfo> getFuncCall(String filePath) throws IOException {
        // Returns null for a null path, for a file type other than ".cpp" or ".c", or when parsing
        // produces no unit. The type comparison includes the leading dot, so that is the form the
        // file-type helper must return.
        if(filePath == null) return null;
        String fileType = CommonUtil.getFileType(filePath);
        if(!fileType.equalsIgnoreCase(".cpp") && !fileType.equalsIgnoreCase(".c")){
            logger.error("filePath:" + filePath + " is not c/c++ file!!!");
            return null;
        }
        List<PotentialRiskFuncCallInfo> outList = new ArrayList<>();
        IASTTranslationUnit tu = getTranslationUnit(filePath,true);
        if (tu == null) return null;
        tu.accept(new ASTVisitor() {
            {
                shouldVisitExpressions = true;
                shouldVisitStatements = true;
            }

            public int visit(IASTExpression expression) {
                // Every C++ call expression in the file is recorded with the SECURITY_FUNC type,
                // whatever function it calls.
                if (expression instanceof CPPASTFunctionCallExpression) {
                    CPPASTFunctionCallExpression fcExpression = (CPPASTFunctionCallExpression) expression;
                    // The function name is the raw text of the callee expression, for example
                    // "memcpy" or "obj->run".
                    String funcName = fcExpression.getFunctionNameExpression().getRawSignature();
                    int line = fcExpression.getFileLocation().getStartingLineNumber();
                    PotentialRiskFuncCallInfo rFunc = new PotentialRiskFuncCallInfo(filePath, funcName, line, RiskFuncCallType.SECURITY_FUNC);
                    outList.add(rFunc);
                    return PROCESS_CONTINUE;
                }
                return super.visit(expression);
            }

        });
        return outList;
    }


    /**
     * get c/cpp translation unit.
     *
     * @param cCodeFile file path
     * @return ITranslationunit
     */
    public static IASTTranslationUnit getTranslationUnit(String cCodeFile, boolean needPreProcess) throws IOException {
    	// Preprocesses when asked, then parses. The temporary copy written by preprocessing is
    	// deleted by the parse step.
    	PreprocessedFile processedFile = preprocess(cCodeFile,needPreProcess);
        return getTranslationUnit(processedFile);
    }
    /**
     * get c/cpp translation unit.
     *
     * @param processedFile preprocessed file
     * @return ITranslationunit
     */
    public static IASTTranslationUnit getTranslationUnit(PreprocessedFile processedFile) {
    	
    	// Parses a preprocessed file with CDT and returns the unit, or null on any failure or
    	// timeout. The file at the modified path is deleted in every outcome.
    	if(processedFile == null) {
    		return null;
    	}
        final List<IASTTranslationUnit> tsUnitList = new ArrayList<>();
        String cCodeFile = processedFile.getModifiedFilePath();
        try {
        	
        	//read the newly generated file 
        	Charset charSet = processedFile.getCharset() != null ? processedFile.getCharset() : Charset.defaultCharset();

        	final FileContent fileContent;
        	// A preprocessed file is parsed from its rewritten copy, and an unprocessed one from
        	// the original path.
        	if(processedFile.isPreprocessed()){
        		fileContent = FileContent.createForExternalFileLocation(processedFile.getModifiedFilePath(), charSet.name());
        	} else {
        		//read the original file if not preprocessed
        		fileContent = FileContent.createForExternalFileLocation(processedFile.getOriginalFilePath(), charSet.name());
        	}
  
                     
            // Defined symbols come from the map shared through CxxFileModel. With no include paths
            // and the empty-files provider, included headers contribute nothing, so only this
            // file's own text is parsed, although its include directives are still listed.
            Map<String, String> definedSymbols =  CxxFileModel.getDefinedSymbols();
            String[] includePaths = {};
            IScannerInfo info = new ScannerInfo(definedSymbols, includePaths);
            IParserLogService log = new DefaultLogService();
            IncludeFileContentProvider emptyIncludes = IncludeFileContentProvider.getEmptyFilesProvider();
            // Parsing runs on a separate daemon thread so a source file that makes CDT stall
            // cannot block the caller. tsUnitList is filled only when run() gets past its
            // try/catch, so a parse that outlasts the timeout leaves the list empty and this
            // method returns null. A parse that throws adds a null unit, which also yields null.
            Thread tSUnitGeneratorThread = new Thread() {
                IASTTranslationUnit translationUnit;
                public void run() {
                    try {
                    	// The C parser is used only for an original file with the extension "c"
                    	// and no extern "C" line. Everything else is parsed as C++, headers
                    	// included; for example, foo.c containing extern "C" is parsed as C++.
                    	if(FilenameUtils.getExtension(processedFile.getOriginalFilePath()).equalsIgnoreCase("c") && !processedFile.getHasExternC()) {    
                            translationUnit = GCCLanguage.getDefault().getASTTranslationUnit(fileContent, info, emptyIncludes, null, 8, log);
                        } else {
                        	translationUnit = GPPLanguage.getDefault().getASTTranslationUnit(fileContent, info, emptyIncludes, null, 8, log);
                        }
                    } catch (Exception e) {
                        logger.error("createTranslationUnit failed." + cCodeFile);
                        logger.error(e.getMessage());
                    }
                    tsUnitList.add(translationUnit);
                }
            };
            // As a daemon, a parse that never finishes does not keep the JVM from exiting.
            tSUnitGeneratorThread.setDaemon(true);
            tSUnitGeneratorThread.start();
            try {
                // join waits at most the configured number of milliseconds, and a value of 0 waits
                // without limit. The thread is then stopped whether or not it finished.
                tSUnitGeneratorThread.join(CXXRuleOptions.getTranslationUintCreateTimeout());
                tSUnitGeneratorThread.stop();
            } catch (InterruptedException e) {
                logger.error("createTranslationUnit failed." + cCodeFile);
                logger.error(e.getMessage());
            }
        
        } catch (Exception e) {
        	logger.error("Create TranslationUnit failed for: {}. The reason is: {}",processedFile.getOriginalFilePath(),e.getMessage());
        } finally {
            // Runs on success, timeout and failure alike, so the temporary copy never outlives the
            // call.
            boolean delete = new File(cCodeFile).delete();
            if(!delete){
                logger.error("delete file failed.");
            }
        }
        // The list holds at most one unit, added by the worker thread.
        return tsUnitList.size() > 0 ? tsUnitList.get(0) : null;
    }


    /**
     * Parses code held in memory, with the extension also serving as the content's file name.
     * Exactly "c", in any case, selects the C parser; any other extension selects C++. It uses a
     * fresh empty symbol map instead of the shared defined symbols, and returns null if CDT
     * throws.
     */
    public static IASTTranslationUnit createTranslationUnitFromString(String code, String extension) {
        IASTTranslationUnit translationUnit = null;
        FileContent fileContent = InternalFileContent.create(extension, code.toCharArray());
        Map<String, String> definedSymbols = Collections.synchronizedMap(new HashMap<String, String>());
        String[] includePaths = new String[0];
        IScannerInfo info = new ScannerInfo(definedSymbols, includePaths);
        IParserLogService log = new DefaultLogService();
        IncludeFileContentProvider emptyIncludes = IncludeFileContentProvider.getEmptyFilesProvider();
        int opts = 8;

        try {
            if(extension.equalsIgnoreCase("c"))
                translationUnit = GCCLanguage.getDefault().getASTTranslationUnit(fileContent, info, emptyIncludes, null, opts, log);
            else
                translationUnit = GPPLanguage.getDefault().getASTTranslationUnit(fileContent, info, emptyIncludes, null, opts, log);
        } catch (CoreException e) {
            logger.error("produce translationUnit from '" + code);
            logger.error(e.getMessage());
        }
        return translationUnit;
    }
    
    /**
     * Parses text supplied with its file path, using the shared defined symbols. The language rule
     * matches getTranslationUnit: C only for a "c" extension without extern "C", and C++
     * otherwise. CDT errors are logged and null is returned.
     */
    public static IASTTranslationUnit createTranslationUnit(String filePath, String fileExtension, String fileString, boolean hasExternC) {
    	    FileContent fileContent = FileContent.create(filePath, fileString.toCharArray());
            String[] includePaths = {};
            IScannerInfo info = new ScannerInfo(CxxFileModel.getDefinedSymbols(), includePaths);
            IParserLogService log = new DefaultLogService();
            IncludeFileContentProvider emptyIncludes = IncludeFileContentProvider.getEmptyFilesProvider();
            int opts = 8;

        IASTTranslationUnit translationUnit = null;
		try {
			if (fileExtension.equalsIgnoreCase("c") && !hasExternC) {
			    translationUnit = GCCLanguage.getDefault().getASTTranslationUnit(fileContent, info, emptyIncludes, null, opts, log);
			} else
			    translationUnit = GPPLanguage.getDefault().getASTTranslationUnit(fileContent, info, emptyIncludes, null, opts, log);
		} catch (CoreException e) {
			logger.error("Create translationUnit error: " + e.getMessage());			
		}
        
        return translationUnit;
    }




/**
 * Attempts to pre-process a file. This is a precursor to parsing otherwise highly complex code will yield a partially
 * empty AST. Conditional compilation lines are commented out and the result is written to a new file.
 *
 * @param filePath the original file to be processed
 * @param needPreprocess whether the file should be preprocessed
 * @return the processed file
 * @throws IOException if file can not be accessed
 */
public static PreprocessedFile preprocess(String filePath, boolean needPreprocess) throws IOException {
    // When needPreprocess is false, the file is simply read and no copy is written.
    PreprocessedFile processedFile = null;
    if(needPreprocess) {
        try {
            // The detected charset is used both to read the original and to write the copy, so the
            // copy keeps the original encoding.
            Charset charset = FileUtils.detectCharset(filePath);

            boolean hasExternC = false;
            StringBuilder updatedFileContent = new StringBuilder(1000);

            String fileContent = FileUtils.getFileContent(filePath, charset);
            fileContent = rmIllegalChar(fileContent);

            List<String> lines = StringUtil.getLines(fileContent);
            String lineBreak = StringUtil.getLineBreak(fileContent);

            // Lines are matched after trimming, and lines that are already commented get a second
            // "//". Since no branch is removed, code in every #if and #else arm reaches the
            // parser. For example, #if A / int x; / #else / long x; / #endif yields both
            // declarations.
            String[] conditionalCompilationPrefixes =
                    { "#if", "#endif", "#elif", "#else", "//#if", "//#endif", "//#elif", "//#else" };


            for (String lineContent : lines) {
            	String tmp = lineContent.trim();
            	if(StringUtil.startsWith(tmp, conditionalCompilationPrefixes)) {
            		// comment the conditional compilation
            		lineContent = "//" + lineContent;
            	} else if(!hasExternC && tmp.startsWith("extern \"C\"") || tmp.startsWith("extern \"c\"")) {
                    hasExternC = true;
                } else if(lineContent.startsWith("TEST_F")) {
            		// define test function
            	    lineContent="void " + lineContent;
            	}
                updatedFileContent.append(lineContent).append(lineBreak);
            }
            // Every line, the last included, was followed by a line break, so the final one is
            // cut: two characters for "\r\n" and one otherwise.
            if (updatedFileContent.length() > 1) {
                if (lineBreak.equals("\r\n"))
                    updatedFileContent.setLength(updatedFileContent.length() - 2);
                else
                    updatedFileContent.setLength(updatedFileContent.length() - 1);
            }

            String modifiedFileContentString = updatedFileContent.toString();

            // The copy goes next to the configured output path, inside that path's parent
            // directory, or into the system temporary directory when no output path is set.
            String outputPath = CXXRuleOptions.getFixBotArguments().getOutputPath();
            String outputDir = outputPath == null || outputPath.isEmpty() ? System.getProperty("java.io.tmpdir")
                    : new File(outputPath).getAbsoluteFile().getParentFile().getCanonicalPath();
            // The name is the original name, a dot, the extension, an underscore and a random
            // UUID, so "a.cpp" becomes something like "a.cpp.cpp_<uuid>". Parallel runs therefore
            // never overwrite each other's copies.
            String modifiedFilePath = outputDir + File.separator + FilenameUtils.getName(filePath) + "."+ FilenameUtils.getExtension(filePath) + "_" + UUID.randomUUID();
            FileUtils.writeResultsToNewFile(modifiedFilePath, modifiedFileContentString, charset);
            // Both texts are kept: the rewritten one for parsing, and the original content and
            // lines (after character stripping) for mapping results back.
            processedFile = new PreprocessedFile(hasExternC, modifiedFileContentString);
            processedFile.setOriginalFilePath(filePath);
            processedFile.setModifiedFilePath(modifiedFilePath);
            processedFile.setPreprocessed(true);
            processedFile.setCharset(charset);
            processedFile.setOriginalFileContent(fileContent);
            processedFile.setOriginalFileLines(lines);
            processedFile.setLineBreak(lineBreak);
        } catch (IOException e) {
            // The failure is logged and rethrown to the caller.
            logger.error("Fail to preprocessed file  {}", filePath);
            throw e;
        }
    }
    // A successful preprocessing always sets the preprocessed flag, so this fallback to a plain
    // read runs only when needPreprocess is false.
    if(!needPreprocess || !processedFile.isPreprocessed()) {
        processedFile = getPreprocessedFile(filePath);
    }

    return processedFile;
}


/**
 * Builds the name followed by comma-separated parameter types, skipping any parameter typed
 * "void". Pointer depth is not part of the type, so f(int a, char *b) gives "f(int,char)", and a
 * function with no parameters gives "f()".
 */
public static String getFuncSignature(CxxFunction func) {
    StringBuilder signature = new StringBuilder();

    signature.append(func.getName());
    signature.append("(");
    for(GenericVariableDeclaration param : func.getInputParams()) {
        String paramType = param.getType();
        if(paramType.equalsIgnoreCase("void")) {
            continue;
        }
        signature.append(paramType);
        signature.append(",");
    }
    // The trailing comma left by the loop is removed before the closing parenthesis is added.
    if(signature.toString().endsWith(",")) {
        signature.deleteCharAt(signature.length() - 1);
    }

    signature.append(")");
    return signature.toString();
}


/**
 * Same rule as getFuncSignature, with the owner class type and "::" in front. For example, the
 * owner "ns::Foo", the name "run" and one int parameter give "ns::Foo::run(int)".
 */
public static String getCxxMethodSignature(CppMethod method) {
    StringBuilder signature = new StringBuilder();
    signature.append(method.getOwnerClassType());
    signature.append("::");
    signature.append(method.getName());
    signature.append("(");
    for(GenericVariableDeclaration param : method.getInputParams()) {
        String paramType = param.getType();
        if(paramType.equalsIgnoreCase("void")) {
            continue;
        }
        signature.append(paramType);
        signature.append(",");
    }
    if(signature.toString().endsWith(",")) {
        signature.deleteCharAt(signature.length() - 1);
    }

    signature.append(")");
    return signature.toString();
}

/**
 * Reads the file as is; only the original path is set, and no copy is written.
 */
private static PreprocessedFile getPreprocessedFile(String filePath) throws IOException {
    try {
        PreprocessedFile processedFile = new PreprocessedFile(FileUtils.getFileContent(filePath));
        processedFile.setOriginalFilePath(filePath);
        return processedFile;
    } catch (IOException e) {
        logger.error("Fail to read file  {}", filePath);
        throw e;
    }
}

/**
 * If a listed character starts or ends the text, every occurrence of it in the whole text is
 * removed. Text without it at either end is returned unchanged, even if the character appears
 * inside.
 */
public static String rmIllegalChar(String originalStr)
{
	String result = originalStr; 
	for(String illegalStr: ILLEGAL_CHAR_LIST) {
		if(originalStr.startsWith(illegalStr)) { 
			result = originalStr.replace(illegalStr, "");
		}
		if(originalStr.endsWith(illegalStr)) { 
			result = originalStr.replace(illegalStr, "");
		}
	}
	return result;
} 


    /**
     * Parses the code from a string first; the extension chooses between the C and C++ parsers.
     */
    public  static List<FunctionRange> getFunctionInfo(String code, String extension) {
        IASTTranslationUnit translationUnit = createTranslationUnitFromString(code, extension);
        return getFunctionInfo(translationUnit);
    }
    /**
     * Lists a range for each function definition, named by the raw text of its declarator name
     * such as "Foo::run", and for each simple declaration holding a function declarator. Only the
     * first function declarator of such a declaration counts, so int f(), g(); records f alone,
     * with the whole declaration's line span. Traversal continues into bodies, so member
     * definitions and local prototypes are included.
     */
    public  static List<FunctionRange> getFunctionInfo(IASTTranslationUnit translationUnit) {
        List<FunctionRange> funcs = new ArrayList<>();
        translationUnit.accept(new ASTVisitor() {
            {
                shouldVisitDeclarations = true;
            }

            public int visit(IASTDeclaration declaration) {
                if (declaration instanceof IASTFunctionDefinition) {
                    IASTFunctionDefinition func = (IASTFunctionDefinition) declaration;
                    FunctionRange functionRange = new FunctionRange(func.getFileLocation().getStartingLineNumber(), func.getFileLocation().getEndingLineNumber(), func.getDeclarator().getName().getRawSignature());
                    funcs.add(functionRange);
                } else if (declaration instanceof IASTSimpleDeclaration) {
                    IASTSimpleDeclaration simpleDec = (IASTSimpleDeclaration)  declaration;
                    for (IASTDeclarator declarator : simpleDec.getDeclarators()) {
                        if (declarator instanceof IASTFunctionDeclarator) {
                            FunctionRange functionRange = new FunctionRange(declaration.getFileLocation().getStartingLineNumber(), declaration.getFileLocation().getEndingLineNumber(), declarator.getName().getRawSignature());
                            funcs.add(functionRange);
                            return PROCESS_CONTINUE;
                        }
                    }
                    return PROCESS_CONTINUE;
                }
                return PROCESS_CONTINUE;
            }
        });
        return funcs;
    }

    /**
     * Parses the code from a string and then collects its block ranges.
     */
    public static List<CxxBlock> getBlockInfo(String code, String extension) {
        IASTTranslationUnit translationUnit = createTranslationUnitFromString(code, extension);
        return getBlockInfo(translationUnit);
    }


    /**
     * Collects namespace, record and enum ranges in traversal order, then appends one FUNCTION
     * block for every range from getFunctionInfo. Nested blocks are each listed separately, so a
     * class inside a namespace yields two entries.
     */
    public static List<CxxBlock> getBlockInfo(IASTTranslationUnit translationUnit) {
        List<CxxBlock> blocks = new ArrayList<>();
        translationUnit.accept(new ASTVisitor() {
            {
                // Both flags are needed: namespace visits catch namespace definitions, and
                // declaration-specifier visits catch class, struct, union and enum bodies.
                shouldVisitNamespaces = true;
                shouldVisitDeclSpecifiers = true;
            }

            @Override
            public int visit(ICPPASTNamespaceDefinition node) {
                int startingLineNumber = node.getFileLocation().getStartingLineNumber();
                int endingLineNumber = node.getFileLocation().getEndingLineNumber();
                blocks.add(new CxxBlock(startingLineNumber,  endingLineNumber, CxxBlock.BlockType.NAMESPACE));
                return PROCESS_CONTINUE;
            }

            @Override
            public int visit(IASTDeclSpecifier declSpecifier) {
                int startingLineNumber = declSpecifier.getFileLocation().getStartingLineNumber();
                int endingLineNumber = declSpecifier.getFileLocation().getEndingLineNumber();
                // Composite specifiers, meaning class, struct and union, become RECORD blocks, and
                // enum bodies become ENUM blocks. Elaborated references such as struct S *p; are
                // neither, so they add nothing.
                if (declSpecifier instanceof CPPASTCompositeTypeSpecifier) {
                    blocks.add(new CxxBlock(startingLineNumber, endingLineNumber, CxxBlock.BlockType.RECORD));
                } else if (declSpecifier instanceof CPPASTEnumerationSpecifier) {
                    blocks.add(new CxxBlock(startingLineNumber, endingLineNumber, CxxBlock.BlockType.ENUM));
                }
                return PROCESS_CONTINUE;
            }
        });
        List<FunctionRange> functionInfo = getFunctionInfo(translationUnit);
        functionInfo.forEach(range ->
                blocks.add(new CxxBlock(range.getStartLine(), range.getEndLine(), CxxBlock.BlockType.FUNCTION)));
        return blocks;
    }
}
