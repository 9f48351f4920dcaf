/*
 * Tests the artifact properties controller by sending mock HTTP requests for data in the populated
 * test database and checking the returned ModelAndView and the stored artifact. A GET with a
 * doc_id must render the form view with the artifact and with owner and status option lists that
 * are not empty. A POST must update a newly created wiki page and redirect to the page's link.
 * Invalid POSTs must return the form view with one binding error. Each wiki page a test creates is
 * added to the inherited garbage collection so it can be cleaned up.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.ArtifactPropertiesController;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

public class ArtifactPropertiesControllerTests extends AbstractControllerTests {

	/**
	 * Stays null until setController is called, so every test here relies on that call happening
	 * before the test runs.
	 */
	private ArtifactPropertiesController controller;

	/**
	 * A request with only doc_id and no POST method is treated as a form display, so nothing is
	 * saved.
	 */
	public void testPopulating() throws Exception {
		UserDto user = findPopulatedUser();
		ArtifactDto artifact = findPopulatedProjectWikiPage();

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		request.addParameter("doc_id", artifact.getId().toString());
		
		ModelAndView mav = controller.handleRequest(request, response);
		assertEquals(mav.getViewName(), controller.getFormView());
		Map model = mav.getModel();
		ArtifactDto foundArtifact = (ArtifactDto)model.get("artifact");
		assertEquals(artifact, foundArtifact);
		
		List<UserDto> ownerOptions = (List<UserDto>)model.get("ownerOptions");
		assertFalse(ownerOptions.isEmpty());
		List<ArtifactStatusDto> statusOptions = (List<ArtifactStatusDto>)model.get("statusOptions");
		assertFalse(statusOptions.isEmpty());
		
		// The test expects an extra status with id -1 at the front of the controller's option
		// list, standing for "no status", ahead of the real statuses.
		ArtifactStatusDto unsetStatus = statusOptions.get(0);
		assertEquals(Integer.valueOf(-1), unsetStatus.getId());
	}
    
	public void testUpdate() throws Exception {
		UserDto user = findPopulatedUser();
				
		WikiPageDto wikiPage = TestObjectFactory.createWikiPage();
		wikiPage.setProject(findPopulatedProject());

		// The page is created fresh rather than reusing a populated one, so the updates below
		// cannot affect data that other tests share.
		wikiPageManager.create(user, wikiPage, null);
		garbage.add(wikiPage);
		
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		String newName = TestObjectFactory.getRandomString();
		String newDescription = TestObjectFactory.getRandomString();
		String newKeywords = TestObjectFactory.getRandomString();
		UserDto customer = findPopulatedCustomer();
		List<ArtifactStatusDto> statusoptions = artifactDao.findAllArtifactStatusOptions(wikiPage.getProject().getId());
		// The remainder keeps the sign of the random int, so Math.abs keeps the index in 0..2; for
		// example -7 % 3 is -1, which gives index 1. The project must therefore have at least
		// three status options.
		ArtifactStatusDto newStatus = statusoptions.get(Math.abs(TestObjectFactory.nextRandomInt() % 3));
		
		/**
		 * a non-markup format checks that the format was not altered by the
		 * controller.
		 */
		String newDescriptionFormat = "H";

		request.addParameter("doc_id", 
							wikiPage.getId().toString());
		// The name and description are padded with spaces, and the assertions below expect them
		// back trimmed.
		request.addParameter("artifact.name", 
				"   " + newName + "   ");
		request.addParameter("artifact.description", 
				"   " + newDescription + "   ");
		request.addParameter("artifact.descriptionFormat", 
				newDescriptionFormat);
		request.addParameter("artifact.owner.id", 
				customer.getId().toString());
		request.addParameter("artifact.additionalInfo.keywords", 
				newKeywords);
		request.addParameter("artifact.additionalInfo.status.id", 
				newStatus.getId().toString());
		
		// A successful POST is expected to redirect to the page's own URL link rather than show a
		// view.
		ModelAndView mav = controller.handleRequest(request, response);
		assertEquals("redirect:" + wikiPage.getUrlLink(), mav.getViewName());
		
		WikiPageDto page = wikiPageManager.findById(user, wikiPage.getId());
		assertEquals(newName, page.getName());
		assertEquals(newDescription, page.getDescription());
		assertEquals(customer, page.getOwner());
		assertEquals(newKeywords, page.getAdditionalInfo().getKeywords());
		assertEquals(newStatus, page.getAdditionalInfo().getStatus());
		
		// For a wiki page the stored format is expected to be "W" whatever was posted; for other
		// artifacts the posted "H" must be kept.
		String expectedDescriptionFormat = page.isWikiPage() ? 
								"W" : newDescriptionFormat;
		assertEquals(expectedDescriptionFormat, page.getDescriptionFormat());
	}
	
	public void testValidation() throws Exception {
		UserDto user = findPopulatedUser();
		
		/*
		 * add a wikipage to the DB to be updated.
		 */
		WikiPageDto wikiPage = TestObjectFactory.createWikiPage();
		wikiPage.setProject(findPopulatedProject());

		wikiPageManager.create(user, wikiPage, null);
		garbage.add(wikiPage);
		
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		request.addParameter("doc_id", 
				wikiPage.getId().toString());

		/*
		 * name is blank
		 */
		request.addParameter("artifact.name", 
				"  ");
		
		// The same response object serves both requests; the request is rebuilt so that no
		// parameters carry over from the first case.
		ModelAndView mav;
		mav = controller.handleRequest(request, response);
		
		assertViewNameAndBinding(mav, controller.getFormView(), controller.getCommandName(), 1);

		/*
		 * same name with a duplicate
		 */
		request = MockObjectFactory.createHttpServletRequest(user);
		request.setMethod("POST");

		request.addParameter("doc_id", 
				wikiPage.getId().toString());
		
		// The name of an existing populated wiki page is reused, so the controller must count the
		// clash as exactly one error.
		ArtifactDto duplicateName = findPopulatedProjectWikiPage();
		request.addParameter("artifact.name", 
				duplicateName.getName());
		
		mav = controller.handleRequest(request, response);
		
		assertViewNameAndBinding(mav, controller.getFormView(), controller.getCommandName(), 1);
	}

	public void setController(ArtifactPropertiesController controller) {
		this.controller = controller;
	}

}
