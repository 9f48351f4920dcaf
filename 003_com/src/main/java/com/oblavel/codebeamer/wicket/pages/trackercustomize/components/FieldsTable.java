/*
 * Renders a list of fields as a table three field columns wide, giving each field a label cell and
 * a default-value editor cell. On every render the row repeater is cleared and the list is
 * replayed through a FieldTableLayoutState. Its row callbacks create row containers and pad short
 * rows, while each field's callback adds the two cells. The field whose id equals
 * selectedFieldModel gets extra CSS classes, and its label is kept for getSelectedFieldLabel.
 * Subclasses provide the choice values provider and the Ajax indicator markup id.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors.FieldEditorFactory;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors.IChoiceValuesProvider;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.FieldTableLayoutState;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.extensions.ajax.markup.html.AjaxIndicatorAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

public abstract class FieldsTable extends Panel implements IAjaxIndicatorAware {
	
	private static final transient Logger logger = Logger.getLogger(FieldsTable.class);

	/**
	 * Holds one container per table row; cleared and refilled on every render.
	 */
	private RepeatingView fieldsTableRow;
	/**
	 * The row and cell repeater being filled; both are set only while renderFieldsTable runs and
	 * are nulled afterwards.
	 */
	private WebMarkupContainer currentRow;
	private WebMarkupContainer currentCellRepeater;
	
	protected Label selectedFieldLabel;	// Label of the selected field, set by the last render

	private IModel<Integer> selectedFieldModel;
	
	private List<TrackerLayoutLabelDto> getModel() {
		
		return (List<TrackerLayoutLabelDto>)getDefaultModelObject();
	}
	
	public FieldsTable(String id, IModel<List<TrackerLayoutLabelDto>> model, IModel<Integer> selectedFieldModel) {
		super(id, model);
		this.selectedFieldModel = selectedFieldModel;

		setOutputMarkupId(true);
		add(new AjaxIndicatorAppender());

		fieldsTableRow = new RepeatingView("fieldsTableRow");
		// Hidden until the first row is started, so an empty field list renders no rows.
		fieldsTableRow.setVisible(false);
		add(fieldsTableRow);

	}

	@Override
	protected void onBeforeRender() {
		super.onBeforeRender();
		logger.info("Rebuilding FieldsTable from model:" + getModel());
		// Cells from the previous render are removed before rebuilding, so they don't pile up.
		fieldsTableRow.removeAll();
		renderFieldsTable();
	}


	private void addComponentAsCellToTable(Component cell, int colspan) {
		currentCellRepeater.add(cell);
		// A colspan attribute is added only for spans wider than one HTML cell.
		if (colspan > 1) {
			cell.add(new SimpleAttributeModifier("colspan", String.valueOf(colspan)));
		}
	}




	private void renderFieldsTable() {
		// Each field column takes two HTML cells (label and data), so a full row spans six cells.
		final int numColumns = 3;
		FieldTableLayoutState layout = new FieldTableLayoutState(numColumns) {
			@Override
			protected void onStartRow() {
				currentRow = new WebMarkupContainer("row" + getY());
				fieldsTableRow.add(currentRow);
				fieldsTableRow.setVisible(true);
				
				currentCellRepeater = new RepeatingView("fieldsTableCell");
				currentRow.add(currentCellRepeater);
			}
			
			@Override
			protected void onFinishRow() {
				// The remaining field columns are padded with one blank cell of twice that width;
				// for example, with getX() at 1 of 3 columns, missingCells is 2 and the blank cell
				// gets colspan 4.
				int missingCells = getNumColums() - getX();
				if (missingCells>0) {
					Label cell = new Label("finishRow" + getY(), "");
					addComponentAsCellToTable(cell, missingCells*2);
				}
			}
			
		};
		// Stays null if the selected field is not in the list.
		selectedFieldLabel = null;	// Set again when the selected field is rendered
		for (final TrackerLayoutLabelDto field : getModel()) {
			layout.occupyCell(field.getColspan(), field.getBreakRow(),
				new FieldTableLayoutState.IRenderCallback() {
					
					@Override
					public void renderCell(int x, int y, int colSpan) {
						// A field with a null id, or with no selected id in the model, is never
						// marked selected.
						final boolean selected = field.getId()!=null && field.getId().equals(selectedFieldModel.getObject());
						Label labelCell = renderLabelCell(field, selected);
						if (selected) {
							selectedFieldLabel = labelCell;
						}
						renderDataCell(field, colSpan, selected);
					}

					private Label renderLabelCell(final TrackerLayoutLabelDto fieldForCell, final boolean selected) {

						Label labelCell = createFieldLabel(fieldForCell);
						addComponentAsCellToTable(labelCell, 1);
						labelCell.setOutputMarkupId(true);

						String cssClass = "labelCell";
						if (selected) {
							cssClass += " selectedField";
						}

						cssClass += " " + (Boolean.TRUE.equals(fieldForCell.getRequired()) ? "mandatory" : "optional");
						labelCell.add(new SimpleAttributeModifier("class", cssClass));
						setupFieldLabel(fieldForCell, labelCell);
						return labelCell;
					}


					private void renderDataCell(final TrackerLayoutLabelDto fieldToRender, int colspan, final boolean selected) {
						Component fieldEditor = FieldEditorFactory.createEditorForDefaultValue(
								fieldToRender, "dataCell" + fieldToRender.getId(), getChoiceValuesProvider());
						// A field spanning colspan columns covers 2*colspan HTML cells, one of
						// which is its label; for example, colspan 2 leaves a data cell of colspan
						// 3.
						addComponentAsCellToTable(fieldEditor, 2 * colspan - 1);

						String cssClass = "dataCell";
						if (selected) {
							cssClass += " selectedField selectedFieldData";
						}

						fieldEditor
							.add(new SimpleAttributeModifier("style", "white-space:nowrap"))
							.add(new SimpleAttributeModifier("class", cssClass));
						fieldEditor.setOutputMarkupId(true);
					}


				});
		}
		// Closes and pads the last row; the references are then cleared so they don't keep
		// pointing at rendered components.
		layout.finishRow();
		currentRow = null;
		currentCellRepeater = null;
	}

	public abstract IChoiceValuesProvider getChoiceValuesProvider();


	/**
	 * Can be overriden to customize field label.
	 */
	protected Label createFieldLabel(final TrackerLayoutLabelDto field) {
		// The component id is built from the field id, so it is unique within the row for distinct
		// ids.
		return new Label("field" + field.getId(), field.getLabel());
	}

	/**
	 * Can be overriden to set up the created field label.
	 */
	protected void setupFieldLabel(final TrackerLayoutLabelDto field, final Label label) {
	}

	@Override
	public abstract String getAjaxIndicatorMarkupId();


	/**
	 * Null before the first render and whenever the selected field was not rendered.
	 */
	public Label getSelectedFieldLabel() {
		return selectedFieldLabel;
	}

}
