package com.oblavel.codebeamer.text.docx;

import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.flow.importer.dataproviders.DefaultImportMetaData;
import com.oblavel.codebeamer.flow.importer.dataproviders.IImportData;
import com.oblavel.codebeamer.flow.importer.dataproviders.IImportMetaData;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.PropertyValue;

/**
 *
 * Docx analyzer results.
 */
public class DocxAnalyzerResults implements IImportData {

	protected File input;

	protected Collection<PropertyValue> usedOutlineStyles;

	protected Collection<PropertyValue> usedListStyles;

	protected Collection<PropertyValue> usedStyles;

	private boolean nonWellFormattedImport = false;

	/**
	 * Starts with a detector built from null, so the round-trip checks can be called before the
	 * analysis sets a real detector.
	 */
	protected RoundtripDocumentDetector roundtripDocumentDetector = new RoundtripDocumentDetector(null);

	// Number of tables in the Word file
	private int numTables = 0;

	/**
	 * Return input file.
	 *
	 * @return the file
	 */
	public File getInput() {
		return input;
	}

	/**
	 * Sets the input file.
	 *
	 * @param input
	 * @return self
	 */
	public DocxAnalyzerResults setInput(final File input) {
		this.input = input;
		return this;
	}

	/**
	 * Returns the list of used outline styles from the docx, having the style ID-s as the property values, and the human-readable style names, as names.
	 *
	 * @return the list of used outline styles from the docx, having the style ID-s as the property values, and the human-readable style names, as names.
	 */
	public Collection<PropertyValue> getUsedOutlineStyles() {
		return usedOutlineStyles;
	}

	/**
	 * Returns the list of used list styles from the docx, having the style ID-s as the property values, and the human-readable style names, as names.
	 *
	 * @return the list of used list styles from the docx, having the style ID-s as the property values, and the human-readable style names, as names.
	 */
	public Collection<PropertyValue> getUsedListStyles() {
		return usedListStyles;
	}

	/**
	 * Returns the list of used styles from the docx, having the style ID-s as the property values, and the human-readable style names, as names.
	 *
	 * @return the list of used styles from the docx, having the style ID-s as the property values, and the human-readable style names, as names.
	 */
	public Collection<PropertyValue> getUsedStyles() {
		return usedStyles;
	}

	/**
	 * A round-trip document is never reported as not well formatted, whatever the stored flag
	 * says.
	 */
	public boolean isNonWellFormattedImport() {
		if (isRoundTripWordDocument()) {
			return false;
		} else {
			return nonWellFormattedImport;
		}
	}

	public void setNonWellFormattedImport(boolean nonWellFormattedImport) {
		this.nonWellFormattedImport = nonWellFormattedImport;
	}

	/**
	 * Round-trip check.
	 *
	 * @return true if the document is detected as a round-trip Word document
	 */
	public boolean isRoundTripWordDocument() {
		return roundtripDocumentDetector.isRoundtripDocument();
	}

	public boolean isUnchangedRoundTrip() {
		return roundtripDocumentDetector.isUnchangedRoundTrip();
	}

	public RoundtripDocumentDetector getRoundtripDocumentDetector() {
		return roundtripDocumentDetector;
	}

	public int getNumTables() {
		return numTables;
	}

	public void incNumTables() {
		++this.numTables;
	}

	/**
	 * Empty when no used styles were collected, including before any analysis has set the
	 * collection.
	 */
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(this.usedStyles);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Returns a pair with the default used style ID and default used style name.
	 * @return a pair of nulls, unless a non-well-formatted import is used
	 */
	public Pair<String, String> getDefaultHeader() {
		String defaultHeaderId = null;
		String defaultHeaderName = null;
		if (isNonWellFormattedImport()) {
			final Collection<PropertyValue> styles = getUsedOutlineStyles();
			if (styles != null && !styles.isEmpty()) {
				final PropertyValue defaultStyle = Iterables.<PropertyValue>get(styles, 0);
				if (defaultStyle != null) {
					// The property value holds the style id and the property name holds the
					// readable style name.
					defaultHeaderId = (String) defaultStyle.getValue();
					defaultHeaderName = defaultStyle.getName();
				}
			}
		}
		return Pair.of(defaultHeaderId, defaultHeaderName);
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public IImportMetaData getImportMetaData() {
		return new DefaultImportMetaData();
	}

}
