package com.oblavel.codebeamer.wicket.components.reorder;

import java.io.Serializable;
import java.util.Set;

public interface IReorderControlModel extends Serializable {
    /**
     * TOP and BOTTOM move to the ends; LEFT and RIGHT are shown only in FOUR_DIRECTIONS style.
     */
    enum Direction { UP, DOWN, LEFT, RIGHT, TOP, BOTTOM };

    /**
     * Gets all possible directions in which the item can be moved.
     * If no move is currently possible, an empty set is returned.
     * @return
     */
    Set<Direction> getEnabledDirections();
}
