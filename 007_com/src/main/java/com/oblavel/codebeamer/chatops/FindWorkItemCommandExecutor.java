/*
 * Runs a free-text search for work items from a chat command and builds a localized summary plus
 * the list of found items. executeCommand chains three steps. parseParameters pulls the PATTERN
 * group out of the command text. collectCommandData runs an advanced search through SearchManager
 * and post-processes the tracker-item hits. createResultMessage renders the result. Hits that are
 * unresolved references are resolved in bulk through the user's EntityCache and replaced in place
 * by their DTOs, and items on branches are dropped. The message key depends on whether hits remain
 * and whether a project is found for the project id.
 */
package com.oblavel.codebeamer.chatops;

import static com.oblavel.codebeamer.chatops.ChatOpsMessageCreatorRegularExpressions.findWorkItemCommandPattern;

import com.oblavel.codebeamer.controller.SearchController;
import com.oblavel.codebeamer.controller.form.SearchForm;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.search.SearchResults;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;

public abstract class FindWorkItemCommandExecutor implements ChatOpsCommandExecutor<FindWorkItemMessageData, FindWorkItemCommandParams> {

	@Autowired
	private MessageSource messageSource;


	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private SearchManager searchManager;
	
	@Override
	public Pattern getRegex() {
		return findWorkItemCommandPattern;
	}

	@Override
	public ResponseEntity executeCommand(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		FindWorkItemCommandParams parsedParams = parseParameters(request, user, command);
		FindWorkItemMessageData messageData = collectCommandData(request, user, parsedParams);
		return createResultMessage(request, user, messageData);

	}

	@Override
	public FindWorkItemCommandParams parseParameters(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		FindWorkItemCommandParams commandParams = new FindWorkItemCommandParams();
		Matcher matcher = findWorkItemCommandPattern.matcher(command.getText());
		// The command text must match the pattern: the result of find() is ignored, and group()
		// throws IllegalStateException when there is no match.
		matcher.find();
		// An absent or blank group is handled downstream by the isBlank check, which returns the
		// missing-expression text.
		String pattern = matcher.group("PATTERN");
		// inProject is left null here, so collectCommandData falls back to project id 0.
		commandParams.setSearchExpression(pattern);
		return commandParams;
	}

	@Override
	public FindWorkItemMessageData collectCommandData(HttpServletRequest request, UserDto user, FindWorkItemCommandParams commandParams) {
		FindWorkItemMessageData messageData = new FindWorkItemMessageData();
		messageData.setSearchExpresssion(commandParams.getSearchExpression());
		if (StringUtils.isBlank(commandParams.getSearchExpression())) {
			messageData.setText(messageSource.getMessage("slack.findworkitem.missingExpression", null, user.getLocale()));
		} else {
			// This localized type name fills the second placeholder of both the result and
			// no-result texts.
			String translatedTypeName = messageSource.getMessage("Work Items", null, user.getLocale());
			// Defaults to 0, so inProject is never null below and the search is always scoped by
			// an id string, for example "0".
			Integer inProject = Integer.valueOf(0);
			if (commandParams.getInProject() != null) {
				inProject = commandParams.getInProject();
			}
			SearchForm sf = new SearchForm();
			sf.setFilter(commandParams.getSearchExpression());
			sf.setAdvanced(true);
			if (inProject != null) {
				sf.setProjIds(inProject.toString());
			}
			// The same value 4 is repeated in the SearchController.Result used below to read the
			// hits back.
			sf.setSearchOn(4);

			// A BindException serves as the Errors sink that SearchManager.search takes; its
			// contents are not inspected here.
			Errors errors = new BindException("", "expr");

			SearchResults result = searchManager.search(user, request.getLocale(), sf, errors);
			
			// Only tracker-item hits are taken. The list may be null, and both the processing
			// block and the message choice treat null as no results.
			List<? extends IdentifiableDto> resultList = result.getTypeHits(new SearchController.Result(null, 4, EntityCache.TRACKER_ITEM_TYPE, TrackerItemDto.class));
			if (resultList != null && resultList.size() > 0)
	        {
	           List<ReferenceDto<?>> refs = new ArrayList<ReferenceDto<?>>(resultList.size());
	           
	           // First pass: a reference that already carries a DTO is replaced in place by that
	           // DTO, and the others are gathered for one bulk resolve. The raw ListIterator lets
	           // set() store a DTO in the wildcard-typed list.
	           ListIterator it = resultList.listIterator();
	           while (it.hasNext()) {
	        	   Object item = it.next();
	        	   if (item instanceof ReferenceDto) {
	        		   ReferenceDto<?> ref = (ReferenceDto<?>) item;
	        		   if (ref.getDto() == null) {
	        			   refs.add(ref);   
	        		   } else {
	        			   it.set(ref.getDto());
	        		   }
	        	   }
	           }
	           
	           if (refs.size() > 0) {
	            // resolve all references
	            EntityCache.getInstance(user).resolve(refs, false);

	            // Second pass: only entries that are still references, meaning those without a DTO
	            // in the first pass, are touched. Branch filtering therefore applies only to them.
	            // Example: hits [A with DTO, B reference, C reference on a branch] become [A, B].
	            ListIterator it1 = resultList.listIterator();
	            while (it1.hasNext()) {
	            	Object item = it1.next();
	            	if (item instanceof ReferenceDto) {
	            		ReferenceDto<?> ref = (ReferenceDto<?>) item;
		                Object dto = ref.getDto();
		                if (dto instanceof TrackerItemDto) {
		                	 TrackerItemDto trackerItemDto = (TrackerItemDto)dto;
		                	 if (trackerItemDto.getBranch() != null) {
		                		 it1.remove();
		                		 // items on branches are left out of the results
		                		 continue;
		                	 }
		                }
		                // Any resolved DTO that is not a tracker item on a branch replaces its
		                // reference, whatever its type.
		                it1.set(dto);
		            
	            	}
	            }
	         }
	      }
	         
			
			// Runs even when the search list is null; a null list is treated as no results.
			ProjectDto project = projectManager.findById(user, inProject);
			// The project lookup with the default id decides the key. Expression and type name
			// fill the first two placeholders, and a found project's name is appended as the third
			// with the inProject key.
			if (resultList == null || resultList.isEmpty()) {
				
				String messageSourceCode = "slack.findworkitem.typed.noresult";
				List<String> messageSourceCodeParams = new ArrayList<>(Arrays.asList(commandParams.getSearchExpression(), translatedTypeName));
				if (project != null) {
					messageSourceCode = "slack.findworkitem.typed.inProject.noresult";
					messageSourceCodeParams.add(project.getName());
				}
				messageData.setText(messageSource.getMessage(messageSourceCode, messageSourceCodeParams.toArray(), user.getLocale()));
				return messageData; 
			} else {
				// The stored list is the processed one, holding DTOs in place of references and
				// without branch items.
				messageData.setSearchResultList(resultList);

				String messageSourceCode = "slack.findworkitem.results";
				List<String> messageSourceCodeParams = new ArrayList<>(Arrays.asList(commandParams.getSearchExpression(), translatedTypeName));
				if (project != null) {
					messageSourceCode = "slack.findworkitem.inProject.results";
					messageSourceCodeParams.add(project.getName());
				} 
				// The count is taken after branch items were removed. Example: expression "foo", a
				// found project and 3 hits give arguments [foo, type name, project name, 3].
				messageSourceCodeParams.add(Integer.valueOf(resultList.size()).toString());
				String text = messageSource.getMessage(messageSourceCode, messageSourceCodeParams.toArray(), user.getLocale());
				messageData.setText(text);
			}
		}
		return messageData;
	}

	public FindWorkItemCommandExecutor() {
		super();
	}
	
	
	
}
