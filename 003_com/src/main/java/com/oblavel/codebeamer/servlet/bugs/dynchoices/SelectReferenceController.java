package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Form controller for picking referenced objects for a field, offering the results of every filter
 * of the field's association type and keeping the chosen items as one comma separated string.
 */
public class SelectReferenceController extends CancellableFormController {

    private TrackerDao trackerDao;
    private TrackerLayoutDao trackerLayoutDao;
    private TrackerManager trackerManager;
    private AssociationDao associationDao;
    private EntityReferenceManager entityReferenceManager;
    public final static String BUTTON_RESET_TO_DEFAULT = "resetToDefaultButton";
    private static final String ATTR_MULTI_SELECT = "multiSelect";

	public SelectReferenceController() {
		super();
		setCommandClass(SelectReferenceCommand.class);
		// Binding on the new form lets request parameters such as the association type id reach
		// the command before the first render.
		setBindOnNewForm(true);
	}

	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {

        SelectReferenceCommand myCommand = (SelectReferenceCommand) command;

        UserDto user = (UserDto)request.getUserPrincipal();

        Map<String, Object> ref = buildReferenceData(myCommand);

        AssociationTypeDto associationType = associationDao.getTypeById(myCommand.getAssocTypeId());
        ref.put("associationType", associationType);

        Map<ObjectFilterDto, PaginatedDtoList<? extends ReferableDto>> filterResults =
                entityReferenceManager.evaluate(user, associationType, request);

        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(filterResults.size());

        for (Map.Entry<ObjectFilterDto, PaginatedDtoList<? extends ReferableDto>> filterResult : filterResults.entrySet()) {

            Map<String, Object> resultDesc = new HashMap<String, Object>(8);

            // The filter's hash code serves as the id the page uses for each result group, so two
            // filters with equal hashes would share an id.
            resultDesc.put("id", new Integer(filterResult.getKey().hashCode()));
            resultDesc.put("name", EntityReferenceManager.getReferencedObjectsType(filterResult.getKey().getType()));
            resultDesc.put("desc", entityReferenceManager.describeFilter(user, filterResult.getKey(), request.getContextPath()));
            resultDesc.put("type", filterResult.getKey().getType());
            resultDesc.put("values", filterResult.getValue());

            results.add(resultDesc);
        }

        ref.put("filterResults", results);

        // there are some cases when we propose the user to select a custom value (not offered in
        // the enumeration values from Tracker Layout Label (e.g. for $performers variable)
        // we add a special '<<unset>> choice in this case and we need this value translated
        // using the translation map. We still don't support customizable/translatable unset value for normal (e.g. enumeration based
        // single choices)
        if (myCommand.isShowUnset()) {
            Map<String, String> labelMap =  myCommand.getLabelTranslationMap();
            // Without a translation map the label falls back to "--"; an empty or missing
            // translation also ends up as "--" through the next line.
            String unsetLabel = labelMap != null ? labelMap.get(myCommand.getUnsetValue()) : "--";
            ref.put("unsetLabel", StringUtils.defaultIfEmpty(unsetLabel, "--"));
        }

        return ref;
	}

    /**
     * Build reference data for the given command
     * @param myCommand - command, must not be null
     * @return non-null Map
     */
    private Map<String, Object> buildReferenceData(SelectReferenceCommand myCommand) {
        Map<String, Object> ref = ReferenceTypesController.buildReferenceData(myCommand, this.trackerDao, this.trackerLayoutDao, this.trackerManager);
        // enrich with a flag - keep to be seen on the JSP
        final TrackerLayoutLabelDto label = (TrackerLayoutLabelDto)ref.get("trackerLabel");
        // The field is multi select when its layout label allows multiple selection or the command
        // forces it; a null flag on the label counts as single select.
        final boolean multiSelect = Boolean.TRUE.equals(label.getMultipleSelection()) || myCommand.isForceMultiSelect();
        // lame... the value is expected on model as Boolean
       ref.put(ATTR_MULTI_SELECT, multiSelect);
        return ref;
    }

    /**
     * Check if the given command is a 'select many' or a 'select one' type.
     * @param myCommand - non-null command
     * @return true if the command points to a field that allows to select multiple values
     */
    private boolean isMultiSelect(final SelectReferenceCommand myCommand) {
        // This rebuilds the whole reference data just to read one flag, so each bind pays the cost
        // of those lookups again.
        final Map<String, Object> ref = buildReferenceData(myCommand);
        final Boolean value = (Boolean)ref.get(ATTR_MULTI_SELECT);

        return Boolean.TRUE.equals(value);
    }

    @Override
    protected void onBind(HttpServletRequest request, Object command, BindException errors)
            throws Exception {
        super.onBind(request, command, errors);

        SelectReferenceCommand myCommand = (SelectReferenceCommand) command;

        String[] searchItems = myCommand.getSearchItem(); // all checked items
        String[] visibleItems = myCommand.getVisibleItem(); // all visible checkboxes

        // TODO: not pretty nice.. dealing differently with arrays of strings and commaseparated string lists...

        boolean multiSelect = isMultiSelect(myCommand);
        // A checkbox that was unchecked sends nothing, so on a paged list every visible item is
        // removed first and the checked ones are added back; selections on other pages stay
        // untouched.
        if (multiSelect) { // it is more difficult to distinguish between checked/unchecked checkboxes in MultiSelectionFields

            // first remove all visible items in the current page
            myCommand.setSelectedItems(addOrRemoveSelectedItems(myCommand.getSelectedItems(), visibleItems, false));

            // add all checked/selected items to selected items
            myCommand.setSelectedItems(addOrRemoveSelectedItems(myCommand.getSelectedItems(), searchItems, true));
        } else {
            // In single select mode nothing checked leaves the earlier selection as it was instead
            // of clearing it.
            if (searchItems != null) {
                myCommand.setSelectedItems(StringUtils.join(searchItems, ","));
            }
        }
    }

    /**
     * Adds or removes items in a comma separated list and returns it rejoined; a null item array
     * returns the input unchanged, and adding skips duplicates. Example: "a,b" with {"b","c"}
     * added gives "a,b,c", removed gives "a".
     */
    private String addOrRemoveSelectedItems(String selectedItems, String[] items, boolean add) {

        if (items == null) {
            return selectedItems;
        }

        List<String> selectedItemsArr = new ArrayList<String>();

        // Splitting an empty string yields one empty element, which then survives in the joined
        // result.
        if (selectedItems != null)
            selectedItemsArr.addAll(Arrays.asList(selectedItems.split("\\,")));

        for (int i = 0; i < items.length; i++) {
            String item = items[i];

            if (add && !selectedItemsArr.contains(item)) {
                selectedItemsArr.add(item);
            }

            if (!add) {
                // Removing drops only the first occurrence of the item.
                selectedItemsArr.remove(item);
            }
        }

        return StringUtils.join(selectedItemsArr.iterator(), ",");
    }

    @Override
    protected boolean isFormChangeRequest(HttpServletRequest request) {
        return request.getParameter("test") != null;
    }

    protected boolean isSubmitToResetDefaultValue(HttpServletRequest request) {
        return request.getParameter(SelectReferenceController.BUTTON_RESET_TO_DEFAULT) != null;
    }

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request,
                                    HttpServletResponse response, Object command, BindException errors)
            throws Exception {

        SelectReferenceCommand myCommand = (SelectReferenceCommand) command;

        if (isSubmitToResetDefaultValue(request)) {
            // reverting back to original value
            logger.debug("Resetting value to default: " + myCommand.getDefaultValue());
            myCommand.setSelectedItems(myCommand.getDefaultValue());

        } else if (StringUtils.trimToNull(myCommand.getSelectedItems()) == null && myCommand.getEmptyValue() != null) {
            myCommand.setSelectedItems(myCommand.getEmptyValue());
        }

        logger.debug("Selected-items value:" + myCommand.getSelectedItems());

        // The model is filled after the parent builds the success view, so these entries come on
        // top of its model.
        ModelAndView mv = super.onSubmit(request, response, command, errors);

        mv.getModel().put("command", myCommand); // not really needed (the JSP don't need this)

        // not really required, because the JSP does not need this
        mv.getModel().putAll(buildReferenceData(myCommand));

        return mv;
    }

    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
        this.trackerLayoutDao = trackerLayoutDao;
    }

    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }

    public void setAssociationDao(AssociationDao associationDao) {
        this.associationDao = associationDao;
    }

    public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
        this.entityReferenceManager = entityReferenceManager;
	}
}
