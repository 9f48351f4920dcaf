/*
 * Lets the tracker customization page's fields table select a field when its label is clicked.
 * Each label gets two onclick behaviors, and the second is built with the page's field editor root
 * form. selectField toggles the page model's selected field id and re-renders the table through
 * the Ajax target. All state lives in the owning CustomizeTrackerPage, whose loading indicator,
 * field editor, root form and model are reached through the stored page reference.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.FieldsTable;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors.IChoiceValuesProvider;

import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

class 
	CustomizeTrackerFieldsTable extends FieldsTable {
		/**
		 * Owning page and the only source of the indicator, editor, root form and model used
		 * below.
		 */
		final CustomizeTrackerPage customizeTrackerPage;

		CustomizeTrackerFieldsTable(CustomizeTrackerPage page, String id, IModel fieldsModel, IModel selectedFieldModel) {
			super(id, fieldsModel, selectedFieldModel);
			this.customizeTrackerPage = page;
		}

		@Override
		public String getAjaxIndicatorMarkupId() {
			// Ajax calls started from this table use the page's field editor loading indicator.
			return this.customizeTrackerPage.fieldEditorLoadingIndicator.getMarkupId();
		}

		@Override
		protected void setupFieldLabel(TrackerLayoutLabelDto field, Label label) {
			FieldsTable fieldsTable = this;
			AjaxEventBehavior selectOnClick = new FieldLabelSelectBehavior(this, "onclick", field, fieldsTable);
			label.add(new IBehavior[] { selectOnClick });
			FieldLabelSubmitBehavior rootFormBehavior = new FieldLabelSubmitBehavior(this,
					this.customizeTrackerPage.fieldEditorRootForm, "onclick", field, fieldsTable);
			label.add(new IBehavior[] { rootFormBehavior });
		}

		final boolean isFieldEditorVisible() {
			// True only when the editor and every one of its parents are visible, not just the
			// editor itself.
			return this.customizeTrackerPage.fieldEditor.isVisibleInHierarchy();
		}

		final void selectField(TrackerLayoutLabelDto field, FieldsTable fieldsTable, AjaxRequestTarget target) {
			Integer fieldId = field.getId();
			String fieldLabel = field.getLabel();
			CustomizeTrackerPage.logger.info("Clicked on Ajax label for field:" + fieldId + ", label:" + fieldLabel);

			// clicking the already selected field deselects it
			if ((this.customizeTrackerPage.getModel().getSelectedFieldId() != null)
					&& (this.customizeTrackerPage.getModel().getSelectedFieldId().equals(fieldId)))
				this.customizeTrackerPage.getModel().setSelectedFieldId(null);
			else {
				// Example: with field 5 selected, clicking field 5 clears the selection and
				// clicking field 7 selects 7; a null current id always leads here.
				this.customizeTrackerPage.getModel().setSelectedFieldId(fieldId);
			}

			// The table is re-rendered so the new selection shows; nothing else is added to the
			// target here.
			target.addComponent(fieldsTable);
		}

		@Override
		public IChoiceValuesProvider getChoiceValuesProvider() {
			// Comes from the page model, so the table shares the page's choice values.
			return this.customizeTrackerPage.getModel().getChoiceValuesProvider();
		}
	}
