/*
 * Holds one defect-fix record as a flat bean. It covers where the bug sits (method name, line,
 * line number, file path, project), the predicted and actual fix code, two parallel groups of
 * string attributes suffixed Des and Src, and review data such as cleaner ID, remark, confidence,
 * feedback, operator and timestamp. Every field is public and also has a getter and setter, so
 * callers may read or write either way and see the same value. No method checks, converts or
 * derives anything; each accessor touches exactly one field.
 */
package com.huawei.codebot.framework.model;

import org.bson.types.ObjectId;

public class DefectFixContext{
	/**
	 * A BSON ObjectId from the org.bson library; it stays null until setId or a direct assignment
	 * sets it, since nothing here generates one.
	 */
	public ObjectId id;
	
	//analyze info
	// 1) bug type
	public String buggyMethodName;
	/**
	 * Stored separately from buggyLineNumber; setting one never updates the other, so callers must
	 * keep the two consistent.
	 */
	public String buggyLine;
	public String fixMethodName;
	public String predicatedFixCode;
	public String predicatedParamCode;
	public String actualFixParamCode;
	public String actualFixCode;
	/**
	 * bugInstanceId is a String and is independent of the ObjectId held in id.
	 */
	public String bugInstanceId;
	/**
	 * Primitive int, so an unset line number reads as 0 and cannot be told apart from a line set
	 * to 0; fixLineNumber below behaves the same.
	 */
	public int buggyLineNumber;
	public int fixLineNumber;
	/**
	 * buggyFilePath, fixFilePath and project start null explicitly, which is the same value every
	 * other String field here gets by default.
	 */
	public String buggyFilePath = null;
	/**
	 * Reached through two accessor pairs, getFixFilePath/setFixFilePath and
	 * getFixfilePath/setFixfilePath, which both read and write this one field.
	 */
	public String fixFilePath = null;
	public String project = null;
	
	
	// 2)description
	public String nameDes;
	public String typeDes;
	public String objectSizeDes;
	/**
	 * isPointerDes, isArrayDes and the other is-fields are Strings rather than booleans; nothing
	 * here parses them, so writers and readers must agree on the text used.
	 */
	public String isPointerDes;
	public String isArrayDes;
	/**
	 * Also a String, so a length is stored as text and is never checked to be numeric.
	 */
	public String arrayLengthDes;
	public String isInputParamDes;
	public String isLocalDes;
	public String isLiteralDes;
	/**
	 * keyword1 and keyword2 have no Src counterpart.
	 */
	public String keyword1;
	public String keyword2;
	// 3)source 
	public String nameSrc;
	/**
	 * The Src fields repeat the Des attributes one for one, without the two keywords; no method
	 * copies values between the two groups.
	 */
	public String typeSrc;
	public String objectSizeSrc;
	public String isPointerSrc;
	public String isArraySrc;
	public String arrayLengthSrc;
	public String isInputParamSrc;
	public String isLocalSrc;
	public String isLiteralSrc;
	
	//cleaner info
	// 1) identity
	public String cleanerID = null;
	// 2) bug type
	public String bugTypeRemark;
	//3)analyze result
	public int confidence = 0;
	/**
	 * confidence starts at 0 and feedback at null, so a record never given a result reads as zero
	 * confidence with no feedback.
	 */
	public String feedback = null;
	//4) meta info
	public String operator;
	/**
	 * timeStamp is plain text, as is operator; no code here formats, parses or checks either.
	 */
	public String timeStamp;
	
	
	public String getBugTypeRemark() {
		return bugTypeRemark;
	}
	
	public void setBugTypeRemark(String bugTypeRemark) {
		this.bugTypeRemark = bugTypeRemark;
	}

	public String getBuggyLine() {
		return buggyLine;
	}
	public void setBuggyLine(String buggyLine) {
		this.buggyLine = buggyLine;
	}
	public String getPredicatedParamCode() {
		return predicatedParamCode;
	}
	public void setPredicatedParamCode(String predicatedParamCode) {
		this.predicatedParamCode = predicatedParamCode;
	}
	public String getActualFixParamCode() {
		return actualFixParamCode;
	}
	public void setActualFixParamCode(String actualFixParamCode) {
		this.actualFixParamCode = actualFixParamCode;
	}
	public String getBugInstanceId() {
		return bugInstanceId;
	}
	public void setBugInstanceId(String bugInstanceId) {
		this.bugInstanceId = bugInstanceId;
	}

	public String getFixFilePath() {
		return fixFilePath;
	}
	public void setFixFilePath(String fixFilePath) {
		this.fixFilePath = fixFilePath;
	}
	public int getConfidence() {
		return confidence;
	}
	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}
	public String getFeedback() {
		return feedback;
	}
	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	public ObjectId getId() {
		return id;
	}
	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getBuggyLineNumber() {
		return buggyLineNumber;
	}
	public void setBuggyLineNumber(int buggyLineNumber) {
		this.buggyLineNumber = buggyLineNumber;
	}
	public int getFixLineNumber() {
		return fixLineNumber;
	}
	public void setFixLineNumber(int fixLineNumber) {
		this.fixLineNumber = fixLineNumber;
	}
	public String getBuggyFilePath() {
		return buggyFilePath;
	}
	public void setBuggyFilePath(String buggyFilePath) {
		this.buggyFilePath = buggyFilePath;
	}
	public String getFixfilePath() {
		return fixFilePath;
	}
	public void setFixfilePath(String fixfilePath) {
		this.fixFilePath = fixfilePath;
	}
	
	public String getIsLiteralSrc() {
		return isLiteralSrc;
	}
	public void setIsLiteralSrc(String isLiteralSrc) {
		this.isLiteralSrc = isLiteralSrc;
	}
	public String getPredicatedFixCode() {
		return predicatedFixCode;
	}
	public void setPredicatedFixCode(String predicatedFixCode) {
		this.predicatedFixCode = predicatedFixCode;
	}
	public String getActualFixCode() {
		return actualFixCode;
	}
	public void setActualFixCode(String actualFixCode) {
		this.actualFixCode = actualFixCode;
	}
	public String getIsLiteralDes() {
		return isLiteralDes;
	}
	public void setIsLiteralDes(String isLiteralDes) {
		this.isLiteralDes = isLiteralDes;
	}
	public String getIsSourceDes() {
		return isLiteralSrc;
	}
	public void setIsSourceDes(String isSourceDes) {
		this.isLiteralSrc = isSourceDes;
	}
	
	public String getKeyword1() {
		return keyword1;
	}

	public void setKeyword1(String keyword1) {
		this.keyword1 = keyword1;
	}

	public String getKeyword2() {
		return keyword2;
	}

	public void setKeyword2(String keyword2) {
		this.keyword2 = keyword2;
	}

	/**
	 * Fills only operator and timeStamp with fixed literals and leaves every other field
	 * untouched, so the object is still mostly null afterwards. Calling it again just rewrites the
	 * same two values.
	 */
	public void instantiateWithSampleData(){
		this.operator = "00123456";
		this.timeStamp = "20170408112033";
	}
	
	public String getBuggyMethodName() {
		return buggyMethodName;
	}

	public void setBuggyMethodName(String buggyMethodName) {
		this.buggyMethodName = buggyMethodName;
	}

	public String getFixMethodName() {
		return fixMethodName;
	}

	public void setFixMethodName(String fixMethodName) {
		this.fixMethodName = fixMethodName;
	}

	public String getNameDes() {
		return nameDes;
	}

	public void setNameDes(String nameDes) {
		this.nameDes = nameDes;
	}

	public String getTypeDes() {
		return typeDes;
	}

	public void setTypeDes(String typeDes) {
		this.typeDes = typeDes;
	}

	public String getObjectSizeDes() {
		return objectSizeDes;
	}

	public void setObjectSizeDes(String objectSizeDes) {
		this.objectSizeDes = objectSizeDes;
	}

	public String getIsPointerDes() {
		return isPointerDes;
	}

	public void setIsPointerDes(String isPointerDes) {
		this.isPointerDes = isPointerDes;
	}

	public String getIsArrayDes() {
		return isArrayDes;
	}

	public void setIsArrayDes(String isArrayDes) {
		this.isArrayDes = isArrayDes;
	}

	public String getArrayLengthDes() {
		return arrayLengthDes;
	}

	public void setArrayLengthDes(String arrayLengthDes) {
		this.arrayLengthDes = arrayLengthDes;
	}

	public String getIsInputParamDes() {
		return isInputParamDes;
	}

	public void setIsInputParamDes(String isInputParamDes) {
		this.isInputParamDes = isInputParamDes;
	}

	public String getIsLocalDes() {
		return isLocalDes;
	}

	public void setIsLocalDes(String isLocalDes) {
		this.isLocalDes = isLocalDes;
	}

	public String getNameSrc() {
		return nameSrc;
	}

	public void setNameSrc(String nameSrc) {
		this.nameSrc = nameSrc;
	}

	public String getTypeSrc() {
		return typeSrc;
	}

	public void setTypeSrc(String typeSrc) {
		this.typeSrc = typeSrc;
	}

	public String getObjectSizeSrc() {
		return objectSizeSrc;
	}

	public void setObjectSizeSrc(String objectSizeSrc) {
		this.objectSizeSrc = objectSizeSrc;
	}

	public String getIsPointerSrc() {
		return isPointerSrc;
	}

	public void setIsPointerSrc(String isPointerSrc) {
		this.isPointerSrc = isPointerSrc;
	}

	public String getIsArraySrc() {
		return isArraySrc;
	}

	public void setIsArraySrc(String isArraySrc) {
		this.isArraySrc = isArraySrc;
	}

	public String getArrayLengthSrc() {
		return arrayLengthSrc;
	}

	public void setArrayLengthSrc(String arrayLengthSrc) {
		this.arrayLengthSrc = arrayLengthSrc;
	}

	public String getIsInputParamSrc() {
		return isInputParamSrc;
	}

	public void setIsInputParamSrc(String isInputParamSrc) {
		this.isInputParamSrc = isInputParamSrc;
	}

	public String getIsLocalSrc() {
		return isLocalSrc;
	}

	public void setIsLocalSrc(String isLocalSrc) {
		this.isLocalSrc = isLocalSrc;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	/**
	 * @return the cleanerID
	 */
	public String getCleanerID() {
		return cleanerID;
	}

	/**
	 * @param cleanerID the cleanerID to set
	 */
	public void setCleanerID(String cleanerID) {
		this.cleanerID = cleanerID;
	}

	/**
	 * @return the operator
	 */
	public String getOperator() {
		return operator;
	}

	/**
	 * @param operator the operator to set
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * @return the timeStamp
	 */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
