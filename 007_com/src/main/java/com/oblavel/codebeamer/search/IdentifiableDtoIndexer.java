/*
 * Reads entities page by page from an IndexedDao and writes them into a Lucene index through an
 * IndexWriter, one commit per page. index() drives the run: for each page it removes the entities'
 * current documents, skips deleted ones, builds a document per entity with createDocument and adds
 * its labels as extra "text" fields. createDocument adds id, TYPE, project and branch fields, then
 * one field per property mapping that the subclass returns from getDtoPropertiesToFields;
 * iterateProperties turns each property value into fields. Incremental runs keep a per-DAO
 * last-run timestamp in a properties file, and two static maps tie DTO classes to their id field
 * name and TYPE value.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.config.ApplicationConfigFolderHandler;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.search.BaselineDto;
import com.oblavel.codebeamer.manager.search.ReportDto;
import com.oblavel.codebeamer.persistence.dao.IndexedDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.search.analysis.FieldTypeBuilder;
import com.oblavel.codebeamer.search.shared.BranchMarkerTrackerItemDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.NullValueInNestedPathException;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Subclasses supply the property-to-field mappings and the deleted test for their DTO type T,
 * which must match what the DAO returns from findNotIndexed.
 */
public abstract class IdentifiableDtoIndexer<T extends IdentifiableDto> {

	private static final Logger logger = Logger.getLogger(IdentifiableDtoIndexer.class);

	protected final static String STORE = Boolean.TRUE.toString();

	/**
	 * Name of the field that holds the entity kind. Several classes share a kind: CalendarDto and
	 * CalendarEntryDto index as "document" like ArtifactDto, and CbQLDto and ReportDto both index
	 * as "report".
	 */
	public static final String TYPE = "TYPE";

	private static final String TRACKER_ITEM = "tracker_item";

	private static final String ARTIFACT = "document";

	private static final String BASELINE = "baseline";

	private static final String TRACKER = "tracker";

	private static final String WIKIPAGE = "wikipage";

	private static final String PROJECT = "project";

	private static final String USER = "user";

	private static final String COMMIT = "commit";

	private static final String LABEL = "label";

	private static final String REPOSITORY = "repository";

	private static final String QUERY = "report";

	private static final String BRANCH_ITEM = "branch_item";

	/**
	 * Maps a DTO class to the name of the field that holds its id; typeTerm below maps it to its
	 * TYPE value. Both are looked up by walking up the superclass chain, so a subclass of a mapped
	 * class uses its parent's entries unless it has its own.
	 */
	private static final Map<Class<? extends IdentifiableDto>, String> dtoTerm = new HashMap<Class<? extends IdentifiableDto>, String>();

	private static final Map<Class<? extends IdentifiableDto>, String> typeTerm = new HashMap<Class<? extends IdentifiableDto>, String>();

	static {
		dtoTerm.put(UserDto.class, "user");
		typeTerm.put(UserDto.class, USER);

		dtoTerm.put(TrackerDto.class, "tracker_id");
		dtoTerm.put(BaselineDto.class, "baseline");
		typeTerm.put(TrackerDto.class, TRACKER);
		typeTerm.put(BaselineDto.class, BASELINE);

		dtoTerm.put(TrackerItemDto.class, "issue_id");
		typeTerm.put(TrackerItemDto.class, TRACKER_ITEM);

		dtoTerm.put(ArtifactDto.class, "artifact_id");
		dtoTerm.put(WikiPageDto.class, "wiki_id");
		typeTerm.put(ArtifactDto.class, ARTIFACT);
		typeTerm.put(WikiPageDto.class, WIKIPAGE);

		dtoTerm.put(CalendarDto.class, "artifact_id");
		dtoTerm.put(CalendarEntryDto.class, "artifact_id");
		typeTerm.put(CalendarDto.class, ARTIFACT);
		typeTerm.put(CalendarEntryDto.class, ARTIFACT);

		dtoTerm.put(ProjectDto.class, "project_id");
		typeTerm.put(ProjectDto.class, PROJECT);

		dtoTerm.put(ScmChangeSetDto.class, "commit");
		typeTerm.put(ScmChangeSetDto.class, COMMIT);

		dtoTerm.put(LabelDto.class, "label");
		typeTerm.put(LabelDto.class, LABEL);

		dtoTerm.put(ScmRepositoryDto.class, "repository_id");
		typeTerm.put(ScmRepositoryDto.class, REPOSITORY);

		dtoTerm.put(CbQLDto.class, "report");
		typeTerm.put(CbQLDto.class, QUERY);

		dtoTerm.put(ReportDto.class, "report");
		typeTerm.put(ReportDto.class, QUERY);

		typeTerm.put(BranchMarkerTrackerItemDto.class, BRANCH_ITEM);
		dtoTerm.put(BranchMarkerTrackerItemDto.class, "branch_item");
	}

	/**
	 * Called once per document in createDocument; each entry names a bean property path, the
	 * target field, its FieldType, its boost and whether it is sortable.
	 */
	abstract List<PropertyFieldAssignment> getDtoPropertiesToFields();

	/**
	 * Day precision only, as eight digits in year-month-day order, so two times on the same day
	 * give the same term. A null date returns null, and createField later turns that into an empty
	 * string.
	 */
	public static String dateToString(Date date) {
		if (date != null) {
			return dateFormat.format(date);
		} 
		
		return null;
		
	}

	/**
	 * The first class in the chain with a typeTerm entry wins. Null is returned when no ancestor
	 * is mapped.
	 */
	public static Term getTermByClass(Class<? extends IdentifiableDto> clazz) {
		for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
			String field = typeTerm.get(type);
			if (field != null) {
				return new Term(TYPE, field);
			}
		}
		return null;
	}

	public static String getIdFieldByClass(Class<? extends IdentifiableDto> clazz) {
		for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
			String field = dtoTerm.get(type);
			if (field != null) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The field name comes from dtoTerm and the text is the id's toString, so a TrackerItemDto
	 * with id 42 gives Term("issue_id", "42"). A null dto, a null id or an unmapped class returns
	 * null.
	 */
	public static Term getTermByIdentifiableDto(IdentifiableDto dto) {
		if ((dto != null) && (dto.getId() != null)) {
			for (Class<?> clazz = dto.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
				String field = dtoTerm.get(clazz);
				if (field != null)
					return new Term(field, dto.getId().toString());
			}
		}

		return null;
	}

	/**
	 * Dtos without a term are skipped. The result is null, not an empty array, when the input is
	 * empty or no dto yields a term.
	 */
	protected Term[] getTermByIdentifiableDtos(Collection<? extends IdentifiableDto> dtos) {
		if ((dtos != null) && (dtos.size() > 0)) {
			List<Term> terms = new ArrayList<Term>(dtos.size());

			for (IdentifiableDto dto : dtos) {
				Term term = getTermByIdentifiableDto(dto);
				if (term != null) {
					terms.add(term);
				}
			}

			if (terms.size() > 0) {
				return terms.toArray(new Term[terms.size()]);
			}
		}
		return null;
	}

	/**
	 * Deletes with TYPE must match AND any id term should match. The type clause matters because
	 * other documents also carry these fields: createDocument writes project_id into every
	 * project-aware document, so deleting ProjectDto 5 by project_id alone would also remove every
	 * document of project 5.
	 */
	protected void delete(IndexWriter indexWriter, Collection<? extends IdentifiableDto> items) throws IOException {
		Term[] terms = getTermByIdentifiableDtos(items);
		if ((terms == null) || (terms.length <= 0))
			return;

		// Counts are taken only with debug logging on. The extra commit makes numDocs reflect the
		// deletion; otherwise the deletion is committed together with the batch in index().
		int numDocsBeforeDelete = -1;
		if (logger.isDebugEnabled()) {
			numDocsBeforeDelete = indexWriter.numDocs();
		}
		Iterator<? extends IdentifiableDto> it = items.iterator();
		IdentifiableDto firstDto = it.next();
		// The type clause comes from the first item only, so all ids are matched within that one
		// kind.
		Term byType = getTermByClass(firstDto.getClass());
		BooleanQuery.Builder _deleteQuery = new BooleanQuery.Builder();
		_deleteQuery.add(new TermQuery(byType), BooleanClause.Occur.MUST);
		BooleanQuery.Builder _deleteItemQuery = new BooleanQuery.Builder();

		for (Term trm : terms) {
			_deleteItemQuery.add(new TermQuery(trm), BooleanClause.Occur.SHOULD);
		}
		_deleteQuery.add(_deleteItemQuery.build(), BooleanClause.Occur.MUST);
		BooleanQuery deleteQuery = _deleteQuery.build();
		indexWriter.deleteDocuments(new Query[] { deleteQuery });
		if (logger.isDebugEnabled()) {
			indexWriter.commit();
			int numDocsAfterDelete = indexWriter.numDocs();
			NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.US);
			logger.debug("Deleted " + fmt.format(numDocsBeforeDelete - numDocsAfterDelete) + " ("
					+ numDocsBeforeDelete + "-" + numDocsAfterDelete + ") documents by query <" + deleteQuery + ">");
		}
	}

	/**
	 * The date format is shared by all threads; dateTimeFormat below holds the timestamps in the
	 * indexer properties file.
	 */
	private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd");

	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	public static final String EMAIL_PROPERTY = "email";

	private static final EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();

	/**
	 * Combined with the indexer name into a key such as "last.execution.<DAO simple class name>".
	 */
	public static final String LAST_EXECUTION_PROPERTY = "last.execution";

	/**
	 * Any failure, such as a missing file or an unparsable value, is logged and falls back to the
	 * current time truncated to the minute minus ten minutes. For example, 14:37:52 becomes
	 * 14:27:00.
	 */
	private Date getLastIncrementalIndex(String nameOfIndexer) {
		Date result = null;
		File indexFile = ApplicationConfigFolderHandler.getIndexerFile();
		FileInputStream fis = null;
		Properties prop = new Properties();
		try {
			fis = new FileInputStream(indexFile);
			prop.load(fis);
			String lastExecutionDate = prop.getProperty(LAST_EXECUTION_PROPERTY + "." + nameOfIndexer);
			if (StringUtils.isNotBlank(lastExecutionDate)) {
				result = dateTimeFormat.parse(lastExecutionDate);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(fis);
		}
		if (result == null) {
			Calendar cal = Calendar.getInstance();
			cal = DateUtils.truncate(cal, Calendar.MINUTE);
			cal.add(Calendar.MINUTE, -10);
			result = cal.getTime();
		}
		return result;
	}

	/**
	 * Static, so it is shared by every indexer instance. Only the writer below takes it; the
	 * reader above does not.
	 */
	private final static Object INDEX_WRITER_MUTEX = new Object();

	/**
	 * The whole file is loaded first so that other indexers' keys survive the rewrite. The input
	 * is closed before the FileOutputStream truncates the same file. If loading fails, for example
	 * because the file is missing, the catch is reached and nothing is written.
	 */
	private void setLastIncrementalIndex(Date lastExecutionDate, String nameOfIndexer) {
		synchronized (INDEX_WRITER_MUTEX) {
			File indexFile = ApplicationConfigFolderHandler.getIndexerFile();

			FileOutputStream fos = null;
			FileInputStream fis = null;
			Properties prop = new Properties();
			try {
				fis = new FileInputStream(indexFile);
				prop.load(fis);
				IOUtils.closeQuietly(fis); // do not keep reader open

				fos = new FileOutputStream(indexFile);
				prop.setProperty(LAST_EXECUTION_PROPERTY + "." + nameOfIndexer,
						dateTimeFormat.format(lastExecutionDate));
				prop.store(fos, null);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				IOUtils.closeQuietly(fis);
				IOUtils.closeQuietly(fos);
			}
		}
	}

	public final static Object COMPANY_PROPERTY = "company";

	/**
	 * In an incremental run the new mark (toDate) is saved before any page is processed, so a
	 * failure later in the run still moves the mark forward. The window starts two minutes before
	 * the previous mark: a saved 10:00:00 means a search from 09:58:00 up to now. A full run
	 * leaves fromDate null and first marks everything unindexed on legacy DAOs.
	 */
	protected void index(IndexWriter indexWriter, boolean onlyNotIndexed, IndexedDao dao,
			ServletContext servletContext) throws IOException {
		Date fromDate = null;
		Date toDate = new Date();
		if (onlyNotIndexed) {
			fromDate = getLastIncrementalIndex(dao.getClass().getSimpleName());
			setLastIncrementalIndex(toDate, dao.getClass().getSimpleName());
			Calendar fromCalendar = Calendar.getInstance();
			fromCalendar.setTime(fromDate);
			fromCalendar.add(Calendar.MINUTE, -2); // overlap with the previous run
			fromDate = fromCalendar.getTime();
		} else if (dao instanceof IndexedDao.LegacyIndexedDao) {
			((IndexedDao.LegacyIndexedDao) dao).setAllUnIndexed();
		}

		int partCounter = 0;

		// Pages are requested by the zero-based partCounter until an empty page ends the loop.
		// findDtosToIndex is always called with true here, whichever kind of run this is.
		while (true) {
			List<T> dtos = findDtosToIndex(dao, true, fromDate, toDate, partCounter, null);
			boolean batchDone = false;
			try {
				if (dtos.isEmpty()) {
					break;
				}
				// Existing documents of the page are removed before re-adding, so reindexing does
				// not duplicate them. Entities found to be deleted are removed and not re-added,
				// which is how deletions reach the index.
				delete(indexWriter, dtos);
	
				// The first page of an incremental run is not logged.
				if (partCounter > 0 || !onlyNotIndexed) {
					logger.info("Part: " + partCounter + " items: " + dtos.size());
				}
	
				// Labels are fetched once for the whole page rather than per entity.
				EntityLabelManager.LabelsForDtos<T> labelsForDtos = entityLabelManager.findLabelsOnEntities(dtos);
	
				for (IdentifiableDto dto : dtos) {
					// LabelDto is exempt from the deleted check and is always re-added.
					if (dto instanceof LabelDto == false && isDeleted((T)dto)) {
						//deleted items must not be added
						continue;
					}
					
					// A failure on one entity is logged and skipped so that the rest of the page
					// is still indexed.
					try {
						Document doc = createDocument(dto, servletContext);
						addTagsToDocument(doc, labelsForDtos.getLabelsForEntity(dto));
						indexWriter.addDocument(doc);
					} catch (Throwable th) {
						logger.warn(String.format("Could not index document: %s (%s)", dto, dto.getClass()), th);
					}
				}
				batchDone = true;
			} finally {
				// The commit runs even when the page failed or was empty, because break also
				// passes through finally. Legacy DAOs mark the page indexed only when the loop
				// finished (batchDone).
				indexWriter.commit();
				if (batchDone && dao instanceof IndexedDao.LegacyIndexedDao) {
					((IndexedDao.LegacyIndexedDao)dao).setIndexed(dtos, true);
				}
				dtos.clear(); // free items that won't be used
			}
			++partCounter;

		}
	}
	
	protected abstract boolean isDeleted(T dto);

	/**
	 * Each label's display name becomes an analyzed, unstored "text" field, so a label's name
	 * works as a search term for the entity.
	 */
	private void addTagsToDocument(Document doc, List<LabelDto> labelsForEntity) {
		if (labelsForEntity == null) {
			return;
		}
		for (LabelDto label : labelsForEntity) {
			doc.add(createField("text", label.getDisplayName(),
					new FieldTypeBuilder().store(false).analyzed(true).build(), 1.0f));
		}
	}

	/**
	 * Hook for subclasses to change how pages are fetched; by default it only delegates to the
	 * DAO.
	 */
	protected List<T> findDtosToIndex(IndexedDao dao, boolean onlyNotIndexed, Date fromDate, Date toDate, int page, Criteria criteria) {
		return dao.findNotIndexed(onlyNotIndexed, fromDate, toDate, page, criteria);
	}
	
	/**
	 * The id field is stored and not analyzed so it can be read back and matched exactly, as
	 * delete() does. The TYPE field is indexed only. When the dto has no id term, neither field is
	 * added.
	 */
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		Document doc = new Document();

		Term term = getTermByIdentifiableDto(dto);
		if (term != null) {
			doc.add(createField(term.field(), term.text(),
					new FieldTypeBuilder().store(true).analyzed(false).build(), 1.0f));
			Term byType = getTermByClass(dto.getClass());
			doc.add(createField(byType.field(), byType.text(),
					new FieldTypeBuilder().store(false).analyzed(false).build(), 1.0f));
		}

		if (dto instanceof ProjectAwareDto) {
			ProjectAwareDto projectAwareDto = (ProjectAwareDto) dto;
			if (projectAwareDto.getProject() != null && projectAwareDto.getProject().getId() != null) {
				Term projectTerm = new Term("project_id", projectAwareDto.getProject().getId().toString());
				doc.add(createField(projectTerm.field(), projectTerm.text(),
						new FieldTypeBuilder().store(true).analyzed(false).build(), 1.0f));
			}
		}

		if (dto instanceof BranchMarkerTrackerItemDto) {
			BranchMarkerTrackerItemDto branchMarkerTrackerItemDto = (BranchMarkerTrackerItemDto) dto;
			if (branchMarkerTrackerItemDto.getBranch() != null
					&& branchMarkerTrackerItemDto.getBranch().getId() != null) {
				Term branchTerm = new Term("branch_id", branchMarkerTrackerItemDto.getBranch().getId().toString());
				doc.add(createField(branchTerm.field(), branchTerm.text(),
						new FieldTypeBuilder().store(true).analyzed(false).build(), 1.0f));
			}
		}

		// Property paths are read through a BeanWrapper. A null step inside a nested path skips
		// only that property; any other failure aborts the whole document, and index() catches it
		// for that entity.
		BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(dto);
		List<PropertyFieldAssignment> list = getDtoPropertiesToFields();
		for (PropertyFieldAssignment pfa : list) {
			String property = pfa.getProperty();
			String field = pfa.getField();
			float boost = pfa.getBoost();
			FieldType fieldType = pfa.getFieldType();
			boolean sort = pfa.isSort();

			Object object = null;
			try {
				object = bean.getPropertyValue(property);
			} catch (NullValueInNestedPathException ex) { // it's OK, some nested
														// properties may not be
														// initialized in a dto
				continue;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				throw new RuntimeException(ex);
			}
			indexProperyObject(doc, object, property, field, fieldType, boost, sort);
		}

		return doc;
	}

	/**
	 * Convenience form: analyzed, unstored and not sortable.
	 */
	protected void indexProperyObject(Document doc, Object object, String propertyName, String field, float boost) {
		FieldType fieldType = new FieldTypeBuilder().store(false).analyzed(true).build();
		indexProperyObject(doc, object, propertyName, field, fieldType, boost, false);
	}

	/**
	 * When sort is set, each produced field also gets a SortedDocValuesField with the same name
	 * and value. Errors while building that value are logged and the remaining fields are still
	 * added.
	 */
	protected final void indexProperyObject(Document doc, Object object, String propertyName, String field,
			FieldType fieldType,
			float boost, boolean sort) {
		List<Field> fields = iterateProperties(object, propertyName, field, fieldType, boost);
		for (Field f : fields) {
			doc.add(f);
			if (sort) {
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Making field sortable:" + f);
					}
					String term = f.stringValue();

					doc.add(new SortedDocValuesField(f.name(), new BytesRef(term)));
				} catch (Throwable th1) {
					logger.warn("Failed to add sorted-doc value to field " + f, th1);
					// ignored, continue with adding all other fields
				}

			}
		}
	}

	/**
	 * Flattens a value into fields that all share one field name. Collections recurse element by
	 * element, nested ones included, and null yields an empty list. UserDto and RoleDto are tested
	 * before NamedDto, so they keep their own handling even if they are NamedDto subclasses. They
	 * take only the stored flag from fieldType and set analysis themselves.
	 */
	protected final List<Field> iterateProperties(Object object, String propertyName, String field,
			FieldType fieldType,
			float boost) {
		List<Field> fields = new ArrayList<Field>();

		if (object == null) {
			return fields;
		}

		boolean store = fieldType.stored();
		Field f;
		if (object instanceof Collection) {
			for (Object it : (Collection) object) {
				fields.addAll(iterateProperties(it, propertyName, field, fieldType, boost));
			}
		} else if (object instanceof UserDto) {
			UserDto user = (UserDto) object;

			// The user id is indexed unanalyzed so it matches exactly; name parts and company are
			// analyzed for word search.
			if (user.getId() != null) {
				fields.add(createField(field, user.getId().toString(),
						new FieldTypeBuilder().store(store).analyzed(false).build(), boost));
			}

			String name = user.getName();
			if (name != null) {
				fields.add(createField(field, name, new FieldTypeBuilder().store(store).analyzed(true).build(), boost));
			}

			String lastName = user.getLastName();
			if (lastName != null) {
				fields.add(createField(field, lastName, new FieldTypeBuilder().store(store).analyzed(true).build(), boost));
			}

			String company = user.getCompany();
			if (company != null) {
				fields.add(createField(field, company, new FieldTypeBuilder().store(store).analyzed(true).build(), boost));
			}

			String emails = user.getEmail();
			fields.addAll(indexEmails(field, boost, store, emails));
		} else if (object instanceof RoleDto) {
			RoleDto dto = (RoleDto) object;

			// Blank role names and descriptions are skipped. The description uses the caller's
			// FieldType, the name a fixed analyzed type.
			if (StringUtils.isNotBlank(dto.getName())) {
				fields.add(
						createField(field, dto.getName(), new FieldTypeBuilder().store(store).analyzed(true).build(),
								boost));
			}
			if (StringUtils.isNotBlank(dto.getDescription())) {
				fields.add(createField(field, dto.getDescription(), fieldType, boost));
			}

		} else if (object instanceof NamedDto) {
			NamedDto dto = (NamedDto) object;
			if (dto.getName() != null) {
				f = createField(field, dto.getName(), fieldType, boost);
				fields.add(f);
			}
		} else if (object instanceof Date) {
			String date = dateToString((Date) object);
			f = createField(field, date, fieldType, boost);
			fields.add(f);
		} else {
			// Other values are indexed by toString. A property whose path ends in "email" is split
			// by indexEmails instead, which also covers nested paths such as "owner.email".
			String emails = object.toString();
			if ((propertyName != null) && propertyName.endsWith(EMAIL_PROPERTY)) {
				fields.addAll(indexEmails(field, boost, store, emails));
			} else {
				f = createField(field, emails, fieldType, boost);
				fields.add(f);
			}
		}
		return fields;
	}

	/**
	 * Email values produce fields only for the "text" field; any other field name gets nothing,
	 * including the email of a UserDto. Only the first token, the full address, is analyzed; the
	 * parts after it are indexed as exact terms.
	 */
	private List<Field> indexEmails(String field, float boost, boolean store, String emails) {
		List<Field> fields = new ArrayList<Field>();
		if (!"text".equals(field)) {
			//return empty collection
			return fields;
		}
		List<String> emailAddresses = parseEmailAddress(emails);
		boolean analyzed = true;
		for (String email : emailAddresses) {
			fields.add(createField(field, email,
					new FieldTypeBuilder().store(store).analyzed(analyzed).build(), boost));
			analyzed = false;
		}
		return fields;
	}

	protected List<String> parseEmailAddress(String email) {
		List<String> result = new ArrayList<String>();
		email = StringUtils.trimToNull(StringUtils.deleteWhitespace(email));
		if (email != null) {
			// email address can contain uppercase letter, but we don't want that
			email = email.toLowerCase();
			result.add(email);
			int off = email.indexOf('@');
			if (off != -1) {
				String name = email.substring(0, off);
				result.add(name);
				String domain = email.substring(off + 1);

				StringTokenizer st = new StringTokenizer(domain, ".", false);
				while (st.hasMoreTokens()) {
					String str = st.nextToken();
					if (st.hasMoreTokens()) {
						result.add(str);
					}
				}
			}
		}
		return result;
	}
	

	/**
	 * Null content becomes an empty string, so a field is still added. The boost is set on the
	 * field itself.
	 */
	protected final static Field createField(String name, String content, FieldType fieldType, float boost) {
		Field field = new Field(name, (StringUtils.defaultString(content)), fieldType);
		field.setBoost(boost);
		return field;
	}

}
