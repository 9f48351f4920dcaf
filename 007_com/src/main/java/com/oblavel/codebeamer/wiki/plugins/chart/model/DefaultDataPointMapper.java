/*
 * Maps an x/y pair to a new DataPoint, keeping x as x and y as y, with no conversion.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.model;

public class DefaultDataPointMapper implements DataPointMapper {
    @Override
    public DataPoint map(Number x, Number y) {
        DataPoint result = new DataPoint();
        result.setX(x);
        result.setY(y);

        return result;
    }
}
