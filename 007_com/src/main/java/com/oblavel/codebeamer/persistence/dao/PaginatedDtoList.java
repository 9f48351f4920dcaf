package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.displaytag.pagination.PaginatedList;
import org.displaytag.properties.SortOrderEnum;

/**
 * A list of DTOs which can provide paginated subpages as the entire list
 * is rarely needed on the UI.
 *
 * @param <T> the {@link BaseDto} type of the collection
 * @see PaginatedList
 */
public class PaginatedDtoList<T> implements BaseDto, PaginatedList {

	private int pageNo;
	private int pageSize;
	private int total;
	private List<T> list;

	private String searchId;
	private String sortCriterion;
	private SortOrderEnum sortOrder;

	/**
	 * Create a new page with the given of the list of
	 * items and their given total count.
	 *
	 * @param pageNo Page No (>=1)
	 * @param pageSize Page size (>=1)
	 * @param list List of items on the given page. If the total is
	 *             higher than the size of the page there will be
	 *             'paged' item in the list.
	 * @param total Total number of items in the complete list (>=0)
	 */
	public PaginatedDtoList(int pageNo, int pageSize, List<T> list, int total) {
		this.pageNo = pageNo;
		// A page size below 1 is raised to 1, so getObjectsPerPage never returns 0 and page
		// arithmetic never collapses to an empty range.
		this.pageSize = Math.max(1, pageSize);
		this.list = list;
		// A negative total is stored as 0, so getFullListSize never reports a negative count.
		this.total = Math.max(0, total);
	}

	/**
	 * The total number of items matching the search criteria.
	 *
	 * @return The total number of items in the complete list.
	 */
	public int getFullListSize() {
		return total;
	}

	/**
	 * Set the total number of items
	 * matching the search criteria.
	 *
	 * @param total (>=0)
	 */
	public void setFullListSize(int total) {
		this.total = Math.max(0, total);
	}

	/**
	 * Decrease the item count.
	 *
	 */
	public void decreaseTotal() {
		// Unlike the constructor and setFullListSize, this decrement is not clamped, so calling it
		// at a total of 0 leaves -1.
		this.total--;
	}

	/**
	 * Check if there is another page after the current one.
	 *
	 * @return True if there is another page, False otherwise.
	 */
	public boolean hasNextPage() {
		// Example: total 25, page 2, size 10 gives 25 > 20, so a third page exists; on page 3, 25
		// > 30 is false.
		return getFullListSize() > pageNo * pageSize;
	}

	/**
	 * Set the items of the page, @NotNull
	 * @param list
	 */
	public void setList(List<T> list) {
		this.list = list;
	}

	/**
	 * The items of the requested page.
	 *
	 * @return The items of the requested page. Not null.
	 */
	public List<T> getList() {
		return list;
	}

	/**
	 * The size of the page.
	 *
	 * @return The size of the page. Always >= 1.
	 */
	@Override
	public int getObjectsPerPage() {
		return pageSize;
	}

	/**
	 * The page number of the requested subpage.
	 *
	 * @return The page number of the requested subpage.
	 */
	@Override
	public int getPageNumber() {
		return pageNo;
	}

	/**
	 * Set the current page number
	 *
	 * @param pageNo Page number
	 */
	public void setPageNumber(int pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * Set the unique page ID used in session
	 * by Display Tag.
	 *
	 * @param searchId Search ID.
	 */
	public void setSearchId(String searchId)
	{
		this.searchId = searchId;
	}

	/**
	 * Unique page ID used in SESSION by Display Tag
	 *
	 * @return Page ID.
	 */
	public String getSearchId()
	{
		return searchId;
	}

	/**
	 * Set the sort criterion used by Display
	 * Tag for looking up and traversing pages.
	 *
	 * @param sortCriterion Sort criterion. Ignored ?
	 */
	public void setSortCriterion(String sortCriterion) {
		this.sortCriterion = sortCriterion;
	}

	/**
	 * Get the sort criterion used by Display Tag
	 *
	 * @return The sort criterion. Ignored ?
	 */
	public String getSortCriterion() {
		return sortCriterion;
	}

	/**
	 * Set the sort direction of the list.
	 *
	 * @param sortOrder Sort direction.
	 */
	public void setSortDirection(SortOrderEnum sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Get the sort direction of the list.
	 *
	 * @return The sort direction.
	 */
	public SortOrderEnum getSortDirection() {
		return sortOrder;
	}

	/**
	 * Returns the sublist for a specific page from the given full list
	 * and summary data.
	 *
	 * <p>If the the full list is bigger than the current page
	 * then a new <code>PaginatedDtoList</code> with a new
	 * list is always constructed. If the full list is smaller
	 * than the requested page then an empty PaginatedDtoList
	 * is returned. If the current page is null then the full list
	 * will be packed into the page-holder DTO. The
	 * method never returns null.</p>
	 *
	 * @param fullList Complete list of requested items. Can be empty.
	 * @param page Current page (page number and size). Can be null.
	 *
	 * @return New list holder with only the sublist of the requested page or the full list.
	 */
	public static <T> PaginatedDtoList<T> getPage(Collection<T> fullList, PaginatedDtoList<?> page) {
		PaginatedDtoList<T> returnList = null;
		if (page != null) {
			// If there is a complete dataset
			List<T> subList = Collections.emptyList();
			if (fullList != null && !fullList.isEmpty()) {
				// If the page start fits into the total data set
				final int pageBegin = (page.getPageNumber() -1) * page.getObjectsPerPage();
				// A start at or past the end yields an empty page while the total still reports
				// the full size.
				if (pageBegin < fullList.size()) {
					// The page end is limited by the size of the total data set
					final int pageEnd = Math.min(pageBegin + page.getObjectsPerPage(), fullList.size());
					if (pageEnd > pageBegin) {
						// If the full list is not a flat list ?
						if (!(fullList instanceof List<?>)) {
							// Rolling forward in the collection is required
							int i=0;
							subList = new ArrayList<T>(pageEnd-pageBegin);
							for (T item : fullList) {
								// Items before the page start are skipped but still counted.
								if (i >= pageBegin) subList.add(item);
								// Stops as soon as the page end is reached, so later items are
								// never visited.
								if (++i >= pageEnd) break;
							}
						}
						else {
							// Filling the list from the given field is has a simplier solution
							subList = new ArrayList<T>(((List<T>)fullList).subList(pageBegin, pageEnd));
						}
					}
				}
			}
			// The page holder keeps the requested page number and size even when its sublist is
			// empty, and the total is the full size, not the sublist size.
			returnList = new PaginatedDtoList<T>(page.getPageNumber(), page.getObjectsPerPage(), subList, fullList != null ? fullList.size() : 0);
			// Search ID and sort settings are carried over from the requested page so Display Tag
			// keeps the same paging state.
			returnList.setSearchId(page.getSearchId());
			returnList.setSortCriterion(page.getSortCriterion());
			returnList.setSortDirection(page.getSortDirection());
		}
		else if (fullList != null && !fullList.isEmpty()) {
			// The complete dataset is always returned as page
			// 1 with a size of the given list (all items)
			returnList = new PaginatedDtoList<T>(
					1,
					fullList.size(),
					fullList instanceof List<?> ? (List<T>)fullList : new ArrayList<T>(fullList),
					fullList.size());
		}
		else {
			// Empty 1st page is always returned
			returnList = new PaginatedDtoList<T>(1, 0, Collections.<T>emptyList(), 0);
		}
		return returnList;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder(80);
		buf.append("Page ").append(pageNo)
		   .append(", ").append("Size ").append(pageSize)
		   .append(", ").append("Items ").append(list != null ? list.size() : 0)
		   .append(", ").append("Total").append(total);
		// Sort details are appended only when a non-empty criterion is set; the direction alone is
		// never printed.
		if (sortCriterion != null && sortCriterion.length() > 0) {
			buf.append(", ").append("Sorted ").append(sortCriterion);
			if (sortOrder != null) {
				buf.append(" ").append(sortOrder);
			}
		}
		return buf.toString();
	}

	@Override
	protected void finalize() throws Throwable {
		// Drops the item list reference before the superclass finalizer runs.
		this.list = null;
		super.finalize();
	}

}
