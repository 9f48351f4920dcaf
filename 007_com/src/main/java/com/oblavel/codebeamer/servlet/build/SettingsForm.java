/*
 * Holds the values of a build's settings page and fills them in from either a stored build or
 * defaults. On reset it applies fixed defaults and copies build_id and forward from the request.
 * For a GET with a positive build_id it then calls setInitValues. setInitValues copies the stored
 * build's fields into the form, converting stored seconds into hours and minutes. validate adds
 * two checks once the base validation has passed: a new build's name must not already exist in the
 * repository, and for distributed repositories the build file must lie inside an allowed
 * directory.
 */
package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.BuildManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;

public class SettingsForm extends DynaTrimValidatorForm {
    private static final Logger log = Logger.getLogger(SettingsForm.class);

    private static final ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();

    /**
     * Publishes the build-file choices as xmlFileCollection. When there is a repository the list
     * has the fixed "Statistical Build" entry at index 0; with a null repository it is stored
     * empty.
     */
    private void createXmlFilesList(final ScmRepositoryDto repository) {
        List<LabelValueBean> xmlFiles = new ArrayList<LabelValueBean>();

        if (repository != null) {
            Collections.sort(xmlFiles, new CompareToIgnoreCase());

            xmlFiles.add(0, new LabelValueBean("Statistical Build", "/config/ant/dail-proj-stat.xml"));
        }

        set("xmlFileCollection", xmlFiles);
    }

    /**
     * Derives the default properties text from the ANT_OPTS system property, one -D definition per
     * line with the -D removed. For example "-Xmx512m -Dfoo=1 -Dbar=2" first yields "foo=1" (the
     * text up to the next " -D"), keeps "-Dbar=2", then yields "bar=2" and ends, giving
     * "foo=1\nbar=2". Options without -D are skipped. The field is left untouched when ANT_OPTS is
     * unset or contains no -D.
     */
    protected void setDefaultProperties() {
        String sys_prop = System.getProperty("ANT_OPTS");
        if (sys_prop != null) {
            String properties = "";
            int off = -1;
            while ((off = sys_prop.indexOf("-D")) != -1) {
                int endoff = sys_prop.indexOf(" -D", off + 2);
                if (endoff == -1) {
                    endoff = sys_prop.length();
                }
                properties = properties + sys_prop.substring(off + 2, endoff).trim() + "\n";
                // When the last definition reaches the end of the string, the remainder is cleared
                // so the loop stops. Otherwise the text after the space before the next -D is kept
                // for the next pass.
                if (endoff == sys_prop.length()) {
                    sys_prop = "";
                } else {
                    sys_prop = sys_prop.substring(endoff + 1);
                }
            }
            properties = properties.trim();
            if (properties.length() != 0) {
                set("properties", properties);
            }
        }
    }

    /**
     * Chooses the repository in one of two ways. With a positive build_id it comes from the loaded
     * build, which may be null. Otherwise it is looked up by the repositoryId request parameter.
     */
    public void setInitValues(HttpServletRequest request) {
        ControllerUtils.getCurrentProject(request);
        ScmRepositoryDto repository = null;

        BuildDto build = null;

        // A missing, blank or non-numeric build_id becomes 0 here, which is treated as a new
        // build.
        int buildId = NumberUtils.toInt(StringUtils.trimToNull(getString("build_id")));

        if (buildId > 0) {
            build = BuildManager.getInstance().findById(ControllerUtils.getCurrentUser(request), Integer.valueOf(buildId));
            repository = build != null ? build.getRepository() : null;
        } else {
            Integer repositoryId = Integer.valueOf(request.getParameter("repositoryId"));
            repository = scmRepositoryManager.findById(repositoryId);
        }

        if (build != null) {
            set("name", build.getName());
            set("description", build.getDescription());
            set("descriptionFormat", build.getDescriptionFormat());
            set("targets", build.getTargets());
            set("properties", build.getProperties());
            set("classpath", build.getClassPath());

            if (build.getRunStats() != null) {
                set("metrics_run", build.getRunStats());
            }

            if (build.getBuildAfterCommit() != null) {
                set("server_run_after_commit", build.getBuildAfterCommit());
            }

            // Maps the stored flag to the form's radio values: "Y" becomes "period" and "N"
            // becomes "every". Any other value passes through trimmed, and null becomes "".
            String server_run = StringUtils.trimToEmpty(build.getServerRun());
            if (server_run.equalsIgnoreCase("Y")) {
                server_run = "period";
            } else if (server_run.equalsIgnoreCase("N")) {
                server_run = "every";
            }
            set("server_run", server_run);

            log.debug("server_run: " + server_run);

            if (build.getLevel() != null) {
                set("level", build.getLevel().toString());
            }
            set("build_filename", build.getBuildFileName());

            if (build.getBuildInterval() != null) {
                Number interval = build.getBuildInterval();
                // The stored interval is converted from seconds by integer division, so 7200 gives
                // 2 and 5400 is cut to 1.
                int iv = interval.intValue() / (60 * 60);

                set("build_interval", Integer.toString(iv)); // in hours
                log.debug("build_interval: " + build.getBuildInterval());
            }

            if (build.getDelayAfterCommit() != null) {
                Number interval = build.getDelayAfterCommit();
                set("delay_after_commit", Integer.toString(interval.intValue() / (60))); // in min
                log.debug("delay_after_commit: " + build.getDelayAfterCommit());
            }

            if (build.getStatus() != null) {
                set("status", build.getStatus());
            }

            if (build.getSuccessNotificationForumId() != null) {
                set("success_notif_forum_id", build.getSuccessNotificationForumId().toString());
            }

            if (build.getFailureNotificationForumId() != null) {
                set("failed_notif_forum_id", build.getFailureNotificationForumId().toString());
            }
        } else {
            set("server_run", "period");
            set("status", Boolean.TRUE);
            set("level", Integer.toString(1));

            setDefaultProperties();
        }

        createXmlFilesList(repository);

        // For new builds only, the entry at index 1 of the file list, when present, is used as the
        // preselected build file.
        if (buildId <= 0) {
            List files = (List) get("xmlFileCollection");

            if (files.size() > 1) {

                LabelValueBean lv = (LabelValueBean) files.get(1);
                set("build_filename", lv.getValue());
            }
        }
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

        // a failing scheduler lookup must not prevent the form from being reset
        try {
            // Stored as a request attribute, not a form field, so the page can show when the next
            // scheduled build runs.
            request.setAttribute("startBuildDate", BackgroundBuildTimerTask.getNextScheduledNightlyBuildExecutionTime(request));
        } catch (Throwable ex) {
            log.error(ex.toString(), ex);
        }

        // A request attribute set earlier in the same request takes precedence over the submitted
        // parameter.
        String build_id = (String) request.getAttribute("build_id");
        if (build_id == null) {
            build_id = request.getParameter("build_id");
        }
        if (build_id != null) {
            set("build_id", build_id);
        }

        String forward = (String) request.getAttribute("forward");
        if (forward == null) {
            forward = request.getParameter("forward");
        }
        if (forward != null) {
            set("forward", forward);
        }

        set("status", Boolean.FALSE);
        set("synchronization", Boolean.FALSE);

        set("build_interval", "1");
        set("delay_after_commit", "5");

        // a build's Edit (a GET of its settings) shows the build as saved
        if ("GET".equalsIgnoreCase(request.getMethod()) && NumberUtils.toInt(build_id) > 0) {
            setInitValues(request);
        }
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        final ActionErrors errors = super.validate(mapping, request);

        // 0 or less means the form creates a new build, so the duplicate-name check runs only in
        // that case.
        int buildId = NumberUtils.toInt(StringUtils.trimToNull(getString("build_id")));

        Integer repositoryId = Integer.valueOf(request.getParameter("repositoryId"));
        ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);

        // The extra checks run only when the base validation found nothing. Without a matching
        // repository the base errors are returned unchanged.
        if (repository != null && errors.isEmpty()) {
            if (buildId <= 0) {
                String newBuildName = getString("name");

                List<BuildDto> builds = BuildManager.getInstance().findByRepositoryId(null, repository.getId());

                // Names are compared exactly, including case. Each stored build with the same name
                // adds its own message.
                for (BuildDto build : builds) {
                    if (build != null && build.getName().equals(newBuildName)) {
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("build.admin.name.exists", newBuildName));
                    }
                }
            }

            try {
                // check build file

                String buildFileName = (String) get("build_filename");
                // The build file location is checked only for distributed repositories. For other
                // repositories any file name passes.
                boolean distributed = scmRepositoryManager.isDistributed(repository);
                if (distributed) {
                    buildFileName = StringUtils.trimToNull(buildFileName);

                    if (buildFileName != null) {
                        File buildFile = new File(buildFileName);

                        // A name that does not point to an existing file is resolved against the
                        // repository's source directory. It must exist there and stay inside it,
                        // so a name such as "../x.xml" that leaves the directory is rejected.
                        if (!buildFile.isFile()) {
                            // if not found directly, try relative to source dir
                            File sourceDir = scmRepositoryManager.getRepositorySourceDir(repository);
                            buildFile = new File(sourceDir, buildFileName);

                            if (!buildFile.isFile() || !isUnder(buildFile, sourceDir)) {
                                errors.add("build_filename", new ActionMessage("build.file.missing", buildFileName));
                            }
                        } else {
                            // file exists, make sure it's under the repository base path

                            File minBasePath = CBPaths.getInstance().getRepositoryDir();

                            // A file found by its given path is accepted only inside the
                            // repository directory from CBPaths.
                            if (!isUnder(buildFile, minBasePath)) {
                                errors.add("build_filename", new ActionMessage("build.file.missing", buildFileName));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // A failure during these checks is only logged, and the errors collected so far
                // are returned, so the form can still pass.
                log.error(ex);
            }
        }
        return errors;
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved before the test. Appending
     * the separator stops "/data/repo2" from counting as under "/data/repo". An IOException counts
     * as not under.
     */
    private static boolean isUnder(File file, File base) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }
}
