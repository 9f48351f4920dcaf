/*
 * Tests UserPhotoServlet on top of the persistence test setup. testService runs the servlet
 * anonymously and then as the user named bond. Each run sends one URI with no id and one with a
 * random numeric id, and checks only that a response body exists. testUserId checks the URI
 * parsing directly: an id, an id followed by /large, no id, and null.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import javax.servlet.ServletException;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Test cases for {@link UserPhotoServlet}.
 */
public class UserPhotoServletTests extends AbstractPersistenceTests {

    private UserPhotoServlet servlet;
    
    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();
        // Each test gets a fresh servlet through createUserPhotoServlet.
        servlet = createUserPhotoServlet();
    }

    public void testService() throws Exception {
        UserDto bond = userDao.findByName("bond");
        execService(null);
        execService(bond);
    }
    
    protected void execService(UserDto user) throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();
                
        // There are no digits after the last slash, so the servlet works with id 0.
        request.setRequestURI("/cb/user/photo/");
        servlet.service(request, response);
        assertNotNull(response.getContentAsString());
        
        request = MockObjectFactory.createHttpServletRequest(user);
        response = MockObjectFactory.createHttpServletResponse();
        
        int userId = Math.abs(TestObjectFactory.nextRandomInt());
        request.setRequestURI("/cb/user/photo/" + userId);
        servlet.service(request, response);
        assertNotNull(response.getContentAsString());
    }
    
    public void testUserId() throws Exception {
        int userId = Math.abs(TestObjectFactory.nextRandomInt());
        assertEquals(userId, servlet.getUserId("/cb/user/photo/" + userId).intValue());
        
        userId = Math.abs(TestObjectFactory.nextRandomInt());
        assertEquals(userId, servlet.getUserId("/cb/user/photo/" + userId + "/large").intValue());
        
        // A trailing slash with no digits and a null URI both parse to 0.
        assertEquals(0, servlet.getUserId("/cb/user/photo/").intValue());
        assertEquals(0, servlet.getUserId(null).intValue());
    }
    
    protected UserPhotoServlet createUserPhotoServlet() {
        servlet = new UserPhotoServlet();
        try {
            // The servlet is initialised with a mock config before use, and a ServletException is
            // turned into a test failure through fail.
            servlet.init(MockObjectFactory.createServletConfig());
        } catch (ServletException ex) {
            fail(ex.getMessage());
        }
        return servlet;
    }
    
}
