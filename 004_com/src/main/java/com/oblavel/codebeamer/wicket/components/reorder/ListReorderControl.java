package com.oblavel.codebeamer.wicket.components.reorder;

import com.oblavel.codebeamer.wicket.components.reorder.IReorderControlModel.Direction;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Control for the reordering of a List of items based on a selectedIndex property. The direction buttons are enabled or disabled based on the selectedIndex property.
 * Modifies the list object directly.
 *
 * @param <T> The item class.
 */
public class ListReorderControl<T extends Object> extends ReorderControl {

    /**
     * Creates a ListReorderControl.
     * @param id
     * @param listToReorder  A list to be modified on up/down events. Must be serializable.
     * @param selectedItemModel The model of an item of the list. Must not be null.
     * @param submitForm The Form to be submitted when the user clicks on a direction button, or NULL if {@link #onMove(com.oblavel.codebeamer.wicket.components.reorder.IReorderControlModel.Direction, org.apache.wicket.ajax.AjaxRequestTarget)} 
     * is overridden to perform an action..
     */
    public ListReorderControl(String id, IModel<List<T>> listToReorder, IModel<T> selectedItemModel, Form submitForm) {
        super(id, Model.of(new ListReorderModel<T>(listToReorder, selectedItemModel)), submitForm);

        setDirectionsStyle(STYLE.LIST_STYLE);
    }

    /**
     * The data model for the {@link ListReorderControl}.
     */
    @SuppressWarnings("serial")
    static class ListReorderModel<T extends Object> implements IReorderControlModel {
        private static final Logger logger = Logger.getLogger(ListReorderControl.class);

        private IModel<List<T>> listToReorder;

        private IModel<T> selectedItemModel;

        public ListReorderModel(IModel<List<T>> listToReorder, IModel<T> selectedItemModel) {
            this.listToReorder = listToReorder;
            this.selectedItemModel = selectedItemModel;
        }

        @Override
        public Set<Direction> getEnabledDirections() {
            int selectedIndex = getSelectedIndex();

            // -1 means no list, an empty list, no selection, or a selected item that is not in the
            // list; all buttons are disabled then.
            if (selectedIndex == -1) {
                return EnumSet.noneOf(Direction.class);
            }

            // In a one-element list index 0 is also the last, so DOWN and BOTTOM are enabled even
            // though move then returns false, since the new index equals the old one.
            if (selectedIndex == 0) {
                return EnumSet.of(Direction.DOWN, Direction.BOTTOM);
            }

            List<T> list = listToReorder.getObject();
            if (selectedIndex == list.size() - 1) {
                return EnumSet.of(Direction.UP, Direction.TOP);
            }

            return EnumSet.of(Direction.UP, Direction.DOWN, Direction.TOP, Direction.BOTTOM);
        }

        public int getSelectedIndex() {
            List<T> list = listToReorder.getObject();
            T selectedItem = selectedItemModel.getObject();
            if (list == null || selectedItem == null || list.isEmpty()) {
                return -1;
            }

            // indexOf uses equals, so with duplicate items the first equal element is the one
            // moved.
            int selectedIndex = list.indexOf(selectedItem);
            return selectedIndex;
        }

        public boolean move(Direction dir) {
            List<T> list = listToReorder.getObject();
            T selectedItem = selectedItemModel.getObject();
            if (list == null || selectedItem == null || list.isEmpty()) {
                return false;
            }

            // Rechecking here blocks moves the UI should not have allowed, because the list can
            // change between render and click.
            if (!getEnabledDirections().contains(dir)) {
                return false;
            }

            // make sure, the object is still in the list (e.g. not removed in the background)
            int idx = getSelectedIndex();
            if (idx == -1) {
                return false;
            }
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

            // A move onto the same index is a no-op; for example, DOWN in a list of size 1 gives 0
            // to 0.
            if (idx == newIdx) {
                return false;
            }

            // The item is removed and then inserted, so newIdx counts positions after the removal.
            // For example, moving index 1 to BOTTOM in a list of size 4 puts it at index 3.
            T movingObject = list.remove(idx);
            if (logger.isDebugEnabled()) {
                logger.debug("Moving a list item from "+ idx +" to " + newIdx+ ". Object:" + movingObject);
            }
            list.add(newIdx, movingObject);
            return true;
        }
    }

    @Override
    protected void onMove(Direction dir, AjaxRequestTarget target) {
        // The subclass hook runs only when the list was actually changed.
        if (((ListReorderModel<?>) getDefaultModelObject()).move(dir)) {
            onSuccessfulMove(dir, target);
        }
    }

    protected void onSuccessfulMove(Direction dir, AjaxRequestTarget target) {

    }
}
