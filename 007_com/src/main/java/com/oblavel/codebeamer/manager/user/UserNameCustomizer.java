package com.oblavel.codebeamer.manager.user;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Customized convention for displaying and retrieving user names.
 *
 */
public class UserNameCustomizer
{
  private static final Logger logger = Logger.getLogger(UserNameCustomizer.class);

  public static UserNameCustomizer getInstance()
  {
	  return new UserNameCustomizer();
  }

  /** If true, display customized names
   * (changes the separator from , to ; , shows names as Alias Name(username) )
   * */
  public static boolean isCustomized() {
	  // Customization is on whenever an account link is configured and not blank.
	  boolean isCustomized = StringUtils.trimToNull(Config.getAccountLink())!=null;
	  return isCustomized;
  }

  /**
   * @return the character used to separate user names.
   */
  public static String getSeparator() {
  	final boolean isCustomized = isCustomized();
  	return (isCustomized ? ";" : ",");
  }

  public String convertUsersNamesToString(Collection<UserDto> users){
    // Sized assuming about 16 characters per name; this is only an initial capacity.
    final StringBuilder buf = new StringBuilder(users.size() * 16);
    final String separator =getSeparator();
    for (Iterator<UserDto> it = users.iterator(); it.hasNext();) {
  		UserDto usr = it.next();
      buf.append(getCustomizedName(usr));
      if(it.hasNext()){
        buf.append(separator);
      }
    }
    return buf.toString();
  }


  /**
   * Returns the user's name, or (if customized) the aliased name prepended to the user's name,
   * such as: "Alias Name(username)"
   */
  public String getCustomizedName(UserDto usr) {

    if(isCustomized()){
      String alias = UserManager.getInstance().getAliasName(usr);
      return alias + "(" + usr.getName() + ")";
    }
    else{
      return usr.getName();
    }
  }

	/**
	 * Parses the string containing user names (customized or uncustomized)
	 * and returns the list of Users
	 */
	public List<UserDto> parseUserListString(String usernames) {
		return parseUserListString(usernames,DEFAULT_USER_NAME_RESOLVER);
	}

	public interface IUserNameResolver {
		Object resolveName(final String name);
	}

  /**
   * Parses the string containing user names (customized or uncustomized)
   * and returns the list of Users
   */
  public List<UserDto> parseUserListString(String usernames, IUserNameResolver resolver)
  {
    final String separator = getSeparator();
    List users = new ArrayList<>();
    // Empty tokens between consecutive separators are skipped by StringTokenizer, and names with
    // no resolvable user are left out, so the result may be shorter than the token count.
    StringTokenizer st = new StringTokenizer(usernames, separator,false);
    while(st.hasMoreTokens()){
    	String name = st.nextToken().trim();
    	Object user = resolver.resolveName(name);
      if(user != null){
        users.add(user);
      }
    }
    return users;
  }


	public static final IUserNameResolver DEFAULT_USER_NAME_RESOLVER = new DefaultUserNameResolver();

	protected static class DefaultUserNameResolver implements IUserNameResolver{

		@Override
		public Object resolveName(String name) {
			if (name.trim().length()==0) {
				return null;
			}
  		// In customized mode "Alias Name(username)" is reduced to "username" before lookup.
  		name = extractNameFromCustomized(name);
	  	try {
	  		UserDto u = findUserByName(name);
	  		if (u==null)
	  			return null;

	  		return u;
	  	}
	  	catch (Exception ex) {
	  		logger.debug("Could not parse user name, ignoring:"+name,ex);
	  		return null;
	  	}
		}
		
		protected UserDto findUserByName(String name) {
			return UserDaoImpl.getInstance().findByNameOrId(name);
		}

	}



	/* Returns the user name part of a customized name, expects a name in form of
	Alias Name(username).
	If no username can be parsed, then this method returns the name argument.
	*/
    public static String extractNameFromCustomized(String name) {
    	if (!isCustomized())
    		return name;
    	
    	// The leading greedy part moves the match to the last '(', so "A (x) B(jdoe)" yields
    	// "jdoe".
    	Pattern patt = Pattern.compile(".*\\((.*)\\)");
    	Matcher matcher = patt.matcher(name);
      if (matcher.find()) {
      	name = matcher.group(1);
      }
    	return name;
    }

}
