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
	public List<AuditTrailEntryDto> findByObject(Integer objectId, Integer typeId, Date from, Date to);

	/**
	 * Finds audit trail entries matching the given filters.
	 * @param firstResult
	 * @param maxResults
	 * @param projectIds
	 * @param userIds
	 * @param from
	 * @param to
	 * @param types
	 * @param objectIds
	 * @param filter
	 * @param actions
	 * @param orderByFields
	 */
	public List<AuditTrailEntryDto> findByOneMetadata(int firstResult, int maxResults, List<Integer> projectIds, List<Integer> userIds, Date from, Date to,
													  List<String> types, List<Integer> objectIds, String filter, List<String> actions, List<OrderBy> orderByFields);

	/**
	 * Same filters as above; filterTemplateSubproject also narrows entries by template
	 * subprojects.
	 */
	public List<AuditTrailEntryDto> findByOneMetadata(int firstResult, int maxResults, List<Integer> projectIds, List<Integer> userIds, Date from, Date to,
													  List<String> types, List<Integer> objectIds, String filter, List<String> actions, List<OrderBy> orderByFields, boolean filterTemplateSubproject);

	/**
	 * Counts with the same filters as findByOneMetadata, without paging or order, so paging totals
	 * agree.
	 */
	public Integer countByOneMetadata(List<Integer> projectIds, List<Integer> userIds, Date from, Date to,
													  List<String> types, List<Integer> objectIds, String filter, List<String> actions);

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
	int removeOldEntries(Date lastLoginDate, List<String> typesToRemove);
}
