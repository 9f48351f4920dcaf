package com.oblavel.codebeamer.scm.manager;

import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmProviderCapability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton instance holding the static list of provider capabilities.
 * Use the real capabilty map class which provides capability informations for scm provider
 * specific gui layout and functional behavior.
 */
public class ScmProviderCapabilityManager {

	private static final ScmProviderCapabilityManager instance;

	static {
		// Created eagerly in the static initializer, so getInstance never returns null.
		instance = new ScmProviderCapabilityManager();
	}

	private Map<String, ScmProviderCapability> scmProviderCapabilityMap = null;

	/**
     * SCM manager providable capability names
     *
     */
    public enum ScmCapabilites {
		
		supportTag("supportTag"),
		supportUrl("supportUrl"),
		supportProtocol("supportProtocol"),
		supportHost("supportHost"),
		supportPort("supportPort"),
		supportPackage("supportPackage"),
		supportRepository("supportRepository"),
		supportSyncUpdate("supportSyncUpdate"),
		supportSyncCheckout("supportSyncCheckout"),
		supportTrackerChain("supportTrackerChain"),
		supportManaged("supportManagedRepository"),
		supportProjectList("supportProjectList");
		
		private String name = "";
		private String description = "";
		private Boolean isCapableByDefault = Boolean.FALSE;

		
		public String getDescription() {
			return description;
		}

		/**
		 * This changes state shared by every user of the enum constant across the whole JVM.
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public Boolean getIsCapableByDefault() {
			return isCapableByDefault;
		}

		/**
		 * Lookup ignores case and surrounding whitespace. A null, blank or unknown name throws
		 * instead of returning null.
		 */
		public static ScmCapabilites findCapabilityByName(String findName) throws ScmException {
			findName = StringUtils.trimToNull(findName);

			if (findName != null) {
				ScmCapabilites[] values = ScmCapabilites.values();
				for (int i=0; i<values.length; i++) {
					// Matches against getName(), not name(), so "supportManagedRepository" finds
					// supportManaged but "supportManaged" does not.
					if (findName.equalsIgnoreCase(values[i].getName())) {
						return values[i];
					}
				}
			}
				
			throw new ScmException("No scm cabability exists with the given name");
		}
		
		/**
		 * Use default that capability is disabled 
		 * @param name
		 */
		private ScmCapabilites(final String name) {
			this.name = name;
		}

		/**
		 * Use it to set an individual description as needed 
		 * @param name
		 * @param description
		 */
		private ScmCapabilites(final String name, final String description) {
			this.name = name;
			this.description = description;
		}
	}
	

	// based on ScmCapability we register extension to support provider specific capability
	private Map<String, Collection<String>> capabilityExtension = null;


	/**
	 * @return the single instance of this class
	 */
	public static ScmProviderCapabilityManager getInstance() {
		return instance;
	}

	/**
	 * Default preconfigures the facility to use its capabilities
	 */
	protected ScmProviderCapabilityManager() {
		if (scmProviderCapabilityMap == null) {
			scmProviderCapabilityMap = new HashMap<String, ScmProviderCapability>();
		}
	}
	
	/**
	 * scm provider registration to use capability informations
	 * @param provider
	 * @param capabilities
	 */
	public void registerProvider(final String provider, final ScmProviderCapability capabilities) {
		// Only the first registration for a provider name is kept. Later calls with the same name
		// are ignored without any error.
		if (scmProviderCapabilityMap == null) {
			scmProviderCapabilityMap = new HashMap<String, ScmProviderCapability>();
		}
		if (!scmProviderCapabilityMap.containsKey(provider)) {
			scmProviderCapabilityMap.put(provider, capabilities);
		}
	}

	/**
	 * With this method providers can extend supported capabilities.
	 * @param provider
	 * @param name
	 * @throws ScmException
	 */
	public void registerCapability(final String provider, final String name) throws ScmException {
		// A provider has to be registered before it can add capabilities. Duplicate names are
		// stored again, because the collection is a list.
		if (scmProviderCapabilityMap.containsKey(provider)) {
			if (capabilityExtension == null) {
				capabilityExtension = new HashMap<String, Collection<String>>();
			}
			Collection<String> extensionList = capabilityExtension.get(provider);
			if (extensionList == null) {
				extensionList = new ArrayList<String>();
				capabilityExtension.put(provider, extensionList);
			}
			extensionList.add(name);
			return;
		}

		throw new ScmException("No scm provider registered with the given name");
	}

	/**
	 * Names of the built-in capabilities
	 * @return the capability names
	 */
	public Collection<String> getCapabilityList() {
		// Returns a new list on every call, so callers may change it freely.
		Collection<String> capabilities = new ArrayList<String>();

		ScmCapabilites [] capabileties = ScmCapabilites.values();
		for (ScmCapabilites capability : capabileties) {
			capabilities.add(capability.getName());
		}
		
		return capabilities;
	}

	/**
	 * Get list of names for available binary capabilities, including the provider's extensions
	 * @param provider
	 * @return the capability names
	 */
	public Collection<String> getProviderCapabilityList(final String provider) {
		Collection<String> capabilities = this.getCapabilityList();
		
		// The provider's extension names come after the built-in names. A provider with no
		// extensions gets only the built-in list.
		if ((capabilityExtension != null) &&
			  capabilityExtension.containsKey(provider) &&
			       (capabilityExtension.get(provider) != null)) {

			for (final String capability : capabilityExtension.get(provider)) {
				capabilities.add(capability);
			}
		}
		
		return capabilities;
	}

	/**
	 * Registered scm providers must allow using its capabilities
	 * @param provider
	 * @return whether the provider is registered
	 */
	public boolean isRegisteredProvider(final String provider) {
		return scmProviderCapabilityMap.containsKey(provider);
	}
	
	/**
	 * Use only by scm providers to activate or deactivate a capability of their provider.
	 * @param provider
	 * @param name
	 * @param isCapable
	 * @throws ScmException
	 */
	public void setCapability(final String provider, final String name, final Boolean isCapable) throws ScmException {

		if (scmProviderCapabilityMap.containsKey(provider)) {
			ScmProviderCapability scmProviderCapability = scmProviderCapabilityMap.get(provider);
			scmProviderCapability.setCapability(provider, name, isCapable);
			return;
		}
		
		throw new ScmException("No scm provider registered with the given name");
	}
	

	/**
	 * Use it to query capabilities from the provider 
	 * @param provider
	 * @param name
	 * @return the capability value
	 * @throws ScmException
	 */
	public Boolean getCapability(final String provider, final String name) throws ScmException {

		if (scmProviderCapabilityMap.containsKey(provider)) {
			ScmProviderCapability scmProviderCapability = scmProviderCapabilityMap.get(provider);
			return scmProviderCapability.getCapability(provider, name);
		}
			
		// An unregistered provider reports FALSE for every capability rather than throwing.
		return Boolean.FALSE;
	}
	
	/**
	 * Capability values of a registered provider by capability name
	 * @param provider
	 * @return the capability map, or null if the provider is not registered
	 * @throws ScmException
	 */
	public Map<String, Boolean> getCapabilityMap(final String provider) throws ScmException {

		if (scmProviderCapabilityMap.containsKey(provider)) {

			Map<String, Boolean> result = new HashMap<String, Boolean>();
			ScmProviderCapability scmProviderCapability = scmProviderCapabilityMap.get(provider);
			
			Collection<String> capabilities = this.getProviderCapabilityList(provider);
			for (final String capability : capabilities) {
				// The map includes every built-in name plus the extensions, each resolved through
				// the provider's capability object.
				result.put(capability, scmProviderCapability.getCapability(provider, capability));
			}
	
			return result;
		}
			
		// Callers have to handle null, because an unregistered provider gives no map.
		return null;
	}
}
