package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailLogger;
import com.oblavel.codebeamer.manager.audit.OrderBy;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.AuditTrailDao;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailMetadataEntryDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * The audit trail: entries of what happened to which object, when and by whom, each with its
 * metadata (key/value pairs such as the project or tracker of the object).
 */
public class AuditTrailDaoImpl extends AbstractDao implements AuditTrailDao {
	private static final Logger logger = Logger.getLogger(AuditTrailDaoImpl.class);

	private static final AuditTrailDaoImpl instance = new AuditTrailDaoImpl();

	public static AuditTrailDaoImpl getInstance() {
		return instance;
	}

	/**
	 * Stores the entries together with their metadata, in one transaction.
	 */
	@Override
	public void log(final List<AuditTrailEntryDto> entries) {
		// A null or empty list opens no transaction.
		if (entries != null && !entries.isEmpty()) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					List<AuditTrailMetadataEntryDto> metadatas = new ArrayList<AuditTrailMetadataEntryDto>();
					// One timestamp serves the whole call, so entries without a time share it.
					// Entries that already have a time keep theirs.
					Date now = new Date();
					for (AuditTrailEntryDto entry : entries) {
						if (entry.getCreatedAt() == null) {
							entry.setCreatedAt(now);
						}
						create("createAuditTrailEntry", entry);
						if (entry.getMetadatas() != null) {
							for (AuditTrailMetadataEntryDto metadata : entry.getMetadatas()) {
								metadata.setAuditTrailEntry(entry);
								metadatas.add(metadata);
							}
						}
					}
					// Metadata goes in only after every entry has been created, in batches of
					// 1000. Each row points back to the entry set on it above.
					batch(transaction, INSERT, 1000, "createAuditTrailMetadata", metadatas);
					return null;
				}
			});
		}
	}

	@Override
	public void log(AuditTrailLogger auditTrailLogger) {
		if (auditTrailLogger != null) {
			log(auditTrailLogger.createEntries());
		}
	}

	/**
	 * @return the entries of the object between the dates (either may be null), oldest first
	 */
	@Override
	public List<AuditTrailEntryDto> findByObject(Integer objectType, Integer objectId, Date from, Date to) {
		Map<String, Object> params = new HashMap<String, Object>(6);
		params.put("objectType", objectType);
		params.put("objectId", objectId);
		params.put("from", from);
		params.put("to", to);
		return findList("findAuditTrailEntriesByObject", params);
	}

	@Override
	public List<AuditTrailEntryDto> findByOneMetadata(int page, int size, List<Integer> objectTypes, List<Integer> objectIds, Date from, Date to,
			List<String> eventTypes, List<Integer> userIds, String metadataName, List<String> metadataValues, List<OrderBy> orderByFields) {
		return findByOneMetadata(page, size, objectTypes, objectIds, from, to, eventTypes, userIds, metadataName, metadataValues, orderByFields, true);
	}

	/**
	 * Finds the entries of the objects (by type and id), events and users between the dates,
	 * whose metadata <code>metadataName</code> has one of the values. Each null or empty
	 * criterion matches all.
	 *
	 * @param page the page (0 is the first), with <code>size</code> entries per page; all
	 * entries if size is not positive
	 * @param filterTemplateSubproject whether to leave out the entries of template projects
	 */
	@Override
	public List<AuditTrailEntryDto> findByOneMetadata(int page, int size, List<Integer> objectTypes, List<Integer> objectIds, Date from, Date to,
			List<String> eventTypes, List<Integer> userIds, String metadataName, List<String> metadataValues, List<OrderBy> orderByFields,
			boolean filterTemplateSubproject) {
		Map<String, Object> params = getParameters(objectTypes, objectIds, from, to, eventTypes, userIds, metadataName, metadataValues);
		params.put("orderBy", orderByFields != null && !orderByFields.isEmpty() ? orderByFields : null);
		params.put("filterTemplateSubproject", Boolean.valueOf(filterTemplateSubproject));
		return findList("findAuditTrailEntriesByOneMetadata", params, page, size);
	}

	@Override
	public Integer countByOneMetadata(List<Integer> objectTypes, List<Integer> objectIds, Date from, Date to, List<String> eventTypes,
			List<Integer> userIds, String metadataName, List<String> metadataValues) {
		Map<String, Object> params = getParameters(objectTypes, objectIds, from, to, eventTypes, userIds, metadataName, metadataValues);
		// The count always leaves out template projects. It matches only the list call made with
		// filterTemplateSubproject true, as the shorter overload does.
		params.put("filterTemplateSubproject", Boolean.TRUE);
		return findObject("countAuditTrailEntriesByOneMetadata", params);
	}

	private Map<String, Object> getParameters(List<Integer> objectTypes, List<Integer> objectIds, Date from, Date to, List<String> eventTypes,
			List<Integer> userIds, String metadataName, List<String> metadataValues) {
		Map<String, Object> params = new HashMap<String, Object>(12);
		// Empty lists become null so that an empty criterion matches all instead of nothing.
		params.put("objectTypes", emptyToNull(objectTypes));
		params.put("objectIds", emptyToNull(objectIds));
		params.put("from", from);
		params.put("to", to);
		params.put("eventTypes", emptyToNull(eventTypes));
		params.put("userIds", emptyToNull(userIds));
		// Without a name and at least one value, neither key is set and metadata does not narrow
		// the result.
		if (metadataName != null && metadataValues != null && !metadataValues.isEmpty()) {
			params.put("metadataName", metadataName);
			params.put("metadataValues", metadataValues);
		}
		return params;
	}

	private static <T> List<T> emptyToNull(List<T> list) {
		return (list != null && !list.isEmpty() ? list : null);
	}

	/**
	 * Loads the metadata of the entries into them.
	 *
	 * @return the same entries
	 */
	@Override
	public List<AuditTrailEntryDto> loadMetadata(List<AuditTrailEntryDto> entryDtos) {
		if (entryDtos != null && !entryDtos.isEmpty()) {
			Map<Integer, AuditTrailEntryDto> entries = new HashMap<Integer, AuditTrailEntryDto>(entryDtos.size());
			for (AuditTrailEntryDto entry : entryDtos) {
				// Entries without an id are left untouched and get no metadata.
				if (entry.getId() != null) {
					entries.put(entry.getId(), entry);
					// A fresh list replaces any earlier metadata, so loading twice does not
					// duplicate it. With duplicate ids the last entry wins the map, and the others
					// keep an empty list.
					entry.setMetadatas(new ArrayList<AuditTrailMetadataEntryDto>());
				}
			}
			if (!entries.isEmpty()) {
				List<AuditTrailMetadataEntryDto> metadatas = findListByIds("findAuditTrailMetadataByEntryIds", entries.keySet());
				for (AuditTrailMetadataEntryDto metadata : metadatas) {
					AuditTrailEntryDto entry = metadata.getAuditTrailEntry() != null ? entries.get(metadata.getAuditTrailEntry().getId()) : null;
					if (entry != null) {
						// Relinks the metadata to the instance passed in, so the caller's entries
						// are filled in place and returned as they are.
						metadata.setAuditTrailEntry(entry);
						entry.getMetadatas().add(metadata);
					}
				}
			}
		}
		// Never null: a null input gives an empty list.
		return entryDtos != null ? entryDtos : Collections.<AuditTrailEntryDto>emptyList();
	}

	@Override
	public AuditTrailEntryDto findEntryById(Integer entryId) {
		return (entryId != null ? (AuditTrailEntryDto) findObject("findAuditTrailEntryById", entryId) : null);
	}

	/**
	 * Deletes the entries (and their metadata) of the event types created before the date.
	 *
	 * @return the number of deleted entries
	 */
	@Override
	public int removeOldEntries(final Date before, final List<String> eventTypes) {
		// A missing date or missing event types delete nothing rather than everything.
		if (before == null || eventTypes == null || eventTypes.isEmpty()) {
			return 0;
		}
		Integer deleted = doInTransaction(new TransactionCallback<Integer>() {
			@Override
			public Integer doInTransaction(TransactionStatus transaction) throws Exception {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("before", before);
				params.put("eventTypes", eventTypes);
				// Metadata is deleted first, as it refers to the entries. Only the second count is
				// returned, so deleted metadata rows are not counted.
				execute("deleteOldAuditTrailMetadata", params);
				return Integer.valueOf(execute("deleteOldAuditTrailEntries", params));
			}
		});
		return deleted != null ? deleted.intValue() : 0;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
