/*
 * Wraps a text area bound to the caller's string model and checks the submitted text with
 * IPFilterParser before the model takes it. Null or empty text passes. A parse failure becomes a
 * validation error carrying the parser's message. The feedback panel shows only messages from
 * components inside this panel.
 */
package com.oblavel.codebeamer.wicket.pages.sysadmin.components;

import com.oblavel.codebeamer.security.ipfilter.IPFilterParseExcepton;
import com.oblavel.codebeamer.security.ipfilter.IPFilterParser;
import com.oblavel.codebeamer.wicket.components.CBStyledFeedbackPanel;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.feedback.ContainerFeedbackMessageFilter;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

/**
 * Panel to edit IP filter rules. It has a text editor, and validates the text when it is
 * entered in the text field.
 */
public class IPFilterEditor extends Panel {

	private static final Logger logger = Logger.getLogger(IPFilterEditor.class);

	private TextArea<String> ipFilterEditor;

	public IPFilterEditor(String id, IModel<String> model) {
		super(id);
		ipFilterEditor = new TextArea<String>("ipFilterEditor", model);
		ipFilterEditor.add(new IValidator<String>() {
			@Override
			public void validate(IValidatable<String> validatable) {
				String ipFilterText = validatable.getValue();
				// StringUtils.isEmpty is true for both null and "", so clearing the field is
				// accepted without parsing.
				if (StringUtils.isEmpty(ipFilterText)) {
					// it is allowed to be empty
					return;
				}
				// A fresh parser per validation, so no parser state carries over between
				// submissions.
				IPFilterParser parser = new IPFilterParser();
				try {
					parser.parse(ipFilterText);
				} catch (IPFilterParseExcepton ex) {
					logger.debug("Invalid ip-filter value <" + ipFilterText + ">", ex);
					// Adding the error stops the value from reaching the model, and the user sees
					// the parser's own wording.
					validatable.error(new ValidationError().setMessage(ex.getMessage()));
				}
			}
		});

		add(ipFilterEditor);
		add(new CBStyledFeedbackPanel("feedback", new ContainerFeedbackMessageFilter(this)));
	}

}
