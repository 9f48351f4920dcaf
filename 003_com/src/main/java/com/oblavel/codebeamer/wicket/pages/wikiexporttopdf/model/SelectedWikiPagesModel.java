/*
 * Holds the ordered list of pages chosen for export and a set of focused pages, and notifies
 * listeners through two dispatchers. One dispatcher fires when the list's contents or order
 * change; the other fires once for each page whose focus changes. Pages are added at a position
 * relative to the focused pages, removed with their focus cleared, reordered by id, or moved as a
 * focused group for the reorder control. The order of focused pages is always derived from
 * selectedPages by walking the list, not from the set.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel;
import com.oblavel.codebeamer.wicket.utils.events.EventDispatcher;
import com.oblavel.codebeamer.wicket.utils.events.Listener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class SelectedWikiPagesModel implements Serializable, IReorderControlModel {
	private static final Logger logger = Logger.getLogger(SelectedWikiPagesModel.class);

	private List<WikiPageDto> selectedPages;

	/**
	 * Membership follows WikiPageDto's equals and hashCode, as do the list's contains and indexOf
	 * lookups.
	 */
	private Set<WikiPageDto> focusedWikiPages;

	private EventDispatcher<SelectedPagesListChangeEvent> selectedPagesListChangeDispatcher;

	private EventDispatcher<FocusedPageChangedEvent> focusedPageChangedEventDispatcher;

	public SelectedWikiPagesModel() {
		super();
		this.selectedPages = new ArrayList<WikiPageDto>();
		this.focusedWikiPages = new HashSet<WikiPageDto>();
	
		this.selectedPagesListChangeDispatcher = new EventDispatcher<SelectedPagesListChangeEvent>();
		
		this.focusedPageChangedEventDispatcher = new EventDispatcher<FocusedPageChangedEvent>();
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<WikiPageDto> getSelectedPages() {
		return selectedPages;
	}

	public Set<WikiPageDto> getFocusedWikiPages() {
		return focusedWikiPages;
	}
	
	public enum WikiPosition {BEFORE_SELECTED, AFTER_SELECTED, AS_LAST};
	
	/**
	 * Index in selectedPages of the first or the last focused page, in list order, or -1 when
	 * nothing is focused.
	 */
	private int getFocusedIndex(boolean first) {
		List<WikiPageDto> focused = getFocusedInOrder();
		if (focused.isEmpty()) {
			return -1;
		}
		
		if (first) {
			int idx = selectedPages.indexOf(focused.get(0));
			return idx;
		} else {
			int idx = selectedPages.indexOf(focused.get(focused.size()-1));
			return idx;
		}
	}
	
	/**
	 * BEFORE_SELECTED inserts at the first focused page's index, AFTER_SELECTED just after the
	 * last focused page, and AS_LAST or no focus appends. Example: with [A,B,C] and B focused,
	 * adding [X,Y] AFTER_SELECTED gives insertIdx 2 and the list [A,B,X,Y,C]. Pages already in the
	 * list are skipped, and a single event fires if anything was added.
	 */
	public void add(List<WikiPageDto> wikiPages, WikiPosition whereToAdd) {
		if (wikiPages==null || wikiPages.isEmpty()) {
			return;
		}
		
		int insertIdx = -1;
		
		if (whereToAdd == WikiPosition.BEFORE_SELECTED || whereToAdd == WikiPosition.AFTER_SELECTED) {
			int focusedIndex = getFocusedIndex(whereToAdd != WikiPosition.AFTER_SELECTED);
			if (focusedIndex != -1) {
				if (whereToAdd == WikiPosition.BEFORE_SELECTED) {
					insertIdx = focusedIndex;
				}
				if (whereToAdd == WikiPosition.AFTER_SELECTED) {
					insertIdx = focusedIndex+1;
				}
			}
		}
		
		boolean changed = false;
		for(WikiPageDto wikiPage: wikiPages) {
			if (!selectedPages.contains(wikiPage)) {
				if (insertIdx == -1) {
					selectedPages.add(wikiPage);
				} else {
					// Incrementing after each insert keeps a batch in its input order instead of
					// reversing it.
					selectedPages.add(insertIdx++, wikiPage);
				}
				changed = true;
			} 
		}
		
		if (changed) {   
			firePagesListChangeEvent();
		}
	}

	/**
	 * The page gets sole focus even when it was already in the list and add therefore fired
	 * nothing.
	 */
	public void addAndFocus(WikiPageDto wikiPage, WikiPosition whereToAdd) {
		add(Arrays.asList(wikiPage), whereToAdd);
		setFocusedWikiPage(wikiPage);
	}

	private void firePagesListChangeEvent() {
		selectedPagesListChangeDispatcher.fireEvent(new SelectedPagesListChangeEvent(this));
	}

	/**
	 * Each page is removed and unfocused, and focus events fire during the loop, before the single
	 * list event at the end. The list event fires only if some page was actually in the list.
	 */
	public void removeWikiPages(List<WikiPageDto> wikiPages) {
		boolean changed = false;
		for (WikiPageDto wikiPage : wikiPages) {
			changed |= selectedPages.remove(wikiPage);
			
			// Focus is checked whether or not the page was in the list, so a focused page that was
			// absent still gets unfocused.
			boolean wasFocused = isWikiPageFocused(wikiPage);
			if (wasFocused) {
				// firing the event here
				setWikiPageFocused(wikiPage, false);
			}
		}
		 if (changed) {
			 firePagesListChangeEvent();
		 }
	}

	public void removeWikiPage(WikiPageDto wikiPage) {
		removeWikiPages(Arrays.asList(wikiPage));
	}

	public boolean isWikiPageFocused(WikiPageDto wikiPage) {
		// Null is never reported as focused.
		return wikiPage != null && focusedWikiPages.contains(wikiPage);
	}
	
	/**
	 * The clear fires no events for pages losing focus; after it the given page cannot be focused
	 * yet, so exactly one focus event follows.
	 */
	public void setFocusedWikiPage(WikiPageDto wikiPage) {
		focusedWikiPages.clear();
		setWikiPageFocused(wikiPage, true);
	}

	/**
	 * Does nothing and fires no event when the page is already in the requested state.
	 */
	public void setWikiPageFocused(WikiPageDto focusedWikiPage, boolean focused) {
		boolean wasFocused = isWikiPageFocused(focusedWikiPage);
		
		boolean changing = focused != wasFocused;
		
		if (changing) {
			if (focused) {
				focusedWikiPages.add(focusedWikiPage);
			} else {
				focusedWikiPages.remove(focusedWikiPage);
			}
			focusedPageChangedEventDispatcher.fireEvent(new FocusedPageChangedEvent(this, focusedWikiPage, focused));
		}
	}

	public void toggleWikiPageFocused(WikiPageDto wikiPage) {
		boolean focused = isWikiPageFocused(wikiPage);
		setWikiPageFocused(wikiPage, !focused);
	}

	/**
	 * Sorts by each page's position in newOrder; a page whose id is missing gets -1 and sorts
	 * ahead of all listed ones. Example: newOrder [7,3] puts page 3 after page 7. The event fires
	 * even if the order did not change.
	 */
	public void reorderFieldsById(final List<Integer> newOrder) {
		Collections.sort(selectedPages, new Comparator<WikiPageDto>() {

			@Override
			public int compare(WikiPageDto o1, WikiPageDto o2) {
				int idx1 = newOrder.indexOf(o1.getId()); 
				int idx2 = newOrder.indexOf(o2.getId()); 
				
				return idx1 - idx2;
			}
		});
		
		firePagesListChangeEvent();
	}

	public boolean isSelected(WikiPageDto wiki) {
		return selectedPages.contains(wiki);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	
	public void addSelectedPageListChangeListener(Listener<SelectedPagesListChangeEvent> listener) {
		selectedPagesListChangeDispatcher.addListener(listener);
	}

	public void addFocusedPageChangedListener(Listener<FocusedPageChangedEvent> listener) {
		focusedPageChangedEventDispatcher.addListener(listener);
	}
	
	//////////////////
    // Methods for IReorderControlModel
	//////////////////
	private List<WikiPageDto> getFocusedInOrder() {
		// Focused pages listed in their selectedPages order; focused pages that are not in the
		// list are left out.
		ArrayList<WikiPageDto> focused = new ArrayList<WikiPageDto>();
		for(WikiPageDto page: getSelectedPages()) {
			if (isWikiPageFocused(page)) {
				focused.add(page);
			}
		}
				
		return focused;
	}
	
	/**
	 * Directions for one page: none when the list has one page or fewer or the page is absent;
	 * DOWN and BOTTOM at index 0; UP and TOP at the last index; all four in between.
	 */
	private Set<Direction> getEnabledDirections(WikiPageDto page) {
       if (getSelectedPages().size() <= 1) {
         return EnumSet.noneOf(Direction.class);
       }
		
       int idx = getSelectedPages().indexOf(page);
       if (idx==-1) {
    	   return EnumSet.noneOf(Direction.class);
       }
       
       if (idx == 0) {
          return EnumSet.of(Direction.DOWN, Direction.BOTTOM);
       } else if (idx == getSelectedPages().size()-1) {
    	   return EnumSet.of(Direction.UP, Direction.TOP);
       } else {
    	   return EnumSet.of(Direction.DOWN, Direction.BOTTOM, Direction.UP, Direction.TOP);
       }
    }
    
   @Override
   public Set<Direction> getEnabledDirections() {
       // Union of the last focused page's directions, unless the focused pages fill the top, and
       // the first one's, unless they fill the bottom. Example: five pages with indices 0 and 1
       // focused; last is at 1 = 2-1, so the block is on top, first is at 0 rather than 3, so the
       // result is {DOWN, BOTTOM}.
       List<WikiPageDto> focusedInOrder = getFocusedInOrder();
        Set<Direction> dirs = EnumSet.noneOf(Direction.class);
       if (focusedInOrder.isEmpty()) {
    	   return dirs;
       }
       WikiPageDto first = focusedInOrder.get(0);
       WikiPageDto last = focusedInOrder.get(focusedInOrder.size()-1);
       
       // The last of n focused pages sits at index n-1 only if all n occupy indices 0 to n-1.
       boolean allFocusedisOnTop = getSelectedPages().indexOf(last) == focusedInOrder.size()-1;
       boolean allFocusedisOnBottom = getSelectedPages().indexOf(first) == getSelectedPages().size()-focusedInOrder.size();
        
       if (!allFocusedisOnTop) {
    	   dirs.addAll(getEnabledDirections(last));
       }
       if (!allFocusedisOnBottom) {
    	   dirs.addAll(getEnabledDirections(first));
       }

       return dirs;
    }


    /**
     * Moves one page and fires nothing: TOP and BOTTOM jump to the ends, while UP and DOWN step by
     * one, clamped to the list bounds. A step onto another focused page is refused so focused
     * pages keep their relative order. Returns whether the page moved.
     */
    private boolean moveFocused(WikiPageDto page, Direction dir) {
	   	int idx = getSelectedPages().indexOf(page);
	   	if (idx == -1) {
	   		return false;
	   	}
	   	
	   	int newIdx = idx;
	   	switch (dir) {
	   	   case TOP:
	   		   newIdx = 0;
	   		   break;
	   	   case BOTTOM:
	   		   newIdx = getSelectedPages().size()-1;
	   		   break;
	   	   case UP:
	   		   newIdx = Math.max(0, idx-1);
	   		   break;
	   	   case DOWN:
	   		   newIdx = Math.min(idx+1, getSelectedPages().size()-1);
	   		   break; 
	   	}
	   	
	   	if (idx != newIdx) {
	   		if (dir == Direction.UP || dir == Direction.DOWN) {
	   			// check if by moving the element we would change the order of two focused pages
	   			WikiPageDto other = selectedPages.get(newIdx);
	   			if (isWikiPageFocused(other)) {
	   				logger.debug(String.format("Not moving the wiki pages '%s' in place of '%s', because it would change the order of focused elements.", page, other));
	   				return false;
	   			}
	   		}
	   		logger.info("Moving focused page " + dir + ", from index:" + idx +" to index:"+newIdx);
	   		
	   		// Removing before inserting keeps newIdx valid; for BOTTOM, inserting at size-1 of the
	   		// shortened list appends.
	   		WikiPageDto focused = selectedPages.remove(idx);
	   		selectedPages.add(newIdx, focused);
	   		
	   		return true;
	   	}
	   	
	   	return false;
	   }


    /**
     * Pages are processed top-down for UP and BOTTOM and bottom-up for DOWN and TOP, so each move
     * leaves room for the next and order is kept. Example: [A,B,C,D] with B and D focused and TOP
     * moves D, then B, to index 0, giving [B,D,A,C]. One list event fires if any page moved.
     */
    @Override
    public boolean moveFocused(Direction dir) {
    	boolean moved = false;
    	List<WikiPageDto> focusedInOrder = getFocusedInOrder();
		if (dir == Direction.DOWN || dir == Direction.TOP) {
			// A copy is reversed so the list returned by getFocusedInOrder is left untouched.
			focusedInOrder = new ArrayList(focusedInOrder);
			Collections.reverse(focusedInOrder);
		}
    	for(WikiPageDto page: focusedInOrder) {
    		moved |= moveFocused(page, dir);
    	}
    	
    	if (moved) {
    		firePagesListChangeEvent();
    	}
    	
    	return moved;
    }
}
