package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.UserSessionDto;

import java.util.List;

/**
 * {@link UserLicense} extension with the product and the sessions using the license.
 * 
 */
public class UserLicenseSessions extends UserLicense {
	
	private String product;
	private int inUse;
	private List<UserSessionDto> sessions;
	
	/**
	 * @param	product
	 * @param	license
	 * @param	sessions
	 */
	public UserLicenseSessions(ProductLicense product, UserLicense license, List<UserSessionDto> sessions) {
		// Copies type and count; a null license gives a zero count named user license.
		super(license);
		// product must not be null.
		this.product= product.getType();
		// The in-use count is fixed here and is not updated by setSessions.
		this.inUse= sessions!=null ? sessions.size() : 0;
		this.sessions= sessions;
	}

	/**
	 * @return the product
	 */
	public String getProduct() {
		return product;
	}

	/**
	 * @return the inUse
	 */
	public int	getInUse() {
		return inUse;
	}

	/**
	 * @return the sessions
	 */
	public List<UserSessionDto> getSessions() {
		return sessions;
	}

	/**
	 * @param	sessions the sessions to set
	 */
	public void setSessions(List<UserSessionDto> sessions) {
		this.sessions= sessions;
	}
}
