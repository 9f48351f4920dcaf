package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.scm.manager.ScmProviderCapabilityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Contains and provides all the SCM types supported by CodeBeamer.
 *
 * This class can be used to provide a common registry.
 *
 */
public enum SupportedScmType {
  CVS("cvs"), 
  SVN("svn"), 
  HG("hg"), 
  GIT("git"),
  CCM("ccm"), 
  VSS("vss"), 
  PVCS("pvcs"), 
  CC("clearcase"),
  /**
   * NONE has an empty name and acts as the fallback from findByName.
   */
  NONE("");  
  
  /**
   * Instantiates a new supported scm type.
   *
   * @param name the name
   */
  private SupportedScmType(String name) {
    this.setName(name);
  }
  
  /**
   * Instantiates a new supported scm type. The isManaged flag is ignored.
   *
   * @param name the name
   */
  private SupportedScmType(String name, boolean isManaged) {
    // The flag is not stored.
    this.setName(name);
  }
  
  /** The name of the supported scm type. */
  private String name;
  
  /**
   * Sets the name.
   *
   * @param name the name
   */
  private void setName(String name) {   
    this.name = name;
  }
  
  /**
   * Return the SupportedScmType object by matching its name
   * to the provided nameToFind.
   *
   * @param nameToFind the name to find
   * @return the matching SupportedScmType object or
   * NONE if not found
   */
  public static SupportedScmType findByName(String nameToFind) {
    nameToFind = StringUtils.trimToEmpty(nameToFind);
    SupportedScmType[] types = SupportedScmType.values();
    for (SupportedScmType type : types) {
      // Names match ignoring case and surrounding spaces; a blank input matches NONE through its
      // empty name.
      if (type.getName().equalsIgnoreCase(nameToFind)) {
        return type;
      }
    }
    return NONE;
  }
  
  /**
   * Checks wether is supported or not the provided
   * typeToSupport.
   *
   * @param typeToSupport the type to support
   * @return true is the provided typeToSupport is supported,
   * false if not
   */
  public static boolean isSupported(String typeToSupport) {
    typeToSupport = StringUtils.trimToEmpty(typeToSupport);
    // A blank input is rejected here, so NONE never counts as supported.
    if (typeToSupport.length() == 0) {
      return false;
    }
	SupportedScmType[] types = SupportedScmType.values();
    for (SupportedScmType type : types) {
      if (type.getName().equalsIgnoreCase(typeToSupport)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Gets the type names supported by CodeBeamer.
   *
   * @return a collection with the names of the
   * supported SCMs.
   */
  public static Collection<String> getTypeNames() {
    Collection<String> result = new ArrayList<String>();
    SupportedScmType[] types = SupportedScmType.values();
	for (SupportedScmType type : types) {
	  // The list includes the empty name of NONE.
	  result.add(type.getName());
    }
    return result;
  }
  
  
  /**
   * Get the listed attribute and its relative values for the
   * current SCM.
   *
   * @return the capability map containing the capabilities of the
   * SCM. Null on error.
   */
  public Map<String, Boolean> getCapabilityMap() {
	  try {
		  return ScmProviderCapabilityManager.getInstance().getCapabilityMap(this.getName());
	  } catch (ScmException e) {
		  // A lookup failure gives null, so callers must handle a null map.
		  return null;
	  }
  }
  
  /**
   * Gets the name of this SCM.
   *
   * @return the name
   */
  public String getName() {
    return name;
  }
  
  /** 
   * Checks if the given type equals this type. 
   */
  public boolean equals(String type) {
  	return name != null && name.equalsIgnoreCase(type);
  }
}
