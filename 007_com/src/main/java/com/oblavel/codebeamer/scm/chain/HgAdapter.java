/*
 * Synchronises a Mercurial repository after changesets arrive and turns change information into
 * per-changeset file sets. onPostUpdate finds the repository record by id, takes the hg controller
 * and provider, clears the current bookmark and pulls into the repository directory. Both update
 * hooks then read the changed files from the ChangeSetInfo. Also parses hg commit dates and pulls
 * directory names out of history lines.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.ScmRepositoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;
import com.oblavel.codebeamer.scm.provider.hg.AbstractHgScmProvider;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Scm Adapter for Mercurial
 */
public class HgAdapter extends AbstractDistributedScmAdapter {

	private static final Logger log = Logger.getLogger( HgAdapter.class );

	/**
	 * Used only in onPostUpdate, to check that the repository id in the ChangeSetInfo still
	 * exists.
	 */
	private ScmRepositoryDao scmRepositoryDao = ScmRepositoryDaoImpl.getInstance();

	public HgAdapter() {
		super();
		// Mercurial names its main branch "default", so that name becomes the adapter's default
		// branch.
		setDefaultBranchName( "default" );
	}

	/**
	 * do pull for mercurial repository if succeeded update file sets in memory
	 * @param info ChangeSetInfo object
	 */
	@Override
	protected List<Set<ScmChangeFileDto>> onPostUpdate(ChangeSetInfo info) throws Exception {
		// do the pull
		List<ScmChangeSetDto> dtos = info.getChangesets();
		// With no changesets nothing is pulled, but the changed files are still returned below.
		if ( dtos != null && dtos.size() > 0 ) {
			ScmRepositoryDto repositoryDto = scmRepositoryDao.findById( info.getRepositoryId() );
			if ( repositoryDto != null ) {
				ScmRepositoryControllerImpl ctrl = ( ScmRepositoryControllerImpl )ScmRepositoryManager.getInstance().getController( ScmRepositoryType.hg.name() );
				AbstractHgScmProvider provider = ( AbstractHgScmProvider )ctrl.getProvider();

				// The repository to pull comes from the parent of the first changeset, not from
				// repositoryDto; the looked-up record only gates whether the pull runs.
				ScmChangeSetDto push = ( ScmChangeSetDto )dtos.get( 0 ).getParent();

				ScmRepository repo = ctrl.getScmRepository( push.getRepository(), true );
				provider.cleanCurrentBookmark( repo );

				File repositoryDir = provider.getRepoFile( repo );

				provider.pull( repo, new ScmFileSet( repositoryDir ), null, false );
			}
		}

		// Runs whether or not a pull took place.
		return this.getChangedFilesFromInfo(info);
	}

	@Override
	protected List<Set<ScmChangeFileDto>> onPreUpdate(ChangeSetInfo info) throws Exception {
		return this.getChangedFilesFromInfo( info );
	}

	@Override
	protected void afterNewBranchCreated(ScmRepositoryDto repository, String branch) {
		// do nothing
	}

	@Override
	protected boolean isDistributed() {
		return true;
	}

	@Override
	protected Date getCommitDateFromString(String commitDate) {
		try {
			// A new formatter is built on each call because SimpleDateFormat keeps mutable state.
			// The pattern expects text such as "yyyy-MM-dd HH:mm" followed by a numeric offset
			// like "+0200".
			DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm Z", Locale.US );
			return dateFormat.parse( commitDate );
		} catch (ParseException ex) {
			log.warn( "Couldn't parse date <"+commitDate+">", ex );
			// Callers get null, not an exception, for text that does not match the pattern.
			return null;
		}
	}

	/**
	 * Analyze HG history pattern to extract dir name
	 *
	 * @param pattern the pattern - line read from input pipe
	 * @param convert directory names have to be converted to remote system format?
	 * @return the extracted dirname
	 */
	@Override
	public String parseDirName( String pattern, boolean convert ) {
  	// Worked trace: "M src/main/Foo.java\nrest" gives "src/main/Foo.java\nrest" after the first
  	// space, "src/main/Foo.java" after the newline cut, and "src/main" after the last-slash cut. A
  	// pattern with no space yields "". A path with no slash is returned whole.
  	String dir_nm = "";
  	int off = pattern.indexOf( ' ' );
  	if( off != -1 ) {
  		dir_nm = pattern.substring( off + 1 ).trim();
  		off = dir_nm.indexOf( '\n' );
  		if( off != -1 ) dir_nm = dir_nm.substring( 0, off ).trim();
  		off = dir_nm.lastIndexOf( '/' );
  		if( off != -1 ) dir_nm = dir_nm.substring( 0, off ).trim();
  	}
  	if( log.isDebugEnabled() ) log.debug( "parseDirName <" + dir_nm + "> pattern <" + pattern + ">" );
  	return dir_nm;
	}

}
