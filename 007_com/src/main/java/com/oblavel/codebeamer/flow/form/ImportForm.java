package com.oblavel.codebeamer.flow.form;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.CreateUpdateUserController;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TimeZoneOptions;
import com.oblavel.codebeamer.controller.support.i18n.MessageSource;
import com.oblavel.codebeamer.flow.importer.AbstractImportDataProcessor;
import com.oblavel.codebeamer.flow.importer.DataType;
import com.oblavel.codebeamer.flow.importer.FileFormat;
import com.oblavel.codebeamer.flow.importer.ImportField;
import com.oblavel.codebeamer.flow.importer.autoassign.AutoAssign;
import com.oblavel.codebeamer.flow.importer.autoassign.ISimilarity;
import com.oblavel.codebeamer.flow.importer.autoassign.MappingFieldNamesSimilarity;
import com.oblavel.codebeamer.flow.importer.converters.IImportValueConverter;
import com.oblavel.codebeamer.flow.importer.dataproviders.IImportData;
import com.oblavel.codebeamer.flow.importer.dataproviders.IImportMetaData;
import com.oblavel.codebeamer.flow.importer.dataproviders.TableColumnGrouper;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.text.docx.DocxAnalyzerResults;
import com.oblavel.codebeamer.utils.MultiValue;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.DataBinder;

public abstract class ImportForm<Field extends ImportField, Entity> implements
		Serializable, Closeable {
	private static final Logger logger = Logger.getLogger(ImportForm.class);
	
	protected static final int PREVIEW_DATA_MAXLENGH = 30;
	/** Form input description. */
	protected String formDescription = "";
	
	/** UploadStorage-ID of the files uploaded in this conversation. Can be used to obtain the temp File to load the import-data from. */
	private String uploadConversationId = UploadStorage.newConversationId();

	/** Field separator character for parsing CSV files. */
	private String fieldSeparator = null;

	/** Import as new or update items of the same name. */
	private Boolean overwrite;

	/** The row number to start the import at. */
	private int startImportAtRow = 2;

	/** Mininum of fields in a row for import. */
	private int minOfFields = 4;

	/** The result of parsing the input file. */
	private List<? extends List<?>> dataList;
	
	/** CharSet name of the imported file. */
	private String charsetName = "ISO-8859-1";

	/**
	 * The list of the fields to which we can map the imported data.
	 */
	private List<Field> fieldList = new ArrayList<Field>();

	public static final String DEFAULT_DO_NO_MODIFY_VALUE = "<SKIP_DATA>";
	/**
	 * A value which the user can use to show that the value change should be ignored,
	 * that the value should not be updated.
	 */
	private String doNotModifyValue = DEFAULT_DO_NO_MODIFY_VALUE;

	@Autowired(required = false)
	private transient MessageSource messageSource;

	@Autowired(required = false)
	private transient SimpleMessageResolver simpleMessageResolver;

	protected Locale locale = Locale.getDefault();
	
	private List<String>idFields = new ArrayList<String>();
	
	/** Can be used to force only single mapping for fields.
	 * That is not allowed to map a column to multiple fields.
	 */
	private boolean allowMultiMapping = false;
	
	public abstract Set<FileFormat> getFileFormats();

	public boolean isAllowMultiMapping() {
		return allowMultiMapping;
	}

	/**
	 * Set if the form allows column to be mapped for multiple fields.
	 * The default is false.
	 */
	public void setAllowMultiMapping(boolean allowMultiMapping) {
		this.allowMultiMapping = allowMultiMapping;
	}

	/** Mapping from column to the import field(s). */
	private Map<Integer,List<String>> columnToFieldMapping = new TreeMap<Integer, List<String>>() {
		// Storing a null list stores an empty list instead, so every value read back from this map
		// is non-null.
		@Override
		public List<String> put(Integer key, List<String> value) {
			if (value == null) {
				value = new ArrayList<>();
			}
			return super.put(key, value);
		}
	};
	
	/** A mapping from the column to the import field and the field ID is used
	 * to make it possible to store the import-configuration as a blob-file.*/
	public static class Mapping<FieldType extends ImportField> implements Serializable
	{
		private Integer column;
		private FieldType field;
		
		public Mapping(Integer column, FieldType field)
		{
			this.column = column;
			this.field = field;
		}
		
		public Integer getColumn() {
			return column;
		}

		public void setColumn(Integer column) {
			this.column = column;
		}

		public FieldType getField() {
			return field;
		}

		public void setField(FieldType field) {
			this.field = field;
		}

		@Deprecated
		public Integer getLeft() {
			return getColumn();
		}

		@Deprecated
		public FieldType getRight() {
			return getField();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Mapping)) {
				return false;
			}
			Mapping other = (Mapping)obj;
			return new EqualsBuilder()
				.append(column, other.column)
				.append(field, other.field)
				.isEquals();
		}
		
		@Override
		public int hashCode() {
			return new HashCodeBuilder()
				.append(column)
				.append(field)
				.toHashCode();
		}
		
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}
	
	public class Conversion extends Mapping implements Serializable, JsonSerializable 
	{
		private List<IImportValueConverter<?, ?>> availableImportValueConverters = new ArrayList<IImportValueConverter<?, ?>>();

		private IImportValueConverter<?, ?> importValueConverter;
		private String selectedConversionId;
		
		public Conversion(Integer column, Field field)
		{
			super(column, field);
			// We create the converter-beans to be usable via the GUI
			List<IImportValueConverter<?, ?>> list = field.getAvailableImportValueConverters();
			
			for (IImportValueConverter<?, ?> converterBean : list) {
				// Each available converter is cloned through serialization, so every conversion
				// gets its own instance to configure, and the clone is then bound to this form,
				// column and field.
				if (converterBean != null && converterBean.isAvailable(field)) {
					IImportValueConverter<?, ?> clone = SerializationUtils.clone(converterBean);
					availableImportValueConverters.add(clone);
					clone.init(ImportForm.this, column, field);
				}
			}
		}
		
		public IImportValueConverter<?, ?> getImportValueConverter() {
			return importValueConverter;
		}

		public void setImportValueConverter(IImportValueConverter<?, ?> importValueConverter) {
			this.importValueConverter = importValueConverter;
			this.selectedConversionId = importValueConverter == null ? null : importValueConverter.getId(); 
		}

		public String getSelectedConversionId() {
			return selectedConversionId;
		}

		/**
		 * Setting an ID that none of the available converters has leaves the converter null while
		 * still storing the ID.
		 */
		public void setSelectedConversionId(String selectedConversionId) {
			this.selectedConversionId = selectedConversionId;
			this.importValueConverter = findConverterById(selectedConversionId);
		}

		private IImportValueConverter<?, ?> findConverterById(String converterId) {
			if (converterId == null || availableImportValueConverters == null) {
				return null;
			}
			for (IImportValueConverter<?, ?> conv : availableImportValueConverters) {
				if (converterId.equals(conv.getId())) {
					return conv;
				}
			}
			return null;
		}

		public List<IImportValueConverter<?, ?>> getAvailableImportValueConverters() {
			return availableImportValueConverters;
		}
		
		@Override
		public String toString() {
			return 
				MoreObjects.toStringHelper(this)
					.add("column", super.getColumn())
					.add("importValueConverter", importValueConverter)
					.toString();
		}
		
		@Override
		public void serialize(final JsonGenerator jgen, final SerializerProvider provider) throws IOException, JsonProcessingException {
			provider.defaultSerializeField("column", getColumn(), jgen);
			// getField() must be non-null here, otherwise serialization throws.
			provider.defaultSerializeField("field", getField().getId(), jgen);
			provider.defaultSerializeField("conversionId", this.selectedConversionId, jgen);
			provider.defaultSerializeField("config", this.importValueConverter, jgen);
		}
		
		@Override
		public void serializeWithType(final JsonGenerator jgen, final SerializerProvider provider, 
			final TypeSerializer typeSer) throws IOException, JsonProcessingException {
			
			throw new UnsupportedOperationException("ImportForm.serializeWithType()");
		}
	}

	/**
	 * Retrieve the converter.
	 * 
	 * @param columnMappedToField
	 * @param field
	 */
	public IImportValueConverter<?, ?> getImportValueConverter(Integer columnMappedToField, Field field) {
		ImportForm<Field, Entity>.Conversion conversion = findConversion(columnMappedToField, field);
		if (conversion == null) {
			return null;
		}
		return conversion.getImportValueConverter();
	}

	/** Describes which field has to be done a conversion (format) on its data before import */
	private List<ImportForm<Field, Entity>.Conversion> conversions = new ArrayList<>();
	
	/** Columns to show in the preview gridview. */
	private List<String> previewFields;

	private Converter converter;

	/** The default description format. */
	private String defaultDescriptionFormat = "W";

	/** The format for date or activeDate fields. */
	List<PropertyValue> availableDateFormats;
	
	/** The input file format. */
	private FileFormat _fileFormat = FileFormat.values()[0];

	private String uploadFileName;
	
	/** A temporary directory for extracting archived files.  */
	private File tempDir;
	
	/** Let us have a mapping between the ID of the data part and the human-readable description. */
	private Map<String, String> importDataParts;
	
	/**
	 * @return the startImportAtRow
	 */
	public int getStartImportAtRow() {
		// 0-bases row should never be allowed, as it will lead to problems when data is shown to the
		// user in excel and stuff. So minimum is 1 (== row 2 in excel)
		if (this.startImportAtRow < 1) {
			this.startImportAtRow = 1;
		}
		
		return this.startImportAtRow;
	}

	public void setStartImportAtRow(int startImportAtRow) {
		this.startImportAtRow = startImportAtRow;
	}
	
	/** 
	 * Can we change which row is the start row? When there are multiple import-data-files-groups/parts,
	 * then we must use the same row to start from for all parts. And so, when we select another data-part,
	 * we should not allow to change the 'row to import from'.
	 *   
	 * @return true, if we can change the row how to start, false if we can't.
	 */
	public boolean isCanChangeStartImportRow() {
		return true;
	}

	/**
	 * Returns the ID of the upload-conversation managed by the {@link UploadStorage}.
	 * @return the ID used by the {@link UploadStorage}.
	 */
	public String getUploadConversationId() {
		return uploadConversationId;
	}

	/**
	 * Sets the upload-conversation ID used to managed the uploaded files managed by the
	 * {@link UploadStorage} service.
	 * 
	 * @param uploadConversationId the ID to set.
	 */
	public void setUploadConversationId(String uploadConversationId) {
		this.uploadConversationId = uploadConversationId;
	}
	
	/**
	 * @return the fileFormat. Must not be null.
	 */
	public FileFormat getFileFormat() {
		return _fileFormat;
	}
	
	/**
	 * @return The effective file format.
	 */
	public FileFormat getEffectiveFileFormat() {
		return getFileFormat();
	}

	public void setFileFormat(FileFormat fileFormat) {
		_fileFormat = fileFormat;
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
		if( fieldSeparator==null ) {
			return null;
		}
		// The two-character text \t stands for a tab; any other value uses only its first
		// character, and an empty string throws.
		if( "\\t".equals(fieldSeparator) ) {
			return '\t';
		}
		
		return fieldSeparator.charAt(0);
	}
	
	public int getMinOfFields() {
		return minOfFields;
	}

	public List<? extends List<?>> getDataList() {
		return this.dataList;
	}
	
	public int getDataSize() {
		return dataList==null ? 0 : dataList.size();
	}
	
	public final void setDataList(List<? extends List<?>> list) {
		// Passing a different list, or null, drops the row selection and the cached column
		// mappings, because both are derived from the old rows. Setting the same list again keeps
		// them.
		if ((list == null) || (this.dataList != list)) {
			rowsSelectedForImport = null;
			columnPossibleMappings = null;
		}
		this.dataList = normalizeData(list);
	}
	
	/**
	 * Can be overridden in subclass when normalization of data is necessary.
	 */
	protected List<? extends List<?>> normalizeData(List<? extends List<?>> data) {
		// Null or empty input is returned unchanged; otherwise null rows are replaced in place by
		// empty rows, so later loops can iterate every row.
		if(data == null || data.isEmpty()) return data;

		try {
			int i = 0;
			for (List<?> row: data) {
				if (row == null) {
					((List) data).set(i, new ArrayList<Object>(0));
				}
				i++;
			}
		} catch (Throwable th) {
			logger.warn("Exception when normalizing data:" + data, th);
		}
		return data;
	}

	public final Converter getConverter() {
		return this.converter;
	}

	public final void setConverter(Converter converter) {
		this.converter = converter;
	}
	
	public boolean isExcelFormat() {
		FileFormat format = getEffectiveFileFormat();
		return FileFormat.excel.equals(format);
	}
	
	public boolean isWordFormat() {
		FileFormat format = getEffectiveFileFormat();
		return FileFormat.word.equals(format);
	}
	
	public boolean isRoundTripWordDocument() {
		return isWordFormat() && getWordImportResult() != null && getWordImportResult().isRoundTripWordDocument();
	}
	
	public String getUploadFileName() {
		return uploadFileName;
	}
	
	/**
	 * Returns the file info of the upload.
	 * 
	 * @param request the request to get the logged-in user from.
	 * @return an {@link MultiValue} with the filename as left-value and the {@link File} as the right-value.
	 */
	public MultiValue<String, File> getUploadFileInfo(final HttpServletRequest request, final UploadStorage uploadStorage) {
		String fileName = null;
		File importFile = null;
		
		if (request != null) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, this.uploadConversationId, request);
			
			if (uploads != null && !uploads.isEmpty()) { // If available, get the first upload and pick it
				fileName = uploads.getFileNames().iterator().next();
				importFile = uploads.getTempFile(fileName);
			}
		}
		
		return new MultiValue<String, File>(fileName, importFile);
	}
	
	public void clearDataList() {
		setDataList(null);		

		wordImportResult = null;
	}
	
	private String selectedImportDataPart = null;
	private IImportMetaData importMetaData;
	private DocxAnalyzerResults wordImportResult;

	/**
	 * @return the selectedImportDataPart
	 */
	public String getSelectedImportDataPart() {
		return selectedImportDataPart;
	}

	/**
	 * @param selectedImportDataPart the selectedImportDataPart to set
	 */
	public void setSelectedImportDataPart(String selectedImportDataPart) {
		this.selectedImportDataPart = selectedImportDataPart;
	}

	public Map<String, String> getImportDataParts() {
		if (importDataParts == null) {
			return Collections.emptyMap();
		}
		return importDataParts;
	}

	public boolean isMultiDataParts() {
		return getImportDataParts().size() > 1;
	}
	
	/** Redo the of data from the bytes of the uploaded file
	 * 
	 * @throws UnsupportedEncodingException 
	 * @throws IOException 
	 */
	public Object createDataList(HttpServletRequest request, UploadStorage uploadStorage) throws UnsupportedEncodingException, IOException {
		FileFormat importFormat = getEffectiveFileFormat();
		ImportDataProvider dataProvider = importFormat.createImportDataProvider(this);
		
		// Clears the old data first, so a failed or empty upload leaves no stale rows or cached
		// mappings behind.
		setDataList(null);	
		
		MultiValue<String, File> upload = getUploadFileInfo(request, uploadStorage);
		uploadFileName = upload.getLeft();
		IImportData data = null;
		if (uploadFileName != null) {
			// A named upload may come without a temp file, so the size is logged only when there is one.
			File importFile = upload.getRight();
			logger.info("Creating import data from upload <" + upload.getLeft() + ">, size:" + (importFile == null ? null : Long.valueOf(importFile.length())));
			
			if (importFile != null && importFile.length() > 0) {
				ControllerUtils.autoWire(dataProvider, request);
				
				ImportDataProvider.ImportContext importContext = new ImportDataProvider.ImportContext(uploadFileName, this);
				logger.info("Loading selected or default part <" + getSelectedImportDataPart() + ">");
				// The stream is handed to the provider here and closed once it has been read.
				try (FileInputStream input = new FileInputStream(importFile)) {
					data = dataProvider.load(input, getSelectedImportDataPart(), importContext);
				}
				
				IImportMetaData metaData = data.getImportMetaData();
				if (metaData != null) {
					selectedImportDataPart = metaData.getPartName();
					importDataParts = metaData.getParts();
					if (metaData.getDataStartsAtRow() != null) {
						// A start row from the file's metadata is never allowed below 2, keeping
						// the header row out of the import.
						int start = Math.max(metaData.getDataStartsAtRow(), 2);
						setStartImportAtRow(start);
					}
				}
				// List data becomes the table; Word analysis results are kept separately and are
				// given the source file.
				if (data instanceof List<?>) {
					setDataList((List<? extends List<?>>) data);
				} else if (data instanceof DocxAnalyzerResults) {
					this.wordImportResult = (DocxAnalyzerResults) data;
					wordImportResult.setInput(importFile);
				}
			}
			
			// no data is loaded from an empty upload
			importMetaData = data != null ? data.getImportMetaData() : null;
			if (importMetaData != null) {
				handleImportMetaData(request, importMetaData);
			}
		}
		return data;
	}
	
	/** 
	 * Update the form based on information that was loaded from the 
	 * {@link IImportMetaData}.
	 */
	protected void handleImportMetaData(HttpServletRequest request,
			IImportMetaData importMeta) {
		showWarningIfDifferentLanguage(request, importMeta);
		
		// make the exported date format available for parsing the date columns
		if (!StringUtils.isBlank(importMeta.getExportDateFormatPattern())) {
			String df = importMeta.getExportDateFormatPattern();
			if (logger.isDebugEnabled()) {
				logger.debug("Re-init date-formats as the import-date contains a date-format:" + df);
			}
			Locale requestLocale = ControllerUtils.getLocale(request);
			initAvailableDateFormats(requestLocale, Arrays.asList(df));
		}
	}

	public IImportMetaData getImportMetaData() {
		return importMetaData;
	}

	private void showWarningIfDifferentLanguage(HttpServletRequest request,
			IImportMetaData importMeta) {
		String exportLanguageCode = importMeta.getExportLanguage();
		if (!StringUtils.isBlank(exportLanguageCode)) {
			logger.info("Found export language in data file:" + exportLanguageCode);
			Locale requestLocale = ControllerUtils.getLocale(request);
			if (requestLocale != null && !exportLanguageCode.equalsIgnoreCase(requestLocale.getLanguage())) {
				GlobalMessages gm = GlobalMessages.getInstance(request);
				String exportLanguage = new Locale(exportLanguageCode).getDisplayLanguage();
				gm.warn("issue.import.roundtrip.different.language.warning", 
						exportLanguage, requestLocale.getDisplayLanguage());
			}
		}
	}

	public final File getTempDir() {
		return tempDir;
	}
	
	public final void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}
	
	public DocxAnalyzerResults getWordImportResult() {
		return wordImportResult;
	}

	public void createOptionLists(SimpleMessageResolver messageResolver) {
		// A forced re-assign discards existing mappings once and clears the flag. Otherwise, any
		// existing mapping means the user's choices are kept and nothing is recomputed.
		if (forceAutoAssign) {
			clearMapping();
			forceAutoAssign = false;
		} else if (!getColumnToFieldMapping().isEmpty()) {
			return;
		}
		
		getPreviewAssigner(getDataList());
		autoAssignFields(messageResolver);
	}
	protected boolean forceAutoAssign = false;
	/** You should call {@link #createOptionLists(SimpleMessageResolver)} sometimes later. */
	public void setForceAutoAssign(boolean forceAutoAssign) {
		this.forceAutoAssign = forceAutoAssign;
	}
	public boolean isForceAutoAssign() {
		return forceAutoAssign;
	}

	protected boolean autoAssignFields = true;
	public void setAutoAssignFields(boolean autoAssignFields) {
		this.autoAssignFields = autoAssignFields;
	}
	public boolean isAutoAssignFields() {
		return autoAssignFields;
	}
	
	/**
	 * Returns whether the import should be handled as 'round-trip' import, which means that
	 * the data that has to be imported was previously ex-ported by codebeamer.
	 * 
	 * @return true, if we deal with the 'round-trip' importing of data.
	 */
	protected boolean isRoundtripImport() {
		return this.importMetaData != null && !StringUtils.isBlank(importMetaData.getExportLanguage());
	}
	
	class AutoMatchingAdapter {
		/** Also an data object for column matching. */
		class ColumnMatch {
			private int index;
			private String label;
			
			public ColumnMatch(int colIndex, String label) {
				this.index = colIndex;
				this.label = label;
			}
			
			@Override
			public String toString() {
				return label + "(Col#" + index + ")";
			}
		}

		@SuppressWarnings("unchecked")
		private List<Field> getPossibleFields(Integer colIdx) {
			List<FieldAndLabels> possibleFields = getColumnPossibleMappings().get(colIdx);
			if (possibleFields != null) {
				return (List<Field>) (List) convertFieldAndLabelsToFields(possibleFields);
			}
			return getFieldList();
		}

		/** Transform the columns to the matches, call {@link AutoAssign} to
		 * do the matching.
		 * 
		 * @param columns a list of the available columns.
		 * @return a mapping from the column index to the fields
		 */
		public Map<Integer, List<Field>> findMatching(List<String> columns) {
			// All fields are offered to the matcher here; the per-column restriction is applied
			// inside getScore, which returns null for disallowed pairs.
			List<Field> allFields = getFieldList(); // no reason to filter by possible mappings here
			List<ColumnMatch> cols = new ArrayList<>();
			for(int i = 0; i < columns.size(); ++i) {
				cols.add(new ColumnMatch(i, columns.get(i)));
			}
			
			ISimilarity<ColumnMatch, Field> similarity = new ISimilarity<ColumnMatch, Field>() {
				final Map<Field, MappingFieldNamesSimilarity> similarityPerFieldsCache = new LinkedHashMap<>();
				// Every field is matched against its description plus its message translated into
				// each available locale. The similarity object is cached per field for this one
				// matching run.
				final List<Locale> availableLocales = MessageSource.getInstance().getLocalesTranslated();
				
				private Set<String> buildAliasesOfField(Field f) {
					Set<String> aliasesOfField = new LinkedHashSet<String>();
					aliasesOfField.add(f.getDescription());
					for (Locale lLocale : availableLocales) {
						aliasesOfField.add(MessageSource.getInstance().getMessage(f.getMessageCode(), null, lLocale));
					}
					return aliasesOfField;
				}

				private MappingFieldNamesSimilarity getSimilarityForField(Field f) {
					MappingFieldNamesSimilarity sim = similarityPerFieldsCache.get(f); 
					if (sim == null) {
						sim = createSimilarity();
						sim.addAliases(buildAliasesOfField(f));
						similarityPerFieldsCache.put(f, sim);
					}
					return sim;
				}

				private MappingFieldNamesSimilarity createSimilarity() {
					MappingFieldNamesSimilarity sim = new MappingFieldNamesSimilarity();
					// The base aliases let these known header names match regardless of language.
					sim.addAliases("summary", "name", "Kurzfassung");
					sim.addAliases("User Name", "Account", "Benutzername");
					return sim;
				}
				
				@Override
				public Double getScore(
						ColumnMatch col, 
						Field field) {
					String columnLabel = columns.get(col.index);
					List<Field> possibleFields = getPossibleFields(col.index);
					if (!possibleFields.contains(field)) {
						// field can not be mapped to this column
						if (logger.isDebugEnabled()) {
							logger.debug("Field: " + field + " can not be mapped to column:" + col.index + " (" + columnLabel + ")");
						}
						return null;
					}
					
					@SuppressWarnings("unchecked")
					ISimilarity simForField = getSimilarityForField(field);
					Double score = simForField.getScore(columnLabel, field.getDescription());
					if (logger.isDebugEnabled()) {
						logger.debug("Score:" + columnLabel + "->" + field.getDescription() + ":" + score);
					}
					return score;
				}
			};
			AutoAssign<ColumnMatch, Field> newAutoAssign = new AutoAssign<>();
			Map<ColumnMatch, List<Field>> match = newAutoAssign.findClosestMatch(cols, allFields, similarity);
			Map<Integer, List<Field>> transformed = new LinkedHashMap<Integer, List<Field>>();
			for(Map.Entry<ColumnMatch, List<Field>> e: match.entrySet()) {
				 transformed.put(e.getKey().index, e.getValue());
			}
			return transformed;
		}
	};

	protected void autoAssignFields(SimpleMessageResolver messageResolver) {
		if (!autoAssignFields) {
			return;
		}
		List<String> columns = getPreviewColumnNames(getDataList(), false);
		Map<Integer, List<Field>> closestField = new AutoMatchingAdapter().findMatching(columns);
		for (Map.Entry<Integer, List<Field>> e: closestField.entrySet()) {
			assignColumnToFields(e.getKey(), e.getValue());
		}
	}

	private void assignColumnToFields(int column, Collection<Field> fields) {
		if (fields == null || CollectionUtils.isEmpty(fields)) {
			return;
		}
		// Only the best-ranked field is assigned; any further candidates are ignored.
		assignColumnToField(column, fields.iterator().next());
	}
	
	/** This method allows to assign a field to a column. */
	public void assignColumnToField(int column, Field field) {
		if (field == null) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Assigning column/label #" + column + " to <" + field + ">");
		}
		// Mappings accumulate, so assigning twice adds a duplicate ID.
		// forceSingleMappingIfNecessary later trims each column to its first entry when
		// multi-mapping is off.
		List<String> mapping = columnToFieldMapping.get(column);
		if (mapping == null) {
			mapping = new ArrayList<>();
			columnToFieldMapping.put(column, mapping);
		}
		mapping.add(field.getId()); 
	}

	/** Fill the fields for preview-purpose (and for some other
	 * hints.*/
	private List<String> getPreviewAssigner(List<? extends List<?>> data) {
		List<String> previewAssigner = getPreviewColumnNames(data, true);
		setPreviewFields(previewAssigner);
		return previewAssigner;
	}

	/** Create names out of the column contents. 
	 * 
	 * @param data The table data.
	 * @param addColumnIdx Add column-index to the label, just for better
	 * human-readability.
	 */
	private List<String> getPreviewColumnNames(List<? extends List<?>> data, boolean addColumnIdx) {
		List<String> previewAssigner = new ArrayList<>();
		if (data != null) {
			for (List<?> row: data) {
				int column = 0;
				for (Object field: row) {
					Object value = field;
					if (getConverter() != null) {
						value = getConverter().convert(field, false);
					}
					
					// Assign values and fields, if not already exists a value
					// for this column (from a previous row)
					if (previewAssigner.size() <= column || StringUtils.isEmpty(previewAssigner.get(column))) {
						String cellDataString = value == null ? "" : value.toString();
						cellDataString = StringUtils.abbreviate(cellDataString, PREVIEW_DATA_MAXLENGH);
						if (addColumnIdx) {
							cellDataString += " [" + (column + 1) + "]";
						}
						if (previewAssigner.size() <= column) {
							previewAssigner.add(cellDataString);
						} else {
							previewAssigner.set(column, cellDataString);
						}
					}

					column++;
				}
			}
		}
		return previewAssigner;
	}
	
	public String getCharsetName() {
		return this.charsetName;
	}

	public void setCharsetName(String string) {
		// Throws on null because of the trim.
		this.charsetName = string.trim();
	}
	
	/**
	 * @param overwrite the overwrite to set
	 */
	public void setOverwrite(Boolean overwrite) {
		this.overwrite = overwrite;
	}

	public Boolean getOverwrite() {
		return overwrite;
	}
	
	@SuppressWarnings("unchecked")
	public List<PropertyValue> getAvailableCharsetNames() {
		List<PropertyValue> opts = new ArrayList<PropertyValue>();
		
		for (Entry<String, String> cs: UploadFileForm.CHARSET_NAMES.entrySet()) {
			opts.add(new PropertyValue(cs.getKey(), cs.getValue()));
		}
		
		return opts;
	}
	
	public List<Field> getFieldList() {
		return fieldList;
	}
	
	private SimpleMessageResolver getSimpleMessageResolver() {
		if (simpleMessageResolver != null) {
			return simpleMessageResolver;
		}
		return new SimpleMessageResolver(messageSource);
	}
	
	protected void setSimpleMessageResolver(SimpleMessageResolver resolver) {
		this.simpleMessageResolver = resolver;
	}
	
	// Allows to turn-of/on strict data-type mapping
	private boolean strictDataTypeMapping = true;

	public boolean isStrictDataTypeMapping() {
		return strictDataTypeMapping;
	}

	/** Set if only the fields of the data-type should be allowed
	 * to map. E.g. only numerical fields for numerical columns.
	 * 
	 * @param strictDataTypeMapping
	 */
	public void setStrictDataTypeMapping(boolean strictDataTypeMapping) {
		this.strictDataTypeMapping = strictDataTypeMapping;
	}

	/** How many columns has the data? */
	public int getNumColumns() {
		int cols = 0;
		for (List<?> row: getDataList()) {
			if (row != null) {
				cols = Math.max(cols, row.size());
			}
		}
		return cols;
	}

	public boolean isFilteredByDataTypeMapping() {
		return columnPossibleMappings != null && getColumnPossibleMappings().filteredByDataTypeMapping;
	}
	/** Mapping from column to the possible fields to map.
	 * Are filtered by datatypes. */
	class ColumnPossibleMappings extends LinkedHashMap<Integer, List<ImportForm<Field, Entity>.FieldAndLabels>> 
		implements Serializable {
		private String cacheKey;
		boolean filteredByDataTypeMapping = false;

		/** Init the mapping. If the {@link ImportForm#strictDataTypeMapping} is true,
		 * then only those fields are returned for mapping whose datatype matches the
		 * datatype of the column (Text-field can be mapped only to String columns, Date
		 * field to date columns and INT-field only to int columns).
		 * 
		 * If the {@link ImportForm#strictDataTypeMapping} is false, then there is no
		 * check on datatype and all fields are allowed to map.
		 */
		public ColumnPossibleMappings() {
			cacheKey = computeCacheKey();
			List<FieldAndLabels> allFields = getFieldsTranslatedSorted();
			// Respect startImportAtRow by creating datatype out of the data that starts
			// from startImportAtRow
			List<? extends List<?>> data = getDataFromStartRow();
			// Builds one entry per column, up to the widest row, so columns that only some rows
			// have are still mappable.
			for(int col = 0, cols = getNumColumns(); col < cols; ++col) {
				List<FieldAndLabels> possibleMappings = allFields;
				if (strictDataTypeMapping) {
					DataType columnDataType = getDataType(data, col);
					List<FieldAndLabels> filtered = filterFieldsForType(possibleMappings, columnDataType);
					// Records that strict typing actually removed a candidate for at least one
					// column; this flag backs isFilteredByDataTypeMapping().
					if (filtered.size() < possibleMappings.size()) {
						filteredByDataTypeMapping = true;
					}
					possibleMappings = filtered;
				}
				put(col, possibleMappings);
			}
		}
		
		public boolean isCachedValid() {
			String cacheKeyNow = computeCacheKey();
			return cacheKeyNow.equals(cacheKey);
		}
		
		/**
		 * The key combines the type-mapping switch, the start row and the data hash, so changing
		 * any of them makes the cached mappings stale. Note that this hashes the whole data list,
		 * which walks every cell.
		 */
		private String computeCacheKey() {
			return strictDataTypeMapping + "-" + startImportAtRow + "-" + getDataList().hashCode();
		}
		
		private List<FieldAndLabels> filterFieldsForType(List<FieldAndLabels> possibleMappings, DataType columnDataType) {
			// A column of unknown or mixed type keeps every field mappable.
			if (columnDataType == null || columnDataType == DataType.Other) {
				return possibleMappings;
			}
			List<FieldAndLabels> filtered = new ArrayList<>(possibleMappings.size());
			for (FieldAndLabels mapping: possibleMappings) {
				DataType fieldType = mapping.getRight().getDataType();
				if (fieldType == columnDataType) {
					filtered.add(mapping);
				}
			}
			// When no field matches the column's type, all fields stay allowed rather than leaving
			// the column unmappable.
			if (filtered.isEmpty()) {
				// If there were no mappings, then allow any field
				return possibleMappings;
			}
			return filtered;
		}

		/** Find the data type of the passed column. */
		private DataType getDataType(List<? extends List<?>> data, int col) {
			DataType columnType = null;
			if (data != null) {
				for (List<?> row: data) {
					Object o = null;
					try {
						if (row != null && col < row.size()) {
							o = row.get(col);
						}
					} catch (Throwable ignored) {
						if (logger.isTraceEnabled()) {
							logger.trace("Ignored", ignored);
						}
					}
					// A cell that is missing or unreadable is typed from null, so short rows take
					// part in the type decision like any other cell.
					DataType dt = DataType.getDataType(o);
					// One cell of type Other, or two cells of different types, makes the whole
					// column Other and stops the scan early.
					if (dt == DataType.Other) {
						// quick-exit, if meets 
						return DataType.Other;
					}
					if (columnType == null) {
						columnType = dt;
					} else if (dt != columnType) {
						// We found mixed datatypes in the column
						return DataType.Other;
					}
					
				}
			}
			// With no rows to inspect, the column counts as Other, which means no filtering.
			if (columnType == null) {
				columnType = DataType.Other;
			}
			return columnType;
		}
		
	}

	private ColumnPossibleMappings columnPossibleMappings = null;
	
	@Autowired
	private transient TimeZoneOptions timeZoneOptionsProvider;
	/**
	 * Returns the mapping of the columns to the possible fields. The name
	 * is not accurate, as this is also the list of the <i>allowed</i> 
	 * mappings.
	 */
	public ColumnPossibleMappings getColumnPossibleMappings() {
		// Cache the mappings, as they are reloaded each time
		if (columnPossibleMappings != null && !columnPossibleMappings.isCachedValid()) {
			// Re-fetch
			columnPossibleMappings = null;
		}
		// The mappings are rebuilt lazily on the first access after they were invalidated, either
		// by setDataList or by a changed cache key.
		if (columnPossibleMappings == null) {
			columnPossibleMappings = new ColumnPossibleMappings();
		}
		return columnPossibleMappings;
	}

	@SuppressWarnings("unchecked")
	public List<? extends ImportField> convertFieldAndLabelsToFields(
			Collection<FieldAndLabels> fieldAndLabels) {
		List<Field> result = new ArrayList<>(fieldAndLabels.size());
		for (FieldAndLabels f: fieldAndLabels) {
			result.add(f.getField());
		}
		return result;
	}
	

	/** Display the field in the GUI. <code>getLeft</code> gives
	 * back the human-readable field name which is displayed in the GUI, 
	 * <code>getRight</code> gives back the real field which is
	 * used to set the id and the name of the option-list 
	 *
	 */
	public class FieldAndLabels implements Comparable<FieldAndLabels>, Serializable {
		private String translatedLabel;
		private Field field;

		/**
		 * @deprecated the name is not accurate, use {@link FieldAndLabels#getTranslatedLabel()} instead 
		 */
		@Deprecated
		public String getLeft() {
			return getTranslatedLabel();
		}
		/**
		 * @deprecated the name is not accurate, use {@link FieldAndLabels#getField()} instead 
		 */
		@Deprecated
		public Field getRight() {
			return getField();
		}
		public Field getField() {
			return this.field;
		}

		public FieldAndLabels(Field field, String translatedLabel) {
			this.translatedLabel = translatedLabel;
			this.field = field;
		}

		public String getTranslatedLabel() {
			return translatedLabel;
		}

		public String getOriginalLabel() {
			return getField().getDescription();
		}
		
		public Set<String> getLabels() {
			return new LinkedHashSet<String>(Arrays.asList(translatedLabel, getOriginalLabel()));
		}

		/** We include the field description for better readability.
		 */
		@Override
		public String toString() {
			// With no translation found, the label equals the description and is shown only once.
			if (translatedLabel.equals(getOriginalLabel())) {
				return translatedLabel;
			}
			return translatedLabel + " (" + getOriginalLabel() + ")";
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and ordering use only the translated label, so two fields sharing a label
			// count as equal. A cast failure, for instance with a non-FieldAndLabels argument,
			// just yields false.
			try {
				FieldAndLabels other = (FieldAndLabels)obj;
				return Objects.equals(translatedLabel, other.translatedLabel);
			} catch (Throwable e) {
				logger.warn(e);
			}
			return false;
		}
		@Override
		public int hashCode() {
			return Objects.hashCode(translatedLabel);
		}
		@Override
		public int compareTo(FieldAndLabels other) {
			return getTranslatedLabel().compareTo(other.getTranslatedLabel());
		}
	}

	public List<FieldAndLabels> getFieldsTranslatedSorted() {
		return getFieldsTranslatedSorted(getSimpleMessageResolver());
	}

	public List<FieldAndLabels> getMappedFieldsTranslated() {
		List<FieldAndLabels> translated = getFieldsTranslatedSorted();
		Set<String> mapped = getFieldsMapped();
		List<FieldAndLabels> result = new ArrayList<>();
		for (FieldAndLabels pair: translated) {
			Field field = pair.getField();
			if (mapped.contains(field.getId())) {
				result.add(pair);
			}
		}
		return result;
	}

	private FieldAndLabels getFieldLabels(Field field,
			SimpleMessageResolver messageResolver) {
		
		String fieldLabel = field.getDescription();
		if (messageResolver != null) {
			String fieldLabelKey = field.getMessageCode();
			// Fallback to the original description
			fieldLabel = messageResolver.getMessage(fieldLabelKey, null, field.getDescription());
		}
		
		return new FieldAndLabels(field, fieldLabel);
	}
	
	/**
	 * Returns the field labels for the given field, translated to the current user's locale. 
	 * @param field the field to translate.
	 * @return the {@link FieldAndLabels} entry.
	 */
	public FieldAndLabels getFieldLabels(Field field) {
		return getFieldLabels(field, getSimpleMessageResolver());
	}

	private List<FieldAndLabels> getFieldsTranslatedSorted(
			SimpleMessageResolver messageResolver) {
		List<FieldAndLabels> result = new ArrayList<>();
		for (Field field : getFieldList()) {
			// The resolver passed in is unused; the labels always come from
			// getSimpleMessageResolver().
			FieldAndLabels labels = getFieldLabels(field);
			result.add(labels);
		}
		Collections.sort(result);
		return result;
	}
	
	public Field findFieldById(String fieldId) {
		if (fieldId == null || fieldList == null) {
			return null;
		}
		for (Field field : fieldList) {
			if (fieldId.equals(field.getId())) {
				return field;
			}
		}
		// not found
		return null;
	}
	
	/**
	 * @return a mapping from the field ID to the column index, to which the field is mapped to. Never null.
	 */
	public Map<String, Integer> getImportFieldMap() {
		// A field mapped to several columns ends up with the last one in ascending column order,
		// because the source map is sorted.
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (Entry<Integer, List<String>> entry : columnToFieldMapping.entrySet()) {
			for (String id : entry.getValue()) {
				result.put(id, entry.getKey());
			}
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * @return a set of field IDs mapped to some of the columns.
	 */
	public Set<String> getFieldsMapped() {
		return getImportFieldMap().keySet();
	}

	/**
	 * @return the column index, to which a field is mapped to, or null.
	 */
	public Integer getColumnMapped(ImportField field) {
		return getColumnMapped(field.getId());
	}

	/**
	 * @return the column index, to which a specified field is mapped to, of null if the field is not mapped to any of the columns.
	 */
	public Integer getColumnMapped(String fieldId) {
		if (fieldId == null) {
			// fields as null-es belong to None, which is not a column
			return null;
		}
		
		Map<String, Integer> importFieldMap = getImportFieldMap();
		return importFieldMap.get(fieldId);
	}
	/**
	 * Returns the mapping from the columns to the field-IDs.
	 * The same column can be mapped to multiple fields.
	 * 
	 * @return the mapping with column-indexes as keys and field IDs as values
	 */
	public Map<Integer, List<String>> getColumnToFieldMapping() {
		return columnToFieldMapping;
	}

	public void clearMapping() {
		columnToFieldMapping.clear();
	}

	/** 
	 * Return the columns-to-field mapping to map between the
	 * columns and the real {@link ImportField}-objects.
	 */
	public List<Mapping<Field>> getColumnToImportFieldsMappings() {
		List<Mapping<Field>> result = new ArrayList<>();
		
		for (Entry<Integer, List<String>> entry : getColumnToFieldMapping().entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			Integer column = entry.getKey();
			for (String fieldId: entry.getValue()) {
				Field field = findFieldById(fieldId);
				if (field != null) {
					result.add(new Mapping<Field>(column, field));
				}
			}
		}
		return result;
	}
	
	public String getFormDescription() {
		return formDescription;
	}
	
	/**
	 * @return a list of possible date formats for in the select box.
	 */
	@SuppressWarnings("unchecked")
	public List<PropertyValue> getAvailableDateFormats() {
		return availableDateFormats;
	}

	@SuppressWarnings("unchecked")
	public Collection<PropertyValue> getTimeZoneOptions() {
		// Needs the injected provider; a form that was not autowired fails here.
		Collection<PropertyValue> opts = timeZoneOptionsProvider.getValues(locale);
		return opts;
	}
	
	static final List<String> ADDITIONAL_DATE_FORMATS = 
		Arrays.asList("y-MM-dd", "y.MM.dd", "dd/MM/y", "dd.MM.y", "dd-MMM-y", "MM/dd/y", "y/MM/dd");
	public void initAvailableDateFormats(Locale lLocale, List<String> moreDateFormats) {
		locale = lLocale;
		List<String> dateFormats = new ArrayList<String>();
		if (moreDateFormats != null) {
			dateFormats.addAll(moreDateFormats);
		}
		dateFormats.addAll(ADDITIONAL_DATE_FORMATS);
		setAvailableDateFormats(CreateUpdateUserController.getAvailableDateFormats(lLocale, dateFormats.toArray(new String[0])));
	}
	public void setAvailableDateFormats(List<PropertyValue> availableDateFormats) {
		this.availableDateFormats = availableDateFormats;
	}

	public final String getDefaultDescriptionFormat() {
		return defaultDescriptionFormat;
	}

	public final void setDefaultDescriptionFormat(String defaultDescriptionFormat) {
		this.defaultDescriptionFormat = defaultDescriptionFormat;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toStringExclude(this, Arrays.asList("dataList", "conversionResults"));
	}

	public void doBind(HttpServletRequest request, DataBinder binder) {
		
	}
	
	/**
	 * If there is at least one column mapped to a field, which has {@link ImportField#isGroupData()} flag turned ON,
	 * then the data will be grouped for the columns, which is mapped for such fields.
	 * This means that the rows which have the same values for those columns belong to the same group.
	 * <br>
	 * <br>If there are groups, the data-list (dataList) is replaced with a {@link TableColumnGrouper}-instance.
	 */
	public void groupDataOfTableColumns() {
		if (CollectionUtils.isEmpty(dataList)) {
			return;
		}
		
		// Regrouping always starts from the ungrouped rows, so groupings are never nested.
		if (dataList instanceof TableColumnGrouper) {
			logger.info("Data is already grouped, regrouping it");
			TableColumnGrouper grouped = (TableColumnGrouper) dataList;
			dataList = grouped.getDataToGroup();
		}
		boolean groupConsecutiveRowsOnly = false;
		
		// With ID fields mapped, only adjacent rows may merge, presumably so that separate items
		// that share group values are not collapsed.
		if (!getIdFieldsMapped().isEmpty()) {
			logger.info("Because ID fields are mapped must merge/group only consecutive rows. ID fields:" + getIdFieldsMapped().keySet());
			groupConsecutiveRowsOnly = true;
		}
		
		List<Integer> groupColumns = new ArrayList<>();
		List<Integer> compareColumns = new ArrayList<>();
		// Fields in the columns ordered by the column-index
		for (Mapping<Field> mapping: getColumnToImportFieldsMappings()) {
			Integer column = mapping.getColumn();
			Field field = mapping.getField();
			if (field.isGroupData()) {
				groupColumns.add(column);
			}
			compareColumns.add(column);
		}
		if (groupColumns.isEmpty()) {
			logger.info("No columns to group-by, skipping grouping");
			return;
		}
		
		// Group the rows having the same values in the group columns
		TableColumnGrouper grouped = new TableColumnGrouper<>(
				(List<List<Object>>) dataList, groupColumns, compareColumns);
		grouped.setGroupConsecutiveRowsOnly(groupConsecutiveRowsOnly);
		// The grouper replaces the data only when it actually forms groups; otherwise the plain
		// rows stay in place.
		if (!grouped.isEmpty() && grouped.hasGroups()) {
			// There are valid groups in the grouped data
			dataList = grouped;
		} else {
			logger.info("No rows to group found, skipping grouping");
		}
	}

	/** Ext data for conversions (besides column and the field. */
	public void initConversions() {
		// Existing conversions are reused so the user's converter choice survives a rebuild.
		// Conversions for mappings that no longer exist are dropped.
		List<Conversion> newConversions = new ArrayList<>();
		for (Mapping<Field> mapping: getColumnToImportFieldsMappings()) {
			Integer column = mapping.getColumn();
			Field field = mapping.getField();
			if (!field.getAvailableImportValueConverters().isEmpty()) {
				// This conversion-entry is supported for this field
				Conversion conv = findConversion(column, field);
				if (conv == null) {
					conv = new Conversion(column, field);
				}
				newConversions.add(conv);
			}
		}
		this.conversions = newConversions;
	}
	
	private Conversion findConversion(Integer column, Field field) {
		if (column == null || field == null) {
			return null;
		}
		
		for (Conversion conversion : conversions) {
			if (conversion.getColumn().equals(column) && conversion.getField().equals(field)) {
				return conversion;
			}
		}
		return null;
	}

	public List<Conversion> getConversions() {
		return conversions;
	}

	public void setConversions(List<Conversion> conversions) {
		this.conversions = conversions;
	}
	
	private boolean showAdvancedConversions = false;

	public boolean isShowAdvancedConversions() {
		return showAdvancedConversions;
	}

	public void setShowAdvancedConversions(boolean showAdvancedConversions) {
		this.showAdvancedConversions = showAdvancedConversions;
	}
	
	/**
	 * Converts the 1-based start row to a 0-based list index, so with the default of 2 the
	 * returned view skips only the first (header) row, e.g. 10 rows give rows 1..9. When the data
	 * has no more rows than that index, an empty list is returned instead of a view.
	 */
	public List<? extends List<?>> getDataFromStartRow() {
		int startAtRow = getStartImportAtRow() - 1;
		List<? extends List<?>> data = getDataList();
		if (data != null && data.size() > startAtRow) {
			data = data.subList(startAtRow, data.size()); 
			return data; 
		}
		return Collections.emptyList();
	}
	
	private Table<Integer, Mapping, ConversionResult<Field>> conversionResults
		= HashBasedTable.create();
	
	public void processImportData(final AbstractImportDataProcessor<Field, Entity> dataProcessor, HttpServletRequest request) {
		dataProcessor.processData(this);
		conversionResults = dataProcessor.getConversionResults();
		dataProcessor.showRowsWithErrorCanNotBeImported(this, request);
	}
	public Table<Integer, Mapping, ConversionResult<Field>> getConversionResults() {
		return conversionResults;
	}
	/**
	 * Returns the conversions identified by using the {@link #processImportData(AbstractImportDataProcessor, HttpServletRequest)} method.
	 * @return a map with row-indexes as keys and column/field-mappings with their conversion results as values
	 */
	public Map<Integer, Map<Mapping, ConversionResult<Field>>> getConversionResultsAsMap() {
		return conversionResults.rowMap();
	}
	
	/** List of the rows which have to be processed. */
	private List<Integer> rowsSelectedForImport = null;

	public List<Integer> getRowsSelectedForImport() {
		selectRowsIfNotYetSelected();
		return rowsSelectedForImport;
	}

	public void setRowsSelectedForImport(List<Integer> rowsSelectedForImport) {
		// A null selection is stored as empty, so selectRowsIfNotYetSelected will not recompute
		// it.
		if (rowsSelectedForImport == null) {
			rowsSelectedForImport = Collections.emptyList();
		}
		this.rowsSelectedForImport = rowsSelectedForImport;
	}
	
	/** Meta data of the rows, keyed by the row index. */
	Map<Integer, RowMeta<Entity>> rowMetaData = new LinkedHashMap<Integer, RowMeta<Entity>>();
	
	public Map<Integer, RowMeta<Entity>> getRowMetaData() {
		return rowMetaData;
	}
	public void setRowMetaData(Map<Integer, RowMeta<Entity>> rowMetaData) {
		this.rowMetaData = rowMetaData;
	}
	public RowMeta<Entity> getOrCreateRowMeta(int rowIdx) {
		Integer idx = rowIdx;
		RowMeta<Entity> rowMeta = getRowMetaData().get(idx);
		if (rowMeta == null) {
			rowMeta = new RowMeta<Entity>();
			getRowMetaData().put(idx, rowMeta);
		}
		return rowMeta;
	}
	
	/** Map the save errors to the rows. */
	public static class SaveError implements Serializable {
		private Throwable error;
		public Throwable getError() {
			return error;
		}
		public void setError(Throwable error) {
			this.error = error;
		}
		public String getErrorMessage() {
			if (this.error == null) {
				return null;
			}
			return this.error.getMessage();
		}
	}
	private Map<Integer, SaveError> saveErrors = new LinkedHashMap<>();
	public SaveError getOrCreateSaveError(int rowIdx) {
		Integer idx = rowIdx;
		SaveError err = saveErrors.get(idx);
		if (err == null) {
			err = new SaveError();
			saveErrors.put(idx, err);
		}
		return err;
	}
	public Map<Integer, SaveError> getSaveErrors() {
		return saveErrors;
	}
	public void setSaveErrors(Map<Integer, SaveError> saveErrors) {
		this.saveErrors = saveErrors;
	}

	public void selectRowsIfNotYetSelected() {
		if (rowsSelectedForImport == null) {
			selectRowsForImport(true, false);
		}
	}
	
	private void selectRowsForImport(boolean selectChanged, boolean selectErrors) {
		Set<Integer> rows = conversionResults.rowKeySet();
		rowsSelectedForImport = new ArrayList<>(rows.size());
		
		Predicate<ConversionResult<Field>> hasChange = new Predicate<ConversionResult<Field>>() {
			@Override
			public boolean apply(ConversionResult<Field> input) {
				return input.isDataChanged();				
			}
		};

		Predicate<ConversionResult<Field>> hasError = new Predicate<ConversionResult<Field>>() {
			@Override
			public boolean apply(ConversionResult<Field> input) {
				return input.hasConversionError();				
			}
		};
		
		for (Integer row: rows) {
			// A row is selected only if it has a change, and rows with conversion errors are
			// excluded unless selectErrors is set. A row whose previous save failed is never
			// selected.
			boolean select = selectErrors || !contains(row, hasError);
			// Only select rows that were changed
			select = select && (selectChanged && contains(row, hasChange));
			if (select) {
				// If it failed with error, then ignore this row
				RowMeta<Entity> rowMeta = getRowMetaData().get(row);
				if (rowMeta != null && !StringUtils.isBlank(rowMeta.getFailedWithError())) {
					// Previous save was not OK
					select = false;
				}
			}
			if (select) {
				rowsSelectedForImport.add(row);
			}
		}
	}
	
	private boolean contains(Integer row, Predicate<ConversionResult<Field>> filter) {
		if (row == null) {
			return false;
		}
		if (filter == null) {
			return true;
		}
		Map<Mapping, ConversionResult<Field>> convs = getConversionResultsAsMap().get(row);
		// A row with no conversion results matches no predicate, so it is never selected.
		if (convs == null || convs.isEmpty() || convs.values().isEmpty()) {
			return false;
		}
		for (ConversionResult<Field> conversion : convs.values()) {
			if (filter.apply(conversion)) {
				return true;
			}
		}
		return false;
	}

	public boolean isRowSelectedForImport(int rowIdx) {
		return getRowsSelectedForImport().contains(rowIdx);
	}

	/**
	 * @return the doNotModifyValue
	 */
	public String getDoNotModifyValue() {
		return doNotModifyValue;
	}

	/**
	 * @param doNotModifyValue the doNotModifyValue to set
	 */
	public void setDoNotModifyValue(String doNotModifyValue) {
		this.doNotModifyValue = doNotModifyValue;
	}

	/** Removes columns-mappings with multiple fields, if multiple-field
	 * mappings are not allowed.
	 */
	public void forceSingleMappingIfNecessary() {
		if (isAllowMultiMapping()) {
			// We are allowed to have multiple mapping to one column.
			return;
		}
		for (Entry<Integer, List<String>> e: this.columnToFieldMapping.entrySet()) {
			List<String> value = e.getValue();
			while (value != null && value.size() > 1) {
				// Removal runs from the end, which keeps the first field assigned to each column.
				String removed = value.remove(value.size() - 1);
				if (logger.isDebugEnabled()) {
					logger.debug("Removed multiple-mapping from column " + e.getKey() + ":" + removed);
				}
			}
		}
	}
	
	/**
	 * @return the idFields
	 */
	@SuppressWarnings("unchecked")
	public List<String> getIdFields() {
		if (idFields == null) {
			idFields = new ArrayList<String>(0);
		}
		
		return idFields;
	}

	/**
	 * @param idFields the idFields to set
	 */
	public void setIdFields(List<String> idFields) {
		this.idFields = idFields;
	}

	@SuppressWarnings("unchecked")
	public Map<Field, Integer> getIdFieldsMapped() {
		Map<Field, Integer> fields = new LinkedHashMap<Field, Integer>();
		if (getIdFields() != null) {
			for (String idField: getIdFields()) {
				Integer column = getColumnMapped(idField);
				if (column != null) {
					Field field = findFieldById(idField);
					if (field != null) {
						fields.put(field, column);
					}
				}
			}
		}
		return fields;
	}
	/** @return a list of ID field names for logging-like purposes. */ 
	public List<String> getIdFieldNames() {
		List<String> names = new ArrayList<>();
		for(Field field: getIdFieldsMapped().keySet()) {
			names.add(field.getDescription());
		}
		return names;
	}

	@Override
	public void close() throws IOException {
		// Only data lists that hold resources, for example grouped or streamed data, get closed
		// here.
		if(dataList instanceof Closeable) {
			((Closeable)dataList).close();
		}
	}

	public List<String> isAllRequiredFieldMapped() {
		return Collections.emptyList();
	}
	
	private boolean loadHiddenCols = false;
	public boolean isLoadHiddenCols() {
		return loadHiddenCols;
	}

	public void setLoadHiddenCols(boolean loadHiddenCols) {
		this.loadHiddenCols = loadHiddenCols;
	}

}
