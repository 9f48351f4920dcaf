/*
 * Builds the calculation section of the field editor: a formula text field and two rule drop
 * downs, one for distribution and one for aggregation, each paired with a label component. All
 * three read the current field from the shared IFieldEditorModel on every visibility check, so
 * switching the edited field changes what is shown without rebuilding the panel. The rule drop
 * downs write the chosen rule id back into the field's distributionRuleId or aggregationRuleId
 * property.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components;

import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.servlet.bugs.FieldEditorConfig;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.IFieldEditorModel;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.FormComponentLabel;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class CalculationPanel extends Panel
{
	public CalculationPanel(String id, final IModel<IFieldEditorModel> model)
	{
		super(id);

		final TextField<String> formula;
		// Bound through a property path into the model's field, so edits go straight into that
		// field object; shown only when a field exists and it is user defined.
		add(formula = new TextField<String>("formula", new PropertyModel(model, "field.formula"))
		{
			@Override
			public boolean isVisible()
			{
				TrackerLayoutLabelDto field = model.getObject().getField();
				if (field == null)
				{
					return false;
				}
				return field.isUserDefined();
			}
		});
		add(new FormComponentLabel("_formula", formula));

		final PropertyModel<TrackerLayoutLabelDto> fieldModel = new PropertyModel(model, "field");
		// Each drop down gets the field model as well as its value model, because the rules it
		// offers are looked up for the current field.
		RuleDropDown distributionRule = new RuleDropDown("distributionRule", DistributionRule.class,
				new PropertyModel(fieldModel, "distributionRuleId"), fieldModel)
		{
			@Override
			public boolean isVisible()
			{
				TrackerLayoutLabelDto field = model.getObject().getField();
				// A new FieldEditorConfig is built on each visibility check, so the flag follows
				// the field currently held by the model.
				FieldEditorConfig cfg = new FieldEditorConfig(field);
				return cfg.allowDistribution;
			}
		};

		add(distributionRule);
		// The label is tied to the inner select component rather than to the panel, so it targets
		// the form component itself.
		add(new FormComponentLabel("_distributionRule", distributionRule.getSelect()));

		RuleDropDown aggregationRule = new RuleDropDown("aggregationRule", AggregationRule.class,
				new PropertyModel(fieldModel, "aggregationRuleId"), fieldModel)
		{
			@Override
			public boolean isVisible()
			{
				TrackerLayoutLabelDto field = model.getObject().getField();
				FieldEditorConfig cfg = new FieldEditorConfig(field);
				return cfg.allowAggregation;
			}
		};
		add(aggregationRule);
		add(new FormComponentLabel("_aggregationRule", aggregationRule.getSelect()));
	}
}
