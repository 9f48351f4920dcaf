package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionStatus;

/**
 * Choice option DAO; besides the base CRUD it supports batch creation and per-field replacement of
 * the options of a tracker field.
 */
public interface ChoiceOptionDao extends BaseDao<ChoiceOptionDto>, ReferableDao<ChoiceOptionDto> {

	/**
	 * Creates all given options within the caller's transaction, so a failure can be rolled back
	 * together with the caller's other work.
	 */
	void create(TransactionStatus transaction, Collection<ChoiceOptionDto> choiceOptions) throws Exception;

	/**
	 * Fetches all the choice options for a tracker that are used at least once.
	 *
	 * @param tracker
	 * @return a map with the field id as key and an id->choice mapping as values
	 */
	Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(TrackerDto tracker);

	/**
	 * Sets the choice options of one tracker field, recording the author and modification time
	 * passed in rather than taking them from elsewhere.
	 */
	void setTrackerFieldChoiceOptions(UserDto author, Date modifiedAt, TrackerLayoutLabelDto field, Collection<? extends TrackerChoiceOptionDto> choiceOptions);

	/**
	 * Change the labels, colors or abbreviations of the choice options
	 *
	 * @param author
	 * @param modifiedAt
	 * @param choiceOptions
	 * @return the list of affected tracker IDs
	 */
	Set<Integer> changeChoiceOptions(UserDto author, Date modifiedAt, Collection<? extends TrackerChoiceOptionDto> choiceOptions);

}
