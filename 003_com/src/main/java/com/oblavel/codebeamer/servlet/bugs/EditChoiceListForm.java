package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.utils.LazyList;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * The main part of this form are:<br/>
 * 1. tracker<br/>
 * 2. label_id<br/>
 * 3. id<br/>
 * 4. label
 */
public class EditChoiceListForm extends ActionForm 
{
	/**
	 * Only the form-level ids are kept; the tracker is loaded from them when needed.
	 */
	private Integer tracker_id;
	private Integer label_id;

	private String targetURL;
	private String name;		//	choice-list name
	
	private Integer selectedId = null;
	
	/**
	 * The three lists are parallel: index i of id, label and visible describes the same row.
	 */
	private List<Object> id       = new LazyList();
	private List<String> label    = new LazyList();
	private List<Object> visible  	= new LazyList();

	//	-------------------------------------------------------------
	//	----------------- Getters and Setters -----------------------
	//	-------------------------------------------------------------

	public List<String> getLabel() {
		return label;
	}

	public void setLabel(List<String> label) {
		this.label = label;
	}
	
	public void setVisible(List<Object> visible) {
		this.visible = visible;
	}

	public List<Object> getVisible() {
		return visible;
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
		// A null name throws here; callers always pass a label or the "Unknown-" fallback.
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
	
	//	-------------------------------------------------------------
	//	----------------- Common superclass functions ---------------
	//	-------------------------------------------------------------
	
	/**
	 * Note that validate is called before action.execute() method is called <br/>
	 * <br/>
	 * @see org.apache.struts.action.ActionForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request ) {
		// Struts image buttons send "name.x" coordinates, so checking ".x" tells which move button
		// was pressed.
		boolean moveTop = request.getParameter("moveTop.x") != null;
		boolean moveUp   = request.getParameter("moveUp.x") != null;
		boolean moveDown = request.getParameter("moveDown.x") != null;
		boolean moveBottom = request.getParameter("moveBottom.x") != null;
		if ( /* user has clicked to the "save" button */
				!moveUp && !moveDown && !moveTop && !moveBottom ) {
			// Returning null lets a save go through to the action; every move instead returns an
			// error, which redisplays the input page with the reordered rows.
			return null;
		}

		final TrackerDto tracker = TrackerDaoImpl.getInstance().findById(getTracker_id());
		request.setAttribute("tracker", tracker);

		// Ids bound from the request are strings, so the selected Integer is converted to a string
		// before the lookup.
		int idx = getId().indexOf( getSelectedId() != null ? getSelectedId().toString() : null );
		// The bound "size - 2" keeps the last row, the trailing blank entry, from being moved or
		// passed.
		if (idx != -1 && 
				( ( moveUp && idx > 0) || 
				( moveDown && idx < getId().size() - 2 ) ||
				( moveTop && idx > 0 ) ||	//	not yet at the Top
				( moveBottom && idx < getId().size() - 2 )	//	not yet at the Bottom
				)) {
			final Object moveId 		= getId().remove(idx);
			final String moveLabel      = getLabel().remove(idx);
			final Object moveVisible = getVisible().remove(idx);
			
			if ( moveUp && idx > 0 ) {	//	user has clicked to the "move up" button
				--idx;
			}
			else if ( moveDown ) {
				// A row only moves past an entry with a positive numeric id, so saved items never
				// move below the new-entry rows.
				final Object nextId = getId().get(idx);
				if ( nextId != null && NumberUtils.toInt(nextId.toString(), -1) > 0 ) { //	the next row is an item which can be moved down. 
					idx++;	//	move down
				}
			}
			else if ( moveTop && idx > 0 ) {	//	user has clicked to the "move top" button
				idx=0;
			}
			else if ( moveBottom ) { //	user has clicked to the "move bottom" button
				// This loop stops at the first row without a positive numeric id, the first add-new row.
				for( idx = 0; idx< getId().size() && NumberUtils.toInt(String.valueOf(getId().get(idx)), -1) > 0 ; ++idx ) {
					//	search the ChoiceOption-list agains to find the first position where the next row is not the add-new-row
				}
			}
			
			// The removed row is put back at the new index in all three lists, which keeps them
			// aligned.
			getId().add( idx, moveId );
			getLabel().add( idx, moveLabel );
			getVisible().add( idx, moveVisible );
		}

		final	ActionErrors code = new ActionErrors();
		// An empty message under "move" makes Struts treat the request as invalid so the page is
		// shown again.
		code.add( "move", new ActionMessage(""));

		return code;
	}
	
	/**
	 * Before calling the validate function, the reset function is called so that the Form 
	 * can restore it's "initial" state. The visible flags are cleared here.
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		// Unchecked checkboxes send no value, so visibility is cleared before binding; otherwise
		// flags from earlier requests would stay set.
		visible.clear();
	}
}
