package com.oblavel.codebeamer.wiki.plugins.chart.model;

/**
 * Maps the values to a data point with the x and y values swapped.
 */
public class ReversedDataPointMapper implements DataPointMapper {

    @Override
    public DataPoint map(Number x, Number y) {
        DataPoint result = new DataPoint();
        result.setX(y);
        result.setY(x);

        return result;
    }

}
