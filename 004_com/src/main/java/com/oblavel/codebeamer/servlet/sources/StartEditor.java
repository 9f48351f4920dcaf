/*
 * Servlet that displays one stored source file, chosen by file_id, after checking the browse role
 * and the sources IP filter. HTML and untyped files get a redirect, either straight to the file
 * under the web root or to the displayDocument path. C and Java files are syntax-highlighted using
 * their stored symbols, and other files are copied out as HTML; both cases then set a status line
 * naming the file and its directory. Disk paths come from getAbsolutePath, which resolves relative
 * directories against the repository's source directory.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.Scanner;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.ipfilter.IPFilterPolicy;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class StartEditor extends AutowiringServlet {

    private static final Logger log = Logger.getLogger( StartEditor.class );

    private static final boolean showHtmlFilesByBrowser = true;

    /**
     * Both collaborators arrive through the setters at the bottom and are used without null
     * checks, so they must be set before any request is handled.
     */
    private SourceFileDao sourceFileDao;

    private ScmRepositoryManager scmRepositoryManager;

    /**
     * Main servlet GET request handler in HTTP WEB environment.
     */
    @Override
    public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        exec( request, response );
    }

    /**
     * Main servlet POST request handler in HTTP WEB environment.
     */
    @Override
    public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        // POST is handled exactly like GET.
        doGet( request, response );
    }

    /**
     * Main servlet procedure
     *
     * @param request
     *            Servlet request
     * @param response
     *            Servlet response
     */
    private void exec( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        // The checks run in this order: role, then IP filter, then file id. A failure only records
        // a message through printErrorMessage and returns without writing any page content.
        if ( !request.isUserInRole( "scm_repository_browse" ) ) {
            // user is unauthorized to browse source repository
            UserDto user = (UserDto) request.getUserPrincipal();
            String msg = "The user <STRONG>" + user.getName() + "</STRONG> is not authorized to view source code in this project.";
            printErrorMessage( request, response, msg );
            return;
        }

        if ( !IPFilterPolicy.allows( Config.getIpFilterConfig().getSourcesIPFilter(), request ) ) {
            printErrorMessage( request, response, "source.view.ipfilter.permission.denied" );
            return;
        }

        // Get file_id.
        Object file_id = request.getAttribute( "file_id" );
        // A request attribute set earlier in processing takes precedence. An attribute that is
        // missing, non-numeric or not positive falls back to the file_id parameter, which must
        // also be positive; for example, attribute "0" with parameter "42" gives 42.
        int fileId = file_id == null ? -1 : NumberUtils.toInt( file_id.toString(), -1 );
        if ( fileId <= 0 ) {
            fileId = NumberUtils.toInt( request.getParameter( "file_id" ), -1 );
            if ( fileId <= 0 ) {
                printErrorMessage( request, response, "file_id is null" );
                return;
            }
        }

        // Get high_start_offset.
        String high_start_offset_val = (String) request.getAttribute( "high_start_offset" );
        // Uses the same attribute-before-parameter order; a value that is absent or cannot be
        // parsed becomes -1.
        if ( high_start_offset_val == null ) {
            high_start_offset_val = request.getParameter( "high_start_offset" );
        }

        int high_start_offset = NumberUtils.toInt( high_start_offset_val, -1 );

        int gotoline = NumberUtils.toInt( request.getParameter( "gotoline" ), -1 );
        int gotoLineEnd = NumberUtils.toInt( request.getParameter( "gotolineEnd" ), -1 );
        if ( gotoLineEnd <= 0 ) {
            gotoLineEnd = gotoline;
        }
        // Only the exact string "true" turns on popup menus.
        boolean addJavascriptMenus = "true".equals( request.getParameter( "popupMenus" ) );

        SourceFileDto sourceFile = sourceFileDao.findById( fileId );

        String fileType = sourceFile.getFileTypeId();
        String fileabspath = getAbsolutePath( sourceFile );

        // html and untyped files are redirected to the browser
        String htmlDocType = "h";
        // Files of type "*" and "h" are not rendered here; the browser is sent to them by
        // redirect.
        if ( fileType.equals( "*" ) || fileType.equals( htmlDocType ) ) {
            String relname = null;

            String contentType = getServletContext().getMimeType( fileabspath.toLowerCase() );

            // A direct link is possible only when the container knows a MIME type for the name and
            // the file lies under the web application's root directory. Backslashes in the root
            // path are turned into slashes before the prefix test.
            if ( StringUtils.isNotBlank( contentType ) ) {
                File tomcattop = new File( getServletContext().getRealPath( "/" ) );
                String tomcatabspath = tomcattop.getAbsolutePath().replace( '\\', '/' );
                if ( fileabspath.startsWith( tomcatabspath ) ) {
                    relname = "/" + fileabspath.substring( tomcatabspath.length() );
                    relname = relname.replace( '\\', '/' );
                }
            }

            String fwdPage = null;
            if ( relname != null ) {
                fwdPage = response.encodeURL( relname );
            } else {
                // Otherwise the redirect goes to the displayDocument path with the URL-encoded
                // file name and the id, so that handler serves the file instead of the web root.
                fwdPage = request.getContextPath() + "/displayDocument/" + response.encodeURL( sourceFile.getName() ) + "?file_id=" + fileId;
            }

            forwardPage( request, response, fwdPage );
            return;
        }

        // proceed to source or document files
        response.setContentType( Config.getContentType() );
        // From here on, output is written straight to the response; the finally block flushes it
        // even if highlighting or copying throws.
        PrintWriter out = response.getWriter();
        try {
            boolean isCFile = fileType.equals( "c" );
            boolean isJavaFile = fileType.equals( "j" );
            List res;
            String location = "";
            // Only C and Java files get highlighting with their stored symbols. highlightFile must
            // run before getFocusLine and getTotalLines supply the line numbers for the status
            // text.
            if ( isCFile || isJavaFile ) {
                res = sourceFileDao.findSourceFileSymbolsByFileId( fileId );
                Scanner sc = new Scanner( fileType );
                sc.highlightFile( out, request.getContextPath(), fileabspath, res, null, null, high_start_offset, gotoline, gotoLineEnd, addJavascriptMenus,
                        Integer.toString( fileId ) );

                location = sourceFile.getName() + " line " + sc.getFocusLine() + " of " + sc.getTotalLines() + " ["
                        + StringUtils.defaultString( sourceFile.getDirectory().getName(), "/" ) + "]";
            } else {
                // display as document
                location = sourceFile.getName() + " [" + StringUtils.defaultString( sourceFile.getDirectory().getName(), "/" ) + "]";

                // A missing file is only logged, which leaves the body empty while the status text
                // is still set.
                File file = getFile( sourceFile );
                if ( file != null && file.isFile() ) {
                    Common.copyFileToHtml( file, out );
                } else {
                    log.warn( file + " doesn't exist" );
                }
            }
            Utils.setBrowserStatus( response, out, location );
        } finally {
            out.flush();
        }
    }

    /**
     * Resolves the file on disk and, if it is missing, tries once more with the path re-decoded:
     * its UTF-8 bytes read back with the platform default charset. The second candidate replaces
     * the first only if it exists, so the returned File may still not exist.
     */
    private File getFile( SourceFileDto sourceFile ) {
        String path = getAbsolutePath( sourceFile );
        File file = new File( path );
        if ( !file.exists() ) {
            log.info( "File <" + file.getAbsolutePath() + "> doesn't exists" );
            try {
                path = new String( path.getBytes( "UTF8" ) );
                log.info( "UTF8 path: <" + path + ">" );
                File f2 = new File( path );
                if ( f2.exists() ) {
                    file = f2;
                    log.info( "Converted file name to UTF8 <" + file.getAbsolutePath() + ">" );
                }
            } catch ( UnsupportedEncodingException e ) {
                // ignore
            }
        }
        return file;
    }

    /**
     * A null directory name becomes empty, and a relative one is placed under the repository's
     * source directory. For example, directory "src/main", repository directory "/repos/p1" and
     * name "A.java" give "/repos/p1/src/main/A.java" where the separator is "/".
     */
    private String getAbsolutePath( SourceFileDto file ) {
        // prepend base directory of repositories on the application server filesystem
        String dirName = StringUtils.defaultString( file.getDirectory().getName() );
        File df = new File( dirName );
        if ( !df.isAbsolute() ) {
            File dir = scmRepositoryManager.getRepositorySourceDir( file.getRepository() );

            dirName = dir.getAbsolutePath() + File.separator + dirName;
        }
        // final path
        return dirName + '/' + file.getName();
    }

    /**
     * Only records the message in the request's GlobalMessages; this method writes nothing to the
     * response.
     */
    private void printErrorMessage( HttpServletRequest request, HttpServletResponse response, String msg ) {
        GlobalMessages.getInstance( request ).error( msg );
    }

    /**
     * Sends an HTTP redirect rather than a server-side forward, so the browser makes a new request
     * for the page.
     */
    private void forwardPage( HttpServletRequest request, HttpServletResponse response, String page ) throws IOException {
        log.info( "forwardPage: <" + page + ">" );
        response.sendRedirect( page );
    }

    public void setSourceFileDao( SourceFileDao sourceFileDao ) {
        this.sourceFileDao = sourceFileDao;
    }

    public void setScmRepositoryManager( ScmRepositoryManager scmRepositoryManager ) {
        this.scmRepositoryManager = scmRepositoryManager;
    }

}
