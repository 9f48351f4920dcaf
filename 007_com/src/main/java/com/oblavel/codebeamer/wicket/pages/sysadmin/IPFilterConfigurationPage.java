/*
 * Lets a system administrator edit the global IP filter text and the source-viewing IP filter
 * text, then write both into the shared IP filter configuration and save it. The form and both
 * editors are bound through PropertyModels to the page's own model field. Save runs normal form
 * processing so the editors update that model before applyIPFilters copies the texts into Config.
 * It then posts a message and redirects to the legacy sysadmin page. Cancel skips form processing
 * and only redirects.
 */
package com.oblavel.codebeamer.wicket.pages.sysadmin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.IPFilterConfig;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.sysadmin.components.IPFilterEditor;

import java.io.IOException;

import org.apache.commons.configuration2.ex.ConfigurationException;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.springframework.web.util.HtmlUtils;

public class IPFilterConfigurationPage extends MasterLayout {

	private static final Logger logger = Logger.getLogger(IPFilterConfigurationPage.class);

	private IPFilterConfigurationModel model = new IPFilterConfigurationModel();

	public IPFilterConfigurationPage() {
		// The PropertyModel looks up the "model" field by name on each access, so the form always
		// sees whatever object that field currently holds.
		PropertyModel<IPFilterConfigurationModel> formModel = new PropertyModel<IPFilterConfigurationModel>(this, "model");
		Form<IPFilterConfigurationModel> form = new Form<IPFilterConfigurationModel>("form", formModel);
		body.add(form);

		form.add(new Button("saveButton") {
			@Override
			public void onSubmit() {
				applyIPFilters();
				getGlobalMessages().info("sysadmin.ipfilter.message.configuration.saved");
				redirectToSysadminPage();
			}
		});

		form.add(new Button("cancelButton") {
			{
				// Turning off default form processing skips validation and model updates, so
				// cancelling leaves the model and the configuration untouched.
				setDefaultFormProcessing(false);
			}

			@Override
			public void onSubmit() {
				redirectToSysadminPage();
			}
		});

		// The nested PropertyModel resolves "globalIPFilter" on the object that formModel returns,
		// so each editor's input is written into this page's model.
		form.add(new IPFilterEditor("globalIPFilter", new PropertyModel(formModel, "globalIPFilter")));
		form.add(new IPFilterEditor("sourceViewingFilter", new PropertyModel(formModel, "sourceViewingFilter")));
	}

	private void redirectToSysadminPage() {
		redirectToLegacyURL("/sysadmin.do");
	}

	protected void applyIPFilters() {
		logger.debug("Saving and applying IP-filters: " + model);

		// Both texts are set on the shared IPFilterConfig object before Config.save, so the save
		// writes the new values.
		final IPFilterConfig cfg = Config.getIpFilterConfig();
		cfg.setGlobalIPFilterText(model.getGlobalIPFilter());
		cfg.setSourcesIPFilterText(model.getSourceViewingFilter());

		try {
			Config.save(getUser());
		} catch (ConfigurationException ex) {
			logger.warn("Can not save/apply IP configurations.", ex);
			getGlobalMessages().error("sysadmin.ipfilter.message.failed.to.save.configuration", ex.getMessage());
		}
	}

	@Override
	public String getModule() {
		return "sysadmin";
	}

	@Override
	public String getPageTitle() {
		return getMessage("sysadmin.ipfilter.page.title", null, "IP Filter configuration");
	}

	@Override
	protected Model<String> getActionMenuBarContent() {
		// The title is already HTML-escaped below, so escaping is turned off for the menu bar
		// content to keep it from being escaped twice.
		actionMenuBarEscapeModelStrings = false;
		return Model.of(HtmlUtils.htmlEscape(getPageTitle()));
	}

}
