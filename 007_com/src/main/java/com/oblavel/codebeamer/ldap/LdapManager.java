/*
 * Searches the configured LDAP directory for user entries and creates local accounts for chosen
 * LDAP users. findUsers builds a filter from the objectClass rule plus an optional substring match
 * on the mapped name and email attributes. It runs the filter through the configurator's DAO and
 * copies local ids onto entries that already have accounts. createUsers checks the current user's
 * members-admin permission on the project, then reuses existing accounts by sanitized name or
 * calls createAccount, which turns the realm's LDAP record into a new activated account. The
 * mapping checks and connection getters read from the injected configurator on each call.
 */
package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.realm.LdapRealm;
import com.oblavel.codebeamer.security.realm.LdapRealmConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.naming.directory.SearchControls;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.stereotype.Component;

/**
 * Backend for accounts that are stored in LDAP.
 */
@Component
public class LdapManager {

    private static final String CLASS_USER = "user";
    
    private static final String OBJECT_CLASS = "objectClass";
       
    /**
     * Wrapped around both ends of the search text so the LikeFilters match it as a substring.
     */
    private static final String MATCH_ANYTHING_CHARACTER = "*";
	
	public static final Logger logger = Logger.getLogger(LdapManager.class);

	@Autowired
	protected UserDao userDao;

	@Autowired
	protected UserManager userManager;
	
	@Autowired
	protected LdapRealmConfigurator ldapConfigurator;
	
	/**
	 * Finds the LDAP users with the given criteria using the configured mapping.
	 * E.g. a filter of 'abc' matches the users where 'abc' occurs in the user's name or email address.
	 */
	public List<UserDto> findUsers(final String filter) {
	    List<UserDto> result = new ArrayList<UserDto>();

	    final UserMapping mapping = ldapConfigurator.getMapping();
	    
	    AndFilter basicFilter = new AndFilter();
	    basicFilter.and(new EqualsFilter(OBJECT_CLASS, CLASS_USER));
	    if(StringUtils.isNotBlank(filter)){
	        OrFilter orFilter = new OrFilter();
	        // Stays true when neither name nor email is mapped, so no empty OR clause is added to
	        // the AND filter.
	        boolean emptyFilter = true;
	        // Example: filter "abc" becomes "*abc*"; with only name mapped to uid, the encoded
	        // criteria is (&(objectClass=user)(uid=*abc*)).
	        String extendedFilter = MATCH_ANYTHING_CHARACTER+filter+MATCH_ANYTHING_CHARACTER;

	        // filter on name if name-mapping is configured
	        if(isNameMapped()){
	            orFilter.or(new LikeFilter(mapping.getName(), extendedFilter));
	            emptyFilter = false;
	        }

	        // filter on email if email-mapping is configured
	        if(isEmailAddressMapped()){
	            orFilter.or(new LikeFilter(mapping.getEmail(), extendedFilter));
	            emptyFilter = false;
	        }

	        // If no attribute is mapped, the search text is ignored and every user-class entry
	        // under the base is returned.
	        if(!emptyFilter){
	            basicFilter.and(orFilter);
	        }
	    }

	    // Stays empty if the search throws, so a failed search returns an empty list just like a
	    // search with no matches.
	    List<UserDto> ldapSearchResult = Collections.emptyList();
	    String criteria = basicFilter.encode();
	    logger.info("Search for users in LDAP <"+mapping+"> using the following criteria: <"+criteria+">");
	    try{
	        LdapRealm realm = ldapConfigurator.getRealm();
	        LdapDao dao = ldapConfigurator.getLdapDao();
	        // Subtree scope searches the whole tree below the user base; one-level scope searches
	        // only its direct children.
	        ldapSearchResult = dao.search(
	                realm.getUserBaseEnumeration(),
	                realm.isUserSubtree() ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE,
	                criteria);
	    }catch(Throwable ex){
	        logger.warn("Searching for LDAP users with filter '"+criteria+"' failed!", ex);
	    }

	    for(UserDto userDto : ldapSearchResult){
	        // if user exists, return id
	        UserDto existing = userDao.findByName(UserDaoImpl.sanitizeUserName(userDto.getName()));
	        if(existing != null){
	            userDto.setId(existing.getId());
	        }
	        result.add(userDto);
	    }
	    return result;
	}
	
	public List<UserDto> createUsers(HttpServletRequest request, Integer projectId, List<String> userSelected) throws AccessRightsException{
	    // validate user's rights
	    List<UserDto> users = new ArrayList<UserDto>();
	    UserDto user = ControllerUtils.getCurrentUser(request);

	    EntityCache cache = EntityCache.getInstance(user);
	    ProjectDto project = cache.getProject(projectId);
	    // The permission check runs before any lookup or creation, so a refused caller creates no
	    // accounts.
	    if(!cache.hasPermission(project, ProjectPermission.members_admin )){
	        throw new AccessRightsException(userManager.getText(request, "project.members.permission.denied", null, user != null ? user.getName() : "--"));
	    }

	    logger.debug("Users selected: "+StringUtils.join(userSelected));

	    // find users already existing in codeBeamer otherwise create the user
	    for(String username : userSelected){
	        UserDto userDto = userDao.findByName(UserDaoImpl.sanitizeUserName(username));
	        // Names with no local account are created from LDAP; createAccount returns null for
	        // names LDAP does not know.
	        if(userDto == null){
	            userDto = createAccount(username);
	        }
	        // Unknown names are dropped without notice, so the result can be shorter than
	        // userSelected.
	        if(userDto != null){
	            users.add(userDto);
	        }
	    }

	    return users;
	}

	protected UserDto createAccount(String username){
	    UserDto ldapUser = ldapConfigurator.getRealm().findUserByName(username);
	    if(ldapUser != null){
	        // The local account stores no password copy taken from LDAP.
	        ldapUser.setPassword(null);
	        ldapUser.setLastLogin(new Date());
	        ldapUser.setActivated(true);
	        // Falls back to the requested name when the mapping gave the LDAP record no name.
	        if(StringUtils.isBlank(ldapUser.getName())){
	            ldapUser.setName(username);
	        }
	        try {
	            userManager.create( null, ldapUser, null, null, UserManager.INTERNAL_OPERATION);
	        } catch (ChangeVetoedException ex) {
	            return userDao.findByName(ldapUser.getName());
	        } catch(Throwable ex){
	            throw new IllegalStateException(ex);
	        }
	        logger.info("Account <"+username+"> created from LDAP");
	        // Reads the stored account back using the id held on ldapUser after create.
	        return userDao.findById(ldapUser.getId());
	    }else{
	        return null;
	    }
	}

	public boolean isEmailAddressMapped() {
		return StringUtils.isNotBlank(ldapConfigurator.getMapping().getEmail());
	}
	
	public boolean isNameMapped() {
		return StringUtils.isNotBlank(ldapConfigurator.getMapping().getName());
	}
	
	public boolean isFirstNameMapped() {
		return StringUtils.isNotBlank(ldapConfigurator.getMapping().getFirstName());
	}
	
	public boolean isLastNameMapped() {
		return StringUtils.isNotBlank(ldapConfigurator.getMapping().getLastName());
	}
	
	public boolean isLdapAuthenticationEnabled() {
	    // Returns false instead of throwing when either the configurator or its realm is absent.
	    if(ldapConfigurator != null && ldapConfigurator.getRealm() != null){
	        return ldapConfigurator.getRealm().isEnabled();
	    }else{
	        return false;
	    }
	}
	
	public String getLdapUserBase() {
	    return ldapConfigurator.getRealm().getUserBase();
	}
	
    public String getLdapUrl() {
        // Several configured server URLs are shown as one comma-separated string.
        return StringUtils.join(ldapConfigurator.getServer().getUrls(), ", ");
    }
}
