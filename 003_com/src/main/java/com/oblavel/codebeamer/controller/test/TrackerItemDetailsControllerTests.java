/*
 * Checks how displayTrackerItem picks the "backURL" model value for a populated tracker item and
 * user. Without a "referrerUrl" parameter or a "taskNavigationList" session attribute, the
 * tracker's own URL link is used. A "referrerUrl" parameter wins, even when a navigation list is
 * present. Without a referrer, the navigation list's original URL is used: a report URL carrying
 * "doc_id" and a tracker URL already carrying "tracker_id" come back unchanged, while a random
 * string comes back with "?tracker_id=" and the tracker id appended.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.TrackerItemDetailsController;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

public class TrackerItemDetailsControllerTests extends AbstractControllerTests {

    /**
     * Assigned through setController; every test calls displayTrackerItem on it.
     */
    private TrackerItemDetailsController controller;

    public void testBackUrlWithoutReferrerUrlWithoutNavigationList() {
        UserDto user = findPopulatedUser();
        TrackerItemDto trackerItem = findPopulatedTrackerItem();

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);

        ModelAndView modelAndView = controller.displayTrackerItem(request, trackerItem.getId());
        Map<String, Object> model = modelAndView.getModel();

        assertEquals(trackerItem.getTracker().getUrlLink(), model.get("backURL"));
    }

    public void testBackUrlWithReferrerUrlWithoutNavigationList() {
        UserDto user = findPopulatedUser();
        TrackerItemDto trackerItem = findPopulatedTrackerItem();

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);

        String url = TestObjectFactory.getRandomString();
        // A random string as referrer shows it is copied into "backURL" as given.
        request.addParameter("referrerUrl", url);

        ModelAndView modelAndView = controller.displayTrackerItem(request, trackerItem.getId());
        Map<String, Object> model = modelAndView.getModel();

        assertEquals(url, model.get("backURL"));
    }

    public void testBackUrlWithReferrerUrlWithNavigationList() {
        UserDto user = findPopulatedUser();
        TrackerItemDto trackerItem = findPopulatedTrackerItem();

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);

        // Set navigation list
        NavigationList taskNavigationList = new NavigationList();
        taskNavigationList.setOriginalURL(TestObjectFactory.getRandomString());
        // The navigation list is stored in the request's session under "taskNavigationList", where
        // the controller can find it.
        request.getSession().setAttribute("taskNavigationList", taskNavigationList);

        String url = TestObjectFactory.getRandomString();
        request.addParameter("referrerUrl", url);

        ModelAndView modelAndView = controller.displayTrackerItem(request, trackerItem.getId());
        Map<String, Object> model = modelAndView.getModel();

        // The referrer parameter takes precedence over the navigation list's original URL.
        assertEquals(url, model.get("backURL"));
    }

    public void testBackUrlWithoutReferrerUrlWithNavigationList() {
        UserDto user = findPopulatedUser();
        TrackerItemDto trackerItem = findPopulatedTrackerItem();

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);

        // Set navigation list
        NavigationList taskNavigationList = new NavigationList();
        // A report URL of the form "/proj/report/execute.do?doc_id=N" is expected back unchanged.
        String backUrl = "/proj/report/execute.do?doc_id=" + TestObjectFactory.nextRandomInt();
        taskNavigationList.setOriginalURL(backUrl);
        request.getSession().setAttribute("taskNavigationList", taskNavigationList);

        ModelAndView modelAndView = controller.displayTrackerItem(request, trackerItem.getId());
        Map<String, Object> model = modelAndView.getModel();

        assertEquals(backUrl, model.get("backURL"));

        // Set bad fake navigation url
        backUrl = TestObjectFactory.getRandomString();
        taskNavigationList.setOriginalURL(backUrl);
        // The same list object, already changed, is stored again in the same session before the
        // next call.
        request.getSession().setAttribute("taskNavigationList", taskNavigationList);

        modelAndView = controller.displayTrackerItem(request, trackerItem.getId());
        model = modelAndView.getModel();

        assertEquals(backUrl + "?tracker_id=" + trackerItem.getTracker().getId(), model.get("backURL"));

        // Set tracker navigation url
        backUrl = "/tracker/abcdef?tracker_id=" + TestObjectFactory.nextRandomInt();
        taskNavigationList.setOriginalURL(backUrl);
        request.getSession().setAttribute("taskNavigationList", taskNavigationList);

        modelAndView = controller.displayTrackerItem(request, trackerItem.getId());
        model = modelAndView.getModel();

        assertEquals(backUrl, model.get("backURL"));
    }

    public void setController(TrackerItemDetailsController controller) {
        this.controller = controller;
    }
}
