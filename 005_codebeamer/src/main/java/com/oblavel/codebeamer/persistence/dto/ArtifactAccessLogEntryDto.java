/*
 * Records one access to an artifact version: the user, the time, and the inherited artifact id and
 * version reference, tagged with OWNER_TYPE_ID. The constructors differ in where the reference
 * comes from: an artifact, another version reference, a binary stream, or a copy of an entry. The
 * three that take a date substitute the current time when it is null. equals and hashCode extend
 * the inherited ones with user and date.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;

import java.util.Date;

/**
 * Artifact Access Logs to track who-when-what access the artifact.
 */
public class ArtifactAccessLogEntryDto extends VersionReferenceDto<ArtifactDto> {

 // ======================================== Constants =======================================

 /**
  * Owner type-id for an artifact (document).
  */
 public static final Integer OWNER_TYPE_ID = Integer.valueOf(5);

 // ======================================== Fields ==========================================

 /**
  * The accessing user, if any.
  */
 private UserDto user;

 /**
  * The timestamp of the access.
  */
 private Date date;

 // ======================================== Ctor ============================================

 public ArtifactAccessLogEntryDto() {
  // Gives an empty entry: type set, id and version null, and no user or date.
  super(OWNER_TYPE_ID, null, null);
 }

 public ArtifactAccessLogEntryDto(ArtifactDto artifact, UserDto user, Date date) {
  // A null artifact leaves the version null. The type id is forced to OWNER_TYPE_ID after the
  // super call, whatever that call set.
  super(artifact, (artifact != null ? artifact.getVersion() : null));
  this.user = user;
  this.date = (date != null ? date : new Date());
  setTypeId(OWNER_TYPE_ID);
 }

 public ArtifactAccessLogEntryDto(VersionReferenceDto<? extends ArtifactDto> revision, UserDto user, Date date) {
  super(revision);
  this.user = user;
  this.date = (date != null ? date : new Date());
  setTypeId(OWNER_TYPE_ID);

  // A HEAD_VERSION reference is pinned to the concrete version of the referenced dto when that dto
  // is present, so the entry records the version actually seen.
  if ((getVersion() == VersionedReferableDto.HEAD_VERSION) && (getDto() != null)) {
   setVersion(getDto().getVersion());
  }
 }

 public ArtifactAccessLogEntryDto(BinaryStreamDto content, UserDto user, Date date) {
  // content must not be null. Its own id and version become the reference, and unlike the other
  // constructors the date is stored without a later setTypeId call.
  super(OWNER_TYPE_ID, content.getId(), content.getVersion());
  this.user = user;
  this.date = (date != null ? date : new Date());
 }

 /**
  * Copies the user and date references. A null entry leaves both null.
  */
 public ArtifactAccessLogEntryDto(ArtifactAccessLogEntryDto entry) {
  super(entry);
  if (entry != null) {
   this.user = entry.getUser();
   this.date = entry.getDate();
  }
 }

 // ======================================== Properties ======================================

 /**
  * Returns the user private reference.
  */
 public UserDto getUser() {
  return user;
 }

 /**
  * Sets the user private reference.
  */
 public void setUser(UserDto user) {
  this.user = user;
 }

 /**
  * Returns the date of access.
  */
 public Date getDate() {
  return date;
 }

 /**
  * Sets the date of access.
  */
 public void setDate(Date date) {
  this.date = date;
 }

 @Override
 public boolean equals(Object obj) {
  if (obj == this) {
   return true;
  } else if (obj instanceof ArtifactAccessLogEntryDto) {
   ArtifactAccessLogEntryDto other = (ArtifactAccessLogEntryDto) obj;
   // Users are compared with IdentifiableDto.equals. Dates match when they are the same object or
   // equal by value.
   return (super.equals(other)
     && IdentifiableDto.equals(getUser(), other.getUser()) && ((getDate() == other.getDate()) || ((getDate() != null)
       && getDate().equals(other.getDate()))));
  }
  return false;
 }

 @Override
 public int hashCode() {
  // A null user hashes to 97 and a null date to 11, so the XOR is still defined when either is
  // missing.
  return super.hashCode() ^ (user != null ? user.hashCode() : 97) ^ (date != null ? date.hashCode() : 11);
 }

 @Override
 public String toString() {
  StringBuilder buf = new StringBuilder(60);
  // Renders "<user> at <date>: <reference>", printing "null" for a missing user or date.
  buf.append(getUser()).append(" at ").append(getDate()).append(": ").append(super.toString());
  return buf.toString();
 }
}
