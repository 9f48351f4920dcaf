package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Menu builder for the wiki page navigation bar above title ("Edit", "Properties")
 *
 */
public class WikiNavigationBarActionMenuBuilder extends AbstractActionMenuBuilder<ArtifactRevision<WikiPageDto>> {

	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, final UserDto user, final ArtifactRevision wikiPageRevision) throws Exception {

		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		if (wikiPageRevision != null) {
			String contextPath = request.getContextPath();
			// The navigation bar page can differ from the page being viewed; edit and properties
			// act on the navigation bar page.
			WikiPageDto navBarPage = (WikiPageDto) wikiPageRevision.getDto();  //wikipage where the navigationbar data was picked from
			WikiPageDto wikiPage = (WikiPageDto) request.getAttribute("wikiPage"); //the current wikipage
	
			//the current page is passed along, so that the edit/properties pages can forward back to it
			String forwardParam = "";
			if(wikiPage != null) {
				forwardParam = "forward_doc_id=" + wikiPage.getId();
			}
	
			//only the current (non-baseline) revision can be edited
			if (wikiPageRevision.getBaseline() == null && navBarPage.isWritable()) {
				
				// The "#" link does nothing itself; the click handler opens the editor and returns
				// false so the browser does not navigate.
				ActionItem edit = new ActionItem("action.edit.label", "#");
				// For page id 7 and current page 12 this gives "wikiEditor.editWikiPage(7,
				// 'forward_doc_id=12'); return false;".
				String onClick = String.format("wikiEditor.editWikiPage(%d, '%s'); return false;", navBarPage.getId(), forwardParam);
				edit.setOnClick(onClick);
	
				actions.put("edit", edit);
			}
	    	
	        String pageInfoLink = contextPath + "/proj/wiki/displayWikiPageProperties.spr?doc_id=" + navBarPage.getId();
	        if(wikiPageRevision.getBaseline() != null) {
				// A baseline shows the properties as of its root revision id.
				pageInfoLink += "&revision=" + wikiPageRevision.getBaseline().getRoot().getId();
			}
	        
			pageInfoLink += "&" + forwardParam;
			
	        actions.put("properties", new ActionItem("document.properties.label", pageInfoLink));
		}
        
		return actions;
	}
}
