/*
 * Builds the page where the user tunes a PDF export of the wiki pages picked on the previous page
 * and previews the generated plugin markup. A single command object is the form's model and is
 * also handed to the PDF button and the HTML link, so all three see the same header, footer and
 * dpi values. The markup label is refreshed on every full render and, through the Ajax behaviours
 * added by updateOnAjax, after each edit to a field. The selection is not stored here; it is read
 * from the previous page each time it is needed.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.AjaxIndicator;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components.ExportAsPDFButton;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;
import com.oblavel.codebeamer.wiki.plugins.ExportWikiPluginCommand;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.time.Duration;

public class WikiExportMarkupPage extends MasterLayout implements IAjaxIndicatorAware {
	private static final Logger logger = Logger.getLogger(WikiExportMarkupPage.class);

	
	/**
	 * Shared command that the form fields write into and that generateExportWikiMarkup reads its
	 * markup from; one instance lives for the whole page.
	 */
	private ExportWikiPluginCommand exportWikiPluginCommand = new ExportWikiPluginCommand();
	/**
	 * The page we came from; it owns the selection model and is where the previous link returns.
	 */
	private WikiExportToPDFPage originalPage;
	private Label wikiMarkup;
	private AjaxIndicator ajaxUpdateIndicator;
	private WebMarkupContainer pluginConfigParameters;

	public WikiExportMarkupPage(WikiExportToPDFPage original) {
		originalPage = original;
		
		body.add(createForm());
	}
	
	@Override
	protected void onBeforeRender() {
		super.onBeforeRender();

		// Runs after super so the label always shows markup built from the current selection and
		// field values, even when the page is shown again via the back link.
		updateWikiMarkup();
	}

	private void updateWikiMarkup() {
		String generateExportWikiMarkup = generateExportWikiMarkup(getSelectedWikiPagesModel(), getExportWikiPluginCommand());
		wikiMarkup.setDefaultModel(new Model(generateExportWikiMarkup));
	}
	
	private SelectedWikiPagesModel getSelectedWikiPagesModel() {
		SelectedWikiPagesModel selectedWikiPagesModel = originalPage.getSelectedWikiPagesModel();
		return selectedWikiPagesModel;
	}

	protected ExportWikiPluginCommand getExportWikiPluginCommand() {
		return exportWikiPluginCommand;
	}
	
	/**
	 * Joins the selected page ids with ", " (pages 12 and 34 give "12, 34"; no selection gives an
	 * empty string), writes that into the command's id and returns the command's markup. The
	 * passed command is changed as a side effect.
	 */
	public static String generateExportWikiMarkup(SelectedWikiPagesModel selectedWikiPagesModel, ExportWikiPluginCommand pluginCommand) {
		StringBuilder buf = new StringBuilder();
		for (WikiPageDto page : selectedWikiPagesModel.getSelectedPages()) {
			if (buf.length() > 0) {
				buf.append(", ");
			}

			buf.append(page.getId());
		}
		pluginCommand.setId(buf.toString());
		return pluginCommand.getExportWikiMarkup();
	}
	
	private Component createForm() {
		Form<ExportWikiPluginCommand> form = new Form<ExportWikiPluginCommand>("form") {
			@Override
			protected void onSubmit() {
				super.onSubmit();
				logger.info("Submitted form, command is:" + getExportWikiPluginCommand());
			}
		};
		// The compound model binds each field below by its wicket id to the property of the same
		// name on the command, such as header, footer and dpi.
		form.setModel(new CompoundPropertyModel(getExportWikiPluginCommand()));
		
		// Previous link
		form.add(new Link("previousLink") {
			@Override
			public void onClick() {
				setResponsePage(originalPage);
			}
		});
		originalPage.createGoBackLink(form);
		
		// Kept in the form but hidden, so the markup's wicket id still resolves while Ajax updates
		// do the work.
		form.add(new Button("updateExportMarkupButton").setVisible(false));
		form.add(new ExportAsPDFButton("exportAsPDFButton", Model.of(getExportWikiPluginCommand()), getSelectedWikiPagesModel()));
		form.add(WikiExportToHTMLPage.createLinkTo(this, "exportAsHTMLButton", getExportWikiPluginCommand(), getSelectedWikiPagesModel()));
		
		// Configuration parameters
		form.add(updateOnAjax(new TextField("header")));
		form.add(updateOnAjax(new TextField("footer")));
		
		// Offered in descending order, so 600 is listed first.
		List DPI_VALUES = Arrays.asList(600, 300, 200, 150, 100, 75);
		form.add(updateOnAjax(new DropDownChoice("dpi", DPI_VALUES)));
		
		pluginConfigParameters = new WebMarkupContainer("pluginConfigParameters");
		form.add(pluginConfigParameters);
		// Hidden components are neither rendered nor take input, so linkText and path keep
		// whatever the command already holds.
		pluginConfigParameters.setVisible(false);
		
		pluginConfigParameters.add(updateOnAjax(new TextField("linkText")));
		pluginConfigParameters.add(updateOnAjax(new TextField("path")));
				
		
		wikiMarkup = new Label("wikiMarkup");
		// Needed so the Ajax handler in updateOnAjax can repaint just this label.
		wikiMarkup.setOutputMarkupId(true);
		form.add(wikiMarkup);
		
		ajaxUpdateIndicator = new AjaxIndicator("ajaxUpdateIndicator");
		ajaxUpdateIndicator.setOutputMarkupId(true);
		form.add(ajaxUpdateIndicator);
		return form;
	}

	
	/**
	 * Decorates the component with an ajax behavior
	 * @param comp the component
	 */
	private Component updateOnAjax(Component comp) {
		comp.setOutputMarkupId(true);
		
		String event = "onKeyUp";
		if (comp instanceof DropDownChoice) {
			event = "onChange";
		}
		
		// Each event submits the whole form, so the command is updated from every field before the
		// markup is rebuilt and the label is sent back.
		AjaxFormSubmitBehavior beh = new AjaxFormSubmitBehavior(event) {			
			@Override
			protected void onSubmit(AjaxRequestTarget target) {
				updateWikiMarkup();
				
				target.addComponent(wikiMarkup);
			}
			
			@Override
			protected void onError(AjaxRequestTarget target) {
				// Validation failures are ignored here, so the label keeps its last markup.
				;
			}
		};
		// With a throttle of 2 seconds, fast typing sends at most one request per delay instead of
		// one per key.
		beh.setThrottleDelay(Duration.seconds(2));
		comp.add(beh);
		return comp;
	}

	@Override
	public String getPageTitle() {
		return "Exporting PDF";
	}

	@Override
	public String getModule() {
		return "wikispace";
	}

	/**
	 * Wicket shows this element while any Ajax call started from the page is running.
	 */
	public String getAjaxIndicatorMarkupId() {
		return ajaxUpdateIndicator.getMarkupId();
	}
}
