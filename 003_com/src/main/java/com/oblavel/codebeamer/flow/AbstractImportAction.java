package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.flow.form.ImportForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Abstract action for import
 */
public abstract class AbstractImportAction extends FormAction {

	/**
	 * Import the data into the system
	 */
	protected Event importData(RequestContext context) throws Exception {
		return success();
	}
	
	/**
	 * Create the data list
	 */
	public Event createDataListFromFile(RequestContext context) throws Exception {
		ImportForm form = (ImportForm)getFormObject(context);

		form.createDataList();
		
		return success();
	}
	
	/**
	 * Create the offsetList for table view on preview page
	 */
	public Event createOffsetAttributes(RequestContext context) throws Exception {
		ImportForm form = (ImportForm)getFormObject(context);
		
		if (form.getImportFieldMap() != null) {
			Map<String, String> importFieldMap = form.getImportFieldMap();
			List<Integer> fieldOffset = new ArrayList<Integer>();
			
			// Starting at 1 and stopping below the size gives size minus one entries, so the map
			// is read with keys "1" and upward.
			for (int order = 1; order < form.getFieldList().size(); order++) {
				// A key missing from the mapping yields null here rather than an exception.
				fieldOffset.add(NumberUtils.createInteger(importFieldMap.get(String.valueOf(order))));
			}
			
			form.setOffsetList(fieldOffset);
		}
		
		return success();
	}
	
	/**
	 * Create the option list for the select tags
	 */
	public Event createOptionLists(RequestContext context) throws Exception {
		ImportForm form = (ImportForm)getFormObject(context);
		
		form.createOptionLists();
		
		return success();
	}
	
	/**
	 * Delete the import mapping's content
	 */
	public Event resetImportFieldMap(RequestContext context) throws Exception {
		ImportForm form = (ImportForm)getFormObject(context);
		
		// Clearing the mapping makes createOffsetAttributes skip building offsets until a new
		// mapping is set.
		form.setImportFieldMap(null);
		
		return success();
	}
	
	/**
	 * Release the import file
	 */
	public Event releaseImportFile(RequestContext context) throws Exception {
		ImportForm form = (ImportForm)getFormObject(context);
		
		form.setImportFile(null);
		
		return success();
	}
	
	/**
	 * Create the parameter list for preview page
	 */
	public Event createPreviewParameterList(RequestContext context) throws Exception {
		return success();
	}

}
