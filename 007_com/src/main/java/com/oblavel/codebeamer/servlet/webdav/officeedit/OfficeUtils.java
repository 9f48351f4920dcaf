/*
 * Builds and parses the URIs used to edit documents in place, shaped as
 * officeedit/target/itemId/userIdOrToken/fileName, and offers small helpers for file names, login
 * and dates. createLiveEditURI and parseOfficeEditUri are inverses. Both read the same
 * URL-authentication flag, so a URI decodes correctly only while that setting is unchanged.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.UrlShortenerManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.CookieUtils;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class OfficeUtils {

    private static final String ILLEGAL_CHARACTERS=";'%";

    public static String createLiveEditURI(final OfficeEditTarget officeEditTarget, String itemName, final UserDto user, final Integer itemId) {
        final StringBuffer buffer = new StringBuffer();

        buffer.append("/").append("officeedit").append("/").append(officeEditTarget).append("/").append(itemId);

        boolean urlAuthentication=Config.getOfficeEditConfig().isUrlAuthentication();
        buffer.append("/");


        if(urlAuthentication) {
            String token=UrlShortenerManager.getInstance().getSecurityToken(user);
            buffer.append(token);
        } else {
            buffer.append(user.getId());
        }
        buffer.append("/");

        // Strips every ';', quote and '%' from the name, so "a;b%.docx" becomes "ab.docx" before
        // accent folding.
        for(char illegalCharacter:ILLEGAL_CHARACTERS.toCharArray()) {
            itemName = StringUtils.replaceChars(itemName, illegalCharacter+"", "");
        }
        buffer.append(normalizeString(itemName));

        return buffer.toString();
    }
    public static final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final String OFFICE_TEMP_FILE_PREFIX = "~$";
    private static final String OPEN_OFFICE_FILE_LOCK_PREFIX = ".~lock";

    /**
     * NFD splits an accented letter into its base letter plus combining marks, and the regex then
     * drops the marks. "é" becomes "e", and "ß" becomes "S".
     */
    public static final String normalizeString(String input) {
        final String nfdNormalizedString = Normalizer.normalize(input, Normalizer.Form.NFD);
        final Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("").replaceAll("ß", "S");
    }

    /**
     * StringUtils.startsWith returns false for a null name, so null is never treated as a
     * temporary file.
     */
    public static boolean isTemporaryOfficeFileName(String fName) {
        return StringUtils.startsWith(fName, OFFICE_TEMP_FILE_PREFIX)||StringUtils.startsWith(fName, OPEN_OFFICE_FILE_LOCK_PREFIX);
    }

    /**
     * For "/ctx/officeedit/T/42/7/dir/a.docx" the result has operation T, id 42, the user resolved
     * from "7" and fileName "dir/a.docx".
     */
    public static OfficeEditUriParsed parseOfficeEditUri(final String path) throws IllegalArgumentException {
        OfficeEditUriParsed result=new OfficeEditUriParsed();
        result.originalPath=path;

        final String INVALID_MESSAGE="Not a valid Office-edit path:"+path;

        if(StringUtils.isBlank(path)) {
            throw new IllegalArgumentException(INVALID_MESSAGE);
        }

        // The path may be on the form      /context/officeedit/... or simply the part after the prefix.
        final String prefix="/officeedit/";
        String relativePath = path;
        // substringAfter cuts at the first occurrence of the prefix, so everything before it, such
        // as a context path, is discarded.
        if(path.contains(prefix)) {
            relativePath = StringUtils.substringAfter(path, prefix);
        }

        if(relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }

        if(StringUtils.isBlank(relativePath)) {
            throw new IllegalArgumentException(INVALID_MESSAGE);
        }

        Iterator<String> parts=Splitter.on("/").split(relativePath).iterator();

        // Too few segments, an unknown target name, a non-numeric id or user id all surface as one
        // IllegalArgumentException that wraps the cause.
        try {
            result.operation=OfficeEditTarget.valueOf(parts.next());
            result.id=Integer.valueOf(parts.next());;
            String userIdOrToken=parts.next();
            result.userId=resolveUserIdOrToken(userIdOrToken);
            // Rejoins all remaining segments, so a file name keeps its slashes. If nothing follows
            // the user part, it is empty.
            result.fileName=Joiner.on("/").join(parts);
        } catch(Throwable th) {
            throw new IllegalArgumentException(INVALID_MESSAGE+ " " +th.getMessage(),th);
        }
        return result;
    }

    /**
     * With URL authentication on, the segment is looked up as a security token. Otherwise it must
     * parse as an integer user id.
     */
    private static Integer resolveUserIdOrToken(String userIdOrToken) {
        Integer userId=null;
        if(Config.getOfficeEditConfig().isUrlAuthentication()) {
            userId=UrlShortenerManager.getInstance().getUserForSecurityToken(userIdOrToken);
        } else {
            userId=Integer.valueOf(userIdOrToken);
        }
        return userId;
    }
    
    public static void loginUser(UserDto user, HttpServletRequest req, HttpServletResponse resp) {
        CookieUtils.loginUser(req, resp, user);;
    }

    public static Date parseDate(String date) throws ParseException {
        // SimpleDateFormat keeps mutable parse state, so parsing and formatting both lock the
        // single shared instance.
        synchronized (format) {
            return format.parse(date);
        }
    }

    public static String formatDate(Date date) {
        synchronized (format) {
            return format.format(date);
        }
    }
    
    /**
     * Get the file or directory name given from the last part of the URI path
     */
    public static String getNameFromUri(final String requestURI) {
        // StringUtils.split drops empty tokens, so "/a/b/" yields "b", and "/" yields no tokens
        // and returns null.
        final String[] tokens = StringUtils.split(requestURI, "/");
        if (tokens.length == 0) {
            return null;
        }
        final int lastPathIndex = tokens.length - 1;
        return tokens[lastPathIndex];

    }

}
