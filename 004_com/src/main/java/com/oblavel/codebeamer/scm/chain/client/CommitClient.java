/*
 * Command-line entry point for SCM hooks. It scans the arguments for -mode, -sleep, -ref, -root
 * and -stdin and picks a repository type from the mode prefix. It hands the mode and the unchanged
 * argument list to the matching AbstractScmClient, whose result becomes the process exit code.
 * When -stdin names an existing file, System.in is redirected to that file for the client to read,
 * and the file is deleted at the end. On a non-zero exit the server response, if there is one, is
 * printed to stderr before System.exit.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The purpose of this class is to implement SCM call back client which collects information about
 * commits and sends it to codebeamer.
 */
public class CommitClient {
    /**
     * Logger.
     */
    private static Logger logger = Logger.getLogger(CommitClient.class);

    /**
     * NumberFormat
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Main
     */
    public static void main(String[] args) {
        long beginTime = System.currentTimeMillis();
        int exit = 0;
        AbstractScmClient client = null;
        File stdinFile = null;

        try {
            Locale.setDefault(Locale.ENGLISH);
            String repository = null; // git: -root
            String revision = null; //use full string: "-ref refs/heads/master 2be3 b22e"
            String mode = "";
            int sleep = 0;

            for (int i = 0; i < args.length; i++) {
                String optLower = args[i].trim().toLowerCase();
                // Options are matched by case-insensitive prefix and taken only when a value
                // follows them. The mode is lower-cased, so "GIT_POST_RECEIVE" becomes
                // "git_post_receive".
                if (optLower.startsWith("-mode") && i < (args.length - 1)) {
                    mode = args[++i].toLowerCase().trim();
                    if (mode.contains("post")) {
                        logger.info("Client will not wait for server response");
                    }
                } else if (optLower.startsWith("-sleep") && i < (args.length - 1)) {
                    try {
                        // A non-numeric value is ignored, and sleep stays 0.
                        sleep = Integer.parseInt(args[++i].trim());
                    } catch (NumberFormatException ex) {
                    }
                } else if (optLower.startsWith("-ref") && i < (args.length - 1)) {
                    // -ref consumes every remaining argument, so options after it are not parsed
                    // here. For example, -ref refs/heads/master 2be3 b22e gives "refs/heads/master
                    // 2be3 b22e".
                    revision = "";
                    while (++i < args.length) {
                        revision += (args[i].trim() + " ");
                    }
                    revision = revision.trim();
                } else if (optLower.startsWith("-root") && i < (args.length - 1)) {
                    repository = args[++i].trim();

                    //hook may provide repository with .git/ name: we don't want this!
                    if (repository.endsWith("/.git")) {
                        // Cuts the path at its last slash, so "/srv/repo/.git" becomes
                        // "/srv/repo".
                        int sp = repository.lastIndexOf('/');
                        repository = repository.substring(0, sp); //remove .git/ from the end
                    }
                } else if (optLower.startsWith("-stdin") && i < (args.length - 1)) {
                    String fileName = args[++i].trim();
                    // An empty name or "#" keeps the process stdin. A name that is not an existing
                    // regular file is silently ignored.
                    if ((fileName.length() == 0) || fileName.equals("#")) {
                        //using stdin
                    } else {
                        File sf = new File(fileName);
                        if (sf.isFile()) {
                            stdinFile = sf;
                            // Redirecting System.in here means the client later reads this file as
                            // if it were stdin.
                            System.setIn(new FileInputStream(stdinFile));
                        }
                    }
                }
            }

            logStart(mode, args, stdinFile);
            ScmRepositoryType type = getTypeForMode(mode);
            // An unrecognized mode creates no client, and the run ends with exit code 0.
            if (type != null) {
                client = AbstractScmClient.getClientForType(type);
                // The full argument array is passed on so that the client can read its own
                // options, such as -url.
                exit = client.parseInputAndSend(mode, args);
            }

            long elapsedTime = System.currentTimeMillis() - beginTime;
            logger.info("Closing SCM session (exit code: " + exit + " time: " + numberFormat.format(elapsedTime) + " ms.) ------------------------------------");
            if (sleep > 0) {
                try {
                    // -sleep is given in seconds. The pause comes after the session is logged as
                    // closed and before the process exits.
                    Thread.sleep(sleep * 1000);
                } catch (InterruptedException e) { }
            }
        } catch (Throwable ex) {
            // Any Throwable, including errors from parsing or sending, becomes exit code 1 instead
            // of propagating.
            logger.fatal("CommitClient aborted by exception ------------------------------------", ex);
            exit = 1;
        }

        // Runs outside the try block, so the stdin file is removed after a failure as well.
        if (stdinFile != null) {
            String fileName = stdinFile.getAbsolutePath();
            boolean deleted = stdinFile.delete();
            if (logger.isDebugEnabled()) {
                logger.debug("Deleted: " + deleted + " <" + fileName + "> ");
            }
        }
        // The server reply is printed only on failure and only if one was received, so the hook
        // can show it to the committer.
        if (exit != 0 && client != null && client.getResponse() != null) {
            System.err.println(client.getResponse());
        }
        System.exit(exit);
    }

    private static ScmRepositoryType getTypeForMode(String mode) {
        // Matching is done on the prefix of the raw mode. git_post_receive gives git; verifymsg or
        // loginfo gives cvs; hg_pre_update gives hg; svn_post_commit gives svn. Anything else
        // gives null.
        if (mode.startsWith("git")) {
            return ScmRepositoryType.git;
        } else if (mode.startsWith("commit") || mode.startsWith("verify") || mode.startsWith("log")) {
            return ScmRepositoryType.cvs;
        } else if (mode.startsWith("hg")) {
            return ScmRepositoryType.hg;
        } else if (mode.startsWith("svn")) {
            return ScmRepositoryType.svn;
        }

        return null;
    }

    private static void logStart(String mode, String[] args, File stdinFile) {
        String jvmVendor = System.getProperty("java.vm.vendor");
        String jvmRuntimeVersion = System.getProperty("java.runtime.version");
        String userName = System.getProperty("user.name");
        String workingDir = System.getProperty("user.dir");
        logger.info("Starting SCM session (version: " + getVersion() + ") ---------------------------------");

        // Dividing maxMemory, which is in bytes, by 1024*1024 gives whole megabytes, rounded down.
        long heapSize = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        logger.info("JVM: " + jvmVendor + ";" + jvmRuntimeVersion + " max-heap-size: " + numberFormat.format(heapSize) + "MB");
        logger.info("Mode <" + mode + "> user <" + userName + "> in working dir <" + workingDir + ">");
        if (stdinFile != null && logger.isDebugEnabled()) {
            logger.debug("Setting stdin to <" + stdinFile.getAbsolutePath() + "> length: " + stdinFile.length());
        }
        logArgs(args);

        // The directory listing is produced only at trace level, although listDir itself writes at
        // debug level.
        if (logger.isTraceEnabled()) {
            listDir(workingDir);
        }
    }

    private static void listDir(String dir) {
        File wd = new File(dir);
        logger.debug("Dir: " + wd.getAbsolutePath() + " read: " + wd.canRead() + " write: " + wd.canWrite());
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] files = wd.listFiles();
        if (files == null) {
            logger.debug("No files found");
            return;
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            logger.debug((i + 1) + " [" + (file.isDirectory() ? "DIR" : "FILE") + "]"
                    + " name: " + file.getName()
                    + " length: " + NumberFormat.getInstance().format(file.length())
                    + " read: " + file.canRead() + " write: " + file.canWrite());
        }
    }

    private static void logArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String opt = args[i];
            logger.info("\t" + (i + 1) + " <" + opt + ">");
        }
    }

    /**
     * Builds the main version, then the minor version joined with a space unless it starts with a
     * dot, then the build date in parentheses. With build.date missing, main A and minor .B give
     * "A.B(#)", and main A with minor B gives "A B(#)".
     */
    private static String getVersion() {
        Properties properties = getProperties();
        String version_main = properties.getProperty("version.main");
        String version_minor = properties.getProperty("version.minor");
        String build_date = properties.getProperty("build.date");
        if (build_date == null) {
            build_date = "#";
        }

        String version = (version_main == null) ? "" : version_main;

        if ((version_minor == null) || (version_minor.length() == 0)) {
        } else {
            if (!version_minor.startsWith(".")) {
                version += ' ';
            }
            version += version_minor;
        }
        version += "(" + build_date + ")";

        return version;
    }

    private static Properties getProperties() {
        // The file is loaded from the classpath root. A missing resource or a read error leaves
        // the Properties empty, so getVersion returns "(#)".
        String url = "/cb-build.properties";
        Properties properties = new Properties();
        try {
            InputStream in = CommitClient.class.getResourceAsStream(url);
            if (in != null) {
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException ex) {
        }
        return properties;
    }
}
