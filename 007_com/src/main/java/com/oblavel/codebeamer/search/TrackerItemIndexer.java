/*
 * Builds Lucene documents for tracker items, adding their custom field values, name, tracker type,
 * attachment descriptions and attachment contents. findDtosToIndex loads a page of items, fetches
 * all their field values in one call, groups them by item id into fieldValuesPerItem and preloads
 * the referenced entities into the resolver's entity cache by type. createDocument then reads that
 * map for each item, so it must run after findDtosToIndex for the same page. index clears the map
 * once indexing ends, and the static property-to-field list is shared by every instance.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.IndexedDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableExtendedFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.search.analysis.FieldTypeBuilder;
import com.oblavel.codebeamer.search.shared.BranchMarkerTrackerItemDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

/**
 * Generate Document objects for TrackerItemDto objects.
 */
public class TrackerItemIndexer extends IdentifiableDtoIndexer<TrackerItemDto> implements Boostable<TrackerItemDto> {

	private static final Logger logger = Logger.getLogger(TrackerItemIndexer.class);

	private static final TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();

	/**
	 * Static, so the list that PropertiesToFieldsCollector gets from a new instance and updates is
	 * the one every instance indexes with.
	 */
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	/**
	 * One shared blob indexer that labels content "attachment" and reads each file's content
	 * through the artifact DAO.
	 */
	private static final BlobIndexer<ArtifactDto> attachmentIndexer = new BlobIndexer<ArtifactDto>("attachment") {
		private ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

		@Override
		protected BinaryStreamDto fetchBlob(ArtifactDto attachment) throws Exception {
			return artifactDao.getFileContent(attachment);
		}};

	/**
	 * Created on first use by getResolver and dropped when a page comes back empty.
	 */
	private transient TrackerItemFieldHandler resolver;

	/**
	 * Per-page field values keyed by item id; filled in findDtosToIndex, then read and emptied
	 * item by item in createDocument.
	 */
	private transient Map<Integer,List<IdentifiableFieldValueDto>> fieldValuesPerItem = Collections.emptyMap();

	private BoostStrategy<TrackerItemDto> boostStrategy;

	public TrackerItemIndexer() {
		this(false);
	}

	public TrackerItemIndexer(boolean fullReindexing) {
	}

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	protected TrackerItemFieldHandler getResolver() {
		if (resolver==null) {
			resolver = TrackerItemFieldHandler.getInstance();
		}
		return resolver;
	}

	@Override
	protected void index(IndexWriter indexWriter, boolean onlyNotIndexed, IndexedDao dao, ServletContext servletContext) throws IOException {
		try {
			super.index(indexWriter, onlyNotIndexed, dao, servletContext);
		}
		finally {
			// Runs even when indexing fails, so the values loaded for the last page are not kept
			// after the run.
			if (fieldValuesPerItem.size()>0) {
				fieldValuesPerItem.clear();
			}
		}
	}

	@Override
	protected boolean isDeleted(TrackerItemDto dto) {
		return dto.isDeleted();
	}

	@Override
	protected List<TrackerItemDto> findDtosToIndex(IndexedDao dao, boolean onlyNotIndexed, Date fromDate, Date toDate, int page, Criteria criteria) {
		// Drops the previous page's values before the next page is fetched.
		if (fieldValuesPerItem.size()>0) {
			fieldValuesPerItem.clear();
		}

		List<TrackerItemDto> found = super.findDtosToIndex(dao, onlyNotIndexed, fromDate, toDate, page, criteria);
		if (found==null || found.size()<=0) {
			resolver = null;
		}
		else {
			TrackerItemDao itemDao = (TrackerItemDao)dao;
			List<IdentifiableExtendedFieldValueDto> values = itemDao.findFieldValuesToIndex(found);
			if (values !=null && values.size()>0) {
				Map<Integer, Set<Integer>> references = new HashMap<Integer, Set<Integer>>(8);
				fieldValuesPerItem = new HashMap<Integer, List<IdentifiableFieldValueDto>>(found.size());

				for(IdentifiableFieldValueDto value : values) {
					// A non-null type id from checkTypeId together with an Integer value marks a
					// reference; its id is collected per type so all referenced entities of one
					// type are loaded in one call.
					Integer typeId = TrackerItemFieldHandler.checkTypeId(value.getTypeId(), value.getFieldId());
					if (typeId!=null && value.getValue() instanceof Integer) {
						Set<Integer> objIds = references.get(typeId);
						if (objIds==null)
							references.put(typeId, objIds = new HashSet<Integer>(64));
						objIds.add((Integer)value.getValue());
					}

					// Every value, reference or not, is also grouped under its item id.
					List<IdentifiableFieldValueDto> vlist = fieldValuesPerItem.get(value.getId());
					if (vlist==null)
						fieldValuesPerItem.put(value.getId(), vlist = new ArrayList<IdentifiableFieldValueDto>(32));
					vlist.add(value);
				}

				if (!references.isEmpty()) {
					// preload the referenced entities per type
					for(Map.Entry<Integer, Set<Integer>> entry : references.entrySet()) {
						getResolver().getEntityCache().load(entry.getKey(), entry.getValue());
						entry.getValue().clear();
					}
					references.clear();
				}
			}
		}

		return found;
	}

	protected List<IdentifiableFieldValueDto> getItemFieldValues(IdentifiableDto item) {
		List<IdentifiableFieldValueDto> values = null;

		// A null item, a null id or an item without loaded values yields an empty list.
		if (item!=null && item.getId()!=null) {
			values = fieldValuesPerItem.get(item.getId());
		}

		return values!=null? values : Collections.EMPTY_LIST;
	}

	@Override
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		TrackerItemDto item = (TrackerItemDto)dto;

		// References are resolved before the superclass builds the document; this call also
		// initializes resolver, which the loop below uses directly.
		getResolver().resolveItemReferences(item);

		Document doc = super.createDocument(item.isBranchItem()? new BranchMarkerTrackerItemDto(item) : item, servletContext);

		if (doc!=null) {
			// The strategy's boost applies only to the name and tracker type fields below, while
			// custom values use 1.0; without a strategy the boost stays 1.
			float boost = 1f;
			if (boostStrategy != null) {
				boost = getBoostStrategy().getBoost(item);
				if (logger.isDebugEnabled()) {
					logger.debug("Computed boost ("+boost+") for <"+item+">");
				}
			}

			// resolve and add custom properties of the item
			List<IdentifiableFieldValueDto> values = getItemFieldValues(dto);
			if (values!=null && values.size()>0) {
				List<ArtifactDto> attachments = null;

				for (IdentifiableFieldValueDto value : values) {
					try {
						Object object = value.getValue();
						// Integer values are turned into objects by field id, type id and int
						// value.
						if (object instanceof Integer) {
							object = resolver.resolveItemFieldValue(item, value.getFieldId(), value.getTypeId(), value.getIntValue());
						}
						if (object != null) {
							// Attachment values are gathered for addCommentsToDocument instead of
							// being indexed as properties.
							if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(value.getFieldId()) && object instanceof ArtifactDto) {
								if (attachments==null) {
									attachments = new ArrayList<ArtifactDto>();
								}
								attachments.add((ArtifactDto)object);
							}
							else {
								indexProperyObject(doc, object, translator.getProperty(value.getFieldId()), "text", 1.0f);
							}
						}
					}
					catch (Throwable ex) {
						// Throwable is caught per value, so one failing value is logged and
						// skipped while the rest of the item is still indexed.
						logger.warn("Failed to index field value "+value, ex);
					}
				}

				// Name, tracker type and attachments are added only when the item has values in
				// the map.
				indexProperyObject(doc, item.getName(), translator.getProperty(Integer.valueOf(3)), "text", boost);

				indexProperyObject(doc, item.getTracker().getType().getId(), translator.getProperty(TrackerItemPropertyLabelIdTranslator.TRACKER_TYPE_ID_LABEL), "text", boost);

				// Empties the list held in fieldValuesPerItem, so the item's values are not kept
				// once its document is built.
				values.clear();

				// Attachments have to be indexed as well
				item.setAttachments(attachments);
				// Reads the attachments just set on the item, which replace any it held and are
				// null when no attachment values were found.
				addCommentsToDocument(item, doc, servletContext);
			}
		}
		return doc;
	}

	/**
	 * Adds the attachment descriptions as comment field and indexes the attachment contents
	 */
	private void addCommentsToDocument(TrackerItemDto dto, Document doc, ServletContext servletContext) {
		// Joins non-blank attachment descriptions with spaces into one unstored, analyzed comment
		// field and indexes the content of each qualifying file. If every description is blank,
		// the comment field is still added with an empty string.
		List<? extends ArtifactDto> attachments = dto.getAttachments();
		if (attachments!=null && attachments.size()>0) {
			StringBuilder builder = new StringBuilder(attachments.size()*80);

			for (ArtifactDto attachment : attachments) {
				if (StringUtils.isNotBlank(attachment.getDescription())) {
					builder.append(attachment.getDescription()).append(" ");
				}

				// A null or zero size, or a name ending in ".csv" (case-sensitive), skips content
				// indexing; the description is still used.
				if (attachment.getFileSize()!=null && attachment.getFileSize()>0L && !StringUtils.endsWith(attachment.getName(), ".csv")) {
					TrackerItemIndexer.attachmentIndexer.indexBlob(doc, attachment, attachment.getName(), attachment.getFileSize(), null, servletContext);
				}
			}

			String content = builder.toString();

			doc.add(createField("comment",
					content,
					new FieldTypeBuilder().store(false).analyzed(true).build(),
					1.0f
					));
		}
	}

	@Override
	public BoostStrategy<TrackerItemDto> getBoostStrategy() {
		return boostStrategy;
	}

	@Override
	public void setBoostStrategy(BoostStrategy<TrackerItemDto> strategy) {
		this.boostStrategy = strategy;
	}
}
