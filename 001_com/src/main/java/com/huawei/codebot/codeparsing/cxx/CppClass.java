/*
 * Models a C++ class as a GenericClass whose name is qualified with its enclosing namespaces
 * joined by '::', plus lists of namespace names and parent classes. The qualified name is fixed at
 * construction; later edits to the namespace list do not rename the class.
 */
package com.huawei.codebot.codeparsing.cxx;

import com.huawei.codebot.codeparsing.GenericClass;

import java.util.ArrayList;
import java.util.List;

public class CppClass extends GenericClass {
  ArrayList<String> namespaceNames = new ArrayList<String>();
  List<CppClass> parentClasses = new ArrayList<>();

  public CppClass() {
  }

  public CppClass(String parentName) {
    super(parentName);
  }

  /**
   * Single-namespace form: ('C', 'ns') gives 'ns::C'.
   */
  public CppClass(String className, String namespaceName) {
    super(namespaceName + "::" + className);
  }

  public CppClass(String className, ArrayList<String> naNames) {
    this.namespaceNames = naNames;
    String namespaceStr = generateNamespaceStr();
    // For names ['a', 'b'] and class C the name is 'a::b::C'; an empty or null list yields '::C'.
    // The list is stored as passed, not copied.
    setName(namespaceStr + "::" + className);
  }

  private String generateNamespaceStr() {
    StringBuilder namespaceStr = new StringBuilder();
    if (this.namespaceNames == null) {
      return "";
    }
    if (this.namespaceNames.size() > 0) {
      namespaceStr.append(this.namespaceNames.get(0));
    }
    for (int i = 1; i < this.namespaceNames.size(); i++) {
      namespaceStr.append("::");
      namespaceStr.append(this.namespaceNames.get(i));
    }
    return namespaceStr.toString();
  }

  public ArrayList<String> getNamespaceNames() {
    return this.namespaceNames;
  }

  public boolean addNamespaceName(String namespaceName) {
    return this.namespaceNames.add(namespaceName);
  }

  public void setNamespaceNames(ArrayList<String> namespaceNames) {
    this.namespaceNames = namespaceNames;
  }

  public List<CppClass> getParentClasses() {
    return this.parentClasses;
  }

  public void addParentClass(CppClass cppClass) {
    this.parentClasses.add(cppClass);
  }

  public void setParentClasses(List<CppClass> parentClasses) {
    this.parentClasses = parentClasses;
  }
}
