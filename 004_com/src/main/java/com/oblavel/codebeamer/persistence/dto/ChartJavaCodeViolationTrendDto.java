/*
 * Holds one data point of a Java code-violation trend chart: a Date plus fifteen Long counters,
 * each paired with a Diff counter. It shares most counters with the C++ trend DTO. It adds
 * classFile, pck, interfaceName, author and jtag and has no typeName, globalName or macroName.
 * Values are only stored and returned, nothing is computed or validated, and every field stays
 * null until its setter runs.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * Only the implicit no-argument constructor exists, so an instance starts with all thirty-one
 * fields null and is filled through the setters.
 */
public class ChartJavaCodeViolationTrendDto implements BaseDto {

	/**
	 * The point on the trend's time axis; the Date given to the setter is kept and returned as the
	 * same instance, with no copy made.
	 */
	private Date date;

	/**
	 * Boxed Long, so an unset count is null rather than zero; unboxing it into a long without a
	 * null check throws NullPointerException.
	 */
	private Long fileLength;

	/**
	 * Nothing here ties a Diff field to its base counter, so the caller must fill both, and they
	 * can disagree.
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
	 * classFile and pck are Long counters like the rest, stored and returned unchanged.
	 */
	private Long classFile;

	private Long classFileDiff;

	private Long pck;

	private Long pckDiff;

	/**
	 * className, interfaceName, methodName and invName are Long counts, not name strings.
	 */
	private Long className;

	private Long classNameDiff;

	private Long interfaceName;

	private Long interfaceNameDiff;

	private Long methodName;

	private Long methodNameDiff;

	private Long invName;

	private Long invNameDiff;

	/**
	 * author is also a Long count, not a name string.
	 */
	private Long author;

	private Long authorDiff;

	private Long docu;

	private Long docuDiff;

	/**
	 * Last counter pair; a new measure needs its own field, a Diff field and two accessor pairs in
	 * the same pattern.
	 */
	private Long jtag;

	private Long jtagDiff;

	/**
	 * Returns the stored Date object itself, so a caller that mutates it also changes this data
	 * point.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Keeps the caller's reference, so later changes to that Date show through getDate.
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	public Long getFileLength() {
		return fileLength;
	}

	/**
	 * Accepts null or any Long, including negatives; no range check is made.
	 */
	public void setFileLength(Long fileLength) {
		this.fileLength = fileLength;
	}

	public Long getFileLengthDiff() {
		return fileLengthDiff;
	}

	/**
	 * Stored as given, with no check against fileLength.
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

	public Long getClassFile() {
		return classFile;
	}

	public void setClassFile(Long classFile) {
		this.classFile = classFile;
	}

	public Long getClassFileDiff() {
		return classFileDiff;
	}

	public void setClassFileDiff(Long classFileDiff) {
		this.classFileDiff = classFileDiff;
	}

	public Long getPck() {
		return pck;
	}

	public void setPck(Long pck) {
		this.pck = pck;
	}

	public Long getPckDiff() {
		return pckDiff;
	}

	public void setPckDiff(Long pckDiff) {
		this.pckDiff = pckDiff;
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

	public Long getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(Long interfaceName) {
		this.interfaceName = interfaceName;
	}

	public Long getInterfaceNameDiff() {
		return interfaceNameDiff;
	}

	public void setInterfaceNameDiff(Long interfaceNameDiff) {
		this.interfaceNameDiff = interfaceNameDiff;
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

	public Long getAuthor() {
		return author;
	}

	public void setAuthor(Long author) {
		this.author = author;
	}

	public Long getAuthorDiff() {
		return authorDiff;
	}

	public void setAuthorDiff(Long authorDiff) {
		this.authorDiff = authorDiff;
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

	public Long getJtag() {
		return jtag;
	}

	public void setJtag(Long jtag) {
		this.jtag = jtag;
	}

	public Long getJtagDiff() {
		return jtagDiff;
	}

	/**
	 * Like every setter here, stores the value as given, with no check against jtag.
	 */
	public void setJtagDiff(Long jtagDiff) {
		this.jtagDiff = jtagDiff;
	}
}
