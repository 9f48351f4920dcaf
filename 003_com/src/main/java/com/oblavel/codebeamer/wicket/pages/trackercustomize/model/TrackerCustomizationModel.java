/*
 * Keeps the editable state of a tracker's item form: the ordered list of all fields, the subset
 * shown on the form, the selected field, per-field and per-workflow-state access models,
 * workflow-state settings and choice options. The visible subset is recomputed from all fields
 * through a filter predicate, and getFields returns it in allFields order. getOccupationMatrix
 * lays the visible fields into a numColums-wide grid, and the move methods work by reordering
 * allFields and then reading the grid again. Layout, selection and permission changes are
 * announced through three event dispatchers. Subclasses supply the roles used for permission
 * comparison and filtering.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.IFieldEditorModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors.IChoiceValuesProvider;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.model.FieldFilter;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel;
import com.oblavel.codebeamer.wicket.utils.events.EventDispatcher;
import com.oblavel.codebeamer.wicket.utils.events.Listener;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.log4j.Logger;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * The tracker customizer model.
 */
public abstract class TrackerCustomizationModel implements Serializable, IReorderControlModel {
	private static final Logger logger = Logger.getLogger(TrackerCustomizationModel.class);

	/**
	 * Column count of the form grid; getOccupationMatrix builds its layout with it and pads each
	 * finished row up to this width.
	 */
	public static final int numColums = 3; //XX TODO make it configurable

	/**
	 * All fields in the tracker, listed here in order how they appear on Edit/Create Item form.
	 */
	protected List<TrackerLayoutLabelDto> allFields = new ArrayList<TrackerLayoutLabelDto>();

	/**
	 * The set of fields which are visible on the Edit/Create Item form.
	 */
	protected Set<TrackerLayoutLabelDto> visibleFields = new HashSet<TrackerLayoutLabelDto>();

	/**
	 * Id of the selected field, or null when nothing is selected; setSelectedFieldId fires a
	 * selection event on every call.
	 */
	protected Integer selectedFieldId = null;

	/**
	 * Default access model per field, created lazily by getFieldAccessModel(field) and dropped by
	 * deleteSelectedField; lookups go through the DTO's equals and hashCode.
	 */
	protected Map<TrackerLayoutLabelDto, FieldAccessModel> defaultFieldAccessModel = new HashMap<TrackerLayoutLabelDto, FieldAccessModel>();

	//store the choice values here
	protected Map<TrackerLayoutLabelDto, List<TrackerChoiceOptionDto>> choices = new HashMap<TrackerLayoutLabelDto, List<TrackerChoiceOptionDto>>();

	//event dispatcher objects ...
	private EventDispatcher<SelectedFieldChangeEvent> selectedFieldChangeDispatcher = new EventDispatcher<SelectedFieldChangeEvent>();
	/**
	 * Fired after any change to field order or visibility, once per public operation even when
	 * moveByOneRow takes several internal steps.
	 */
	private EventDispatcher<FieldLayoutChangeEvent> fieldLayoutChangeEventDispatcher = new EventDispatcher<FieldLayoutChangeEvent>();
	/**
	 * Passed to every FieldAccessModel built by createFieldAccessModel; also fired directly by
	 * removeWorkflowDependentSettings.
	 */
	private EventDispatcher<PermissionsChangeEvent> permissionsChangeEventDispatcher = new EventDispatcher<PermissionsChangeEvent>();

	/**
	 * field =&gt; (workflow state =&gt; settings)
	 */
	protected Map<TrackerLayoutLabelDto, LinkedHashMap<NamedDto, TrackerLayoutLabelDto>> workflowSettings = new LinkedHashMap<TrackerLayoutLabelDto, LinkedHashMap<NamedDto, TrackerLayoutLabelDto>>();

	// per workflow state roles
	protected Map<TrackerLayoutLabelDto, Map<NamedDto, FieldAccessModel>> defaultFieldAccessModelForWorkflowState = new HashMap<TrackerLayoutLabelDto, Map<NamedDto, FieldAccessModel>>();

	/**
	 * Decides which entries of allFields are visible; when null, updateVisibleFields shows every
	 * field.
	 */
	private Predicate fieldFilterPredicate;

	/**
	 * Installing the default filter already recomputes visibleFields and fires a layout event;
	 * allFields is still empty here, so the predicate and getRoles are not called yet.
	 */
	public TrackerCustomizationModel() {
		setFieldFilter(new FieldFilter());
	}

	/**
	 * EVENTS for the model
	 *
	 */
	public static class SelectedFieldChangeEvent extends EventObject {
		private TrackerLayoutLabelDto newSelectedField;

		public SelectedFieldChangeEvent(Object source, TrackerLayoutLabelDto newSelectedField) {
			super(source);
			this.newSelectedField = newSelectedField;
		}

		/**
		 * Narrows the source type; every fire method passes this model, so the cast holds for
		 * events created here.
		 */
		@Override
		public TrackerCustomizationModel getSource() {
			return (TrackerCustomizationModel) super.getSource();
		}

		public TrackerLayoutLabelDto getNewSelectedField() {
			return newSelectedField;
		}
	}

	public static class FieldLayoutChangeEvent extends EventObject {
		public FieldLayoutChangeEvent(Object source) {
			super(source);
		}

		@Override
		public TrackerCustomizationModel getSource() {
			return (TrackerCustomizationModel) super.getSource();
		}
	}

	/**
	 * Unlike the other two events, getSource is not narrowed and returns a plain Object.
	 */
	public static class PermissionsChangeEvent extends EventObject {
		public PermissionsChangeEvent(Object source) {
			super(source);
		}
	}

	private void fireSelectedFieldChange(TrackerLayoutLabelDto newSelectedField) {
		selectedFieldChangeDispatcher.fireEvent(new SelectedFieldChangeEvent(this, newSelectedField));
	}

	private void fireFieldLayoutChangeEvent() {
		fieldLayoutChangeEventDispatcher.fireEvent(new FieldLayoutChangeEvent(this));
	}

	public void addSelectedFieldChangeListener(Listener<SelectedFieldChangeEvent> listener) {
		selectedFieldChangeDispatcher.addListener(listener);
	}

	public void addFieldLayoutChangeListener(Listener<FieldLayoutChangeEvent> listener) {
		fieldLayoutChangeEventDispatcher.addListener(listener);
	}

	public void addPermissionsChangeListener(Listener<PermissionsChangeEvent> listener) {
		permissionsChangeEventDispatcher.addListener(listener);
	}

	/* In the order how they should be displayed among available fields */
	public List<TrackerLayoutLabelDto> getAllFields() {
		// Read-only view, so callers cannot reorder; order changes must go through the move and
		// reorder methods, which also fire events.
		return Collections.unmodifiableList(allFields);
	}

	/**
	 * Copies the entries into the existing list; it does not renumber offsets, recompute
	 * visibleFields or fire any event.
	 */
	public void setAllFields(List<TrackerLayoutLabelDto> allFields) {
		this.allFields.clear();
		this.allFields.addAll(allFields);
	}

	/**
	 * Return those fields which are part of the current layout.
	 */
	public List<TrackerLayoutLabelDto> getFields() {
		// Starting from allFields and keeping only visible entries makes the result follow form
		// order; e.g. allFields [A,B,C] with visible {C,A} gives [A,C]. Visible entries missing
		// from allFields are dropped.
		ArrayList<TrackerLayoutLabelDto> r = new ArrayList<TrackerLayoutLabelDto>();
		r.addAll(getAllFields());
		r.retainAll(visibleFields);

		return Collections.unmodifiableList(r);
	}


	/**
	 * The given set is stored as is, not copied, so later setVisible and addNewField calls change
	 * the caller's set too.
	 */
	public void setFields(Set<TrackerLayoutLabelDto> fields) {
		this.visibleFields = fields;
		fireFieldLayoutChangeEvent();
	}

	/**
	 * findField searches all fields, hidden ones included, so re-adding a hidden field with its
	 * existing id throws; setVisible is the way to show it again.
	 */
	public void addNewField(TrackerLayoutLabelDto field) {
		if (findField(field.getId()) != null) {
			throw new IllegalArgumentException("Field is already on the form:" + field);
		}
		this.visibleFields.add(field);
		if (!allFields.contains(field)) {
			allFields.add(field);
		}
		fixOrdinalNumbers();
		fireFieldLayoutChangeEvent();
	}

	/**
	 * Offsets run 0..n-1 over allFields, hidden fields included, so they record the full order and
	 * not just form positions.
	 */
	protected void fixOrdinalNumbers() {
		int offset = 0;
		for (TrackerLayoutLabelDto field : getAllFields()) {
			field.setOffset(offset++);
		}
	}

	/**
	 * Result of laying out the visible fields: each Point is (column x, row y), cellsPerFields
	 * maps a field id to the cells it covers, and emptyCells holds the padding cells at row ends.
	 */
	public static class OccupationMatrix {
		private int NumRows = 0;
		public final Map<Integer, List<Point>> cellsPerFields = new HashMap<Integer, List<Point>>();
		public final List<Point> emptyCells = new ArrayList<Point>(); //cells which are not occupied at the end of the rows

		public OccupationMatrix() {

		}

		/** @return {@link #emptyCells} */
		public List<Point> getEmptyCells() {
			return emptyCells;
		}

		/**
		 * A null id asks for the padding cells; an unknown id gets a fresh empty list that is not
		 * stored in the matrix.
		 */
		public List<Point> getOccupiedCells(Integer fieldId) {
			if (fieldId == null) {
				return emptyCells;
			}
			List<Point> cells = cellsPerFields.get(fieldId);
			if (cells == null) {
				return new ArrayList<Point>();
			}
			return cells;
		}

		/** @return the fieldId's TrackerLayoutLabelDto.getId() for the corresponding cell or null */
		public Integer getFieldOccupiesCell(int x, int y) {
			Point p = new Point(x, y);
			for (Integer fieldId : cellsPerFields.keySet()) {
				List<Point> points = cellsPerFields.get(fieldId);
				if (points.contains(p)) {
					return fieldId;
				}
			}
			return null;
		}

		/** @return {@link #NumRows} */
		public int getNumRows() {
			return NumRows;
		}

		/** Sets {@link #NumRows} to {@code numRows} */
		public void setNumRows(int numRows) {
			NumRows = numRows;
		}
	}

	/**
	 * Feeds each visible field's colspan and break-row flag, in order, into a
	 * FieldTableLayoutState; the callbacks record covered cells per field and the padding left
	 * when a row finishes.
	 */
	public OccupationMatrix getOccupationMatrix() {
		final OccupationMatrix matrix = new OccupationMatrix();

		FieldTableLayoutState layout = new FieldTableLayoutState(numColums) {
			@Override
			protected void onFinishRow() {
				// Padding runs from the current column to the last one; e.g. finishing row 2 at
				// column 1 adds (1,2) and (2,2).
				for (int i = getX(); i < numColums; i++) {
					matrix.emptyCells.add(new Point(i, getY()));
				}
			}
		};
		for (TrackerLayoutLabelDto field : getFields()) {
			final List<Point> cells = new ArrayList<Point>();
			// The entry is registered before occupyCell, so a field whose callback never runs
			// still maps to an empty list and not null.
			matrix.cellsPerFields.put(field.getId(), cells);
			layout.occupyCell(field.getColspan(), field.getBreakRow(), new FieldTableLayoutState.IRenderCallback() {
				@Override
				public void renderCell(int x, int y, int colspan) {
					// A span starting at column x covers x..x+colspan-1; renderCell(1,0,2) records
					// (1,0) and (2,0).
					for (int i = 0; i < colspan; i++) {
						cells.add(new Point(i + x, y));
					}
				}
			});
		}

		// pad the last row with empty cells
		layout.finishRow();

        //Set the number of final rows.
		//"layout.getY()" works like it is the run through the for loop above so we only need to reduce by the initial row.
		matrix.setNumRows(layout.getY()-1);

		// Built fresh on each call from the current order and never cached, so it always reflects
		// the latest move.
		return matrix;
	}


	/**
	 * Move the field one row up/down/left/right
	 */
	public void moveField(int fieldId, Direction dir) {
		// Moves only in directions getEnabledDirections allows for the field's current position;
		// after a successful move, offsets are renumbered once and a single layout event fires,
		// however many steps were taken.
		if (canMoveField(fieldId, dir)) {
			boolean moved = moveFieldSilent(fieldId, dir);
			if (moved) {
				fixOrdinalNumbers();
				fireFieldLayoutChangeEvent();
			}
		} else {
			logger.debug("Field with id=" + fieldId + " can not be moved to Direction=" + dir);
		}
	}

	/**
	 * Reorders allFields without renumbering offsets or firing events, so moveByOneRow can call it
	 * repeatedly and step back. Returns false when the id is not in allFields.
	 */
	private boolean moveFieldSilent(int fieldId, Direction dir) {
		TrackerLayoutLabelDto field = findField(fieldId);
		int idx = field == null ? -1 : allFields.indexOf(field);
		if (idx == -1) {
			return false;
		}
		boolean moved = false;
		switch (dir) {
		case UP:
			moved = moveByOneRow(fieldId, dir);
			break;
		case DOWN:
			moved = moveByOneRow(fieldId, dir);
			break;
		case LEFT:
			moved = moveBetweenVisibleFields(field, -1);
			break;
		case RIGHT:
			moved = moveBetweenVisibleFields(field, 1);
			break;
		default:
			throw new AssertionError("Forgot to add enum constant:" + dir);
		}
		return moved;
	}

	/**
	 * Swaps places with the neighbouring visible field and skips hidden fields in between. With
	 * allFields [A,h,B] and h hidden, moving A right gives [h,B,A], and moving B left gives
	 * [B,A,h].
	 */
	private boolean moveBetweenVisibleFields(TrackerLayoutLabelDto field, int delta) {
		List<TrackerLayoutLabelDto> visFields = getFields();
		int idx = visFields.indexOf(field);
		if (idx == -1) {
			return false;
		}
		int otheridx = idx + delta;
		// A field already first or last among visible fields cannot move further that way.
		if (otheridx < 0 || otheridx > (visFields.size() - 1)) {
			return false;
		}
		int oldIdx = allFields.indexOf(field);
		int newIdx = allFields.indexOf(visFields.get(otheridx));
		return moveFieldToIndex(oldIdx, newIdx);
	}

	/**
	 * Because of remove-then-insert, the field lands exactly at newIdx: moving forward puts it
	 * after the target field, moving back puts it before.
	 */
	private boolean moveFieldToIndex(int oldIndex, int newIdx) {
		newIdx = Math.max(newIdx, 0); //guard low range
		newIdx = Math.min(newIdx, getAllFields().size() - 1); //guard high range
		if (oldIndex != newIdx) {
			TrackerLayoutLabelDto field = allFields.remove(oldIndex);
			allFields.add(newIdx, field);
			return true;
		}
		return false;
	}

	/**
	 * A row move is done as repeated single left steps (UP) or right steps (DOWN). After each step
	 * the grid is rebuilt, and the loop stops once the field covers the cell straight above or
	 * below its start, or a step leaves it no closer.
	 */
	private boolean moveByOneRow(int fieldId, Direction dir) {
		OccupationMatrix oc = getOccupationMatrix();
		List<Point> originalcells = oc.getOccupiedCells(fieldId);
		if (originalcells.isEmpty()) {
			return false;
		}
		// The first recorded cell is the leftmost cell of the field's span; the target is that
		// column in the adjacent row.
		Point pos = originalcells.get(0);
		Point targetPosition = new Point(pos);
		Direction moveDir;
		Direction oppositeDir;
		if (dir == Direction.UP) {
			targetPosition.y--;
			moveDir = Direction.LEFT;
			oppositeDir = Direction.RIGHT;
		} else {
			targetPosition.y++;
			moveDir = Direction.RIGHT;
			oppositeDir = Direction.LEFT;
		}

		boolean moved = false;

		boolean USE_DISTANCE = true;

		// Smallest column distance to the target seen so far on the target row; stepping stops
		// when the distance no longer shrinks.
		int minDistance = Integer.MAX_VALUE;
		while (moveFieldSilent(fieldId, moveDir)) {
			moved = true;
			oc = getOccupationMatrix();
			List<Point> cells = oc.getOccupiedCells(fieldId);
			if (cells.isEmpty()) {
				// TOOD: error, a field vanished!
				return true;
			}
			Point now = cells.get(0);
			if (cells.contains(targetPosition)) {
				return true;
			}
			if (now.y == targetPosition.y) {
				//moved on the target row
				//check if the distance now is getting nearer
				int distance = Math.abs(now.x - targetPosition.x);
				// For example, with target column 1, landing at column 2 gives distance 1; if the
				// next step lands at column 0, distance 1 is not smaller, so the field steps back
				// to column 2.
				if (distance >= minDistance) {
					moveFieldSilent(fieldId, oppositeDir);
					return true;
				}
				minDistance = Math.min(minDistance, distance);
			}
			// This runs after the target-row checks, so a step that jumps past the target row
			// entirely is undone.
			if (Math.abs(now.y - pos.y) > 1) {
				//somehow the field has gone too far ... backtrack one
				//move back like if you move RIGHT, and overshoot, then move a LEFT
				moveFieldSilent(fieldId, oppositeDir);
				return true;
			}
		}
		// False only when the very first step failed; if the loop ends because no further step is
		// possible, the moves already made stand.
		return moved;
	}

	/**
	 * Linear search over all fields, hidden ones included; unboxing with intValue means every
	 * field in allFields needs a non-null id.
	 */
	public TrackerLayoutLabelDto findField(int fieldId) {
		int idx = 0;
		for (TrackerLayoutLabelDto field : getAllFields()) {
			if (field.getId().intValue() == fieldId) {
				return field;
			}
			idx++;
		}
		return null;
	}

	public boolean canMoveField(int fieldId, Direction dir) {
		return getEnabledDirections(Integer.valueOf(fieldId)).contains(dir);
	}


	/**
	 * Directions depend only on position among visible fields: any field but the first may go TOP,
	 * UP or LEFT, and any field but the last may go BOTTOM, DOWN or RIGHT. A lone visible field, a
	 * hidden field or a null id yields an empty set.
	 */
	private Set<Direction> getEnabledDirections(Integer fieldId) {
		EnumSet<Direction> dirs = EnumSet.noneOf(Direction.class);
		if (fieldId == null) {
			return dirs;
		}
		TrackerLayoutLabelDto field = findField(fieldId);
		if (field == null) {
			return dirs;
		}
		List<TrackerLayoutLabelDto> _visibleFields = getFields();

		int idx = _visibleFields.indexOf(field);
		if (idx == -1) {
			return dirs;
		}
		// XX: check if the colspans will result field size in range [1,numColumns], if we were to move this field to the actual position
		if (idx != 0) {
			dirs.add(Direction.TOP);
			dirs.add(Direction.UP);
			dirs.add(Direction.LEFT);
		}
		if (idx < (_visibleFields.size() - 1)) {
			dirs.add(Direction.BOTTOM);
			dirs.add(Direction.DOWN);
			dirs.add(Direction.RIGHT);
		}
		return dirs;
	}

	/**
	 * Compute what directions can the field move to
	 */
	public Set<Direction> getEnabledDirections() {
		return getEnabledDirections(getSelectedFieldId());
	}


	public Integer getSelectedFieldId() {
		return selectedFieldId;
	}

	/**
	 * Null both when nothing is selected and when the selected id is no longer in allFields.
	 */
	public TrackerLayoutLabelDto getSelectedField() {
		if (getSelectedFieldId() == null) {
			return null;
		}
		return findField(getSelectedFieldId());
	}

	/**
	 * Fires even when the id is unchanged; the event carries the looked-up field, which may be
	 * null.
	 */
	public void setSelectedFieldId(Integer selectedFieldId) {
		this.selectedFieldId = selectedFieldId;
		fireSelectedFieldChange(getSelectedField());
	}

	/**
	 * Returns the first id not used in allFields, counting up from 1000 for choices and 10000
	 * otherwise; e.g. with 10000 and 10001 taken, it returns 10002. Ids of unadded candidates are
	 * not reserved, so repeated calls return the same value.
	 */
	private synchronized Integer generateNewId(boolean choice) {
		int id;
		if (choice) {
			id = 1000;
		} else {
			id = 10000;
		}
		while (findField(id) != null) {
			id = id + 1;
		}
		return id;
	}

	/**
	 * Does nothing when nothing is selected, because addDuplicatedField ignores null.
	 */
	public void duplicateSelectedField() {
		TrackerLayoutLabelDto field = getSelectedField();
		addDuplicatedField(field);
	}

	/**
	 * The copy gets a fresh id and a prefixed label and is appended visible to allFields. Only the
	 * default access model is copied; per-state access models, workflow settings and choices stay
	 * with the original.
	 */
	public void addDuplicatedField(TrackerLayoutLabelDto field) {
		if (field != null) {
			logger.info("Duplicating field definition:" + field);
			TrackerLayoutLabelDto clone = new TrackerLayoutLabelDto(field);
			clone.setLabel("Copy of " + field.getLabel());
			clone.setId(generateNewId(false));
			addNewField(clone);
			// Selection listeners run before the copied access model is stored, so during that
			// event the copy has no access model of its own yet.
			setSelectedFieldId(clone.getId()); //will also fire the {@link #fireSelectedFieldChange} ...
			//copy the permissions, too ...
			defaultFieldAccessModel.put(clone, getFieldAccessModel(field, null).clone());
		}
	}

	/**
	 * Delete the field.
	 */
	public void deleteSelectedField() {
		// The field is only hidden; it stays in allFields (and so in getFieldsCanBeAdded) with its
		// workflow settings and choices, and the selection is not cleared.
		if (getSelectedFieldId() == null) {
			return;
		}
		TrackerLayoutLabelDto field = getSelectedField();
		if (field == null) {
			return;
		}
		setVisible(field, false);
		removeAllPermissions(field);
	}

	private void removeAllPermissions(TrackerLayoutLabelDto field) {
		defaultFieldAccessModel.remove(field);
		defaultFieldAccessModelForWorkflowState.remove(field);
	}

	public boolean isVisible(TrackerLayoutLabelDto field) {
		return visibleFields.contains(field);
	}

	/**
	 * Showing a field appends it to allFields when it is missing, without renumbering offsets; an
	 * event fires only when visibility actually changed.
	 */
	public void setVisible(TrackerLayoutLabelDto field, boolean visible) {
		boolean change = false;
		if (visible) {
			if (!allFields.contains(field)) {
				allFields.add(field);
			}
			if (!visibleFields.contains(field)) {
				visibleFields.add(field);
				change = true;
			}
		} else {
			change = visibleFields.remove(field);
		}
		if (change) {
			fireFieldLayoutChangeEvent();
		}
	}

	/**
	 * Hidden fields in form order, plus two placeholders built on each call. The placeholders are
	 * not stored, so as long as allFields is unchanged, every call returns new objects carrying
	 * the same ids.
	 */
	public List<TrackerLayoutLabelDto> getFieldsCanBeAdded() {
		List<TrackerLayoutLabelDto> fieldsCanBeAdded = new ArrayList<TrackerLayoutLabelDto>(allFields);
		fieldsCanBeAdded.removeAll(visibleFields);

		//ALWAYS allow adding a custom value.
		TrackerLayoutLabelDto newCustomField = createNewCustomField();
		fieldsCanBeAdded.add(newCustomField);
		TrackerLayoutLabelDto newCustomChoice = createNewCustomChoice();
		fieldsCanBeAdded.add(newCustomChoice);
		return fieldsCanBeAdded;
	}

	/**
	 * Input and value type 0 mark a field whose kind is not yet chosen; the id comes from the
	 * non-choice range.
	 */
	protected TrackerLayoutLabelDto createNewCustomField() {
		TrackerLayoutLabelDto newCustomField = new TrackerLayoutLabelDto();
		newCustomField.setId(generateNewId(false));
		newCustomField.setLabel("New custom field");
		newCustomField.setInputType(0); //not decided yet ...
		newCustomField.setValueType(0);
		return newCustomField;
	}

	/**
	 * Takes its id from the choice range; no input or value type is set here.
	 */
	protected TrackerLayoutLabelDto createNewCustomChoice() {
		TrackerLayoutLabelDto newCustomChoice = new TrackerLayoutLabelDto();
		newCustomChoice.setId(generateNewId(true));
		newCustomChoice.setLabel("New custom choice");
		return newCustomChoice;
	}

	/**
	 * Reading a field's access model also creates and stores an empty one, so a lookup changes
	 * defaultFieldAccessModel.
	 */
	private FieldAccessModel getFieldAccessModel(TrackerLayoutLabelDto field) {
		FieldAccessModel accessModel = defaultFieldAccessModel.get(field);
		if (accessModel == null) {
			accessModel = createFieldAccessModel();
			defaultFieldAccessModel.put(field, accessModel);
		}
		return accessModel;
	}

	/**
	 * Subclasses may override this factory; the permissions dispatcher is attached here, so an
	 * override has to set it as well.
	 */
	protected FieldAccessModel createFieldAccessModel() {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating a new FieldAccessModel");
		}
		FieldAccessModel fa = new FieldAccessModel();
		fa.setEventDispatcher(permissionsChangeEventDispatcher);
		return fa;
	}


	/**
	 * @param field
	 * @param status
	 * @return default if status is null, otherwise permissions for the field in that status
	 */
	public FieldAccessModel getFieldAccessModel(TrackerLayoutLabelDto field, NamedDto status) {
		FieldAccessModel model;
		if (status == null) {
			model = getFieldAccessModel(field);
		} else {
			model = getFieldAccessModelForWorkflow(field, status);
		}
		return model;
	}

	/**
	 * The returned editor model calls getSelectedField each time it is asked for its field, so it
	 * follows later selection changes instead of keeping one field.
	 */
	public IFieldEditorModel getFieldEditorModelForSelectedField() {
		return new AbstractFieldEditorModel(this) {
			@Override
			public TrackerLayoutLabelDto getField() {
				return trackerCustomizationModel.getSelectedField();
			}
		};
	}

	/**
	 * Reorder fields on the layout form, so that the order will be as the one specified in newOrder.
	 */
	public void reorderFieldsById(List<Integer> newOrder) {
		Collections.sort(allFields, new Comparator<TrackerLayoutLabelDto>() {
			@Override
			public int compare(TrackerLayoutLabelDto o1, TrackerLayoutLabelDto o2) {
				int idx1 = newOrder.indexOf(o1.getId());
				int idx2 = newOrder.indexOf(o2.getId());
				return idx1 - idx2;
			}
		});
		fireFieldLayoutChangeEvent();
	}

	/**
	 * Returns the modifiable List of choices of the field (created on first access),
	 * or an empty list if no field is given.
	 */
	public List<TrackerChoiceOptionDto> getChoices(TrackerLayoutLabelDto field) {
		// The immutable empty list rejects additions; callers that add must pass a field.
		if (field == null) {
			return Collections.emptyList();
		}
		// The stored list itself is returned and created on first access, so callers' additions
		// and removals change the model directly.
		List<TrackerChoiceOptionDto> result = choices.get(field);
		if (result == null) {
			result = new ArrayList<TrackerChoiceOptionDto>();
			choices.put(field, result);
		}
		return result;
	}

	/**
	 * Static, so all model instances share this counter; it hands out -2, -3, and so on.
	 */
	private static int transientIdGen = -1;

	/** Generate a negative number! */
	private static Integer nextTransientId() {
		return --transientIdGen;
	}

	/**
	 * Any negative id counts as transient, which is the range nextTransientId hands out.
	 */
	protected boolean isTransientChoice(TrackerChoiceOptionDto choice) {
		return choice.getId().intValue() < 0;
	}

	/** @param field set the choice id to the field's id */
	public TrackerChoiceOptionDto addNewChoice(TrackerLayoutLabelDto field) {
		if (field == null) {
			logger.warn("Can not add a new choice value, since no field is provided/selected!");
			return null;
		}
		TrackerChoiceOptionDto choice = new TrackerChoiceOptionDto();
		choice.setId(nextTransientId());
		choice.setLabelId(field.getId());
		choice.setName("");
		choice.setVisible(Boolean.TRUE);
		int maxOffset = 0;
		for (TrackerChoiceOptionDto c : getChoices(field)) {
			if (c.getOffset() != null) {
				maxOffset = Math.max(maxOffset, c.getOffset().intValue());
			}
		}
		choice.setOffset(maxOffset + 1);
		getChoices(field).add(choice);
		return choice;

	}

	/**
	 * Each getObject call reads the live choice list, so the Wicket model shows additions made
	 * after it was created.
	 */
	public IChoiceValuesProvider getChoiceValuesProvider() {
		return new IChoiceValuesProvider() {

			@Override
			public IModel<List<TrackerChoiceOptionDto>> getChoices(final TrackerLayoutLabelDto field) {
				return new Model() {
					@Override
					public Serializable getObject() {
						return (Serializable) TrackerCustomizationModel.this.getChoices(field);
					}
				};
			}
		};
	}

	/** @return the list of possible workflow states */
	public List<TrackerChoiceOptionDto> getWorkflowStatuses() {
		// Workflow states are the choice options of the field with id 7; the call to getChoices
		// also registers an empty choice list for that field.
		TrackerLayoutLabelDto field = findField(7);
		if (field == null) {
			return Collections.emptyList();
		}
		List<TrackerChoiceOptionDto> workflowStatuses = getChoices(field);
		if (workflowStatuses == null) {
			return Collections.emptyList();
		}
		return workflowStatuses;
	}

	/**
	 * Return the settings map of the workflow state.
	 */
	public Map<NamedDto, TrackerLayoutLabelDto> getWorkflowSettings(TrackerLayoutLabelDto field) {
		// Created and stored on first access, so callers' changes persist; the LinkedHashMap keeps
		// states in insertion order.
		LinkedHashMap<NamedDto, TrackerLayoutLabelDto> wf = workflowSettings.get(field);
		if (wf == null) {
			wf = new LinkedHashMap<NamedDto, TrackerLayoutLabelDto>();
			workflowSettings.put(field, wf);
		}
		return wf;
	}

	public void addWorkflowSettings(TrackerLayoutLabelDto field, NamedDto state, TrackerLayoutLabelDto settings) {
		getWorkflowSettings(field).put(state, settings);
	}

	/**
	 * Drops both the state's settings and its state-specific access model, then notifies
	 * permission listeners.
	 */
	public void removeWorkflowDependentSettings(TrackerLayoutLabelDto field, NamedDto state) {
		getWorkflowSettings(field).remove(state);
		removeFieldAccessModelForWorkflow(field, state);
		//fire changes also in the RolePermissionToolbar ...
		firePermissionsChangeEvent();
	}

	private void firePermissionsChangeEvent() {
		permissionsChangeEventDispatcher.fireEvent(new PermissionsChangeEvent(this));
	}

	/**
	 * @return the field's access model for the workflow state, created as a copy of the default one if missing
	 */
	private FieldAccessModel getFieldAccessModelForWorkflow(TrackerLayoutLabelDto field, NamedDto state) {
		// The per-state model starts as a clone of the default and is stored on first read, so
		// merely reading a state's permissions creates an entry.
		Map<NamedDto, FieldAccessModel> statusPerms = defaultFieldAccessModelForWorkflowState.get(field);
		if (statusPerms == null) {
			statusPerms = new HashMap<NamedDto, FieldAccessModel>();
			defaultFieldAccessModelForWorkflowState.put(field, statusPerms);
		}
		FieldAccessModel fieldAccessModel = statusPerms.get(state);
		if (fieldAccessModel == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cloning fieldAccessModel of default.");
			}
			FieldAccessModel def = getFieldAccessModel(field);
			fieldAccessModel = def.clone();
			if (logger.isDebugEnabled()) {
				logger.debug("Clone finished.");
			}
			statusPerms.put(state, fieldAccessModel);
		}
		return fieldAccessModel;
	}

	private void removeFieldAccessModelForWorkflow(TrackerLayoutLabelDto field, NamedDto state) {
		Map<NamedDto, FieldAccessModel> statusPerms = defaultFieldAccessModelForWorkflowState.get(field);
		if (statusPerms != null) {
			statusPerms.remove(state);
		}
	}

	/**
	 * This is a site-specific method.
	 * @return whether this model supports using the workflow. By default this returns true.
	 */
	public boolean isUsingWorkflow() {
		return true;
	}

	/**
	 * Covers hidden fields too, since it walks allFields.
	 */
	public void compactWorkflowSettings() {
		for (TrackerLayoutLabelDto field : getAllFields()) {
			compactWorkflowSettings(field);
		}
	}

	/**
	 * For each workflow state, the state-specific access model is dropped when it grants the same
	 * permissions as the default for every role from getRoles. Only then are the state's settings
	 * checked, and they are dropped when the required flag and default value both match the
	 * field's own.
	 */
	public void compactWorkflowSettings(TrackerLayoutLabelDto field) {
		logger.debug("Compacting workflow dependent settings for: " + field);
		Map<NamedDto, TrackerLayoutLabelDto> wfSettings = getWorkflowSettings(field);
		FieldAccessModel defPermissions = getFieldAccessModel(field);
		for (TrackerChoiceOptionDto status : getWorkflowStatuses()) {
			// This call creates the state model from the default clone if it is missing, so every
			// state is compared.
			FieldAccessModel workflowPermissions = getFieldAccessModel(field, status);

			if (defPermissions.equalPermissions(getRoles(), workflowPermissions)) {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format(
						"Removing permissions for workflow-status <%s> of field <%s>, because it is same as the default permissions for this field", status,
						field));
				}
				//same permissions.
				removeFieldAccessModelForWorkflow(field, status);

				TrackerLayoutLabelDto statusSetting = wfSettings.get(status);
				if (statusSetting != null) {
					//see if something is modifed
					EqualsBuilder eq = new EqualsBuilder();
					eq.append(field.getRequired(), statusSetting.getRequired());
					eq.append(field.getDefaultValue(), statusSetting.getDefaultValue());
					//compare the with default ...
					if (eq.isEquals()) {
						if (logger.isDebugEnabled()) {
							logger.debug(String.format(
								"Removing workflow dependent value for workflow-status <%s> of field <%s>, because it is same as default values for this field", status,
								field));
						}
						wfSettings.remove(status);
					}
				}
			}
		}
	}

	/**
	 * loop thru all the custom fields and make sure they have a unique id
	 */
	protected void fixNewCustomFieldsType() {
		for (TrackerLayoutLabelDto field : getAllFields()) {
			// Ids are reassigned while iterating; generateNewId sees ids assigned earlier in this
			// loop, and the field's own current id, as taken.
			if (field.isChoiceField() || field.isUserDefined()) {
				Integer type = field.getValueType();
				if (type != null) {
					switch (type) {
					case 1005:
						field.setValueType(null);
						field.setId(generateNewId(true));
						break;

					case 1006:
						field.setValueType(null);
						field.setId(generateNewId(true));
						break;
					case 1007:
						throw new AssertionError("The custom fields can not be USER_REFERENCE_TYPES!");
					default:
						field.setId(generateNewId(false));
					}
				}
			}
		}
	}

	/**
	 * Roles over which permissions are compared in compactWorkflowSettings and matched in
	 * FieldFilterPredicate.
	 */
	protected abstract List<RoleDto> getRoles();

	/**
	 * Accepts the fields whose permissions match the given {@link FieldFilter}.
	 */
	public class FieldFilterPredicate implements Serializable, Predicate {
		private FieldFilter fieldFilter;

		private FieldFilterPredicate(FieldFilter fieldFilter) {
			this.fieldFilter = fieldFilter;
		}

		@Override
		public boolean evaluate(Object object) {
			TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) object;
			if (logger.isDebugEnabled()) {
				logger.debug("Filtering field by FieldFilterPredicate:" + field);
			}
			// A null status filter selects the default access model; evaluating the predicate
			// creates missing access models as a side effect.
			FieldAccessModel fa = getFieldAccessModel(field, fieldFilter.getStatusFilterValue());
			// With a role filter, only that role is checked; otherwise any role from getRoles that
			// matches is enough, and an empty role list rejects every field.
			if (fieldFilter.getRolesFilterValue() != null) {
				return isRoleMatch(fa, fieldFilter.getRolesFilterValue());
			} else {
				for (RoleDto role : getRoles()) {
					if (isRoleMatch(fa, role)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * When forEditing is null, either read or edit is enough; TRUE requires edit, and FALSE
		 * requires read alone.
		 */
		private boolean isRoleMatch(FieldAccessModel fa, RoleDto role) {
			//TODO: issue: edit is implies read, so if have edit on, then we shall have edit|read on
			boolean hasReadPermission = fa.hasPermission(role, FieldAccessModel.Permission.READ);
			boolean hasEditPermission = fa.hasPermission(role, FieldAccessModel.Permission.EDIT);
			if (fieldFilter.getForEditing() == null) {
				return hasReadPermission || hasEditPermission;
			} else {
				return Boolean.TRUE.equals(fieldFilter.getForEditing()) ? hasEditPermission : hasReadPermission;
			}
		}

		@Override
		public String toString() {
			return "FieldFilterPredicate[filter=" + fieldFilter + "]";
		}
	}

	/**
	 * Change the filter: the selected fields must match the criteria in the filter.
	 */
	public void setFieldFilter(FieldFilter fieldFilter) {
		setFieldFilterPredicate(new FieldFilterPredicate(fieldFilter));
	}

	/**
	 * Replacing the predicate recomputes the visible fields at once and fires a layout event.
	 */
	public void setFieldFilterPredicate(Predicate fieldFilterPredicate) {
		this.fieldFilterPredicate = fieldFilterPredicate;
		updateVisibleFields();
	}

	/** Recomputes the visible fields, e.g. when the {@link #fieldFilterPredicate} changes. */
	public void updateVisibleFields() {
		// Starting from all fields means fields hidden earlier by deleteSelectedField or
		// setVisible reappear if they pass the predicate; CollectionUtils.filter removes the rest
		// in place.
		Set<TrackerLayoutLabelDto> newFields = new HashSet<TrackerLayoutLabelDto>(getAllFields());
		if (fieldFilterPredicate != null) {
			CollectionUtils.filter(newFields, fieldFilterPredicate);
		}
		logger.debug("Updating visible fields matching with predicate: " + fieldFilterPredicate + ", which are:" + newFields);
		setFields(newFields);
	}
}
