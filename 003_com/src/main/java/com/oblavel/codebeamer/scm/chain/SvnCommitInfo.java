/*
 * Plain holder of one commit's date, author, notes, change and diff texts; projectId defaults to
 * -1.
 */
package com.oblavel.codebeamer.scm.chain;

import java.util.Date;

/**
 * Commit info
 * 
 */
class SvnCommitInfo {
		public Date date;

		public String author;

		public String notes;

		public String changes;

		public String diff;

		public String diffOutput;
		
		public int projectId = -1;
}
