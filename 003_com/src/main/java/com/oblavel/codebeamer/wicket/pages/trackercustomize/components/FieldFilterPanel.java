/*
 * Renders a form of three field filters (edit/read mode, role, status) that write their choices
 * straight into one shared FieldFilter through anonymous models. Any change in a control triggers
 * an Ajax submit of the whole form, which runs onSubmit, logs the filter and passes it to the
 * overridable onFilterChange. A hidden refresh button sends its submit and error callbacks down
 * the same path. A live-update checkbox is bound to the liveUpdate field, and switching it on
 * through setLiveUpdate also fires onFilterChange.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components.NamedDtoChoiceRenderer;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.model.FieldFilter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.extensions.markup.html.form.select.IOptionRenderer;
import org.apache.wicket.extensions.markup.html.form.select.Select;
import org.apache.wicket.extensions.markup.html.form.select.SelectOption;
import org.apache.wicket.extensions.markup.html.form.select.SelectOptions;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponentLabel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class FieldFilterPanel extends Panel {

	private static final Logger logger = Logger.getLogger(FieldFilterPanel.class);
	
	/**
	 * Created once in the constructor and read and written by every filter model; getFieldFilter
	 * hands out this same object, so callers see later changes to it.
	 */
	private FieldFilter fieldFilter;
	/**
	 * Starts as true; the checkbox reaches it by the property name "liveUpdate", so renaming the
	 * field or its accessors breaks that binding.
	 */
	private boolean liveUpdate;

	


	public FieldFilterPanel(String id, IModel<? extends List<RoleDto>> rolesModel, IModel<? extends List<? extends NamedDto>> statusesModel) {
		super(id);
		fieldFilter = new FieldFilter();
		liveUpdate = true;
		
		// The form is created and added before the create methods run, because each of them adds
		// its control to it and the Ajax behaviors submit it.
		final Form fieldsFilterForm = new Form("fieldsFilterForm");
		add(fieldsFilterForm);
		createModeFilter(fieldsFilterForm);
		createRolesFilter(rolesModel, fieldsFilterForm);
		createStatusFilter(statusesModel, fieldsFilterForm);
		createRefreshButton(fieldsFilterForm);
		createLiveUpdateCheckbox(fieldsFilterForm);

		
	}
	


	private void createLiveUpdateCheckbox(final Form fieldsFilterForm) {
		// Wicket's PropertyModel goes through isLiveUpdate/setLiveUpdate, so ticking the box
		// writes via setLiveUpdate, which already fires onFilterChange; that is why onUpdate can
		// stay empty.
		final AjaxCheckBox liveUpdateComp = new AjaxCheckBox("liveUpdate", new PropertyModel<Boolean>(this, "liveUpdate")) {
			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// Nothing to do, the model is updated by the property model.
			}
		};
		fieldsFilterForm.add(liveUpdateComp);
		// The label is tied to the checkbox so that clicking the text "_liveUpdate" toggles it.
		fieldsFilterForm.add(new FormComponentLabel("_liveUpdate", liveUpdateComp));
	}



	private void createModeFilter(final Form fieldsFilterForm) {
		// The selection is stored only in fieldFilter's forEditing value, so nothing about the
		// mode is kept in the component itself.
		final Select modeFilter = new Select("modeFilter", new Model<Boolean>() {
			@Override
			public Boolean getObject() {
				return fieldFilter.getForEditing();
			}
			@Override
			public void setObject(Boolean object) {
				fieldFilter.setForEditing(object);
			}
		});
		addAjaxSubmitForOnChange(fieldsFilterForm, modeFilter);
		// The three options are null (shown as "--", meaning both modes), FALSE (read mode) and
		// TRUE (edit mode), in that display order.
		final List<Boolean> opts = new ArrayList<Boolean>(3);
		opts.add(null);
		opts.add(FALSE);
		opts.add(TRUE);
		final SelectOptions<Boolean> selectOptions;
		modeFilter.add(selectOptions = new SelectOptions<Boolean>("options", opts, new IOptionRenderer<Boolean>() {

			@Override
			public String getDisplayValue(Boolean object) {
				if (object==null) {
					return "--";
				}
				return TRUE.equals(object) ? "Edit mode" : "Read mode";
			}

			@Override
			public IModel<Boolean> getModel(Boolean value) {
				// Wraps each option's value, including the null of the "--" option.
				return Model.of(value);
			}
		}) {
			@Override
			protected SelectOption<Boolean> newOption(String text, IModel<Boolean> model) {
				// Each option gets a title tooltip from its value; for example TRUE yields "Show
				// fields which are visible in Edit mode of the form".
				SelectOption<Boolean> opt = super.newOption(text, model);
				opt.add(new SimpleAttributeModifier("title", getTooltip(model.getObject())));
				return opt;
			}
			
			private CharSequence getTooltip(Boolean object) {
				if (object==null) {
					return "Show all fields with either Read or Edit permissions";
				}
				return TRUE.equals(object) ? "Show fields which are visible in Edit mode of the form" : "Show fields which are visible in Read mode of the form";
			}
		});
		fieldsFilterForm.add(modeFilter);
	}



	private void createRefreshButton(final Form fieldsFilterForm) {
		final AjaxButton refreshButton = new AjaxButton("refreshButton") {
			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				FieldFilterPanel.this.onSubmit(target);
			}
			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				FieldFilterPanel.this.onError(target);
			}
		};
		// The button is invisible and so is not rendered, but it routes submit and error to the
		// panel's onSubmit and onError just as the onchange behaviors do.
		refreshButton.setVisible(false);
		fieldsFilterForm.add(refreshButton);
	}



	private void createRolesFilter(IModel<? extends List<RoleDto>> rolesModel, final Form fieldsFilterForm) {
		// Reads and writes the role choice directly on fieldFilter.
		final Model<RoleDto> rolesFilterModel = new Model<RoleDto>() {
			@Override
			public RoleDto getObject() {
				return fieldFilter.getRolesFilterValue();
			}

			@Override
			public void setObject(RoleDto object) {
				fieldFilter.setRolesFilterValue(object);
			}
		};
		final DropDownChoice<RoleDto> rolesFilter = new DropDownChoice<RoleDto>("rolesFilter", rolesFilterModel, rolesModel);
		rolesFilter.setChoiceRenderer(new NamedDtoChoiceRenderer<RoleDto>());
		// Allows an empty choice, which stores null as the roles filter value.
		rolesFilter.setNullValid(true);
		addAjaxSubmitForOnChange(fieldsFilterForm, rolesFilter);
		rolesFilter.setOutputMarkupId(true);
		fieldsFilterForm.add(rolesFilter);
	}



	private void createStatusFilter(IModel<? extends List<? extends NamedDto>> statusesModel, final Form fieldsFilterForm) {
		// Reads and writes the status choice directly on fieldFilter.
		final Model<NamedDto> statusFilterModel = new Model<NamedDto>() {
			@Override
			public NamedDto getObject() {
				return fieldFilter.getStatusFilterValue();
			}

			@Override
			public void setObject(NamedDto object) {
				fieldFilter.setStatusFilterValue(object);
			}
		};
		DropDownChoice<NamedDto> statusFilter = new DropDownChoice<NamedDto>("statusFilter", statusFilterModel, statusesModel, new NamedDtoChoiceRenderer<NamedDto>());
		statusFilter.setNullValid(true);
		addAjaxSubmitForOnChange(fieldsFilterForm, statusFilter);
		fieldsFilterForm.add(statusFilter);
	}



	/**
	 * Markup ids are needed so the Ajax behavior can address the component. Because the behavior
	 * submits the whole form, all three controls write their current values into fieldFilter
	 * before onSubmit runs.
	 */
	private void addAjaxSubmitForOnChange(final Form fieldsFilterForm, Component comp) {
		comp.setOutputMarkupId(true);
		comp.add(new AjaxFormSubmitBehavior(fieldsFilterForm, "onchange") {
			@Override
			protected void onSubmit(AjaxRequestTarget target) {
				FieldFilterPanel.this.onSubmit(target);
			}
			@Override
			protected void onError(AjaxRequestTarget target) {
				FieldFilterPanel.this.onError(target);
			}
		});
	}
	

	/**
	 * Called from every onchange behavior and from the refresh button after a successful form
	 * submit.
	 */
	protected void onSubmit(AjaxRequestTarget target) {
		logger.debug("Filter changes to:" + getFieldFilter());
		onFilterChange(target, getFieldFilter());
	}

	/**
	 * Empty by default, so a failed submit ends without calling onFilterChange unless a subclass
	 * overrides this.
	 */
	protected void onError(AjaxRequestTarget target) {
	}


	protected void onFilterChange(AjaxRequestTarget target, FieldFilter _fieldFilter) {
		// Can be overriden to catch filter events.
	}

	public FieldFilter getFieldFilter() {
		return fieldFilter;
	}


	public boolean isLiveUpdate() {
		return liveUpdate;
	}
	/**
	 * Switching live update on fires onFilterChange with AjaxRequestTarget.get(), the target of
	 * the current request (null outside an Ajax request). Switching it off fires nothing.
	 */
	public void setLiveUpdate(boolean liveUpdate) {
		this.liveUpdate = liveUpdate;
		if (liveUpdate) {
			onFilterChange(AjaxRequestTarget.get(), fieldFilter);
		}
	}
	
}
