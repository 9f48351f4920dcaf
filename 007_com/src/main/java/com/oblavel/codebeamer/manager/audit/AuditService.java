/*
 * Declares audit-trail queries that each return one page of entries with the total match count,
 * plus a lookup by id. AuditServiceImpl checks system-admin rights, page number and size, and a
 * from-to range of at most one year before querying, and wraps query failures in
 * AuditServiceException.
 */
package com.oblavel.codebeamer.manager.audit;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Audit trail service.
 */
public interface AuditService {

	PaginatedDtoList<AuditTrailEntryDto> listUsersLogInOut(UserDto user, Locale locale, int page, int size, Date from, Date to,
			List<Integer> eventTypes, List<Integer> userIds, List<OrderBy> orderBy) throws AuditServiceException;

	/**
	 * With export true, the 0..100 page size limit is skipped.
	 */
	PaginatedDtoList<AuditTrailEntryDto> listUsersLogInOut(UserDto user, Locale locale, int page, int size, Date from, Date to,
			List<Integer> eventTypes, List<Integer> userIds, List<OrderBy> orderBy, boolean export) throws AuditServiceException;

	/**
	 * Matches artifact and tracker item entries, while listPermissions matches artifact entries
	 * only.
	 */
	PaginatedDtoList<AuditTrailEntryDto> listUserActions(UserDto loggedInUser, Locale locale, int page, int size, List<Integer> projectIds, List<Integer> trackerIds,
			List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds, List<OrderBy> orderBy)
			throws AuditServiceException;

	PaginatedDtoList<AuditTrailEntryDto> listUserActions(UserDto loggedInUser, Locale locale, int page, int size, List<Integer> projectIds, List<Integer> trackerIds,
			List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds, List<OrderBy> orderBy, boolean export)
			throws AuditServiceException;

	PaginatedDtoList<AuditTrailEntryDto> listPermissions(UserDto loggedInUser, Locale locale, int page, int size, List<Integer> projectIds, List<Integer> trackerIds,
			List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds, List<OrderBy> orderBy)
			throws AuditServiceException;

	PaginatedDtoList<AuditTrailEntryDto> listPermissions(UserDto loggedInUser, Locale locale, int page, int size, List<Integer> projectIds, List<Integer> trackerIds,
			List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds, List<OrderBy> orderBy, boolean export)
			throws AuditServiceException;

	/**
	 * Always limits page size. Admin rights are checked only if checkSysadminPermission is true,
	 * and results match permission events on the trackers and their fields.
	 */
	PaginatedDtoList<AuditTrailEntryDto> listTrackerPermissions(UserDto loggedInUser, Locale locale, int page, int size, List<Integer> trackerIds, Date from, Date to,
			List<Integer> userIds, List<OrderBy> orderBy, boolean checkSysadminPermission) throws AuditServiceException;

	/**
	 * Returns null when no entry has that id, and metadata loads only for a found entry.
	 */
	AuditTrailEntryDto findEntryById(Locale locale, Integer id, boolean checkSysadminPermission) throws AuditServiceException;
}
