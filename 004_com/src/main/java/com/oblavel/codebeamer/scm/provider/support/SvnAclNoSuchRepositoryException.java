package com.oblavel.codebeamer.scm.provider.support;

/**
 * Exception to indicate that a Subversion ACL repository does not exist
 */
public class SvnAclNoSuchRepositoryException extends SvnAclException {

   /**
    * Constructors only delegate; this type marks a repository missing from the ACL configuration.
    */
   public SvnAclNoSuchRepositoryException() {
      super(); 
   }
   
   public SvnAclNoSuchRepositoryException( final String message) {
      super( message);
   }

   public SvnAclNoSuchRepositoryException( final Throwable cause) {
      super( cause);
   }
   
   public SvnAclNoSuchRepositoryException( final String message, final Throwable cause) {
      super( message, cause);
   }

}
