/*
 * Holds the settings and parsed rows of a tabular import and turns an uploaded file into a mapping
 * from fields to columns. createDataList picks a loader from the file format, reads the first file
 * of the form's upload conversation and stores the rows. createOptionLists then labels each column
 * from those rows and fills the map from field id to column index, by fuzzy name match or by
 * position. createOptionLists reads the data list, so a data list has to be set before it runs.
 * Subclasses supply the field list and the formats they accept.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.utils.MultiValue;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.PropertyValue;

/**
 * ImportForm doesn't hold uploaded file.
 */
public abstract class ImportForm implements Serializable {
	private static final Logger logger = Logger.getLogger(ImportForm.class);

	
	/**
	 * Describes one target field. The id is the key used in the import field map, the description
	 * is a message key resolved before fuzzy matching, and the mandatory flag lets the field claim
	 * a column by position.
	 */
	public static class ImportField implements Serializable {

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

		public String getDescription() {
			return description;
		}

		public boolean isMandatory() {
			return isMandatory;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}
	
	public static enum FileFormat {
		excel, excelCSV, unixCSV, word
	};
	
	/**
	 * Maximum length of a cell's text shown in the preview (that doesn't affect the import itself)
	 */
	protected static final int PREVIEW_DATA_MAXLENGH = 30;
	
	protected String formDescription = "";

	/**
	 * Each form instance starts with its own conversation id, which selects the upload
	 * conversation that getUploadFileInfo reads.
	 */
	private String uploadConversationId = UploadStorage.newConversationId();
	private String fieldSeparator = null;
	private Boolean overwrite;
	private int startImportAtRow = 2;
	private int minOfFields = 4;
	private List<List<Object>> dataList;
	/**
	 * The CSV loader gets this charset when none is chosen.
	 */
	private String charsetName = "ISO-8859-1";	
	private List<String> columnLabels;
	private List<ImportField> fieldList;
	private List<Integer> offsetList;
	private Map<String, Integer> importFieldMap = null;
	private List<String> previewFields;
	List<PropertyValue> availableDateFormats;
	
	/**
	 * values()[0] is excel, so Excel is the default format; createDataList also sends any format
	 * it does not match to the Excel loader.
	 */
	private FileFormat fileFormat = FileFormat.values()[0];
	
	
	public ImportForm(List<ImportField> FieldList) {
		super();
		this.fieldList = FieldList;
	}

	public ImportForm() {
		super();
		fieldList = new ArrayList<ImportField>();
	}
	
	public abstract List<String> getFileFormats();

	public int getStartImportAtRow() {
		return startImportAtRow;
	}

	public void setStartImportAtRow(int startImportAtRow) {
		this.startImportAtRow = startImportAtRow;
	}

	public String getUploadConversationId() {
		return uploadConversationId;
	}

	public void setUploadConversationId(String uploadConversationId) {
		this.uploadConversationId = uploadConversationId;
	}
	
	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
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

	public void setFieldSeparator(String fieldSeparator) {
		this.fieldSeparator = fieldSeparator;
	}
	
	public Character getFieldSeparatorChar() {
		if (fieldSeparator == null) {
			return null;
		}
		// The two-character text backslash-t, as typed in a form, stands for a tab. Any other
		// value uses only its first character, and an empty string throws because it has no first
		// character.
		if ("\\t".equals(fieldSeparator)) {
			return '\t';
		}
		
		return fieldSeparator.charAt(0);
	}

	public int getMinOfFields() {
		return minOfFields;
	}

	public void setMinOfFields(int minFields) {
		this.minOfFields = minFields;
	}
	
	public List<List<Object>> getDataList() {
		return dataList;
	}
	
	public void setDataList(List<List<Object>> list) {
		this.dataList = list;
	}
	
	public List<Integer> getOffsetList() {
		return offsetList;
	}
	
	public void setOffsetList(List<Integer> offsetList) {
		this.offsetList = offsetList;
	}
	
	public boolean isExcelFormat() {
		return fileFormat!=null && fileFormat.equals(FileFormat.excel);
	}
	
	public boolean isWordFormat() {
		return fileFormat!=null && fileFormat.equals(FileFormat.word);
	}

	/**
	 * @return the uploaded file's name stored in the upload storage of the current user
	 */
	public String getUploadFileName(HttpServletRequest request, UploadStorage uploadStorage) {
		MultiValue<String, File> info = getUploadFileInfo(request, uploadStorage);
		return info.getLeft();
	}	
	
	
	/**
	 * @return the uploaded file's name and location stored in the upload storage of the current user
	 */
	public MultiValue<String, File> getUploadFileInfo(HttpServletRequest request, UploadStorage uploadStorage) {
		String fileName = null;
		File importFile = null;
		if (request != null) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			// Only the first file name the conversation yields is used. With a null request, or a
			// missing or empty conversation, both parts of the result stay null.
			UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, this.uploadConversationId);
		
			if (uploads != null && !uploads.isEmpty()) {
				fileName = (String) uploads.getFileNames().iterator().next();
				importFile = uploads.getTempFile(fileName);
			}
		}	
		return new MultiValue<String, File>(fileName, importFile);
	}	
	
	/**
	 * Creates data list from a file previously uploaded to UploadStorage
	 * 
	 * @param request
	 * @param uploadStorage
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public void createDataList(HttpServletRequest request, UploadStorage uploadStorage)
			throws UnsupportedEncodingException, IOException {
		ImportDataProvider dataProvider = null;
		// Selector for loaders according to file type
		if (getFileFormat().equals(FileFormat.word)) {
		
			dataProvider = new OfficeFormatsLoader();
		
		} else if (getFileFormat().equals(FileFormat.excelCSV) || getFileFormat().equals(FileFormat.unixCSV)) {

			CSVLoader loader = new CSVLoader()
				.setFieldSeparator(getFieldSeparatorChar())
				.setCharsetName(getCharsetName());
			
			// Excel CSV mode is on only for excelCSV; unixCSV uses the same loader with the mode
			// off.
			loader.setExcelCSVMode( getFileFormat().equals(FileFormat.excelCSV) );
			
			dataProvider = loader;

		} else { // Excel is default
			
			ExcelLoader excelLoader = new ExcelLoader();
			dataProvider= excelLoader;
		}
		
		MultiValue<String, File> upload = getUploadFileInfo(request, uploadStorage);
		
		// Load file if get at least a filename
		if (upload.getLeft() != null) {
						
			// A file name may come without a temp file, so the size is logged only when there is one.
			File importFile = upload.getRight();
			logger.info("Creating import data from upload <" + upload.getLeft() + ">, size:" +  (importFile == null ? null : Long.valueOf(importFile.length())));
		
			// With no file name the data list is left as it was. With a name but a missing or
			// zero-length file, it is set to an empty list and no loader runs.
			List<List<Object>> data = Collections.emptyList();
			if (importFile != null && importFile.length() > 0) {
				// Adaptation and loading
				ControllerUtils.autoWire(dataProvider, request);
				data = dataProvider.load(importFile);
			}
			setDataList(data);
		}
	}
	
	/**
	 * Fills two option lists related to the form fields/labels
	 * and assigns them.
	 */
	public void createOptionLists(SimpleMessageResolver messageResolver) {
		// If the options are already set...
		if (getImportFieldMap() != null && !getImportFieldMap().isEmpty()) {
			// Only a non-empty map counts as already done. If an earlier run matched no column,
			// the map is empty, so the labels and the matching are rebuilt.
			return;
		}
		
		setImportFieldMap(new HashMap<String, Integer>());
		List<String> previewAssigner = getPreviewAssigner(getDataList());
		
		columnLabels = new ArrayList<String>();
		// Columns are numbered from zero here, while the label suffix counts from one, so the
		// label "Email [3]" belongs to column 2.
		int column = 0;
		for(String label: previewAssigner) {
			columnLabels.add(label);
			autoAssignFields(column, label, messageResolver);
			column++;
		}
	}
	
	protected boolean autoAssignFields = true;
	private static final int LEVENSTEIN_DISTANCE_THRESHOLD = 10;

	public void setAutoAssignFields(boolean autoAssignFields) {
		this.autoAssignFields = autoAssignFields;
	}
	
	public boolean isAutoAssignFields() {
		return autoAssignFields;
	}
	
	private String findClosestFieldId(String label, SimpleMessageResolver messageResolver) {
		String closestFieldId = null;
		// Starting at the threshold and requiring a strictly smaller distance means only distances
		// of 9 or less match. On a tie, the earlier field in the list wins.
		int minDistance = LEVENSTEIN_DISTANCE_THRESHOLD;

		for (ImportField field : getFieldList()) {
			String description = messageResolver.getMessage(field.getDescription());
			description = description.replace(" ", "").toLowerCase();
			// Spaces are stripped from the description but not from the label, and the label still
			// carries its column suffix. For example, label "Email [3]" against description
			// "Email" compares "email" with "email [3]": the distance is 4, so it matches.
			int distance = StringUtils.getLevenshteinDistance(description, label.toLowerCase());
			if (distance < minDistance) {
				minDistance = distance;
				closestFieldId = field.getId();
			}
		}
		
		return closestFieldId;
	}
	
	private void autoAssignFields(int column, String label, SimpleMessageResolver messageResolver) {
		String closestFieldId = this.autoAssignFields ? findClosestFieldId(label, messageResolver) : null;

		// When there is no fuzzy match, or auto assignment is off, the field whose index equals
		// the column may take it by position, but only if that field is mandatory.
		if (StringUtils.isBlank(closestFieldId) && column < getFieldList().size()) {
			ImportField field = getFieldList().get(column);
			if (field.isMandatory()) {
				closestFieldId = field.getId();
			}
		}
		
		if (closestFieldId != null) {
			// The map is keyed by field id, so if two columns resolve to the same field, the later
			// column replaces the earlier one.
			getImportFieldMap().put(closestFieldId, column);
		}
	}
	
	/**
	 * Builds a truncated label for each column from the first non-empty cell of that column
	 */
	private List<String> getPreviewAssigner(List<List<Object>> data) {
		List<String> previewAssigner = new ArrayList<String>();
		
		for (List<Object> row: data) {
			int column = 0;
			
			for (Object fld: row) {
				// The column suffix is always appended, so a stored label is never empty. Each
				// column therefore keeps the label from the first row long enough to reach it, and
				// later rows only add columns past the current width. For example, rows [["Name",
				// null], ["x", "y", "z"]] give "Name [1]", " [2]", "z [3]".
				if (previewAssigner.size() <= column || StringUtils.isEmpty(previewAssigner.get(column))) {
					String cellDataString = fld == null ? "" : fld.toString();
					// Cells longer than 30 characters are cut to 27 characters plus an ellipsis.
					cellDataString = StringUtils.abbreviate(cellDataString, PREVIEW_DATA_MAXLENGH);					
					cellDataString += " [" + (column + 1) + "]";
					
					if (previewAssigner.size() <= column) {
						previewAssigner.add(cellDataString);
					} else {
						previewAssigner.set(column, cellDataString);
					}
				}
				
				column++;
			}
		}
		
		setPreviewFields(previewAssigner);
		
		return previewAssigner;
	}
	
	public String getCharsetName() {
		return charsetName;
	}
	
	public void setCharsetName(String charset) {
		// The value is trimmed, so it must not be null.
		charsetName = charset.trim();
		
	}

	public List<String> getColumnLabels() {
		return columnLabels;
	}
	
	public void setOverwrite(Boolean overwrite) {
		this.overwrite = overwrite;
	}
	
	public Boolean getOverwrite() {
		return overwrite;
	}
	
	/**
	 * @return collection of available charset names
	 */
	public List<PropertyValue> getAvailableCharsetNames() {

		List<PropertyValue> opts = new ArrayList<PropertyValue>();

		// A new list is built on each call, with one entry per pair in
		// UploadFileForm.CHARSET_NAMES: the key becomes the property name and the value its value.
		for (Map.Entry<String, String> cs: UploadFileForm.CHARSET_NAMES.entrySet()) {
			opts.add(new PropertyValue(cs.getKey(), cs.getValue()));
		}

		return opts;
	}
	
	public List<ImportField> getFieldList() {
		return fieldList;
	}
	
	public void setImportFieldMap(Map<String, Integer> importFieldMap) {
		this.importFieldMap = importFieldMap;
	}
	
	public Map<String, Integer> getImportFieldMap() {
		return importFieldMap;
	}
	
	public String getFormDescription() {
		return formDescription;
	}
	
	public List<PropertyValue> getAvailableDateFormats() {
		return availableDateFormats;
	}

	public void setAvailableDateFormats(List<PropertyValue> availableDateFormats) {
		this.availableDateFormats = availableDateFormats;
	}

	@Override
	public String toString() {
		// The data list is left out
		return ReflectionToStringBuilder.toStringExclude(this, Arrays.asList("dataList"));
	}

}
