/*
 * Panel with a submit button that turns the current page selection into export-plugin wiki markup,
 * using the baseline and the command held in the panel's model. It renders that markup to HTML and
 * puts the HTML, unescaped, into a label. It then adds a one-time script calling exportToPDF() in
 * the page. Nothing is rendered when no page is selected; an error message is posted instead.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components;

import com.oblavel.codebeamer.wicket.CBWicketApplication;
import com.oblavel.codebeamer.wicket.components.ExecuteJavascriptBehavior;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.WikiExportMarkupPage;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.command.ExportWikiPluginCommand;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.protocol.http.WebRequest;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Button, which will transform the selected pages into an ExportWiki PluginCall and will call the renderer
 */
public class ExportAsPDFButton extends Panel {
	private static final Logger logger = Logger.getLogger(ExportAsPDFButton.class);
	/**
	 * Injected by Wicket's Spring integration, not passed in through the constructor.
	 */
	@SpringBean
	private WikiMarkupProcessor wikiMarkupProcessor;
	private Integer baseline;
	private Label renderExportPDF;
	private SelectedWikiPagesModel selectedWikiPagesModel;

	public ExportAsPDFButton(String id, Model<ExportWikiPluginCommand> model, SelectedWikiPagesModel selectedWikiPagesModel, Integer baseline) {
		super(id, model);
		this.selectedWikiPagesModel = selectedWikiPagesModel;
		this.baseline = baseline;
		add(new Button("exportAsPDFButton") {
			public void onSubmit() {
				exportAsPDF();
			}
		});
		renderExportPDF = new Label("renderExportPDF", Model.of(""));
		// Escaping is off because the label carries generated HTML that must reach the page as
		// markup.
		renderExportPDF.setEscapeModelStrings(false);
		add(renderExportPDF);
	}

	private ExportWikiPluginCommand getExportWikiPluginCommand() {
		return (ExportWikiPluginCommand) getDefaultModelObject();
	}

	/**
	 * Returns false and posts the message key to the global messages when the selection is empty;
	 * returns true otherwise.
	 */
	public static boolean checkIfNoPagesSelected(SelectedWikiPagesModel model) {
		if (model.getSelectedPages().isEmpty()) {
			CBWicketApplication.get().getGlobalMessages().error("wiki.WikiExportToPDF.export.as.pdf.button.warning.select.a.page");
			return false;
		}
		return true;
	}

	protected void exportAsPDF() {

		if (!checkIfNoPagesSelected(selectedWikiPagesModel)) {
			return;
		}

		logger.info("Executing export as PDF as configured:" + getExportWikiPluginCommand());
		String pluginMarkup = WikiExportMarkupPage.generateExportWikiMarkup(selectedWikiPagesModel, baseline, getExportWikiPluginCommand());

		// The cast requires a servlet-based Wicket web request; the processor needs the raw HTTP
		// request.
		HttpServletRequest request = ((WebRequest) getRequest()).getHttpServletRequest();

		String html = wikiMarkupProcessor.transformToHtml(request, pluginMarkup, "W");
		logger.debug("The markup for PDF render is:" + html);
		renderExportPDF.setDefaultModel(Model.of(html));
		String js = "exportToPDF()";

		// Temporary, so exportToPDF() runs only in the response to this submit and not on later
		// renders.
		add(new ExecuteJavascriptBehavior(js).setTemporary(true));
	}

}
