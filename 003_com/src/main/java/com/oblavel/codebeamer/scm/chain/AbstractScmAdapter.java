/*
 * Base class for SCM hook adapters. It turns a pre-commit, post-commit or multi-commit update
 * request into ScmChangeSetDto objects, checks whether the committer may commit, stores change
 * sets after the commit and announces them through the shared EventMulticaster. Each public handle
 * method first calls its subclass hook to collect changed files, then polls getCommitInfos, which
 * may replace the CommitInfo passed in, then builds change sets with prepareChangeSet. Pre
 * handlers run authorizeCommit and print refusals to the client writer, while post handlers
 * persist through the DAO. Subclass outcome hooks are called on success or failure, and exceptions
 * are caught and logged rather than thrown.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectPreferencesDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractScmAdapter
{
	/** Logger to record events. */
	private static final Logger log = Logger.getLogger( AbstractScmAdapter.class );

	/**
	 * Single shared event object used for every commit notification; the phase is told apart by
	 * the second fireEvent argument, which is 0 in the pre handlers and 1 in the post handlers.
	 */
	private static final ScmEvent COMMIT = new ScmEvent( ScmEvent.MODIFICATION_COMMITTED );

	/**
	 * These singletons are fetched once at class load and shared by all adapter instances.
	 */
	private static final EventMulticaster eventMulticaster = EventMulticaster.getInstance();

	private static final ScmChangeSetDao scmChangeSetDao = ScmChangeSetDaoImpl.getInstance();

	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();

	private static final ProjectPreferencesDao projectPreferencesDao = ProjectPreferencesDaoImpl.getInstance();

	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();

	/**
	 * Pre-commit entry for a single commit: it authorizes the commit and, if allowed, fires the
	 * commit event with a change set that is not persisted.
	 */
	public void handlePreCommit( ServletContext servletContext, HttpServletRequest request, PrintWriter out, CommitInfo commitInfo )
	{
		try
		{
			List<ScmChangeFileDto> changeFiles = onPreCommit( request , commitInfo );

			// getCommitInfos is polled only after onPreCommit has run; when it returns entries,
			// the first one replaces the caller's commitInfo for authorization, the change set and
			// the outcome hooks.
			List<CommitInfo> commits = getCommitInfos();
			if( !commits.isEmpty() )
			{
				commitInfo = commits.get( 0 );
			}

			String authorizationMessage = authorizeCommit( commitInfo );
			// A non-blank message means refusal: it is printed to the client, and the method
			// returns before the writer is closed or any event is fired.
			if( !StringUtils.isBlank( authorizationMessage ))
			{
				// Send the message back to the client.
				out.print( authorizationMessage );
				onPreEventFailure( commitInfo, authorizationMessage );
				return;
			}

			// The writer is closed once the commit is authorized, so any later failure reaches
			// only onPreEventFailure and the log, not the client.
			out.close();

			// Copying into a TreeSet orders the files by ScmChangeFileDto's natural ordering and
			// drops entries that compare equal.
			ScmChangeSetDto commit = prepareChangeSet( commitInfo, new TreeSet<ScmChangeFileDto>( changeFiles ));

			eventMulticaster.fireEvent( COMMIT, 0, commitInfo.getUser(), request.getRemoteAddr(), commit, null,
					servletContext );

			onPreEventSuccess( commitInfo );
		}
		catch( Exception ex )
		{
			// commitInfo is the replaced one if getCommitInfos already ran, otherwise the original
			// argument.
			onPreEventFailure( commitInfo, ex.getMessage() );
			log.error( "Error in pre-commit handler", ex );
		}
	}

	/**
	 * Post-commit entry: it builds the change set, stores it, then fires the commit event; the
	 * writer is not used.
	 */
	public void handlePostCommit( ServletContext servletContext, HttpServletRequest request, PrintWriter out, CommitInfo commitInfo )
	{
		try
		{
			List<ScmChangeFileDto> changeFiles = onPostCommit( request , commitInfo );

			List<CommitInfo> commits = getCommitInfos();
			if( !commits.isEmpty() )
			{
				commitInfo = commits.get( 0 );
			}

			ScmChangeSetDto changeSet = prepareChangeSet( commitInfo, new TreeSet<ScmChangeFileDto>( changeFiles ));

			// The change set is created before the event is fired, so listeners receive the stored
			// object.
			scmChangeSetDao.create( changeSet );

			// Unlike the pre-commit event, listeners get a map carrying both the servlet context
			// and the diff output instead of the bare servlet context.
			Map<String, Object> data = new HashMap<String, Object>( 4 );
			data.put( "servletContext", servletContext );
			data.put( "diffOutput", commitInfo.getDiffOutput() );

			// The submitter comes from the change set, which prepareChangeSet copied from
			// commitInfo.getUser().
			UserDto commiter = changeSet.getSubmitter();
			eventMulticaster.fireEvent( COMMIT, 1, commiter, request.getRemoteAddr(), changeSet,
					null, data );

			onPostEventSuccess( commitInfo );
		}
		catch( Exception ex )
		{
			onPostEventFailure( commitInfo, ex.getMessage() );
			log.error( "Error in post-commit handler", ex );
		}
	}

	/**
	 * Pre-update entry for requests carrying several commits: each list from onPreUpdate is
	 * authorized and announced in turn, and the first refusal stops the loop, so earlier lists may
	 * already have fired events.
	 */
	public void handlePreUpdate(ServletContext servletContext, HttpServletRequest request, PrintWriter out,
			CommitInfo commitInfo) {
		try {

			List<List<ScmChangeFileDto>> changeFilesList = onPreUpdate(request, commitInfo);

			List<CommitInfo> commits = getCommitInfos();
			int index = 0;

			for (List<ScmChangeFileDto> changeFiles : changeFilesList) {

				// Lists are paired with commit infos by position; once commits run out, the last
				// one (or the argument, if none were returned) is reused for the remaining lists,
				// so 3 lists and 2 infos use infos 0, 1, 1.
				if (index < commits.size()) commitInfo = commits.get(index++);

				String authorizationMessage = authorizeCommit(commitInfo);
				if (!StringUtils.isBlank(authorizationMessage)) {
					// Send the message back to the client.
					out.print(authorizationMessage);
					onPreEventFailure(commitInfo, authorizationMessage);
					return;
				}

				ScmChangeSetDto commit = prepareChangeSet(commitInfo, new TreeSet<ScmChangeFileDto>(changeFiles));

				eventMulticaster.fireEvent(COMMIT, 0, commitInfo.getUser(),
						request.getRemoteAddr(), commit, null, servletContext);
			}

			// Reached only when every list passed authorization; an empty result from onPreUpdate
			// comes straight here and reports success.
			out.close();

			// The success hook gets the commit info of the last list processed.
			onPreEventSuccess(commitInfo);

		} catch (Exception ex) {
			onPreEventFailure(commitInfo, ex.getMessage());
			log.error("Error in pre-commit handler", ex);
		}
	}

	/**
	 * Post-update entry: it stores and announces one change set per list from onPostUpdate,
	 * calling the success hook after each one.
	 */
	public void handlePostUpdate(ServletContext servletContext, HttpServletRequest request, PrintWriter out, 
			CommitInfo commitInfo )
	{
		
		try
		{
			List<List<ScmChangeFileDto>> changeFilesList = onPostUpdate( request , commitInfo );

			List<CommitInfo> commits = getCommitInfos();
			int index = 0;
			
			for (List<ScmChangeFileDto> changeFiles : changeFilesList) {
				
				if( index < commits.size() ) {
					commitInfo = commits.get( index++ );	
				}
	
				ScmChangeSetDto changeSet = prepareChangeSet( commitInfo, new TreeSet<ScmChangeFileDto>( changeFiles ));
	
				scmChangeSetDao.create( changeSet );
	
				Map<String, Object> data = new HashMap<String, Object>( 4 );
				data.put( "servletContext", servletContext );
				data.put( "diffOutput", commitInfo.getDiffOutput() );
	
				UserDto commiter = changeSet.getSubmitter();
				eventMulticaster.fireEvent( COMMIT, 1, commiter, request.getRemoteAddr(), changeSet,
						null, data );
	
				onPostEventSuccess( commitInfo );
			}
		}
		catch( Exception ex )
		{
			// An exception stops the loop, so change sets stored for earlier lists stay stored
			// while the failure hook receives the current commit info.
			onPostEventFailure( commitInfo, ex.getMessage() );
			log.error( "Error in post-commit handler", ex );
		}
	}
	
	/**
	 * Prepares an SCM change set object from the commit info and the changed files.
	 */
	protected ScmChangeSetDto prepareChangeSet( CommitInfo commitInfo, Set<ScmChangeFileDto> changeFiles )
	{
		// The validity result of parseTrackerItemIds is ignored here; every resolved item, closed
		// or not, is attached to the change set.
		Set<TrackerItemDto> trackerItems = new TreeSet<TrackerItemDto>();
		parseTrackerItemIds( trackerItems, commitInfo.getMessage() );

		String strippedMessage = ScmUtils.stripTaskIdsFromMessage(commitInfo.getMessage()); 
		
		ScmChangeSetDto changeSet = new ScmChangeSetDto();
		changeSet.setChangeFiles( changeFiles );
		changeSet.setProject( commitInfo.getProject() );
		// Revision, repository and task are trimmed, and blank values become null; the repository
		// is taken from getCvsRoot, not getRepository.
		changeSet.setRevision( StringUtils.trimToNull( commitInfo.getRevision() ));
		changeSet.setDescription( strippedMessage ); 
		changeSet.setRepository( StringUtils.trimToNull( commitInfo.getCvsRoot() ));
		changeSet.setScmTask( StringUtils.trimToNull( commitInfo.getScmTask() ));
		changeSet.setSubmitter( commitInfo.getUser() );
		changeSet.setSubmitterName( commitInfo.getUsername() );
		changeSet.setTrackerItems( trackerItems );
		return changeSet;
	}

	/**
	 * Called before the real commit operation.
	 *
	 * @return the changed files reported by the adapter
	 */
	protected List<ScmChangeFileDto> onPreCommit( HttpServletRequest request, CommitInfo info ) throws Exception
	{
		// Reports no changed files by default, so an adapter that only overrides onPostCommit gets
		// an empty change set in the pre-commit event.
		return Collections.emptyList();
	}

	protected List<List<ScmChangeFileDto>> onPreUpdate( HttpServletRequest request, CommitInfo info ) throws Exception
	{
        // Returns no lists by default, so handlePreUpdate fires nothing and goes straight to the
        // success hook.
        return Collections.emptyList();
    }
	
	/**
	 * Called after the real commit operation.
	 * 
	 * @return the changed files reported by the adapter
	 */
	protected abstract List<ScmChangeFileDto> onPostCommit( HttpServletRequest request, CommitInfo info ) throws Exception;
	
	protected List<List<ScmChangeFileDto>> onPostUpdate( HttpServletRequest request, CommitInfo info ) throws Exception
	{
        // Returns no lists by default, so handlePostUpdate stores nothing and calls neither
        // outcome hook.
        return Collections.emptyList();
	}

	/**
	 * Called to poll adapters for multiple commits (one adapter supports multiple commit from one call)
	 *
	 * @return the commit info used by the adaptor
	 */
	protected List<CommitInfo> getCommitInfos() {
		// Empty by default, which keeps the CommitInfo passed to the handle methods.
		return Collections.emptyList();
	}

	/**
	 * Called if preCommit failed.
	 */
	protected void onPreEventFailure( CommitInfo commitInfo, String message )
	{
	}

	/**
	 * Called if postCommit failed.
	 */
	protected void onPostEventFailure( CommitInfo commitInfo, String message )
	{
	}

	/**
	 * Called if preCommit succeeded.
	 */
	protected void onPreEventSuccess( CommitInfo commitInfo )
	{
	}

	/**
	 * Called if postCommit succeeded.
	 */
	protected void onPostEventSuccess( CommitInfo commitInfo )
	{
	}

	/** 
	 * Verifies if a user has right to commit. 
	 * 
	 * @return the error message (String) if any, or null if all is well. 
	 */
	protected String authorizeCommit( CommitInfo commitInfo )
	{
		// Checks run in order: product license, then project role, then tracker item IDs; the
		// first failure returns its message.
		String message = null;

		// Check if the user has a license to commit changes into the repository
		ProductLicense license = licenseCode.getProductLicense( commitInfo.getUser() );

		if ( !license.isEnabled( "scm" ))
		{
			message = license.getType() + " user '" + commitInfo.getUsername() + "' is not allowed to commit source code changes";
			log.warn( message );
			return message;
		}
		
		// Without a project id no preferences can be read, so only the license check applies.
		if( commitInfo.getProject() == null || commitInfo.getProject().getId() == null ) 
		{
			return null;
		}
		boolean commitNeedsRole = false;
		boolean commitOnlyWithTaskId = false;
		
		// Check if the commiter has the right role in this project for the commit.
		Integer projectId = commitInfo.getProject().getId();
		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId( projectId );

		// Both checks stay off when the project has no preferences or no repository settings.
		if (preferences != null && preferences.getRepository() != null) {
			commitNeedsRole = preferences.getRepository().isCommitNeedsRole();
			commitOnlyWithTaskId = preferences.getRepository().isCommitOnlyWithTaskId();
		}

		if( commitNeedsRole )
		{
			// An id of zero or below is refused the same way as a missing user.
			if( commitInfo.getUser() == null || commitInfo.getUser().getId() == null
					|| commitInfo.getUser().getId() <= 0 )
			{
				message = "Account \"" + commitInfo.getUsername() + "\" is not known in this project, so it is not allowed" +
				" to commit changes into this project.";
				log.warn( message + " proj_id: " + projectId );
				return message;
			}
			
			// We need to check the user permission in the context of the project
			GroupDto project = Acl.findGroup( commitInfo.getProject().getGroupId() );
			// The permission is checked against the project's group, looked up by its group id.
			PermissionDto permission = Acl.findPermission( "scm_commit" );

			if( !Acl.hasUserPermission( commitInfo.getUser(), permission, project ))
			{
				message = "The account [" + commitInfo.getUser().getId() + "] \""  + commitInfo.getUsername() + 
					"\" is not allowed to commit changes into this project.";
				log.warn( message + " proj_id: " + projectId );
				return message;
			}
		}

		// Check if the commit contains a valid CodeBeamer issue ID.
		String taskExpr = Config.getScMTaskIdExpression();
		// message is still null here because every earlier failure returned; the ID check needs
		// both the project setting and a non-blank configured expression.
		if( !commitOnlyWithTaskId || StringUtils.isBlank( taskExpr ))
		{
			return message;
		}

		Set<TrackerItemDto> trackerItems = new TreeSet<TrackerItemDto>();
		// A false result (some ID unknown or closed) wins over the empty check; only when all IDs
		// are valid does an empty set mean that none were given.
		if( !parseTrackerItemIds( trackerItems, commitInfo.getMessage() ))
		{
			message = "You entered invalid or closed CodeBeamer issue ID(s) in the commit message.";
		}
		else if( trackerItems.isEmpty() )
		{
			message = "No CodeBeamer issue ID was found in the commit message.\nNote: issue IDs must match " +
				"the regular expresssion: \"" + taskExpr + "\".";
		}
		if( message != null)
		{
			log.warn( message + " proj_id: " + projectId );
		}
		return message;
	}

	/**
	 * Extracts any tracker item ID(s) from the message, and stores those into the collection.
	 * @return true if all the items exists and they are not closed. 
	 */
	protected boolean parseTrackerItemIds( Set<TrackerItemDto> trackerItems, String message )
	{
		List<Integer> trackerItemIds = new ArrayList<Integer>(2);
		// IDs are pulled out by ScmUtils and loaded in one DAO call; a message with no IDs counts
		// as valid.
		ScmUtils.extractTaskIdsFromMessage( message, trackerItemIds );

		if( !trackerItemIds.isEmpty() )
		{
			int validTrackerItems = 0;

			// Load the tracker items for the issue IDs found, and append them to the scm change set object.
			List<TrackerItemDto> resolved = trackerItemDao.findById( null, trackerItemIds );
			// Every resolved item is added even if closed, but only open ones are counted;
			// allValid then compares that count with the number of extracted IDs, so a missing or
			// closed ID fails: IDs 12 and 34 resolving to one open item give 1 of 2, false.
			for( TrackerItemDto trackerItem: resolved )
			{
				trackerItems.add( trackerItem );
				if( !trackerItem.isClosed() )
				{
					validTrackerItems++;
				}
			}
			// All items must be valid to allow the commit.
			boolean allValid = ( validTrackerItems == trackerItemIds.size() );
			log.info( "Valid issues " +  validTrackerItems + "/" + trackerItems.size() + " allValid: " + allValid );
			return allValid;
		}
		return true;
	}

	/**
	 * Builds one file entry for a change set without saving it; kind becomes "dir" or "file" from
	 * isDir.
	 */
	protected ScmChangeFileDto persistChangeInfo( String dirname, String filename, String newVersion, String oldVersion,
			String action, boolean isDir, String copyPath, String copyRevision )
	{
		ScmChangeFileDto change = new ScmChangeFileDto();
		
		change.setNewRevision( newVersion );
		change.setOldRevision( oldVersion );

		change.setAction( action );
		change.setDirName(dirname);
		change.setFileName(filename);
		change.setKind( isDir ? "dir" : "file");

		// The copy source is recorded only when both path and revision are given; otherwise both
		// stay unset.
		if( copyPath != null && copyRevision != null )
		{
			change.setCopyPath( copyPath );
			change.setCopyRevision( copyRevision );
		}
		return change;
	}
	
	/** An event with specific event-code. */
	public static class ScmEvent extends EventMulticaster.Event<ScmListener> {

		/**
		 * Codes dispatched by notify; any other code causes no listener call.
		 */
		public static final int MODIFICATION_COMMITTED = 6;
		private static final int _SCM_REPOSITORY_SYNCHRONIZED = 7;
		
		/** The ScmEvent instance */
		public static ScmEvent SCM_REPOSITORY_SYNCHRONIZED = new ScmEvent(_SCM_REPOSITORY_SYNCHRONIZED);
		
		/**
		 * Passes ScmListener as the listener type to the base Event.
		 */
		public ScmEvent(int eventCode) {
			super(eventCode, ScmListener.class);
		}
		
		@Override
		public void notify(ScmListener listener, BaseEvent event) throws VetoException {
			
			// Dispatch uses the event code given at construction; an unknown code matches no case
			// and does nothing.
			switch (getEventCode()) {
			
			case MODIFICATION_COMMITTED:
				listener.changeSetCommitted(event);
				break;
			case _SCM_REPOSITORY_SYNCHRONIZED:
				listener.repositorySynchronized(event);
				break;
			}
		}
	} // class ScmEvent 

}
