/*
 * Exercises the event multicaster by registering counting or recording listeners and firing pre-
 * and post-events for create, update, delete and open. Counter listeners tally each callback and
 * can veto pre-events by throwing VetoException, so tests check both which listener receives an
 * event (chosen from the source object's type) and whether a pre-fire call returns null or a veto
 * result. An event-saving listener records each event so tests can inspect its user, remote
 * address and sources. It also lets tests check that silent blocks suppress delivery, even when
 * nested, and only on the calling thread. Listeners are added to the injected multicaster and,
 * apart from the vetoing one, left registered.
 */
package com.oblavel.codebeamer.event.test;

import com.oblavel.codebeamer.event.ArtifactCommentListener;
import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.AssociationListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.ForumListener;
import com.oblavel.codebeamer.event.ForumPostListener;
import com.oblavel.codebeamer.event.ProjectListener;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.event.TrackerItemAttachmentListener;
import com.oblavel.codebeamer.event.TrackerItemCommentListener;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.TrackerListener;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyUserDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import org.apache.log4j.Logger;

/**
 * Both collaborators arrive through the setters at the bottom of the class, and every test
 * dereferences them, so they must be set before a test method runs.
 */
public class EventMulticasterTests extends AbstractCodeBeamerTests {
	private static final Logger logger = Logger.getLogger(EventMulticasterTests.class);	

	private EventMulticaster eventMulticaster;
	private ArtifactManager artifactManager;

	
	/**
	 * Shared counting for the create, update and delete callbacks. Each callback increments its
	 * counter before the veto check, so a vetoing listener still counts the call it rejects, and
	 * with vetoer true every one of these callbacks throws.
	 */
	abstract public class AbstractCounterListener  {

		/**
		 * Protected so subclasses such as the artifact counter apply the same veto rule to their
		 * own callbacks.
		 */
		protected boolean vetoer;

		
		private int createdCount;
		private int updatedCount;
		private int deletedCount;

		public AbstractCounterListener(boolean vetoer) {
			this.vetoer = vetoer;
		}

		public void identifiableCreated(BaseEvent event) throws VetoException {
			createdCount ++;

			if (vetoer) {
				throw new VetoException("I veto this");
			}
		}
		
		public void identifiableUpdated(BaseEvent event) throws VetoException {
			updatedCount ++;

			if (vetoer) {
				throw new VetoException("I veto this");
			}
		}
		
		public void identifiableDeleted(BaseEvent event) throws VetoException {
			deletedCount ++;

			if (vetoer) {
				throw new VetoException("I veto this");
			}
		}

		public int getCreatedCount() {
			return this.createdCount;
		}
		
		public int getUpdatedCount() {
			return this.updatedCount;
		}
		
		public int getDeletedCount() {
			return this.deletedCount;
		}
	}
	
	/**
	 * Besides the inherited three, only opened events are counted; approval and content-update
	 * callbacks are accepted and ignored, so no count of them is observable here.
	 */
	public class CounterArtifactListener extends AbstractCounterListener implements ArtifactListener {

		private int openedCount;
		
		public CounterArtifactListener(boolean vetoer) {
			super(vetoer);
		}

		/**
		 * Counted before the veto check, like the inherited callbacks, so a vetoed open still
		 * shows up in getOpenedCount.
		 */
		public void artifactOpened(BaseEvent event) throws VetoException {
			openedCount ++;

			if (vetoer) {
				throw new VetoException("I veto this");
			}
		}
		
		public void artifactApproved(BaseEvent event) throws VetoException {
		}
		
		public void artifactContentUpdated(BaseEvent event) {
		}	

		public int getOpenedCount() {
			return this.openedCount;
		}
	}
	
	/**
	 * The join callbacks are no-ops, so only create, update and delete reach the counters.
	 */
	public class CounterProjectListener extends AbstractCounterListener implements ProjectListener {

		public CounterProjectListener(boolean vetoer) {
			super(vetoer);
		}

		public void userJoinRequested(BaseEvent event) {
		}

		public void userJoinAccepted(BaseEvent event) {			
		}

		public void userJoinRejected(BaseEvent event) {			      
		}
		
	}
	
	/**
	 * Adds nothing beyond the inherited counters; it gives user sources a listener of the matching
	 * interface.
	 */
	public class CounterUserListener extends AbstractCounterListener implements UserListener {

		public CounterUserListener(boolean vetoer) {
			super(vetoer);
		}
	}
	
	/**
	 * Event saving listener. Saves all received events and remembers the last one.
	 */
	public class EventSaverProjectListener implements ProjectListener {		
		
		/**
		 * Keeps every event in arrival order, while lastEvent holds only the newest; lastEvent is
		 * null before the first event and after clearEvents.
		 */
		private List<BaseEvent> lastEvents = new ArrayList<BaseEvent>();
		private BaseEvent lastEvent;
		
		/**
		 * All six callbacks funnel here, so project join events are recorded just like create,
		 * update and delete.
		 */
		private void handleEvent(BaseEvent event) {
			lastEvent = event;
			lastEvents.add(lastEvent);
		}

		public void identifiableCreated(BaseEvent event) {
			handleEvent(event);			
		}

		public void identifiableUpdated(BaseEvent event) {
			handleEvent(event);			
		}

		public void identifiableDeleted(BaseEvent event) {
			handleEvent(event);			
		}

		public void userJoinRequested(BaseEvent event) {
			handleEvent(event);			
		}

		public void userJoinAccepted(BaseEvent event) {
			handleEvent(event);		
		}

		public void userJoinRejected(BaseEvent event) {
			handleEvent(event);		
		}

		public BaseEvent getLastEvent() {
			return this.lastEvent;
		}
		
		/**
		 * Clears the list and the newest event together, so a later null check on lastEvent means
		 * nothing has arrived since.
		 */
		public void clearEvents() {
			lastEvents.clear();
			lastEvent = null;
		}
	}	

	/**
	 * Instance fields, so each test object gets its own user and projects from the factory;
	 * secondarySource is passed only as the second argument of update events.
	 */
	final UserDto user = TestObjectFactory.createUser();
	final String remoteAddress = "remoteAddress";
	final ProjectDto source = TestObjectFactory.createProject();
	final ProjectDto secondarySource = TestObjectFactory.createProject();
	
	/**
	 * Each pre- and post-fire call reaches the same counter method, so a counter rises by one per
	 * call: created goes to 1 after the pre-create and to 2 after the post-create, while the other
	 * counters stay where they were.
	 */
	public void testNonvetoer() {

		CounterArtifactListener nonvetoerCounter = new CounterArtifactListener(false);
		eventMulticaster.addListener(nonvetoerCounter);
		
		// A null return from a pre-fire call means no listener vetoed.
		assertNull(eventMulticaster.firePreIdentifiableCreated(null, null, new ArtifactDto()));
		assertEquals(1, nonvetoerCounter.getCreatedCount());
		assertEquals(0, nonvetoerCounter.getUpdatedCount());
		assertEquals(0, nonvetoerCounter.getDeletedCount());
		assertEquals(0, nonvetoerCounter.getOpenedCount());
		
		
		eventMulticaster.firePostIdentifiableCreated(null, null, new ArtifactDto());
		assertEquals(2, nonvetoerCounter.getCreatedCount());
		assertEquals(0, nonvetoerCounter.getUpdatedCount());
		assertEquals(0, nonvetoerCounter.getDeletedCount());
		assertEquals(0, nonvetoerCounter.getOpenedCount());
		

		// Update calls take a source and a secondary source, but the counter sees only the single
		// update callback, so updated moves from 0 to 1.
		assertNull(eventMulticaster.firePreIdentifiableUpdated(null, null, new ArtifactDto(), new ArtifactDto()));
		assertEquals(2, nonvetoerCounter.getCreatedCount());
		assertEquals(1, nonvetoerCounter.getUpdatedCount());
		assertEquals(0, nonvetoerCounter.getDeletedCount());
		assertEquals(0, nonvetoerCounter.getOpenedCount());

		
		eventMulticaster.firePostIdentifiableUpdated(null, null, new ArtifactDto(), new ArtifactDto());
		assertEquals(2, nonvetoerCounter.getCreatedCount());
		assertEquals(2, nonvetoerCounter.getUpdatedCount());
		assertEquals(0, nonvetoerCounter.getDeletedCount());
		assertEquals(0, nonvetoerCounter.getOpenedCount());
		

		assertNull(eventMulticaster.firePreIdentifiableDeleted(null, null, new ArtifactDto()));
		assertEquals(2, nonvetoerCounter.getCreatedCount());
		assertEquals(2, nonvetoerCounter.getUpdatedCount());
		assertEquals(1, nonvetoerCounter.getDeletedCount());
		assertEquals(0, nonvetoerCounter.getOpenedCount());
		
		eventMulticaster.firePostIdentifiableDeleted(null, null, new ArtifactDto());
		assertEquals(2, nonvetoerCounter.getCreatedCount());
		assertEquals(2, nonvetoerCounter.getUpdatedCount());
		assertEquals(2, nonvetoerCounter.getDeletedCount());
		assertEquals(0, nonvetoerCounter.getOpenedCount());
		
		
		// Fired through the artifact manager, yet it reaches the listener registered on the
		// multicaster, and only the opened counter moves.
		assertNull(this.artifactManager.firePreArtifactOpened(null, null, new ArtifactDto()));
		assertEquals(2, nonvetoerCounter.getCreatedCount());
		assertEquals(2, nonvetoerCounter.getUpdatedCount());
		assertEquals(2, nonvetoerCounter.getDeletedCount());
		assertEquals(1, nonvetoerCounter.getOpenedCount());
		
		// A second pre-open call takes the opened count from 1 to 2.
		this.artifactManager.firePreArtifactOpened(null, null, new ArtifactDto());
		assertEquals(2, nonvetoerCounter.getCreatedCount());
		assertEquals(2, nonvetoerCounter.getUpdatedCount());
		assertEquals(2, nonvetoerCounter.getDeletedCount());
		assertEquals(2, nonvetoerCounter.getOpenedCount());
	}
	
	/**
	 * With vetoer true, each of the four pre-fire calls below gets a non-null result.
	 */
	public void testVetoer() {
		CounterArtifactListener vetoerCounter = new CounterArtifactListener(true);
		eventMulticaster.addListener(vetoerCounter);
		
		assertNotNull(eventMulticaster.firePreIdentifiableCreated(null, null, new ArtifactDto()));
		assertNotNull(eventMulticaster.firePreIdentifiableUpdated(null, null, new ArtifactDto(), new ArtifactDto()));
		assertNotNull(eventMulticaster.firePreIdentifiableDeleted(null, null, new ArtifactDto()));
		assertNotNull(this.artifactManager.firePreArtifactOpened(null, null, new ArtifactDto()));
		
		// Removes the vetoer so it does not stay registered on the multicaster and veto pre-events
		// fired later.
		eventMulticaster.removeListener(vetoerCounter);
	}
	
	/**
	 * Test that event properties are set correctly.
	 */
	public void testEventProperties() {
		// Uses project sources, so the project-typed saver is the listener that receives these
		// events.
		EventSaverProjectListener eventSaver = new EventSaverProjectListener();
		eventMulticaster.addListener(eventSaver);

		eventMulticaster.firePreIdentifiableCreated(user, remoteAddress, source);
		assertEquals(user, eventSaver.getLastEvent().getUser());
		assertEquals(remoteAddress, eventSaver.getLastEvent().getRemoteAddress());
		assertEquals(source, eventSaver.getLastEvent().getSource());
		// Create events carry no secondary source; only update passes one, as the next block
		// checks.
		assertNull(eventSaver.getLastEvent().getSecondarySource());

		// The update event is the only one here built with a secondary source, and the saver gets
		// back the same object that was passed.
		eventMulticaster.firePreIdentifiableUpdated(user, remoteAddress, source, secondarySource);
		assertEquals(user, eventSaver.getLastEvent().getUser());
		assertEquals(remoteAddress, eventSaver.getLastEvent().getRemoteAddress());
		assertEquals(source, eventSaver.getLastEvent().getSource());
		assertEquals(secondarySource, eventSaver.getLastEvent().getSecondarySource());
		
		// Delete, like create, passes only one source, so the secondary source is null again.
		eventMulticaster.firePreIdentifiableDeleted(user, remoteAddress, source);
		assertEquals(user, eventSaver.getLastEvent().getUser());
		assertEquals(remoteAddress, eventSaver.getLastEvent().getRemoteAddress());
		assertEquals(source, eventSaver.getLastEvent().getSource());
		assertNull(eventSaver.getLastEvent().getSecondarySource());
	}
	
	/**
	 * Tests that the listeners get events from different kinds of objects.
	 */
	public void testListenerTypes() {
		// One non-vetoing counter per listener type. Counts accumulate across the whole method, so
		// each assertion checks running totals after every fire call.
		CounterArtifactListener artifactListener = new CounterArtifactListener(false);
		CounterProjectListener projectListener = new CounterProjectListener(false);
		CounterUserListener userListener = new CounterUserListener(false);
		eventMulticaster.addListener(artifactListener);
		eventMulticaster.addListener(projectListener);
		eventMulticaster.addListener(userListener);
		
		// Events with nulls
		boolean exceptionThrown = false;
		// A null source cannot be routed to any listener type; the multicaster rejects it with
		// IllegalArgumentException.
		try {
			eventMulticaster.firePreIdentifiableCreated(null, null, null);
		} catch (IllegalArgumentException ex) {
			exceptionThrown = true;
		}
		assertTrue("Exception should have thrown for null source", exceptionThrown);		
		
		// Only Artifact listener is notified
		eventMulticaster.firePreIdentifiableCreated(null, null, new ArtifactDto());
		assertEquals(1, artifactListener.getCreatedCount());
		assertEquals(0, artifactListener.getUpdatedCount());
		assertEquals(0, projectListener.getCreatedCount());
		assertEquals(0, userListener.getCreatedCount());
		
		// Only Project listener is notified
		eventMulticaster.firePreIdentifiableCreated(null, null, new ProjectDto());
		assertEquals(1, artifactListener.getCreatedCount());
		assertEquals(0, artifactListener.getUpdatedCount());
		assertEquals(1, projectListener.getCreatedCount());
		assertEquals(0, projectListener.getUpdatedCount());
		assertEquals(0, userListener.getCreatedCount());
		
		// Only Project listener is notified
		eventMulticaster.firePreIdentifiableUpdated(null, null, new ReadOnlyProjectDto(new ProjectDto()), new ReadOnlyProjectDto(new ProjectDto()));
		// A read-only project wrapper is routed like the project it wraps, so the project update
		// count goes from 0 to 1.
		assertEquals(1, projectListener.getCreatedCount());
		assertEquals(1, projectListener.getUpdatedCount());
		
		// Only User listener is notified
		eventMulticaster.firePreIdentifiableCreated(null, null, new UserDto());
		assertEquals(1, artifactListener.getCreatedCount());
		assertEquals(0, artifactListener.getUpdatedCount());
		assertEquals(1, projectListener.getCreatedCount());
		assertEquals(1, userListener.getCreatedCount());
		assertEquals(0, userListener.getUpdatedCount());
		
		// Only User listener is notified
		eventMulticaster.firePostIdentifiableUpdated(null, null, new ReadOnlyUserDto(new UserDto()), new ReadOnlyUserDto(new UserDto()));
		// The read-only user wrapper goes to the user listener just as a plain UserDto does,
		// taking its update count to 1.
		assertEquals(1, artifactListener.getCreatedCount());
		assertEquals(0, artifactListener.getUpdatedCount());
		assertEquals(1, projectListener.getCreatedCount());
		assertEquals(1, userListener.getCreatedCount());
		assertEquals(1, userListener.getUpdatedCount());
		
		// Only Artifact listener is notified
		eventMulticaster.firePreIdentifiableCreated(null, null, new WikiPageDto());
		// A wiki page source goes to the artifact listener, raising its created count from 1 to 2;
		// testIdentifiableListeners checks the same mapping.
		assertEquals(2, artifactListener.getCreatedCount());
		assertEquals(0, artifactListener.getUpdatedCount());
		assertEquals(0, artifactListener.getOpenedCount());
		assertEquals(1, projectListener.getCreatedCount());
		assertEquals(1, userListener.getCreatedCount());
		
		// Only Artifact opened is notified
		eventMulticaster.fireEvent(new ArtifactManager.ArtifactEvent(4), 1, user, remoteAddress, new WikiPageDto());
		// fireEvent with an artifact manager event and a wiki page source moves only the opened
		// counter, from 0 to 1, while created stays at 2.
		assertEquals(2, artifactListener.getCreatedCount());
		assertEquals(0, artifactListener.getUpdatedCount());
		assertEquals(1, artifactListener.getOpenedCount());
		assertEquals(1, projectListener.getCreatedCount());
		assertEquals(1, userListener.getCreatedCount());
		
		// Only Artifact listener is notified
		eventMulticaster.firePreIdentifiableUpdated(null, null, new WikiPageDto(), new WikiPageDto());
		assertEquals(2, artifactListener.getCreatedCount());
		assertEquals(1, artifactListener.getUpdatedCount());
		assertEquals(1, projectListener.getCreatedCount());
		assertEquals(1, userListener.getCreatedCount());
		
		// Only Artifact listener is notified
		eventMulticaster.firePostIdentifiableUpdated(null, null, new WikiPageDto(), new WikiPageDto());
		// The pre-update above and this post-update each add one, so the artifact update count
		// reads 2.
		assertEquals(2, artifactListener.getUpdatedCount());
		assertEquals(1, projectListener.getCreatedCount());
		assertEquals(1, userListener.getCreatedCount());
	}
	
	/**
	 * Fires a pre-create, pre-update and pre-delete for one source, so an unsilenced run delivers
	 * three events. The short sleeps between fires give a concurrently running thread room to
	 * interleave.
	 */
	private class TestCodeblock implements Callable<Object> {
		/**
		 * Milliseconds passed to Thread.sleep between the fire calls.
		 */
		int sleepTime = 10;

		private UserDto _user;

		private String _remoteAddress;

		private IdentifiableDto _source;

		private IdentifiableDto _secondarySource;

		TestCodeblock(UserDto user, String remoteAddress, IdentifiableDto source, IdentifiableDto secondarySource) {
			this._user = user;
			this._remoteAddress = remoteAddress;
			this._source = source;
			this._secondarySource = secondarySource;
		}

		@Override
		public Object call() throws Exception {
			logger.info("Firing preIdentifiableCreated by " + _remoteAddress);
			// The remote address doubles as a tag telling which thread fired the event.
			eventMulticaster.firePreIdentifiableCreated(_user, _remoteAddress, _source);
			
			Thread.sleep(sleepTime);
			
			logger.info("Firing firePreIdentifiableUpdated by " + _remoteAddress);
			eventMulticaster.firePreIdentifiableUpdated(_user, _remoteAddress, _source, _secondarySource);
			
			Thread.sleep(sleepTime);
			
			logger.info("Firing firePreIdentifiableDeleted by " + _remoteAddress);
			eventMulticaster.firePreIdentifiableDeleted(_user, _remoteAddress, _source);
				
			// Callers ignore the result; null just satisfies Callable.
			return null;
		}
		
	}

	/**
	 * Tests the ability of the event multicaster to not to send notifications about events happening inside a {@link Callable}
	 * issued within a silencing statement.
	 */
	public void testSilencing() throws Exception {
		final EventSaverProjectListener eventSaver = new EventSaverProjectListener();
		eventMulticaster.addListener(eventSaver);

		
		// Final because the anonymous nested block below calls it.
		final Callable<Object> testCodeblock = new TestCodeblock(user, remoteAddress, source, secondarySource);

		final Callable<Object> nestedCodeblocks = new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// Runs the block plainly, then silently, then plainly again, all inside the outer
				// silent call. The last run fires nothing only if leaving the inner silent call
				// does not end the outer silence.
				testCodeblock.call();
				eventMulticaster.silent(testCodeblock);
				testCodeblock.call();
				return null; 
			}
			
		};
		
		// Test that events are silenced
		eventMulticaster.silent(testCodeblock);	
		// No events should be fired
		assertNull("No events are fired from the silenced block", eventSaver.lastEvent);

		// Test that events are silenced in nested codeblocks
		eventMulticaster.silent(nestedCodeblocks);	
		// No events should be fired
		assertNull("No events are fired from the nested-silenced blocks", eventSaver.lastEvent);
		
		// Run test without silencing
		eventMulticaster.execute(testCodeblock, false);
		// execute with false runs the block without silencing, so its three pre-events reach the
		// saver and lastEvent is set.
		assertNotNull("No silencing, events must fire!", eventSaver.lastEvent);
		
		// Empties the saver, though it stays registered on the multicaster.
		eventSaver.clearEvents();
	}
	
	/**
	 * Checks that silencing is per thread: one thread runs its block inside silent while the other
	 * fires the same three events openly.
	 */
	public void testSilencingConcurrent() throws InterruptedException {
		final EventSaverProjectListener eventSaver = new EventSaverProjectListener();
		eventMulticaster.addListener(eventSaver);

		final Callable<Object> firstThreadCodeblock = new TestCodeblock(user, "first-thread", source, secondarySource);
		final Callable<Object> secondThreadCodeblock = new TestCodeblock(user, "second-thread", source, secondarySource);

		Thread t1Silent = new Thread() {
			@Override
			public void run() {
				try {
					eventMulticaster.silent(firstThreadCodeblock);
				} catch (Exception ex) {
					Assert.fail(ex.getMessage());
				}
			}
		};

		Thread t2Noisy = new Thread() {
			@Override
			public void run() {
				try {
					secondThreadCodeblock.call();
				} catch (Exception ex) {
					Assert.fail(ex.getMessage());
				}
			}
		};

		// Both threads start before either is joined, so their fire calls can overlap in time.
		t1Silent.start();
		t2Noisy.start();
		
		// Both joins must return before the assertions, so the list holds every event either
		// thread fired.
		t1Silent.join();
		t2Noisy.join();
		
		// Exactly three events means the noisy thread's three pre-events arrived and none came
		// from the silenced one; each recorded address being the second thread's tag confirms the
		// source. lastEvents is private to the nested saver but readable here because it is a
		// member of this outer class.
		assertEquals("Some events must be fired", 3, eventSaver.lastEvents.size());
		for (BaseEvent event: eventSaver.lastEvents) {
			assertEquals("second-thread", event.getRemoteAddress());
		}
	}
	
	/**
	 * Test that correct listener types are assigned to identifiables.
	 */
	public void testIdentifiableListeners() {
		// The static lookup maps a source object to the listener interface that receives its
		// events. Read-only wrappers map like the objects they wrap, and wiki pages share
		// ArtifactListener with plain artifacts.
		Object listener;

		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createArtifact());
		// The returned listener class is compared with the expected listener type.
		assertEquals(ArtifactListener.class, listener);

		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createArtifactComment());
		assertEquals(ArtifactCommentListener.class, listener);

		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createAssociation());
		assertEquals(AssociationListener.class, listener);
		
		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createForum());
		assertEquals(ForumListener.class, listener);
		
		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createForumPost());
		assertEquals(ForumPostListener.class, listener);
		
		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createProject());
		assertEquals(ProjectListener.class, listener);

		listener = EventMulticaster.getIdentifiableListenerClass(new ReadOnlyProjectDto(TestObjectFactory.createProject()));
		assertEquals(ProjectListener.class, listener);

		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createScmChangeSet());
		assertEquals(ScmListener.class, listener);
		
		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createTracker());
		assertEquals(TrackerListener.class, listener);

		listener = EventMulticaster.getIdentifiableListenerClass(new ReadOnlyTrackerDto(TestObjectFactory.createTracker()));
		assertEquals(TrackerListener.class, listener);

		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createTrackerItem());
		assertEquals(TrackerItemListener.class, listener);

		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createTrackerItemAttachment());
		assertEquals(TrackerItemAttachmentListener.class, listener);

		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createTrackerItemComment());
		assertEquals(TrackerItemCommentListener.class, listener);
		
		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createUser());
		assertEquals(UserListener.class, listener);
		
		listener = EventMulticaster.getIdentifiableListenerClass(new ReadOnlyUserDto(TestObjectFactory.createUser()));
		assertEquals(UserListener.class, listener);
		
		listener = EventMulticaster.getIdentifiableListenerClass(TestObjectFactory.createWikiPage());
		assertEquals(ArtifactListener.class, listener);
	}
	
	/**
	 * Injection points for the two collaborators every test uses.
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}
}
