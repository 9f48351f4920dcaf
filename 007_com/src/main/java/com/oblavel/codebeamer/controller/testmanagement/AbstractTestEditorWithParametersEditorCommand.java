package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.controller.testmanagement.parameters.ParameterStorageConfigurationCommand;
import com.oblavel.codebeamer.manager.testmanagement.parameters.storage.ParametersConfigurationAccessor;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.servlet.bugs.controller.AddUpdateTaskCommand;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Test editor controller which has to handle "Parametrized" fields properly
 */
public abstract class AbstractTestEditorWithParametersEditorCommand extends AddUpdateTaskCommand {
	/**
	 * Not a good idea to show empty unnecessary fields on the Test Case Editor
	 *
	 * @see ParametersConfigurationAccessor#TestParametersFieldPredicate
	 */
	@Override
	public List<TrackerLayoutLabelDto> getLayoutList() {
		// Fields matched by the test parameters predicate are dropped from the inherited layout on
		// every call; nothing is cached here.
		return removeFields(super.getLayoutList(), ParametersConfigurationAccessor.TestParametersFieldPredicate);
	}

	private ParameterStorageConfigurationCommand parameterStorageConfiguration = null;
	/**
	 * Lazily built and kept until initFromTrackerItem clears it; synchronized so concurrent
	 * callers share one instance.
	 */
	public synchronized ParameterStorageConfigurationCommand getParameterStorageConfiguration() {
		if (this.parameterStorageConfiguration == null) {
			// The anonymous subclass reads the tracker item and request from this command at call
			// time, so it follows later changes to either.
			this.parameterStorageConfiguration = new ParameterStorageConfigurationCommand() {
				@Override
				protected TrackerItemDto getTrackerItem() {
					return AbstractTestEditorWithParametersEditorCommand.this.getTrackerItem();
				}

				@Override
				protected HttpServletRequest getRequest() {
					return AbstractTestEditorWithParametersEditorCommand.this.getRequest();
				}
			};
		}
		return this.parameterStorageConfiguration;
	}

	@Override
	public void initFromTrackerItem() {
		// The cached configuration is reset after the superclass has reloaded the item, so the
		// next getter call builds a fresh one.
		super.initFromTrackerItem();

		// We need to create a new instance if we call the method again
		this.parameterStorageConfiguration = null;
	}
}
