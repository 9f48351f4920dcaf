/*
 * Keeps an ordered list of selected wiki page references plus a set of focused ones, and reports
 * changes through two dispatchers: one fires once per change to the list's content or order, the
 * other fires for each page that gains or loses focus. Pages are appended or inserted next to the
 * focused block, removed along with their focus, reordered by an id list, or moved as a focused
 * group up, down, to the top or to the bottom. Which focused page counts as first or last is
 * always read from the list order, because the set has no order. Revision objects are unwrapped to
 * their version reference before being stored.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.wicket.components.reorder.IReorderControlModel;
import com.oblavel.codebeamer.wicket.utils.events.EventDispatcher;
import com.oblavel.codebeamer.wicket.utils.events.Listener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class SelectedWikiPagesModel implements Serializable, IReorderControlModel {

	/**
	 * AS_LAST, and either of the other two when nothing is focused, makes add append to the end of
	 * the list.
	 */
	public static enum WikiPosition {
		BEFORE_SELECTED, AFTER_SELECTED, AS_LAST
	}

	private static final Logger logger = Logger.getLogger(SelectedWikiPagesModel.class);

	/**
	 * Both getters return these live collections, so a caller that changes them directly fires no
	 * events.
	 */
	private List<VersionReferenceDto<WikiPageDto>> selectedPages = new ArrayList<VersionReferenceDto<WikiPageDto>>();
	private Set<VersionReferenceDto<WikiPageDto>> focusedWikiPages = new HashSet<VersionReferenceDto<WikiPageDto>>();
	private EventDispatcher<SelectedPagesListChangeEvent> selectedPagesListChangeDispatcher = new EventDispatcher<SelectedPagesListChangeEvent>();
	private EventDispatcher<FocusedPageChangedEvent> focusedPageChangedEventDispatcher = new EventDispatcher<FocusedPageChangedEvent>();

	public List<VersionReferenceDto<WikiPageDto>> getSelectedPages() {
		return selectedPages;
	}

	public Set<VersionReferenceDto<WikiPageDto>> getFocusedWikiPages() {
		return focusedWikiPages;
	}

	/**
	 * Gives the list index of the first or last focused page, or -1 when nothing is focused.
	 */
	private int getFocusedIndex(boolean first) {
		List<VersionReferenceDto<WikiPageDto>> focused = getFocusedInOrder();
		if (focused.isEmpty()) {
			return -1;
		} else if (first) {
			return selectedPages.indexOf(focused.get(0));
		} else {
			return selectedPages.indexOf(focused.get(focused.size() - 1));
		}
	}

	/**
	 * Pages already in the list are skipped, and the list event fires only if at least one page
	 * was actually added. With [A,B,C] and B,C focused, adding [X,Y] BEFORE_SELECTED puts them at
	 * index 1, giving [A,X,Y,B,C]; AFTER_SELECTED puts them at index 3, giving [A,B,C,X,Y].
	 */
	public void add(Collection <? extends VersionReferenceDto<WikiPageDto>> wikiPages, WikiPosition whereToAdd) {
		if (wikiPages == null || wikiPages.isEmpty()) {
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
					insertIdx = focusedIndex + 1;
				}
			}
		}
		boolean changed = false;
		for(VersionReferenceDto<WikiPageDto> wikiPage : wikiPages) {
			// Workaround as it may be a revision: 
			if (wikiPage instanceof ArtifactRevision) {
				wikiPage = ((ArtifactRevision)wikiPage).getVersionReference();
			}
			if(!selectedPages.contains(wikiPage)) {
				if (insertIdx == -1) {
					selectedPages.add(wikiPage);
				} else {
					// Advancing the index keeps the new pages in the order the caller gave them.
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
	 * Focus is replaced rather than added to, so this page ends up as the only focused one.
	 */
	public void addAndFocus(VersionReferenceDto<WikiPageDto> wikiPage, WikiPosition whereToAdd) {
		add(Collections.singletonList(wikiPage), whereToAdd);
		setFocusedWikiPage(wikiPage);
	}
	
	private void firePagesListChangeEvent() {
		selectedPagesListChangeDispatcher.fireEvent(new SelectedPagesListChangeEvent(this));
	}

	/**
	 * Each page that was focused loses its focus with its own focus event, even if it was not in
	 * the list, while the list event fires at most once, after the loop.
	 */
	public void removeWikiPages(Collection<? extends VersionReferenceDto<WikiPageDto>> wikiPages) {
		boolean changed = false;
		for (VersionReferenceDto<WikiPageDto> wikiPage : wikiPages) {
			changed = selectedPages.remove(wikiPage) | changed;
			
			// If it was focused, remove the focus too:
			boolean wasFocused = isWikiPageFocused(wikiPage);			
			if (wasFocused) {
				setWikiPageFocused(wikiPage, false);
			}
		}
		if (changed) {
			firePagesListChangeEvent();
		}
	}

	public void removeWikiPage(VersionReferenceDto<WikiPageDto> wikiPage) {
		removeWikiPages(Arrays.asList(wikiPage));
	}

	public boolean isWikiPageFocused(VersionReferenceDto<WikiPageDto> wikiPage) {
		return wikiPage != null && focusedWikiPages.contains(wikiPage);
	}

	/**
	 * Clearing the set sends no unfocus events for the pages that were dropped; only the newly
	 * focused page gets an event.
	 */
	public void setFocusedWikiPage(VersionReferenceDto<WikiPageDto> wikiPage) {
		focusedWikiPages.clear();
		setWikiPageFocused(wikiPage, true);
	}

	/**
	 * Nothing happens and no event fires when the page is already in the requested state. Only the
	 * focusing branch unwraps a revision.
	 */
	public void setWikiPageFocused(VersionReferenceDto<WikiPageDto> focusedWikiPage, boolean focused) {
		boolean wasFocused = isWikiPageFocused(focusedWikiPage);
		boolean changing = (focused != wasFocused);
		if (changing) {
			if (focused) {
				// Workaround as it may be a revision:
				if (focusedWikiPage instanceof ArtifactRevision) {
					focusedWikiPage = ((ArtifactRevision) focusedWikiPage).getVersionReference(); 
				}
				focusedWikiPages.add(focusedWikiPage);
			} else {
				focusedWikiPages.remove(focusedWikiPage);
			}
			focusedPageChangedEventDispatcher.fireEvent(new FocusedPageChangedEvent(this, focusedWikiPage, focused));			
		}
	}

	public void toggleWikiPageFocused(VersionReferenceDto<WikiPageDto> wikiPage) {
		boolean focused = isWikiPageFocused(wikiPage);
		setWikiPageFocused(wikiPage, !focused);		
	}

	/**
	 * Each page is ranked by where its id sits in newOrder, and an id that is missing ranks as -1,
	 * so its page sorts first. For example, newOrder [5,3] with page ids 3, 5 and 7 gives 7, 5, 3.
	 * The sort is stable, and the list event fires even if the order did not change.
	 */
	public void reorderFieldsById(final List<Integer> newOrder) {
		Collections.sort(selectedPages, new Comparator<VersionReferenceDto<WikiPageDto>>() {					
			@Override
			public int compare(VersionReferenceDto<WikiPageDto> o1, VersionReferenceDto<WikiPageDto> o2) {
				int idx1 = newOrder.indexOf(o1.getId());
				int idx2 = newOrder.indexOf(o2.getId());
				return idx1 - idx2;
			}
		});
		firePagesListChangeEvent();
	}

	public boolean isSelected(VersionReferenceDto<WikiPageDto> wiki) {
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

	/**
	 * Returns the currently focused (selected) pages in the order they are selected in the list
	 */
	private List<VersionReferenceDto<WikiPageDto>> getFocusedInOrder() {
		ArrayList<VersionReferenceDto<WikiPageDto>> focused = new ArrayList<VersionReferenceDto<WikiPageDto>>();
		for (VersionReferenceDto<WikiPageDto> page : getSelectedPages()) {
			if (isWikiPageFocused(page) ) {
				focused.add(page);
			}
		}
		return focused;
	}

	/**
	 * For a single page: a list of zero or one entries, or a page not in the list, allows nothing;
	 * the first page can only go down, the last page only up, and a page in between can go either
	 * way.
	 */
	private Set<Direction> getEnabledDirections(VersionReferenceDto<WikiPageDto> page) {
		if (getSelectedPages().size() <= 1) {
			return EnumSet.noneOf(Direction.class);
		}
		int idx = getSelectedPages().indexOf(page);
		if (idx == -1) { // not found
			return EnumSet.noneOf(Direction.class);
		} else if (idx == 0) {
			return EnumSet.of(Direction.DOWN, Direction.BOTTOM);
		} else if (idx == getSelectedPages().size() - 1) {
			return EnumSet.of(Direction.UP, Direction.TOP);
		} else {
			return EnumSet.of(Direction.DOWN, Direction.BOTTOM, Direction.UP, Direction.TOP);
		}
		
	}
	
	
	/**
	 * Merges the directions allowed for the last and the first focused page, skipping a side where
	 * the focused pages already form a block against that end.
	 */
	public Set<Direction> getEnabledDirections() {
		List<VersionReferenceDto<WikiPageDto>> focusedInOrder = getFocusedInOrder();
		Set<Direction> dirs = EnumSet.noneOf(Direction.class);
		if (focusedInOrder.isEmpty()) {
			// nothing can be done
			return dirs;
		}
		
		
		VersionReferenceDto<WikiPageDto> first = focusedInOrder.get(0);
		VersionReferenceDto<WikiPageDto> last = focusedInOrder.get(focusedInOrder.size() - 1);
		
		// Because the focused pages are distinct and in list order, the last one sitting at index
		// k-1 means all k of them fill the top. In [A,B,C,D] with A,B focused, B is at 1 = 2-1, so
		// only A's directions count: DOWN and BOTTOM.
		final boolean allFocusedisOnTop = getSelectedPages().indexOf(last) == focusedInOrder.size() - 1;
		// The mirror check: with C,D focused in [A,B,C,D], C is at 2 = 4-2, so the block is
		// already at the bottom.
		final boolean allFocusedisOnBottom = getSelectedPages().indexOf(first) == getSelectedPages().size() - focusedInOrder.size();
		
		// Check if the the given collection of focued pages are not grouped on the top or bottom of the selected pages list,
		// because in that case it would make no sense to 'move up' or 'move down' them 
		if (!allFocusedisOnTop) {
			// Get the allowed directions for the last focused:
			dirs.addAll(getEnabledDirections(last));
		}

		if (!allFocusedisOnBottom) {
			// Get the allowed directions for the first focused:			
			dirs.addAll(getEnabledDirections(first));
		}
		return dirs;
	}		
	
	/**
	 * Move up/down/etc this page
	 * @return true - if the page has been moved up/down/etc; false otherwise
	 */
	private boolean moveFocused(VersionReferenceDto<WikiPageDto> page, Direction dir) {
		// Removing the page shifts the entries after it down by one, so inserting at newIdx still
		// lands it one step past its neighbour for DOWN, and at the end of the list for BOTTOM.
		int idx = getSelectedPages().indexOf(page);
		if (idx == -1) { // not found
			return false;
		}
		int newIdx = idx;
		switch (dir) {
		case TOP:
			newIdx = 0;
			break;
		case BOTTOM:
			newIdx = getSelectedPages().size() - 1;
			break;
		case UP:
			newIdx = Math.max(0, idx - 1);
			break;
		case DOWN:
			newIdx = Math.min(idx + 1, getSelectedPages().size() - 1);
			break;
		}
		
		if (idx != newIdx) {
			if (dir == Direction.UP || dir == Direction.DOWN) {
				// Extra check for the "move up/down" commands: they can only
				// move unfocused pages together with a focused one
				VersionReferenceDto<WikiPageDto> other = selectedPages.get(newIdx);
				if (isWikiPageFocused(other)) {
					logger.debug(String.format("Not moving the wiki pages '%s' in place of '%s', "
							+ "because it would change the order of focused elements.", page, other));
					return false;
				}
			}

			// TOP and BOTTOM skip the neighbour check and may jump over other focused pages; the
			// caller's processing order is what keeps their relative order.
			logger.info("Moving focused page " + dir + ", from index:" + idx + " to index:" + newIdx);
			VersionReferenceDto<WikiPageDto> focused = selectedPages.remove(idx);
			selectedPages.add(newIdx, focused);
			return true;
		} else {
			return false;
		}		
	}
	
	/**
	 * Returns true if any focused page moved, and fires the list event only once in that case.
	 */
	public boolean moveFocused(Direction dir) {
		boolean moved = false;
		List<VersionReferenceDto<WikiPageDto>> focusedInOrder = getFocusedInOrder();
		// Processing from the bottom lets a page move before the focused page above it is blocked
		// by it, and for TOP it keeps the original order. With B,D focused in [A,B,C,D], D goes
		// first to give [D,A,B,C], then B gives [B,D,A,C]. UP and BOTTOM keep the list order for
		// the same reason.
		if (dir == Direction.DOWN || dir == Direction.TOP) {
			// Move lowest focused first to be able to move them together
			focusedInOrder = new ArrayList<VersionReferenceDto<WikiPageDto>>(focusedInOrder);
			Collections.reverse(focusedInOrder);
		}
		for (VersionReferenceDto<WikiPageDto> page : focusedInOrder) {
			moved |= moveFocused(page, dir);
		}
		
		if (moved) {
			firePagesListChangeEvent();
		}
		return moved;
	}
	
	
}
