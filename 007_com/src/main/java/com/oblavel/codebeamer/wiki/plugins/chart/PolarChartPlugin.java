package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TitleModel;

import java.io.IOException;

import org.apache.velocity.VelocityContext;

/**
 * Implements the polar chart which uses an angle axis (0 to 360 degrees) instead of the x axis.
 * Supports to show the polar chart with dataset, <br/>
 * example: <br/>
 * [{PolarChart <br/>
 * 		title='Polar Chart' width='1024' height='768' <br/>
 * }]<br/>
 * % Some content % <br/>
 * [{/PolarChart}]<br/>
 */
public class PolarChartPlugin extends AbstractHighChart<DataPoint> {

	private static final String POLAR_CHART = "PolarChart";
	
	@Override
	public String getWidgetName() {
		return POLAR_CHART;
	}

	@Override
	protected HighchartsModel<DataPoint> createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException {
		HighchartsModel<DataPoint> highchartsModel = new HighchartsModel<DataPoint>();

		ChartModel chart = new ChartModel();
		// Polar mode wraps the x axis into a circle, so x is read as an angle.
		chart.setPolar(true);
		chart.setType(ChartType.LINE);

		highchartsModel.setChart(chart);

		//Set the x axis
		AxisModel xAxis = new AxisModel();
		TitleModel xAxisTitle = new TitleModel();
		xAxisTitle.setText(null);
		xAxis.setTitle(xAxisTitle);
		// A 0 to 360 range with a 45 tick step gives eight spokes, at 0, 45, 90 and onward to 315.
		xAxis.setTickInterval(45);
		xAxis.setMin(0);
		xAxis.setMax(360);
		highchartsModel.setxAxis(xAxis);
		
		//Set the y axis
	    AxisModel yAxis = new AxisModel();
	    // No fixed y minimum, so the radius starts from the data.
	    yAxis.setMin(null);
	    TitleModel yAxisTitle = new TitleModel();
	    yAxisTitle.setText(null);
	    yAxis.setTitle(yAxisTitle);
	    
	    highchartsModel.addyAxis(yAxis);

		return highchartsModel;
	}

	/**
	 * @see com.oblavel.codebeamer.wiki.plugins.chart.AbstractHighChart#processDataset(com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel, com.oblavel.codebeamer.wiki.plugins.chart.ChartParameters)
	 */
	@Override
	protected void processDataset(HighchartsModel<DataPoint> highchartsModel, ChartParameters parameters) throws IOException {
		// Coordinate series are used unreversed, so each row's first value is taken as the angle.
		highchartsModel.setSeries(parameters.getBodyAsCoordinateSeries());		
	}

}
