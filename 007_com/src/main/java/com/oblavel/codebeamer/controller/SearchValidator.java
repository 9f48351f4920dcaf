/*
 * Validates a SearchForm by splitting its filter on whitespace and rejecting it when every token
 * is a stop word of CustomizedStandardAnalyzer.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.SearchForm;
import com.oblavel.codebeamer.search.analysis.CustomizedStandardAnalyzer;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Rejects search filters that consist only of stop words
 *
 */
@Component("searchFilterValidator")
public class SearchValidator implements Validator {
	@Override
	public boolean supports(Class<?> clazz) {
		return SearchForm.class.equals(clazz);
	}

	@Override
	public void validate(Object subject, Errors errors) {
		SearchForm form = (SearchForm) subject;

		String filter = form.getFilter();
		// filter must not be null. Each single whitespace character splits, so "the  a" gives
		// "the", "", "a", and the empty token must also be a stop word for rejection.
		List<String> parts = Arrays.asList(filter.split("\\s"));

		boolean valid = !CustomizedStandardAnalyzer.STOP_WORDS.containsAll(parts);

		if (!valid) {
			errors.rejectValue("filter", "error.searchForm.filter.too.general");
		}
	}
}
