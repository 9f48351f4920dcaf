package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailLogger;
import com.oblavel.codebeamer.manager.audit.OrderBy;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;

import java.util.Date;
import java.util.List;

/**
 * Audit trail
 */
public interface AuditTrailDao {

	/**
	 * Log the change entries.
	 *
	 * @param entries    entries
	 */
	public void log(List<AuditTrailEntryDto> entries);

	/**
	 * Save all audit trail entries for an event together with its metadata.
	 *
	 * @param auditTrailLogger entries to save together with additional info
	 */
	public void log(AuditTrailLogger auditTrailLogger);

	/**
	 * Entries for one object within the from to to window.
	 */
	public List<AuditTrailEntryDto> findByObject(Integer objectType, Integer objectId, Date from, Date to);

	/**
	 * Finds audit trail entries matching the given filters.
	 * @param page
	 * @param size
	 * @param objectTypes
	 * @param objectIds
	 * @param from
	 * @param to
	 * @param types
	 * @param userIds
	 * @param metadataName
	 * @param metadataValues
	 * @param orderByFields
	 */
	public List<AuditTrailEntryDto> findByOneMetadata(int page, int size, List<Integer> objectTypes, List<Integer> objectIds, Date from, Date to,
													  List<String> types, List<Integer> userIds, String metadataName, List<String> metadataValues, List<OrderBy> orderByFields);

	/**
	 * Same filters as above; filterTemplateSubproject also narrows entries by template
	 * subprojects.
	 */
	public List<AuditTrailEntryDto> findByOneMetadata(int page, int size, List<Integer> objectTypes, List<Integer> objectIds, Date from, Date to,
													  List<String> types, List<Integer> userIds, String metadataName, List<String> metadataValues, List<OrderBy> orderByFields, boolean filterTemplateSubproject);

	/**
	 * Counts with the same filters as findByOneMetadata, without paging or order, so paging totals
	 * agree.
	 */
	public Integer countByOneMetadata(List<Integer> objectTypes, List<Integer> objectIds, Date from, Date to,
													  List<String> types, List<Integer> userIds, String metadataName, List<String> metadataValues);

	/**
	 * Fills the metadata of the given entries and returns them.
	 */
	List<AuditTrailEntryDto> loadMetadata(List<AuditTrailEntryDto> entryDtos);

	/**
	 * Single entry by its id.
	 */
	AuditTrailEntryDto findEntryById(Integer entryId);

	/**
	 * Removes entries of the listed types older than the date; returns the number removed.
	 */
	int removeOldEntries(Date before, List<String> typesToRemove);
}
