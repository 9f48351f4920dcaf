package com.oblavel.codebeamer.wicket.pages.trackercustomize.components;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.components.DDListReorder;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.TrackerCustomizationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

/**
 * Tracker fields drag'n'drop column reorder
 * 
 */
public class DDFieldReorder extends DDListReorder<TrackerLayoutLabelDto> {

	private static final Logger logger = Logger.getLogger(DDFieldReorder.class);

	
	/**
	 * Tracker fields drag'n'drop column reorder
	 * @param trackerCustomizationModel
	 */
	public DDFieldReorder(String id, final IModel<TrackerCustomizationModel> trackerCustomizationModel) {
		// Live view of the customization model's field list, read again on each access. Setting it
		// has no effect, so the reorder never replaces the list.
		super(id, new IModel<List<TrackerLayoutLabelDto>>() {

			public List<TrackerLayoutLabelDto> getObject() {
				return trackerCustomizationModel.getObject().getFields();
			}

			public void setObject(List<TrackerLayoutLabelDto> object) {
				// read-only: setting the list is ignored
			}

			public void detach() {
			}
		});
	}

	/**
	 * the getObjectToReorderId impl
	 */
	@Override
	public String getObjectToReorderId(TrackerLayoutLabelDto ordinalObject) {
		// This id comes back in the submitted order and is parsed as an Integer by
		// convertIdStringsToIntegers.
		return String.valueOf(ordinalObject.getId());
	}

	/**
	 * creates a label for each reorder target object
	 */
	@Override
	public Component createContentController(String componentId, TrackerLayoutLabelDto field) {
		return new Label(componentId, field.getLabel());
	}

	/**
	 * converts a list of strings to list of integers
	 * 
	 * @param newOrder
	 */
	public static final List<Integer> convertIdStringsToIntegers(String[] newOrder) {
		List<Integer> newOrderInts =  new ArrayList<Integer>();
		for (String order : newOrder) {
			Integer iOrder = Integer.valueOf(order); 
			newOrderInts.add(iOrder);
		}
		return newOrderInts;
	}

	/**
	 * final to force the conversion from string[] to integer
	 */
	@Override
	protected final void onNewOrderSubmitted(AjaxRequestTarget target, String[] newOrder) {
		if (DDFieldReorder.logger.isDebugEnabled()) {
			DDFieldReorder.logger.debug("New order is submitted:" + Arrays.asList(newOrder));
		}
		List<Integer> newOrderInts = convertIdStringsToIntegers(newOrder);
		// Subclasses get the integer ids before the base class handles the raw string order.
		onNewOrderSubmitted(target, newOrderInts);
		super.onNewOrderSubmitted(target, newOrder);
	}

	/**
	 * called with the submitted order as field ids
	 */
	protected void onNewOrderSubmitted(AjaxRequestTarget target, List<Integer> newOrder) {
	};

}
