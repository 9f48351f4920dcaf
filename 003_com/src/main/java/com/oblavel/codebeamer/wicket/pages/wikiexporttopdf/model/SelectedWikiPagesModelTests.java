/*
 * Tests SelectedWikiPagesModel with five pages whose order starts as A, B, C, D, E, checking focus
 * changes, moves of the focused pages and which reorder directions are enabled after each step.
 * onSetUp builds the pages, adds them, registers listeners that record every focus and list-change
 * event, and then empties both event lists. The helpers testFocusSingle and setWikiPageFocused
 * change focus, check that exactly one focus event was recorded and remove it. Later count
 * assertions depend on that removal. When several pages are focused, the moves shift them together
 * and keep their relative order.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel;
import com.oblavel.codebeamer.wicket.utils.events.Listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SelectedWikiPagesModelTests extends AbstractCodeBeamerTests {

	/**
	 * Each page gets its letter as name and a random id, and testReorderById uses that id to
	 * identify the page.
	 */
	private WikiPageDto wikiPageA, wikiPageB, wikiPageC, wikiPageD, wikiPageE;
	private SelectedWikiPagesModel model;
	/**
	 * Filled by the listeners registered in onSetUp. Helpers remove the events they check, so a
	 * size assertion counts only events recorded since the last removal.
	 */
	protected List<FocusedPageChangedEvent> focusChangeEvents = new ArrayList<>();
	protected List<SelectedPagesListChangeEvent> selectChangeEvents = new ArrayList<>();
	/**
	 * The expected set when the focused pages are not packed at either end of the list.
	 */
	private final IReorderControlModel.Direction[] ALL_DIRECTIONS = {
			IReorderControlModel.Direction.UP, IReorderControlModel.Direction.TOP,
			IReorderControlModel.Direction.DOWN, IReorderControlModel.Direction.BOTTOM
	};

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		wikiPageA = createWikiPage("A");
		wikiPageB = createWikiPage("B");
		wikiPageC = createWikiPage("C");
		wikiPageD = createWikiPage("D");
		wikiPageE = createWikiPage("E");

		model = new SelectedWikiPagesModel();
		// No page is focused yet, and the tests rely on this call producing the order A, B, C, D,
		// E.
		model.add(Arrays.asList(wikiPageA, wikiPageB, wikiPageC, wikiPageD, wikiPageE), SelectedWikiPagesModel.WikiPosition.AFTER_SELECTED);

		model.addFocusedPageChangedListener(new Listener<FocusedPageChangedEvent>() {
			@Override
			public void event(FocusedPageChangedEvent event) {
				focusChangeEvents.add(event);
			}
		});

		model.addSelectedPageListChangeListener(new Listener<SelectedPagesListChangeEvent>() {
			@Override
			public void event(SelectedPagesListChangeEvent event) {
				selectChangeEvents.add(event);
			}
		});
		// Both lists are emptied here so every test starts with no recorded events, whatever the
		// calls above fired.
		selectChangeEvents.clear();
		focusChangeEvents.clear();
	}

	private WikiPageDto createWikiPage(String name) {
		WikiPageDto wiki = TestObjectFactory.createWikiPage();
		wiki.setName(name);
		wiki.setId(TestObjectFactory.nextRandomInt());
		return wiki;
	}

	/**
	 * A first page enables only DOWN and BOTTOM, a last page only UP and TOP, and a middle page
	 * all four directions.
	 */
	public void testSingleFocusedPage() {
		// when simply focusing a single node
		testFocusSingle(wikiPageA, new IReorderControlModel.Direction[] {
				IReorderControlModel.Direction.DOWN, IReorderControlModel.Direction.BOTTOM
		});
		testFocusSingle(wikiPageB, ALL_DIRECTIONS);
		testFocusSingle(wikiPageE, new IReorderControlModel.Direction[] {
				IReorderControlModel.Direction.UP, IReorderControlModel.Direction.TOP
		});

		// focus and move single page down
		model.setFocusedWikiPage(wikiPageA);
		// DOWN swaps A with its next neighbour, so A, B, C, D, E becomes B, A, C, D, E.
		model.moveFocused(IReorderControlModel.Direction.DOWN);

		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageB, wikiPageA, wikiPageC, wikiPageD, wikiPageE
		});
		assertEqualCollections(ALL_DIRECTIONS, model.getEnabledDirections());

		// move single page down again
		model.moveFocused(IReorderControlModel.Direction.DOWN);
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageB, wikiPageC, wikiPageA, wikiPageD, wikiPageE
		});
		assertEqualCollections(ALL_DIRECTIONS, model.getEnabledDirections());

		// move single page up
		model.moveFocused(IReorderControlModel.Direction.UP);
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageB, wikiPageA, wikiPageC, wikiPageD, wikiPageE
		});
		assertEqualCollections(ALL_DIRECTIONS, model.getEnabledDirections());

		// move single page to bottom
		model.moveFocused(IReorderControlModel.Direction.BOTTOM);
		// BOTTOM moved A from index 1 to the end, and the remaining pages kept their order.
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageB, wikiPageC, wikiPageD, wikiPageE, wikiPageA
		});
		assertEqualCollections(new IReorderControlModel.Direction[] {
				IReorderControlModel.Direction.UP, IReorderControlModel.Direction.TOP
		}, model.getEnabledDirections());

		// focus and move single page to top
		focusChangeEvents.clear();
		// The clear just above is needed because focusing A earlier recorded an event nobody
		// removed. testFocusSingle expects exactly one event.
		testFocusSingle(wikiPageC, ALL_DIRECTIONS);
		// TOP moves C from index 1 to index 0, giving C, B, D, E, A.
		model.moveFocused(IReorderControlModel.Direction.TOP);

		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageC, wikiPageB, wikiPageD, wikiPageE, wikiPageA
		});
		assertEqualCollections(new IReorderControlModel.Direction[]{
				IReorderControlModel.Direction.DOWN, IReorderControlModel.Direction.BOTTOM
		}, model.getEnabledDirections());
	}

	/**
	 * Replaces the focus with the single given page. A caller must clear any unconsumed focus
	 * events first, because exactly one event with focused=true is expected.
	 */
	private void testFocusSingle(WikiPageDto page, IReorderControlModel.Direction[] directions) {
		model.setFocusedWikiPage(page);
		assertEqualCollections(new Object[]{ page }, model.getFocusedWikiPages());

		// check if a proper focus event was fired
		assertEquals(1, focusChangeEvents.size());
		FocusedPageChangedEvent event = focusChangeEvents.remove(0);
		assertFocusedEvent(event, page, true);

		// check if the correct directions are enabled
		assertEqualCollections(directions, model.getEnabledDirections());
	}

	private void assertFocusedEvent(FocusedPageChangedEvent event, WikiPageDto page, boolean focused) {
		assertEquals(page, event.getPage());
		assertEquals(focused, event.isFocused());
	}

	/**
	 * Compares iterators element by element, so order matters and not only membership.
	 */
	private void assertPagesAreInOrder(SelectedWikiPagesModel pagesModel, WikiPageDto[] wikiPageDtos) {
		assertEqualIterators(Arrays.asList(wikiPageDtos).iterator(), pagesModel.getSelectedPages().iterator());
	}

	/**
	 * Shuffles the current pages and passes their ids in that order. The model must reproduce the
	 * shuffled order and fire exactly one list-change event that carries the model itself.
	 */
	public void testReorderById() {
		ArrayList<WikiPageDto> pages = new ArrayList<>(model.getSelectedPages());
		Collections.shuffle(pages);
		ArrayList<Integer> ids = new ArrayList<>();
		for (WikiPageDto page : pages) {
			ids.add(page.getId());
		}
		model.reorderFieldsById(ids);
		assertPagesAreInOrder(model, pages.toArray(new WikiPageDto[0]));
		assertEquals(1, selectChangeEvents.size());
		SelectedPagesListChangeEvent event = selectChangeEvents.remove(0);
		assertEquals(model, event.getSelectedWikiPagesModel());
	}

	/**
	 * Toggles focus of one page without touching the others, then checks and removes the single
	 * event it should fire.
	 */
	private void setWikiPageFocused(WikiPageDto wikiPage, boolean focused) {
		model.setWikiPageFocused(wikiPage, focused);
		assertEquals(1, focusChangeEvents.size());
		assertFocusedEvent(focusChangeEvents.remove(0), wikiPage, focused);
	}

	/**
	 * Tests behavior with selected pages A,B,C,D,E
	 */
	public void testMultipleFocused() {
		// multiple selected
		setWikiPageFocused(wikiPageA, true);
		setWikiPageFocused(wikiPageB, true);
		assertEqualCollections(new Object[]{wikiPageA, wikiPageB}, model.getFocusedWikiPages());
		// A is the first page, so UP and TOP stay disabled while A is focused.
		assertEqualCollections(new IReorderControlModel.Direction[]{
				IReorderControlModel.Direction.DOWN, IReorderControlModel.Direction.BOTTOM
		}, model.getEnabledDirections());

		// remove one node from selection
		setWikiPageFocused(wikiPageA, false);
		assertEqualCollections(new Object[]{wikiPageB}, model.getFocusedWikiPages());
		// Only B, at index 1, is focused now, so every direction is possible again.
		assertEqualCollections(ALL_DIRECTIONS, model.getEnabledDirections());
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageA, wikiPageB, wikiPageC, wikiPageD, wikiPageE
		});

		// focus 2 non consecutive pages
		setWikiPageFocused(wikiPageD, true);
		assertEqualCollections(new Object[]{wikiPageB, wikiPageD}, model.getFocusedWikiPages());
		assertEqualCollections(ALL_DIRECTIONS, model.getEnabledDirections());

		// move the 2 selected pages down
		model.moveFocused(IReorderControlModel.Direction.DOWN);
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageA, wikiPageC, wikiPageB, wikiPageE, wikiPageD
		});
		assertEqualCollections(new Object[]{wikiPageB, wikiPageD}, model.getFocusedWikiPages());
		// D is already last, but DOWN stays enabled because B can still move down.
		assertEqualCollections(ALL_DIRECTIONS, model.getEnabledDirections());

		// move down again
		model.moveFocused(IReorderControlModel.Direction.DOWN);
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageA, wikiPageC, wikiPageE, wikiPageB, wikiPageD
		});
		assertEqualCollections(new Object[]{wikiPageB, wikiPageD}, model.getFocusedWikiPages());
		// The focused pages now fill the last two positions, so the down directions are disabled.
		assertEqualCollections(new IReorderControlModel.Direction[]{
				IReorderControlModel.Direction.UP, IReorderControlModel.Direction.TOP
		}, model.getEnabledDirections());

		// both nodes are already bottom -> no effect
		model.moveFocused(IReorderControlModel.Direction.DOWN);
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageA, wikiPageC, wikiPageE, wikiPageB, wikiPageD
		});
		assertEqualCollections(new Object[]{wikiPageB, wikiPageD}, model.getFocusedWikiPages());
		assertEqualCollections(new IReorderControlModel.Direction[]{
				IReorderControlModel.Direction.UP, IReorderControlModel.Direction.TOP
		}, model.getEnabledDirections());

		// move both to top (B before D)
		model.moveFocused(IReorderControlModel.Direction.TOP);
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageB, wikiPageD, wikiPageA, wikiPageC, wikiPageE
		});
		assertEqualCollections(new Object[]{wikiPageB, wikiPageD}, model.getFocusedWikiPages());
		assertEqualCollections(new IReorderControlModel.Direction[]{
				IReorderControlModel.Direction.DOWN, IReorderControlModel.Direction.BOTTOM
		}, model.getEnabledDirections());

		// move both down
		model.moveFocused(IReorderControlModel.Direction.DOWN);
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageA, wikiPageB, wikiPageD, wikiPageC, wikiPageE
		});
		assertEqualCollections(new Object[]{wikiPageB, wikiPageD}, model.getFocusedWikiPages());
		assertEqualCollections(ALL_DIRECTIONS, model.getEnabledDirections());

		// unfocus D and focus C
		setWikiPageFocused(wikiPageD, false);
		setWikiPageFocused(wikiPageC, true);
		assertEqualCollections(new Object[]{wikiPageB, wikiPageC}, model.getFocusedWikiPages());
		assertEqualCollections(ALL_DIRECTIONS, model.getEnabledDirections());

		// move up for both
		model.moveFocused(IReorderControlModel.Direction.UP);
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageB, wikiPageA, wikiPageC, wikiPageD, wikiPageE
		});
		assertEqualCollections(new Object[]{wikiPageB, wikiPageC}, model.getFocusedWikiPages());
		assertEqualCollections(ALL_DIRECTIONS, model.getEnabledDirections());

		// move up once more, B is already first
		model.moveFocused(IReorderControlModel.Direction.UP);
		assertPagesAreInOrder(model, new WikiPageDto[]{
				wikiPageB, wikiPageC, wikiPageA, wikiPageD, wikiPageE
		});
		assertEqualCollections(new Object[]{wikiPageB, wikiPageC}, model.getFocusedWikiPages());
		assertEqualCollections(new IReorderControlModel.Direction[]{
				IReorderControlModel.Direction.DOWN, IReorderControlModel.Direction.BOTTOM
		}, model.getEnabledDirections());
	}
}
