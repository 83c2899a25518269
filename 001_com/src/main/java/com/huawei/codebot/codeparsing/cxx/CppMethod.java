package com.huawei.codebot.codeparsing.cxx;

import com.huawei.codebot.codeparsing.GenericClass;

/**
 * A function record that also notes the owner: class, struct type, call signature, owner variable
 * and its class type. All of these start null and are set only through setters.
 */
public class CppMethod extends CxxFunction {
  private GenericClass parentClass;/*the class this method belongs to*/
  private String ownerStructType;
  private String ownerFuncCallSignature;/*call signature of this method's owner function, class::func*/
  private String ownerName;/*owner variable name of this method*/
  private String ownerClassType;/*class type of this method's owner variable name*/

  public GenericClass getParentClass() {
    return parentClass;
  }

  public void setParentClass(GenericClass parentClass) {
    this.parentClass = parentClass;
  }

  public String getOwnerStructType() {
    return ownerStructType;
  }

  public void setOwnerStructType(String ownerStructType) {
    this.ownerStructType = ownerStructType;
  }

  public String getOwnerFuncCallSignature() {
    return ownerFuncCallSignature;
  }

  public void setOwnerFuncCallSignature(String ownerFuncCallSignature) {
    this.ownerFuncCallSignature = ownerFuncCallSignature;
  }

  public String getOwnerClassType() {
    return ownerClassType;
  }

  public void setOwnerClassType(String ownerClassType) {
    this.ownerClassType = ownerClassType;
  }

  public String getOwnerName() {
    return ownerName;
  }

  public void setOwnerName(String ownerName) {
    this.ownerName = ownerName;
  }
}
