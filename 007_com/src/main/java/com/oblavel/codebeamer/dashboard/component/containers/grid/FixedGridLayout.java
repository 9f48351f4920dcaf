package com.oblavel.codebeamer.dashboard.component.containers.grid;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.Position;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.LayoutComponent;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetContainer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.LayoutType;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;

/**
 * Fixed-grid layout component. The layout components are organized in a predefined grid of columns and rows.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class FixedGridLayout implements WidgetContainer {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final String id;

	private final List<List<Widget>> widgets;

	private final Renderer<FixedGridLayout> htmlRenderer;

	private LayoutType layoutType = LayoutType.single_column;

	/*
	 * The components in the grid are organized in a matrix-like structure.
	 * The columns are organized the components are placed to the left-right
	 * and rows are organized into top-down fashion.
	 */

	public FixedGridLayout(@JsonProperty("id") String id, @JsonProperty("widgets") List<List<Widget>> widgets, @JsonProperty("layoutType") LayoutType layoutType,
			@JacksonInject("fixedGridLayoutHtmlRenderer") Renderer<FixedGridLayout> htmlRenderer) {
		// The "must not be null" message is also used when id is empty or whitespace, because
		// notBlank rejects those too.
		Validate.notBlank(id, NULL_MESSAGE_FORMAT, "id");
		Validate.notNull(widgets, NULL_MESSAGE_FORMAT, "widgets");
		Validate.notNull(htmlRenderer, NULL_MESSAGE_FORMAT, "htmlRenderer");
		this.id = id;
		this.widgets = widgets;
		this.htmlRenderer = htmlRenderer;
		// layoutType is stored as given, even null, which replaces the single_column default set
		// on the field.
		this.layoutType = layoutType;

		//Remove all null-s
		for (List<Widget> column : widgets) {
			// Nulls are stripped from the caller's own inner lists, so each column becomes dense
			// here. A column list that cannot be modified makes this throw.
			column.removeAll(Collections.singleton(null));
		}
	}

	@Override
	public LayoutComponent getChildById(String childId) {
		Validate.notNull(childId, NULL_MESSAGE_FORMAT, "childId");
		return getWidgetById(childId);
	}

	/**
	 * @return the id
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * @return the typeName
	 */
	@Override
	public String getTypeName() {
		return FixedGridLayout.class.getCanonicalName();
	}

	/**
	 * @return the widgets
	 * The components in the grid are organized in a matrix-like structure.
	 * The columns are organized the components are placed to the left-right
	 * and rows are organized into top-down fashion.
	 * The return value is the matrix with column major ordering. Every inner list contains
	 * the components for one column.
	 * In the inner lists null values might appear for empty cells.
	 */
	@Override
	public List<List<Widget>> getWidgets() {
		// Only the outer list is read-only. The column lists are the live ones, so a caller can
		// still change a column.
		return Collections.unmodifiableList(widgets);
	}

	/**
	 * Returns list of widget in this layout spanning entire width
	 *
	 * @return the list of widgets spannign entire width
	 */
	@JsonIgnore
	public List<Widget> getFullWidthWidgets() {
		List<Widget> result = new ArrayList<>();

		for (List<Widget> column : widgets) {
			for (Widget widget : column) {
				if (widget != null && widget.isPinned()) {
					result.add(widget);
				}
			}
		}

		return result;
	}

	public LayoutType getLayoutType() {
		return layoutType;
	}

	@Override
	public String renderToHtml(RenderingContext renderingContext) {
		return htmlRenderer.render(renderingContext, this);
	}

	@Override
	public Widget getWidgetById(String widgetId) {
		Validate.notBlank(widgetId, NULL_MESSAGE_FORMAT, "widgetId");
		Widget result = null;

		for (List<Widget> column : widgets) {
			for (Widget widget : column) {
				if (widget == null) continue;
				// The first match in column-major order wins. If two widgets share an id, the
				// later one is never returned.
				if (widget.getId().equals(widgetId)) return widget;
			}
		}

		return result;
	}

	@Override
	public void moveWidget(String widgetId, Position newPosition) {
		Validate.notBlank(widgetId, NULL_MESSAGE_FORMAT, "widgetId");
		Validate.notNull(newPosition, NULL_MESSAGE_FORMAT, "position");
		Widget widget = getWidgetById(widgetId);
		if (widget != null) {
			// The pinned widget is lifted out of the target column first so that newPosition's row
			// index counts only the other widgets. It is then put back at its old row.
			Position pinnedWidgetPosition = indexOfPinnedfWidget();
			Widget pinnedWidget = null;

			// Column numbers are compared with equals because Position hands back boxed Integers.
			if (pinnedWidgetPosition != null && pinnedWidgetPosition.getColumnNumber().equals(newPosition.getColumnNumber())) {
				pinnedWidget = widgets.get(pinnedWidgetPosition.getColumnNumber()).get(pinnedWidgetPosition.getRowNumber());
				removeWidget(pinnedWidgetPosition);
			}

			removeWidget(widget);
			addWidget(widget, newPosition);

			//Re-insert pinned widget to its position
			if (pinnedWidgetPosition != null & pinnedWidget != null && pinnedWidget != widget) {
				insertWidget(pinnedWidgetPosition, pinnedWidget);
			}
		}
	}

	/**
	 * Find the position where the full-width widget was inserted
	 */
	private Position indexOfPinnedfWidget() {
		Position result = null;

		for (int i = 0; i < widgets.size(); i++) {
			List<Widget> column = widgets.get(i);

			for (int j = 0; j < column.size(); j++) {
				Widget widget = column.get(j);

				if (widget != null && widget.isPinned()) {
					// Position takes (row, column), so j is the row and i is the column. For
					// example, a pinned widget in column 1 at row 2 gives new Position(2, 1).
					result = new Position(j, i);
					// The break leaves only the inner loop. Scanning continues in later columns,
					// so the position of the last pinned widget found is the one returned.
					break;
				}
			}
		}

		return result;
	}

	@Override
	public void addWidget(Widget widget, Position position) {
		Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");
		Validate.notNull(position, NULL_MESSAGE_FORMAT, "position");

		int columnNumber = position.getColumnNumber();
		// Rows never fail. A row past the end appends to the column, so row 99 in a column of 3
		// widgets lands at index 3.
		if (columnNumber < widgets.size()) {
			List<Widget> column = widgets.get(position.getColumnNumber());
			int rowNumber = position.getRowNumber();
			if (rowNumber >= column.size()) {
				// the row number is off the bottom of the column, so
				// append the widgets to the end
				column.add(widget);
			} else {
				Widget widgetAtNewPosition = column.get(rowNumber);
				if (widgetAtNewPosition == null) {
					// the widget's position is a null gap, so
					// put the new widget in the gap
					column.set(rowNumber, widget);
				} else {
					// the position is not empty, so insert the
					// widget in the desired location
					column.add(rowNumber, widget);
				}
			}
		} else {
			throw new IllegalArgumentException("Invalid column number: " + columnNumber);
		}
	}

	@Override
	public void removeWidget(String widgetId) {
		Validate.notBlank(widgetId, NULL_MESSAGE_FORMAT, "widgetId");
		Widget widget = getWidgetById(widgetId);
		removeWidget(widget);
	}

	/**
	 * Resize the grid layout to the size of the specified layout type, without losing any widgets.
	 *
	 * @param newLayoutType
	 */
	public void resize(LayoutType newLayoutType) {
		// layoutType is updated before the columns are adjusted. A failure part-way would leave
		// the type and the column count out of step.
		Validate.notNull(newLayoutType, NULL_MESSAGE_FORMAT, "newLayoutType");
		layoutType = newLayoutType;

		Integer numberOfColumns = layoutType.numberOfColumns;
		int currentNumberOfColumns = widgets.size();
		if (numberOfColumns > currentNumberOfColumns) {
			// need to increase the number of columns
			int newColumns = numberOfColumns - currentNumberOfColumns;
			for (int i = 0; i < newColumns; i++) {
				widgets.add(new ArrayList<Widget>());
			}
		} else if (numberOfColumns < currentNumberOfColumns) {
			// need to decrease the number of columns
			// put the widgets from the columns about to be
			// lost into the first column
			int columnsToRemove = currentNumberOfColumns - numberOfColumns;
			for (int i = 0; i < columnsToRemove; i++) {
				// Columns are removed from the right, and each removed column is appended to
				// column 0. Shrinking from 3 to 1 column puts column 2's widgets into column 0
				// first, then column 1's.
				List<Widget> columnToRemove = widgets.remove(widgets.size() - 1);
				widgets.get(0).addAll(columnToRemove);
			}
		}

	}

	@Override
	public void replaceWidget(Widget widget) {
		Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");

		for (List<Widget> column : widgets) {

			for (Widget tmp : column) {
				if (tmp != null && tmp.getId().equals(widget.getId())) {
					// indexOf uses equals, so it can find an earlier equal element rather than tmp
					// itself. The break stops only this column, so every column holding the id is
					// replaced.
					int columnIndex = column.indexOf(tmp);
					column.set(columnIndex, widget);
					break;
				}
			}

		}
	}

	@JsonIgnore
	public List<Widget> getWidgetsRowMajor() {
		int height = getHeight();
		List<Widget> result = new ArrayList<Widget>();

		// Gaps are filled with null so every row has one entry per column. Columns of sizes 2 and
		// 1 give [c0r0, c1r0, c0r1, null].
		for (int i = 0; i < height; i++) {
			for (List<Widget> column : widgets) {
				if (column.size() > i) {
					result.add(column.get(i));
				} else {
					result.add(null);
				}
			}
		}

		return result;
	}

	@JsonIgnore
	public int getHeight() {
		int height = 0;
		for (List<Widget> column : widgets) {
			// Height is the length of the longest column, and 0 when there are no columns.
			height = Math.max(height, column.size());
		}
		return height;
	}

	@Override
	public List<Widget> flattenHierarchy() {
		List<Widget> allWidgets = new ArrayList<Widget>();
		for (List<Widget> column : widgets) {
			for (Widget widget : column) {
				if (widget != null) {
					allWidgets.add(widget);
				}
			}
		}
		return allWidgets;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// layoutType is left out of toString, and also out of hashCode and equals below.
		return "FixedGridLayout [id=" + id + ", widgets=" + widgets + ", htmlRenderer=" + htmlRenderer + "]";
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 257;
		int result = 1;
		result = prime * result + ((htmlRenderer == null) ? 0 : htmlRenderer.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((widgets == null) ? 0 : widgets.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		FixedGridLayout other = (FixedGridLayout) obj;
		if (htmlRenderer == null) {
			if (other.htmlRenderer != null) return false;
		} else if (!htmlRenderer.equals(other.htmlRenderer)) return false;
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		if (widgets == null) {
			if (other.widgets != null) return false;
		} else if (!widgets.equals(other.widgets)) return false;
		return true;
	}

	/**
	 * @return the htmlRenderer
	 */
	protected Renderer<FixedGridLayout> getHtmlRenderer() {
		return htmlRenderer;
	}

	// private methods

	/**
	 * Remove the supplied widget from the component hierarchy.
	 * @param widget The widget to be removed.
	 */
	private void removeWidget(Widget widget) {
		if (widget != null) {
			for (List<Widget> column : widgets) {
				// This removes the first element equal to the widget, from the first column that
				// contains one.
				if (column.contains(widget)) {
					column.remove(widget);
					break;
				}
			}
		}
	}

	/**
	 * Remove the widget at the supplied position from the component hierarchy.
	 * @param position The position of the widget to be removed.
	 */
	private void removeWidget(Position position) {
		// The bounds check uses <= against size. An index equal to size passes the check, and then
		// get or remove throws IndexOutOfBoundsException.
		if (position != null && position.getColumnNumber() <= widgets.size() && position.getRowNumber() <= widgets.get(position.getColumnNumber()).size()) {
			List<Widget> column = widgets.get(position.getColumnNumber());
			column.remove(position.getRowNumber().intValue());
		}
	}

	/**
	 * Insert the supplied widget from the component hierarchy.
	 * @param widget The widget ot be inserted.
	 */
	private void insertWidget(Position position, Widget widget) {
		if (position != null && widget != null && position.getColumnNumber() <= widgets.size() && position.getRowNumber() <= widgets.get(position.getColumnNumber()).size()) {
			List<Widget> column = widgets.get(position.getColumnNumber());
			// Inserting at row == size appends, so a pinned widget can always go back at the end
			// of its column.
			column.add(position.getRowNumber().intValue(), widget);
		}
	}

	@Override
	public void replaceIdsAfterImport(Map<Integer, Map<Integer, Integer>> replacements, HttpServletRequest request) {
		// flattenHierarchy already skips null widgets. Attributes that are null are skipped here.
		List<Widget> allWidgets = flattenHierarchy();
		for (Widget widget : allWidgets) {
			if (widget != null) {
				Map<String, WidgetAttribute> attributes = widget.getAttributes();
				for (WidgetAttribute attribute : attributes.values()) {
					if (attribute != null) {
						attribute.replaceIdsAfterImport(replacements, request);
					}
				}
			}
		}
	}
}
