package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.manager.util.PKI;
import com.oblavel.codebeamer.persistence.dto.ProjectLicense;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.EndianUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implements the project license signature verification
 * 
 */
public final class ProjectLicenseValidator {
	private static final Logger logger= Logger.getLogger(ProjectLicenseValidator.class);
	/**
	 * Loaded once when the class is initialised; a failure aborts class initialisation with a
	 * SecurityException.
	 */
	private static PublicKey signatureKey;
	
	static {
		try {
			signatureKey= PKI.getPublicKey(ProjectLicenseValidator.class, ProjectLicense.class);
		}
		catch (Throwable ex) {
			logger.fatal("Could not get public signature key",	ex);
			throw new SecurityException("Could not get public signature key", ex);
		}
	}

	/**
	 * Gets the internal data used by the signature.
	 * 
	 * @param	license
	 * @return
	 */
	public static final byte[] data(ProjectLicense license) {
		// Host id and project id are required; without them no signature data can be built and
		// verification fails.
		if (license==null || license.getHostId()==null || license.getProjectId()==null) {
			return null;
		}
		
		// A license without expiry signs zero for year, month and day.
		int	year=	0;
		int	month=	0;
		int	day=	0;;
		if (license.getValidUntil()!=null) {
			Calendar cal= Calendar.getInstance();
			cal.setTime(license.getValidUntil());
			year= cal.get(Calendar.YEAR);
			month= cal.get(Calendar.MONTH);
			day= cal.get(Calendar.DAY_OF_MONTH);
		}
		
        ByteArrayOutputStream data= new ByteArrayOutputStream(1024);
        try {
            // The byte layout must match the one used when signing: upper-cased host id in UTF-8,
            // then project id, day, month and year as little-endian 32-bit integers. Reordering
            // any field breaks every existing signature.
            data.write(license.getHostId().toUpperCase().getBytes("UTF-8"));
            EndianUtils.writeSwappedInteger(data, license.getProjectId());
            EndianUtils.writeSwappedInteger(data, day); // Calendar.DAY_OF_MONTH=1-31
            EndianUtils.writeSwappedInteger(data, month); // Calendar.MONTH=0-11
            EndianUtils.writeSwappedInteger(data, year); // Calendar.YEAR, full year
        }
        catch (Throwable ex) {
        	logger.warn("data() failed", ex);
        	throw new SecurityException("ProjectLicense.data() failed", ex);
        }
		return data.toByteArray();
	}
	
	/**
	 * Verifies the license signature using the public signature key.
	 * 
	 * @param	who
	 * @return
	 * @throws	SecurityException when the signature could not be verified
	 */
	public static final boolean verify(ProjectLicense who) {
		// Missing signature or signature data yields false; only a failing verification call
		// throws.
		if (who==null || who.getSignature()==null) {
			return false;
		}
        byte[] data= data(who);
        if (data==null) {
        	return false;
        }
        
        try {
        	return PKI.verify(signatureKey, data, who.getSignature());
        }
        catch (Throwable ex) {
        	logger.error("Could not verify "+who+" signature", ex);
        	throw new SecurityException("ProjectLicense.verify() failed", ex);
        }
	}
	
	/**
	 * Validates the license against the given host and project.
	 * 
	 * @param	hostId
	 * @param	projectId
	 * @param	who
	 * @return
	 * @throws	SecurityException when the signature could not be verified
	 */
	public static final boolean validate(String hostId, Integer projectId, ProjectLicense	who) {
		// The signature is checked first, then host and project must match; a license is still
		// valid on its expiry instant and becomes invalid after it.
		return verify(who)
				&& StringUtils.equals(hostId, who.getHostId())
				&& IdentifiableDto.compareInteger(projectId, who.getProjectId())==0
				&& (who.getValidUntil()==null || !who.getValidUntil().before(new Date()));
	}
}
