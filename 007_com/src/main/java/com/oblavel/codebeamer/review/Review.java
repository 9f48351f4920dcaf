/*
 * Read-only view of a review: its id and its items.
 */
package com.oblavel.codebeamer.review;

import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;

import java.util.List;

public interface Review {

	List<ReviewItemDto> getItems();

	Integer getId();

}
