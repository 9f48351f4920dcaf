package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.utils.LazyList;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class EditChoiceListForm extends ActionForm {
	private Integer tracker_id;
	private Integer label_id;
	private String targetURL;
	private String name;

	private Integer selectedId = null;

	private List<Object> id = new LazyList();
	private List<String> label = new LazyList();
	private List<String> names = new LazyList();
	private List<String> style = new LazyList();

	private Map<String, String> flags;
	private List<Set<TrackerItemDto.Flag>> optionFlags;

	public List<String> getLabel() {
		return label;
	}

	public void setLabel(List<String> label) {
		this.label = label;
	}



	public List<String> getNames() {
		return names;
	}

	public void setNames(List<String> shortName) {
		this.names = shortName;
	}

	public List<String> getStyle() {
		return style;
	}

	public void setStyle(List<String> style) {
		this.style = style;
	}

	public void setId(List<Object> id) {
		this.id = id;
	}

	public List<Object> getId() {
		return id;

	}

	public String getTargetURL() {
		return targetURL;
	}

	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}

	public Integer getTracker_id() {
		return tracker_id;
	}

	public void setTracker_id(Integer tracker_id) {
		this.tracker_id = tracker_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name.trim();
	}

	public Integer getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(Integer selectedId) {
		this.selectedId = selectedId;
	}

	public Integer getLabel_id() {
		return label_id;
	}

	public void setLabel_id(Integer label_id) {
		this.label_id = label_id;
	}

	public Map<String, String> getFlags() {
		return flags;
	}

	public void setFlags(Map<String, String> flags) {
		this.flags = flags;
	}

	public Set<Map.Entry<String, String>> getFlagDefs() {
		return flags.entrySet();
	}

	/**
	 * Get the flag names as key=value separated with | characters.
	 */
	public String getFlagNames() {
		StringBuilder buf = new StringBuilder();
		// Throws if flags was never set; setFlagNames or setFlags must run first.
		for (Map.Entry<String, String> flag : flags.entrySet()) {
			buf.append(flag.getKey()).append("=").append(flag.getValue()).append("|");
		}
		// Drops the trailing separator; an empty map gives an empty string.
		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() - 1);
		}
		return buf.toString();
	}

	public void setFlagNames(String names) {
		// Each call replaces the map; a token without "=" becomes a key with an empty value, and a
		// repeated key keeps its last value.
		flags = new LinkedHashMap<String, String>();
		StringTokenizer parser = new StringTokenizer(names, "|");
		while (parser.hasMoreTokens()) {
			String flag = parser.nextToken();
			flags.put(StringUtils.substringBefore(flag, "="), StringUtils.substringAfter(flag, "="));
		}
	}

	/**
	 * @return optionFlags
	 */
	public List<Set<TrackerItemDto.Flag>> getOptionFlags() {
		if (optionFlags == null) {
			optionFlags = new LazyList();
		}
		return optionFlags;
	}

	/**
	 * @param pOptionFlags to set
	 */
	public void setOptionFlags(List<Set<TrackerItemDto.Flag>> pOptionFlags) {
		this.optionFlags = pOptionFlags;
	}

	/**
	 * This method is called during JSP rendering to check if the flag for a specified list item is set.
	 * 
	 * @param indexAndFlag Specifies the row index and the opton flag name this way: INDEX - FLAG_NAME (e.g. "4-HIDDEN").
	 * @return TRUE if the specified flag is enabled for the list item at the specified row index, FALSE otherwise.
	 */
	public Boolean getFlagged(String indexAndFlag) {
		Boolean result = Boolean.FALSE;
		int sepIdx = -1;
		// The separator must come after at least one character, so "-HIDDEN" or a string with no
		// dash yields FALSE.
		if (optionFlags != null && indexAndFlag != null  &&  (sepIdx = indexAndFlag.indexOf('-')) > 0) {
			try {
				Set<TrackerItemDto.Flag> checkFlags = optionFlags.get(Integer.parseInt(indexAndFlag.substring(0, sepIdx)));
				if (checkFlags != null && checkFlags.size() > 0) {
					result = checkFlags.contains(TrackerItemDto.Flag.valueOf(indexAndFlag.substring(sepIdx + 1)));
				}
			}
			catch (Throwable ex) {
				// Invalid index or flag name --> return FALSE
			}
		}
		return result;
	}

	/**
	 * This method is called during posting the HTML form having the checkboxes to set the flags, and also having the opton text fields. The arguments identify which flag of which checkbox holds TRUE value.
	 * The name of the opton flag is an argument instead of being a method writing several more method for the several flag names.
	 * 
	 * @param indexAndFlag Specifies the row index and the opton flag name this way: INDEX - FLAG_NAME (e.g. "4-HIDDEN").
	 * @param flagged Specifies the value of the opton flag defined by "indexAndFlag". FALSE will mean to delete the opton flag.
	 */
	public void setFlagged(String indexAndFlag, Boolean flagged) {
		int sepIdx = -1;
		if (indexAndFlag != null  &&  (sepIdx = indexAndFlag.indexOf('-')) > 0) {
			try {
				int idx = Integer.parseInt(indexAndFlag.substring(0, sepIdx));
				TrackerItemDto.Flag flag = TrackerItemDto.Flag.valueOf(indexAndFlag.substring(sepIdx + 1));
				Set<TrackerItemDto.Flag> flagSet = null;

				// We need to prepare the optionFlags LazyList at the first setFlagged() call only.
				if (optionFlags != null) {
					flagSet = optionFlags.get(idx);
				}
				else if (Boolean.TRUE.equals(flagged)) {
					optionFlags = new LazyList();
				}
				// Else we can do nothing, the optionFlags is not initialized yet, and we need to set it to FALSE --> do nothing

				// modify the flagSet of the actual opton
				if (flagSet != null) {
					if (Boolean.TRUE.equals(flagged)) {
						flagSet.add(flag);
					}
					else {
						flagSet.remove(flag);
					}
				}
				else if (Boolean.TRUE.equals(flagged)) {
					// The first flag for a row creates its set; later flags add to it or remove
					// from it.
					optionFlags.set(idx, EnumSet.of(flag));
				}
			}
			catch (Throwable ex) {
				// Invalid index or flag name --> do nothing
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		boolean moveTop = request.getParameter("moveTop.x") != null;
		boolean moveUp = request.getParameter("moveUp.x") != null;
		boolean moveDown = request.getParameter("moveDown.x") != null;
		boolean moveBottom = request.getParameter("moveBottom.x") != null;

		// Returns null when no move button was pressed, so normal submits pass validation
		// untouched.
		if (!(moveUp || moveDown || moveTop || moveBottom)) {
			return null;
		}

		TrackerDto tracker = TrackerDaoImpl.getInstance().findById(getTracker_id());
		request.setAttribute("tracker", tracker);

		// Ids are posted as strings, so the selected id is converted to a string before the
		// lookup; a null selection finds no row and nothing moves.
		int idx = getId().indexOf(getSelectedId() != null ? getSelectedId().toString() : null);
		// The move applies only when the selected id is in the list and not already at the limit;
		// down and bottom stop at size - 2, so the last row is never moved past and is never moved
		// itself.
		if (idx != -1  && 
				(moveUp && idx > 0 || 
				 moveDown && idx < getId().size() - 2 ||
				moveTop && idx > 0 ||
				moveBottom && idx < getId().size() - 2)) {
			// Each parallel list drops the same row so that id, label, style and flags stay
			// aligned by index; names is not reordered here.
			Object    moveId = getId().remove(idx);
			String moveLabel = getLabel().remove(idx);
			String moveStyle = getStyle().remove(idx);
			Set<TrackerItemDto.Flag> moveFlags = getOptionFlags().remove(idx);
			if (moveTop && idx > 0) {
				idx = 0;
			} else if (moveUp && idx > 0) {
				idx--;
			} else if (moveDown) {
				// After the removal, the entry at idx is the former next row; idx only advances
				// past it if that row has a positive numeric id.
				Object nextId = getId().get(idx);
				if (nextId != null && NumberUtils.toInt(nextId.toString(), -1) > 0) {
					idx++;
				}
			} else if (moveBottom) {
                // Bottom means after the last leading row with a positive numeric id; for ids
                // "5","7","","9" minus the moved one, the scan stops at the blank entry.
                idx = 0;
                for (Object nextId: getId()) {
                    if (nextId != null && NumberUtils.toInt(nextId.toString(), -1) > 0) {
                        idx++;
                    } else {
                        break;
                    }
                }
			}
			
			// The row is reinserted at the computed index in all four lists, in the same order it
			// was removed.
			getId().add(idx, moveId);
			getLabel().add(idx, moveLabel);
			getStyle().add(idx, moveStyle);
			getOptionFlags().add(idx, moveFlags);
		}

		// A non-empty error set is returned even after a successful move, so Struts shows the
		// input page again instead of running the action.
		ActionErrors code = new ActionErrors();
		code.add("move", new ActionMessage(""));
		return code;
	}

	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		// Cleared on every request so that unchecked boxes, which post nothing, do not keep flags
		// from the previous submit.
		optionFlags = null;
	}
}
