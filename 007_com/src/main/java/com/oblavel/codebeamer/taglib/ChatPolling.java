/*
 * Serves a chat page poll. For a logged-in viewer it stores the chat's recent messages in the page
 * attribute named by var. For every request it refreshes a servlet-context presence table that
 * maps each chat id to the users seen in that chat during the last minute. Each poll rebuilds the
 * presence list for its chat and replaces the previous one while holding a lock on the shared
 * table map.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.persistence.dao.impl.ChatMessageDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;

import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.TagSupport;

public class ChatPolling extends TagSupport {
    protected Integer chat_id = null;
    protected String var = null; 

    /**
     * Populates the recent messages of the current chat and updates the list of active chat users.
     */
    @Override
    public int doStartTag() {
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
    	UserDto user = (UserDto)request.getUserPrincipal();
    	if (user != null) {
    		exec(user);
    	}
     	// Runs even without a principal; in that case the list is only pruned and no entry is
     	// added.
     	updateChatTable(user);
        // Clears the attributes after use, so a handler instance reused for another tag keeps no
        // chat id or var.
        init();
        return SKIP_BODY;
    }
    
    protected void exec(UserDto user) {
    	List result = ChatMessageDaoImpl.getInstance().findRecentByChatId(chat_id);
    	pageContext.setAttribute(var, result);
    }
    
    protected synchronized void updateChatTable(UserDto user) {
    	ServletContext servletContext = pageContext.getServletContext();
    	// The table lives in the servlet context, so all sessions and tag instances share it; it
    	// is created on first use.
    	Map chatTables = (Map)servletContext.getAttribute("chatTables");
    	if (chatTables == null) {
    		chatTables = new Hashtable();
    		servletContext.setAttribute("chatTables", chatTables);
    	} 
    	
    	synchronized (chatTables) {
    		Number chat_id_key = chat_id;
            List chatTable = (List)chatTables.get(chat_id_key);        
            List actuelData = new Vector();
            // -1 marks an anonymous viewer, who is never added, since only ids above zero are.
            int user_id = (user == null ? -1 : user.getId().intValue());
            if (chatTable != null) {
            	// For example, an entry stamped 70 seconds ago is dropped and one stamped 30
            	// seconds ago is kept. The viewer's own old entry is skipped, so the viewer is
            	// re-added once with a fresh time.
            	synchronized (chatTable) { // keep only other logged-in users active in the last minute
                    Calendar now = Calendar.getInstance();
                    now.add(Calendar.SECOND, -60);
                    for (Iterator it = chatTable.iterator(); it.hasNext();) {
                        UserTimeStamp userTimeStamp = (UserTimeStamp)it.next();
                        int uid = userTimeStamp.getUser_id();
                        if (uid == user_id) {
                        	continue;
                        }
                        UserDto u = UserDaoImpl.getInstance().findById(uid);
                        if (u != null && u.isLoggedIn() && userTimeStamp.getTimestamp().after(now)) {
                        	actuelData.add(userTimeStamp);
                        }
                    }
                    
                }
            }
            
            if (user_id > 0) {// have a valid user
                UserTimeStamp ts = new UserTimeStamp(user.getName(), user_id, Calendar.getInstance());
                actuelData.add(ts);
                // Sorting happens only when an entry was added; pruning alone keeps the order of
                // the previous list.
                Collections.sort(actuelData, new CompareToIgnoreCase());// alphabetic        	
            }
            
            // The rebuilt list replaces the old one, so a user who stops polling drops out at the
            // first poll by someone else more than a minute later.
            chatTables.put(chat_id_key, actuelData);            
    	} // synchronized
    }
    
        
    /**
     * One presence entry per user; the name is lowercased at construction and returned by
     * toString.
     */
    public static class UserTimeStamp {
    	private String user_name = null;
    	private int user_id = -1;
    	private Calendar timestamp = null;
    	public UserTimeStamp(String usr_name, int uid, Calendar dt) {
    		user_name = usr_name.toLowerCase();
    		user_id = uid;
    		timestamp = dt;
    	}
		public int getUser_id() {
			return user_id;
		}
		public Calendar getTimestamp() {
			return timestamp;
		}
		@Override
		public String toString() {
			return user_name;
		}
    	
    }
    
    public void setChat_id(Integer s) {
        chat_id = s;
    }

    public void setVar(String v) {
        var = v;
    }
    
    protected void init() {
        chat_id = null;
        var = null;
    }
    
}
