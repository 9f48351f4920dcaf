package com.oblavel.codebeamer.persistence.dto;

import java.util.Date;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class ChartSourceCodeMetricTrendDto {
	
	/**
	 * Sample date; copyToDailyProjectSourceCodeStatsDto does not write it, so the target keeps
	 * whatever date it already had.
	 */
	private Date date;
	/**
	 * Counts are Long here but become Integer in DailyProjectSourceCodeStatsDto through
	 * convertToInteger, so a count above Integer.MAX_VALUE does not survive the copy intact.
	 */
	private Long simianNumOfFiles;
	/**
	 * Each Diff field pairs with the field above it and has no counterpart in
	 * DailyProjectSourceCodeStatsDto, so none of them is copied.
	 */
	private Long simianNumOfFilesDiff;
	/**
	 * Ratios are Double here and are narrowed to Float when copied, keeping only about seven
	 * significant digits in the target.
	 */
	private Double simianFileDupRatio;
	private Double simianFileDupRatioDiff;
	private Long simianNumOfDupLines;
	private Long simianNumOfDupLinesDiff;
	
	private Long pmdNumOfFiles;
	private Long pmdNumOfFilesDiff;
	private Long pmdNumOfViolations;
	private Long pmdNumOfViolationsDiff;
	private Double pmdFileVioRatio;
	private Double pmdFileVioRatioDiff;
	
	/**
	 * Copy-paste occurrence count; it lands in the target's pmdCopyPastes property rather than in
	 * a CPD field of its own.
	 */
	private Long cpdCpOccur;
	private Long cpdCpOccurDiff;
	
	private Long jdependNumOfPackages;
	private Long jdependNumOfPackagesDiff;
	private Double jdependInstabilityRatio;
	private Double jdependInstabilityRatioDiff;
	private Double jdependPackClassRatio;	// (Classes/Packages)
	private Double jdependPackClassRatioDiff;	// (Classes/Packages)
	
	private Long checkstyleNumOfErrors;
	private Long checkstyleNumOfErrorsDiff;
	private Double checkstyleFileErrorRatio;// (NumberOfErrors/NumberOfFiles)
	private Double checkstyleFileErrorRatioDiff;// (NumberOfErrors/NumberOfFiles)

	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public Long getSimianNumOfFiles() {
		return simianNumOfFiles;
	}
	public void setSimianNumOfFiles(Long simianNumOfFiles) {
		this.simianNumOfFiles = simianNumOfFiles;
	}
	public Long getSimianNumOfFilesDiff() {
		return simianNumOfFilesDiff;
	}
	public void setSimianNumOfFilesDiff(Long simianNumOfFilesDiff) {
		this.simianNumOfFilesDiff = simianNumOfFilesDiff;
	}
	public Double getSimianFileDupRatio() {
		return simianFileDupRatio;
	}
	public void setSimianFileDupRatio(Double simianFileDupRatio) {
		this.simianFileDupRatio = simianFileDupRatio;
	}
	public Double getSimianFileDupRatioDiff() {
		return simianFileDupRatioDiff;
	}
	public void setSimianFileDupRatioDiff(Double simianFileDupRatioDiff) {
		this.simianFileDupRatioDiff = simianFileDupRatioDiff;
	}
	public Long getSimianNumOfDupLines() {
		return simianNumOfDupLines;
	}
	public void setSimianNumOfDupLines(Long simianNumOfDupLines) {
		this.simianNumOfDupLines = simianNumOfDupLines;
	}
	public Long getSimianNumOfDupLinesDiff() {
		return simianNumOfDupLinesDiff;
	}
	public void setSimianNumOfDupLinesDiff(Long simianNumOfDupLinesDiff) {
		this.simianNumOfDupLinesDiff = simianNumOfDupLinesDiff;
	}
	public Long getPmdNumOfFiles() {
		return pmdNumOfFiles;
	}
	public void setPmdNumOfFiles(Long pmdNumOfFiles) {
		this.pmdNumOfFiles = pmdNumOfFiles;
	}
	public Long getPmdNumOfFilesDiff() {
		return pmdNumOfFilesDiff;
	}
	public void setPmdNumOfFilesDiff(Long pmdNumOfFilesDiff) {
		this.pmdNumOfFilesDiff = pmdNumOfFilesDiff;
	}
	public Long getPmdNumOfViolations() {
		return pmdNumOfViolations;
	}
	public void setPmdNumOfViolations(Long pmdNumOfViolations) {
		this.pmdNumOfViolations = pmdNumOfViolations;
	}
	public Long getPmdNumOfViolationsDiff() {
		return pmdNumOfViolationsDiff;
	}
	public void setPmdNumOfViolationsDiff(Long pmdNumOfViolationsDiff) {
		this.pmdNumOfViolationsDiff = pmdNumOfViolationsDiff;
	}
	public Double getPmdFileVioRatio() {
		return pmdFileVioRatio;
	}
	public void setPmdFileVioRatio(Double pmdFileVioRatio) {
		this.pmdFileVioRatio = pmdFileVioRatio;
	}
	public Double getPmdFileVioRatioDiff() {
		return pmdFileVioRatioDiff;
	}
	public void setPmdFileVioRatioDiff(Double pmdFileVioRatioDiff) {
		this.pmdFileVioRatioDiff = pmdFileVioRatioDiff;
	}
	public Long getCpdCpOccur() {
		return cpdCpOccur;
	}
	public void setCpdCpOccur(Long cpdCpOccur) {
		this.cpdCpOccur = cpdCpOccur;
	}
	public Long getCpdCpOccurDiff() {
		return cpdCpOccurDiff;
	}
	public void setCpdCpOccurDiff(Long cpdCpOccurDiff) {
		this.cpdCpOccurDiff = cpdCpOccurDiff;
	}
	public Long getJdependNumOfPackages() {
		return jdependNumOfPackages;
	}
	public void setJdependNumOfPackages(Long jdependNumOfPackages) {
		this.jdependNumOfPackages = jdependNumOfPackages;
	}
	public Long getJdependNumOfPackagesDiff() {
		return jdependNumOfPackagesDiff;
	}
	public void setJdependNumOfPackagesDiff(Long jdependNumOfPackagesDiff) {
		this.jdependNumOfPackagesDiff = jdependNumOfPackagesDiff;
	}
	public Double getJdependInstabilityRatio() {
		return jdependInstabilityRatio;
	}
	public void setJdependInstabilityRatio(Double jdependInstabilityRatio) {
		this.jdependInstabilityRatio = jdependInstabilityRatio;
	}
	public Double getJdependInstabilityRatioDiff() {
		return jdependInstabilityRatioDiff;
	}
	public void setJdependInstabilityRatioDiff(Double jdependInstabilityRatioDiff) {
		this.jdependInstabilityRatioDiff = jdependInstabilityRatioDiff;
	}
	public Double getJdependPackClassRatio() {
		return jdependPackClassRatio;
	}
	public void setJdependPackClassRatio(Double jdependPackClassRatio) {
		this.jdependPackClassRatio = jdependPackClassRatio;
	}
	public Double getJdependPackClassRatioDiff() {
		return jdependPackClassRatioDiff;
	}
	public void setJdependPackClassRatioDiff(Double jdependPackClassRatioDiff) {
		this.jdependPackClassRatioDiff = jdependPackClassRatioDiff;
	}
	public Long getCheckstyleNumOfErrors() {
		return checkstyleNumOfErrors;
	}
	public void setCheckstyleNumOfErrors(Long checkstyleNumOfErrors) {
		this.checkstyleNumOfErrors = checkstyleNumOfErrors;
	}
	public Long getCheckstyleNumOfErrorsDiff() {
		return checkstyleNumOfErrorsDiff;
	}
	public void setCheckstyleNumOfErrorsDiff(Long checkstyleNumOfErrorsDiff) {
		this.checkstyleNumOfErrorsDiff = checkstyleNumOfErrorsDiff;
	}
	public Double getCheckstyleFileErrorRatio() {
		return checkstyleFileErrorRatio;
	}
	public void setCheckstyleFileErrorRatio(Double checkstyleFileErrorRatio) {
		this.checkstyleFileErrorRatio = checkstyleFileErrorRatio;
	}
	public Double getCheckstyleFileErrorRatioDiff() {
		return checkstyleFileErrorRatioDiff;
	}
	public void setCheckstyleFileErrorRatioDiff(Double checkstyleFileErrorRatioDiff) {
		this.checkstyleFileErrorRatioDiff = checkstyleFileErrorRatioDiff;
	}
	public DailyProjectSourceCodeStatsDto copyToDailyProjectSourceCodeStatsDto(DailyProjectSourceCodeStatsDto targetLastSavedDailyProjectSourceCodeStatsDto){
		// simian
		targetLastSavedDailyProjectSourceCodeStatsDto.setSimianFiles(convertToInteger(getSimianNumOfFiles()));
		targetLastSavedDailyProjectSourceCodeStatsDto.setSimianFileDuplicationsRatio(convertToFloat(getSimianFileDupRatio()));
		targetLastSavedDailyProjectSourceCodeStatsDto.setSimianDuplicatedLines(convertToInteger(getSimianNumOfDupLines()));
		// pmd
		targetLastSavedDailyProjectSourceCodeStatsDto.setPmdFiles(convertToInteger(getPmdNumOfFiles()));
		targetLastSavedDailyProjectSourceCodeStatsDto.setPmdFileViolationRatio(convertToFloat(getPmdFileVioRatio()));
		targetLastSavedDailyProjectSourceCodeStatsDto.setPmdViolations(convertToInteger(getPmdNumOfViolations()));
		// Copy-paste occurrences come from cpdCpOccur.
		targetLastSavedDailyProjectSourceCodeStatsDto.setPmdCopyPastes(convertToInteger(getCpdCpOccur()));
		// jdepend
		targetLastSavedDailyProjectSourceCodeStatsDto.setJdependPackages(convertToInteger(getJdependNumOfPackages()));
		// Ratios go through convertToFloat and counts through convertToInteger because the target
		// setters take Float and Integer respectively.
		targetLastSavedDailyProjectSourceCodeStatsDto.setJdependInstabilityRatio(convertToFloat(getJdependInstabilityRatio()));
		targetLastSavedDailyProjectSourceCodeStatsDto.setJdependPackClassratio(convertToFloat(getJdependPackClassRatio()));
		// checkstyle
		targetLastSavedDailyProjectSourceCodeStatsDto.setCheckstyleErrors(convertToInteger(getCheckstyleNumOfErrors()));
		targetLastSavedDailyProjectSourceCodeStatsDto.setCheckstyleFileErrorRatio(convertToFloat(getCheckstyleFileErrorRatio()));
		
		return targetLastSavedDailyProjectSourceCodeStatsDto;
	}
	/**
	 * Returns null for null so a missing ratio stays missing; otherwise it casts to the nearest
	 * float, for example 0.123456789 becomes about 0.12345679, and values beyond the float range
	 * become infinity.
	 */
	private Float convertToFloat(Double originalValue){
		if(originalValue == null){
			return null;
		}else{
			return Float.valueOf((float)originalValue.doubleValue());
		}
	}
	/**
	 * Returns null for null; otherwise the (int) cast keeps only the low 32 bits, so 42 stays 42
	 * but 3000000000 becomes -1294967296, and no exception is raised.
	 */
	private Integer convertToInteger(Long originalValue){
		if(originalValue == null){
			return null;
		}else{
			return Integer.valueOf((int)originalValue.longValue());
		}
	}
	@Override
	public String toString() {
		// ReflectionToStringBuilder lists every instance field after the class name and identity
		// hash, Diff fields included, with unset ones shown as null.
		return ReflectionToStringBuilder.toString(this);
	}	
}
