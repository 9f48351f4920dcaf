/*
 * Tests the Jasper report export controller, which writes to the response and returns no
 * ModelAndView. performTestWithFormat looks up the template named simpleTrackerReport.jrxml in the
 * populated project and sends its id, a tracker id and a format code as the populated user. It
 * then expects a null model and a response buffer larger than 100; testPdf calls it with the code
 * 2. The two failure tests send Integer.MAX_VALUE as both ids, once without a user and once with
 * one, and expect an empty response body.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.JasperReportsExportController;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;

import java.util.List;

import org.springframework.web.servlet.ModelAndView;

/**
 * Test cases for the JasperReportsExportController.
 * 
 */
public class JasperReportsExportControllerTests extends AbstractControllerTests {

    private JasperReportsExportController controller;

    public void testPdf() throws Exception {
        performTestWithFormat(2);
    }

    protected void performTestWithFormat(int format) throws Exception {
        final UserDto user = findPopulatedUser();
        final ProjectDto project = findPopulatedProject();
        final TrackerDto tracker = findPopulatedTracker();

        // The search uses a single name list and the type argument 1; the first match is taken as
        // the report template.
        List<ArtifactDto> docs = this.artifactManager.findByProjectAndNameAndType(user, project.getId(), 
                PersistenceUtils.createSingleItemList("simpleTrackerReport.jrxml"), 1);
        assertFalse(docs.isEmpty());
        final ArtifactDto jrxml = docs.get(0);

        // _request and _response are inherited fields, so each test builds its own request but
        // writes into the response held by the base class.
        _request = MockObjectFactory.createHttpServletRequest(user);
        _request.addParameter("doc_id", jrxml.getId().toString());
        _request.addParameter("tracker_id", tracker.getId().toString());
        _request.addParameter("format", Integer.toString(format));
        ModelAndView mav = this.controller.handleRequest(_request, _response);
        // A null ModelAndView means the controller handled the response itself instead of naming a
        // view.
        assertNull(mav);
        assertTrue(_response.getBufferSize() > 100);
    }

    public void testWithoutUser() throws Exception {
        _request = MockObjectFactory.createHttpServletRequest();
        // Integer.MAX_VALUE is used as an id for both the document and the tracker, and no output
        // may be written.
        _request.addParameter("doc_id", Integer.toString(Integer.MAX_VALUE));
        _request.addParameter("tracker_id", Integer.toString(Integer.MAX_VALUE));
        ModelAndView mav = this.controller.handleRequest(_request, _response);
        assertNull(mav);
        assertEquals(0, _response.getContentAsByteArray().length);
    }

    public void testWithWrongData() throws Exception {
        _request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        _request.addParameter("doc_id", Integer.toString(Integer.MAX_VALUE));
        _request.addParameter("tracker_id", Integer.toString(Integer.MAX_VALUE));
        ModelAndView mav = this.controller.handleRequest(_request, _response);
        assertNull(mav);
        assertEquals(0, _response.getContentAsByteArray().length);
    }


    public void setController(JasperReportsExportController controller) {
        this.controller = controller;
    }
}
