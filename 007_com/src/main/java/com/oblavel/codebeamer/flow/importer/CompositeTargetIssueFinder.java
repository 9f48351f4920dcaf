/*
 * Asks a list of finders, in order, for the target item and returns the first non-null match. An
 * ambiguous-ID or invalid-column-value exception from any finder stops the search at once. Other
 * failures are collected and rethrown, the first one wrapped in a CodebeamerRuntimeException, only
 * when no finder matched. If there is no match and no failure, the result is null.
 */
package com.oblavel.codebeamer.flow.importer;

import com.google.common.base.Throwables;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/** Compose a list of target issue finders */
public class CompositeTargetIssueFinder implements ITargetIssueFinder {
	private static final Logger logger = Logger.getLogger(CompositeTargetIssueFinder.class);

	private List<ITargetIssueFinder> finders = new ArrayList<>();

	public List<ITargetIssueFinder> getFinders() {
		return finders;
	}

	/**
	 * Returns this for chaining. A null list is allowed and behaves like an empty one, as checked
	 * below.
	 */
	public CompositeTargetIssueFinder setFinders(List<ITargetIssueFinder> finders) {
		this.finders = finders;
		return this;
	}

	@Override
	public TrackerItemDto findTargetIssue(ImportIssueForm form, List<?> dataRow, UserDto user) throws AmbiguousIDException, ImportInvalidColumnValueException {
		TrackerItemDto found=null;
		List<Throwable> exceptions=new ArrayList<>(5);

		if (finders!=null) {
			for (ITargetIssueFinder f : finders) {
				try {
					// Passes the user given to this method to each finder.
					found = f.findTargetIssue(form, dataRow, user);
					if (found!=null) {
						return found;
					}
				} catch(Throwable th) {
					logger.info("ITargetIssueFinder "+f+" failed to find target item", th);
					// These two types escape the loop right away. Any other failure is dropped if
					// a later finder succeeds.
					Throwables.propagateIfInstanceOf(th, AmbiguousIDException.class);
					Throwables.propagateIfInstanceOf(th, ImportInvalidColumnValueException.class);

					// else store the exception for later
					exceptions.add(th);
				}
			}
		}

		if (!exceptions.isEmpty()) {
			// Re-throw the exceptions encountered only if
			// we didn't find the issue
			logger.info("None of the issue finders has found it, but there was some exception ,rethrow the first to show it as error:"+exceptions);
			throw new CodebeamerRuntimeException(exceptions.get(0));
		}

		return found;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);	
	}
}
