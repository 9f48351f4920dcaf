package com.oblavel.codebeamer.controller.review;

public enum ReviewFilterOption {

        All, 
        
        Approved, 
        
        NeedsMoreWork,
        
        Reviewed, 
        
        NotReviewed, 
        
        /** Has the currently logged in user added a comment */
        CommentedByMe, 
        
        /** Has the review item received a comment */
        Commented, 
        
        /** Has the review item been modified since the review has been added to it */
        Updated;

}
