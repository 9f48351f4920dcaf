/*
 * Validates SCM repository settings entered on a project form, and also serves as a valang
 * function that reports whether a repository name is still free in a project. As a Spring
 * Validator, validate hands off to doValidate. doValidate reads the form into the scmForm field
 * and runs a per-type check (CVS, SVN, CCM, PVCS, VSS, Mercurial or Git). Those checks read and
 * sometimes rewrite that form. If the check passes, it resolves credentials, builds an SCM URL and
 * pings the repository through ScmManager, turning SCM exceptions into field errors.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectPreferencesDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryPathException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springmodules.validation.valang.functions.AbstractFunction;
import org.springmodules.validation.valang.functions.Function;
import org.springmodules.validation.valang.functions.TargetBeanFunction;

/**
 * This function takes 3 parameters (path, type, projectId)
 * and checks if it's free for a new repository
 */
public class ScmRepositoryValidatorFunction extends AbstractFunction implements Validator {
	private static final Logger log = Logger.getLogger(ScmRepositoryValidatorFunction.class);

	private Crypter crypter = Crypter.getInstance();

	private UserDao userDao = UserDaoImpl.getInstance();

	private ProjectPreferencesDao projectPreferencesDao = ProjectPreferencesDaoImpl.getInstance();

	private ScmManager scmManager = ScmManager.getInstance();

	/**
	 * Holds the form of the validation in progress; doValidate overwrites it on every call, and
	 * each private validate method reads or rewrites it, so they only work after doValidate has
	 * set it.
	 */
	private ScmProjectSettingsForm scmForm = null;

	/**
	 * When true, validateSvn does not require the package ("Folder") field.
	 */
	private boolean allowEmptySvnPackage = false;

	public boolean isAllowEmptySvnPackage() {
		return allowEmptySvnPackage;
	}

	public void setAllowEmptySvnPackage(boolean allowEmptySvnPackage) {
		this.allowEmptySvnPackage = allowEmptySvnPackage;
	}

	/**
	 * Wraps a single TargetBeanFunction, so in doValidate argument 0 yields the validated target
	 * itself, which must be a ScmProjectSettingsForm.
	 */
	public ScmRepositoryValidatorFunction() {
		super(new Function[]{new TargetBeanFunction()}, 0, 0);
	}

	/**
	 * Valang constructor: exactly three arguments, read by doGetResult as name, type and project
	 * id.
	 */
	public ScmRepositoryValidatorFunction(Function[] arguments, int line, int column) {
		super(arguments, line, column);
		definedExactNumberOfArguments(3);
	}

	/**
	 * Returns true only when the name is non-empty, the project id parses as an integer and the
	 * managed repository configuration for that project and type has no entry with that name.
	 */
	protected Object doGetResult(Object target) throws Exception {
		String name = getArguments()[0].getResult(target).toString();
		String type = getArguments()[1].getResult(target).toString();
		String projId = getArguments()[2].getResult(target).toString();
		
		try {
			if (!StringUtils.isEmpty(name)) {
				ManagedRespositoryConfiguration setup = ManagedRespositoryConfiguration.getInstance(Integer.parseInt(StringUtils.trimToEmpty(projId)), type);
				return !setup.exists(name);
			}
		} catch (NumberFormatException nfe) { }
		return Boolean.FALSE;
	}
	
	protected void doValidate(Object target, Errors errors) throws Exception {
		scmForm = (ScmProjectSettingsForm) getArguments()[0].getResult(target);
		
		boolean isRepositoryValid = false;
		
		// remember what kind of SCM was selected
		String scmType = scmForm.getType();
		// An unrecognised type matches no branch, leaves isRepositoryValid false and ends
		// validation with no error recorded.
		if (SupportedScmType.CVS.equals(scmType)) {
			isRepositoryValid = validateCvs(errors);
		} else if (SupportedScmType.SVN.equals(scmType)) {
			isRepositoryValid = validateSvn(errors);
		} else if (SupportedScmType.CCM.equals(scmType)) {
			isRepositoryValid = validateCcm(errors);
		} else if (SupportedScmType.PVCS.equals(scmType)) {
			isRepositoryValid = validatePvcs(errors);
		} else if (SupportedScmType.VSS.equals(scmType)) {
			isRepositoryValid = validateVss(errors);
		} else if (SupportedScmType.HG.equals(scmType)) {
			// validate Mercurial
			isRepositoryValid = validateDistributed(errors, ".hg");
		} else if (SupportedScmType.GIT.equals(scmType)) {
			// validate Git
			isRepositoryValid = validateDistributed(errors, ".git");
		}

		// no need to continue on error
		if (!isRepositoryValid) {
			return;
		}

		String usr = scmForm.getUser();
		String pwd = scmForm.getPassword();
        // A blank or non-numeric port becomes -1.
        int scmPort = NumberUtils.toInt(scmForm.getPort(), -1);
		
		try {
			// The user field may hold a numeric user id; anything else gives -1 and skips the
			// credential lookup.
			int userId = NumberUtils.toInt(scmForm.getUser(), -1);
			UserDto signedIn = ControllerUtils.getCurrentUser(ControllerUtils.getCurrentRequest());
			ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(scmForm.getProjectId());
			ScmRepositoryDto stored = (preferences != null ? preferences.getRepository() : null);
			// we should populate the login and password for the selected user: the signed-in user, or the user that the project's repository stores with "#"
			if (userId > 0 && "#".equals(scmForm.getPassword()) && ((signedIn != null && signedIn.getId().intValue() == userId)
					|| (stored != null && "#".equals(stored.getPassword()) && scmForm.getUser().equals(stored.getUser())))) {
				UserDto u = userDao.findById(userId);
				if (u != null) {
					usr = u.getName();
					pwd = crypter.decrypt(u.getUnused1(), Config.getCryptographyKey());
				}
			}
			// Builds the URL from the possibly replaced credentials. The credentials are also set
			// on the provider repository before the ping.
			String scmUrl = scmManager.makeScmUrl(scmForm.getType(), scmForm.getRepository(), usr, pwd, scmForm.getProtocol(), scmForm.getHost(), scmPort, scmForm.getScmPackage());
			ScmRepository scmRepository = scmManager.makeScmRepository(scmUrl);
			ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
			scmRepository.getProviderRepository().setUser(usr);
			scmRepository.getProviderRepository().setPassword(pwd);
			provider.ping(scmRepository);
		} catch (ScmException ex) {						
			// Only SVN separates path failures from repository failures; every other type, and any
			// other SVN exception, falls through to the generic repository error below.
			if (SupportedScmType.SVN.equals(scmType)) {
				// we do this only for SVN at the moment
				if (ex instanceof ScmRepositoryPathException) {							
					// this must have been a wrong path -> path of the Url is not OK
					errors.rejectValue("package", "scc.error", new Object[] {ex.getMessage()}, "SCM exception: {0}");
					// no further processing needed
					return;
				} else if (ex instanceof ScmRepositoryException) {
					// Pings again with a null package. If the checkout root answers, no error is
					// recorded at all; only a second failure is reported, against the repository
					// field.
					try {
						// retry without the package to check if the check out root can be accessed
						String scmUrl = scmManager.makeScmUrl(scmForm.getType(), scmForm.getRepository(), usr, pwd, scmForm.getProtocol(), scmForm.getHost(), scmPort, null);
						ScmRepository scmRepository = scmManager.makeScmRepository(scmUrl);
						ScmProvider provider = scmManager.getProviderByRepository(scmRepository);
						scmRepository.getProviderRepository().setUser(usr);
						scmRepository.getProviderRepository().setPassword(pwd);
						provider.ping(scmRepository);					
					} catch (ScmException scmEx) {
						// there was an exception when we tried the second time
						errors.rejectValue("repository", "scc.error", new Object[] {scmEx.getMessage()}, "SCM exception: {0}");
					}
					// no further processing needed
					return;
				}				
			}		
			errors.rejectValue("repository", "scc.error", new Object[] {ex.getMessage()}, "SCM exception: {0}");
		}

	}

    public void setScmForm(ScmProjectSettingsForm scmForm) {
	    this.scmForm = scmForm;
    }

	/**
	 * VSS needs a package, and the package is normalised to an absolute form, e.g. "proj" becomes
	 * "/proj".
	 */
	private boolean validateVss(final Errors errors) {
		if (scmForm.getScmPackage().length() == 0) {
			ValidationUtils.rejectIfEmpty(errors, "package", "scc.project.label");
			return false;
		}

		if (!scmForm.getScmPackage().startsWith("/")) {
			scmForm.setScmPackage("/" + scmForm.getScmPackage());
		}
		
		return true;
	}
    
    /**
     * PVCS accepts only a repository path that names an existing local directory.
     */
    private boolean validatePvcs(final Errors errors) {
    	if (scmForm.getRepository().length() == 0) {
			ValidationUtils.rejectIfEmpty(errors, "repository", "proj.admin.cmvc.cvspath");
			return false;
		}
    	
		File repdir = new File(scmForm.getRepository());
		if (!repdir.isDirectory()) {
			errors.rejectValue("repository", "proj.admin.cmvc.invalid.cvspath", new Object[] {scmForm.getRepository()}, scmForm.getRepository());
			return false;
		}
		return true;
    }

	/**
	 * A blank host means a local CCM repository, whose directory must contain a "db" subdirectory;
	 * with a host set, only a non-blank repository is required.
	 */
	private boolean validateCcm(final Errors errors) {
		if (StringUtils.isBlank(scmForm.getRepository())) {
			ValidationUtils.rejectIfEmpty(errors, "repository", "proj.admin.cmvc.cvspath");
			return false;
		}
		
		if (StringUtils.isBlank(scmForm.getHost())) {
			File repdir = new File(scmForm.getRepository());
			File rep_dbDir = new File(repdir, "db");
			if (!rep_dbDir.isDirectory()) {
				errors.rejectValue("repository", "proj.admin.cmvc.invalid.cvspath", new Object[] {scmForm.getRepository()}, scmForm.getRepository());
				return false;
			}
		}
		
		return true;
	}
    
    private boolean validateSvn(final Errors errors) {
    	String repos = scmForm.getRepository();
    	if (StringUtils.isBlank(repos)) {
    		errors.rejectValue("repository", "errors.required", new Object[]{ "\"Url\"" }, "\"Url\" is required");
    		return false;
    	}
    	
    	// The package rule only records an error; it does not stop the URL checks below.
    	if (!allowEmptySvnPackage) {
    		ValidationUtils.rejectIfEmpty(errors, "package", "errors.required", new Object[]{ "\"Folder\"" });
    	}
    	
		String fileScheme = "file://";
		if (repos.startsWith(fileScheme)) { // check local file repository only
			String path = repos.substring(fileScheme.length()).trim();
			String localhost = "localhost";
			if (path.startsWith(localhost)) {
				path = path.substring(localhost.length());
			}
			
			File location = new File(path);
			// an SVN repository always contains a 'conf', 'locks' and 'hooks' folder
			File reposDir = null;
			// Walks from the given path up through its parents until one holds hooks, conf and
			// locks. reposDir ends null only when no ancestor qualifies.
			for (reposDir = location; reposDir != null; reposDir = reposDir.getParentFile()) {
				if (isValidSvnReposDir(reposDir)) {
					break;
				}
			}
			if (reposDir == null) {
				errors.rejectValue("repository", "errors.svn.invalid.path", new Object[] {scmForm.getRepository()}, scmForm.getRepository());
				return false;
			}
			
			if (!location.equals(reposDir)) {
				String repdir = reposDir.getAbsolutePath();
				String fullPath = location.getAbsolutePath();
				log.debug("Repository dir: <" + repdir + "> path: <" + fullPath + ">");
				if (repdir.length() < fullPath.length()) {
					// fix the URL
					scmForm.setRepository(fileScheme + "/" + repdir.replace('\\', '/'));
				}
			}
			
		} else {
			String svnHost = StringUtils.substringBetween(repos, "://", "/");
			log.debug("Hostname <" + svnHost + ">");
			if (StringUtils.isNotBlank(StringUtils.substringBefore(svnHost, ":"))) {
				svnHost = StringUtils.substringBefore(svnHost, ":"); // cut off the port number
				log.debug("Hostname <" + svnHost + ">");
			}
			
			if (StringUtils.isBlank(svnHost)) {
				errors.rejectValue("repository", "errors.malformed.url", new Object[] {scmForm.getRepository()}, scmForm.getRepository());
				return false;
			}
			
			try {
				// A DNS lookup only; an unresolvable host becomes a global error, not a field
				// error.
				InetAddress.getByName(svnHost);
			} catch (UnknownHostException e) {
				errors.reject("error.net.unknown.host", new Object[] {svnHost}, svnHost);
				return false;
			}
			
		}
    	
    	return true;
    }
    
    /**
     * A directory counts as an SVN repository when hooks, conf and locks all exist as
     * subdirectories.
     */
    private boolean isValidSvnReposDir(final File dir) {
		File hooks = new File(dir, "hooks");
		File conf = new File(dir, "conf");
		File locks = new File(dir, "locks");
		
		boolean ok = hooks.isDirectory() && conf.isDirectory() && locks.isDirectory();
		log.info(dir.getAbsolutePath() + " is a valid SVN repository: " + ok);
		return ok;
    }
    
    /**
     * Returns true in every case, so doValidate always goes on to the ping; the errors recorded
     * here are the only sign of a bad CVS setup.
     */
    private boolean validateCvs(final Errors errors) {
    	ValidationUtils.rejectIfEmpty(errors, "repository", "proj.admin.cmvc.cvspath");
		ValidationUtils.rejectIfEmpty(errors, "package", "proj.admin.cmvc.cvsmodule");
		
		// A protocol means a remote root: host and user are required, the host must resolve and a
		// given port must parse to a positive number.
		if (StringUtils.isNotBlank(scmForm.getProtocol())) {
			ValidationUtils.rejectIfEmpty(errors, "host", "proj.admin.cmvc.cvshost");
			try {
				/**
				 * Check network connection
				 */
				InetAddress.getByName(scmForm.getHost());
			} catch (UnknownHostException e) {
				errors.reject("error.net.unknown.host", scmForm.getHost());
			}
			
			ValidationUtils.rejectIfEmpty(errors, "user", "proj.admin.cmvc.cvsuser");
			
			// check for valid port number
			if (StringUtils.isNotBlank(scmForm.getPort())) {
				int p = NumberUtils.toInt(scmForm.getPort(), -1);
				if (p <= 0) {
					errors.reject("Invalid port");
				}
			}
		}
		
		// No protocol means a local root. It records an error when host is empty, clears the
		// credentials and requires a CVSROOT directory under the repository path.
		if (StringUtils.isBlank(scmForm.getProtocol())) {
			ValidationUtils.rejectIfEmpty(errors, "host", "proj.admin.cmvc.wrong.local.protocol");
			scmForm.setUser("");
			scmForm.setPassword("");
			
			/**
			 * Check repository path
			 */
			File repdir = new File(scmForm.getRepository());
			File cvsRootDir = new File(repdir, "CVSROOT");
			if (!cvsRootDir.isDirectory()) {
				errors.reject("proj.admin.cmvc.invalid.cvspath", new Object[] {scmForm.getRepository()}, scmForm.getRepository());
			}
		}
		
		return true;
	}

	/**
	 * Shared by Mercurial and Git; repositoryDir is the metadata folder name, and it also forms
	 * the error code, e.g. ".git" gives "errors.git.invalid.path".
	 */
	private boolean validateDistributed(final Errors errors, final String repositoryDir) {
		String repository = scmForm.getRepository();
    	if (StringUtils.isBlank(repository)) {
    		errors.rejectValue("repository", "errors.required", new Object[]{ "\"Url\"" }, "\"Url\" is required");
    		return false;
    	}
    	
		String fileScheme = "file://";
		if (repository.startsWith(fileScheme)) { // check local file repository only
			String path = StringUtils.trim(repository.substring(fileScheme.length()));
			String localhost = "localhost";
			if (path.startsWith(localhost)) {
				path = path.substring(localhost.length());
			}
			
			// Unlike SVN, no parent directories are searched: the given path itself must contain
			// the metadata folder.
			File location = new File(path);
			// Git/HG repository must have a <repositoryDir> folder inside
			if (!isValidDistributedReposDir(location, repositoryDir)) {
				errors.rejectValue("repository", "errors" + repositoryDir + ".invalid.path", new Object[] {scmForm.getRepository()}, scmForm.getRepository());
				return false;
			}
		} else {
			// Same host extraction and DNS check as the remote SVN branch.
			String hgHost = StringUtils.substringBetween(repository, "://", "/");
			log.debug("Hostname <" + hgHost + ">");
			if (StringUtils.isNotBlank(StringUtils.substringBefore(hgHost, ":"))) {
				hgHost = StringUtils.substringBefore(hgHost, ":"); // cut off the port number
				log.debug("Hostname <" + hgHost + ">");
			}
			
			if (StringUtils.isBlank(hgHost)) {
				errors.rejectValue("repository", "errors.malformed.url", new Object[] { scmForm.getRepository() }, scmForm.getRepository());
				return false;
			}
			
			try {
				InetAddress.getByName(hgHost);
			} catch (UnknownHostException e) {
				errors.reject("error.net.unknown.host", new Object[] {hgHost}, hgHost);
				return false;
			}
			
		}
		
		return true;
    }
	
	private boolean isValidDistributedReposDir(final File dir, final String dirName) {
		File repo = new File(dir, dirName);
		boolean isValid = repo.isDirectory();
		log.info(dir.getAbsolutePath() + " is a valid HG repository: " + isValid);
		return isValid;
	}
	
	/**
	 * True when CreateProjectForm is the given class or one of its subclasses, i.e. when the given
	 * class is CreateProjectForm or a supertype of it.
	 */
	public boolean supports(Class target) {
		return target.isAssignableFrom(CreateProjectForm.class);
	}

	/**
	 * Any exception from doValidate, including a failed cast of the target, becomes a global error
	 * whose code is the exception message.
	 */
	public void validate(Object target, Errors errors) {
		try {
			doValidate(target, errors);
		} catch (Exception ex) {
			errors.reject(ex.getMessage());
		}		
	}
}
