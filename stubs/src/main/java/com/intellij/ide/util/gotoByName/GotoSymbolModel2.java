// Stand-in for the IntelliJ Platform's com.intellij.ide.util.gotoByName.GotoSymbolModel2: the symbols of a project (no symbol index here: none).
package com.intellij.ide.util.gotoByName;

import com.intellij.openapi.project.Project;

public class GotoSymbolModel2 implements ChooseByNameModel {
    public GotoSymbolModel2(Project project) {
    }

    @Override
    public String[] getNames(boolean checkBoxState) {
        return new String[0];
    }

    @Override
    public Object[] getElementsByName(String name, boolean checkBoxState, String pattern) {
        return new Object[0];
    }
}
