/*
 * Exposes HTTP endpoints under /rpe that pass report generation, report and tracker schemas, item
 * data and report runs to the injected RPEService. The user-scoped calls first resolve the current
 * user from the request. The POST generation endpoint answers with a plain SUCCESS or ERROR string
 * and records the outcome as a global message on the request. The GET endpoints serialize whatever
 * root object the service returns. If the service call fails, each GET endpoint logs the exception
 * and returns an empty, freshly constructed root instead, so clients see no error status.
 */
package com.oblavel.codebeamer.controller.reportablerest;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.reportablerest.model.item.WorkItemRoot;
import com.oblavel.codebeamer.controller.reportablerest.model.report.ReportRoot;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.rpe.RPEException;
import com.oblavel.codebeamer.manager.rpe.RPEService;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ReportableIssueController {

    private static final Logger logger = Logger.getLogger(ReportableIssueController.class);

    public static final String RPE_URL = "/rpe";
    public static final String RPE_REPORT_URL = RPE_URL + "/report.spr";
    public static final String RPE_ITEM_URL = RPE_URL + "/item.spr";
    public static final String RPE_GENERATION_URL = RPE_URL + "/generate.spr";
    public static final String RPE_SCHEMA_URL = RPE_URL + "/schema";
    public static final String RPE_SCHEMA_REPORT_URL = RPE_SCHEMA_URL + "/report.spr";
    public static final String RPE_SCHEMA_ITEM_URL = RPE_SCHEMA_URL + "/item.spr";

    /**
     * Filled by String.format with a server base, a report id and a result limit: base B, 5 and 10
     * give B/rest/rpe/report.spr?reportId=5&maxResults=10, whose path ends in RPE_REPORT_URL, the
     * mapping of runReport.
     */
    public static final String RPE_SERVER_REPORT_URL_PATTERN = "%s/rest" + RPE_REPORT_URL + "?reportId=%s&maxResults=%s";
    /**
     * Same scheme for a single item: base B and item 7 give B/rest/rpe/item.spr?itemId=7.
     */
    public static final String RPE_SERVER_ITEM_URL_PATTERN = "%s/rest" + RPE_ITEM_URL + "?itemId=%s";

    /**
     * The constant names are the literal strings that generate sends back to the client.
     */
    private enum Response {
        SUCCESS,
        ERROR
    }

    @Autowired
    private RPEService rpeService;

    /**
     * Generates report.
     *
     * @param request the http request
     * @param itemId  the item id
     * @return response string
     */
    @RequestMapping(value = RPE_GENERATION_URL, method = RequestMethod.POST)
    @ResponseBody
    public String generate(HttpServletRequest request, @RequestParam("itemId") Integer itemId) {
        // Starts as SUCCESS and is replaced only in the catch blocks, so the client gets ERROR
        // exactly when something in the try block throws.
        String result = Response.SUCCESS.toString();

        try {
            // The user lookup sits inside the try, so a failure there is also reported as ERROR
            // with a message.
            rpeService.startReportGeneration(request, ControllerUtils.getCurrentUser(request), itemId);

            GlobalMessages.getInstance(request).info("rpe.success.generate");
        } catch (RPEException ex) {
            logger.warn(ex.getMessage(), ex);
            // RPEException carries its own message code and arguments, so the user sees the
            // specific reason; any other exception is logged at error level and shown only as the
            // generic rpe.error.general message.
            GlobalMessages.getInstance(request).warn(ex.getCode(), ex.getArgs());

            result = Response.ERROR.toString();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            GlobalMessages.getInstance(request).warn("rpe.error.general");

            result = Response.ERROR.toString();
        }

        return result;
    }

    /**
     * Obtains report schema.
     *
     * @param request the http request
     * @return the report schema
     */
    @RequestMapping(value = RPE_SCHEMA_REPORT_URL, method = RequestMethod.GET)
    @ResponseBody
    public ReportRoot getReportSchema(HttpServletRequest request) {
        // This empty default is returned if obtainReportSchema throws, so the response still has a
        // ReportRoot body.
        ReportRoot root = new ReportRoot();
        try {
            root = rpeService.obtainReportSchema();
        } catch (Exception ex) {
            logger.error("Error occurred when tried to create report shcema.", ex);
        }
        return root;
    }

    /**
     * Obtains tracker schema.
     *
     * @param request   the http request
     * @param trackerId the tracker id
     * @return the tracker schema
     */
    @RequestMapping(value = RPE_SCHEMA_ITEM_URL, method = RequestMethod.GET)
    @ResponseBody
    public WorkItemRoot getTrackerSchema(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId) {
        // Resolved outside the try, so a failure here escapes the method instead of producing an
        // empty root.
        UserDto user = ControllerUtils.getCurrentUser(request);
        WorkItemRoot root = new WorkItemRoot();

        try {
            root = rpeService.obtainTrackerSchema(user, trackerId);
        } catch (Exception ex) {
            logger.error(String.format("Error occurred when tried to obtain tracker schema, tracker id: %s", trackerId), ex);
        }
        return root;
    }

    /**
     * Obtains item data.
     *
     * @param request the http request
     * @param itemId  the item id
     * @return the item data
     */
    @RequestMapping(value = RPE_ITEM_URL, method = RequestMethod.GET)
    @ResponseBody
    public WorkItemRoot getItem(HttpServletRequest request, @RequestParam("itemId") Integer itemId) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        WorkItemRoot root = new WorkItemRoot();

        try {
            root = rpeService.obtainItemData(user, itemId, request);
        } catch (Exception ex) {
            logger.error(String.format("Error occurred when tried to obtain item data, item id: %s", itemId), ex);
        }

        return root;
    }

    /**
     * Run report and obtain report data.
     *
     * @param request    the http request
     * @param reportId   the report id
     * @param maxResults the max results expected
     * @param startAt    the starting point
     * @return the report data
     */
    @RequestMapping(value = RPE_REPORT_URL, method = RequestMethod.GET)
    @ResponseBody
    public ReportRoot runReport(HttpServletRequest request, @RequestParam("reportId") Integer reportId,
                                @RequestParam(value = "maxResults", defaultValue = "10") Integer maxResults,
                                @RequestParam(value = "startAt", required = false, defaultValue = "0") Integer startAt) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        ReportRoot root = new ReportRoot();

        try {
            // The service takes startAt before maxResults; with neither query parameter given,
            // this asks for 10 results starting at 0.
            root = rpeService.runReport(user, reportId, startAt, maxResults, request);
        } catch (Exception ex) {
            logger.error(String.format("Error occurred when tried to run report and obtain data, report id:%s", reportId), ex);
        }

        return root;
    }
}
