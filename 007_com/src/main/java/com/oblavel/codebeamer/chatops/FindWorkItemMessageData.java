/*
 * Carries the find command's reply: inherited text, the expression searched for, and the processed
 * hit list. The list is set only when hits remain, so it stays null for a blank expression and for
 * empty results.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.List;

public class FindWorkItemMessageData extends SimpleTextAwareMessageData {

	private String searchExpresssion;
	private List<? extends IdentifiableDto> searchResultList;

	public List<? extends IdentifiableDto> getSearchResultList() {
		return searchResultList;
	}

	public void setSearchResultList(List<? extends IdentifiableDto> searchResultList) {
		this.searchResultList = searchResultList;
	}

	public String getSearchExpresssion() {
		return searchExpresssion;
	}

	public void setSearchExpresssion(String searchExpresssion) {
		this.searchExpresssion = searchExpresssion;
	}


	
}
