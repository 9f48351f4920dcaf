/*
 * Lets the user adjust the export plugin command (header, footer, dpi and hidden link settings)
 * and see the wiki markup it produces. The form's CompoundPropertyModel binds each field to the
 * command property of the same name. Each field submits the whole form over AJAX, which pushes the
 * values into the command, rebuilds the markup and repaints the label. The originating page
 * supplies the selected pages, the baseline and the go-back link, and the constructor uses it
 * directly.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.wicket.components.AjaxIndicator;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components.ExportAsPDFButton;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;
import com.oblavel.codebeamer.wiki.plugins.command.ExportWikiPluginCommand;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.time.Duration;

/**
 * This page displays the export wiki body and allows to directly edit/update Export to PDF plugin body context.
 */
public class WikiExportMarkupPage extends MasterLayout implements IAjaxIndicatorAware {

	private static final Logger logger = Logger.getLogger(WikiExportMarkupPage.class);

	/**
	 * One instance serves as the form model and is also handed to the PDF button and the HTML
	 * link, so edits made here reach both exports.
	 */
	private ExportWikiPluginCommand exportWikiPluginCommand = new ExportWikiPluginCommand();

	/**
	 * Page to return to; also the source of the page selection and the baseline revision.
	 */
	private WikiExportToPDFPage originalPage;

	private Label wikiMarkup;

	private AjaxIndicator ajaxUpdateIndicator;

	private WebMarkupContainer pluginConfigParameters;

	public WikiExportMarkupPage(final WikiExportToPDFPage original) {
		originalPage = original;
		body.add(createForm());
	}

	/**
	 * With no originating page the revision passed to the command is null.
	 */
	private Integer getBaseline() {
		return (originalPage != null ? originalPage.getBaseline() : null);
	}

	@Override
	protected void onBeforeRender() {
		super.onBeforeRender();
		// Regenerating on every full render keeps the label in step with selection or baseline
		// changes made elsewhere.
		updateWikiMarkup();
	}

	private void updateWikiMarkup() {
		String generateExportWikiMarkup = WikiExportMarkupPage.generateExportWikiMarkup(getSelectedWikiPagesModel(), getBaseline(), getExportWikiPluginCommand());
		wikiMarkup.setDefaultModel(new Model<String>(generateExportWikiMarkup));
	}

	private SelectedWikiPagesModel getSelectedWikiPagesModel() {
		SelectedWikiPagesModel selectedWikiPagesModel = originalPage.getSelectedWikiPagesModel();
		return selectedWikiPagesModel;
	}

	protected ExportWikiPluginCommand getExportWikiPluginCommand() {
		return exportWikiPluginCommand;
	}

	/**
	 * Mutates the given command: its id becomes the selected page ids joined by ", " (pages 12, 7
	 * and 30 give "12, 7, 30"; no selection gives ""), and its revision becomes the baseline. The
	 * markup then also reflects any header, footer or dpi already bound.
	 */
	public static String generateExportWikiMarkup(SelectedWikiPagesModel selectedWikiPagesModel, Integer baseline, ExportWikiPluginCommand pluginCommand) {
		StringBuilder buf = new StringBuilder();
		for (VersionReferenceDto<WikiPageDto> page : selectedWikiPagesModel.getSelectedPages()) {
			if (buf.length() > 0) {
				buf.append(", ");
			}
			buf.append(page.getId());
		}
		pluginCommand.setId(buf.toString());
		pluginCommand.setRevision(baseline);
		return pluginCommand.getExportWikiMarkup();
	}

	private Component createForm() {
		Form<ExportWikiPluginCommand> form = new Form<ExportWikiPluginCommand>("form") {
			@Override
			protected void onSubmit() {
				// Field values are already copied into the command by form processing at this
				// point; this override only logs the result.
				super.onSubmit();
				logger.info("Submitted form, command is:" + getExportWikiPluginCommand());
			}
		};
		// Components added below without their own model read and write the command property named
		// by their id.
		form.setModel(new CompoundPropertyModel<ExportWikiPluginCommand>(getExportWikiPluginCommand()));

		form.add(new Link<Void>("previousLink") {
			@Override
			public void onClick() {
				setResponsePage(originalPage);
			}
		});
		originalPage.createGoBackLink(form);

		// Added only so the markup's component id resolves; it is never shown.
		form.add(new Button("updateExportMarkupButton").setVisible(false));

		form.add(new ExportAsPDFButton("exportAsPDFButton", Model.of(getExportWikiPluginCommand()), getSelectedWikiPagesModel(), getBaseline()));
		form.add(WikiExportToHTMLPage.createLinkTo(this, "exportAsHTMLButton", getExportWikiPluginCommand(), getSelectedWikiPagesModel()));
		
		form.add(updateOnAjax(new TextField<String>("header")));
		form.add(updateOnAjax(new TextField<String>("footer")));

		// Offered resolutions, highest first.
		final List<Integer> DPI_VALUES = Arrays.asList(new Integer[]{600, 300, 200, 150, 100, 75});
		form.add(updateOnAjax(new DropDownChoice<Integer>("dpi", DPI_VALUES)));

		pluginConfigParameters = new WebMarkupContainer("pluginConfigParameters");
		form.add(pluginConfigParameters);
		// The container is hidden, but its linkText and path fields are still created and bound.
		pluginConfigParameters.setVisible(false);

		pluginConfigParameters.add(updateOnAjax(new TextField<String>("linkText")));
		pluginConfigParameters.add(updateOnAjax(new TextField<String>("path")));

		wikiMarkup = new Label("wikiMarkup");
		// Needed so AJAX responses can replace this label by its markup id.
		wikiMarkup.setOutputMarkupId(true);
		form.add(wikiMarkup);

		ajaxUpdateIndicator = new AjaxIndicator("ajaxUpdateIndicator");
		ajaxUpdateIndicator.setOutputMarkupId(true);
		form.add(ajaxUpdateIndicator);

		return form;
	}

	/**
	 * Text fields fire on key-up and drop-downs on change. AjaxFormSubmitBehavior submits the
	 * entire form, so one keystroke updates every field's command property, not just this one. The
	 * two-second throttle limits requests while the user types. onError does nothing, so invalid
	 * input leaves the previous markup shown.
	 */
	private Component updateOnAjax(Component comp) {
		comp.setOutputMarkupId(true);
		String event = "onKeyUp";
		if (comp instanceof DropDownChoice<?>) {
			event = "onChange";
		}
		AjaxFormSubmitBehavior beh = new AjaxFormSubmitBehavior(event) {
			@Override
			protected void onSubmit(AjaxRequestTarget target) {
				updateWikiMarkup();
				target.addComponent(wikiMarkup);
			}

			@Override
			protected void onError(AjaxRequestTarget target) {
			}
		};
		beh.setThrottleDelay(Duration.seconds(2));
		comp.add(beh);
		return comp;
	}

	@Override
	public String getPageTitle() {
		return getMessage("wiki.WikiExportToPDF.advanced.page.title", "Exporting PDF");
	}

	@Override
	public String getModule() {
		return "wikispace";
	}

	@Override
	public String getAjaxIndicatorMarkupId() {
		// The indicator created in createForm is shown while this page's AJAX calls run; it is
		// null before the constructor finishes.
		return ajaxUpdateIndicator.getMarkupId();
	}

}
