/*
 * Finds single-type imports that the file does not need and removes them through deferred fixes.
 * An AST visitor records each import by its simple name and gathers the names that occur in the
 * code. A second visitor collects every Javadoc comment, and names from @see tags and {@link}
 * references are added to the used names, so types mentioned only in documentation count as used.
 * Imports of java.lang types or of the file's own package are reported even when used. Any import
 * whose simple name never appears is reported too. Each report carries the import node, and
 * generateFixCode deletes that import's lines later.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.JavaDoc;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.JavadocVisitor;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;

/**
 * Redundant import declaration detector and fixer
 */
public class UnusedImportFixer extends JavaGenericDefectFixer {
	private static final String LINK_STRING = ".*\\{@link\\s+(\\w+)[^\\s(]*\\(*\\W*(\\w+)*";
	private static final Pattern LINK_TYPE = Pattern.compile(LINK_STRING + ".*");

	@Override
	public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
		CompilationUnit compilationUnit = javaClass.getCompilationUnit();
		Map<String, ImportDeclaration> importMap = new HashMap<>();
		Set<String> usedTypes = new HashSet<>();
		// Both collections are filled by this traversal and then shared with the Javadoc scan and
		// detectDefect.
		compilationUnit.accept(new Visitor(importMap, usedTypes));
		JavadocVisitor javadocVisitor = new InterfaceJavadocVisitor(javaClass);
		compilationUnit.accept(javadocVisitor);
		Map<ASTNode, Optional<JavaDoc>> javaDocMap = javadocVisitor.getJavaDocMap();
		// Only comments that were actually parsed are kept, ordered by their starting line.
		List<JavaDoc> list = javaDocMap.entrySet().stream().filter(x -> x.getValue().isPresent())
				.map(x -> x.getValue().get()).sorted(Comparator.comparing(JavaDoc::getFrom))
				.collect(Collectors.toList());
		list.forEach(javaDoc -> {
			// The trimmed note of each @see tag is taken as a whole to be a used name.
			if (javaDoc.hasTag("@see")) {
				List<String> seeTypes = javaDoc.getTagsByName("@see").stream().map(JavaDoc.Tag::getTrimNote)
						.collect(Collectors.toList());
				usedTypes.addAll(seeTypes);
			}
			javaDoc.getLines().forEach(line -> {
				// A line over 10000 characters is reported and is not scanned for links.
				if (saveDefectByLongLine(line)) {
					return;
				}
				getLinkTagClassName(line, usedTypes);
			});
		});
		detectDefect(compilationUnit, importMap, usedTypes);
		return getCurrentFileDefectInstances();
	}

	private void detectDefect(CompilationUnit compilationUnit, Map<String, ImportDeclaration> importMap,
			Set<String> usedTypes) {
		// java.lang and same-package imports are reported even when used. Their names are also
		// added to usedTypes, so the pass below does not report them a second time.
		importMap.forEach((type, declaration) -> {
			String imp = declaration.toString().replace("import ", "").replace(";", "").trim();
			// Each "java.lang." is removed, so "java.lang.String" becomes "String" and is flagged,
			// while "java.lang.reflect.Method" becomes "reflect.Method" and is not.
			if (imp.replace("java.lang.", "").matches("\\w+")) {
				saveDefectInstance(compilationUnit, declaration);
				usedTypes.add(type);
				return;
			}
			if (compilationUnit.getPackage() != null) {
				String pkg = compilationUnit.getPackage().toString().replace("package ", "").replace(";", "").trim();
				// For package "com.a.b", the import "com.a.b.Foo" reduces to "Foo" and is flagged.
				if (imp.replace(pkg + ".", "").matches("\\w+")) {
					saveDefectInstance(compilationUnit, declaration);
					usedTypes.add(type);
				}
			}
		});
		// Any import left after the used names are removed is unused.
		usedTypes.forEach(importMap::remove);
		importMap.forEach((type, declaration) -> saveDefectInstance(compilationUnit, declaration));
	}

	private void saveDefectInstance(CompilationUnit compilationUnit, ASTNode node) {
		int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
		int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
		// The import and compilation unit are stored in the context because the fix is built
		// later, in generateFixCode.
		DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
		instance.getContext().add("import", node);
		instance.getContext().add("compilationUnit", compilationUnit);
		saveDefectInstance(instance);
	}

	@Override
	public void generateFixCode(DefectInstance defectInstance) {
		// Defects without an import in context, such as the long-line report, get no fix.
		if (defectInstance.getContext().get("import") == null) {
			return;
		}
		ImportDeclaration importDeclaration = (ImportDeclaration) defectInstance.getContext().get("import").get(0);
		CompilationUnit compilationUnit = (CompilationUnit) defectInstance.getContext().get("compilationUnit").get(0);
		int from = compilationUnit.getLineNumber(importDeclaration.getStartPosition());
		// The end position is one past the import's last character, so the range covers every line
		// the declaration spans.
		int to = compilationUnit.getLineNumber(importDeclaration.getStartPosition() + importDeclaration.getLength());
		JavaCodeUtils.deleteLines(defectInstance, from, to);
		defectInstance.setFixDesc("Remove unused import");
		defectInstance.setFixed(true);
		defectInstance.setStatus(FixStatus.AUTOFIX.toString());
	}

	@Override
	public FixerInfo getFixerInfo() {
		if(this.fixerInfo == null){
			FixerInfo fixerInfo = new FixerInfo();
			fixerInfo.type = DefectFixerType4Java.UNUSED_IMPORT;
			fixerInfo.description = DefectFixerType4Java.UNUSED_IMPORT.getDescription();
			this.fixerInfo = fixerInfo;
		}
		return this.fixerInfo;
	}

	static class Visitor extends ASTVisitor {
		Map<String, ImportDeclaration> importMap;
		Set<String> usedTypes;

		public Visitor(Map<String, ImportDeclaration> importMap, Set<String> usedTypes) {
			this.importMap = importMap;
			this.usedTypes = usedTypes;
		}

		@Override
		public boolean visit(ImportDeclaration node) {
			// Wildcard imports are skipped. If two imports share a simple name, only the first one
			// is kept.
			if (!node.isOnDemand() && node.getName().isQualifiedName()) {
				QualifiedName qualifiedName = (QualifiedName) node.getName();
				importMap.putIfAbsent(qualifiedName.getName().getIdentifier(), node);
			}
			// Returning false keeps the names inside the import from reaching visit(SimpleName),
			// which would otherwise mark every import as used.
			return false;
		}

		@Override
		public boolean visit(SimpleType node) {
			if (node.getName().isSimpleName()) {
				usedTypes.add(node.getName().toString());
			}
			return super.visit(node);
		}

		@Override
		public boolean visit(QualifiedName node) {
			// For Map.Entry, the leftmost part "Map" is recorded.
			if (node.getQualifier().isSimpleName()) {
				usedTypes.add(node.getQualifier().toString());
			}
			return super.visit(node);
		}

		@Override
		public boolean visit(SimpleName node) {
			usedTypes.add(node.getIdentifier());
			return super.visit(node);
		}

		@Override
		public boolean visit(MethodInvocation node) {
			// For Collections.sort(x) the receiver "Collections" is recorded. A call with no
			// receiver records the method name, which covers statically imported methods.
			Expression expression = node.getExpression();
			if (expression instanceof SimpleName) {
				usedTypes.add(expression.toString());
			}
			if (expression == null) {
				usedTypes.add(node.getName().getIdentifier());
			}
			return super.visit(node);
		}

		@Override
		public boolean visit(MarkerAnnotation node) {
			if (node.getTypeName().isSimpleName()) {
				usedTypes.add(node.getTypeName().toString());
			}
			return super.visit(node);
		}

		@Override
		public boolean visit(NormalAnnotation node) {
			if (node.getTypeName().isSimpleName()) {
				usedTypes.add(node.getTypeName().toString());
			}
			return super.visit(node);
		}

		@Override
		public boolean visit(SingleMemberAnnotation node) {
			if (node.getTypeName().isSimpleName()) {
				usedTypes.add(node.getTypeName().toString());
			}
			return super.visit(node);
		}

		@Override
		public boolean visit(ExpressionMethodReference node) {
			// For String::valueOf, "String" is recorded.
			Expression expression = node.getExpression();
			if (expression instanceof SimpleName) {
				usedTypes.add(expression.toString());
			}
			return super.visit(node);
		}
	}

	static class InterfaceJavadocVisitor extends JavadocVisitor {
		public InterfaceJavadocVisitor(JavaClass javaClass) {
			super(javaClass);
		}

		@Override
		public boolean visit(Javadoc node) {
			// Entries are keyed by the Javadoc node itself, so comments on any kind of declaration
			// are collected.
			ASTNode parent = node.getParent();
			Map<ASTNode, Optional<JavaDoc>> javaDocMap = getJavaDocMap();
			JavaClass javaClass = getJavaClass();
			if (parent != null) {
				JavaDoc javaDoc = new JavaDoc(node, javaClass);
				javaDocMap.put(node, Optional.of(javaDoc));
			}
			return super.visit(node);
		}
	}

	private void getLinkTagClassName(String line, Set<String> usedTypes) {
		Matcher matcher = LINK_TYPE.matcher(line);
		// Group 2 is unmatched when no second word follows, and the null it then yields is added
		// to the set as well.
		if (matcher.find()) {
			int groupCount = matcher.groupCount();
			for (int i = 1; i <= groupCount; i++) {
				usedTypes.add(matcher.group(i));
			}
		}
		getLinkTagLastFewClassName(line, usedTypes);
	}

	private void getLinkTagLastFewClassName(String line, Set<String> usedTypes) {
		// The match runs from the start of the line through the matched {@link, so strings[1] is
		// the text after it. For "{@link Foo#bar(Baz, Qux)} text" the remainder is ", Qux)} text",
		// which yields the words "Qux" and "text".
		String[] strings = line.split(LINK_STRING);
		if (strings.length < 2) {
			return;
		}
		String str = strings[1];
		char[] chars = str.toCharArray();
		StringBuilder stringBuilder = new StringBuilder();
		for (char ch : chars) {
			if (Character.isUpperCase(ch) || Character.isLowerCase(ch) || Character.isDigit(ch) || ch == '_') {
				stringBuilder.append(ch);
				// The test compares character values rather than positions. It flushes a word that
				// runs to the end of the text and so has no following separator.
				if (ch == chars[chars.length - 1]) {
					usedTypes.add(stringBuilder.toString());
				}
			} else {
				if (stringBuilder.length() > 0) {
					usedTypes.add(stringBuilder.toString());
				}
				stringBuilder.delete(0, stringBuilder.length());
			}
		}
	}

	private boolean saveDefectByLongLine(String line) {
		// The line number is that of the first file line equal to this text, and stays 0 if no
		// line matches. The column is one past the line's indent.
		if (line.length() > 10000) {
			int buggyLineNum = 0;
			for (int i = 0; i < getCurrentFileLines().size(); i++) {
				if (getCurrentFileLines().get(i).equals(line)) {
					buggyLineNum = i + 1;
					break;
				}
			}
			int column = StringUtil.getIndent(line).length() + 1;
			DefectInstance instance = createADummyDefectInstance(buggyLineNum, buggyLineNum, column);
			instance.setMessage("The length of current line exceeds 10000, and there may be a large number of spaces.");
			saveDefectInstance(instance);
			return true;
		}
		return false;
	}
}
