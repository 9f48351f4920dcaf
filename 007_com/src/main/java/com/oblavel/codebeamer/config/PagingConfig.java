/*
 * Holds on/off switches and page sizes for comment and history paging, read once in the
 * constructor from attributes of the "pagingconfig" node. Any attribute that is absent leaves
 * paging enabled with a page size of 20. The setters can override these values afterwards without
 * any range check, so a zero or negative size, or a null, is kept as given.
 */
package com.oblavel.codebeamer.config;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class PagingConfig {

	/**
	 * Default for both page sizes when the configuration does not supply one.
	 */
	private static final Integer DEFAUTL_PAGE_SIZE = 20;

	private Boolean commentPagingEnabled = Boolean.TRUE;

	private Integer commentPageSize = DEFAUTL_PAGE_SIZE;

	private Boolean historyPagingEnabled = Boolean.TRUE;

	private Integer historyPageSize = DEFAUTL_PAGE_SIZE;

	public PagingConfig(Configuration config) {
		setCommentPagingEnabled(config.getBoolean("pagingconfig[@commentPagingEnabled]", Boolean.TRUE));
		this.historyPagingEnabled = config.getBoolean("pagingconfig[@historyPagingEnabled]", Boolean.TRUE);
		// The configuration keys end in "PagingSize" while the fields end in "PageSize", so a
		// rename must keep the keys unchanged to match existing files.
		this.commentPageSize = config.getInteger("pagingconfig[@commentPagingSize]", DEFAUTL_PAGE_SIZE);
		this.historyPageSize = config.getInteger("pagingconfig[@historyPagingSize]", DEFAUTL_PAGE_SIZE);
	}

	/**
	 * @return the commentPageSize
	 */
	public Integer getCommentPageSize() {
		return commentPageSize;
	}

	/**
	 * @return the commentPagingEnabled
	 */
	public Boolean getCommentPagingEnabled() {
		return commentPagingEnabled;
	}

	/**
	 * @return the historyPageSize
	 */
	public Integer getHistoryPageSize() {
		return historyPageSize;
	}

	/**
	 * @return the historyPagingEnabled
	 */
	public Boolean getHistoryPagingEnabled() {
		return historyPagingEnabled;
	}

	/**
	 * @param commentPageSize
	 *            the commentPageSize to set
	 */
	public void setCommentPageSize(Integer commentPageSize) {
		this.commentPageSize = commentPageSize;
	}

	/**
	 * @param commentPagingEnabled
	 *            the commentPagingEnabled to set
	 */
	public void setCommentPagingEnabled(Boolean commentPagingEnabled) {
		this.commentPagingEnabled = commentPagingEnabled;
	}	
	
	/**
	 * @param historyPageSize
	 *            the historyPageSize to set
	 */
	public void setHistoryPageSize(Integer historyPageSize) {
		this.historyPageSize = historyPageSize;
	}

	/**
	 * @param historyPagingEnabled
	 *            the historyPagingEnabled to set
	 */
	public void setHistoryPagingEnabled(Boolean historyPagingEnabled) {
		this.historyPagingEnabled = historyPagingEnabled;
	}

	@Override
	public String toString() {
		// Lists all four fields by reflection, which makes it useful for logging the loaded
		// values.
		return ReflectionToStringBuilder.toString(this);
	}

}
