/*
 * Base page layout that builds a title label, a body container holding an action menu bar and a
 * debug bar, and a raw label for SiteMesh meta tags. Subclasses supply the title and module.
 * Before each render, the title goes into the title label's content attribute, the module becomes
 * a CSS class on the body, and the module and decorator are written out as meta tags. Without a
 * module, the meta tags are hidden.
 */
package com.oblavel.codebeamer.wicket.layout;

import com.oblavel.codebeamer.wicket.BaseWicketPage;
import com.oblavel.codebeamer.wicket.CBWicketApplication;
import com.oblavel.codebeamer.wicket.components.AddCSSClassBehavior;
import com.oblavel.codebeamer.wicket.components.jsp.ActionMenuBar;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.devutils.debugbar.DebugBar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;

public abstract class MasterLayout extends BaseWicketPage {
	
	/**
	 * The used decorator
	 */
	public enum Decorator {
		main,
		popup
	}
	
	/**
	 * Written into the decorator meta tag by its enum name, main or popup.
	 */
	protected Decorator decorator = Decorator.main;

	protected ActionMenuBar actionMenuBar;
	
	/**
	 * Read by the menu bar label before every render, so subclasses may change it after
	 * construction.
	 */
	protected boolean actionMenuBarEscapeModelStrings = true;

	private Label pageTitle;
	
	protected WebMarkupContainer body;

	private Label sitemeshMetaTags;
	
	protected DebugBar debugBar;

	public MasterLayout() {
		this.add(pageTitle = new Label("pageTitle"));
		
		body = new WebMarkupContainer("body");
		this.add(body);
		
		// Holds raw meta tag markup, so escaping is turned off; the empty model is replaced in
		// onBeforeRender whenever a module exists.
		this.add(sitemeshMetaTags = new Label("sitemeshMetaTags", Model.of("")));
		sitemeshMetaTags.setEscapeModelStrings(false);

		body.add(createActionMenuBar("actionMenuBar"));
		body.add(createDebugBar());
	}

	private Component createDebugBar() {
		debugBar = new DebugBar("debug") {
			@Override
			public boolean isVisible() {
				return CBWicketApplication.get().getConfigurationType().equals("development");
			}
		};
		return debugBar;
	}

	@Override
	protected void onBeforeRender() {
		// Being temporary, the modifier is dropped after the render, so repeated renders never
		// stack title modifiers.
		pageTitle.add(new SimpleAttributeModifier("content", getPageTitle()) {
			@Override
			public boolean isTemporary() {
				// re-added on every render
				return true;
			}
		});

		String module = getModule();
		if (module!=null) {
			body.add(new AddCSSClassBehavior(module).setTemporary(true));
			
			// With module tracker and the default decorator this yields <meta name="module"
			// content="tracker"/><meta name="decorator" content="main"/>.
			String sm = String.format("<meta name=\"module\" content=\"%s\"/>", module);
			sm += String.format("<meta name=\"decorator\" content=\"%s\"/>", decorator);
			sitemeshMetaTags.setDefaultModelObject(sm);
			sitemeshMetaTags.setVisible(true);
		} else {
			sitemeshMetaTags.setVisible(false);
		}
		
		super.onBeforeRender();
	}

	/**
	 * called only in the constructor, on lazy load in onbeforerender we can modify the content
	 */
	protected Component createActionMenuBar(String id) {
		actionMenuBar = new ActionMenuBar(id);
		actionMenuBar.add(new Label("actionMenuBarLabel", getActionMenuBarContent()) {
			@Override
			protected void onBeforeRender() {
				setEscapeModelStrings(actionMenuBarEscapeModelStrings);
				super.onBeforeRender();
			}
		});
		return actionMenuBar;
	}
	
	/**
	 * The model calls getPageTitle at render time, so the label follows later title changes.
	 */
	protected Model<String> getActionMenuBarContent() {
		// set escape to false and return html markup if you need custom action bar layout
		return new Model<String>() {
			@Override
			public String getObject() {
				return getPageTitle();
			}
		};
	}

	public WebMarkupContainer getBody() {
		return body;
	}

	public abstract String getPageTitle();
	
	public abstract String getModule();
}
