/*
 * Panel for editing the option list of a choice field: a table of rows, each with a radio
 * selector, id, editable name and in-use checkbox, plus a reorder control and a button that
 * appends options. The default model is an IFieldEditorModel, and both the rows and the reorder
 * control read its getChoices list on every access. The selected option sits in a static weak map
 * keyed by that editor model, so a move in the reorder control acts on the row picked with the
 * radio. Name edits, in-use toggles and moves call onChoicesChanged, a no-op hook for subclasses;
 * the panel shows only for field type 1005.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.ListReorderControl;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.ReorderControl;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.util.ListModel;
import org.apache.wicket.util.time.Duration;

/**
 * UI element that can add/modify/reorder the values for a choice field
 * 
 */
public class SimpleChoiceValuesConfiguration extends Panel {
	private static final Logger logger = Logger.getLogger(SimpleChoiceValuesConfiguration.class);
	
	/**
	 * Static and synchronized because every instance in every request shares it; weak keys let an
	 * entry vanish once its editor model is no longer referenced elsewhere.
	 */
	private static Map<IFieldEditorModel,TrackerChoiceOptionDto> selectedChoices = Collections.synchronizedMap(new WeakHashMap<IFieldEditorModel,TrackerChoiceOptionDto>());
	
	private WebMarkupContainer choiceValuesTable;
	private ReorderControl reorderControl;
	private RadioGroup selectorRadioGroup;
	private ListView<TrackerChoiceOptionDto> choiceRows;
	
	public SimpleChoiceValuesConfiguration(String id) {
		this(id, null);
	}

	private IModel<TrackerChoiceOptionDto> getSelectedChoiceModel() {
		// Each call builds a new model, but all of them read and write the same map entry, which
		// is how the radio group and the reorder control share one selection.
		Model<TrackerChoiceOptionDto> selectedChoiceModel = new Model<TrackerChoiceOptionDto>(){
			@Override
			public TrackerChoiceOptionDto getObject() {
				TrackerChoiceOptionDto obj = selectedChoices.get(getFieldEditorModel());
				return obj;
			}
			public void setObject(TrackerChoiceOptionDto object) {
				selectedChoices.put(getFieldEditorModel(), object);
			}
		};
		return selectedChoiceModel;
	} 
	
	public SimpleChoiceValuesConfiguration(String id, IModel<IFieldEditorModel> model) {
		super(id, model);
		setOutputMarkupId(true);
		Form form = new Form("form");
		add(form);
		form.add(choiceValuesTable = new WebMarkupContainer("choiceValuesTable"));
		choiceValuesTable.setOutputMarkupId(true);
		choiceValuesTable.add(createReorderControl());
		selectorRadioGroup = createRadioGroup();
		choiceValuesTable.add(selectorRadioGroup);
		// The link submits the form first, so typed names are pushed into the options before two
		// new rows are appended.
		AjaxSubmitLink addMoreButton = new AjaxSubmitLink("addMoreButton") {
			protected void onSubmit(final AjaxRequestTarget target, Form<?> form) {
				addMore(target);
			}
		};
		form.add(addMoreButton);
	}

	protected void addMore(AjaxRequestTarget target) {
		addMoreChoices();
		updateChoiceValuesTable(target);
	}

	/**
	 * Every call appends exactly two new options.
	 */
	private void addMoreChoices() {
		getFieldEditorModel().addNewChoice();
		getFieldEditorModel().addNewChoice();
	}

	private RadioGroup createRadioGroup() {
		RadioGroup<TrackerChoiceOptionDto> rg = new RadioGroup<TrackerChoiceOptionDto>("selectorRadioGroup", getSelectedChoiceModel());
		IModel<List<TrackerChoiceOptionDto>> choicesModel = new Model() {
			@Override
			public Serializable getObject() {
				List<TrackerChoiceOptionDto> choices = getFieldEditorModel().getChoices();
				// When the list is empty, two blank options are added, so the table starts with
				// rows. The list returned is the one fetched before that call.
				if(choices.size() == 0) {
					addMoreChoices();
				}
				return (Serializable)choices;
			}
		};
		choiceRows = new ListView<TrackerChoiceOptionDto>("choiceRows", choicesModel) {
			@Override
			protected void populateItem(ListItem<TrackerChoiceOptionDto> item) {
				final TrackerChoiceOptionDto choice = item.getModelObject();
				if(logger.isDebugEnabled()) {
					logger.debug("Creating table row/listItem for " + choice);
				}
				Radio<TrackerChoiceOptionDto> selector = new Radio<TrackerChoiceOptionDto>("selector", item.getModel(), rg) {
					@Override
					public String getValue() {
						// The radio value joins label id and option id; label id 7 and option id 3
						// give "7_3".
						return String.format("%s_%s", choice.getLabelId(), choice.getId());
					}
				};
				// Picking a radio submits the form so the selection is stored, then repaints the
				// reorder control to act on it; validation errors are ignored.
				selector.add(new AjaxFormSubmitBehavior(getForm(), "onChange") {
					@Override
					protected void onSubmit(AjaxRequestTarget target) {
						target.addComponent(reorderControl);
					}
					@Override
					protected void onError(AjaxRequestTarget target) {
						/*ignore errors*/
					}
				});
				item.add(selector);
				item.add(new Label("id", new AbstractReadOnlyModel<String>() {
					@Override
					public String getObject() {
						// Negative ids display as "--"; others are right-aligned to width 3, so id
						// 5 shows as "  5".
						return choice.getId()<0 ? "--" : String.format("%3s", choice.getId());
					}
				}));
				item.add(createFieldNameEditor(choice));
				item.add(createInUseCheckbox(choice));
			}

			private AjaxCheckBox createInUseCheckbox(final TrackerChoiceOptionDto choice) {
				AjaxCheckBox cb = new AjaxCheckBox("inUse", new PropertyModel(choice, "visible")) {
					@Override
					protected void onUpdate(AjaxRequestTarget target) {
						onChoicesChanged(target);
					}
				};
				return cb;
			}

			private TextField createFieldNameEditor(final TrackerChoiceOptionDto choice) {
				TextField editor = new TextField("label", new PropertyModel(choice, "name") {
					@Override
					public void setObject(Object object) {
						logger.debug("Setting name to " + object + " on choice:" + choice);
						super.setObject(object);
					}
				});
				// Each keystroke submits the form, at most once every three seconds, and then
				// calls the change hook.
				editor.add(new AjaxFormSubmitBehavior(getForm(), "onkeyup") {
					@Override
					protected void onSubmit(AjaxRequestTarget target) {
						onChoicesChanged(target);
					}
					@Override
					protected void onError(AjaxRequestTarget target) {
						/*ignore errors*/
					}
				}.setThrottleDelay(Duration.seconds(3)));
				return editor;
			}
		};
		choiceRows.setModel(choicesModel);
		// Without item reuse, rows are rebuilt from the live list on each render, so the removeAll
		// branch in updateChoiceValuesTable is skipped while this holds.
		choiceRows.setReuseItems(false);
		choiceRows.setOutputMarkupId(true);
		rg.add(choiceRows);
		return rg;
	}

	private Form<?> getForm() {
		// Searches upward from this panel for an enclosing Form; it does not return the inner
		// "form" that this panel adds as a child.
		return findParent(Form.class);
	}

	private ReorderControl createReorderControl() {
		// getObject is overridden so the reorder control always works on the editor model's
		// current list rather than on a snapshot.
		IModel<List<TrackerChoiceOptionDto>> listModel = new ListModel<TrackerChoiceOptionDto>() {
			@Override
			public List<TrackerChoiceOptionDto> getObject() {
				return getFieldEditorModel().getChoices();
			}
		};
		reorderControl = new ListReorderControl<TrackerChoiceOptionDto>("reorderControl", listModel, getSelectedChoiceModel(), getForm()) {
			@Override
			protected void onSuccessfulMove(IReorderControlModel.Direction dir, AjaxRequestTarget target) {
				logger.info("Moving selected choice value to direction:"+dir);
				// The table is repainted before the hook runs so the moved row appears in its new
				// place.
				updateChoiceValuesTable(target);
				onChoicesChanged(target);
			}
		};
		reorderControl.setOutputMarkupId(true);
		return reorderControl;
	}

	protected void onChoicesChanged(AjaxRequestTarget target) {
		//subclasses may handle this
	}

	private void updateChoiceValuesTable(AjaxRequestTarget target) {
		// Stale rows are dropped only when items are reused; otherwise the ListView rebuilds them
		// itself.
		if(choiceRows.getReuseItems())
			choiceRows.removeAll();
		target.addComponent(choiceValuesTable);
	}
	
	@Override
	public boolean isVisible() {
		TrackerLayoutLabelDto field = getFieldEditorModel().getField();
		if(field==null) {
			return false;
		}
		Integer type = FieldTypesFix.getFieldType(field);
		// only shown for the field type 1005
		if(type!=null && type.intValue() == 1005) {
			return true;
		}
		return false;
	}

	private IFieldEditorModel getFieldEditorModel() {
		// Casts the default model object, which is the IFieldEditorModel passed to the
		// constructor.
		return (IFieldEditorModel)getDefaultModelObject();
	}

}
