/*
 * Extends GenericFunction with the free functions and class methods a function calls and, for a
 * call, its CDT argument expressions, which getOriginalSignature turns into call text.
 * CxxFileModel groups cxxFunctionCallees by line and clearFileModel empties these lists; the
 * getters return the stored lists.
 */
package com.huawei.codebot.codeparsing.cxx;

import com.huawei.codebot.codeparsing.GenericFunction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;

public class CxxFunction extends GenericFunction {

    private List<CxxFunction> cxxFunctionCallees = new ArrayList<CxxFunction>();

    private List<CppMethod> cppMethodCallees = new ArrayList<CppMethod>();

    /**
     * Argument expressions in call order; getOriginalSignature joins their raw source text.
     */
    private List<IASTInitializerClause> actualParams = new ArrayList<IASTInitializerClause>();

    /**
     * Built only when no signature is set, then cached through setSignature, so later argument
     * changes are not picked up. Name f with arguments a and b+1 yields "f(a,b+1)".
     */
    public String getOriginalSignature() {
        if (getSignature() == null || getSignature().equals("")) {
            StringBuffer finalLine = new StringBuffer();
            finalLine.append(getName() + "(");
            for (int j = 0; j < getActualParams().size(); j++) {
                finalLine.append(getActualParams().get(j).getRawSignature());
                // Commas go only between arguments and no spaces are added, so no arguments give
                // "f()" and one gives "f(x)".
                if (j < getActualParams().size() - 1) {
                    finalLine.append(",");
                }
            }
            finalLine.append(")");
            setSignature(finalLine.toString());
        }
        return getSignature();
    }

    public List<IASTInitializerClause> getActualParams() {
        return actualParams;
    }

    public void addActualParams(IASTInitializerClause initializerClause) {
        actualParams.add(initializerClause);
    }

    public void setActualParams(List<IASTInitializerClause> actualParams) {
        this.actualParams = actualParams;
    }

    public List<CxxFunction> getCxxFunctionCallees() {
        return cxxFunctionCallees;
    }

    public void addCxxFunctionCallee(CxxFunction cxxFunction) {
        cxxFunctionCallees.add(cxxFunction);
    }

    public void setCxxFunctionCallees(List<CxxFunction> cxxFunctionCallees) {
        this.cxxFunctionCallees = cxxFunctionCallees;
    }

    public List<CppMethod> getCppMethodCallees() {
        return cppMethodCallees;
    }

    public void setCppMethodCallees(List<CppMethod> cppMethodCallees) {
        this.cppMethodCallees = cppMethodCallees;
    }

    public void addCppMethodCallee(CppMethod cppMethodCallee) {
        cppMethodCallees.add(cppMethodCallee);
    }

    public void addInputParam(CxxVariableDeclaration inputParam) {
        // Adds to the inherited list that getInputParams returns.
        getInputParams().add(inputParam);
    }
}
