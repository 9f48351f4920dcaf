/*
 * Shows the pages of a SelectedWikiPagesModel as a drag-and-drop reorderable list of WikiPageCard
 * components and keeps the cards in step with the model's focus state over Ajax. The constructor
 * binds the list to the model's selectedPages property and registers a listener so that every
 * selected-list change event re-renders this whole component. Each card forwards clicks to
 * onSelectedCardChange, which updates focus in the model and repaints the cards whose focus
 * changed plus all focused ones. Each card forwards removals to the model. Before rendering, cards
 * take CSS classes from the model's focus set, and the list adds a script behavior once any page
 * is selected.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wicket.components.AddCSSClassBehavior;
import com.oblavel.codebeamer.wicket.components.DDListReorder;
import com.oblavel.codebeamer.wicket.components.ExecuteJavascriptBehavior;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedPagesListChangeEvent;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;
import com.oblavel.codebeamer.wicket.utils.events.OnAjaxListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class WikiPagesList extends DDListReorder<WikiPageDto> {
	
	private static final Logger logger = Logger.getLogger(WikiPagesList.class);

	/**
	 * Keeps the outer model rather than its object, so getSelectedWikiPagesModel reads the current
	 * SelectedWikiPagesModel on every call.
	 */
	private IModel<SelectedWikiPagesModel> selectedWikiPagesModel;

	private boolean onlyShowSelectedCardContent = true;

	public WikiPagesList(String id, IModel<SelectedWikiPagesModel> model) {
		// The list items are read through the "selectedPages" property of the model's object, so
		// the order shown follows the model's list.
		super(id, new PropertyModel(new Model(model), "selectedPages"));
		setOutputMarkupId(true);
		selectedWikiPagesModel = model;
		
		setSubmitOnDrop(true);
		// Any SelectedPagesListChangeEvent from the model, whether from adding, removing,
		// reordering or moving pages, adds this whole list to the Ajax target.
		getSelectedWikiPagesModel().addSelectedPageListChangeListener(new OnAjaxListener<SelectedPagesListChangeEvent>() {
			@Override
			protected void ajaxEvent(SelectedPagesListChangeEvent event, AjaxRequestTarget target) {
				logger.info("Updating WikiPagesList via Ajax, because the model changes");
				target.addComponent(WikiPagesList.this);
			}
		});
	}

	private SelectedWikiPagesModel getSelectedWikiPagesModel() {
		return selectedWikiPagesModel.getObject();
	}

	@Override
	public Component createContentController(String componentId, WikiPageDto objectToReorder) {
		final WikiPageCard wc = new WikiPageCard(componentId, new Model(objectToReorder), true, 0,
				false) {

			@Override
			protected void onBeforeRender() {

				// Focus is read from the model on every render, and the temporary selectedCard
				// class is added only in a render where this page is focused.
				boolean focused = getSelectedWikiPagesModel().isWikiPageFocused(getWikiPage());

				if (focused) {
					add(new AddCSSClassBehavior("selectedCard").setTemporary(true));
				}
				// Added on every render regardless of focus; with SHOW_CONTENT false the card
				// content is also set hidden.
				add(new AddCSSClassBehavior("hiddenCardContent"));
				setCardContentVisible(SHOW_CONTENT);
				super.onBeforeRender();
			}

			@Override
			protected void onCardClicked(WikiPageDto wikiPageDto, AjaxRequestTarget target, boolean shiftKey,
					boolean ctrlKey) {
				// The card's own handling runs first, then the list updates focus in the model and
				// picks the cards to repaint.
				super.onCardClicked(wikiPageDto, target, shiftKey, ctrlKey);
				onSelectedCardChange(wikiPageDto, target, shiftKey, ctrlKey);
			}

			@Override
			protected void onRemoveWikiPageCard(WikiPageDto wikiPage, AjaxRequestTarget target, boolean upsideDown) {
				super.onRemoveWikiPageCard(wikiPage, target, upsideDown);
				// Removal reaches the model through the list's overridable hook, and the model's
				// change event then repaints the list through the constructor's listener.
				WikiPagesList.this.onRemoveWikiPageCard(wikiPage, target);
			}
		};
		return wc;
	}
	
	/**
	 * One shared static instance; the contains check in onBeforeRender keeps it from being
	 * attached twice to the same list.
	 */
	private static final ExecuteJavascriptBehavior DONT_SHOW_CONTENT = new ExecuteJavascriptBehavior("if (isDefined(WikiPageCard)) {WikiPageCard.animateOnCardSelection = false;}");

	public static final boolean SHOW_CONTENT = false;

	@Override
	protected void onBeforeRender() {
		// With SHOW_CONTENT false this is true exactly when at least one page is selected.
		boolean dontShowContent = !getSelectedWikiPagesModel().getSelectedPages().isEmpty() && !SHOW_CONTENT;
		if (dontShowContent && !getBehaviors().contains(DONT_SHOW_CONTENT)) {
			add(DONT_SHOW_CONTENT);
		}
		super.onBeforeRender();
	}

	/**
	 * Default removal takes the page out of the model, which also clears its focus and fires the
	 * model's events.
	 */
	protected void onRemoveWikiPageCard(WikiPageDto wikiPage, AjaxRequestTarget target) {
		getSelectedWikiPagesModel().removeWikiPage(wikiPage);
	}

	/**
	 * Returns the rendered cards whose page is focused in the model, or an empty list when nothing
	 * is focused.
	 */
	private List<WikiPageCard> getSelectedCards() {

		getSelectedWikiPagesModel().getFocusedWikiPages();
		if (getSelectedWikiPagesModel().getFocusedWikiPages().isEmpty()) {
			return Collections.EMPTY_LIST;
		} 
		final List<WikiPageCard> cards = new ArrayList<WikiPageCard>();

		// A card is collected or skipped without visiting its children; any other component is
		// searched further down for cards.
		ddReorderList.visitChildren(new IVisitor<Component>() {

			@Override
			public Object component(Component component) {

				if (component instanceof WikiPageCard) {
					WikiPageCard wc = (WikiPageCard) component;
					if (getSelectedWikiPagesModel().isWikiPageFocused(wc.getWikiPage())) {
						cards.add(wc);
					}
					return CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER;
				}
				return CONTINUE_TRAVERSAL;
			}

		});

		return cards;
	}

	protected void onSelectedCardChange(WikiPageDto wikiPage, AjaxRequestTarget target, boolean shiftKey, boolean ctrlKey) {
		// A snapshot taken before the focus change so that the cards whose state flipped can be
		// found afterwards.
		HashSet<WikiPageCard> previousSelectedCards = new HashSet<WikiPageCard>(getSelectedCards());

		// A ctrl-click toggles only this page; any other click, shift-click included, makes this
		// page the single focused one.
		if (ctrlKey) {
			getSelectedWikiPagesModel().toggleWikiPageFocused(wikiPage);
		} else {
			getSelectedWikiPagesModel().setFocusedWikiPage(wikiPage);
		}

		HashSet<WikiPageCard> selectedCards = new HashSet<WikiPageCard>(getSelectedCards());

		// Symmetric difference of the two sets: with {A,B} focused before and {B,C} after, it
		// yields {A,C}, so A is repainted without its highlight and C with it.
		Collection changedCards = CollectionUtils.disjunction(previousSelectedCards, selectedCards);
		for (Object changed : changedCards) {
			target.addComponent((Component) changed);
		}

		// Every card focused after the click is repainted too, B included in the example above.
		for(Object sel: selectedCards) {
			target.addComponent((Component)sel);
		}
	}

	@Override
	public String getObjectToReorderId(WikiPageDto objectToReorder) {
		// The page id as a string identifies each reorderable item.
		return String.valueOf(objectToReorder.getId());
	}

}
