package com.oblavel.codebeamer.navigation;

import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.NavigationHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * navigation history static class
 */
public class History {
    /**
     * Type codes used for navigation history entries beside the regular entity types.
     */
    public static final int CONFIG_ITEM = 50;

    public static final int REPORT = 51;

    public static final int WIKIPAGE = 52;

    /** log4j logger instance. */
    private static final Logger log = Logger.getLogger(History.class);

    /**
     * dao for handling navigation history actions
     */
    private static final NavigationHistoryDao navigationHistoryDao = NavigationHistoryDaoImpl.getInstance();

    /**
     * gets UserDto from principal
     * 
     * @param principal
     *            principal is needed to know, for what user the history object
     *            should be handle
     * @return the principal as UserDto, or null if it is null or not a UserDto
     * 
     */
    public static UserDto getUser(Principal principal) {
        // Returns null rather than throwing, so a non-user principal reaches the DAO as a null
        // user.
        if (null == principal) {
            log.warn("principal is null");
            return null;
        }
        
        if (!(principal instanceof UserDto)) {
            log.warn("principal is a " + principal.getClass().getName() + ", not a UserDto"); 
            return null;            
        }
        
        return (UserDto) principal;
    }

    /**
     * Records a visit for the user; the second constructor argument is always null here.
     */
    public static void add(Principal principal, int type, Integer id, Integer version, Integer projectId) {
        
        navigationHistoryDao.create(new NavigationHistoryDto(getUser(principal), null, projectId, Integer.valueOf(type), id, version));
    }

    /**
     * truncate History
     */
    public static void truncate(Principal principal) {
        navigationHistoryDao.truncateByUser(getUser(principal));
    }

    /**
     * delete the given comma separated ids
     */
    public static void delete(int type, String id) {
        if (StringUtils.isNotBlank(id)) {
            List<Integer> entityTypes = NavigationHistoryDto.ARTIFACTS;
            List<Integer> entityIds = new ArrayList<Integer>();

            // type 5 deletes across all artifact types
            if (type != 5) {
                entityTypes = PersistenceUtils.createSingleItemList(type);
            }

            // Ids are comma-separated and trimmed; a token that is not numeric throws
            // NumberFormatException and nothing is deleted.
            for (StringTokenizer st = new StringTokenizer(id, ",", false); st.hasMoreTokens();) {
                entityIds.add(new Integer(st.nextToken().trim()));
            }

            navigationHistoryDao.delete(entityTypes, entityIds);
        }
    }

    /**
     * list History
     */
    public static List<NavigationHistoryDto> list(Principal principal) {
        return list(principal, null, null);
    }

    /**
     * Both exclusion arguments may be null, which the one-argument overload uses to list
     * everything.
     */
    public static List<NavigationHistoryDto> list(Principal principal, Integer excludeObjectType, Integer excludedObjectId) {
        return navigationHistoryDao.findByUser(getUser(principal), excludeObjectType, excludedObjectId);
    }
}
