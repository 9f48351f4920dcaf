package com.oblavel.codebeamer.wicket;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.Predicate;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.injection.web.InjectorHolder;

/**
 * Base class for tests of the Wicket pages and components: each test gets a new
 * {@link CBWicketTester} on the test application context, whose session holds the current user
 * and project the test sets.
 */
public abstract class AbstractWicketTests extends AbstractPrepopulatedDataTests {

	/**
	 * Created anew for each test in onSetUp and destroyed in onTearDown, so no page or session
	 * state carries over between tests.
	 */
	protected CBWicketTester tester;

	@Override
	protected void onSetUp() throws Exception {
		// The parent sets up the application context first, because the tester is built on it.
		super.onSetUp();
		tester = CBWicketTester.create(getApplicationContext());
	}

	@Override
	protected void onTearDown() throws Exception {
		// Torn down in reverse order of set-up: the tester goes before the context it was built
		// on.
		tester.destroy();
		super.onTearDown();
	}

	/** Logs the user in: the user is the current user of the tester's session. */
	protected void setCurrentUser(UserDto user) {
		ControllerUtils.setCurrentUser(tester.getServletSession(), user, null);
	}

	/**
	 * Stores the project as current in the tester's servlet session, apart from the current user.
	 */
	protected void setCurrentProject(ProjectDto project) {
		ControllerUtils.setCurrentProject(tester.getServletSession(), project);
	}

	/** Injects the Spring beans into the fields of the object marked with @SpringBean. */
	protected void inject(Object object) {
		InjectorHolder.getInjector().inject(object);
	}

	/**
	 * @return the first component with the id in the last rendered page, or null
	 */
	protected Component findComponentWithWicketId(String wicketId) {
		return findComponentWithWicketId(tester.getLastRenderedPage(), wicketId);
	}

	/**
	 * @return the first component with the id below the container, or null
	 */
	protected Component findComponentWithWicketId(MarkupContainer container, final String wicketId) {
		// Only the descendants are visited, not the container itself. The first
		// non-CONTINUE_TRAVERSAL value ends the walk, and the result is null if no id matches.
		return (Component) container.visitChildren(new Component.IVisitor<Component>() {
			public Object component(Component component) {
				return wicketId.equals(component.getId()) ? component : CONTINUE_TRAVERSAL;
			}
		});
	}

	/**
	 * @return the path of the component relative to the container, as a FormTester takes it
	 */
	protected String getRelativePath(MarkupContainer container, Component component) {
		String containerPath = container.getPageRelativePath();
		String path = component.getPageRelativePath();
		// Appending the separator keeps "formX:name" from matching the container "form". Example:
		// "form" and "form:panel:name" give "panel:name". A component outside the container keeps
		// its full page-relative path.
		return path.startsWith(containerPath + Component.PATH_SEPARATOR) ? path.substring(containerPath.length() + 1) : path;
	}

	/**
	 * @return the first text of the last response that matches the regular expression, or null
	 */
	protected String findResponsePart(String regexp) {
		List<String> parts = findResponseParts(regexp);
		return parts.isEmpty() ? null : parts.get(0);
	}

	/**
	 * @return the texts of the last response that match the regular expression, in their order
	 */
	protected List<String> findResponseParts(String regexp) {
		List<String> parts = new ArrayList<String>();
		// Each element is the whole match, not a capture group. Matches do not overlap.
		Matcher matcher = Pattern.compile(regexp).matcher(tester.getServletResponse().getDocument());
		while (matcher.find()) {
			parts.add(matcher.group());
		}
		return parts;
	}

	/**
	 * Asserts that an error message of the last request meets the predicate.
	 */
	protected void assertHasErrorMessage(Predicate predicate) {
		// Only ERROR messages count, so an empty list or warnings alone fail the assertion.
		List<Serializable> messages = tester.getMessages(FeedbackMessage.ERROR);
		for (Serializable message : messages) {
			if (predicate.evaluate(message)) {
				return;
			}
		}
		fail("no such error message in " + messages);
	}
}
