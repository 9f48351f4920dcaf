/*
 * Edits the per-workflow-state settings of a field. The user picks a state from the "Available"
 * drop down to add it, which stores a clone of the field as that state's settings; each added
 * state then gets a table row with a required flag, a default value editor, field access settings
 * and a delete link. StatusesModel splits the model's workflow statuses into used and available
 * lists and caches that split, and every Ajax change and every render detaches it so the lists are
 * recomputed from the workflow settings map. The whole section is hidden, and a hint shown
 * instead, when the model is not using a workflow.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.FieldAccessPanel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.IFieldEditorModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors.FieldEditorFactory;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.FieldAccessModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.util.ListModel;

public class WorkflowPanel extends Panel
{
	private static final Logger logger = Logger.getLogger(WorkflowPanel.class);

	// Determines if the fields should be editable at all
	private HideWhenFieldNotEditable hideWhenFieldNotEditable;

	private WebMarkupContainer container;

	private WebMarkupContainer addStatusContainer;

	/**
	 * "Available" list
	 */
	private DropDownChoice<NamedDto> statusSelect;

	/**
	 * "Used" list
	 */
	private WebMarkupContainer statusTable;

	/**
	 * Actual "Used" - "Available" distribution
	 */
	private StatusesModel statusesModel = new StatusesModel();

	public WorkflowPanel(String id, final IModel<IFieldEditorModel> model)
	{
		super(id, model);

		// Visibility is re-evaluated from isUsingWorkflow on every render, and the hint below
		// simply takes the opposite value.
		container = new WebMarkupContainer("container")
		{
			@Override
			public boolean isVisible()
			{
				return model.getObject().isUsingWorkflow();
			}
		};
		add(container);
		add(new WebMarkupContainer("hintWorkflowNotAvailable")
		{
			@Override
			public boolean isVisible()
			{
				return !container.isVisible();
			}
		});

		hideWhenFieldNotEditable = new HideWhenFieldNotEditable(model);

		// Hidden once every workflow state has settings, since there is nothing left to add.
		addStatusContainer = new WebMarkupContainer("addStatusContainer")
		{
			@Override
			public boolean isVisible()
			{
				return !getUnselectedStatusesModel().getObject().isEmpty();
			}
		};
		// The markup id and placeholder tag let updateAll re-render this container by Ajax even
		// when it was hidden before.
		addStatusContainer.setOutputMarkupId(true);
		addStatusContainer.setOutputMarkupPlaceholderTag(true);
		container.add(addStatusContainer);

		statusSelect = new DropDownChoice<NamedDto>("statusSelect", new Model<NamedDto>(), getUnselectedStatusesModel(),
				new NamedDtoChoiceRenderer<NamedDto>());
		statusSelect.setOutputMarkupId(true);
		addStatusContainer.add(statusSelect);

		// The add, remove-all and compact buttons all submit through this form.
		final Form parentForm = findParent(Form.class);

		addStatusContainer.add(new AjaxButton("addStatus", parentForm)
		{
			protected void onSubmit(AjaxRequestTarget target, Form<?> form)
			{
				NamedDto selectedState = statusSelect.getModelObject();
				// With no state chosen, an error message is reported and nothing changes.
				if (selectedState == null)
				{
					error("Please select one workflow state to add!");
				}
				else
				{
					addWorkflowState(target, selectedState);
				}
			}
		});

		addRemoveButtons(container, parentForm);

		// Shown only when at least one state has settings; a null or empty used list hides the
		// table.
		statusTable = new WebMarkupContainer("statusTable")
		{
			@Override
			public boolean isVisible()
			{
				List<NamedDto> selectedStatuses = getSelectedStatusesModel().getObject();
				return selectedStatuses != null && !selectedStatuses.isEmpty();
			}
		};
		statusTable.setOutputMarkupId(true);
		statusTable.setOutputMarkupPlaceholderTag(true);
		container.add(statusTable);

		ListView<NamedDto> statusRow = new ListView<NamedDto>("statusRow", getSelectedStatusesModel())
		{
			@Override
			protected void populateItem(ListItem<NamedDto> item)
			{
				final NamedDto status = item.getModelObject();
				IFieldEditorModel fieldEditorModel = WorkflowPanel.this.getModel();
				// The row's settings object comes from the map, and the checkbox and editors below
				// bind directly to it, so edits land in the stored settings for that state.
				final TrackerLayoutLabelDto settings = fieldEditorModel.getWorkflowSettings().get(status);

				item.add(new Label("stateLabel", Model.of(status.getName())));
				item.add(new AjaxLink("deleteStatus")
				{
					public void onClick(AjaxRequestTarget target)
					{
						removeWorkflowState(target, status);
					}
				});

				item.add(new CheckBox("required", new PropertyModel(settings, "required"))
				{
					@Override
					public boolean isVisible()
					{
						return hideWhenFieldNotEditable.isVisible();
					}
				});

				final WebMarkupContainer defaultValueEditorContainer = new WebMarkupContainer("defaultValueEditorContainer")
				{
					@Override
					public boolean isVisible()
					{
						return hideWhenFieldNotEditable.isVisible();
					}
				};
				item.add(defaultValueEditorContainer);
				defaultValueEditorContainer.add(FieldEditorFactory.createEditorForDefaultValue(settings, "defaultValueEditor",
						fieldEditorModel.getChoiceValuesProvider()));

				item.add(new WebMarkupContainer("hiddenExplanation")
				{
					@Override
					public boolean isVisible()
					{
						return !defaultValueEditorContainer.isVisible();
					}
				});

				// The field access panel is created with the editor model, then has its model
				// replaced by the access model of this row's state.
				FieldAccessPanel fieldAccessPanel = new FieldAccessPanel.FieldAccessPanelForIFieldEditorModel("fieldAccessPanel",
						Model.of(fieldEditorModel));
				FieldAccessModel fieldAccessModel = fieldEditorModel.getFieldAccessModel(status);
				fieldAccessPanel.setModel(fieldAccessModel);
				item.add(fieldAccessPanel);
			}
		};
		statusTable.add(statusRow);
	}

	private void addRemoveButtons(WebMarkupContainer parent, final Form parentForm)
	{
		parent.add(new AjaxButton("removeAll", parentForm)
		{
			protected void onSubmit(AjaxRequestTarget target, org.apache.wicket.markup.html.form.Form<?> form)
			{
				removeAllWorkflowStates(target);
			};
		});
		parent.add(new AjaxButton("compact", parentForm)
		{
			protected void onSubmit(AjaxRequestTarget target, org.apache.wicket.markup.html.form.Form<?> form)
			{
				compactWorkflowDependent(target);
			};
		}.setVisible(false));
	}

	protected void addWorkflowState(AjaxRequestTarget target, NamedDto state)
	{
		// The new state's settings start as a clone of the field, so they begin with the field's
		// current values.
		TrackerLayoutLabelDto workflowSettings = (TrackerLayoutLabelDto) getModel().getField().clone();
		if (logger.isDebugEnabled())
		{
			logger.debug("Adding workflow state settings for state " + state + " is: " + workflowSettings);
		}
		getModel().addWorkflowSettings(state, workflowSettings);
		updateAll(target);
	}

	private void removeWorkflowState(AjaxRequestTarget target, NamedDto state)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Removing workflow state settings for state " + state);
		}
		// A null state is skipped and triggers no refresh.
		if (state != null)
		{
			getModel().removeWorkflowDependentSettings(state);
			updateAll(target);
		}
	}

	private void removeAllWorkflowStates(AjaxRequestTarget target)
	{
		// Removes settings for every workflow status, whether or not it had any, then refreshes
		// once more at the end.
		for (TrackerChoiceOptionDto state : getModel().getWorkflowStatuses())
		{
			removeWorkflowState(target, state);
		}
		updateAll(target);
	}

	private void compactWorkflowDependent(AjaxRequestTarget target)
	{
		getModel().compactWorkflowSettings();
		updateAll(target);
	}

	/**
	 * Detaching first forces StatusesModel to reload, so the two re-rendered containers show the
	 * updated used and available lists.
	 */
	private void updateAll(AjaxRequestTarget target)
	{
		statusesModel.detach();
		target.addComponent(addStatusContainer);
		target.addComponent(statusTable);
	}

	@Override
	protected void onBeforeRender()
	{
		// Reloading before each render means every render starts from the current workflow
		// settings rather than from a split cached earlier.
		statusesModel.detach();
		super.onBeforeRender();
	}

	/**
	 * "Used" - "Available" distribution
	 */
	class StatusesLists
	{
		/**
		 * "Used"<br>
		 * Having WF Settings
		 */
		List<NamedDto> selectedStatuses;

		/**
		 * "Available" <br>
		 * Without WF Settings
		 */
		List<NamedDto> unselectedStatuses;
	}

	/**
	 * Provides the actual "Used" - "Available" distribution
	 */
	class StatusesModel extends LoadableDetachableModel<StatusesLists>
	{
		@Override
		protected StatusesLists load()
		{
			// Both lists start as separate copies of all workflow statuses, because retainAll and
			// removeAll change them in place. Example: statuses New, Open and Closed, with
			// settings only for Closed, give used = [Closed] and available = [New, Open], in
			// status order. Without a settings map, used is empty and every status is available.
			StatusesLists statusesList = new StatusesLists();
			statusesList.selectedStatuses = getAllWorkflowStates();
			statusesList.unselectedStatuses = getAllWorkflowStates();
			IFieldEditorModel model = getModel();
			Map<NamedDto, TrackerLayoutLabelDto> wfsettings = model.getWorkflowSettings();
			if (wfsettings != null)
			{
				Set<NamedDto> statusesUsed = wfsettings.keySet();
				statusesList.selectedStatuses.retainAll(statusesUsed);
				statusesList.unselectedStatuses.removeAll(statusesUsed);
			}
			else
			{
				statusesList.selectedStatuses.clear();
			}
			return statusesList;
		}
	}

	private IModel<List<NamedDto>> getUnselectedStatusesModel()
	{
		// Returns a new model whose getObject reads the cached split on every call, so components
		// holding it see each reload.
		return new ListModel<NamedDto>()
		{
			@Override
			public List<NamedDto> getObject()
			{
				return statusesModel.getObject().unselectedStatuses;
			}
		};
	}

	private IModel<List<NamedDto>> getSelectedStatusesModel()
	{
		return new ListModel<NamedDto>()
		{
			@Override
			public List<NamedDto> getObject()
			{
				return statusesModel.getObject().selectedStatuses;
			}
		};
	}

	private ArrayList<NamedDto> getAllWorkflowStates()
	{
		ArrayList<NamedDto> workflowStates = new ArrayList<NamedDto>(getModel().getWorkflowStatuses());
		return workflowStates;
	}

	private IFieldEditorModel getModel()
	{
		// The panel's default model, set in the constructor, holds the IFieldEditorModel.
		return (IFieldEditorModel) getDefaultModelObject();
	}

	@Override
	protected void onDetach()
	{
		super.onDetach();
		// Releases the cached split at the end of the request, so the next request loads it again.
		statusesModel.detach();
	}
}
