package com.oblavel.codebeamer.controller.support.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;

/**
 * The application's message bundle, read through the project's message source as the application
 * configures it (basename classpath:ApplicationResources, UTF-8).
 */
class ApplicationResourcesTest {

	private static MessageSource messages;

	@BeforeAll
	static void load() {
		messages = new MessageSource();
		messages.setBasename("classpath:ApplicationResources");
		messages.setDefaultEncoding("UTF-8");
		// Without this, a missing English message could fall back to the machine's default locale
		// and make results depend on the host.
		messages.setFallbackToSystemLocale(false);
	}

	private static String text(String code, Object... args) {
		return messages.getMessage(code, args, Locale.ENGLISH);
	}

	@Test
	void keysTheCodeUsesResolveWithTheirArgumentsInOrder() {
		assertEquals("The association \"depends on\" between BUG-1 and BUG-2 already exists.",
				text("association.already.exists", "depends on", "BUG-1", "BUG-2"));
		assertEquals("Ann's Personal Wiki", text("user.wikipage.name", "Ann"));
		assertEquals("Results for \"login\" in Bugs of project Demo: 3", text("slack.findworkitem.inProject.results", "login", "Bugs", "Demo", "3"));
		// The cast passes one null argument instead of a null argument array.
		assertEquals("Login failed: the account is locked.", text("login.error.account.locked", (Object) null));
		assertTrue(SimpleMessageResolver.isValidTextLocale(Locale.ENGLISH, messages));
		// The text must compile as a regular expression. An invalid pattern throws and fails the
		// test.
		Pattern.compile(text("email.reply.hint.plaintext.regexp"));
	}

	@Test
	void computedFamilyMembersResolve() {
		assertEquals("Developer", text("role.Developer.label"));
		assertEquals("User Stories", text("tracker.type.User Story.plural"));
		assertEquals("Last 7 Days", text("date.range.Last 7 Days.label"));
		assertEquals("after last escalation", text("tracker.escalation.anchor.after last escalation"));
	}

	@Test
	void nonAsciiTextRoundTrips() {
		assertEquals("Loading revisions\u2026", text("scm.diffviewer.loading.revisions"));
	}
}
