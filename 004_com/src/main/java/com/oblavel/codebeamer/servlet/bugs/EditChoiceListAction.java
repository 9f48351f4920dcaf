/*
 * Shows and saves the choice options of one tracker field. When the mapping defines an "editing"
 * forward, the action fills EditChoiceListForm from the stored options, the tracker's template and
 * the message catalog. Otherwise it saves the submitted rows through exec and then picks a
 * redirect. populateForm and exec share the form's parallel per-row lists (id, label, style,
 * optionFlags), so the row order written by one is the order read by the other. Labels are
 * localised through getText, and exec maps unchanged localised text back to the stored name.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.utils.URLCoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.MessageSource;

public class EditChoiceListAction extends AutowiringAction {
	/** for logging */
	private static final Logger log = Logger.getLogger(EditChoiceListAction.class);
	
	/**
	 * Set through setTrackerManager.
	 */
	private TrackerManager trackerManager;
	
	/** {@inheritDoc}  */
	@Override
	public ActionForward doExecute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final EditChoiceListForm frm = (EditChoiceListForm) form;
		// Whether the mapping has an "editing" forward decides between display mode and save mode.
		ActionForward forw = mapping.findForward("editing");
		
		if (forw != null) {
			populateForm(request, frm);
		} else {
			final Integer tracker_id = frm.getTracker_id();
			final Integer label_id = frm.getLabel_id();
			final String targetURL = StringUtils.trimToNull(frm.getTargetURL());
			
			// Rows are saved only for a tracker_admin whose request was not cancelled, but the
			// redirect below happens either way.
			if (!isCancelled(request) && (request.isUserInRole("tracker_admin"))) {
				exec(request, tracker_id, label_id, frm);
			}
			
			// ADD_MORE reopens the editor for the same field, for example <more
			// path>?tracker_id=5&label_id=7&targetURL=<encoded>.
			if (request.getParameter("ADD_MORE") != null) {
				forw = mapping.findForward("more");
				String path = forw.getPath();
				path += "?tracker_id=" + tracker_id + "&label_id=" + label_id;

				if (targetURL != null) {
					path += "&targetURL=" + URLCoder.encode(targetURL);
				}
				forw = new ActionForward(forw.getName(), path, forw.getRedirect());
			} else if (targetURL != null && isLocalURL(request, targetURL)) {
				forw = new ActionForward(targetURL, true);
			} else {
				forw = mapping.findForward("success");
				String path = forw.getPath();
				path += "?tracker_id=" + tracker_id;
				forw = new ActionForward(forw.getName(), path, forw.getRedirect());
			}
		}
		
		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
		
		return forw;
	}
	
	/**
	 * Fills the form with the current choice options of the field, plus some empty rows for new ones
	 */
	private void populateForm(final HttpServletRequest request, final EditChoiceListForm form) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		
		final Integer trackerId = form.getTracker_id();
		final Integer labelId = form.getLabel_id();
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
	
		request.setAttribute("tracker", tracker);
		
		final TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);
		// field is null for an unknown label id. In that case no field flags are offered and the
		// name becomes, for example, Unknown-12.
		final TrackerLayoutLabelDto field = layout.getField(labelId);
		final Set<TrackerItemDto.Flag> flags = (field == null) ? null : TrackerItemFlagHandler.decode(field.getChoiceFieldFlags());

		final String choiceListName = (field == null) ? 
				"Unknown-" + labelId : getText(messageSource, request.getLocale(),
						"tracker.field." + field.getLabel() + ".label", 
						field.getLabel());
		
		final Map<String, String> flagNames;
		if (flags != null) {
			// Deleted is always put first, and the LinkedHashMap keeps insertion order. A field
			// flag named Deleted would only overwrite the same key.
			flagNames = new LinkedHashMap<String, String>(1+flags.size());
			flagNames.put(TrackerItemDto.Flag.Deleted.name(), 
					getText(messageSource, request.getLocale(), 
							"issue.flag."+TrackerItemDto.Flag.Deleted.name()+".label", 
							TrackerItemDto.Flag.Deleted.name()));
			for (TrackerItemDto.Flag flag : flags) {
				flagNames.put(flag.name(), 
						getText(messageSource, request.getLocale(), 
								"issue.flag."+flag.name()+".label", 
								flag.name()));
			}
		} else {
			// Without field flags, Deleted is the only flag the form offers.
			flagNames = Collections.singletonMap(TrackerItemDto.Flag.Deleted.name(), 
					getText(messageSource, request.getLocale(),
							"issue.flag."+TrackerItemDto.Flag.Deleted.name()+".label", 
							TrackerItemDto.Flag.Deleted.name()));
		}

		final List<TrackerChoiceOptionDto> options = new ArrayList<TrackerChoiceOptionDto>();
		final Map<Object, TrackerChoiceOptionDto> existing;
		// The tracker's options are grouped by field id. existing is null when this field has
		// none.
		existing = (Map) trackerManager.getTrackerChoiceOptions(tracker).get(labelId);

		//if there are already choices add them to the list, but only the ones with an Integer key
		if ((existing != null) && (existing.size() > 0)) {
			for (final Map.Entry<Object, TrackerChoiceOptionDto> optEntry : existing.entrySet()) {
				final Object choiceId = optEntry.getKey();
				// Only entries with Integer keys become editable rows, and entries with other key
				// types are skipped.
				if (choiceId instanceof Integer) {
					options.add(optEntry.getValue());
				}
			}
		}
		
		//if the tracker has a template, use it to determine which fields changed
		Map<Object, TrackerChoiceOptionDto> templates = Collections.emptyMap();
		if (tracker.getTemplateId() != null) {
			// The template tracker is looked up with a null user, and its options for the same
			// field are used for comparison.
			templates = (Map) trackerManager.getTrackerChoiceOptions(trackerManager.findById(null, tracker.getTemplateId())).get(labelId);
		}
		
		//add empty rows for new choices: 5 if the list has less than 10 items, otherwise 3
		final int newEntries = (options.size() < 10) ? 5 : 3;

		for (int i = 0; i < newEntries; i++) {
			options.add(new TrackerChoiceOptionDto());
		}
		// These six lists get one entry per row, in options order, including the blank rows.
		final List<Object> id = new ArrayList<Object>(options.size());
		final List<String> label = new ArrayList<String>(options.size());
		final List<String> names = new ArrayList<String>(options.size());
		final List<String> style = new ArrayList<String>(options.size());
		final List<Set<TrackerItemDto.Flag>> optionFlags = new ArrayList<Set<TrackerItemDto.Flag>>(options.size());
		final List<Map<String, Boolean>> overrides = new ArrayList<Map<String, Boolean>>(options.size());
		for (final TrackerChoiceOptionDto choice : options) {
			// Blank rows have a null id, so they never match a template option.
			final TrackerChoiceOptionDto template = (templates != null && choice.getId() != null) ? templates.get(choice.getId()) : null;
			final Map<String, Boolean> override = new HashMap<String, Boolean>(8);
			
			id.add(choice.getId());
			// A blank name stays as it is. Any other name is replaced by the catalog text of
			// tracker.choice.<name>.label, falling back to the name.
			label.add( 
					StringUtils.isBlank(choice.getName()) ? 
						choice.getName() : 
						getText(messageSource, request.getLocale(), 
								"tracker.choice." + choice.getName() + ".label", 
								choice.getName())
			);
			names.add(choice.getName());
			// Only status options carry a style. Other rows get null so the lists stay aligned.
			style.add( (choice instanceof TrackerStatusOptionDto) ? ((TrackerStatusOptionDto) choice).getStyle() : null);
			optionFlags.add(TrackerItemFlagHandler.decode(choice.getFlags()));
			overrides.add(override);
			
			// Each override value is true when this row differs from the template in that
			// attribute.
			if (template == null) {
				override.put("id", tracker.getTemplateId() != null && choice.getId() != null); //the list was cloned from a template and an ID presents
				continue;
			} else {
				override.put("id", false);
				override.put("name", NamedDto.compareNames(choice, template) != 0);
				override.put("offset", IdentifiableDto.compareInteger(choice.getOffset(), template.getOffset()) != 0);
				// Deleted is compared separately because it is offered even when the field has no
				// flags.
				override.put(TrackerItemDto.Flag.Deleted.name(), TrackerItemDto.Flag.Deleted.check(choice.getFlags()) != TrackerItemDto.Flag.Deleted.check(template.getFlags()));
				if (flags != null) {
					for (TrackerItemDto.Flag flag : flags) {
						override.put(flag.name(), flag.check(choice.getFlags()) != flag.check(template.getFlags()));
					}
				}
				
				if (choice instanceof TrackerStatusOptionDto) {
					// When the template is not a status option, the row's style is compared with
					// null.
					override.put("style", NamedDto.compareString(((TrackerStatusOptionDto) choice).getStyle(), (template instanceof TrackerStatusOptionDto) ? ((TrackerStatusOptionDto) template).getStyle() : null) != 0);
				}
			}
		}

		form.setId(id);
		form.setLabel(label);
		form.setNames(names);
		form.setStyle(style);
		form.setName(choiceListName);
		form.setFlags(flagNames);
		form.setOptionFlags(optionFlags);
		// options always holds at least three blank rows, so id.get(0) exists. It is null when no
		// stored options exist.
		form.setSelectedId((Integer) id.get(0));
		// overrides goes to the page as a request attribute, not through the form.
		request.setAttribute("overrides", overrides);
	}
	
	/**
	 * Stores the choice options entered in the form, skipping empty and duplicate labels
	 * @throws AccessRightsException
	 */
	private void exec(final HttpServletRequest request, final Integer tracker_id, final Integer label_id, final EditChoiceListForm form) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		
		// The tracker and field objects carry only ids, which are enough to look up and store the
		// options.
		final TrackerDto tracker = new TrackerDto();
		tracker.setId(tracker_id);
		
		final TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
		field.setTracker(tracker);
		field.setId(label_id);
		
		final Map<Object, TrackerChoiceOptionDto> existing;
		existing = (Map) trackerManager.getTrackerChoiceOptions(tracker).get(label_id);

		// Labels are compared in upper case, so the first row wins among duplicates. For example,
		// "Open" at row 1 and "OPEN" at row 3 keep only row 1.
		final Set<String> seenLabels = new HashSet<String>(form.getId().size());
		
		final List<TrackerChoiceOptionDto> optionValues = new ArrayList<TrackerChoiceOptionDto>(form.getId().size());
		// The label, optionFlags and style lists are read by the same index, so each must be at
		// least as long as the id list.
		for (int i = 0, len = form.getId().size(); i < len; i++) {
			final Object id = form.getId().get(i);
			String name = StringUtils.trimToNull((String) form.getLabel().get(i));
			Set<TrackerItemDto.Flag> flags = (Set) form.getOptionFlags().get(i);
			final String lblUpper = (name != null) ? name.toUpperCase() : null;
			// Rows whose trimmed label is blank or repeated are left out of the saved list,
			// including an existing option whose label was cleared.
			if (lblUpper != null && !seenLabels.contains(lblUpper)) {
				seenLabels.add(lblUpper);
				
				final TrackerChoiceOptionDto opt;
				// The status field is built from status options so that each row's style is saved.
				if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(label_id)) {
					TrackerStatusOptionDto status = new TrackerStatusOptionDto(); 
					status.setStyle(StringUtils.trimToNull((String) form.getStyle().get(i)));
					opt = status;
				} else {
					opt = new TrackerChoiceOptionDto();
				}
				try {
					// A null id makes toString throw, and a blank or non-numeric id makes valueOf
					// throw. In each case the id stays null and the row is saved as a new option.
					opt.setId(Integer.valueOf(StringUtils.trimToNull(id.toString())));
				} catch (final Throwable ex) {
					//ignore
				}
				
				if (opt.getId() != null && name != null && existing != null) {
					final TrackerChoiceOptionDto oldChoice = existing.get(opt.getId());
					if (oldChoice != null && StringUtils.equals(name, getText(messageSource, request.getLocale(),
							"tracker.choice." + oldChoice.getName() + ".label", 
							oldChoice.getName()))) {
						//if the name was not changed in the UI (that is the text entered was equal to the message from the message catalog, 
						//then use the original value. This will ensure that the text will be updated if the message key is corrected.
						name = oldChoice.getName();
					}
				}
				
				opt.setTracker(tracker);
				opt.setLabelId(label_id);
				opt.setName(name);
				// The offset is the form row index, not the position among kept rows. If rows 0
				// and 2 are kept, they get offsets 0 and 2.
				opt.setOffset(i);
				opt.setFlags(TrackerItemFlagHandler.encode(flags));
				optionValues.add(opt);
			}
		}
		
		// The complete list of kept rows is passed in a single call.
		trackerManager.setTrackerFieldChoiceOptions(user, field, optionValues);
	}
	
	/**
	 * Checks whether the URL is relative to this server or points to this server's host
	 */
	private static boolean isLocalURL(final HttpServletRequest request, final String url) {
		// Any backslash makes the URL rejected, whatever its other parts.
		if (url.indexOf('\\') >= 0) {
			return false;
		}
		try {
			final URI uri = new URI(url);
			final String scheme = uri.getScheme();
			if (scheme == null) {
				// A relative URL passes only without an authority, so /path passes and //host/path
				// fails.
				return uri.getRawAuthority() == null;
			}
			final String host = uri.getHost();
			// An absolute URL must use http or https and name the request's server host, compared
			// case-insensitively. Ports are not compared.
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& host != null && host.equalsIgnoreCase(request.getServerName());
		} catch (final URISyntaxException ex) {
			// A string that cannot be parsed as a URI is rejected.
			return false;
		}
	}

	/**
	 * Returns the catalog message for key, or text when the key has no message. With no message
	 * source or locale, text is returned unchanged.
	 */
	private String getText(MessageSource messageSource, Locale locale, String key, String text) {
		if (messageSource != null && locale != null) {
			text = messageSource.getMessage(key, null, text, locale);
		}
		return text;
	}

	/**
	 * @param trackerManager the trackerManager to set
	 */
	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

}
