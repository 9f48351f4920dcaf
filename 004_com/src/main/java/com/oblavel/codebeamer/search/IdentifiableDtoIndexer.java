/*
 * Turns DTOs into Lucene documents and Lucene terms for a search index. Two static tables, filled
 * once at class load, map each DTO class to the name of its id field and to the value of a TYPE
 * field; lookups walk the superclass chain, so subclasses inherit a registration. Subclasses list
 * which bean properties become which fields, and createDocument combines those with the id, type
 * and project fields. index pulls batches of not-yet-indexed DTOs from the DAO, removes their old
 * documents when only catching up, attaches label text, adds and commits each batch and marks it
 * indexed, stopping when the DAO returns an empty batch.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityLabelManager.LabelsForDtos;
import com.oblavel.codebeamer.persistence.dao.IndexedDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * Subclasses fix T and supply getDtoPropertiesToFields; term lookup, batching and field creation
 * are shared here.
 */
public abstract class IdentifiableDtoIndexer<T extends IdentifiableDto> {
	private static final Logger logger = Logger.getLogger(IdentifiableDtoIndexer.class);
	
	protected static final String STORE = Boolean.TRUE.toString();

	/**
	 * Field name of the type term; its values come from typeTerm, for example "tracker_item".
	 */
	private static final String TYPE = "TYPE";

	private static final String TRACKER_ITEM = "tracker_item";

	private static final String ARTIFACT = "document";

	private static final String FORUM_POST = "forum_post";

	private static final String PROJECT = "project";
	
	private static final String USER = "user";
	
	private static final String BUILD = "build";
	
	private static final String COMMIT = "commit";
	
	private static final String LABEL = "label";
	
	private static final String REPOSITORY = "repository";

	/**
	 * Matched as a suffix of the property name, so "email" and "submitter.email" both get e-mail
	 * splitting; the test is case sensitive.
	 */
	public static final String EMAIL_PROPERTY = "email";
	
	private final static EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();
	
	/**
	 * FastDateFormat is thread safe, so one shared instance serves all indexers.
	 */
	private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd");
	
	/**
	 * Id field per DTO class; several classes share one name: artifact, wiki page, calendar and
	 * calendar entry all use "artifact_id", and forum and forum post both use "forum_id".
	 */
	private static final  Map<Class<? extends IdentifiableDto>, String> dtoTerm = new HashMap<Class<? extends IdentifiableDto>, String>();
	
	/**
	 * TYPE value per DTO class; TrackerDto and ForumDto have an id field in dtoTerm but no entry
	 * here, so getTermByClass finds nothing for them unless a superclass is registered.
	 */
	private static final  Map<Class<? extends IdentifiableDto>, String> typeTerm = new HashMap<Class<? extends IdentifiableDto>, String>();

	public static final Object COMPANY_PROPERTY = "company";
	
	static {
		dtoTerm.put(UserDto.class, USER);
		typeTerm.put(UserDto.class, USER);
		
		dtoTerm.put(TrackerDto.class, "tracker_id");
		
		dtoTerm.put(TrackerItemDto.class, "issue_id");
		typeTerm.put(TrackerItemDto.class, TRACKER_ITEM);
		
		dtoTerm.put(ArtifactDto.class, "artifact_id");
		dtoTerm.put(WikiPageDto.class, "artifact_id");
		typeTerm.put(ArtifactDto.class, ARTIFACT);
		typeTerm.put(WikiPageDto.class, ARTIFACT);

		dtoTerm.put(CalendarDto.class, "artifact_id");
		dtoTerm.put(CalendarEntryDto.class, "artifact_id");
		typeTerm.put(CalendarDto.class, ARTIFACT);
		typeTerm.put(CalendarEntryDto.class, ARTIFACT);

		dtoTerm.put(ForumDto.class, "forum_id");

		dtoTerm.put(ForumPostDto.class, "forum_id");
		typeTerm.put(ForumPostDto.class, FORUM_POST);

		dtoTerm.put(ProjectDto.class, "project_id");
		typeTerm.put(ProjectDto.class, PROJECT);

		dtoTerm.put(BuildDto.class, BUILD);
		typeTerm.put(BuildDto.class, BUILD);

		dtoTerm.put(ScmChangeSetDto.class, COMMIT);
		typeTerm.put(ScmChangeSetDto.class, COMMIT);
		
		dtoTerm.put(LabelDto.class, LABEL);
		typeTerm.put(LabelDto.class, LABEL);
		
		dtoTerm.put(ScmRepositoryDto.class, "repository_id");
		typeTerm.put(ScmRepositoryDto.class, REPOSITORY);
	}

	/**
	 * Each entry names a bean property path, the target field, its boost and its store and index
	 * modes; createDocument walks this list, in order, for every DTO.
	 */
	abstract List<PropertyFieldAssignment> getDtoPropertiesToFields();

		/**
		 * Convert the date to a yyyyMMdd string
		 * @param date
		 * @return the formatted date, or null if date is null
		 */
		public static String dateToString(Date date) {
			// The pattern yields eight digits, year first, so dates compare correctly as plain
			// text and each day maps to one term.
			if (date != null) {
				String dt = dateFormat.format(date);
				return dt;
			}
			
			return null;
		}
		/**
		 * Returns the type term of the class or of its nearest registered superclass.
		 */
		public static Term getTermByClass(Class<? extends IdentifiableDto> clazz) {
			String field;
			// Lookup class hierarchy
			for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
				if ((field = typeTerm.get(type)) != null) {
					return new Term(TYPE, field);
				}
			}
			
			return null;
		}

		/**
		 * Returns the id field name of the class or of its nearest registered superclass.
		 */
		public static String getIdFieldByClass(Class<? extends IdentifiableDto> clazz) {
			String field;
			// Lookup class hierarchy
			for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
				if ((field = dtoTerm.get(type)) != null) {
					return field;
				}
			}
			return null;
		}

		/**
	     * Returns the id term of the dto, or null if it has no id or its class is not registered.
	     */
	    public static Term getTermByIdentifiableDto(IdentifiableDto dto) {
	        // A DTO without an id yields no term, so unsaved DTOs are neither deleted nor given an
	        // id field.
	        if (dto == null || dto.getId() == null) {
	            return null;
	        }

	        // Lookup class hierarchy
			for (Class<?> clazz = dto.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
				String field = (String) dtoTerm.get(clazz);
				if (field != null) {
					// Example: a WikiPageDto with id 42 gives artifact_id:42, the same term an
					// ArtifactDto with id 42 gives.
					return new Term(field, dto.getId().toString());
	            }
	        }
			return null;
	    }

	    /**
	     * Converts DtoS into Lucene terms
	     * @param dtos
	     * @return
	     */
	    protected Term[] getTermByIdentifiableDtos(Collection<? extends IdentifiableDto> dtos) {
	        // Null, not an empty array, comes back both for empty input and when no DTO yields a
	        // term; delete checks for null.
	        if (dtos == null || dtos.size()<=0){
	            return null;
	        }

	        List<Term> terms = new ArrayList<Term>(dtos.size());

	        for (IdentifiableDto dto : dtos) {
	            Term term;
	            if ((term = getTermByIdentifiableDto(dto)) != null){
	                terms.add(term);
	            }
	        }

	        if (terms.size()>0){
	            return (Term[]) terms.toArray(new Term[terms.size()]);
	        }else{
	            return null;
	        }
	    }


	    /**
	     * Deletes the documents of the items from the index.
	     * @param items
	     * @throws IOException
	     */
	    protected void delete(IndexWriter indexWriter, Collection<? extends IdentifiableDto> items) throws IOException {
	        Term[] terms;

	        if ((terms = getTermByIdentifiableDtos(items)) != null && terms.length>0){
	    		boolean isDebug = logger.isDebugEnabled();

	    		int docCountBeforeDelete = -1;
	    		if (isDebug) {
	    			// maxDoc is read only when debug logging is on, because it serves only the log
	    			// line.
	    			docCountBeforeDelete = indexWriter.maxDoc();
	    		}

	    		// Each term removes every document whose field holds exactly that value.
	    		indexWriter.deleteDocuments(terms);

	    		if (isDebug) {
					int docCountAfterDelete = indexWriter.maxDoc();
					logger.debug("Deleted " + (docCountBeforeDelete - docCountAfterDelete) + " documents for terms: " + Arrays.toString(terms));
				}
	        }
	    }

	    /**
	     * Loops until the DAO returns an empty batch, so the DAO must stop returning a DTO once
	     * setIndexed has marked it. With onlyNotIndexed false every row is first marked unindexed
	     * so that all DTOs are added again, and old documents are deleted only in the
	     * onlyNotIndexed mode.
	     */
	    @SuppressWarnings("unchecked")
	    protected final void index(IndexWriter indexWriter, boolean onlyNotIndexed, 
	    		IndexedDao dao, ServletContext servletContext) throws IOException {

	        List<T> dtos;
	       
	        // if indexing missed items only, cleanup all unindexed
	        if (!onlyNotIndexed) {
	        	dao.setAllUnIndexed();
	        }
	        

	        int partCounter = 0;
	        
	        do {
	        	// The DAO is always asked for not-indexed rows; full mode differs only by the
	        	// reset above and by skipping the delete.
	        	dtos = findDtosToIndex(dao, true);
				boolean batchDone = false;
				try {
					if (dtos.isEmpty()) {
						// Returning here still runs the finally block, so the last, empty pass
						// commits as well.
						return;
					}

					// In catch-up mode a DTO may already have a document, and deleting by its id
					// term first keeps one document per DTO.
					if (onlyNotIndexed) {
						// delete if needed
						delete(indexWriter, dtos);
					}
					
					// In catch-up mode the first part is not logged.
					if (partCounter > 0 || !onlyNotIndexed) {
						logger.info("Part: " + partCounter + " items: " + dtos.size());
					}
					
					// Labels for the whole batch are fetched in one call before the loop.
					LabelsForDtos<T> labelsForDtos = entityLabelManager.findLabelsOnEntities(dtos);
					for (IdentifiableDto dto : dtos) {
						// A failure on one DTO, including the RuntimeException from
						// createDocument, is logged and skipped; that DTO is still marked indexed
						// with its batch.
						try {
							// index
							Document doc = createDocument(dto, servletContext);
							addTagsToDocument(doc, labelsForDtos.getLabelsForEntity(dto));
							indexWriter.addDocument(doc);
						} catch (Throwable th) {
							logger.warn(String.format("Could not index document: %s (%s)", dto, dto.getClass()), th);
						}
					}
					// Reached only if deletion, label lookup and the loop all finish; an exception
					// before this still commits what was added but leaves the batch unmarked, and
					// the exception then propagates.
					batchDone = true;
				} finally {
					// commit
					indexWriter.commit();
					if (batchDone) {
						dao.setIndexed(dtos, true);
					}

					// free up memory
					dtos.clear();
				}
				// The counter only feeds the log line.
				partCounter++;
			} while (true);
	    }

		private void addTagsToDocument(Document doc, List<LabelDto> labelsForEntity) {
			// Each label's display name goes into the analyzed, stored "text" field, so labels are
			// searchable as free text.
			if (labelsForEntity == null) {
				return;
			}
			for (LabelDto label : labelsForEntity) {
				doc.add(createField("text", label.getDisplayName(), Store.YES, Index.ANALYZED, 1f));
			}
		}
		
		protected List<T> findDtosToIndex(IndexedDao dao, boolean onlyNotIndexed) {
			// The cast is unchecked: the DAO's list is taken to hold T.
			return (List<T>)dao.findNotIndexed(onlyNotIndexed);
	    }

	    protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
	        final Document doc = new Document();

	  		// Without a registered id term the document gets neither id nor type field, only the
	  		// project field and the properties.
	  		Term term = getTermByIdentifiableDto(dto);
	  		if (term != null) {
	  			doc.add(createField(term.field(), term.text(), Store.YES, Index.NOT_ANALYZED, 1.0f));

	  			// store type
	  			Term byType = getTermByClass(dto.getClass());
	  	        // TYPE is indexed but not stored: it can filter searches but is not returned with
	  	        // hits.
	  	        doc.add(createField(byType.field(), byType.text(), Store.NO, Index.NOT_ANALYZED, 1.0f));
	  		}
	  		
	  		// unpack project
	  		
	  		if (dto instanceof ProjectAwareDto) {
	  			ProjectAwareDto projectAwareDto = (ProjectAwareDto) dto;
	  			
	  			// An unstored project_id is added for each ProjectAwareDto whose project has an
	  			// id, so searches can be limited to one project.
	  			if (projectAwareDto.getProject() != null && projectAwareDto.getProject().getId() != null) {
	  				Term projectTerm = new Term("project_id", projectAwareDto.getProject().getId().toString());

	  				doc.add(createField(projectTerm.field(), projectTerm.text(), Store.NO, Index.NOT_ANALYZED, 1.0f));
	  			}
	  		}
	  		
			for (PropertyFieldAssignment pfa : getDtoPropertiesToFields()) {
				final String property = pfa.getProperty();
				final String field = pfa.getField();
				final float boost = pfa.getBoost();

				final Store store = pfa.getStore();
				final Index index = pfa.getIndexing();

				Object object = null;
				try {
					// The property may be a nested path; a null link along it raises
					// NestedNullException, which leaves object null so that no field is added.
					object = PropertyUtils.getProperty(dto, property);
				} catch (NestedNullException ex) {
					// NOP will not change object
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
					// Any other failure aborts this document, and in index it is caught per DTO
					// and the DTO is skipped.
					throw new RuntimeException(ex);
				}

				// Index and create field
				indexProperyObject(doc, object, property, field, store, index, boost);
			}
	        return doc;
	    }

		protected final void indexProperyObject(final Document doc, final Object object, final String propertyName, final String field,
				final Store store, final Index index, final float boost) {
			// Null values add nothing. The branches are tested in order, so UserDto and RoleDto
			// come before the general NamedDto branch, and the email-suffix rule applies only to
			// values that match none of the typed branches.
			if (object != null) {
				// Collection
				if (object instanceof Collection) {
					Collection col = (Collection) object;

					// recursion
					for (Iterator it = col.iterator(); it.hasNext();) {
						// Each element passes through the same dispatch under the same field, so a
						// list of users yields several values in one field, and nested collections
						// recurse further.
						indexProperyObject(doc, it.next(), propertyName, field, store, index, boost);
					}

				} // UserDto
				else if (object instanceof UserDto) {
					UserDto user = (UserDto) object;
					if (user.getId() != null) {
						// All user parts go into one field: id, name, last name, company, the full
						// e-mail and its parsed pieces.
						doc.add(createField(field, user.getId().toString(), store, index, boost));
					}

					final String name = user.getName();
					if (name != null) {
						doc.add(createField(field, name, store, index, boost));
					}

					final String lastName = user.getLastName();
					if (lastName != null) {
						doc.add(createField(field, lastName, store, index, boost));
					}

					final String company = user.getCompany();
					if (company != null) {
						doc.add(createField(field, company, store, index, boost));
					}

					final String email = user.getEmail();
					if (email != null) {
						doc.add(createField(field, email, store, index, boost));

						List<String> parsed = parseEmailAddress(email);
						for (String p : parsed) {
							// Whitespace is removed from each piece before it is added.
							doc.add(createField(field, StringUtils.deleteWhitespace(p), store, index, boost));
						}
					}
				} else if (object instanceof RoleDto) {
					RoleDto dto = (RoleDto) object;

					if (StringUtils.isNotBlank(dto.getName())) {
						doc.add(createField(field, dto.getName(), store, index, boost));
					}

					if (StringUtils.isNotBlank(dto.getDescription())) {
						doc.add(createField(field, dto.getDescription(), store, index, boost));
					}
				} // NamedDto
				else if (object instanceof NamedDto) {
					NamedDto dto = (NamedDto) object;
					if (dto.getName() != null)
						doc.add(createField(field, dto.getName(), store, index, boost));
				} else if (object instanceof Date) {
					// Dates become yyyyMMdd text through dateToString.
					String date = dateToString((Date) object);
					doc.add(createField(field, date, store, index, boost));
				} else if (propertyName.endsWith(EMAIL_PROPERTY)) {
					doc.add(createField(field, object.toString(), store, index, boost));

					final String email = object.toString();
					List<String> parsed = parseEmailAddress(email);
					for (String p : parsed) {
						doc.add(createField(field, StringUtils.deleteWhitespace(p), store, index, boost));
					}
				}
				else {
					// Regular
					doc.add(createField(field, object.toString(), store, index, boost));
				}

			}
		}

		/**
		 * Parse "first.last" or "first.last@host.example"
		 * @param email
		 * @return
		 */
		private List<String> parseEmailAddress(String email) {
			List<String> result = new ArrayList<String>();

			if (email != null) {
				email = email.toLowerCase();

				String[] parts = email.split("@");
				int index;

				// left side
				result.add(parts[0]);
				// Only the text after the first dot is kept, so "a.b.c" adds "b.c".
				index = parts[0].indexOf(".");
				if (index > -1) {
					result.add(parts[0].substring(index + 1));
				}

				if (parts.length > 1) {
					// right side
					result.add(parts[1]);
					// The last dot is used here, so only the final label of the host is dropped.
					index = parts[1].lastIndexOf(".");
					if (index > -1) {
						result.add(parts[1].substring(0, index));
					}
				}
			}

			return result;
		}

	    protected static final Field createField(String name, String content, Store store, Index index, float boost) {
	        // defaultString turns null content into an empty string, so the Field constructor
	        // never receives null.
	        Field field = new Field(name,
	                StringUtils.defaultString(content),
	                store,
	                index);
	        // The boost is set on the field itself and scales its weight in scoring.
	        field.setBoost(boost);
	        return field;
	    }
}
