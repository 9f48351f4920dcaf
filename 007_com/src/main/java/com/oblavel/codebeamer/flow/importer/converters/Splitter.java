/*
 * Splits a cell value into a list of strings according to a configured mode: line breaks, a
 * regular expression or a literal separator. The Guava splitter is rebuilt from the current fields
 * on each convert call, so setter changes take effect on the next conversion. Optional trimming
 * and removal of empty pieces are then applied on top of the split. JSON sees the mode only as its
 * name through getMode and setMode, because the enum accessors are hidden from JSON.
 */
package com.oblavel.codebeamer.flow.importer.converters;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.importer.ImportField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Splits one input value into multiple values based on different splitting modes, such as patterns or separators.
 * 
 */
public class Splitter extends AbstractImportValueConverter<Object, List<String>> implements IImportValueConverter<Object, List<String>>, Serializable {
	
	private static final Logger logger = Logger.getLogger(Splitter.class);
	
	enum SplitMode {
		ByLine,
		ByPattern,
		BySeparator
	}

	private SplitMode mode = SplitMode.ByLine;
	
	private static final String BY_LINE_PATTERN = "\\r?\\n";

	private String separator = null;
	
	/**
	 * Defaults to the line pattern, so switching to ByPattern without setting a pattern still
	 * splits on line breaks.
	 */
	private String splitPattern = BY_LINE_PATTERN;

	private boolean trimResults = false;
	
	private boolean ommitEmptyStrings = false;
	
	
	@Override
	public List<String> convert(final Object source, final ImportField field, final Integer columnMappedToField, final ImportForm<?, ?> importForm) {
		if (source==null) {
			return Collections.<String>emptyList();
		}
		
		final String strValue = String.valueOf(source);
		// Empty input returns an empty list at once; Guava would otherwise return a single empty
		// piece.
		if (StringUtils.isEmpty(strValue)) {
			return Collections.<String>emptyList();
		}
		
		if(logger.isDebugEnabled()) {logger.debug("Splitting string:<" + strValue + "> by " + this);}
		
		com.google.common.base.Splitter _splitter;
		if (mode == SplitMode.ByLine) {
			 // Matches both CRLF and LF line endings, so a\r\nb\nc gives [a, b, c]; a trailing
			 // line break leaves a final empty piece unless empty strings are omitted.
			 _splitter = com.google.common.base.Splitter.on(Pattern.compile(BY_LINE_PATTERN));
		} else if (mode == SplitMode.ByPattern) {
			_splitter = com.google.common.base.Splitter.on(Pattern.compile(splitPattern));
		} else if (mode == SplitMode.BySeparator) {
			_splitter = com.google.common.base.Splitter.on(separator);
		} else {
			// unknown mode
			return Collections.<String>emptyList();
		}
		
		if (trimResults) {
			_splitter = _splitter.trimResults();
		}
		
		if (ommitEmptyStrings) {
			// When trimming is also on, emptiness is judged after trimming: with separator "," the
			// input a, ,b gives [a, , b] when only trimmed, and [a, b] with both options.
			_splitter = _splitter.omitEmptyStrings();
		}
		
		final List<String> result = new ArrayList<String>();
		
		for (String piece : _splitter.split(strValue)) {
			result.add(piece);
		}
		
		if(logger.isDebugEnabled()) {logger.debug("Split result:<" + result + ">");}
		
		return result;
	}
	
	@JsonIgnore
	public SplitMode[] getSplitModes() {
		return SplitMode.values();
	}

	@JsonIgnore
	public SplitMode getModeEnum() {
		return mode;
	}
	
	public void setModeEnum(final SplitMode mode) {
		this.mode = mode;
	}
	
	public String getMode() {
		return mode.name();
	}
	
	public void setMode(final String mode) {
		// valueOf is case sensitive and throws IllegalArgumentException for any name other than
		// the three constants.
		this.mode = SplitMode.valueOf(mode);
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(final String separator) {
		this.separator = separator;
	}

	public String getSplitPattern() {
		return splitPattern;
	}

	public void setSplitPattern(final String splitPattern) {
		this.splitPattern = splitPattern;
	}

	public boolean isTrimResults() {
		return trimResults;
	}

	public void setTrimResults(final boolean trimResults) {
		this.trimResults = trimResults;
	}

	public boolean isOmmitEmptyStrings() {
		return ommitEmptyStrings;
	}

	public void setOmmitEmptyStrings(final boolean ommitEmptyStrings) {
		this.ommitEmptyStrings = ommitEmptyStrings;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
