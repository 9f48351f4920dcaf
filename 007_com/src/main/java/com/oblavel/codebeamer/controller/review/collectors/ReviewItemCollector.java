package com.oblavel.codebeamer.controller.review.collectors;

import com.oblavel.codebeamer.controller.review.CreateReviewForm;
import com.oblavel.codebeamer.controller.review.ReviewType;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criterion;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface decides the types of the reviews (release, tracker,
 * tracker item, etc.) and what items should be collected for each review type.
 */
public interface ReviewItemCollector<T extends NamedDto> {

    /**
     * Return with the items of the reviewed objects.
     */
    public List<TrackerItemDto> getItems(HttpServletRequest request, CreateReviewForm form);

    /**
     * Return with the number of items of the reviewed objects.
     */
    Integer getItemCount(HttpServletRequest request, CreateReviewForm form);

    /**
     * This is shown when the user specifies the type of the review.
     */
    public List<T> getReviewSubjects(HttpServletRequest request, CreateReviewForm form);

    /**
     * Will the type of the review be the one provided by this implementor.
     */
    public boolean accepts(ReviewType reviewType);

    /**
     * extra criterion to get only some of the items
     */
    List<Criterion> getCriterions(CreateReviewForm form);
}
