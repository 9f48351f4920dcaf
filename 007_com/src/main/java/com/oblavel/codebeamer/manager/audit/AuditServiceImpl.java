package com.oblavel.codebeamer.manager.audit;

import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.persistence.dao.AuditTrailDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Audit trail service. Manages the audit trail.
 */
public class AuditServiceImpl implements AuditService {

	/**
	 * Upper bound for page size outside of export; a size of 0 is still accepted.
	 */
	public static final int MAX_PAGE_SIZE = 100;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	@Autowired
	private AuditTrailDao auditTrailDao;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private TrackerFieldDao trackerFieldDao;

	/**
	 * List user login, logout entries. Only system administrator can use this method.
	 *
	 * @param loggedInUser - logged in user
	 * @param locale - locale
	 * @param page - page number
	 * @param size - page size
	 * @param from - filter date from
	 * @param to - filter date to
	 * @param eventTypes - list of event types to filter
	 * @param userIds - user ids to filter
	 * @param orderBy - the fields of the order by sql query
	 */
	@Override
	public PaginatedDtoList<AuditTrailEntryDto> listUsersLogInOut(UserDto loggedInUser, Locale locale, int page, int size, Date from, Date to, List<Integer> eventTypes,
			List<Integer> userIds, List<OrderBy> orderBy) throws AuditServiceException {
		return listUsersLogInOut(loggedInUser, locale, page, size, from, to, eventTypes, userIds, orderBy, false);
	}

	/**
	 * List user login, logout entries. Only system administrator can use this method.
	 *
	 * @param loggedInUser - logged in user
	 * @param locale - locale
	 * @param page - page number
	 * @param size - page size
	 * @param from - filter date from
	 * @param to - filter date to
	 * @param eventTypes - list of event types to filter
	 * @param userIds - user ids to filter
	 * @param orderBy - the fields of the order by sql query
	 * @param exporting - if exporting, the page size is not validated
	 */
	@Override
	public PaginatedDtoList<AuditTrailEntryDto> listUsersLogInOut(UserDto loggedInUser, Locale locale, int page, int size,
			Date from, Date to, List<Integer> eventTypes, List<Integer> userIds, List<OrderBy> orderBy, boolean exporting) throws AuditServiceException {
		// Permission is checked before any input validation, so a non-admin never learns whether
		// the arguments were valid.
		if (!EntityCache.getInstance().isSystemAdmin()) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.permission",
					null,
					"User has not got permission to list audit entries!",
					locale
				)
			);
		}

		if (!validatePageNumber(page)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.pagenumber",
					new Object[] { String.valueOf(page) },
					String.format("Invalid page number: %s", String.valueOf(page)),
					locale
				)
			);
		}

		// Export skips only the size check, so an export can fetch an unbounded page.
		if (!exporting && !validatePageSize(size)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.pagesize",
					new Object[] { String.valueOf(size) },
					String.format("Invalid page size: %s", String.valueOf(size)),
					locale
				)
			);
		}

		// Null dates are rejected here, so the queries below always get both bounds.
		if (!validateFromToDate(from, to)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.fromtodate",
					new Object[] {from, to},
					String.format("Invalid from-to date, from: %s, to: %s (maximum range is one year)", from, to),
					locale
				)
			);
		}

		// Any failure of the query or count, including runtime exceptions, is wrapped with a
		// localized message and the cause kept.
		try {
			List<AuditTrailEntryDto> entries = auditTrailSupport.findLog(page,
					size,
					Collections.singletonList(EntityCache.USER_TYPE),
					null, //projects
					eventTypes,
					from,
					to,
					userIds,
					orderBy);

			// The count must use the same type, event, date and user filters as findLog, or the
			// page total will not match the entries.
			Integer max = auditTrailSupport.countLog(Collections.singletonList(EntityCache.USER_TYPE), null, eventTypes, from, to, userIds);

			return new PaginatedDtoList<AuditTrailEntryDto>(page, size, entries, max);
		} catch (Exception ex) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.login.error",
					null,
					"Error occurred when tried to list login entries!",
					locale
				), ex);
		}
	}

	/**
	 * Page numbers start at 0; negatives are rejected.
	 */
	private boolean validatePageNumber(int page) {
		return page >= 0;
	}

	private boolean validatePageSize(int size) {
		return size >= 0 && size <= MAX_PAGE_SIZE;
	}

	/**
	 * Valid only when both dates are set, from is not after to, the span is at most one calendar
	 * year, and from is not in the future.
	 */
	private boolean validateFromToDate(Date from, Date to) {
		boolean result = true;

		if (from == null || to == null || from.after(to)) {
			result = false;
		}

		if (result) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(from);
			// Calendar arithmetic keeps the day of year: from 2020-03-01 allows to up to
			// 2021-03-01 inclusive.
			cal.add(Calendar.YEAR, 1);
			if (cal.getTime().before(to)) {
				result = false;
			}

			// Only from is compared with now, so to may lie in the future.
			if (from.after(Calendar.getInstance().getTime())) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Lists audit trail entries of trackers, tracker items and wiki items (in project scope). Only system administrator can use this method.
	 *
	 * @param loggedInUser - logged in user
	 * @param locale - locale
	 * @param page - page number
	 * @param size - page size
	 * @param projectIds - project ids to filter
	 * @param trackerIds - tracker ids to filter
	 * @param itemIds - item ids to filter
	 * @param eventTypes - list of event types to filter
	 * @param from - filter date from
	 * @param to - filter date to
	 * @param userIds - user ids to filter
	 * @param orderBy - the fields of the order by sql query
	 */
	@Override
	public PaginatedDtoList<AuditTrailEntryDto> listUserActions(UserDto loggedInUser, Locale locale, int page, int size, List<Integer> projectIds, List<Integer> trackerIds,
			List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds, List<OrderBy> orderBy) throws AuditServiceException {
		return listUserActions(loggedInUser, locale, page, size, projectIds, trackerIds, itemIds, eventTypes, from, to, userIds, orderBy, false);
	}

	/**
	 * Lists audit trail entries of trackers, tracker items and wiki items (in project scope). Only system administrator can use this method.
	 *
	 * @param loggedInUser - logged in user
	 * @param locale - locale
	 * @param page - page number
	 * @param size - page size
	 * @param projectIds - project ids to filter
	 * @param trackerIds - tracker ids to filter
	 * @param itemIds - item ids to filter
	 * @param eventTypes - list of event types to filter
	 * @param from - filter date from
	 * @param to - filter date to
	 * @param userIds - user ids to filter
	 * @param orderBy - the fields of the order by sql query
	 * @param exporting - if exporting, the page size is not validated
	 */
	@Override
	public PaginatedDtoList<AuditTrailEntryDto> listUserActions(UserDto loggedInUser, Locale locale, int page, int size, List<Integer> projectIds, List<Integer> trackerIds,
			List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds, List<OrderBy> orderBy, boolean exporting)
			throws AuditServiceException {
		if (!EntityCache.getInstance().isSystemAdmin()) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.permission",
					null,
					"User has not got permission to list audit entries!",
					locale
				)
			);
		}

		if (!validatePageNumber(page)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.pagenumber",
					new Object[] { String.valueOf(page) },
					String.format("Invalid page number: %s", String.valueOf(page)),
					locale
				)
			);
		}

		if (!exporting && !validatePageSize(size)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.pagesize",
					new Object[] { String.valueOf(size) },
					String.format("Invalid page size: %s", String.valueOf(size)),
					locale
				)
			);
		}

		if (!validateFromToDate(from, to)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.fromtodate",
					new Object[] {from, to},
					String.format("Invalid from-to date, from: %s, to: %s (maximum range is one year)", from, to),
					locale
				)
			);
		}

		try {
			List<AuditTrailEntryDto> entries = auditTrailSupport.findLog(page,
					size,
					Arrays.asList(EntityCache.ARTIFACT_TYPE, EntityCache.TRACKER_ITEM_TYPE),
					projectIds,
					trackerIds,
					itemIds,
					eventTypes,
					from,
					to,
					userIds,
					orderBy);

			// Covers both artifact and tracker item entries; the count uses the same two types as
			// the query.
			Integer max = auditTrailSupport.countLog(Arrays.asList(EntityCache.ARTIFACT_TYPE, EntityCache.TRACKER_ITEM_TYPE), projectIds, trackerIds, itemIds, eventTypes, from, to, userIds);

			return new PaginatedDtoList<AuditTrailEntryDto>(page, size, entries, max);
		} catch (Exception ex) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.action.error",
					null,
					"Error occurred when tried to list action entries!",
					locale
				), ex);
		}
	}

	@Override
	public PaginatedDtoList<AuditTrailEntryDto> listPermissions(UserDto loggedInUser, Locale locale, int page, int size, List<Integer> projectIds, List<Integer> trackerIds,
			List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds, List<OrderBy> orderBy) throws AuditServiceException {
		return listPermissions(loggedInUser, locale, page, size, projectIds, trackerIds, itemIds, eventTypes, from, to, userIds, orderBy, false);
	}

	@Override
	public PaginatedDtoList<AuditTrailEntryDto> listPermissions(UserDto loggedInUser, Locale locale, int page, int size, List<Integer> projectIds, List<Integer> trackerIds,
			List<Integer> itemIds, List<Integer> eventTypes, Date from, Date to, List<Integer> userIds, List<OrderBy> orderBy, boolean exporting)
			throws AuditServiceException {
		if (!EntityCache.getInstance().isSystemAdmin()) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.permission",
					null,
					"User has not got permission to list audit entries!",
					locale
				)
			);
		}

		if (!validatePageNumber(page)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.pagenumber",
					new Object[] { String.valueOf(page) },
					String.format("Invalid page number: %s", String.valueOf(page)),
					locale
				)
			);
		}

		if (!exporting && !validatePageSize(size)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.pagesize",
					new Object[] { String.valueOf(size) },
					String.format("Invalid page size: %s", String.valueOf(size)),
					locale
				)
			);
		}

		if (!validateFromToDate(from, to)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.fromtodate",
					new Object[] {from, to},
					String.format("Invalid from-to date, from: %s, to: %s (maximum range is one year)", from, to),
					locale
				)
			);
		}

		try {
			List<AuditTrailEntryDto> entries = auditTrailSupport.findLog(page,
					size,
					Arrays.asList(EntityCache.ARTIFACT_TYPE),
					projectIds,
					trackerIds,
					itemIds,
					eventTypes,
					from,
					to,
					userIds,
					orderBy);

			// Only artifact entries are counted, matching the query above.
			Integer max = auditTrailSupport.countLog(Arrays.asList(EntityCache.ARTIFACT_TYPE), projectIds, trackerIds, itemIds, eventTypes, from, to, userIds);

			return new PaginatedDtoList<AuditTrailEntryDto>(page, size, entries, max);
		} catch (Exception ex) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.permission.error",
					null,
					"Error occurred when tried to list permission entries!",
					locale
				), ex);
		}
	}

	@Override
	public PaginatedDtoList<AuditTrailEntryDto> listTrackerPermissions(UserDto loggedInUser, Locale locale, int page, int size, List<Integer> trackerIds, Date from, Date to,
			List<Integer> userIds, List<OrderBy> orderBy, boolean checkSysadminPermission) throws AuditServiceException {
		// With checkSysadminPermission false, any caller may list tracker permission entries.
		if (checkSysadminPermission && !EntityCache.getInstance().isSystemAdmin()) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.permission",
					null,
					"User has not got permission to list audit entries!",
					locale
				)
			);
		}

		if (!validatePageNumber(page)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.pagenumber",
					new Object[] { String.valueOf(page) },
					String.format("Invalid page number: %s", String.valueOf(page)),
					locale
				)
			);
		}

		// This method has no export flag, so the page size is always capped at MAX_PAGE_SIZE.
		if (!validatePageSize(size)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.pagesize",
					new Object[] { String.valueOf(size) },
					String.format("Invalid page size: %s", String.valueOf(size)),
					locale
				)
			);
		}

		if (!validateFromToDate(from, to)) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.invalid.fromtodate",
					new Object[] {from, to},
					String.format("Invalid from-to date, from: %s, to: %s (maximum range is one year)", from, to),
					locale
				)
			);
		}

		try {
			// tracker object ids and tracker field object ids
			List<Integer> objectIds = new ArrayList<>(trackerIds);
			// Tracker fields carry their own permission entries, so each field id is added next to
			// the tracker id and matched as an item id.
			for (Integer trackerId : trackerIds) {
				Map<Integer, Integer> trackerFieldIds = trackerFieldDao.getTrackerFieldIds(trackerId, true);
				objectIds.addAll(trackerFieldIds.values());
			}

			// Event types are fixed to permission create, delete and update by enum ordinal, so
			// reordering that enum changes which entries match.
			List<Integer> eventTypes = Arrays.asList(
				AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG.ordinal(),
				AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG.ordinal(),
				AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG.ordinal()
			);

			List<AuditTrailEntryDto> entries = auditTrailSupport.findLog(page,
					size,
					Arrays.asList(EntityCache.ARTIFACT_TYPE),
					/* projectIds */ null,
					/* trackerIds */ null,
					objectIds,
					eventTypes,
					from,
					to,
					userIds,
					orderBy);

			Integer max = auditTrailSupport.countLog(Arrays.asList(EntityCache.ARTIFACT_TYPE), null, null, objectIds, eventTypes, from, to, userIds);

			PaginatedDtoList<AuditTrailEntryDto> result = new PaginatedDtoList<AuditTrailEntryDto>(page, size, entries, max);

			// Metadata is loaded only for the returned page, after the count.
			auditTrailDao.loadMetadata(result.getList());

			return result;
		} catch (Exception ex) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.permission.error",
					null,
					"Error occurred when tried to list permission entries!",
					locale
				), ex);
		}
	}

	/**
	 * Finds audit entry by id.
	 *
	 * @param locale - locale
	 * @param id - entry id
	 * @param checkSysadminPermission - check that logged in user is system administrator
	 */
	@Override
	public AuditTrailEntryDto findEntryById(Locale locale, Integer id, boolean checkSysadminPermission) throws AuditServiceException {
		// Unlike the list methods, no page or date validation applies here.
		if (checkSysadminPermission && !EntityCache.getInstance().isSystemAdmin()) {
			throw new AuditServiceException(messageSource.getMessage(
					"sysadmin.audit.permission",
					null,
					"User has not got permission to list audit entries!",
					locale
				)
			);
		}

		AuditTrailEntryDto dto = auditTrailDao.findEntryById(id);

		// Metadata is loaded only when an entry exists; a missing id returns null with no error.
		if (dto != null) {
			auditTrailDao.loadMetadata(Collections.singletonList(dto));
		}

		return dto;
	}
}
