/*
 * A panel with a submit button that turns the current page selection and the export settings into
 * HTML for a client-side PDF export. On submit, exportAsPDF stops with a global message when no
 * page is selected. Otherwise it builds plugin markup through WikiExportMarkupPage and transforms
 * it to HTML with the injected WikiMarkupProcessor and the servlet request. It then puts that HTML
 * into the renderExportPDF label and attaches a script behavior calling exportToPDF(). The export
 * settings are the panel's default model object.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components;

import com.oblavel.codebeamer.wicket.CBWicketApplication;
import com.oblavel.codebeamer.wicket.components.ExecuteJavascriptBehavior;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.WikiExportMarkupPage;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.ExportWikiPluginCommand;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.protocol.http.WebRequest;
import org.apache.wicket.spring.injection.annot.SpringBean;

public class ExportAsPDFButton extends Panel {
	
	private static final Logger logger = Logger.getLogger(ExportAsPDFButton.class);
	
	@SpringBean
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * Starts with an empty string and holds the rendered HTML only after an export was run.
	 */
	private Label renderExportPDF;

	private SelectedWikiPagesModel selectedWikiPagesModel;

	public ExportAsPDFButton(String id, Model<ExportWikiPluginCommand> model, SelectedWikiPagesModel selectedWikiPagesModel) {
		super(id, model);
		this.selectedWikiPagesModel = selectedWikiPagesModel;
		
		add(new Button("exportAsPDFButton") {
			@Override
			public void onSubmit() {
				exportAsPDF();
			}
		});

		renderExportPDF = new Label("renderExportPDF", Model.of(""));
		// Escaping is off so the generated HTML is written into the page as markup rather than as
		// text.
		renderExportPDF.setEscapeModelStrings(false);
		add(renderExportPDF);
	}

	private ExportWikiPluginCommand getExportWikiPluginCommand() {
		return (ExportWikiPluginCommand) getDefaultModelObject();
	}

	/**
	 * Returns true when at least one page is selected; on an empty selection it posts a global
	 * message and returns false.
	 */
	public static boolean checkIfNoPagesSelected(SelectedWikiPagesModel model) {
		if (model.getSelectedPages().isEmpty()) {
			CBWicketApplication.get().addGlobalMessage(0, "Please select at least one Wiki page!");
			return false;
		}
		
		return true;
	}

	protected void exportAsPDF() {
		if (!checkIfNoPagesSelected(selectedWikiPagesModel)) {
			return;
		}
		
		logger.info("Executing export as PDF as configured:" + getExportWikiPluginCommand());

		// The markup combines the selected pages in their list order with the export command taken
		// from the panel's model.
		String pluginMarkup = WikiExportMarkupPage.generateExportWikiMarkup(selectedWikiPagesModel, getExportWikiPluginCommand());

		HttpServletRequest request = ((WebRequest) getRequest()).getHttpServletRequest();

		String html = wikiMarkupProcessor.transformToHtml(request, pluginMarkup, "W");

		logger.debug("The markup for PDF render is:" + html);

		// The label's model is replaced with the fresh HTML on each export, so only the latest
		// result is rendered.
		renderExportPDF.setDefaultModel(Model.of(html));

		String js = "exportToPDF()";
		// A new temporary behavior is added on each export so the exportToPDF script runs with the
		// page that carries the fresh HTML.
		add(new ExecuteJavascriptBehavior(js).setTemporary(true));
	}

}
