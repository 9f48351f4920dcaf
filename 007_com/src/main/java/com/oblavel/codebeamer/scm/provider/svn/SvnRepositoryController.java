/*
 * Creates, loads, updates and deletes locally managed Subversion repositories, and keeps the
 * svnserve control files in each repository's conf directory in step with the repository settings.
 * Creation goes through the provider, then writes svnserve.conf and optional issue-tracking
 * properties; update rewrites svnserve.conf only when the name, managed state or public-read flag
 * changed. The SvnAclWriter runnable writes the shared aclCache to aclFile under its read lock,
 * then, if svnserve is started, writes per-repository passwd and authz files from a clone of that
 * cache. After a local repository is created or a dump is loaded, a default source directory is
 * picked from the root listing, and skipRepository later checks that directory to decide whether
 * synchronization runs.
 */
package com.oblavel.codebeamer.scm.provider.svn;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.validators.scm.SvnValidator;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessControllerImpl;
import com.oblavel.codebeamer.scm.provider.support.SvnAclCache;
import com.oblavel.codebeamer.scm.provider.support.SvnAclNoSuchGroupException;
import com.oblavel.codebeamer.scm.provider.support.SvnAclRepository;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Validator;

/**
 * Subversion repository controller.
 *
 */
public class SvnRepositoryController extends ScmRepositoryAccessControllerImpl {
    private static final Logger logger = Logger.getLogger(SvnRepositoryController.class);

	/** Name of the svnserve.conf control file. */
    public static final String SVNSERVE_FILE_NAME = "conf/svnserve.conf";

	/** Name of the authz access control list file. */
    public static final String AUTHZ_FILE_NAME = "conf/authz";

	/** Name of the passwd file where the form-based authentication is defined. */
    public static final String PASSWD_FILE_NAME = "conf/passwd";

    /**
     * Returned unchanged by getValidator.
     */
    @Autowired
    private SvnValidator validator;

    /**
     * Used only by findDefaultSourceDirectory to list the repository root.
     */
    @Autowired
    private ScmRepositoryManager scmRepositoryManager;

    /**
     * Handed to the superclass constructor together with the hooks directory name.
     */
    private static final String[] ATTRIBUTES = new String[] { "repository", "package", "synchronization", "checkout", "update", "public-read" };

    /**
     * Same logger category as logger above; this one is returned by getLogger and used by update
     * and the ACL writer.
     */
    private static final Logger log = Logger.getLogger(SvnRepositoryController.class);

    /**
     * The "/conf" config directory matches the "conf/" prefix of the three control file names
     * above.
     */
    public SvnRepositoryController() {
        super(ATTRIBUTES, "/hooks");
        setConfigDirectory("/conf");
    }

	/** {@inheritDoc} */
    @Override
    public void create(final ScmRepositoryDto repository, final ScmRepositoryDto template) throws ScmException {
        // Local setup runs only for a non-null, non-blank-named, locally managed repository; in
        // every case super.create still runs afterwards. svnserve.conf goes into the conf
        // subdirectory, which FileOutputStream does not create, so the provider's
        // createLocalRepository must run first, and addRepositoryProperties checks the new
        // repository out, so it too needs it to exist.
        try {
            // Creating new repository
            if (repository != null && StringUtils.isNotBlank(repository.getName()) && repository.isLocalManagedRepository()) {
                // Create repository directory
                final File repositoryDir = getRepositoryDir(repository);
                // mkdirs also creates missing parent directories.
                if (repositoryDir.exists() == false) {
                    repositoryDir.mkdirs();
                }
                // Create local repository
                getProvider().createLocalRepository(repositoryDir);
                createSvnServeControlFiles(repositoryDir, repository.isPublicRead());
                addRepositoryProperties(repository);
                generateCodebeamerProperties(repository);
            }
        } catch (final IOException ex) {
            // Only IOException is wrapped; an ScmException from the provider propagates directly
            // and then super.create is not reached.
            throw new ScmException("create(" + repository + ") failed", ex);
        }
        super.create(repository, template);
    }

	/** {@inheritDoc} */
    @Override
    public void load(final ScmRepositoryDto repository, final File dump, final ProgressMonitor progressMonitor) throws ScmException, IOException {
        // A null dump makes this a no-op. After importing, the first root entry is accepted as
        // source directory, because an imported tree may have no trunk.
        if (dump != null) {
            final File repositoryDir = getRepositoryDir(repository);
            getProvider().importDump(repositoryDir, dump, progressMonitor);
            setDefaultSourceDirectory(repository, /*takeFirstEntryAsDefault=*/ true);
        }
    }

	/** {@inheritDoc} */
    @Override
    public void update(final ScmRepositoryDto repository, final ScmRepositoryDto oldSettings) throws ScmException {
        // The superclass update runs first, so the repository settings are in place before the
        // control files are rewritten. For example, toggling public-read from true to false
        // rewrites anon-access from read to none; a rename also triggers the rewrite, because the
        // old settings' name differs.
        super.update(repository, oldSettings);
        // Update the local managed repository, when name or public-read permission changed
        if (repository != null && repository.getId() != null && repository.getName() != null && repository.isManagedRepository() &&
                (oldSettings == null || !oldSettings.isManagedRepository() || !StringUtils.equals(repository.getName(), oldSettings.getName()) || repository.isPublicRead() != oldSettings.isPublicRead())) {
            // Recreating the control files
            try {
                createSvnServeControlFiles(getRepositoryDir(repository), repository.isPublicRead());
            } catch (final IOException ex) {
                // A failed rewrite is only logged; the update itself still counts as successful.
                log.warn("Exception in updateProject()", ex);
            }
        }
    }

	/** {@inheritDoc} */
    @Override
    public void delete(final ScmRepositoryDto repository) throws ScmException {
        // The ant target runs before super.delete, while the repository record still exists.
        executeManagedSccAnt(repository, "delete_repository");
        super.delete(repository);
    }

    /**
     * Create the initial svn control files.
     *
     * @param repositoryDir local SVN repository directory, maybe null if code browsing required only
     * @param publicRead a flag whether the public access is enabled
     * @throws IOException when unable to create the file
     */
    private static void createSvnServeControlFiles(final File repositoryDir, final boolean publicRead) throws IOException {
        // A null or nonexistent directory writes nothing. With publicRead true the file gets
        // "anon-access = read", otherwise "none". The database entries are just the last path
        // segment, "passwd" and "authz", since svnserve resolves them relative to the conf
        // directory holding svnserve.conf.
        if (repositoryDir != null && repositoryDir.exists()) {
            final File svnServe = new File(repositoryDir, SVNSERVE_FILE_NAME);
            // Any existing svnserve.conf is overwritten, not merged.
            final PrintWriter writer =
                new PrintWriter(
                    new BufferedWriter(
                        new OutputStreamWriter(
                            new FileOutputStream(svnServe), "UTF-8")));
            writer.println("#CodeBeamer");
            writer.println("#" + new Date());
            writer.println("[general]");
            writer.println("anon-access = " +(publicRead ? "read" : "none"));
            writer.println("auth-access = write");
            writer.println("password-db = "
                + StringUtils.substringAfterLast(PASSWD_FILE_NAME, "/"));
            writer.println("authz-db = "
                + StringUtils.substringAfterLast(AUTHZ_FILE_NAME, "/"));
            writer.close();
        }
    }

    /**
     * Runs only when the configuration enables it. Checks the repository out into a temporary
     * directory, sets bugtraq properties recursively on the working copy, and always removes the
     * checkout in the finally block.
     */
    private void addRepositoryProperties(final ScmRepositoryDto repository) throws ScmException, IOException {
        boolean addProperties = Config.isSvnAddBugTraqProperties();
        if (addProperties) {
            // createTempFile reserves a unique name; deleting the file leaves a fresh, nonexistent
            // path for the checkout to create.
            File checkoutDir = File.createTempFile("cbchkout", null);
            checkoutDir.delete();
            try {
                ScmRepository internal = getScmRepository(repository, /*write=*/false);
                ScmFileSet fileSet = new ScmFileSet(checkoutDir);
                getProvider().checkOut(internal, fileSet, /*force=*/ true, null, null);
                Map<String,Object> map = new HashMap<String, Object>();
                map.put("bugtraq:append", Boolean.FALSE);
                map.put("bugtraq:message", "#%BUGID%");
                map.put("bugtraq:number", Boolean.TRUE);
                map.put("bugtraq:warnifnoissue", Boolean.TRUE);
                map.put("bugtraq:label", "Work Item ID");
                map.put("bugtraq:logregex", "(#[1-9][0-9]{3,9})\n(\\d+)");
                String codeBeamerUrl = Config.getCodeBeamerBaseUrl(/*collapse=*/true);
                // With base URL B the property becomes B/issue/%BUGID%, keeping the %BUGID%
                // placeholder literal like the message property.
                map.put("bugtraq:url", new StringBuilder().append(codeBeamerUrl).append("/issue/").append("%BUGID%").toString());
                getProvider().setProperties(internal, fileSet, null, /*recursive=*/ true, map);
            } finally {
                Common.rmdir(checkoutDir);
            }
        }
    }

    @Override
    protected Logger getLogger() {
        // Returns log, so superclass logging shares this class's category.
        return log;
    }

    /** {@inheritDoc} */
    @Override
    protected Runnable createAclWriter() {
        // Each call returns a new writer; the instances keep no state between runs.
        return new SvnAclWriter();
    }

    /** The inner class updating subversion passwd and authz per repository. */
    protected class SvnAclWriter implements Runnable {

    	/** {@inheritDoc} */
        public void run() {
            // Two phases: first write the whole cache to aclFile under the cache's read lock,
            // then, from a clone, write per-repository files. Working from the clone lets the read
            // lock be released before the slower per-repository file writes.
            int count = 0;
            long aclms = 0;
            final long start = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Writing " + aclFile.getAbsolutePath());
            }
            try {
                SvnAclCache modified = null;
                final Lock read = aclCache.getLock().readLock();
                read.lock();
                try {
                    aclCache.writeTo(aclFile);
                    // Per repository files are only needed when svnserve is started
                    if (Config.isStartSvnserve()) {
                        // Stays null when svnserve is not started, which skips the whole second
                        // phase.
                        modified = aclCache.clone(false);
                    }
                } catch (final IOException ex) {
                    log.error("Writing " + aclFile.getAbsolutePath() + " failed", ex);
                } finally {
                    read.unlock();
                    // aclms measures only the first phase, from start until the read lock is
                    // released.
                    aclms = System.currentTimeMillis() - start;
                }
                if (modified != null) {
                    final Lock write = modified.getLock().writeLock();
                    write.lock();
                    try {
                        // For all repositories write passwd and authz
                        for (final SvnAclRepository repository : modified.getRepositories()) {
                            // Directories come from the no-argument getRepositoryDir plus the
                            // repository name; repositories without a directory on disk are
                            // skipped and not counted.
                            final File repositoryDir = new File(getRepositoryDir(), repository.getName());
                            if (repositoryDir.exists()) {
                                writePasswdFile(modified, repository, repositoryDir);
                                writeAuthzFile(modified, repository, repositoryDir);
                                count++;
                            }
                        }
                    } finally {
                        // Clearing in finally frees the clone's entries even if writing a file
                        // throws.
                        modified.clear(); // Free up some memory
                        write.unlock();
                    }
                }
            } catch (final Throwable ex) {
                // Catching Throwable keeps the runnable from ever throwing to its executor; the
                // summary below is logged either way.
                log.warn("SvnAclWriter failed", ex);
            } finally {
                if (log.isInfoEnabled()) {
                    final StringBuilder msg = new StringBuilder(128);
                    msg.append("Updated ").append(count).append(" repositories in elapsed ")
                            .append(System.currentTimeMillis() - start).append(" ms");
                    msg.append(" (acl.svn: ").append(aclms).append(" ms)");
                    log.info(msg);
                }
            }
        }

    	/**
    	 * Write the passwd file.
    	 *
    	 * @param allAclEntries all acl entries
    	 * @param repository the repository definition
    	 * @param repositoryDir repository root directory
    	 */
        private void writePasswdFile(final SvnAclCache allAclEntries, final SvnAclRepository repository, final File repositoryDir) {
            // Writes to a temp file first and replaces conf/passwd only after the whole content
            // was written, so a failure leaves the previous file in place.
            final File pwds = new File(repositoryDir, PASSWD_FILE_NAME);
            int count = 0;
            final long start = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Writing " + pwds.getAbsolutePath());
            }
            try {
                final File temp = File.createTempFile("cbsvnpwd", null, repositoryDir);
                try {
                    // Set only after the header and every user line were written without an
                    // exception.
                    boolean done = false;
                    final PrintWriter writer =
                        new PrintWriter(
                            new BufferedWriter(
                                new OutputStreamWriter(
                                    new FileOutputStream(temp), "UTF-8")));
                    try {
                        writer.println("#CodeBeamer");
                        writer.println("#" + new Date());
                        writer.println("[users]");
                        // When password export is off, the file holds only the header and an empty
                        // [users] section.
                        if (Config.isExportSvnPasswords()) {
                                // Write all login users with password or hashed password
                                Set<String> userNames = Collections.emptySet();
                                try {
                                    // A SvnAclNoSuchGroupException from the first lookup is
                                    // retried with keepHomeUser false, so the file is still
                                    // written rather than skipped.
                                    userNames =  allAclEntries.getUserNames(repository, true /* keepHomeUser */);
                                } catch (final SvnAclNoSuchGroupException ex) {
                                    // Problem with the repository permission or group definition
                                    // (this problem only can occur if user interface validation not works)
                                    log.error("Repository '" + repository + "' contains invalid permissions or group definitions: '"
                                            + pwds.getAbsolutePath() + "' is probably incomplete", ex);

                                    userNames = allAclEntries.getUserNames(repository, false /* keepHomeUser */);
                                }
                                // For all users get their passwords
                                for (final String userName : userNames) {
                                    final UserDto user = getUserDao().findByName(userName);
                                    // Names that do not resolve to a user, such as group names,
                                    // and users that are not activated get no entry.
                                    if (user == null || user.isActivated() == false) {
                                        continue; // User not found (maybe group name) or not activated
                                    }
                                    String passwd = user.getPassword();
                                    // A blank password with a non-blank getUnused1 value is
                                    // replaced by the result of Crypter.decryptUserPassword.
                                    if (StringUtils.isBlank(passwd) && StringUtils.isNotBlank(user.getUnused1())) {
                                        passwd = Crypter.decryptUserPassword(user);
                                    }
                                    writer.write(userName);
                                    writer.write(" = ");
                                    // A null password still produces a "name = " line with an
                                    // empty value.
                                    if (passwd != null) {
                                        writer.write(passwd);
                                    }
                                    writer.println();
                                    count++;
                                }
                        }
                        done = true;
                    } finally {
                        writer.close();
                    }
                    // The old file is deleted before the rename so the rename target does not
                    // exist; the configured chmod is then applied to the new file.
                    if (done) {
                        pwds.delete();
                        temp.renameTo(pwds);
                        Common.chmod(pwds, Config.getSvnPasswordChmod());
                    }
                } finally {
                    try {
                        // After a successful rename the temp file no longer exists and this delete
                        // does nothing; otherwise it removes the leftover partial file.
                        temp.delete();
                    } catch (final Throwable ignore) {
                    }
                }
            } catch (final Throwable ex) {
                log.error("Writing " + pwds.getAbsolutePath() + " failed", ex);
            } finally {
                if (log.isDebugEnabled()) {
                    log.debug("Written " + count + " users to " + pwds.getAbsolutePath() + " in elapsed "
                            + (System.currentTimeMillis() - start) + " ms");
                }
            }
        }

    	/**
    	 * Write the svn authorization file.
    	 *
    	 * @param allAclEntries all access control list entries
    	 * @param repository the repository definition
    	 * @param repositoryDir the repository root directory
    	 */
        private void writeAuthzFile(final SvnAclCache allAclEntries, final SvnAclRepository repository, final File repositoryDir) {
            // Same write-to-temp-then-rename pattern as writePasswdFile, but the temp file is
            // created in the conf directory itself and no chmod is applied.
            final File authz = new File(repositoryDir, AUTHZ_FILE_NAME);
            final long start = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Writing " + authz.getAbsolutePath());
            }
            try {
                final File temp = File.createTempFile("cbsvnacl", null, authz.getParentFile());
                try {
                    boolean done = false;
                    final PrintWriter writer =
                        new PrintWriter(
                            new BufferedWriter(
                                new OutputStreamWriter(
                                    new FileOutputStream(temp), "UTF-8")));
                    try {
                        writer.println("#CodeBeamer");
                        writer.println("#" + new Date());
                        try {
                            // On SvnAclNoSuchGroupException the write is repeated with
                            // keepHomeUser false into the same writer, after the error is logged.
                            allAclEntries.write(repository, writer, /*keepHomeUser*/ true);
                        } catch (final SvnAclNoSuchGroupException ex) {
                            // Problem with the repository permission or group definition
                            // (this problem only can occur if user interface validation not works)
                            log.error("Repository '" + repository + "' contains invalid permissions or group definitions: '"
                                    + authz.getAbsolutePath() + "' is probably corrupt", ex);

                            allAclEntries.write(repository, writer, /*keepHomeUser*/ false);
                        }
                        done = true;
                    } finally {
                        writer.close();
                    }
                    if (done) {
                        authz.delete();
                        temp.renameTo(authz);
                    }
                } finally {
                    try {
                        temp.delete();
                    } catch (final Throwable ignore) {
                    }
                }
            } catch (final Throwable ex) {
                log.error("Writing " + authz.getAbsolutePath() + " failed", ex);
            } finally {
                if (log.isDebugEnabled()) {
                    log.debug("Written " + authz.getAbsolutePath() + " in elapsed "
                            + (System.currentTimeMillis() - start) + " ms");
                }
            }
        }
    }

	/** {@inheritDoc} */
    @Override
    public Validator getValidator() {
        return validator;
    }

	/** {@inheritDoc} */
    @Override
    public void afterLocalRepositoryCreated(UserDto user, ScmRepositoryDto repository, boolean dump) throws ScmException {
    	// The superclass runs first; hook scripts and the default source directory are set only
    	// for a locally managed repository whose directory exists. Unlike load, no first-entry
    	// fallback is used here, so only a root trunk is accepted.
    	super.afterLocalRepositoryCreated(user, repository, dump);
        if (repository != null && repository.isLocalManagedRepository()) {
            // Creates the commit messages validation scripts,
            // this may only take place when a local repository dir is existing.
            File repositoryDir = getRepositoryDir(repository);
            try {
                generateHookScripts(repositoryDir);
            }catch (IOException e) {
                throw new ScmException("Unable to generate hook scripts", e);
            }
            setDefaultSourceDirectory(repository, /*takeFirstEntryAsDefault=*/ false);
        }
    }

    /**
     * Does nothing if a source package is already set. Any exception, including ScmException, is
     * logged and swallowed, so a failed lookup never aborts the calling create or load.
     */
    private void setDefaultSourceDirectory(ScmRepositoryDto repository, boolean takeFirstEntryAsDefault) throws ScmException {
        try {
            if (StringUtils.isBlank(repository.getSourcePackage())) {
                // The session cache is reset so findById reloads the repository record instead of
                // returning a cached copy.
                SessionCache.reset();
                repository = scmRepositoryDao.findById(repository.getId());
                if (repository != null) {
                    // The reloaded record is cloned before setSourcePackage, so the cached
                    // instance is not changed before the update.
                    repository = repository.clone();
                    String sourceDir = findDefaultSourceDirectory(repository, takeFirstEntryAsDefault);
                    if (!StringUtils.isBlank(sourceDir)) {
                        logger.info("Setting default source directory to <" + sourceDir + ">");
                        repository.setSourcePackage(sourceDir);
                        scmRepositoryDao.update(repository);
                    }
                }
            }
        } catch (Exception ex) {
            logger.warn("Can not determine default source directory for repository:" + repository, ex);
        }
    }

    /**
     * Lists the repository root. A "trunk" entry always wins; otherwise, with
     * takeFirstEntryAsDefault and a blank source package, the first listed entry is used. For
     * example [branches, tags, trunk] gives trunk; [src, doc] gives src with the flag true and
     * null with it false.
     */
    private String findDefaultSourceDirectory(ScmRepositoryDto repository, boolean takeFirstEntryAsDefault) throws ScmException {
        // Works on a clone so the listing cannot change the caller's object.
        repository = repository.clone();

        final String TRUNK = "trunk";

        List<ScmDirEntry> entries = scmRepositoryManager.list(repository, "");
        for (ScmDirEntry entry : entries) {
            if (TRUNK.equals(entry.getName())) {
                return TRUNK;
            }
        }

        if (StringUtils.isBlank(repository.getSourcePackage()) && takeFirstEntryAsDefault && !entries.isEmpty()) {
            // we are happy with anything
            return entries.get(0).getName();
        }

        // A null result makes setDefaultSourceDirectory leave the source package unset.
        return null;
    }

    @Override
    public boolean skipRepository(ScmRepositoryDto repository) {
        // Null is decided by the superclass; repositories that are not locally managed are never
        // skipped.
        if (repository == null) {
            return super.skipRepository(repository);
        }

        if (!repository.isLocalManagedRepository()) {
            return false;
        }

        try {
            ScmRepository scmRepo = getScmRepository(repository, /*write=*/false);
            // Requires the provider to be an AbstractSvnScmProvider; a ClassCastException is not
            // caught here.
            if (((AbstractSvnScmProvider)getProvider()).directoryExists(scmRepo, repository.getSourcePackage())) {
                // source package directory exists
                return false;
            }
        } catch (ScmException e) {
            // An ScmException is only logged and falls through to skipping, so an unreadable
            // repository is treated like a missing source directory.
            logger.warn(e);
        }

        // Reached when the source package directory does not exist or could not be checked.
        logger.info("Skipping repository synchronization, repository:<" + repository + ">, source-package: <" + repository.getSourcePackage() + ">");

        return true;
    }
}
