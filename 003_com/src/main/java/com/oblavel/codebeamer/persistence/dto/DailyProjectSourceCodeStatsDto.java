package com.oblavel.codebeamer.persistence.dto;

import java.util.Date;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class DailyProjectSourceCodeStatsDto extends SourceFilesStatsDto {

	private Date date;
	/**
	 * The structure counts below are changed only through their own setters; neither metric-copy
	 * method writes them.
	 */
	private Integer statements;

	private Integer classes;
	private Integer methods;
	private Integer functions;
	private Integer inheritances;
	
	/**
	 * Analysis figures are nullable; copyMetricsValuesToDailyStats copies a null here as null onto
	 * the target.
	 */
	private Integer simianFiles;
	private Float simianFileDuplicationsRatio;
	private Integer simianDuplicatedLines;

	private Integer pmdFiles;
	private Float pmdFileViolationRatio;
	private Integer pmdViolations;
	/**
	 * Filled from ChartSourceCodeMetricTrendDto's cpdCpOccur value, even though it sits with the
	 * PMD group.
	 */
	private Integer pmdCopyPastes;

	private Integer jdependPackages;
	private Float jdependInstabilityRatio;
	private Float jdependPackClassratio; // (Classes/Packages)
	
    private Integer checkstyleErrors;
    private Float checkstyleFileErrorRatio;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Integer getStatements() {
		return statements;
	}

	public void setStatements(Integer statements) {
		this.statements = statements;
	}

	public Integer getClasses() {
		return classes;
	}

	public void setClasses(Integer classes) {
		this.classes = classes;
	}

	public Integer getMethods() {
		return methods;
	}

	public void setMethods(Integer methods) {
		this.methods = methods;
	}

	public Integer getFunctions() {
		return functions;
	}

	public void setFunctions(Integer functions) {
		this.functions = functions;
	}

	public Integer getInheritances() {
		return inheritances;
	}

	public void setInheritances(Integer inheritances) {
		this.inheritances = inheritances;
	}

	public Integer getSimianFiles() {
		return simianFiles;
	}

	public void setSimianFiles(Integer simianFiles) {
		this.simianFiles = simianFiles;
	}

	public Float getSimianFileDuplicationsRatio() {
		return simianFileDuplicationsRatio;
	}

	public void setSimianFileDuplicationsRatio(Float simianFileDuplicationsRatio) {
		this.simianFileDuplicationsRatio = simianFileDuplicationsRatio;
	}

	public Integer getSimianDuplicatedLines() {
		return simianDuplicatedLines;
	}

	public void setSimianDuplicatedLines(Integer simianDuplicatedLines) {
		this.simianDuplicatedLines = simianDuplicatedLines;
	}

	public Integer getPmdFiles() {
		return pmdFiles;
	}

	public void setPmdFiles(Integer pmdFiles) {
		this.pmdFiles = pmdFiles;
	}

	public Float getPmdFileViolationRatio() {
		return pmdFileViolationRatio;
	}

	public void setPmdFileViolationRatio(Float pmdFileViolationRatio) {
		this.pmdFileViolationRatio = pmdFileViolationRatio;
	}

	public Integer getPmdViolations() {
		return pmdViolations;
	}

	public void setPmdViolations(Integer pmdViolations) {
		this.pmdViolations = pmdViolations;
	}

	public Integer getPmdCopyPastes() {
		return pmdCopyPastes;
	}

	public void setPmdCopyPastes(Integer pmdCopyPastes) {
		this.pmdCopyPastes = pmdCopyPastes;
	}

	public Integer getJdependPackages() {
		return jdependPackages;
	}

	public void setJdependPackages(Integer jdependPackages) {
		this.jdependPackages = jdependPackages;
	}

	public Float getJdependInstabilityRatio() {
		return jdependInstabilityRatio;
	}

	public void setJdependInstabilityRatio(Float jdependInstabilityRatio) {
		this.jdependInstabilityRatio = jdependInstabilityRatio;
	}

	public Float getJdependPackClassratio() {
		return jdependPackClassratio;
	}

	public void setJdependPackClassratio(Float jdependPackClassratio) {
		this.jdependPackClassratio = jdependPackClassratio;
	}

	public Integer getCheckstyleErrors() {
		return checkstyleErrors;
	}

	public void setCheckstyleErrors(Integer checkstyleErrors) {
		this.checkstyleErrors = checkstyleErrors;
	}

	public Float getCheckstyleFileErrorRatio() {
		return checkstyleFileErrorRatio;
	}

	public void setCheckstyleFileErrorRatio(Float checkstyleFileErrorRatio) {
		this.checkstyleFileErrorRatio = checkstyleFileErrorRatio;
	}

	@Override
	public String toString() {
		// ReflectionToStringBuilder walks up the class hierarchy by default, so fields inherited
		// from SourceFilesStatsDto appear alongside these.
		return ReflectionToStringBuilder.toString(this);
	}
	
	public void copyMetricsValuesToDailyStats(DailyProjectSourceCodeStatsDto targetDailyStats) {
		// copy simian
		targetDailyStats.setSimianFiles(getSimianFiles());
		targetDailyStats.setSimianFileDuplicationsRatio(getSimianFileDuplicationsRatio());
		targetDailyStats.setSimianDuplicatedLines(getSimianDuplicatedLines());
		// copy pmd
		targetDailyStats.setPmdFiles(getPmdFiles());
		targetDailyStats.setPmdViolations(getPmdViolations());
		targetDailyStats.setPmdFileViolationRatio(getPmdFileViolationRatio());
		// Like ChartSourceCodeMetricTrendDto, this copies the actual value.
		targetDailyStats.setPmdCopyPastes(getPmdCopyPastes());
		// copy jdepend
		targetDailyStats.setJdependPackages(getJdependPackages());
		targetDailyStats.setJdependPackClassratio(getJdependPackClassratio());
		targetDailyStats.setJdependInstabilityRatio(getJdependInstabilityRatio());
		// copy checkstyle
		targetDailyStats.setCheckstyleErrors(getCheckstyleErrors());
		targetDailyStats.setCheckstyleFileErrorRatio(getCheckstyleFileErrorRatio());
	}
}
