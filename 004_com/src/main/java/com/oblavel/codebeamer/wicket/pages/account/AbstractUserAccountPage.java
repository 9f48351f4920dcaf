/*
 * Base for account pages that loads a user from the user_id page parameter through the injected
 * user DAO. It can also redirect back to that user's own link.
 */
package com.oblavel.codebeamer.wicket.pages.account;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;

import org.apache.wicket.PageParameters;
import org.apache.wicket.spring.injection.annot.SpringBean;

public abstract class AbstractUserAccountPage extends MasterLayout {
	
	@SpringBean
	protected UserDao		userDao;
	
	public AbstractUserAccountPage() {
	}

	protected UserDto getUserByParameters(PageParameters parameters) {
		UserDto user = null;
		final String user_id = parameters.getString("user_id");
		
		// Any failure, including a lookup error, yields null. Callers must check for null before
		// passing the user to goBackToUserAccountInfoPage.
		try{
			final Integer userId = Integer.valueOf(user_id);
			user = userDao.findById(userId);
		}catch(Throwable ex){
			// missing or invalid id: no user
		}
		return user;
	}

	protected void goBackToUserAccountInfoPage(final UserDto user){
		getResponse().redirect(getContextPath() + user.getUrlLink());
	}
}
