/*
 * Holds the settings and parsed data of a CSV import and builds the options for assigning columns
 * to target fields. The expected order is setImportFile, then the separators and charset, then
 * createDataList, then createOptionLists. setImportFile stores the upload on disk. createDataList
 * decodes it, splits it into rows and fields, and normalises each value. createOptionLists labels
 * each column with its first non-empty value and the column number, and fills importFieldMap
 * through autoAssignFields, which subclasses override to guess matches.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.PropertyValue;
import org.springframework.web.multipart.MultipartFile;

public class ImportForm implements Serializable {
	
	/**
	 * One target field of the import, with a string id, a display description and a mandatory
	 * flag. It is an inner class, so each instance is created inside an ImportForm instance, as
	 * the subclass constructors do.
	 */
	public class ImportField implements Serializable {
		private String id;
		private String description;
		private boolean isMandatory;
	
		public ImportField(String id, String description, boolean isMandatory) {
			this.id = id;
			this.description = description;
			this.isMandatory = isMandatory;
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		
		public boolean isMandatory() {
			return isMandatory;
		}
		public void setMandatory(boolean isMandatory) {
			this.isMandatory = isMandatory;
		}
	}
		
	/**
	 * Column labels longer than this many characters are cut in createOptionLists.
	 */
	protected static final int MAXLENGH = 30;
	
	private MultipartFile importFile = null;							// file selected to import
	private String fieldSeparator = null;									// field separator		
	private String recordSeparator = null;								// record separator		
	private Boolean overwrite;
	private int startImportAtRow;											//the row from which the import will start
	
	/**
	 * Starts at 4 here; ImportIssueForm lowers it to 2. No shown code in this class reads it
	 * beyond the getter.
	 */
	private int minOfFields = 4;
	private List<List<String>> dataList;
	private List<Integer> offsetList;
	/**
	 * The default charset used to decode the file bytes; it can be replaced through
	 * setCharsetName.
	 */
	private String charsetName = "ISO-8859-1";
	/**
	 * Maps a target field id to a 1-based column number, both as strings; ImportIssueForm stores
	 * "0" for a field it could not assign.
	 */
	private Map<String, String> importFieldMap = null;
	protected String formDescription = "";
	private List<String> previewFields;

	private List<String> importMandatoryList = null;
	private List<String> importOptionalList = null;
	private List<ImportField> fieldList;
	
	// constructor
	public ImportForm(List<ImportField> FieldList) {
		// Uses the caller's list as given, and startImportAtRow stays 0, unlike in the no-argument
		// constructor.
		this.fieldList = FieldList;
	}
	
	public ImportForm() {
		this.fieldList = new ArrayList<ImportField>();
		startImportAtRow = 1;
	}
	
	public int getStartImportAtRow() {
		return startImportAtRow;
	}
	
	public void setStartImportAtRow(int startImportAtRow) {
		this.startImportAtRow = startImportAtRow;
	}
	
	// return the file
	public MultipartFile getImportFile() {
		return importFile;
	}

	// store file on disk
	public void setImportFile(MultipartFile file) {
		// Every call wraps the upload in a new disk-backed copy, so later reads in createDataList
		// come from the temporary file; a null or empty upload gives a wrapper with size 0.
		importFile = new FlowPersistedMultipartFile(file);
	}

	public List<String> getPreviewFields() {
		return previewFields;
	}

	public void setPreviewFields(List<String> previewFields) {
		this.previewFields = previewFields;
	}
	
	public String getFieldSeparator() {
		return fieldSeparator;
	}

	public String getRecordSeparator() {
		return recordSeparator;
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = separator;
	}
	
	public void setRecordSeparator(String separator) {
		recordSeparator = separator;
	}

	public int getMinOfFields() {
		return minOfFields;
	}

	public void setMinOfFields(int minOfFields) {
		this.minOfFields = minOfFields;
	}

	public List<List<String>> getDataList() {
		return dataList;
	}

	public void setDataList(List<List<String>> dataList) {
		this.dataList = dataList;
	}

	public List<Integer> getOffsetList() {
		return offsetList;
	}

	public void setOffsetList(List<Integer> offsetList) {
		this.offsetList = offsetList;
	}

	public void createDataList() throws UnsupportedEncodingException, IOException {
		String importStr = "";

		// setImportFile must have been called first. An empty file reads no bytes and the empty
		// string is split instead.
		if (importFile.getSize() > 0) {
			importStr = new String(importFile.getBytes(), getCharsetName());
		}
				
		String fieldSep = getFieldSeparator();
		String recSep = getRecordSeparator();	 
		
 		// Common splits the text into rows with recSep and into fields with fieldSep; the result
 		// is then normalised by trimFields.
 		List<List<String>> data = Common.splitStringToDoubleList(importStr, fieldSep, recSep);
 		data = trimFields(data);
		setDataList(data);		
	}
	
	private List<List<String>> trimFields(List<List<String>> list) {
		List<List<String>> trimmedData = new ArrayList<List<String>>(list.size());
		for (List<String> row : list) {
			List<String> trimmedField = new ArrayList<String>(row.size());
			for (String field : row) {
				// Surrounding whitespace is removed before the checks, so " NULL " counts as NULL.
				field = field.trim();
				
				// Common placeholders for a missing value become the empty string, so
				// getPreviewAssigner skips them when it looks for a column label.
				if (field.equalsIgnoreCase("\\N")
					|| field.equalsIgnoreCase("NULL")
					|| field.equals("--") || field.equals("-")
					|| field.equals("#") || field.equals(",")) {
					field = "";
				}
				
				// stripStart and stripEnd remove every repeated quote character, not just one: "a"
				// becomes a, ""x"" becomes x, and a lone quote character becomes empty.
				if (StringUtils.startsWith(field, "\"")
					&& StringUtils.endsWith(field, "\"")) {
					field = StringUtils.stripStart(field, "\"");
					field = StringUtils.stripEnd(field, "\"");
				} else if (StringUtils.startsWith(field, "'")
					&& StringUtils.endsWith(field, "'")) {
					field = StringUtils.stripStart(field, "'");
					field = StringUtils.stripEnd(field, "'");
				}

				trimmedField.add(field);
			}
			
			trimmedData.add(trimmedField);
		}
		
		return trimmedData;
	}

	/**
	 * Generates the import FORM contents
	 */
	public void createOptionLists() {
		// If the map is already filled, the method returns at once, so the existing column
		// assignments are kept.
		if (getImportFieldMap() != null && !getImportFieldMap().isEmpty()) {
			return;
		}
		setImportFieldMap(new HashMap<String,String>());
		List<String> previewAssigner = getPreviewAssigner(getDataList());
		setImportMandatoryOptions(new ArrayList<String>());		
		setImportOptionalOptions(new ArrayList<String>());
		// The optional list gets this entry at index 0, so it is one longer than the mandatory
		// list and each column label sits one position later in it.
		getImportOptionalOptions().add("--not available--");
		
		// build an option label for each column
		int field = 1;
		for (String label : previewAssigner) {
		  // Example: a 40-character first value in column 3 is cut to its first 30 characters,
		  // trimmed, and becomes that text + "..." + " [3]".
		  if (label.length() > MAXLENGH) {
		    label = label.substring(0, MAXLENGH).trim() + "...";
		  }
		  label += " [" + field + "]";

		  // build different option lists for mandatory and optional fields
		  getImportMandatoryOptions().add(label);
		  getImportOptionalOptions().add(label);
		  autoAssignFields(field, label);
		  field++;
		}
	}
	
	/**
	 * By default, column n is mapped to field id n. ImportIssueForm overrides this to match the
	 * label against field descriptions.
	 */
	protected void autoAssignFields(int fieldId, String label) {
    getImportFieldMap().put(String.valueOf(fieldId), String.valueOf(fieldId));
  }
	
	/**
	 * Needs createDataList to have set the data first. For each column index it keeps the first
	 * non-empty value found in any row, and a longer row adds new columns. Example: rows ["", "b"]
	 * and ["a", "c", "d"] give ["a", "b", "d"]. The result is also stored as previewFields.
	 */
	private List<String> getPreviewAssigner(List<List<String>> data) {   
		List<String> previewAssigner = new ArrayList<String>();
	   for(List<String> row : data) {
		   int counter = 0;
		   
		   for (String fld : row) {
			   
			   if (previewAssigner.size() == counter) {
				   previewAssigner.add(counter, fld);
			   } else {			   
				   String existing = previewAssigner.get(counter);		   
				   if (existing.length() == 0) {
					   previewAssigner.set(counter, fld);
				   }
			   }
			   
			   counter++;
		   }
	   }
		   
	   setPreviewFields(previewAssigner);
	   
	   return previewAssigner;
   }
	
	public String getCharsetName() {
		return charsetName;
	}

	public void setCharsetName(String charsetName) {
		// Surrounding whitespace is removed, because the name is passed straight to new String
		// when the file is decoded.
		this.charsetName = charsetName.trim();
	}

	public List<String> getImportMandatoryOptions() {
		return importMandatoryList;
	}

	public void setImportMandatoryOptions(List<String> options) {
		importMandatoryList = options;
	}

	public List<String> getImportOptionalOptions() {
		return importOptionalList;
	}

	public void setImportOptionalOptions(List<String> options) {
		importOptionalList = options;
	}

	public void setOverwrite(Boolean overwrite) {
		this.overwrite = overwrite;
	}

	public Boolean getOverwrite() {
		return overwrite;
	}

	/**
	 * Builds a new list on each call; in each PropertyValue the name is the display label and the
	 * value is the charset name used to decode the file.
	 */
	public List<PropertyValue> getAvailableCharsetNames() {
	    List<PropertyValue> opt = new ArrayList<PropertyValue>();
	    PropertyValue property = null;
	    property = new PropertyValue("Dos (Cp858)","Cp858");
	    opt.add(property);
	    property = new PropertyValue("Western (ISO-8859-1)","ISO-8859-1");
	    opt.add(property);
	    property = new PropertyValue("Unicode (UTF-8)","UTF-8");
	    opt.add(property);
	    property = new PropertyValue("Central European (ISO-8859-2)","ISO-8859-2");
	    opt.add(property);
	    property = new PropertyValue("Western (Windows-1252)","Windows-1252");
	    opt.add(property);
	    property = new PropertyValue("Traditional Chinese (Big5)","Big5");
	    opt.add(property);
        property = new PropertyValue("Simple Chinese (GB2312)","GB2312");
        opt.add(property);
        property = new PropertyValue("English (US-ASCII)","US-ASCII");
        opt.add(property);

	    return opt;
	}

	public List<ImportField> getFieldList() {
		return fieldList;
	}
	
	public void setImportFieldMap(Map<String, String> importFieldMap) {
		this.importFieldMap = importFieldMap;
	}

	public Map<String, String> getImportFieldMap() {
		return importFieldMap;
	}

	public String getFormDescription() {
		return formDescription;
	}
}
