/*
 * Turns REST field value models into the values a tracker item field holds and writes them onto
 * the item. Each field id is looked up through the field converter for the calling user and
 * tracker. A missing field raises ResourceNotFoundException, and a field the access checker does
 * not allow writing raises ResourceForbiddenException. Plain fields go through getValue, which
 * dispatches on the model type to a raw value, an assignee, one choice option or a list of
 * referenced entities. Table fields go through setTableRows, which converts every row into a cell
 * array and hands the whole table to the field handler in one call.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.controller.rest.v2.exception.BadRequestException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractSingleFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AssigneeFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.GroupFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.OptionChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.ProjectChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.RepositoryChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.RoleFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.SingleOptionChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.TrackerChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.TrackerItemChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.TrackerItemTableFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.TrackerItemTableRowFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.UserChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.UserFieldValueModel;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TrackerItemFieldValueResolver {

	/**
	 * Collaborators are set once by the constructor. userManager resolves user groups for assignee
	 * values, the DAOs look up referenced entities, and fieldConverter finds layout fields by id.
	 */
	protected UserManager userManager;

	private UserDao userDao;

	private RoleDao roleDao;

	private ProjectDao projectDao;

	private TrackerDao trackerDao;

	private TrackerItemDao trackerItemDao;

	private TrackerLayoutDao trackerLayoutDao;

	private ScmRepositoryDao scmRepositoryDao;

	private TrackerItemFieldConverter fieldConverter;

	@Autowired
	public TrackerItemFieldValueResolver(UserManager userManager,
			TrackerLayoutDao trackerLayoutDao,
			UserDao userDao,
			RoleDao roleDao,
			ProjectDao projectDao,
			TrackerDao trackerDao,
			TrackerItemDao trackerItemDao,
			ScmRepositoryDao scmRepositoryDao,
			TrackerItemFieldConverter fieldConverter) {
		super();
		this.userManager = userManager;
		this.trackerLayoutDao = trackerLayoutDao;
		this.userDao = userDao;
		this.roleDao = roleDao;
		this.projectDao = projectDao;
		this.trackerDao = trackerDao;
		this.trackerItemDao = trackerItemDao;
		this.scmRepositoryDao = scmRepositoryDao;
		this.fieldConverter = fieldConverter;
	}

	/**
	 * The cast boxes the primitive field id so the call reaches the Integer overload below instead
	 * of calling itself again.
	 */
	public TrackerChoiceOptionDto resolve(UserDto user, TrackerDto tracker, int fieldId, Integer optionId) throws ResourceNotFoundException {
		return resolve(user, tracker, (Integer) fieldId, optionId);
	}

	public TrackerChoiceOptionDto resolve(UserDto user, TrackerDto tracker, Integer fieldId, Integer optionId) throws ResourceNotFoundException {
		// A null field id yields null without any lookup. An unknown field id, or an option the
		// field does not have, raises ResourceNotFoundException instead.
		if (fieldId == null) {
			return null;
		}
		Optional<TrackerLayoutLabelDto> fieldOptional = getField(user, tracker, fieldId);
		if (!fieldOptional.isPresent()) {
			throw new ResourceNotFoundException(MessageFormatterUtil.format("Field({}) is not found by id", fieldId), "/");
		}
		return getChoiceOptionDto(fieldOptional.get(), optionId);
	}

	public void setTableFieldValuesOf(UserDto user,
			TrackerItemDto trackerItem,
			AccessChecker accessChecker,
			List<TrackerItemTableFieldValueModel> tableValues) throws ResourceNotFoundException, BadRequestException, ResourceForbiddenException {
		// Null or empty input leaves the item untouched. Otherwise each table is written in list
		// order, and a failure stops the loop with the earlier tables already set.
		if (CollectionUtils.isEmpty(tableValues)) {
			return;
		}
		for (TrackerItemTableFieldValueModel tableField : tableValues) {
			setTableRows(user, trackerItem, accessChecker, tableField.getFieldId(), tableField.getRows());
		}
	}

	public void setFieldValuesOf(UserDto user,
			TrackerItemDto trackerItem,
			AccessChecker accessChecker,
			List<AbstractFieldValueModel> customFieldValues) throws ResourceNotFoundException, BadRequestException, ResourceForbiddenException {
		if (CollectionUtils.isEmpty(customFieldValues)) {
			return;
		}
		// Values are applied one at a time. When a later entry fails its lookup, access or parse
		// step, the fields set by earlier entries stay set on the item.
		for (AbstractFieldValueModel fieldValue : customFieldValues) {
			Optional<TrackerLayoutLabelDto> fieldOptional = getField(user, trackerItem.getTracker(), fieldValue.getFieldId());
			if (!fieldOptional.isPresent()) {
				throw new ResourceNotFoundException(MessageFormatterUtil.format("Field({}) is not found by id", fieldValue.getFieldId()), "/");
			}
			// Only a ParseException raised in this block is turned into BadRequestException,
			// carrying its message; the not found and forbidden exceptions thrown here pass
			// through unchanged.
			try {
				TrackerLayoutLabelDto field = fieldOptional.get();
				if (!accessChecker.hasWriteAccess(field)) {
					throw new ResourceForbiddenException(MessageFormatterUtil.format("Field with {} id is not writable", field.getId()), "/");
				}
				field.setValue(trackerItem, getValue(fieldValue, field));
			} catch (ParseException e) {
				throw new BadRequestException(e.getMessage(), "/");
			}
		}
	}

	public void setFieldValuesOf(UserDto user, TrackerItemDto trackerItem, AccessChecker accessChecker, Integer tableFieldId, List<TrackerItemTableRowFieldValueModel> rows)
			throws ResourceNotFoundException, BadRequestException, ResourceForbiddenException {
		setTableRows(user, trackerItem, accessChecker, tableFieldId, rows);
	}

	/**
	 * Dispatches on the runtime type and takes the first match. Single-value models pass their
	 * value through as is, assignees become a group, role or user, single-option choices become
	 * one option, and other choice models become a list. Any other model type raises
	 * IllegalArgumentException.
	 */
	public Object getValue(AbstractFieldValueModel fieldValues, TrackerLayoutLabelDto field) throws ResourceNotFoundException, BadRequestException {
		if (fieldValues instanceof AbstractSingleFieldValueModel) {
			return ((AbstractSingleFieldValueModel) fieldValues).getValue();
		}
		if (fieldValues instanceof AssigneeFieldValueModel) {
			return getAssigneeValue((AssigneeFieldValueModel) fieldValues);
		}
		// Yields one TrackerChoiceOptionDto and raises not found when the field lacks the option,
		// whereas the list case below drops unknown option ids without reporting them.
		if (fieldValues instanceof SingleOptionChoiceFieldValueModel) {
			return getSingleChioceFieldValue((SingleOptionChoiceFieldValueModel) fieldValues, field);
		}
		if (fieldValues instanceof AbstractChoiceFieldValueModel) {
			return getChioceFieldValues((AbstractChoiceFieldValueModel) fieldValues, field);
		}
		throw new IllegalArgumentException("Field value is not supported");
	}

	/**
	 * Looks the id up among the field's options and demands exactly one match. Zero matches (an
	 * unknown id, or a field without options) raise ResourceNotFoundException, and so do several
	 * distinct options with that id, which lets getOnlyElement below succeed.
	 */
	public TrackerChoiceOptionDto getChoiceOptionDto(TrackerLayoutLabelDto field, Integer optionId) throws ResourceNotFoundException {
		List<TrackerChoiceOptionDto> options = getChoiceOptionDtos(field, Arrays.asList(optionId));
		if (CollectionUtils.size(options) != 1) {
			throw new ResourceNotFoundException(MessageFormatterUtil.format("Option({}) id of field({}) is not found", optionId, field.getId()), "/");
		}
		return Iterables.getOnlyElement(options);
	}

	public List<? extends NamedDto> getChioceFieldValues(AbstractChoiceFieldValueModel fieldValues, TrackerLayoutLabelDto field) throws BadRequestException {
		// BooleanUtils.isFalse is true only for an explicit FALSE, so a field with null
		// multipleSelection accepts several values. For example, values [3, 5] on a field marked
		// single-selection are rejected with BadRequestException, while [3] passes.
		if (BooleanUtils.isFalse(field.getMultipleSelection()) &&
				CollectionUtils.size(fieldValues.getValues()) > 1) {
			throw new BadRequestException(MessageFormatterUtil.format("Multiple values are not allowed for field ({})", field.getId()), "/");
		}

		// Option ids are matched against the field's own options, so ids the field does not have
		// are dropped rather than reported. The result follows the option map's order, not the
		// request order.
		if (fieldValues instanceof OptionChoiceFieldValueModel) {
			@SuppressWarnings("unchecked")
			List<Integer> optionIds = (List<Integer>) fieldValues.getValues();
			return getChoiceOptionDtos(field, optionIds);
		}
		if (fieldValues instanceof UserChoiceFieldValueModel) {
			@SuppressWarnings("unchecked")
			List<Integer> userIds = (List<Integer>) fieldValues.getValues();
			return userDao.findById(userIds);
		}
		if (fieldValues instanceof ProjectChoiceFieldValueModel) {
			@SuppressWarnings("unchecked")
			List<Integer> projectIds = (List<Integer>) fieldValues.getValues();
			return projectDao.findById(projectIds);
		}
		if (fieldValues instanceof TrackerChoiceFieldValueModel) {
			@SuppressWarnings("unchecked")

			List<Integer> trackerIds = (List<Integer>) fieldValues.getValues();
			return trackerDao.findById(trackerIds);
		}
		// Tracker items are wrapped so this branch, like the others, returns a list of NamedDto.
		if (fieldValues instanceof TrackerItemChoiceFieldValueModel) {
			@SuppressWarnings("unchecked")
			List<Integer> trackerItemIds = (List<Integer>) fieldValues.getValues();
			return findTrackerItems(trackerItemIds);
		}
		if (fieldValues instanceof RepositoryChoiceFieldValueModel) {
			@SuppressWarnings("unchecked")
			List<Integer> reposirotyItemIds = (List<Integer>) fieldValues.getValues();
			return scmRepositoryDao.findById(reposirotyItemIds);
		}
		throw new IllegalArgumentException("Field value is not supported");
	}

	/**
	 * User and role lookups here take the calling user. Each model is tested against all three
	 * types independently, so a model matching none adds nothing instead of failing. Null or empty
	 * input gives an empty list. Groups contribute their attributes object, unlike
	 * getAssigneeValue, which returns the group itself.
	 */
	public List<NamedDto> resolve(UserDto user, List<AssigneeFieldValueModel> assignees) {
		if (CollectionUtils.isEmpty(assignees)) {
			return Collections.emptyList();
		}
		List<NamedDto> assigneeDtos = new ArrayList<>();
		for (AssigneeFieldValueModel assignee : assignees) {
			if (assignee instanceof UserFieldValueModel) {
				assigneeDtos.add(userDao.findById(user, assignee.getValue()));
			}
			if (assignee instanceof RoleFieldValueModel) {
				assigneeDtos.add(roleDao.findById(user, assignee.getValue()));
			}
			if (assignee instanceof GroupFieldValueModel) {
				assigneeDtos.add(userManager.getUserGroup(assignee.getValue()).getAttributes());
			}
		}
		return assigneeDtos;
	}

	/**
	 * An empty or null lookup result short-circuits to an empty list; otherwise each item is
	 * wrapped in a TrackerItemReferenceWrapperDto.
	 */
	private List<? extends NamedDto> findTrackerItems(List<Integer> trackerItemIds) {
		List<TrackerItemDto> trackerItems = trackerItemDao.findById(trackerItemIds);
		if (CollectionUtils.isEmpty(trackerItems)) {
			return Collections.emptyList();
		}
		return trackerItems
				.stream()
				.map(TrackerItemReferenceWrapperDto::new)
				.collect(Collectors.toList());
	}

	/**
	 * Unlike resolve for assignee lists, these lookups do not take a user, a group resolves to the
	 * UserGroup itself, and an unknown assignee type raises IllegalArgumentException.
	 */
	private Object getAssigneeValue(AssigneeFieldValueModel fieldValues) {
		if (fieldValues instanceof GroupFieldValueModel) {
			Integer userGroupId = ((GroupFieldValueModel) fieldValues).getValue();
			return userManager.getUserGroup(userGroupId);
		}
		if (fieldValues instanceof RoleFieldValueModel) {
			Integer roleGroupId = ((RoleFieldValueModel) fieldValues).getValue();
			return roleDao.findById(roleGroupId);
		}
		if (fieldValues instanceof UserFieldValueModel) {
			Integer userGroupId = ((UserFieldValueModel) fieldValues).getValue();
			return userDao.findById(userGroupId);
		}
		throw new IllegalArgumentException("Field value is not supported");
	}

	/**
	 * Builds the whole table before anything is written. The table field must be writable, and
	 * each request row becomes an Object array whose cells follow the field's table column order.
	 */
	private TrackerItemFieldHandler.Table convertToTable(TrackerItemDto trackerItem,
			AccessChecker accessChecker,
			TrackerLayoutLabelDto tableField,
			List<TrackerItemTableRowFieldValueModel> rows) throws ResourceNotFoundException, BadRequestException, ResourceForbiddenException {
		if (!accessChecker.hasWriteAccess(tableField)) {
			throw new ResourceForbiddenException(MessageFormatterUtil.format("Field with {} id is not writable", tableField.getId()), "/");
		}
		List<Object[]> rowValues = new ArrayList<>();
		for (TrackerItemTableRowFieldValueModel row : rows) {
			rowValues.add(convertValues(trackerItem, accessChecker, tableField, tableField.getTableColumns(), row));
		}
		// The collected rows become a two-dimensional array with one inner array per request row,
		// in request order.
		return new TrackerItemFieldHandler.Table(tableField, tableField.getTableColumns(), false, rowValues.toArray(new Object[0][0]));
	}

	private Object[] convertValues(TrackerItemDto trackerItem,
			AccessChecker accessChecker,
			TrackerLayoutLabelDto tableField,
			List<TrackerLayoutLabelDto> columns,
			TrackerItemTableRowFieldValueModel row) throws ResourceNotFoundException, BadRequestException, ResourceForbiddenException {
		// Indexes the row's values by field id so each column can find its own value.
		// Collectors.toMap throws IllegalStateException when a row repeats a field id.
		Map<Integer, AbstractFieldValueModel> cache = row
				.getFieldValues()
				.stream()
				.collect(Collectors.toMap(AbstractFieldValueModel::getFieldId, Function.identity()));

		if (!accessChecker.hasWriteAccess(tableField)) {
			throw new ResourceForbiddenException(MessageFormatterUtil.format("Field with {} id is not writable", tableField.getId()), "/");
		}

		// Walks the layout columns rather than the request values, so the array has one cell per
		// column. A column the row leaves out gets null, and values whose ids are not columns are
		// ignored. For columns with ids 10 and 11 and a row giving only 11, the result is [null,
		// value of 11].
		List<Object> cols = new ArrayList<>();
		for (TrackerLayoutLabelDto field : columns) {
			AbstractFieldValueModel col = cache.get(field.getId());
			cols.add(col == null ? null : getValue(col, field));
		}
		return cols.toArray();
	}

	/**
	 * Finds the table field for the item's tracker and converts all rows before calling setTable,
	 * so a failure in any row means setTable is never reached.
	 */
	private void setTableRows(UserDto user, TrackerItemDto trackerItem, AccessChecker accessChecker, Integer tableFieldId, List<TrackerItemTableRowFieldValueModel> rows)
			throws ResourceNotFoundException, BadRequestException, ResourceForbiddenException {
		Optional<TrackerLayoutLabelDto> tableFieldOptional = fieldConverter.getField(user, trackerItem.getTracker(), tableFieldId);
		if (!tableFieldOptional.isPresent()) {
			// Unlike the other lookups, this not found error carries a path template filled with
			// the item id and the table field id.
			throw new ResourceNotFoundException("Table field of tracker item is not found", "/item/{itemId}/field/table/{tableFieldId}", trackerItem.getId(), tableFieldId);
		}
		TrackerItemFieldHandler.Table table = convertToTable(trackerItem, accessChecker, tableFieldOptional.get(), rows);
		TrackerItemFieldHandler.getInstance(user).setTable(user, trackerItem, table);
	}

	private NamedDto getSingleChioceFieldValue(SingleOptionChoiceFieldValueModel fieldValue, TrackerLayoutLabelDto field) throws ResourceNotFoundException {
		return getChoiceOptionDto(field, fieldValue.getValue());
	}

	@SuppressWarnings("unchecked")
	private List<TrackerChoiceOptionDto> getChoiceOptionDtos(TrackerLayoutLabelDto field, Collection<Integer> optionIds) {
		// The layout DAO returns option maps keyed by field id for the whole tracker, and the raw
		// cast reads this field's entry. A null or empty entry means no options, so every
		// requested id goes unmatched.
		Map<Object, TrackerChoiceOptionDto> optionField = (Map) trackerLayoutDao.getTrackerChoiceOptions(field.getTracker()).get(field.getId());
		if (MapUtils.isEmpty(optionField)) {
			return Collections.emptyList();
		}
		// Filters the field's options rather than the requested ids, so an id requested twice
		// still yields at most one entry per option. distinct removes equal options that repeat
		// among the map values.
		return optionField
				.values()
				.stream()
				.filter(o -> optionIds.contains(o.getId()))
				.distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Every field lookup in this class except the one in setTableRows goes through here;
	 * setTableRows calls fieldConverter directly with the same arguments.
	 */
	private Optional<TrackerLayoutLabelDto> getField(UserDto user, TrackerDto tracker, Integer fieldId) {
		return fieldConverter.getField(user, tracker, fieldId);
	}

}
