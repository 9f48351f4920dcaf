/*
 * Builds a system-admin form for editing the global and source-viewing IP filter texts. The page's
 * model bean reads both texts from the current configuration when the page is created, and the two
 * editors bind to its properties through the form model. Saving writes both texts into the
 * configuration and persists it, reporting a failure as an error message. Both buttons then
 * redirect to the legacy sysadmin page.
 */
package com.oblavel.codebeamer.wicket.pages.sysadmin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.IPFilterConfig;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.sysadmin.components.IPFilterEditor;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.springframework.web.util.HtmlUtils;

/**
 * Page for setting up the global and source viewing IP filters.
 * 
 */
public class IPFilterConfigurationPage extends MasterLayout {

	private static final Logger logger = Logger.getLogger(IPFilterConfigurationPage.class);

	private IPFilterConfigurationModel model = new IPFilterConfigurationModel();

	public IPFilterConfigurationPage() {
		// Property model on this page's own field, so the form and editors see whatever bean that
		// field holds.
		PropertyModel<IPFilterConfigurationModel> formModel = new PropertyModel<IPFilterConfigurationModel>(this, "model");
		Form<IPFilterConfigurationModel> form = new Form<IPFilterConfigurationModel>("form", formModel);
		body.add(form);
		
		form.add(new Button("saveButton") {
			@Override
			public void onSubmit() {
				// The saved message is added whether or not applyIPFilters reported an error.
				applyIPFilters();
				getGlobalMessages().info("sysadmin.ipfilter.message.configuration.saved");
				redirectToSysadminPage();
			}
		});
		
		// Skips form processing, so nothing is validated or pushed into the model before the
		// redirect.
		form.add(new Button("cancelButton") {

			{ setDefaultFormProcessing(false); }  // prevent to validate the form
			
			public void onSubmit() {
				redirectToSysadminPage();
			};
		});

		form.add(new IPFilterEditor(
				"globalIPFilter",
				new PropertyModel<String>(formModel, "globalIPFilter"))
		);
		
		form.add(new IPFilterEditor(
				"sourceViewingFilter",
				new PropertyModel<String>(formModel, "sourceViewingFilter"))
		);
}

	/**
	 * Go back from this page to the sysadmin page
	 */
	private void redirectToSysadminPage() {
		redirectToLegacyURL("/sysadmin.do");
	}

	/**
	 * Applies (persists) the IP-filters in the model
	 */
	protected void applyIPFilters() {
		logger.debug("Saving and applying IP-filters: " + model);
		IPFilterConfig cfg = Config.getIpFilterConfig();
		// Both texts are set on the configuration object before saving, so a failed save leaves
		// those values set in memory.
		cfg.setGlobalIPFilterText(model.getGlobalIPFilter());
		cfg.setSourcesIPFilterText(model.getSourceViewingFilter());
		try {
			Config.save();
		} catch (IOException ex) {
			logger.warn("Can not save/apply IP configurations.", ex);
			// The failure is shown to the user with the exception message as its argument and is
			// not rethrown.
			getGlobalMessages().error("sysadmin.ipfilter.message.failed.to.save.configuration", ex.getMessage());
		}
	}
	
	@Override
	public String getModule() {
		return "sysadmin";
	}
	
	@Override
	public String getPageTitle() {
		return getMessage("sysadmin.ipfilter.page.title", null, new Object[] {"IP Filter configuration"});
	}

	@Override
	protected Model<String> getActionMenuBarContent() {
		// Turns off escaping so the span markup renders; the title inside it is escaped by hand
		// instead.
		actionMenuBarEscapeModelStrings = false;
		return Model.of(String.format("<span class='titlenormal'>%s</span>", HtmlUtils.htmlEscape(getPageTitle())));
	}
}
