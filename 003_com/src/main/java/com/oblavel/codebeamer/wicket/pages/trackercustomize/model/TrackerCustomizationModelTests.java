/*
 * Unit tests for the tracker customization model. They drive a TestTrackerCustomizationModel built
 * in onSetUp for tracker id 1, move fields in four directions, and compare the resulting
 * occupation matrix or field order with expected grids and id lists. Grid checks go through
 * expectLayout, which on a mismatch builds a side-by-side dump with layout2Str and the static
 * fieldNames map. A separate test drives FieldTableLayoutState directly, recording its row start
 * and finish callbacks into a buffer to check when rows open and close and how the x/y cursor
 * moves.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel.Direction;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.TrackerCustomizationModel.OccupationMatrix;

import java.awt.Point;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TrackerCustomizationModelTests extends AbstractCodeBeamerTests implements TestFields {
	private TestTrackerCustomizationModel model;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		TrackerDto tracker = new TrackerDto();
		tracker.setId(1);
		// A fresh model is built before every test, so each test starts from the grid given in
		// layout1 and from the field order checked at the start of testMovingWhenNotAllVisible.
		model = new TestTrackerCustomizationModel(tracker, false);
	}

	public void testMovingFields() {
		// Rows are indexed by y and columns by x. CATEGORY appears twice in row 1 because it spans
		// two cells, and null marks a cell that must belong to no field.
		final Integer[][] layout1 = {
				{ PRIORITY, STATUS    , ASSIGNED_TO },
				{ CATEGORY, CATEGORY  , SEVERITY },
				{ RESOLUTION, null    , null },
				{ START_DATE, END_DATE, null },
		};
		expectLayout(model, layout1);

		// Moving right swaps PRIORITY with its right neighbour STATUS, and the other rows stay as
		// they were.
		model.moveField(PRIORITY, Direction.RIGHT);
		final Integer[][] layout2 = {
				{ STATUS, PRIORITY    , ASSIGNED_TO },
				{ CATEGORY, CATEGORY  , SEVERITY },
				{ RESOLUTION, null    , null },
				{ START_DATE, END_DATE, null },
		};
		expectLayout(model, layout2);

		assertCanMove(model, STATUS, false, true, true, false);  // cannot be moved up/left
		assertCanMove(model, CATEGORY, true, true, true, true);  // can be moved to all directions
		assertCanMove(model, END_DATE, true, false, false, true);  // END_DATE cell has no right or down neighbor

		model.moveField(PRIORITY, Direction.LEFT);
		expectLayout(model, layout1);

		// ASSIGNED_TO closes the gap in row 0, PRIORITY takes the third cell of row 1 after
		// CATEGORY's two cells, and SEVERITY is pushed into row 2 ahead of RESOLUTION.
		model.moveField(PRIORITY, Direction.DOWN);
		final Integer[][] layout3 = {
				{ STATUS, ASSIGNED_TO , null },
				{ CATEGORY, CATEGORY  , PRIORITY },
				{ SEVERITY, RESOLUTION, null },
				{ START_DATE, END_DATE, null },
		};
		expectLayout(model, layout3);

		model.moveField(PRIORITY, Direction.DOWN);
		final Integer[][] layout4 = {
				{ STATUS, ASSIGNED_TO, null },
				{ CATEGORY, CATEGORY, SEVERITY },
				{ RESOLUTION, PRIORITY, null },
				{ START_DATE, END_DATE, null },
		};
		expectLayout(model, layout4);

		// PRIORITY drops into the last row between START_DATE and END_DATE, which pushes END_DATE
		// one cell to the right.
		model.moveField(PRIORITY, Direction.DOWN);
		final Integer[][] layout5 = {
				{ STATUS, ASSIGNED_TO, null },
				{ CATEGORY, CATEGORY, SEVERITY },
				{ RESOLUTION, null, null },
				{ START_DATE, PRIORITY, END_DATE },
		};
		expectLayout(model, layout5);

		model.moveField(PRIORITY, Direction.DOWN);
		final Integer[][] layout6 = {
				{ STATUS, ASSIGNED_TO, null },
				{ CATEGORY, CATEGORY, SEVERITY },
				{ RESOLUTION, null, null },
				{ START_DATE, END_DATE, PRIORITY },
		};
		expectLayout(model, layout6);

		// PRIORITY is already in the last row, so a further DOWN move leaves the layout unchanged.
		model.moveField(PRIORITY, Direction.DOWN);
		expectLayout(model, layout6);

		// Moving the two-cell CATEGORY up puts it at the start of row 0. The other fields reflow
		// behind it in order and fill the earlier gaps, leaving three full rows; layout7 lists
		// only those rows, so row 3 is not checked.
		model.moveField(CATEGORY, Direction.UP);
		final Integer[][] layout7 = {
				{ CATEGORY, CATEGORY, STATUS },
				{ ASSIGNED_TO, SEVERITY, RESOLUTION },
				{ START_DATE, END_DATE, PRIORITY },
		};
		expectLayout(model, layout7);
	}

	/**
	 * All four directions are queried before any assertion, so the failure message shows the full
	 * expected and actual tuples rather than stopping at the first mismatch.
	 */
	private void assertCanMove(final TestTrackerCustomizationModel customizationModel, Integer fieldId, final boolean up,
			final boolean right, final boolean down, final boolean left) {
		final boolean canMoveUp = customizationModel.canMoveField(fieldId, Direction.UP);
		final boolean canMoveRight = customizationModel.canMoveField(fieldId, Direction.RIGHT);
		final boolean canMoveDown = customizationModel.canMoveField(fieldId, Direction.DOWN);
		final boolean canMoveLeft = customizationModel.canMoveField(fieldId, Direction.LEFT);

		String failmsg = String.format("Field %d should be movable to (up=%s,right=%s,down=%s,left=%s), "
				+ "but the model reports (%s,%s,%s,%s)",fieldId, up, right, down, left, canMoveUp, canMoveRight, canMoveDown, canMoveLeft);

		assertEquals(failmsg, up, canMoveUp);
		assertEquals(failmsg, right, canMoveRight);
		assertEquals(failmsg, down, canMoveDown);
		assertEquals(failmsg, left, canMoveLeft);
	}

	/**
	 * The check runs one way only: each cell listed in layout must be among the cells the matrix
	 * reports for that field. A null entry passes null to getOccupiedCells. Cells outside the
	 * array, and extra cells that a field occupies, are not checked.
	 */
	private void expectLayout(TrackerCustomizationModel customizationModel, final Integer[][] layout) {
		OccupationMatrix matrix = customizationModel.getOccupationMatrix();

		for (int y = 0; y < layout.length; y++) {
			Integer[] row = layout[y];
			for (int x = 0; x < row.length; x++) {
				Integer fieldId = row[x];
				List<Point> cells = matrix.getOccupiedCells(fieldId);

				boolean found = false;
				for (Point cell : cells) {
					// The whole list is scanned without breaking early; found stays true once any
					// cell equals (x,y).
					found = found || cell.x == x && cell.y == y;
				}

				if (!found) {
					// describe what was expected and what was found
					String msg = String.format(
							"Cell (%d,%d) should be occupied by field %d, but it is used by %d. The cells for this field are: %s",
							x, y, fieldId, matrix.getFieldOccupiesCell(x, y), cells);

					String layoutText = layout2Str(layout, matrix);
					msg = msg + "\n matrix: (first value is the expected, 2nd is the actual):\n" + layoutText;
					fail(msg);
				}
			}
		}
	}

	/**
	 * Used only to print readable names in failure dumps; an id missing from the map prints as
	 * null.
	 */
	private static Map<Integer, String> fieldNames = new HashMap<Integer, String>();
	static {
		fieldNames.put(PRIORITY, "PRIORITY");
		fieldNames.put(STATUS, "STATUS");
		fieldNames.put(ASSIGNED_TO, "ASSIGNED_TO");
		fieldNames.put(CATEGORY, "CATEGORY");
		fieldNames.put(SEVERITY, "SEVERITY");
		fieldNames.put(RESOLUTION, "RESOLUTION");
		fieldNames.put(START_DATE, "START_DATE");
		fieldNames.put(END_DATE, "END_DATE");
	}
	/**
	 * Each cell prints the expected name right-aligned to width 9, then "|" and the actual
	 * occupant. For example, expected PRIORITY with actual STATUS gives " PRIORITY|STATUS".
	 */
	private String layout2Str(Integer[][] layout, OccupationMatrix mtx) {
		StringBuffer buf = new StringBuffer();
		for (int y = 0; y < layout.length; y++) {
			Integer[] row = layout[y];
			for (int x = 0; x < row.length; x++) {
				Integer fieldId = row[x];
				if (x != 0) buf.append(",");
				buf.append(String.format("%9s", fieldId == null ? null : fieldNames.get(fieldId)));
				Integer mtxfield = mtx.getFieldOccupiesCell(x, y);
				buf.append(String.format("|%s", mtxfield == null ? null : fieldNames.get(mtxfield)));
			}
			buf.append("\n");
		}
		return buf.toString();
	}

	/**
	 * Find the appropriate neighbor when some of the fields are hidden.
	 */
	public void testMovingWhenNotAllVisible() {
		// The two trailing ids are fields beyond the eight named constants, and they must keep
		// their positions in every check below.
		assertFieldsAreInOrder(model.getAllFields(),new Integer[] {
			PRIORITY, STATUS, ASSIGNED_TO, CATEGORY, SEVERITY, RESOLUTION, START_DATE, END_DATE, 4,6});

		// set only status, category and start date visible
		model.setFields(new HashSet(Arrays.asList(new TrackerLayoutLabelDto[]{
				model.findField(STATUS.intValue()), model.findField(CATEGORY.intValue()),
				model.findField(START_DATE.intValue())})));
		// With only STATUS, CATEGORY and START_DATE visible, CATEGORY's left neighbour is STATUS.
		// CATEGORY is therefore placed just before STATUS in the full list, while every hidden
		// field keeps its relative order.
		model.moveField(CATEGORY, Direction.LEFT);
		assertFieldsAreInOrder(model.getAllFields(),new Integer[] {  // order of not rendered fields must not change
				PRIORITY, CATEGORY, STATUS, ASSIGNED_TO, SEVERITY, RESOLUTION, START_DATE, END_DATE, 4,6});

		// Moving right puts CATEGORY directly after STATUS rather than back after ASSIGNED_TO,
		// because hidden fields are skipped when the neighbour is chosen.
		model.moveField(CATEGORY, Direction.RIGHT);
		assertFieldsAreInOrder(model.getAllFields(),new Integer[] {
			PRIORITY, STATUS, CATEGORY, ASSIGNED_TO, SEVERITY, RESOLUTION, START_DATE, END_DATE, 4,6});

		// getFields holds only the visible fields, in their new order.
		assertFieldsAreInOrder(model.getFields(), new Integer[]{
				STATUS, CATEGORY, START_DATE });
	}

	/**
	 * Checks that the given list contains the given fields in the given order (expectedFieldIds).
	 *
	 * @param fields  the list to check
	 * @param expectedFieldIds  the expectation: these field ids must be in this order in fields.
	 * @throw AssertionError  if the order does not match.
	 */
	@SuppressWarnings("unchecked")
	private void assertFieldsAreInOrder(List<TrackerLayoutLabelDto> fields,Integer[] expectedFieldIds) {
		// The comparator lets an expected Integer match a TrackerLayoutLabelDto by id, and a
		// result of 0 counts as a match. Any other element type throws IllegalArgumentException.
		assertEqualIterators(Arrays.asList(expectedFieldIds).iterator(), fields.iterator(),new Comparator() {
			public int compare(Object o1, Object o2) {
				Integer id1 = extractId(o1);
				Integer id2 = extractId(o2);
				return id1.compareTo(id2);
			}

			private Integer extractId(Object o1) {
				if (o1 instanceof Integer) {
					return (Integer) o1;
				} else if (o1 instanceof TrackerLayoutLabelDto) {
					return ((TrackerLayoutLabelDto) o1).getId();
				} else {
					throw new IllegalArgumentException("Invalid object type:" + o1.getClass().getName());
				}
            }
		});
	}

	public void testFieldTableLayoutState() {
		final StringBuffer buf = new StringBuffer();
		// The value 3 acts as the row width in the steps below: cells of widths 1 and 2 fill a
		// row, and the next cell wraps.
		FieldTableLayoutState state = new FieldTableLayoutState(3) {
			@Override
			protected void onStartRow() {
				buf.append("<TR>");
			}
			@Override
			protected void onFinishRow() {
				buf.append("</TR>");
			}
		};
		state.finishRow();  // no cell has been rendered yet
		assertEquals("Because no cells rendered yet, no rows should be rendered either!", 0, buf.length());
		assertStateCellPosition(state, 0, 0);

		state.occupyCell(1, false);  // first cell of the first row
		assertEquals("<TR>", buf.toString());
		assertStateCellPosition(state, 1, 0);

		buf.append("<TD>blah</TD>");
		// finishRow closes the open row through onFinishRow and moves the cursor to x=0 of the
		// next row.
		state.finishRow();
		assertEquals("<TR><TD>blah</TD></TR>", buf.toString());
		assertStateCellPosition(state, 0, 1);

		buf.setLength(0);  // clear the stringbuffer
		// After reset the cursor is back at (0,0), as the following position check shows.
		state.reset();
		state.occupyCell(1, false);
		buf.append("<TD>firstCell</TD>");
		assertStateCellPosition(state, 1, 0);

		state.occupyCell(2, false);
		buf.append("<TD>secondCell</TD>");
		assertStateCellPosition(state, 3, 0);

		state.occupyCell(1, false);  // no room left in the current row, so a new row is started
		buf.append("<TD>thirdCell</TD>");
		assertStateCellPosition(state, 1, 1);
		state.finishRow();
		assertEquals("<TR><TD>firstCell</TD><TD>secondCell</TD></TR><TR><TD>thirdCell</TD></TR>", buf.toString());
		assertStateCellPosition(state, 0, 2);

		buf.setLength(0);  // clear the stringbuffer
		state.reset();
		// With true, the first cell still goes into the empty row 0. The width-2 cell at x=1 then
		// opens row 1 even though 1+2 fits in 3, giving (2,1), and the following false cell
		// continues that row to x=3.
		state.occupyCell(1, true);
		buf.append("<TD>firstCell</TD>");
		assertStateCellPosition(state, 1, 0);

		state.occupyCell(2, true);
		buf.append("<TD>secondCell</TD>");
		assertStateCellPosition(state, 2, 1);

		state.occupyCell(1, false);
		buf.append("<TD>thirdCell</TD>");
		assertStateCellPosition(state, 3, 1);
		state.finishRow();
		assertEquals("<TR><TD>firstCell</TD></TR><TR><TD>secondCell</TD><TD>thirdCell</TD></TR>", buf.toString());
		assertStateCellPosition(state, 0, 2);
	}

    private void assertStateCellPosition(FieldTableLayoutState state, int x, int y) {
        assertEquals(x, state.getX());
        assertEquals(y, state.getY());
    }
}
