/*
 * Renders one wiki page as a card panel: a title indented by tree depth, an optional remove menu,
 * the rendered page content and a loading image, with the card's own stylesheet and script added
 * to the page head. Clicks on the card are handled by a WikiPageCardClosure only when clicking is
 * enabled. onRemoveWikiPageCard and onCardClicked are empty hooks that subclasses fill in to react
 * to the card. Markup ids are written for the card, header and content so scripts and Ajax updates
 * can find them.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.WikiRenderingLabel;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ResourceReference;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.calldecorator.AjaxCallDecorator;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.markup.html.CSSPackageResource;
import org.apache.wicket.markup.html.JavascriptPackageResource;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

public class WikiPageCard extends Panel {
	private static final Logger logger = Logger.getLogger(WikiPageCard.class);

	protected Label cardTitle;
	protected WikiRenderingLabel cardContent;
    private boolean showMenu = true;

	public WikiPageCard(String id, IModel<WikiPageDto> model, boolean clickEnabled, final int depth, boolean showContent) {
		super(id, model);

		// The panel's id lets Ajax replace the whole card.
		setOutputMarkupId(true);
		
		WebMarkupContainer card = new WebMarkupContainer("card");
		card.setOutputMarkupId(true);
		
		if (clickEnabled) {
			card.add(new WikiPageCardClosure(this, "onclick", card));
		}
		
		add(card);

		WebMarkupContainer cardHeader;
		card.add(cardHeader = new WebMarkupContainer("cardHeader"));
		cardHeader.setOutputMarkupId(true);

		cardHeader.add(cardTitle = new Label("cardTitle", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				WikiPageDto wiki = (WikiPageDto) getDefaultModelObject();
				StringBuffer buf = new StringBuffer();
				// Adds one space per level of depth before the name, so depth 2 gives two leading
				// spaces.
				for (int i = 0; i < depth; i++) {
					buf.append(" ");
				}
				
				buf.append(wiki.getName());
				return buf.toString() ;
			}
			
		}));
		
		
		card.add(createCardMenu(card));

		
		cardContent = new WikiRenderingLabel("cardContent", model) {
			
			@Override
			protected void onBeforeRender() {
				super.onBeforeRender();
			}
		};
		cardContent.setOutputMarkupId(true);
		// When the content is hidden a placeholder tag stays in the page, so an Ajax update can
		// show it again later.
		cardContent.setOutputMarkupPlaceholderTag(true);
		cardContent.setEmptyMarkup("Empty wiki page.");
		card.add(cardContent);
		
		Image cardLoadingIndicatorImage = new Image("cardLoadingIndicatorImage", new ResourceReference("/images/ajax-loading_16.gif"));
		card.add(cardLoadingIndicatorImage);
		
		// When content is off, the loading image is hidden too, so neither is rendered.
		if (!showContent) {
			cardContent.setVisible(false);
			cardLoadingIndicatorImage.setVisible(false);
		}
		
		add(CSSPackageResource.getHeaderContribution(WikiPageCard.class, "WikiPageCard.css"));
		add(JavascriptPackageResource.getHeaderContribution(WikiPageCard.class, "WikiPageCard.js"));
	}

	private Component createCardMenu(final WebMarkupContainer card) {
		WebMarkupContainer cardMenu = new WebMarkupContainer("cardMenu") {
			@Override
			public boolean isVisible() {
				return showMenu;
			}
		};
		
		AjaxFallbackLink removeCard;
		cardMenu.add(removeCard = new AjaxFallbackLink<String>("removeCard") {

			@Override
			protected IAjaxCallDecorator getAjaxCallDecorator()	{
				return new AjaxCallDecorator() {
					@Override
					public CharSequence decorateScript(CharSequence script) {
						// Runs two WikiPageCard.js calls, passing the card's markup id, before the
						// normal Ajax script; the card needs its id output for this to work.
						String decoratedScript = String.format("WikiPageCard.stopEvent(event); WikiPageCard.onRemoveCard('%s');%s;",
								card.getMarkupId(), script);
						return decoratedScript;
					}
				};
			}
			
			@Override
			public void onClick(AjaxRequestTarget target) {
					// The third argument is always false from this link.
					onRemoveWikiPageCard(getWikiPage(), target, false);
					return;
			}
		});
		removeCard.add(new Image("removeImg", new ResourceReference("/images/edittrash.gif")));
		
		return cardMenu;
	}

	protected void onRemoveWikiPageCard(WikiPageDto wikiPage, AjaxRequestTarget target, boolean dummy) {
	}
	
	public boolean isCardContentVisible() {
		// Reflects the content label's own show-content flag, not Wicket visibility set in the
		// constructor.
		return cardContent.isShowContent();
	}
	
	public void setCardContentVisible(boolean visible) {
		cardContent.setShowContent(visible);
	}

    public boolean isShowMenu() {
        return showMenu;
    }

    public void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
    }

	protected void onCardClicked(WikiPageDto wikiPageDto, AjaxRequestTarget target, boolean shiftKey, boolean ctrlKey) {
	}
	
	/**
	 * Reads the panel's model, which is the same model the content label renders.
	 */
	protected WikiPageDto getWikiPage() {
		return (WikiPageDto) getDefaultModelObject();
	}

	static Logger access$000() {
		return logger;
	}
}
