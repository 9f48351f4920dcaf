/*
 * Serves the pages for creating, editing and managing scheduled subscriptions to saved queries,
 * plus the AJAX endpoint that saves them. newSubscription and editSubscription both fill the
 * shared form model through setModelAttributes; editSubscription then loads the stored schedule
 * row and parses its JSON job data to prefill the form. The delete, stop and enable actions pass
 * the id to ReportScheduler, log any failure, and then render the management list through
 * manageSubscriptions. saveSubscription builds job data from the request, either creates a new
 * schedule or updates an existing one, and answers with JSON holding the subscription id or an
 * error message.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.support.QuerySubscriptionSupport;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduleJobDataDto;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduler;
import com.oblavel.codebeamer.persistence.dao.ObjectQuartzScheduleDao;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class QuerySubscriptionController {
	
	/**
	 * The edit page serves both new and existing subscriptions; the model's isNew flag tells them
	 * apart.
	 */
	private static final String EDIT_SUBSCRIPTION_JSP = "/queries/editSubscription.jsp";
	private static final String MANAGE_SUBSCRIPTION_JSP = "/queries/manageSubscription.jsp";
	
	private static final Logger logger = Logger.getLogger(QuerySubscriptionController.class);
	
	@Autowired
	private CbQLManager cbQLManager;
	@Autowired
	private ReportScheduler reportScheduler;
	@Autowired
	private ObjectQuartzScheduleDao objectQuartzScheduleDao;
    @Autowired
    private QuerySubscriptionSupport support;
    
    @RequestMapping(value = "/proj/query/newSubscription.spr", method = RequestMethod.GET)
    public String newSubscription(HttpServletRequest request, Model model, @RequestParam Integer queryId) {
    	UserDto user = ControllerUtils.getCurrentUser(request);
    	setModelAttributes(model, request, user, queryId, null);
    	
    	return EDIT_SUBSCRIPTION_JSP;
    }
    
    @RequestMapping(value = "/proj/query/editSubscription.spr", method = RequestMethod.GET)
    public String editSubscription(HttpServletRequest request, Model model, @RequestParam Integer queryId,
    		@RequestParam Integer subscriptionId, @RequestParam(required=false) Boolean fromSysadmin) {
    	// An absent flag counts as false, so the referer header is put into the model only for an
    	// explicit fromSysadmin=true.
    	if (fromSysadmin == null) {
    		fromSysadmin = Boolean.FALSE;
    	}
    	
    	UserDto user = ControllerUtils.getCurrentUser(request);
    	setModelAttributes(model, request, user, queryId, subscriptionId);
    	
        // The stored schedule supplies the name, cron expression and JSON job data that prefill
        // the form; existingName set here is the stored one, not the query's name.
        ObjectQuartzScheduleDto dto = objectQuartzScheduleDao.findById(subscriptionId);
        
        if (Boolean.TRUE.equals(fromSysadmin)) {
        	model.addAttribute("referer", request.getHeader("referer"));
        }
        model.addAttribute("existingName", dto.getName());
        model.addAttribute("existingCron", dto.getCron());
        // Any failure while reading the stored JSON, Throwable included, is rethrown wrapped in
        // IllegalArgumentException, so the request fails instead of rendering a half-filled form.
        try {
        	ObjectMapper mapper = new ObjectMapper();
        	ReportScheduleJobDataDto reportData = mapper.readValue(dto.getData(), ReportScheduleJobDataDto.class);
        	
        	model.addAttribute("existingResultThreshold", reportData.getResultThreshold());
        	model.addAttribute("existingRoles", support.parseRoles(reportData.getRoleIds()));
        	// Personal means the current user is among the stored recipients; for example, userIds
        	// [3, 7] with user id 7 gives true, while a null or empty list gives false.
        	Boolean isPersonalSubscription = Boolean.FALSE;
        	List<Integer> userIds = reportData.getUserIds();
        	if (userIds != null && !userIds.isEmpty() && userIds.contains(user.getId())) {
        		isPersonalSubscription = Boolean.TRUE; 
        	}
			model.addAttribute("existingPersonalSubscription", isPersonalSubscription);
			
			model.addAttribute("existingFrequencyData", reportData.getFrequencyData());
        	
        	return EDIT_SUBSCRIPTION_JSP;
		} catch (Throwable e) {
			throw new IllegalArgumentException(e);
		}
    }
    
    /**
     * Fills the attributes common to both form pages; a null subscriptionId means a new
     * subscription, and only then is the query's own name offered as the default existingName.
     */
    private void setModelAttributes(Model model, HttpServletRequest request, UserDto user, Integer queryId, Integer subscriptionId) {
    	
    	model.addAttribute("maxUserNumber", ReportScheduler.getMaxUserPerJob());
    	model.addAttribute("userTimeZone", user.getTimeZone().getDisplayName());
    	
    	// get allowed roles of current user for queryid
    	model.addAttribute("possibleRecipients", support.getPossibleRecipients(user, queryId));
    	
    	model.addAttribute("daysOfWeek", support.getDaysOfWeek(request));
    	
    	model.addAttribute("isNew", subscriptionId == null);
    	if (subscriptionId == null) {
    		// find name of query by id
    		CbQLDto cbQLDto = cbQLManager.findById(queryId);
    		// An unknown queryId simply leaves existingName unset instead of failing.
    		if (cbQLDto != null) {
    			model.addAttribute("existingName", cbQLDto.getName());
    		}
    	}
    	
    	// ids of the selected query and subscription
    	model.addAttribute("queryId", queryId);
        // Stays null for a new subscription, which the page can use when posting back to
        // saveSubscription.
        model.addAttribute("subscriptionId", subscriptionId);
    }
    
    @RequestMapping(value = "/proj/query/manageSubscriptions.spr", method = RequestMethod.GET)
    public String manageSubscriptions(HttpServletRequest request, Model model) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        
        model.addAttribute("result", support.getSubscriptionsForUser(user, request));

        return MANAGE_SUBSCRIPTION_JSP;
    }
    
    @RequestMapping(value = "/proj/query/deleteSubscription.spr", method = RequestMethod.GET)
    public String deleteSubscription(HttpServletRequest request,  @RequestParam Integer subscriptionId, Model model) {
    	try {
    		reportScheduler.deleteJob(subscriptionId);
    	} catch (Exception e) {
    		logger.warn("Exception during deleting report subscription:", e);
    	}
		// Delegating to manageSubscriptions rebuilds the list after the change, so the returned
		// page reflects the deletion.
		return manageSubscriptions(request, model);
    }
    
    @RequestMapping(value = "/proj/query/stopSubscription.spr", method = RequestMethod.GET)
    public String stopSubscription(HttpServletRequest request,  @RequestParam Integer subscriptionId, Model model) {
    	try {
        	reportScheduler.stopJob(subscriptionId);
    	} catch (Exception e) {
    		logger.warn("Exception during stopping report subscription:", e);
    	}

    	return manageSubscriptions(request, model);
    }
    
    @RequestMapping(value = "/proj/query/enableSubscription.spr", method = RequestMethod.GET)
    public String enableSubscription(HttpServletRequest request, @RequestParam Integer subscriptionId, Model model) {
    	try {
    		reportScheduler.enableJob(subscriptionId);
    	} catch (Exception e) {
    		logger.warn("Exception during stopping report subscription:", e);
    	}

    	return manageSubscriptions(request, model);
    }

    
    @RequestMapping(value = "/ajax/queries/saveSubscription.spr", method = RequestMethod.POST)
    public JsonView saveSubscription(HttpServletRequest request,  @RequestParam String name,  
            @RequestParam Integer queryId,
            @RequestParam(required=false) Integer subscriptionId,
            @RequestParam String recipients, 
            @RequestParam(required=false) Integer resultThreshold,
            @RequestParam String cron,
            @ModelAttribute QuerySubscriptionFrequencyCommand frequency)
    throws JsonProcessingException {

        UserDto user = ControllerUtils.getCurrentUser(request);
        
        String json = "{\"success\":true}";
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> successMap = new HashMap<String, String>();

        // Built outside the try blocks and shared by both branches, so a failure here propagates
        // instead of becoming a JSON error.
        ReportScheduleJobDataDto scheduleData = support.getReportScheduleJobData(user, recipients, resultThreshold, frequency);
        
        // No subscriptionId means create; otherwise the stored row is updated.
        if (subscriptionId == null) {  
            try {
            	ObjectQuartzScheduleDto job = support.createJob(user, name, queryId, cron);
            	job = reportScheduler.createUpdateJob(job, scheduleData);
            	// The id comes from the job returned by createUpdateJob, since the one from
            	// createJob is the input before scheduling.
            	successMap.put("subscriptionId", job.getId().toString());
                json = mapper.writeValueAsString(successMap);
            	
            } catch (Exception e) {
            	logger.warn("Exception during saving report subscription:", e);
                Map<String, String> errorMap = new HashMap<String, String>();
                errorMap.put("error", "Exception during saving report subscription:" + e.getMessage());
                json = mapper.writeValueAsString(errorMap);
            }
        } else { // Update existing schedule
        	try {
        		// Only name and cron are changed on the stored row; the posted queryId is not
        		// applied to an existing subscription.
        		ObjectQuartzScheduleDto job = objectQuartzScheduleDao.findById(subscriptionId);
        		job.setName(name);
        		job.setCron(cron);
        		job = reportScheduler.createUpdateJob(job, scheduleData);
        		// On update the echoed id is the one from the request, e.g.
        		// {"subscriptionId":"42"}.
        		successMap.put("subscriptionId", subscriptionId.toString());
                json = mapper.writeValueAsString(successMap);
        	} catch (Exception e) {
        		logger.warn("Exception during updating report subscription:", e);
                // The error text carries the exception message, e.g. {"error":"Exception during
                // updating report subscription:..."}.
                Map<String, String> errorMap = new HashMap<String, String>();
                errorMap.put("error", "Exception during updating report subscription:" + e.getMessage());
                json = mapper.writeValueAsString(errorMap);
        		
        	}
        }

        return new JsonView(json);
    }
}
