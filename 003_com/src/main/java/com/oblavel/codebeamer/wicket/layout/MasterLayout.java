package com.oblavel.codebeamer.wicket.layout;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.wicket.BaseWicketPage;
import com.oblavel.codebeamer.wicket.components.AddCSSClassBehavior;
import com.oblavel.codebeamer.wicket.components.jsp.ActionMenuBar;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.devutils.debugbar.DebugBar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;

/**
 * Base layout for Wicket pages. It builds the page title, the body container, the SiteMesh meta
 * tag label, the action menu bar and the debug bar. Subclasses supply the title and the module.
 */
public abstract class MasterLayout extends BaseWicketPage {

	public enum Decorator
	{
		main,
		popup
	}

    protected Decorator decorator = Decorator.main;
    
	protected ActionMenuBar actionMenuBar;
	
	 /**
	  * Cross-site scripting is prevented by Wicket escaping the content of labels, text boxes and such.
	  * <p>
	  * When this property is set to false, the Action menu bar will not be HTML escaped, so
	  * HTML codes can be added to the title.
	  * <p>
	  * This property should not be set to false unless the content is known not to
	  * be vulnerable to XSS attacks.
	  */
	protected boolean actionMenuBarEscapeModelStrings = true;

	private Label pageTitle;

	// Body of the responding page layout
	protected WebMarkupContainer body;

	// Label containing SiteMesh decorator data
    private Label sitemeshMetaTags;

    protected DebugBar debugBar;

    public MasterLayout() {
    	super();
    	pageTitle = new Label("pageTitle");
    	add(pageTitle);

    	body = new WebMarkupContainer("body");
    	add(body);

    	sitemeshMetaTags = new Label("sitemeshMetaTags", Model.of(""));
		add(sitemeshMetaTags);
		// Escaping is off because onBeforeRender puts raw meta tag markup into this label.
		sitemeshMetaTags.setEscapeModelStrings(false);

		// createActionMenuBar and getActionMenuBarContent run from this constructor, before any
		// subclass constructor body. Overrides must not read subclass fields eagerly, only inside
		// model getters.
		body.add(createActionMenuBar("actionMenuBar"));
		body.add(createDebugBar());
    }
    
    private Component createDebugBar() {
    	debugBar = new DebugBar("debug") {
    		@Override
    		public boolean isVisible() {
    			return Config.isDevelopmentMode();
    		}
    	};
		return debugBar;
	}

	@Override
    protected void onBeforeRender() {
		// Set page title properly
    	pageTitle.add(new SimpleAttributeModifier("content", getPageTitle()){
    		// Temporary behaviors are dropped after each render, so adding a new one on every
    		// onBeforeRender does not pile up modifiers.
    		public boolean isTemporary() {
    			return true;
    		}
    	});

    	// Store module specific CB theme class
    	String module = getModule();

		// A null module hides the meta tags and adds no CSS class. The decorator prints through
		// the enum's toString, e.g. main.
		if (module != null) {
	    	body.add(new AddCSSClassBehavior(module).setTemporary(true));

	    	String sm = String.format("<meta name=\"module\" content=\"%s\">", module);
	    	sm += String.format("<meta name=\"decorator\" content=\"%s\">", decorator);
			sitemeshMetaTags.setDefaultModelObject(sm);
			sitemeshMetaTags.setVisible(true);
 		} else {
			sitemeshMetaTags.setVisible(false);
		}
		
		// Called last so that the behaviors and the meta tag model are in place before the
		// children render.
		super.onBeforeRender();
    }
	
	protected Component createActionMenuBar(String id) {
		actionMenuBar = new ActionMenuBar(id);
		actionMenuBar.add(new Label("actionMenuBarLabel", getActionMenuBarContent()) {
			@Override
			protected void onBeforeRender() {
				// Read at render time rather than at construction, so a subclass can still set the
				// flag after this label is created.
				setEscapeModelStrings(actionMenuBarEscapeModelStrings);
				super.onBeforeRender();
			}
		});
		return actionMenuBar;
	}

	/**
	 * @return Large text to be used as heading for the page. This is usually the page title.
	 */
	protected Model<String> getActionMenuBarContent() {
		// Evaluated on each render, so the heading follows whatever getPageTitle returns at that
		// moment.
		return new Model<String>() {
			@Override
			public String getObject() {
				return getPageTitle();
			}
		};
	}

	/**
	 * @return In CB, we use <tt>div</tt> for main layout instead of the <tt>body</tt>.
	 */
	public WebMarkupContainer getBody() {
		return body;
	}
	
	/**
	 * @return Unformatted, plain text title of the page.
	 */
	public abstract String getPageTitle();
	
	/**
	 * @return CB module this page belongs to.
	 */
	public abstract String getModule();

}
