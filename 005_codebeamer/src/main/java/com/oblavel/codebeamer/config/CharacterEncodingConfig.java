/*
 * Holds one process-wide character encoding, UTF-8 by default, behind a single eagerly created
 * instance. It can be replaced from configuration or through the setter, which ignores blank input
 * and trims the rest.
 */
package com.oblavel.codebeamer.config;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;

public class CharacterEncodingConfig {
 private static  CharacterEncodingConfig instance = new CharacterEncodingConfig();
 
 public static CharacterEncodingConfig getInstance() {
  return instance;
 }
 
 private String characterEncoding = "UTF-8";

 public String getCharacterEncoding()
 {
  return characterEncoding;
 }

 public void setCharaterEncoding(String enc) {
  if (StringUtils.isNotBlank(enc)) {
   characterEncoding = StringUtils.trim(enc);
  }
 }
 
 public void read(Configuration config) {
  // If the character-encoding value attribute is absent, the current value is kept. The value read
  // is not trimmed or checked for blanks.
  characterEncoding = config.getString("character-encoding[@value]", characterEncoding);
 }
}
