package com.oblavel.codebeamer.scm.provider.support;

/**
 * Exception to indicate that a Subversion ACL group does not exist
 */
public class SvnAclNoSuchGroupException extends SvnAclException {

   /**
    * Constructors only delegate; this type lets callers tell a missing group apart from other ACL
    * errors.
    */
   public SvnAclNoSuchGroupException() {
      super(); 
   }
   
   public SvnAclNoSuchGroupException( final String message) {
      super( message);
   }

   public SvnAclNoSuchGroupException( final Throwable cause) {
      super( cause);
   }
   
   public SvnAclNoSuchGroupException( final String message, final Throwable cause) {
      super( message, cause);
   }
}
