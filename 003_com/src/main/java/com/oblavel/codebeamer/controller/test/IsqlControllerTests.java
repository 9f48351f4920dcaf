/*
 * Sends SQL text through the command parameter of POST requests to the ISQL controller and
 * inspects the model it returns. A query fills resultSet with a list of row maps, each holding
 * parallel lists under columnName, columnCss and value. An update fills updatedRows and leaves
 * resultSet out. An empty command yields no resultSet, and text that is not valid SQL yields one
 * binding error on the success view. Because sample data is switched off, each test stores its own
 * project and creator and registers both in garbage.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.IsqlController;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Test cases for the IsqlController.
 * 
 */
public class IsqlControllerTests extends AbstractControllerTests {
    
    private IsqlController controller;

    /**
     * The tests run without populated test data.
     * The select statement should still work even if the schema has no rows!
     */
    @Override
    protected boolean isPopulateData() {
        return false;
    }
    
    /**
     * Test that an empty SQL query string is not executed.
     * 
     * @throws Exception
     */
    public void testEmptySql() throws Exception {
        // The request carries no user and no command, yet the controller must still return the
        // success view, without running anything.
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        request.setMethod("POST");
        final ModelAndView mav = controller.handleRequest(request, response);
        assertEquals(controller.getSuccessView(), mav.getViewName());
        final Map model = mav.getModel();
        assertNull(model.get("resultSet"));
    }

    /**
     * Test that a correct SQL query string is executed and the ISQL display result instance is
     * filled with the result of the query.
     * 
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public void testCorrectSql() throws Exception {
        ProjectDto project = TestObjectFactory.createProject();
        // The creator is saved before the project that refers to it, and both go into garbage.
        userDao.create(project.getCreatedBy());
        garbage.add(project.getCreatedBy());
        projectDao.create(project);
        garbage.add(project);
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        request.setMethod("POST");
        // Exactly two columns are selected, which is why every list in each row map below must
        // hold two entries.
        request.addParameter("command", "SELECT proj_id,name FROM existing");
        ModelAndView mav = controller.handleRequest(request, response);
        assertEquals(controller.getSuccessView(), mav.getViewName());
        Map model = mav.getModel();
        List<Map> resultSet = (List<Map>)model.get("resultSet");
        assertFalse(resultSet.isEmpty());
        for (Map<String, List<String>> row : resultSet) {
            List<String> columnNames = row.get("columnName");
            assertEquals(2, columnNames.size());
            List<String> columnCss = row.get("columnCss");
            assertEquals(2, columnCss.size());
            List<String> value = row.get("value");
            assertEquals(2, value.size());
        }
        List<ProjectDto> projects = this.projectDao.findAll();
        // The result must contain one row per project, compared against the DAO's full list.
        assertEquals(projects.size(), resultSet.size());

        request.removeAllParameters();
        // With all parameters removed and the method set to GET, the controller must return the
        // same view and a model with the same number of entries as after the POST; only sizes are
        // compared, not contents.
        request.setMethod("GET");
        ModelAndView mav2 = controller.handleRequest(request, response);
        assertEquals(controller.getSuccessView(), mav2.getViewName());
        Map model2 = mav2.getModel();
        assertEquals(model.size(), model2.size());
    }

    /**
     * Test that an SQL update statement is executed and the ISQL display result instance is not
     * filled with results but with the number of updated rows.
     * 
     * @throws Exception
     */
    public void testUpdateSql() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        ProjectDto project = TestObjectFactory.createProject();
        userDao.create(project.getCreatedBy());
        garbage.add(project.getCreatedBy());
        projectDao.create(project);
        garbage.add(project);
        // A random name lets the read back below prove that the update really changed this row.
        String projectName = "prj-" + TestObjectFactory.getRandomString();
        request.setMethod("POST");
        // The WHERE clause on the new project's id limits the statement to that project, which is
        // why updatedRows must be exactly 1.
        request.addParameter("command", "UPDATE existing SET name='" + projectName + "' WHERE proj_id=" + project.getId());
        ModelAndView mav = controller.handleRequest(request, response);
        assertViewNameAndBinding(mav, controller.getSuccessView(), controller.getCommandName(), 0);
        Map model = mav.getModel();
        assertNull(model.get("resultSet"));
        // The count is read as a Number and compared through intValue, so any numeric type the
        // controller stores will pass.
        Number updateRows = (Number)model.get("updatedRows");
        assertEquals(1, updateRows.intValue());
        ProjectDto project2 = this.projectDao.findById(project.getId());
        assertEquals(projectName, project2.getName());
    }

    /**
     * Test that UTF-8 macro values stored in the project preferences are returned unchanged
     * by an SQL select statement.
     *
     * @throws Exception
     */
    @SuppressWarnings({ "unchecked" })
    public void testUTF8AndLongBinaryVar() throws Exception {
        ProjectDto project = TestObjectFactory.createProject();
        userDao.create(project.getCreatedBy());
        garbage.add(project.getCreatedBy());
        projectDao.create(project);
        garbage.add(project);

        ProjectPreferencesDto preferences = TestObjectFactory.createProjectPreferences();
        preferences.setProject(project);
        // The Chinese text is first stored and read back through the DAO, so a mismatch there is
        // caught before the controller is involved.
        preferences.setMacros(TestObjectFactory.createChineseCharacters());
        projectPreferencesDao.create(preferences);
        ProjectPreferencesDto preferences2 = projectPreferencesDao.findByProjectId(project.getId());
        assertEquals(preferences.getMacros(), preferences2.getMacros());

        // The query picks the preferences row named C-MACRO for this project; the loop below
        // expects its value to equal the stored macros text unchanged.
        String cmd = "SELECT value FROM preferences WHERE proj_id=" + project.getId() + " AND name='C-MACRO'";
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        request.setMethod("POST");
        request.addParameter("command", cmd);
        ModelAndView mav = controller.handleRequest(request, response);
        final Map model = mav.getModel();
        final List<Map> resultSet = (List<Map>)model.get("resultSet");
        for (Map<String, List<String>> row : resultSet) {
            List<String> columnNames = row.get("columnName");
            List<String> value = row.get("value");
            // The column name is lowercased before comparing, so the check holds whatever case the
            // database reports it in.
            assertEquals("value", columnNames.get(0).toLowerCase());
            assertEquals(preferences.getMacros(), value.get(0));
        }
    }

    /**
     * Test that an SQL query statement with wrong syntax is reported as an error.
     * 
     * @throws Exception
     */
    public void testWrongSql() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        request.setMethod("POST");
        // "Hello" is not valid SQL; the error must show up as one binding error while the view
        // stays the success view.
        request.addParameter("command", "Hello");
        ModelAndView mav = controller.handleRequest(request, response);
        assertViewNameAndBinding(mav, controller.getSuccessView(), controller.getCommandName(), 1);
        Map model = mav.getModel();
        assertNull(model.get("resultSet"));
    }

    public void setIsqlController(IsqlController controller) {
        this.controller = controller;
    }
}
