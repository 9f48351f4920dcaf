package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel.Direction;

import org.apache.log4j.Logger;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * A simple implementation for the {@link ReorderControl} which provides ready control for any list reordering (onFormSubmit).<br>
 * Will display up and down buttons and one-click buttons for moving objects to the bottom or top of the list.
 *
 * @param <T> List element type
 */
public class ListReorderControl<T> extends ReorderControl {

	/**
	 * @see ReorderControl#ReorderControl(String, IModel)
	 */
	public ListReorderControl(String id, IModel<List<T>> listToReorder, IModel<T> selectedItemModel, Form submitForm) {
		// The list model is wrapped in a Model so ReorderControl reads enabled directions from it;
		// onMove casts it back to ListReorderModel.
		super(id, Model.of((IReorderControlModel)new ListReorderModel<T>(listToReorder, selectedItemModel)), submitForm);

		//Provide up, down and top, bottom directions only (no left, right) and render them in column
		setDirectionsStyle(ReorderControl.STYLE.LIST_STYLE);
	}

	/**
	 * ControlModel which operates directly on a list
	 */
	static class ListReorderModel<T> implements IReorderControlModel {
		private static final org.apache.log4j.Logger logger = Logger.getLogger(ListReorderControl.class);

		private IModel<List<T>> listToReorder;
		private IModel<T> selectedItemModel;

		public ListReorderModel(IModel<List<T>> listToReorder, IModel<T> selectedItemModel) {
			this.listToReorder = listToReorder;
			this.selectedItemModel = selectedItemModel;
		}

		public Set<Direction> getEnabledDirections() {
			final int selectedIndex = getSelectedIndex();
			// An empty list, no selection or a selected item missing from the list all give -1,
			// disabling every button.
			if (selectedIndex == -1) {
				//No element is selected -> disabled
				return EnumSet.noneOf(Direction.class);
			} else if (selectedIndex == 0) {
				//The first element is selected -> only down, bottom is available
				return EnumSet.of(Direction.DOWN, Direction.BOTTOM);
			} else {
				final List<T> list = listToReorder.getObject();
				// Checked after the index-0 case, so a one-item list enables only DOWN and BOTTOM,
				// and move then finds no change and returns false.
				if (selectedIndex == (list.size() - 1)) {
					//The last element is selected -> only up, top is available
					return EnumSet.of(Direction.UP, Direction.TOP);
				} else {
					//Any other element is in the middle -> all four directions enabled
					return EnumSet.of(Direction.UP, Direction.DOWN, Direction.TOP, Direction.BOTTOM);
				}
			}
		}

		public int getSelectedIndex() {
			final List<T> list = listToReorder.getObject();
			final T selectedItem = selectedItemModel.getObject();
			// Uses indexOf, so the first equal element counts as the selection when duplicates
			// exist.
			if (list != null && selectedItem != null && !list.isEmpty()) {
				return list.indexOf(selectedItem);
			}

			return -1;
		}

		/**
		 * Perform the move the object if it can be performed in the requested direction.
		 * @param dir
		 * @return true if move was performed
		 */
		public boolean move(Direction dir) {
			final List<T> list = listToReorder.getObject();
			final T selectedItem = selectedItemModel.getObject();
			if (list != null && selectedItem != null && !list.isEmpty()) {
				// LEFT and RIGHT are never enabled, so they are rejected here before the switch,
				// where they would leave newIdx unchanged.
				if (!getEnabledDirections().contains(dir)) {
					//We can't move the object in the requested direction
					return false;
				} else {
					final int idx = getSelectedIndex();
					if (idx == -1){
						return false;
					}

					//The index in which the object will be moved
					int newIdx = idx;
					switch (dir) {
					case TOP:
						newIdx = 0;
						break;
					case BOTTOM:
						newIdx = list.size() - 1;
						break;
					case UP:
						newIdx = Math.max(0, idx - 1);
						break;
					case DOWN:
						newIdx = Math.min(idx + 1, list.size() - 1);
						break;
					}

					// Already at the target position, so the list is left untouched and false is
					// returned.
					if (idx == newIdx) {
						return false;
					}

					// Remove-then-insert shifts the elements in between by one; e.g. moving index
					// 3 to TOP in [a,b,c,d] gives [d,a,b,c]. The list must be mutable.
					final T movingObject = list.remove(idx);
					if (logger.isDebugEnabled()) {
						logger.debug("Moving a list item from " + idx + " to " + newIdx + ". Object:" + movingObject);
					}
					list.add(newIdx, movingObject);

					return true;
				}
			}

			return false;
		}
	}

	@Override
	protected void onMove(Direction dir, AjaxRequestTarget target) {
		final ListReorderModel<?> listModel = (ListReorderModel<?>) getDefaultModelObject();
		// Subclass hook runs only when the list actually changed.
		if (listModel.move(dir)) {
			onSuccessfulMove(dir, target);
		}
	}

	protected void onSuccessfulMove(Direction dir, AjaxRequestTarget target) {
	}

}
