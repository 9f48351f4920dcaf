/*
 * Shows the pages chosen for export as a drag-and-drop reorderable list of cards, bound to the
 * selectedPages property of a shared SelectedWikiPagesModel. Each card is built in
 * createContentController and passes its clicks and removals back to this list. The list then
 * changes focus or removes the page in the model. After a click, Ajax re-renders the cards whose
 * focus changed plus every currently focused card. Any selected-pages change event from the model
 * re-renders the whole list.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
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
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

/**
 * The list of wiki pages selected for export. Primary user interface for the {@link SelectedWikiPagesModel}.
 */
public class WikiPagesList extends DDListReorder<VersionReferenceDto<WikiPageDto>> {
	private static final Logger logger = Logger.getLogger(WikiPagesList.class);
	private IModel<SelectedWikiPagesModel> selectedWikiPagesModel;
	private boolean onlyShowSelectedCardContent = true;

	public static final boolean SHOW_CONTENT = false;

	public WikiPagesList(String id, IModel<SelectedWikiPagesModel> model) {
		// Wrapping the model in a Model and then a PropertyModel on "selectedPages" lets the
		// reorder base class read and write the model's page list directly. The markup id set next
		// is needed so Ajax can replace this component by id.
		super(id, new PropertyModel(new Model(model), "selectedPages"));
		setOutputMarkupId(true);
		this.selectedWikiPagesModel = model;

		setSubmitOnDrop(true);

		// The whole list is refreshed on every selected-pages change, so code elsewhere that edits
		// the model does not need to add this component to the Ajax target itself.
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
	public Component createContentController(String componentId, VersionReferenceDto<WikiPageDto> objectToReorder) {
		// Each card gets its own Model around the reorder item, so getWikiPage inside the card
		// returns that item.
		WikiPageCard wc = new WikiPageCard(componentId, new Model(objectToReorder), true, 0, false) {

			@Override
			protected void onBeforeRender() {

				// Focus is read from the model on every render, so the highlight always follows
				// the model rather than the card's own state.
				boolean focused = getSelectedWikiPagesModel().isWikiPageFocused(getWikiPage());

				if (focused) {
					// The class is temporary, so it applies only to this render and disappears
					// once the card loses focus and is rendered again.
					add(new AddCSSClassBehavior("selectedCard").setTemporary(true));
				}

				// Card content is always hidden in this list, whether or not the card is focused.
				add(new AddCSSClassBehavior("hiddenCardContent"));
				setCardContentVisible(false);

				super.onBeforeRender();
			}

			@Override
			protected void onCardClicked(VersionReferenceDto<WikiPageDto> wikiPageDto, AjaxRequestTarget target, boolean shiftKey,
					boolean ctrlKey) {
				// The card's own handling runs first, and only then does the list update focus in
				// the model.
				super.onCardClicked(wikiPageDto, target, shiftKey, ctrlKey);
				onSelectedCardChange(wikiPageDto, target, shiftKey, ctrlKey);
			}

			@Override
			protected void onRemoveWikiPageCard(VersionReferenceDto<WikiPageDto> wikiPage, AjaxRequestTarget target, boolean dummy) {
				super.onRemoveWikiPageCard(wikiPage, target, dummy);
				WikiPagesList.this.onRemoveWikiPageCard(wikiPage, target);
			}
		};

		return wc;
	}

	/**
	 * One shared static behavior instance, so the contains check below can detect it by identity.
	 */
	private static final ExecuteJavascriptBehavior DONT_SHOW_CONTENT = new ExecuteJavascriptBehavior(
			"if (isDefined(WikiPageCard)) {WikiPageCard.animateOnCardSelection = false;}");

	@Override
	protected void onBeforeRender() {

		// The script is added only once pages exist, and only once, because the same instance is
		// checked for. It turns off the selection animation on the client.
		if (!getSelectedWikiPagesModel().getSelectedPages().isEmpty() && !getBehaviors().contains(DONT_SHOW_CONTENT)) {
			add(DONT_SHOW_CONTENT);
		}

		super.onBeforeRender();
	}

	protected void onRemoveWikiPageCard(VersionReferenceDto<WikiPageDto> wikiPage, AjaxRequestTarget target) {
		getSelectedWikiPagesModel().removeWikiPage(wikiPage);
	}

	/**
	 * Walks the reorder list's children and collects the WikiPageCards whose page is focused. It
	 * does not descend into a card once one is found, and it returns an empty list early when
	 * nothing is focused.
	 */
	private List<WikiPageCard> getSelectedCards() {

		getSelectedWikiPagesModel().getFocusedWikiPages();
		if (getSelectedWikiPagesModel().getFocusedWikiPages().isEmpty()) {
			return Collections.emptyList();
		}

		final List<WikiPageCard> cards = new ArrayList<WikiPageCard>();
		ddReorderList.visitChildren(new Component.IVisitor<Component>() {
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

	protected void onSelectedCardChange(VersionReferenceDto<WikiPageDto> wikiPage, AjaxRequestTarget target, boolean shiftKey,
			boolean ctrlKey) {
		// Takes a snapshot before focus changes, for comparison with the state afterwards.
		Set<WikiPageCard> previousSelectedCards = new HashSet<WikiPageCard>(getSelectedCards());

		// Ctrl-click adds or removes one page from the focused set; a plain click makes this page
		// the only focused one.
		if (ctrlKey) {
			getSelectedWikiPagesModel().toggleWikiPageFocused(wikiPage);
		} else {
			getSelectedWikiPagesModel().setFocusedWikiPage(wikiPage);
		}

		Set<WikiPageCard> selectedCards = new HashSet<WikiPageCard>(getSelectedCards());

		// Symmetric difference: if {A,B} were focused before and {B,C} are focused now, A and C
		// are re-rendered, so A loses its highlight and C gains it.
		Collection changedCards = CollectionUtils.disjunction(previousSelectedCards, selectedCards);
		for (Object changed : changedCards) {
			target.addComponent((Component) changed);
		}

		// Focused cards are re-rendered too, so B in the example above is also sent again.
		for (Object sel : selectedCards) {
			target.addComponent((Component) sel);
		}
	}

	@Override
	public String getObjectToReorderId(VersionReferenceDto<WikiPageDto> objectToReorder) {
		// The page id as a string identifies each item for drag-and-drop reordering.
		return String.valueOf(objectToReorder.getId());
	}

}
