/*
 * Drives the Mercurial command-line client to carry out repository operations. Each operation
 * builds an argument list that starts with EXECUTABLE. It may then add "-R root" through
 * setLocalRepositoryParam, the encoding flags from setHgGlobalParameters, and finally the
 * subcommand and its options. The list goes to the inherited execute methods, whose line consumers
 * collect or parse the output. Working directory and output stream are provider state set right
 * before each execute, so every step must set them before running. Output containing a Mercurial
 * "abort: " line becomes an exception carrying that line. pull, push and update fall back to a
 * full clone through checkOut when the base path is not yet a repository.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DiffHtmlPrettyPrinter;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;
import com.oblavel.codebeamer.utils.OutputStreamLinesConsumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharEncoding;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.taskdefs.Execute;

/**
 * HgExeScmProvider: implementation of the ScmProvider interface, deal with Mercurial SCM.
 *
 */
public class HgExeScmProvider extends AbstractHgScmProvider{

   /**
    * Prefix Mercurial prints on fatal errors; createExceptionFromConsumer looks for its last
    * occurrence in collected output.
    */
   private static final String ABORT_MSG = "abort: ";
   /**
    * Not final: processExecute replaces it with the resolved path, and the new value is then
    * shared by every instance and later command.
    */
   public static String EXECUTABLE = "hg";
   /**
    * Revision name used by list when the caller gives a blank tag.
    */
   public final static String LATEST_HG_REV = "tip";
   /**
    * Read once when the class loads; passed to "--encoding" and used to encode the bytes that cat
    * and diff write to the caller's stream.
    */
   private static final String charsetName = Config.getSCCCharaterEncoding("hg");
   /**
    * Minute-precision pattern with a numeric zone offset, used to build the "-d" date filters in
    * changeLog.
    */
   private final static String  TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm Z";
   private final static String logStyleFileName = "cblog.style";
   /**
    * Lazily filled by getLogStyle and kept for the life of the class, so the style file path is
    * computed once.
    */
   private static File logStyle = null;
   
   private final DiffHtmlPrettyPrinter diffHtmlPrettyPrinter = DiffHtmlPrettyPrinter.getInstance();
   
   private final CBPaths cbPaths = CBPaths.getInstance(); 

   /**
    * Commands of Mercurial, which we supports at the moment.
    */
   protected enum BasicCommands {
      ADD("add"),
      ANNOTATE("annotate"),
      BUNDLE("bundle"),
      UNBUNDLE("unbundle"),
      CAT("cat"),
      CLONE("clone"),
      CHECKOUT("checkout"),
      COMMIT("commit"),
      DIFF("diff"),
      INIT("init"),
      LOG("log"),
      MERGE("merge"),
      PARENTS("parents"),
      PULL("pull"),
      PUSH("push"),
      ROOT("root"),
      SERVE("serve"),
      STATUS("status"),
      UPDATE("update"),
      IMPORT("import"),;

      /**
       * Subcommand name, appended after the executable and global options.
       */
      private String command;

      protected String getCommand() {
         return command;
      }

      BasicCommands( String command ) {
         this.command = command;
      }

   }

   /**
    * Turns clone and update output into "update" events. Once the line "resolving manifests" has
    * been seen, each later line starting with "getting " yields an event. The event's file is the
    * text after the first space, so "getting src/Main.java" reports src/Main.java, always with
    * progress 0.0.
    */
   protected class PullCommandConsumer extends ScmLoggerConsumer {
      public static final String preFileListLine = "resolving manifests";
      public static final String updateFilePrefix = "getting ";
     
      /**
       * Flips to true once and stays true for the rest of the command's output.
       */
      public boolean isUpdateEvent = false;

      private ScmEventHandler handler = null;

      PullCommandConsumer(ScmEventHandler handler) {
         this.handler = handler;
      }

     @Override
      public void consumeLine( String line ) {
         // Every line is logged by the parent consumer, whether or not a handler is set.
         super.consumeLine(line);

         if(handler != null) {
            // Tested before the header match below, so the "resolving manifests" line itself never
            // produces an event.
            if(isUpdateEvent && line.toLowerCase().startsWith(updateFilePrefix)) {
               ScmEvent event = new ScmEvent();
               event.setAction("update");

               event.setFile(new File(StringUtils.substringAfter(line, " ")));

               handler.handleEvent(event, 0.0);
            }

            // Trimmed, case-insensitive exact match against the header line.
            if(line.trim().compareToIgnoreCase(preFileListLine) == 0) {
               isUpdateEvent = true;
            }
         }
      }

   }


@Override
protected String getCharsetName() {	
	return HgExeScmProvider.charsetName;
}

/**
 * Prefers Mercurial's own message over the generic failure. When "abort: " occurs past the first
 * character of the trimmed output, the text runs from its last occurrence to the end of that line.
 * For example, "pulling\nabort: repository not found" gives "abort: repository not found".
 * Otherwise the original cause is returned unchanged.
 */
private ScmException createExceptionFromConsumer(ScmException cause, OutputStreamLineConsumer consumer) {
      String content = StringUtils.trimToEmpty(consumer.toString());

      if(content.lastIndexOf(ABORT_MSG) > 0) {
         String exceptionText = content.substring(content.lastIndexOf(ABORT_MSG));

         int lineEnd = exceptionText.indexOf('\n');
         if(lineEnd >= 0) {
            exceptionText = exceptionText.substring(0, lineEnd);
         }

         return new ScmException(exceptionText);
      }

      return cause;
   }

   /**
    * Runs "hg root" from the file set's base path, appends "-R" and the root it prints, and moves
    * the working directory to that root. Callers invoke it right after adding EXECUTABLE so that
    * "-R" precedes the subcommand. A null file set changes nothing, and the return value is always
    * null.
    */
   protected String setLocalRepositoryParam( List<String> cmd, ScmFileSet fileSet ) throws ScmException {
      if( fileSet != null ) {
         setWorkingDirectory(fileSet.getBasePath());

         // try to set root path
         List<String> localCmd = new ArrayList<String>();
         localCmd.add(EXECUTABLE);
         setHgGlobalParameters(localCmd, HgExeScmProvider.charsetName);
         localCmd.add(BasicCommands.ROOT.getCommand());

         OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
         try {
            execute(localCmd, consumer);

            // Backslashes become forward slashes so Windows roots work as the "-R" argument and as
            // a File path.
            String rootWorkingDir = consumer.toString().replace('\\','/');

            cmd.add("-R");
            cmd.add(rootWorkingDir);

            // Callers needing a narrower directory, such as updateAfterPull, add and commit, set
            // it again afterwards.
            setWorkingDirectory(new File(rootWorkingDir));
         } catch( ScmException e ) {
            throw createExceptionFromConsumer(e, consumer);
         }
      }

      return null;
   }

   /**
    * Adds "--encoding <charset>" and "-y" (non-interactive, so prompts get default answers instead
    * of blocking) only when the JVM supports the charset. Otherwise neither flag is added.
    */
   protected void setHgGlobalParameters(List<String> cmd, String encoding) {
      if( CharEncoding.isSupported(encoding) ) {
         cmd.add("--encoding");
         cmd.add(encoding);

         cmd.add("-y");
      }
   }

   /**
    * True only when the Mercurial metadata directory named by getScmSpecificFilename exists and
    * has at least one entry. Any throwable, such as a null listing, counts as false.
    */
   protected boolean isValidHgRepositoryPath( File path ) {
      File hgDir = new File(path, getScmSpecificFilename());

      try {
         return hgDir.isDirectory() && hgDir.list().length > 0;
      } catch( Throwable ex ) {
         return false;
      }
   }

   //HgBasicOperation operations

   public void cat(ScmRepository repository, ScmFileSet fileSet,
               String revision, OutputStream dst) throws ScmException {

      // cat needs a file set because the repository root and the file names both come from it.
      if( fileSet == null ) {
         throw new ScmException("You must provide fileSet");
      }
      // dst is registered as the provider's output stream before the command runs.
      setOutputStream(dst);

      List<String> cmd = new ArrayList<String>();

      cmd.add(EXECUTABLE);

      // Must run before the global parameters so "-R root" directly follows the executable.
      setLocalRepositoryParam(cmd, fileSet);

      setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);

      cmd.add(BasicCommands.CAT.getCommand());
      // Without "-r", Mercurial reads the working directory's parent revision.
      if( revision != null ) {
         cmd.add("-r");
         cmd.add(revision);
      }

      for( String file: fileSet.getFileList() ) {
         cmd.add(StringUtils.trimToNull(file));
      }

      OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
      try {
         execute(cmd, consumer);
         // The collected text is re-encoded with the configured charset before it reaches dst.
         dst.write(consumer.toString().getBytes(HgExeScmProvider.charsetName));
      } catch( ScmException scmEx ) {
         throw createExceptionFromConsumer(scmEx, consumer);

      }catch(IOException ioEx){
         throw new ScmException(ioEx);
    }
   }

   /**
    * When the base path is the repository's own location, selfCheckOut is true and the method only
    * runs "update -C" in place. Otherwise it clones into the base path. It first empties and
    * deletes the directory, then runs clone from the parent and passes the directory name as the
    * target. For base /work/proj the command runs in /work with arguments "clone [-r tag] <url>
    * proj".
    */
   public void checkOut(ScmRepository repository, ScmFileSet fileSet,
            boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
      if( fileSet == null ) {
         throw new ScmException("You must provide fileSet");
      }

      if( fileSet.getBasePath() == null ) {
         throw new ScmException("You must provide basePath");
      }

      if( selfCheckOut(repository, fileSet.getBasePath()) ) {
         updateAfterPull(BasicCommands.UPDATE.getCommand(), repository, fileSet, recursive, tag, handler);
         return;
      }

      // Ensures the directory and its parents exist so cleanDirectory has something to clean and
      // the parent is a valid working directory.
      fileSet.getBasePath().mkdirs();

      List<String> cmd = new ArrayList<String>();
      cmd.add(EXECUTABLE);
      setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);
      cmd.add(BasicCommands.CLONE.getCommand());

      tag = StringUtils.trimToNull(tag);
      if( tag != null ) {
          cmd.add("-r");
          cmd.add(tag);
      }

      setWorkingDirectory(fileSet.getBasePath().getParentFile());

      // The provider repository must be an HgScmProviderRepository; its string form is the clone
      // source.
      HgScmProviderRepository hgRepository = ((HgScmProviderRepository) repository.getProviderRepository());

      cmd.add(hgRepository.toString());

      String dirName = fileSet.getBasePath().getName();
      try {
       FileUtils.cleanDirectory(fileSet.getBasePath());
       fileSet.getBasePath().delete();
    }catch(IOException ex){
       throw new ScmException(ex);
    }

      cmd.add(dirName);

      // A consumer is attached only when a handler wants per-file update events.
      execute(cmd, (handler!=null ? new PullCommandConsumer(handler) : null), null);
   }

   /**
    * pull may itself clone through checkOut; the forced update then runs on the result.
    */
   public void update(ScmRepository repository, ScmFileSet fileSet,
               boolean recursive, String tag, ScmEventHandler handler) throws ScmException {

      pull(repository, fileSet, null, false);
      updateAfterPull(BasicCommands.UPDATE.getCommand(), repository, fileSet, recursive, tag, handler);
   }


   /**
    * Runs the given command with "-C", which discards uncommitted local changes, optionally with
    * "-r tag". A blank tag leaves the target to Mercurial's default. Events reach the handler
    * through PullCommandConsumer.
    */
   protected void updateAfterPull(String command, ScmRepository repository, ScmFileSet fileSet,
               boolean recursive, String tag, ScmEventHandler handler) throws ScmException {

      if( fileSet == null ) {
         throw new ScmException("You must provide fileSet");
      }

      if( fileSet.getBasePath() == null ) {
         throw new ScmException("You must provide basePath");
      }

      if( !isValidHgRepositoryPath(fileSet.getBasePath()) ) {
         throw new ScmException("Given local path is not (part of) a Mercurial repository");
      }

      List<String> cmd = new ArrayList<String>();

      cmd.add(EXECUTABLE);

      setLocalRepositoryParam(cmd, fileSet);

      setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);

      cmd.add(command);

      tag = StringUtils.trimToNull(tag);
      if( tag != null ) {
          cmd.add("-r");
          cmd.add(tag);
      }

      cmd.add("-C");

      // Resets the directory to the base path after setLocalRepositoryParam moved it to the root.
      setWorkingDirectory(fileSet.getBasePath());

      execute(cmd, (handler!=null ? new PullCommandConsumer(handler) : null), null);
   }
  
    /**
     * Runs "hg -q version" without global options and keeps only the first output line. Any
     * ScmException leaves the result as "Unknown".
     */
    protected String getClientVersion() {

        String clientVersion = "Unknown";

        List<String> cmd = new ArrayList<String>();

        cmd.add(EXECUTABLE);
        cmd.add("-q");
        cmd.add("version");

        try {
            OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
            execute(cmd, consumer);
            String content = StringUtils.trimToEmpty(consumer.toString());
            clientVersion = StringUtils.substringBefore(content, "\n");
        } catch (ScmException ex) {
        }

        return clientVersion;

    }   
 

   // HgListCommand operations

   public List listRemote(ScmRepository repository, ScmFileSet fileSet,
                   boolean recursive, String tag) throws ScmException {

      throw new ScmException(new UnsupportedOperationException("listRemote operation is not supported for Mercurial SCM"));
   }

   /**
    * Lists files with "status -A" (every file with its state) at the given revision, or tip when
    * blank. The file set's first entry selects a subdirectory. Without a file set, the repository
    * URL must name a local repository. ScmHgListConsumer parses the output.
    */
   public List list(ScmRepository repository, ScmFileSet fileSet,
               boolean recursive, String tag) throws ScmException {

      List<String> cmd = new ArrayList<String>();
      cmd.add(EXECUTABLE);
      setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);
      cmd.add(BasicCommands.STATUS.getCommand());
      cmd.add("-A");

      tag = StringUtils.trimToNull(tag);
      if( tag == null ) {
         tag = LATEST_HG_REV;

         cmd.add("--rev");
         cmd.add(tag);
      }


      cmd.add("--rev");
      cmd.add(tag);

      // For a non-recursive listing, "-I ." restricts the output to paths under the working
      // directory.
      if( !recursive ) {
          cmd.add("-I");
          cmd.add(".");
      }


      String subPath = "";

      if( fileSet != null ) {
         setWorkingDirectory(fileSet.getBasePath());

         // Only the first entry is used. A directory becomes both the working directory and the
         // subPath handed to the consumer. A file or missing path falls back to the base path with
         // an empty subPath.
         if( fileSet.getFileList().size() > 0 ) {
            subPath = fileSet.getFileList().get(0);
            File fullPath = new File(fileSet.getBasePath(), subPath);
            if( fullPath.isDirectory() ) {
                  setWorkingDirectory(fullPath);
            } else {
               // A non-blank path that is missing locally triggers a forced update to the tag
               // first, so files present in that revision appear on disk.
               if( (!fullPath.exists()) && (StringUtils.isNotBlank(subPath)) ) {

                  updateAfterPull(BasicCommands.UPDATE.getCommand(), repository, fileSet, recursive, tag, null);
               }

               setWorkingDirectory(fileSet.getBasePath());
               subPath = "";
            }
         }
      } else {

         String url = repository.getProviderRepository().toString();
            if(StringUtils.startsWith(url, "http")) {
               throw new ScmException(new UnsupportedOperationException("list operation is not supported for remote Mercurial repository"));
            } else if( StringUtils.startsWith(url, "file") ) {
                url = StringUtils.substringAfter(url, "file://");
            }

          File path = new File(url);
          if( !isValidHgRepositoryPath(path) ) {
             throw new ScmException("Given path is not (part of) a Mercurial repository");
          }

          setWorkingDirectory(path);
      }

      // The consumer receives the same recursion flag, subPath and tag that shaped the command.
      ScmHgListConsumer consumer = new ScmHgListConsumer(recursive, subPath, tag);

      execute(cmd, consumer);

      return consumer.getEntries();
   }


   /**
    * Streaming variant: change sets go to logHandler and no list is built.
    */
   public void getChangeLog(ScmRepository repository, ScmFileSet fileSet,
              boolean recursive, Date startDate, Date endDate, String branch, ScmChangeLogHandler logHandler) throws ScmException{
       changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, null);
   }

   /**
    * Collecting variant: change sets accumulate in the returned list, which is then
    * post-processed.
    */
   public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet,
              boolean recursive, Date startDate, Date endDate, String branch) throws ScmException{

        List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();
        changeLog(repository, fileSet, recursive, startDate, endDate, branch, null, result);

		return result;
   }


    /**
     * A null date gives an empty string; changeLog only formats dates it has checked for null.
     */
    protected String dateCommandLineFormatter(Date date) {
        if( date == null ) return "";

        SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        return dateFormat.format(date);
    }

    /**
     * Builds "hg log" with an optional date filter and an output layout that ScmHgLogConsumer
     * parses. Each change set is a record of rev, author, ISO date, branch, tags and tab-indented
     * comment, then "===", the file lists, and "<<<".
     */
    protected void changeLog(ScmRepository repository, ScmFileSet fileSet,  boolean recursive, Date startDate, Date endDate,
            String tag, ScmChangeLogHandler logHandler, List<ScmChangeSet> result) throws ScmException {

        List<String> cmd = new ArrayList<String>();
        cmd.add(EXECUTABLE);
        setLocalRepositoryParam(cmd, fileSet);
        setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);
        cmd.add(BasicCommands.LOG.getCommand());

        // A start alone gives ">start", an end alone gives "<end", both give "start to end", and
        // neither adds no "-d" at all.
        if( startDate != null && endDate == null ) {
            cmd.add("-d");
            cmd.add(">" + dateCommandLineFormatter(startDate));
        } else if( startDate == null && endDate != null ) {
            cmd.add("-d");
            cmd.add("<" + dateCommandLineFormatter(endDate));
        } else if( startDate != null && endDate != null ) {
            cmd.add("-d");
            cmd.add(dateCommandLineFormatter(startDate) + " to " + dateCommandLineFormatter(endDate));
        }

        // The style file is preferred; the inline template has the same record layout. The
        // consumer is told which one was used through the style != null flag.
        File style = getLogStyle();
        if (style != null) {
        	cmd.add("--style");
            cmd.add(style.getAbsolutePath());
        } else {
      	  cmd.add("--template");
          cmd.add("\nrev {rev}\nauthor {author}\ndate {date|isodate}\nbranch {branches}\ntag {tags}\ncomment {desc|tabindent}\n===\nfile {files}\nadded {file_adds}\nremoved {file_dels}\ncopied {file_copies}\n<<<\n");
        }


        if( fileSet != null ) {
            // The directory changes only for an existing base directory; otherwise it stays at the
            // root set by setLocalRepositoryParam.
            if( fileSet.getBasePath()!=null && fileSet.getBasePath().isDirectory() ) {
                setWorkingDirectory(fileSet.getBasePath());
            }

            List<String> fileList = fileSet.getFileList();

            if( fileList != null && !fileList.isEmpty() ) {
                for( String name: fileList ) {
                    cmd.add(name.replace('\\', '/'));
                }
            }
        }

        ScmHgLogConsumer consumer = new ScmHgLogConsumer(logHandler, result, style != null);
        execute(cmd, consumer);

        // Only the collecting variant has a list to post-process; the streaming variant passes
        // null.
        if( result != null ) {
            ScmUtils.postProcessChangeFileHistory(result);
        }
    }

   /**
    * Check connection to given
    * @param repository - connection.
    */
   public void ping(ScmRepository repository) throws ScmException {
         // For a non-file transport, checks that the host resolves, opens and closes a TCP socket
         // when a port is set, and finally clones revision 0 with "-U" (no working copy) into a
         // temporary directory. For a local repository, it only requires the metadata directory
         // under the path.
         HgScmProviderRepository hgRepository = (HgScmProviderRepository) repository.getProviderRepository();
         if( !StringUtils.isBlank(hgRepository.getTransport()) && !hgRepository.getTransport().equals("file") ) {

            String hostName = hgRepository.getHost();

            if( StringUtils.isBlank(hostName) ) {
               throw new ScmRepositoryException("Unset host");
            } else {
               try {
                   InetAddress.getByName(hostName);
               } catch (UnknownHostException ex) {
                  throw new ScmRepositoryException("Unknown host: " + hostName);
               }
            }

            int port = hgRepository.getPort();
            if( port > 0 ) {
               try {
                  Socket sck = new Socket(hostName, port);
                  sck.close();
               } catch (IOException ex) {
                  throw new ScmRepositoryException(ex);
               }
            }


           File checkOutDir = null;
           try {
              // createTempFile reserves a unique name; deleting it and calling mkdir turns that
              // name into an empty directory.
              checkOutDir = File.createTempFile("cbhgpgtmp", null);

              checkOutDir.delete();
              checkOutDir.mkdir();

              setWorkingDirectory(checkOutDir);

              List<String> cmd = new ArrayList<String>();
              cmd.add(EXECUTABLE);
              setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);
              cmd.add(BasicCommands.CLONE.getCommand());
              cmd.add("-r");
              cmd.add("0");
              cmd.add("-U");
              cmd.add(hgRepository.toString());

              execute(cmd, null, null);
           } catch( IOException ioEx ) {

           } finally {
              // The temporary directory is removed whether or not the clone succeeded.
              Common.rmdir(checkOutDir);
           }
         } else {
            File dir = new File(hgRepository.getPath(), getScmSpecificFilename());
            if(!dir.isDirectory()) {
               throw new ScmRepositoryException("<" + hgRepository.getPath() + "> isn't an existing directory");
            }
         }
   }

   public ScmRepository createLocalRepository(File path) throws ScmException {
      List<String> cmd = new ArrayList<String>();

      cmd.add(EXECUTABLE);
      cmd.add("init");
      cmd.add(path.getAbsolutePath());

      execute(cmd);

      String dir = path.getAbsolutePath().replace('\\', '/');
      String repository = 
	  	  new StringBuffer()
	  	  .append("file://")
	  	  .append(dir)
	  	  .toString();

      ScmProviderRepository providerRepository = this.makeProviderScmRepository(repository, ':');
      ScmRepository repos = new ScmRepository(getScmType(), providerRepository);

      return repos;
}

   /**
    * With a file list, adds those names relative to the base path. With no list, adds the base
    * directory itself by name from its parent directory.
    */
   public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary) throws ScmException {
      if( fileSet == null ) {
         throw new ScmException("You must provide fileSet");
      }

      File basePath = fileSet.getBasePath();

      if( basePath == null ) {
         throw new ScmException("You must provide basePath");
      }

      List<String> cmd = new ArrayList<String>();
      cmd.add(EXECUTABLE);
      setLocalRepositoryParam(cmd, fileSet);
      setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);

      cmd.add(BasicCommands.ADD.getCommand());

      List<String> fileList = fileSet.getFileList();

      if( fileList != null && !fileList.isEmpty() ) {
         for( String name: fileList ) {
            cmd.add(name.replace('\\', '/'));
         }
         setWorkingDirectory(basePath);
      } else {
         cmd.add(basePath.getName().replace('\\', '/'));
         setWorkingDirectory(basePath.getParentFile());
      }

      execute(cmd);
   }

   /**
    * Passes the message through a temporary file with "-l", so multi-line text needs no
    * command-line quoting. No file names are passed, so the commit covers every pending change.
    * The working directory is the first list entry under the base path, or the base path itself.
    */
   public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
      if( fileSet == null ) {
         throw new ScmException("You must provide fileSet");
      }

      if( fileSet.getBasePath() == null ) {
         throw new ScmException("You must provide basePath");
      }

      List<String> cmd = new ArrayList<String>();
      cmd.add(EXECUTABLE);
      setLocalRepositoryParam(cmd, fileSet);
      setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);

      cmd.add(BasicCommands.COMMIT.getCommand());

      File messageFile = null;

      try {
         messageFile = this.createCommitMessageFile(message);
      } catch (IOException ex) {
         throw new ScmException(ex);
      }

      cmd.add("-l");
      cmd.add(messageFile.getAbsolutePath().replace('\\', '/'));

      List fileList = fileSet.getFileList();
      if( fileList != null && !fileList.isEmpty() ) {
         String path = fileList.get(0).toString().replace('\\','/');
         setWorkingDirectory(new File(fileSet.getBasePath(), path));
      } else {
         setWorkingDirectory(fileSet.getBasePath());
      }

      try {
         execute(cmd);
      } finally {
         // Deleting in finally keeps temporary message files from piling up even when the commit
         // fails.
         messageFile.delete();
      }
   }

   /**
    * Passes zero, one or two "-r" revisions and only the first listed file. For HTML output, the
    * unified diff is buffered in memory, converted by the pretty printer, and written to dst in
    * the configured charset; otherwise the output goes straight to dst.
    */
   public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2,
                           OutputStream dst, boolean isHtmlFormat) throws ScmException {
      if( fileSet == null ) {
         throw new ScmException("You must provide fileSet");
      }

      List<String> cmd = new ArrayList<String>();
      cmd.add(EXECUTABLE);
      setLocalRepositoryParam(cmd, fileSet);
      setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);

      cmd.add(BasicCommands.DIFF.getCommand());

      revision1 = StringUtils.trimToNull(revision1);
      if( revision1 != null ) {
          cmd.add("-r");
          cmd.add(revision1);
      }

      // "-r" is added for revision2 only when it is not blank.
      revision2 = StringUtils.trimToNull(revision2);
      if( revision2 != null ) {
          cmd.add("-r");
          cmd.add(revision2);
      }

      List<String> fileList = fileSet.getFileList();
      if( fileList != null && !fileList.isEmpty() ) {
         String fileName = fileList.get(0).replace('\\','/');
         cmd.add(fileName);
      } 
      
      OutputStream diffOut = (isHtmlFormat ? new ByteArrayOutputStream() : dst);
      setOutputStream(diffOut);
      execute(cmd, null, false, null);
      if(isHtmlFormat) {      
	  	  ByteArrayOutputStream out = ((ByteArrayOutputStream)diffOut);  
		  try {
			  String diffHtmlString = diffHtmlPrettyPrinter.prettyPrintUnidiff( out.toString() );
			  dst.write( diffHtmlString.getBytes( charsetName ) );			  		
		  } catch(IOException ex) {			  
		  }      	 
      }
   }

   /**
    * Uses the value Environment.search returns for EXECUTABLE as a path; true only when it names a
    * regular file.
    */
   public boolean isAvailable() {
      String exec = Environment.search(EXECUTABLE);

      File execFile = new File(exec);
      return execFile.isFile();
   }

   /**
    * The file is written in getCharsetName's encoding; callers own the file and delete it when
    * done.
    */
   protected File createCommitMessageFile( String message ) throws IOException{
      File file = File.createTempFile("cbhg", null);

      Common.writeStringToFile(file, message, getCharsetName());

      return file;
   }


   /**
    * Applies the listed patch files with "import", reading the message from a temporary file and
    * using "--exact". Blank file names are skipped, and the command runs from the base path.
    */
   public void importFile( ScmRepository repository, ScmFileSet fileSet,  boolean recursive,
            String message, boolean useGlobalIgnores ) throws ScmException {
     if (fileSet == null) {
        throw new ScmException("\"fileSet\" must be provided");
     }

     if (fileSet.getBasePath() == null) {
        throw new ScmException("\"basePath\" must be provided");
     }


     List<String> cmd = new ArrayList<String>();
     cmd.add(EXECUTABLE);
     setLocalRepositoryParam(cmd, fileSet);
     setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);
     cmd.add(BasicCommands.IMPORT.getCommand());

     File messageFile = null;

     try {
        messageFile = createCommitMessageFile(message);
     } catch( IOException ex ) {
        throw new ScmException(ex);
     }

     cmd.add("-l");
     cmd.add(messageFile.getAbsolutePath().replace('\\','/'));

     cmd.add("-u");
     cmd.add("--exact");


     setWorkingDirectory(fileSet.getBasePath());

     for( String fileName: fileSet.getFileList() ) {
        String name = StringUtils.trimToNull(fileName);
        if( name != null ) {
            cmd.add(name);
        }
     }

     execute(cmd, new ScmLoggerConsumer(), null);
  }

  /**
   * Runs "unbundle -u" on the dump file, which also updates the working copy. The target must
   * already be a valid repository.
   */
  public void importDump(File repositoryRoot, File dumpFile) throws ScmException{
      if(!isValidHgRepositoryPath(repositoryRoot)){
          throw new ScmException("A valid repository must be provided");
      }

      setWorkingDirectory(repositoryRoot);

      List<String> cmd = new ArrayList<String>();
      cmd.add(EXECUTABLE);
      setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);
      cmd.add(BasicCommands.UNBUNDLE.getCommand());
      cmd.add("-u");
      cmd.add(dumpFile.getAbsolutePath().replace('\\','/'));

      execute(cmd, new ScmLoggerConsumer(), null);
  }

    /**
     * When EXECUTABLE is not an existing file, registers the bundled libexec/hg directory at
     * position 0 with Environment and searches for the command's first element. If the path found
     * differs, it is stored in EXECUTABLE and written back into the command line. Later runs whose
     * EXECUTABLE is already a file path skip the search.
     */
    @Override
	protected void processExecute(Execute exec) {

        
		File execFile = new File(EXECUTABLE);
		if( !execFile.isFile() ) {
			File hgDir = new File(cbPaths.getCbInstallDir(), "libexec/hg");
			Environment.add(0, hgDir);

			String[] commandline = exec.getCommandline();
			String hgPath = Environment.search(commandline[0]);

			if( !StringUtils.equals(EXECUTABLE, hgPath) ) {
				EXECUTABLE = hgPath;
				commandline[0] = hgPath;
				exec.setCommandline(commandline);
            }
        }
    }


      public ScmProviderRepository makeProviderScmRepository( String scmSpecificUrl, char delimiter )
			throws ScmRepositoryException {
         if (scmSpecificUrl.length() == 0) {
            throw new ScmRepositoryException("Invalid SCM URL");
         }

      	  scmSpecificUrl = scmSpecificUrl.replace('\\', '/');
      	  try {
		    if (scmSpecificUrl.charAt(0) == '/') {
                ScmProviderRepository repository = new HgScmProviderRepository(scmSpecificUrl, "", null, null, null);
		          return repository;
		    }

		    if( scmSpecificUrl.startsWith("file") ) {
		    	String path = scmSpecificUrl.substring("file://".length());
                ScmProviderRepository repository = new HgScmProviderRepository(path, "file", null, null, null);
		          return repository;
		    }

		    if( scmSpecificUrl.startsWith("http") || scmSpecificUrl.startsWith("https") ) {
                ScmProviderRepository repository = new HgScmProviderRepository(scmSpecificUrl);
			      return repository;
		    }
          } catch (MalformedURLException urlEx) {
				throw new ScmRepositoryException(urlEx);
          }

		  throw new ScmRepositoryException("Invalid SCM URL or protocol not supported");
	 }

    public void setProperties(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force, Map<String, Object> properties) throws ScmException {
        // properties are not supported for Mercurial
    }

    public Map<String, Object> getProperties(ScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
        return null;
    }

	/**
	 * Deletes every regular file under the working copy but keeps directories and anything inside
	 * a subdirectory named like the metadata directory. Each subdirectory's children are appended
	 * to the array being iterated. The loop bound is re-read each pass, so appended entries are
	 * also visited, walking the tree breadth-first.
	 */
	public void cleanUp(ScmRepository repository, File workingCopyRoot)	throws ScmException {
		File hgRepositoryDir = workingCopyRoot;
		if(hgRepositoryDir.isDirectory()){
			try{
				File[] localHgFiles = hgRepositoryDir.listFiles();
				for(int i=0;i<localHgFiles.length;i++){
					if(localHgFiles[i].isDirectory()){
						if(!localHgFiles[i].getName().equalsIgnoreCase(getScmSpecificFilename())){
							localHgFiles = (File[]) ArrayUtils.addAll(localHgFiles,localHgFiles[i].listFiles());
						}
					} else {
						localHgFiles[i].delete();
					}
				}
			} catch (SecurityException ex){
				 throw new ScmException(ex);
			}
		} 
		
	}

	/**
	 * Mercurial keeps full history locally, so pull and push are meaningful for this provider.
	 */
	public boolean isDistributed() {
		return true;
	}	

	public void push(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force) throws ScmException {
		pullOrPush(BasicCommands.PUSH, fileSet, repository, revision, force);
	}

	public void pull(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force) throws ScmException {
		pullOrPush(BasicCommands.PULL, fileSet, repository, revision, force);
	}

	/**
	 * Does nothing when the base path is the repository itself. A base path that is not yet a
	 * repository gets a full clone through checkOut, and the command, revision and force flag are
	 * then not applied. Otherwise it runs the command from the base path against the repository's
	 * URL, with "-f" when forced.
	 */
	private void pullOrPush(BasicCommands command, ScmFileSet fileSet, ScmRepository repository, String revision, boolean force) throws ScmException {
	    if(fileSet == null) {
	       throw new ScmException("You must provide fileSet");
	    }

	    if(fileSet.getBasePath() == null) {
	       throw new ScmException("You must provide basePath");
	    }

	    if(selfCheckOut(repository, fileSet.getBasePath())) {
	       return;
	    }

	    if( !isValidHgRepositoryPath( fileSet.getBasePath() ) ) {
	       fileSet.getBasePath().mkdirs();

	       checkOut(repository, fileSet, true, null, null);
	       return;
	    }

	    setWorkingDirectory(fileSet.getBasePath());

	    List<String> cmd = new ArrayList<String>();

	    cmd.add(EXECUTABLE);

	    setHgGlobalParameters(cmd, HgExeScmProvider.charsetName);

	    cmd.add(command.getCommand());

	    if(force) {
	       cmd.add("-f");
	    }
	    

	    if( revision != null ) {
	    	cmd.add("-r");
	    	cmd.add(revision);
	    }
	    
	    String source = repository.toString().substring( getScmType().length()+1 );
	    cmd.add( source );
	    
	    OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
	    try {
	       execute(cmd, consumer);        
	    } catch(ScmException ex) {
	    	throw createExceptionFromConsumer( ex, consumer );
      	}
	}
	    
	private boolean selfCheckOut( ScmRepository repository, File basePath ) {
	      String url = repository.getProviderRepository().toString();
	      String path = StringUtils.substringAfter(url, "//").replace('\\', '/');
	      if( path.equalsIgnoreCase(basePath.getAbsolutePath().replace('\\', '/')) && !url.startsWith("http") ) {
	         return true;
	      }

	      return false;
	}
	
	/**
	 * Resolves "scmloop/hg/cblog.style" under the repository directory once and creates the file
	 * when it is missing. The file-entry templates prefix files with "%", additions with "+",
	 * deletions with "-" and copies with ">", one per line. The changeset template matches the
	 * inline one in changeLog. The cached file is returned even when writing it failed.
	 */
	private File getLogStyle() {
		
    	if (logStyle == null) {    		
    	   File path = CBPaths.getInstance().getRepositoryDir();
    	   logStyle = new File(path, "scmloop/hg/" + logStyleFileName);    	   
        }
    		  
        if (logStyle != null && !logStyle.exists()) {    		  
        	try {
        		logStyle.createNewFile(); 
        		FileUtils.writeStringToFile(
        				logStyle, 
        				"file = '%{file}\\n'\n" +
        				"file_add = '+{file_add}\\n'\n" +
        				"file_del = '-{file_del}\\n'\n" +
        				"file_copy = '>{file_copy}\\n'\n" +
        				"changeset = '\\nrev {rev}\\nauthor {author}\\ndate {date|isodate}\\nbranch {branches}\\ntag {tags}\\ncomment {desc|tabindent}\\n===\\nfile {files}\\nadded {file_adds}\\nremoved {file_dels}\\ncopied {file_copies}\\n<<<\\n'");	     
        	} catch (IOException e) {        		
			}
        	
    		return logStyle;
    	}
        return logStyle;  
	}
}
