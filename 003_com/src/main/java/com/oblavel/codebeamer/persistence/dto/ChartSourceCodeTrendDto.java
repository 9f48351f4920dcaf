/*
 * Holds one dated point of a source-size trend: counts of files, total lines, code lines, comment
 * lines and statements, each beside a Diff field. Every member is a plain getter or setter with no
 * computation. Nothing here derives a Diff from two points or checks that code and comment lines
 * fit within total lines, and whatever the setters receive is returned unchanged.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * DTO dedicated to Source Code Trend Charts
 */
public class ChartSourceCodeTrendDto implements BaseDto {
	
	private Date date;
	
	/**
	 * All counts are nullable Long; a field never set reads back as null, not zero, so unboxing
	 * one into a long without a null check throws NullPointerException.
	 */
	private Long files;
	private Long filesDiff;
	
	private Long totalLines;
	private Long totalLinesDiff;
	
	private Long codeLines;
	private Long codeLinesDiff;
	
	private Long commentLines;
	private Long commentLinesDiff;
	
	private Long statements;
	private Long statementsDiff;
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Long getFiles() {
		return files;
	}

	public void setFiles(Long files) {
		this.files = files;
	}

	public Long getFilesDiff() {
		return filesDiff;
	}

	public void setFilesDiff(Long filesDiff) {
		this.filesDiff = filesDiff;
	}

	public Long getTotalLines() {
		return totalLines;
	}

	public void setTotalLines(Long totalLines) {
		this.totalLines = totalLines;
	}

	public Long getTotalLinesDiff() {
		return totalLinesDiff;
	}

	public void setTotalLinesDiff(Long totalLinesDiff) {
		this.totalLinesDiff = totalLinesDiff;
	}

	public Long getCodeLines() {
		return codeLines;
	}

	public void setCodeLines(Long codeLines) {
		this.codeLines = codeLines;
	}

	public Long getCodeLinesDiff() {
		return codeLinesDiff;
	}

	public void setCodeLinesDiff(Long codeLinesDiff) {
		this.codeLinesDiff = codeLinesDiff;
	}

	public Long getCommentLines() {
		return commentLines;
	}

	public void setCommentLines(Long commentLines) {
		this.commentLines = commentLines;
	}

	public Long getCommentLinesDiff() {
		return commentLinesDiff;
	}

	public void setCommentLinesDiff(Long commentLinesDiff) {
		this.commentLinesDiff = commentLinesDiff;
	}

	public Long getStatements() {
		return statements;
	}

	public void setStatements(Long statements) {
		this.statements = statements;
	}

	public Long getStatementsDiff() {
		return statementsDiff;
	}

	public void setStatementsDiff(Long statementsDiff) {
		this.statementsDiff = statementsDiff;
	}

}
