package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.ReceivedMailBean;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * EmailProcessor that rewrites subject of received mail if it is a reply to a previous one.
 * It cleans the subject of mail, deletes 'Re:' and other reply prefixes and adds back
 * only one 'RE:' prefix to subject.
 * This action is required in case to make sure that subjects of replies match subjects of
 * original messages (in order to correctly route replies to task/ticket/... messages to their
 * subjects).
 */
public class SimpleSubjectCleaner extends DefaultEmailProcessor<Void>
{
	private static final Logger logger = Logger.getLogger( SimpleSubjectCleaner.class );

	protected Set<String> replyPrefixes = new HashSet<String>( Arrays.asList("RE:", "AW:") );

	protected String defaultSubjectPrefix = "RE:";


	@Override
	public Void processEmail( ReceivedMailBean mailBean )
	{
		// isReply() is taken from the processor state, not from the subject, so a subject without
		// a prefix still gets one when the mail counts as a reply.
		if( !isReply() )
		{
			logger.debug( "Not a reply, skipping email." );
			return null;
		}

		String subject = StringUtils.trimToEmpty( mailBean.getSubject() );

		boolean found;
		// Repeats until no prefix matches, so "Re: AW: re: Hello" becomes "Hello". Matching
		// ignores case, and the removed length is the prefix's own length.
		do
		{
			found = false;
			for( Iterator iPrefixes = replyPrefixes.iterator(); iPrefixes.hasNext(); )
			{
				String prefix = (String) iPrefixes.next();
				if( subject.toLowerCase().startsWith( prefix.toLowerCase() ) )
				{
					found = true;
					subject = subject.substring( prefix.length() );
				}
			}
			subject = subject.trim();
		} while( found );

		// The prefix is added with no space: "RE:Hello". A null defaultSubjectPrefix leaves the
		// subject bare.
		if( defaultSubjectPrefix != null )
			subject = defaultSubjectPrefix + subject;

		mailBean.setSubject( subject );

		return null;
	}

	/**
	 * Takes a raw Set; elements that are not Strings make the cast in processEmail fail.
	 */
	public void setReplyPrefixes(Set replyPrefixes)
	{
		this.replyPrefixes = replyPrefixes;
	}

	public void setDefaultSubjectPrefix(String defaultSubjectPrefix)
	{
		this.defaultSubjectPrefix = defaultSubjectPrefix;
	}


}
