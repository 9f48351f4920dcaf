/*
 * Shows one wiki page reference as a card: a title indented by depth spaces, a menu with a remove
 * link, and the rendered content, which may start hidden. When clicking is enabled, the client
 * script WikiPageCard.onCardSelection makes the AJAX call. The server then reads ctrlKey and
 * shiftKey from the request, calls onCardClicked and repaints the card. The remove link calls
 * onRemoveWikiPageCard. Both hooks are empty here for subclasses to fill. The page is read from
 * the panel's default model each time it is needed.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.wicket.CBWicketApplication;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.WikiRenderingLabel;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ResourceReference;
import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.calldecorator.AjaxCallDecorator;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.CSSPackageResource;
import org.apache.wicket.markup.html.JavascriptPackageResource;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

/**
 * Panel to represent a Wiki page as a card, with the card's title,
 * an optionally shown rendered content and a menu.
 */
public class WikiPageCard extends Panel {

	private static final Logger logger = Logger.getLogger(WikiPageCard.class);
	/**
	 * Protected so subclasses can reach the title and content components.
	 */
	protected Label cardTitle;
	protected WikiRenderingLabel cardContent;
	/**
	 * Read by the menu's isVisible on every render, so setShowMenu takes effect at the next
	 * repaint of the card.
	 */
	private boolean showMenu=true;

	public WikiPageCard(String id, final IModel<VersionReferenceDto<WikiPageDto>> model, boolean clickEnabled, final int depth, boolean showContent) {
		super(id, model);
		// Lets the whole panel be added to an AJAX target, as the click handler does.
		setOutputMarkupId(true);
		WebMarkupContainer card = new WebMarkupContainer("card");
		card.setOutputMarkupId(true);
		if (clickEnabled) {
			card.add(new AjaxEventBehavior("onclick") {
				@Override
				protected void onEvent(AjaxRequestTarget target) {
					String paramCtrlKey = getRequest().getParameter("ctrlKey");
					String paramShiftKey = getRequest().getParameter("shiftKey");
					// Boolean.parseBoolean gives false for null or any text other than "true"
					// (case ignored), so a missing parameter counts as the key not pressed.
					boolean ctrlKey = Boolean.parseBoolean(paramCtrlKey);
					boolean shiftKey = Boolean.parseBoolean(paramShiftKey);
					if (logger.isDebugEnabled()) {
						logger.debug("Clicked on card for " + getWikiPage() + " with shift key:" + shiftKey + " and control key pressed:" + ctrlKey);
					}
					onCardClicked(getWikiPage(), target, shiftKey, ctrlKey);
					// Repainted after the hook, so state changed in onCardClicked shows at once.
					target.addComponent(WikiPageCard.this);
				}

				@Override
				protected IAjaxCallDecorator getAjaxCallDecorator() {
					return new AjaxCallDecorator() {
						@Override
						public CharSequence decorateScript(CharSequence script) {
							// Replaces Wicket's own call script: the browser event is stopped and
							// the card's markup id and callback URL go to the client function,
							// which then issues the request.
							String decoratedScript = String.format("WikiPageCard.stopEvent(event); WikiPageCard.onCardSelection(event, '%s', '%s'); return false;", card.getMarkupId(), getCallbackUrl(true));
							return decoratedScript;
						}
					};
				}

			});
		}

		add(card);
		WebMarkupContainer cardHeader = new WebMarkupContainer("cardHeader");
		card.add(cardHeader);
		cardHeader.setOutputMarkupId(true);
		cardHeader.add(cardTitle = new Label("cardTitle", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// Prefixes one space per depth level: depth 2 and name "Intro" give "  Intro";
				// depth 0 or below gives no prefix.
				VersionReferenceDto<WikiPageDto> wiki = (VersionReferenceDto<WikiPageDto>) getDefaultModelObject();
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < depth; i++) {
					buf.append(" ");
				}
				buf.append(wiki.getDto().getName());
				return buf.toString();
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
		// renders a placeholder tag while hidden, so the content can be shown again via AJAX
		cardContent.setOutputMarkupPlaceholderTag(true);
		
		SimpleMessageResolver simpleMessageResolver = CBWicketApplication.get().getSimpleMessageResolver();
		// Text shown when the rendered page has no content, with "Empty wiki page." as the
		// fallback.
		cardContent.setEmptyMarkup(simpleMessageResolver.getMessage("wiki.WikiExportToPDF.wikipage.card.empty", null, "Empty wiki page."));

		card.add(cardContent);
		
		Image cardLoadingIndicatorImage = new Image("cardLoadingIndicatorImage", new ResourceReference("images/ajax-loading_16.gif"));
		card.add(cardLoadingIndicatorImage);

		// Hidden content also hides the loading image; the placeholder tag keeps a spot so both
		// can be revealed later by AJAX.
		if (!showContent) {
			cardContent.setVisible(false);
			cardLoadingIndicatorImage.setVisible(false);
		}
		
		// These contributions supply the WikiPageCard client functions named in the call
		// decorators.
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
		AjaxFallbackLink<String> removeCard = new AjaxFallbackLink<String>("removeCard") {

			@Override
			protected IAjaxCallDecorator getAjaxCallDecorator() {
				return new AjaxCallDecorator() {
					@Override
					public CharSequence decorateScript(CharSequence script) {
						// The card's client-side removal runs first, and then, unlike the click
						// decorator, Wicket's own script still runs, so the server request is
						// made.
						String decoratedScript = String.format("WikiPageCard.stopEvent(event); WikiPageCard.onRemoveCard('%s');%s;", card.getMarkupId(), script);
						return decoratedScript;
					}
				};
			}
			
			@Override
			public void onClick(AjaxRequestTarget target) {
				// The hook is called with false as its third argument.
				onRemoveWikiPageCard(getWikiPage(), target, false);
			}
		};
		cardMenu.add(removeCard);
		removeCard.add(new Image("removeImg", new ResourceReference("images/edittrash.gif")));

		return cardMenu;
	}

	protected void onRemoveWikiPageCard(VersionReferenceDto<WikiPageDto> wikiPage, AjaxRequestTarget target, boolean dummy) {
	}

	public boolean isCardContentVisible() {
		// Reads the content label's own show flag, which is separate from the component visibility
		// set in the constructor.
		return this.cardContent.isShowContent();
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

	/**
	 * Called when a user clicked on the card
	 * @param wikiPageDto
	 * @param target
	 * @param shiftKey the user pressed shift key
	 * @param ctrlKey the user pressed control key
	 */
	protected void onCardClicked(VersionReferenceDto<WikiPageDto> wikiPageDto, AjaxRequestTarget target, boolean shiftKey, boolean ctrlKey) {
	}

	protected VersionReferenceDto<WikiPageDto> getWikiPage() {
		// Unchecked cast; the constructor's model type is what makes it hold.
		return (VersionReferenceDto<WikiPageDto>) getDefaultModelObject();
	}
	
}
