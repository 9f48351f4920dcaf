/*
 * Checks the approvals plugin's HTML with project-join loading swapped for a stub. The stub
 * returns two generated requests and asserts that it got the projectId parameter. The output must
 * carry the given CSS class and style and contain three tables. The first table must hold a link
 * to the project approvals page, then, for each request in list order, a link to its user and a
 * link to its project's members page.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.persistence.dto.JoinProjectRequestDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wiki.plugins.MyApprovalsPlugin;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * Tests the approval artifacts plugin
 */
public class MyApprovalsPluginTests extends AbstractWikiPluginTests {
	private MyApprovalsPlugin testPlugin;
	private List<JoinProjectRequestDto> requests;
	/**
	 * Passed as the projectId parameter and compared inside the stub, so a mismatch fails from
	 * within execute.
	 */
	private Integer expectedProjectId;
	
	/**
	 * @see com.oblavel.codebeamer.wiki.test.AbstractWikiPluginTests#onSetUp()
	 */
	protected void onSetUp() throws Exception {
		super.onSetUp();
		
		this.expectedProjectId = new Integer(42);
		this.requests = new ArrayList<JoinProjectRequestDto>();
		this.requests.add(createJoinProjectRequest());
		this.requests.add(createJoinProjectRequest());
		
		this.testPlugin = new MyApprovalsPlugin() {
			protected List<JoinProjectRequestDto> loadJoinProjectRequests(UserDto user, Integer projectId) {
				Assert.assertEquals("The expected project id", expectedProjectId, projectId);
				
				return requests;
			}
		};
	}
	
	private JoinProjectRequestDto createJoinProjectRequest() {
		JoinProjectRequestDto req = TestObjectFactory.createJoinProjectRequestDto();
		
		// Random user and project ids make each request's links distinct, so the positional link
		// checks can tell them apart.
		req.getUser().setId(TestObjectFactory.nextRandomInteger());
		req.getProject().setId(TestObjectFactory.nextRandomInteger());
		
		return req;
	}

	/**
	 * Tests the plugin results.
	 */
	public void testPluginResults() throws Exception {
		// Random suffixes make sure the contains checks match the values passed in and not fixed
		// template text.
		final String cssClass = "cssClass" + Math.random();
		final String cssStyle = "cssStyle" + Math.random();
		
		params.put("cssClass", cssClass);
		params.put("cssStyle", cssStyle);
		params.put("projectId", this.expectedProjectId);
		
		String resultHTML = this.testPlugin.execute(wikiContext, params);
		
		assertContains(resultHTML, cssClass);
		assertContains(resultHTML, cssStyle);
		
		Document dom = parseXml(resultHTML, false);
		
		XPath xpath = createXHTMLXPath("//html:table");
		
		@SuppressWarnings("unchecked")
		List<Element> tables = xpath.selectNodes(dom.getRootElement());
		
		assertEquals("3 tables, first is the pending project-join approvals, followed by the artifact approvals tables", 3, tables.size());
		
		Element projectJoinApprovalTable = tables.get(0);
		
		xpath = createXHTMLXPath(".//html:a");
		@SuppressWarnings("unchecked")
		List<Element> links = xpath.selectNodes(projectJoinApprovalTable);
		
		assertProjectApprovalsLink(links.get(0));
		
		// Link 0 is the approvals-page link, so request links start at 1 and take two each: the
		// first request uses links 1 and 2, the second uses 3 and 4.
		int i = 1;
		
		for (JoinProjectRequestDto request : this.requests) {
			assertLinkToUser(links.get(i++), request.getUser());
			
			// The members link opens the join-requests tab of that request's project.
			String lnk = "/proj/members.do?proj_id=" + request.getProject().getId() + "&orgDitchnetTabPaneId=project-members-join-requests";
			assertContains(links.get(i++).getAttribute("href").getValue(), lnk);
		}		
	}

	private void assertProjectApprovalsLink(Element element) {
		String href = element.getAttribute("href").getValue();
		assertContains(href, "userProjectApprovals.do");
	}
}
