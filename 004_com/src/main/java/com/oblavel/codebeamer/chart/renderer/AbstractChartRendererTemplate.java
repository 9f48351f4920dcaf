package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.AjaxHtmlFragmentView;
import com.oblavel.codebeamer.chart.ChartBean;
import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.chart.ChartRendererController;
import com.oblavel.codebeamer.chart.renderer.support.OnlyMinutesDateTickUnits;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractDisplayOptionCommand;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYDataset;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;

/**
 * Template for chart builder. Provide some default implementations for chart settings.
 * 
 * 
 * @param <Command> command class which drives the chart to be built
 * @param <DS> jfreechat dataset. See sub-classes for details
 */
public abstract class AbstractChartRendererTemplate<Command, DS extends Dataset> {

	/**
	 * The logger is registered under the controller's class name, so these debug lines appear
	 * under that category and not under this class.
	 */
	private static final Logger logger = Logger.getLogger(ChartRendererController.class);

	protected static final Color REDDISH_COLOR = new Color(0xde1721);

	protected static final Color GREENISH_COLOR = new Color(0x87ce70);

	protected static final Color BLUEISH_COLOR = new Color(0x0077cc);

	protected static final Color ORANGISH_COLOR = new Color(0xab8b00);

	protected static final Color GREYISH_COLOR = new Color(0x777777);
	
	protected static final Color MAGENTAISH_COLOR = new Color(0x854f61);
	
	/**
	 * Series colours are handed out in this order. A chart with more series than entries keeps the
	 * renderer's own paint for the extra ones.
	 */
	protected static final Color DEFAULT_COLORS[] = {BLUEISH_COLOR, GREENISH_COLOR, REDDISH_COLOR, ORANGISH_COLOR, GREYISH_COLOR, MAGENTAISH_COLOR};

	protected static final BasicStroke LINE_DEFAULT_STROKE = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	/**
	 * The dash pattern is 2 units drawn and 6 units blank, so it reads as a dotted line at a 2
	 * pixel width.
	 */
	protected static final BasicStroke LINE_THIN_DASHED_STROKE = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] {2.0f, 6.0f}, 0f);
	
	protected static final BasicStroke BAR_DEFAULT_STROKE = new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	@Autowired
	protected ChartDataCalculator chartDataCalculator;
	
	@Autowired
	protected TempStorageService tempStorageService;
	
	/**
	 * This holds state per render. buildChart overwrites it, and getWidth, getHeigth and
	 * getTooltip read it later, so one instance must not render two requests at the same time.
	 */
	protected Command command;	
	
	private AbstractCommandWikiPlugin<Command> plugin;

	protected AbstractChartRendererTemplate(AbstractCommandWikiPlugin<Command> plugin) {
		this.plugin = plugin;
	}

	/**
	 * Set data provider, offered by spring
	 * 
	 * @param chartDataCalculator
	 */
	public void setChartDataCalculator(ChartDataCalculator chartDataCalculator) {
		this.chartDataCalculator = chartDataCalculator;
	}

	/**
	 * Render the chart, bind the command and than render the chart
	 * 
	 * @param request
	 * @return
	 * @throws IOException
	 */
	public String render(HttpServletRequest request) throws IOException {
		// Autowiring comes before binding, so the injected calculators and storage are in place
		// before any data is fetched.
		ControllerUtils.autoWire(this, request);
		
		command = plugin.bindAndValidateFromRequest(request);
		
		return render(request, command);
	}
	
	/**
	 * Render the chart from the provided command
	 *  
	 * @param request
	 * @param cmd
	 * @return
	 * @throws IOException
	 */
	public String render(HttpServletRequest request, Command cmd) throws IOException {
		// This repeats the autowire from the other overload because callers may enter here
		// directly with an already bound command.
		ControllerUtils.autoWire(this, request);
		JFreeChart chart = buildChart(request, cmd);			
        
        // The size is read after buildChart has stored cmd, so getWidth and getHeigth see this
        // command and not an earlier one.
        ChartBean chartBean = new ChartBean(chart, getWidth(), getHeigth());
        String html = chartBean.generateChartWithHTML(request.getContextPath(), tempStorageService, true, null, getTooltip());
        logger.debug("Rendered chart fragment:" + html);
        return html;
	}
	
	public JFreeChart buildChart(HttpServletRequest request, Command cmd) {
		// The command must be stored before the dataset is created, because subclasses read the
		// field rather than a parameter.
		this.command = cmd;
		DS[] dataset = createJFreeChartDataSet(request);
		
		
		JFreeChart chart = createJFreeChart(request, dataset);
		
        // Decoration runs last so that it overrides whatever look createJFreeChart applied, such
        // as the background, the tooltips and the axis fonts.
        decorateChart(chart, request);
        return chart;
	}

	public ModelAndView renderAsView(HttpServletRequest request) throws IOException {
		//build the chart and create a ModelAndView around it
		String html = render(request); 
		return new ModelAndView(new AjaxHtmlFragmentView(html));
	}
	
	/**
	 * Create jfree chart dataset 
	 * 
	 * @param request
	 * 
	 * @return
	 */
	protected abstract DS[] createJFreeChartDataSet(HttpServletRequest request);

	/**
	 * Create jfree chart object
	 * 
	 * @param request
	 * @param dataset
	 * 
	 * @return
	 */
	protected abstract JFreeChart createJFreeChart(HttpServletRequest request, DS[] dataset);
	
	
	private static final Font LABEL_FONT = new Font("Dialog", Font.PLAIN, 10);
	
	/**
	 * Decorating chart with tooltip basically 
	 * @param chart
	 */
	private void decorateChart(JFreeChart chart, HttpServletRequest request) {
		// The user may be null, in which case getUserDateFormat falls back to the global date
		// format.
		UserDto user = ControllerUtils.getCurrentUser(request);
		Plot plot = chart.getPlot();
		plot.setBackgroundPaint(Color.WHITE);
		
		//setup "no data" message
		setupDefaultNoDataMessage(chart);
		
        if (plot instanceof XYPlot) {
        	XYPlot xyplot = (XYPlot) plot;
            // The tooltip generator replaces any base generator that a subclass set on the primary
            // renderer. Renderers at other indices are left untouched.
            if (xyplot.getRenderer() != null) {
            	xyplot.getRenderer().setBaseToolTipGenerator(createTimeSeriesToolTipGenerator(user));
            }
        }

        setupAxes(request, plot);
	}	
	
	
	/**
	 * A utility method to setup default "no data" message
	 * @param chart
	 */
	public static void setupDefaultNoDataMessage(JFreeChart chart) {
		if (chart == null) {
			 return;
		}
		Plot plot;
		if ((plot = chart.getPlot()) == null)
			 return;
		
		plot.setNoDataMessage("No data available.");
		plot.setNoDataMessagePaint(new Color(0xa0a0a0));
		plot.setNoDataMessageFont(new Font("Dialog", Font.BOLD, 12));
	}

	/**
	 * If chart doesn't have any data, use HIDE_AXIS_ON_EMPTY_DATA==true for hiding axes
	 */
	protected boolean HIDE_AXIS_ON_EMPTY_DATA = true;
			
	/**
	 * Setup axes for the plot. Generally it means that we apply a unified style for all
	 * type of chart with same settings (fonts, format etc). It also includes axes-specific 
	 * setups for certain type of chart/axes
	 * 
	 * @param request
	 * @param plot
	 */
	protected void setupAxes(HttpServletRequest request, Plot plot) {
		// This is a local switch that is always true, so tick label fonts are currently always
		// applied.
		boolean SET_FONTS = true;
		if (plot instanceof XYPlot) {
        	XYPlot xyplot = (XYPlot) plot;
        	// The plot counts as empty only when no dataset has a single item in any series, so
        	// one point in one series keeps all axes visible.
        	boolean emptyData = isEmptyDataSets(xyplot);
        	for (int i = 0; i < xyplot.getRangeAxisCount(); i++) {
        		ValueAxis axis = xyplot.getRangeAxis(i);
        		if (axis != null) {
        			if (SET_FONTS) {
        				//apply standard font for ranges (labels)
        				axis.setTickLabelFont(LABEL_FONT);
        			}
        			if (emptyData && HIDE_AXIS_ON_EMPTY_DATA) {
        				axis.setVisible(false);
        			}
        			setupDefaultDataTickUnits(axis);
        		}
        	}
        	for (int i = 0; i < xyplot.getDomainAxisCount(); i++) {
        		ValueAxis axis = xyplot.getDomainAxis(i);
        		if (axis != null) {
        			if (SET_FONTS) {
        				//apply standard font for domains (labels)
        				axis.setTickLabelFont(LABEL_FONT);
        			}
        			if (emptyData && HIDE_AXIS_ON_EMPTY_DATA) {
        				axis.setVisible(false);
        			}
        			setupDefaultDataTickUnits(axis);
        		}
        	}
		} else if ( plot instanceof CategoryPlot ){		
			CategoryPlot categoryPlot = (CategoryPlot) plot;
			for (int i = 0; i < categoryPlot.getRangeAxisCount(); i++) {
				ValueAxis axis = categoryPlot.getRangeAxis(i);
				// This call ignores a null axis, because the type checks inside it fail for null.
				setupDefaultDataTickUnits(axis);
			}		
		}
	}

	private void setupDefaultDataTickUnits(ValueAxis axis) {
		if ( axis instanceof NumberAxis ) {
			NumberAxis rangeAxis = (NumberAxis) axis;
        	// Integer tick units keep count axes from showing fractional labels such as 2.5.
        	rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        } else if ( axis instanceof DateAxis ) {
        	//see com.jrefinery.chart.axis.DateAxis's private refreshTicks method!! 
        	//note: only minute-based tickets looks good this version of jfreechart 
        	DateAxis dateAxis = (DateAxis) axis;
        	// The date axis is restricted to minute-based units, so tick spacing is always a whole
        	// number of minutes.
        	dateAxis.setStandardTickUnits(new OnlyMinutesDateTickUnits());
        } 
	}
	
	/**
	 * This returns true when there are no datasets at all, or when every series is null or has
	 * zero items.
	 */
	private boolean isEmptyDataSets(XYPlot xyPlot) {
		for (int i = 0; i < xyPlot.getDatasetCount(); i++) {
    		XYDataset ds = xyPlot.getDataset(i);
    		if (ds != null) {
	    		for (int j = 0; j < ds.getSeriesCount(); j++) {
	    			int items = ds.getItemCount(j);
	    			if (items != 0) {
	    				return false;
	    			}
	    		}
    		}	
    	}
		return true;
	}
	
	/**
	 * Get user date format 
	 * 
	 * @param user current user
	 * @return date format
	 */
	protected SimpleDateFormat getUserDateFormat(UserDto user) {
		String format = null;
		if (user == null) {
			format = Config.getDateFormat();
		} else {
			format = user.getDateFormatPattern();
		}
		// A null pattern yields a null formatter. The tooltip generator then receives a null date
		// format.
		if (format == null) {
			return null;
		}
		// Every 'y' is stripped so tooltips omit the year. For example "yyyy-MM-dd" becomes
		// "-MM-dd" and "MM/dd/yyyy" becomes "MM/dd/"; trim removes only whitespace, so leftover
		// separators stay.
		format = format.replaceAll("y", "").trim();
		SimpleDateFormat df = new SimpleDateFormat(format);
		logger.debug("Using date format:" + df.toString());
		return df;
	}
	
	/**
	 * Get the width of the chart.  The default implementation
	 * tries to get the width from the command object when the command 
	 * object is an AbstractDisplayOptionCommand. If so return its width
	 * otherwise return 400.
	 * 
	 * @return width of the chart
	 */
	protected int getWidth(){
		if(command instanceof AbstractDisplayOptionCommand){
			return ((AbstractDisplayOptionCommand) command).getWidth();
		}
		return 400;
	}
	
	/**
	 * Get the height of the chart.  The default implementation
	 * tries to get the height from the command object when the command 
	 * object is an AbstractDisplayOptionCommand. If so return its height
	 * otherwise return 200.
	 * 
	 * @return height of the chart
	 */
	protected int getHeigth(){
		if(command instanceof AbstractDisplayOptionCommand){
			return ((AbstractDisplayOptionCommand) command).getHeight();
		}
		return 200;
	}
	
	/**
     * Get the tooltip of the chart. The default implementation
     * tries to get the tooltip from the command object when the command
     * object is an AbstractDisplayOptionCommand. If so return its tooltip
     * otherwise return null.
     *
     * @return tooltip of the chart
     */
    protected String getTooltip() {
        if(command instanceof AbstractDisplayOptionCommand){
            return ((AbstractDisplayOptionCommand) command).getTooltip();
        }
        return null;
    }

	/**
     * Create time stamp (series) specific tooltip generator with user-specific
     * format.
     * 
     * @param user current user
     * @return tooltip generator
     */
    protected StandardXYToolTipGenerator createTimeSeriesToolTipGenerator(UserDto user) {
    	// In JFreeChart XY label patterns, {1} is the formatted x value (the date) and {2} is the
    	// y value. The result reads like "5 on Mar 12".
    	return createTimeSeriesToolTipGenerator(user, "{2} on {1}");
    }
    
	/**
	 * Create time stamp (series) specific tooltip generator with user-specific
	 * format.
	 * 
	 * @param user current user
	 * @param msgFormat message pattern
	 * @return tooltip generator
	 */
	protected StandardXYToolTipGenerator createTimeSeriesToolTipGenerator(UserDto user, String msgFormat) {
		SimpleDateFormat df = getUserDateFormat(user);
		// The number format follows the JVM default locale, not the user's settings.
		return new StandardXYToolTipGenerator(msgFormat, df, NumberFormat.getInstance());
	}
}
