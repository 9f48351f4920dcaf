package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Inbox DAO; it does not extend BaseDao and declares its own CRUD methods.
 */
public interface InboxDao {

	/**
	 * Creates a new inbox, assigns an ID to it
	 *
	 * @param dto
	 */
	public void create(InboxDto dto);

	/**
	 * Deletes the inbox or inboxes
	 *
	 * @param loggedInUser
	 * @param inboxId
	 */
	public void delete(UserDto loggedInUser, Integer inboxId);

	/**
	 * Deletes the inbox or inboxes
	 *
	 * @param loggedInUser
	 * @param inboxId
	 */
	public void delete(UserDto loggedInUser, Collection<?> inboxId);


	/**
	 * Updates an existing inbox
	 *
	 * @param inbox
	 */
	public void update(InboxDto inbox);

	/**
	 * Finds by Id
	 *
	 * @param id
	 * @return
	 */
	public InboxDto findById(Integer id);

	/**
	 * Finds All inboxes with the exception of the default one
	 *
	 * @return list of finds
	 */
	public List<InboxDto> findAllEnabled();

	/**
	 * Find all inboxes
	 * @return List of InboxDto
	 */
	public List<InboxDto> findAll();

	/**
	 * Find the default inbox
	 *
	 * @return
	 */
	public InboxDto findDefault();

	/***
	 * Finds all inboxes that are not assigned to a tracker (have no parent).
	 * @return list of inboxes
	 */
	public List<InboxDto> findAllUnused();

	/**
	 * Finds the inbox for a tracker
	 *
	 * @return
	 */
	public InboxDto findByTracker(TrackerDto tracker);

	/**
	 * Updates Inbox last access date
	 * @param inbox
	 */
	public void setLastAccess(InboxDto inbox);

	/**
	 * Return last inbox access date
	 * @param inbox
	 * @return
	 */
	public Date getLastAccess(InboxDto inbox);

}
