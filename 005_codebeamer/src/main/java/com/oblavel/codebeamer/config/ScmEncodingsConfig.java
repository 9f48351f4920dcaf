/*
 * Keeps per-SCM character encodings in static state. CVS and SVN values come from configuration,
 * Git and Mercurial values come from their default configs, and any other type gets UTF-8. readCVS
 * and readSvnEncoding must run before populateScmEncodingsMap, because the map copies the values
 * current at that moment. getSCCCharaterEncoding answers only from the map.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.utils.Common;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScmEncodingsConfig {

 private static final Logger log = Logger.getLogger(ScmEncodingsConfig.class);

 private static final Map<String, String> scmEncodings = new HashMap<String, String>();

 // fallback encoding of the various scm repositories
 private static String characterEncoding = "UTF-8";

 /**
  * Defaults to ISO-8859-1 on Windows and UTF-8 elsewhere.
  */
 private static String cvsCharaterEncodingDefault = Common.isWinPlatform()? "ISO-8859-1" : "UTF-8";
 private static String cvsCharaterEncoding = cvsCharaterEncodingDefault;

 private static String svnCharaterEncodingDefault = "UTF-8";
 private static String svnCharaterEncoding = svnCharaterEncodingDefault;

 public static void populateScmEncodingsMap() {
  // Register effective encodings for SCC types
  scmEncodings.put(ScmRepositoryType.svn.name(), svnCharaterEncoding);
  scmEncodings.put(ScmRepositoryType.cvs.name(), cvsCharaterEncoding);
  scmEncodings.put(ScmRepositoryType.git.name(), GitConfig.getDefaultConfig().getEncoding());
  scmEncodings.put(ScmRepositoryType.hg.name(), HgConfig.getDefaultConfig().getEncoding());
 }

 public static void readCVS(Configuration config) {
  // Each key falls back to the previous result, so the last key present wins: scc.cvs beats cvs,
  // which beats character-encoding@cvs.
  cvsCharaterEncoding = StringUtils.trim(config.getString("character-encoding[@cvs]", cvsCharaterEncodingDefault));
  cvsCharaterEncoding = StringUtils.trim(config.getString("cvs[@character-encoding]", cvsCharaterEncoding));
  cvsCharaterEncoding = StringUtils.trim(config.getString("scc.cvs[@character-encoding]", cvsCharaterEncoding));

  log.info("CVS character-encoding: <" + cvsCharaterEncoding + ">");
 }

 public static String getSCCCharaterEncoding(String scc) {
  // A null or unregistered type falls back to characterEncoding, which nothing here changes from
  // UTF-8.
  String enc = scmEncodings.get(scc);
  if (enc == null) {
   enc = characterEncoding;
  }

  if (log.isDebugEnabled()) {
   log.debug("Encoding for scm <"
     + (scc == null ? "#" : scc) + "> <" + enc + ">");
  }

  return enc;
 }

 public static void readSvnEncoding(Configuration config) {
  // scc.svn wins over character-encoding@svn. The fallback is the current value, not the default,
  // so a repeated call keeps the earlier result when neither key is set.
  svnCharaterEncoding = StringUtils.trim(config.getString("character-encoding[@svn]", svnCharaterEncoding));
  svnCharaterEncoding = StringUtils.trim(config.getString("scc.svn[@character-encoding]", svnCharaterEncoding));
  log.info("SVN character-encoding: <" + svnCharaterEncoding + ">");
 }
}
