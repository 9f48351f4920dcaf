/*
 * Panel wrapping a Select of hierarchy rules of one given rule class, offered for the field in
 * fieldModel. The options come from getRules, which asks the injected RuleEngine and puts a
 * placeholder rule first. The selection model translates between the rule objects in the Select
 * and the integer rule id held by valueModel. Both the options and the current selection are
 * recomputed from getRules each time they are read, so the list follows the field without
 * rebuilding the panel, and getSelect exposes the inner Select so callers can attach a label to
 * it.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components;

import com.oblavel.codebeamer.manager.hierarchy.HierarchyRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.extensions.markup.html.form.select.IOptionRenderer;
import org.apache.wicket.extensions.markup.html.form.select.Select;
import org.apache.wicket.extensions.markup.html.form.select.SelectOption;
import org.apache.wicket.extensions.markup.html.form.select.SelectOptions;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;

class RuleDropDown extends Panel
{
	@SpringBean
	private RuleEngine ruleEngine;

	private Class ruleClass;

	private IModel<TrackerLayoutLabelDto> fieldModel;

	private Select select;

	public RuleDropDown(String id, Class<? extends HierarchyRule> ruleClass, final IModel<Integer> valueModel,
			IModel<TrackerLayoutLabelDto> fieldModel)
	{
		super(id);
		this.ruleClass = ruleClass;
		this.fieldModel = fieldModel;

		// Maps the stored id to a rule by scanning the current rule list; a null id, or an id not
		// in the list, yields no selection. For example, a stored id of 3 selects the rule whose
		// getId() equals 3.
		IModel<HierarchyRule> selectionModel = new IModel<HierarchyRule>()
		{
			public HierarchyRule getObject()
			{
				Integer ruleId = valueModel.getObject();
				if (ruleId == null)
				{
					return null;
				}
				for (HierarchyRule rule : getRules())
				{
					if (ruleId.equals(rule.getId()))
					{
						return rule;
					}
				}
				return null;
			}

			public void setObject(HierarchyRule object)
			{
				// Writing back stores only the rule's id, or null when nothing is chosen.
				Integer ruleId = null;
				if (object != null)
				{
					ruleId = object.getId();
				}
				valueModel.setObject(ruleId);
			}

			public void detach()
			{}
		};

		select = new Select("select", selectionModel);
		add(select);

		IModel optionsModel = new Model()
		{
			@Override
			public Serializable getObject()
			{
				// A fresh ArrayList copy is returned because this Model's getObject must yield a
				// Serializable value.
				return new ArrayList(getRules());
			}
		};

		IOptionRenderer<HierarchyRule> renderer = new IOptionRenderer<HierarchyRule>()
		{
			public String getDisplayValue(HierarchyRule object)
			{
				return object.getName();
			}

			public IModel<HierarchyRule> getModel(HierarchyRule value)
			{
				return new Model(value);
			}
		};

		SelectOptions options = new SelectOptions<HierarchyRule>("options", optionsModel, renderer)
		{

			@Override
			protected SelectOption<HierarchyRule> newOption(String text, IModel<HierarchyRule> model)
			{
				SelectOption<HierarchyRule> opt = super.newOption(text, model);
				HierarchyRule rule = model.getObject();
				if (rule != null)
				{
					// Each option carries its rule's description as a title attribute, which
					// browsers show as a tooltip.
					opt.add(new SimpleAttributeModifier("title", model.getObject().getDescription()));
				}
				return opt;
			}
		};
		select.add(options);

	}

	public Select getSelect()
	{
		return select;
	}

	protected TrackerLayoutLabelDto getField()
	{
		return fieldModel.getObject();
	}

	private List<? extends HierarchyRule> getRules()
	{
		// Without a field, or when the engine returns null, the list is empty and so gets no
		// placeholder entry either.
		if (getField() == null)
		{
			return Collections.EMPTY_LIST;
		}
		List rules = ruleEngine.findRules(ruleClass, getField());
		if (rules == null)
		{
			return Collections.EMPTY_LIST;
		}
		ArrayList result = new ArrayList(rules);
		// The placeholder is built with null as its first and last arguments and "--" and "Not
		// applicable" as its text, and is inserted at index 0 so it is listed before the engine's
		// rules.
		HierarchyRule nullOption = new HierarchyRule(null, "--", "Not applicable", null)
		{};
		result.add(0, nullOption);
		return result;
	}
}
