package com.oblavel.codebeamer.scm.provider.support;

/**
 * Exception to indicate problems with reading/writing Subversion ACL file configuration
 */
public class SvnAclException extends Exception {

   /**
    * Constructors mirror those of Exception; the subclasses narrow the cause to a missing group or
    * repository.
    */
   public SvnAclException() {
      super(); 
   }
   
   public SvnAclException( final String message) {
      super( message);
   }

   public SvnAclException( final Throwable cause) {
      super( cause);
   }
   
   public SvnAclException( final String message, final Throwable cause) {
      super( message, cause);
   }

}
