/*
 * Holds one data point of a C++ code-violation trend chart: a Date plus thirteen Long counters,
 * each paired with a matching Diff counter. The class only stores what callers pass to its setters
 * and returns it unchanged through its getters. It computes, checks and converts nothing. Every
 * field starts as null and stays null until its setter runs, so code reading a partly filled
 * object must handle null for any counter.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * Only the implicit no-argument constructor exists, so an instance is always built empty and then
 * filled one field at a time through the setters.
 */
public class ChartCppCodeViolationTrendDto implements BaseDto {

	/**
	 * The point on the trend's time axis; the same Date instance passed to the setter is kept and
	 * handed back by the getter, with no copy made.
	 */
	private Date date;

	/**
	 * Boxed Long rather than long, so a count that was never set stays null instead of reading as
	 * zero; unboxing a null value into a long throws NullPointerException.
	 */
	private Long fileLength;

	/**
	 * Each Diff field is independent of its base counter: nothing here derives one from the other
	 * or keeps them consistent, so whoever fills the object must set both.
	 */
	private Long fileLengthDiff;

	private Long imports;

	private Long importsDiff;

	private Long subclasses;

	private Long subclassesDiff;

	private Long superclasses;

	private Long superclassesDiff;

	private Long args;

	private Long argsDiff;

	private Long bodyLength;

	private Long bodyLengthDiff;

	/**
	 * Despite its name, className holds a Long count, not a String; the same is true of typeName,
	 * methodName, invName, globalName and macroName below.
	 */
	private Long className;

	private Long classNameDiff;

	private Long typeName;

	private Long typeNameDiff;

	private Long methodName;

	private Long methodNameDiff;
	
	private Long invName;

	private Long invNameDiff;
	
	private Long globalName;

	private Long globalNameDiff;
	
	private Long macroName;

	private Long macroNameDiff;

	/**
	 * Last counter pair; adding a new measure takes its own field, a Diff field and two accessor
	 * pairs following the same pattern.
	 */
	private Long docu;

	private Long docuDiff;


	/**
	 * Returns the stored Date object itself, so a caller that mutates the result also changes this
	 * data point.
	 */
	public Date getDate() {
		return date;
	}


	/**
	 * Keeps the caller's Date reference, so later changes to that object show through getDate.
	 */
	public void setDate(Date date) {
		this.date = date;
	}


	public Long getFileLength() {
		return fileLength;
	}


	/**
	 * Accepts null, which clears the count; no range or sign check is made, so negative values are
	 * stored as given.
	 */
	public void setFileLength(Long fileLength) {
		this.fileLength = fileLength;
	}


	public Long getFileLengthDiff() {
		return fileLengthDiff;
	}


	/**
	 * Stores the value as given, with no check against fileLength; a negative or null Diff is
	 * accepted like any other value.
	 */
	public void setFileLengthDiff(Long fileLengthDiff) {
		this.fileLengthDiff = fileLengthDiff;
	}


	public Long getImports() {
		return imports;
	}


	public void setImports(Long imports) {
		this.imports = imports;
	}


	public Long getImportsDiff() {
		return importsDiff;
	}


	public void setImportsDiff(Long importsDiff) {
		this.importsDiff = importsDiff;
	}


	public Long getSubclasses() {
		return subclasses;
	}


	public void setSubclasses(Long subclasses) {
		this.subclasses = subclasses;
	}


	public Long getSubclassesDiff() {
		return subclassesDiff;
	}


	public void setSubclassesDiff(Long subclassesDiff) {
		this.subclassesDiff = subclassesDiff;
	}


	public Long getSuperclasses() {
		return superclasses;
	}


	public void setSuperclasses(Long superclasses) {
		this.superclasses = superclasses;
	}


	public Long getSuperclassesDiff() {
		return superclassesDiff;
	}


	public void setSuperclassesDiff(Long superclassesDiff) {
		this.superclassesDiff = superclassesDiff;
	}


	public Long getArgs() {
		return args;
	}


	public void setArgs(Long args) {
		this.args = args;
	}


	public Long getArgsDiff() {
		return argsDiff;
	}


	public void setArgsDiff(Long argsDiff) {
		this.argsDiff = argsDiff;
	}


	public Long getBodyLength() {
		return bodyLength;
	}


	public void setBodyLength(Long bodyLength) {
		this.bodyLength = bodyLength;
	}


	public Long getBodyLengthDiff() {
		return bodyLengthDiff;
	}


	public void setBodyLengthDiff(Long bodyLengthDiff) {
		this.bodyLengthDiff = bodyLengthDiff;
	}


	public Long getClassName() {
		return className;
	}


	public void setClassName(Long className) {
		this.className = className;
	}


	public Long getClassNameDiff() {
		return classNameDiff;
	}


	public void setClassNameDiff(Long classNameDiff) {
		this.classNameDiff = classNameDiff;
	}


	public Long getTypeName() {
		return typeName;
	}


	public void setTypeName(Long typeName) {
		this.typeName = typeName;
	}


	public Long getTypeNameDiff() {
		return typeNameDiff;
	}


	public void setTypeNameDiff(Long typeNameDiff) {
		this.typeNameDiff = typeNameDiff;
	}


	public Long getMethodName() {
		return methodName;
	}


	public void setMethodName(Long methodName) {
		this.methodName = methodName;
	}


	public Long getMethodNameDiff() {
		return methodNameDiff;
	}


	public void setMethodNameDiff(Long methodNameDiff) {
		this.methodNameDiff = methodNameDiff;
	}


	public Long getInvName() {
		return invName;
	}


	public void setInvName(Long invName) {
		this.invName = invName;
	}


	public Long getInvNameDiff() {
		return invNameDiff;
	}


	public void setInvNameDiff(Long invNameDiff) {
		this.invNameDiff = invNameDiff;
	}
	

	public Long getGlobalName() {
		return globalName;
	}


	public void setGlobalName(Long globalName) {
		this.globalName = globalName;
	}


	public Long getGlobalNameDiff() {
		return globalNameDiff;
	}


	public void setGlobalNameDiff(Long globalNameDiff) {
		this.globalNameDiff = globalNameDiff;
	}


	public Long getMacroName() {
		return macroName;
	}


	public void setMacroName(Long macroName) {
		this.macroName = macroName;
	}


	public Long getMacroNameDiff() {
		return macroNameDiff;
	}


	public void setMacroNameDiff(Long macroNameDiff) {
		this.macroNameDiff = macroNameDiff;
	}


	public Long getDocu() {
		return docu;
	}


	public void setDocu(Long docu) {
		this.docu = docu;
	}


	public Long getDocuDiff() {
		return docuDiff;
	}


	public void setDocuDiff(Long docuDiff) {
		this.docuDiff = docuDiff;
	}
	
	

}
