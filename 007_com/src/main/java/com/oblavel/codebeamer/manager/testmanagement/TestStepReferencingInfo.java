/*
 * Holds one step identifier, taken from a TestStep's id, and reads or writes itself as wiki text
 * through a single static serializer shared by every instance; equality and hashing depend only on
 * that identifier.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;

public class TestStepReferencingInfo
{

	private String myId;

	/**
	 * Leaves myId null until setMyId is called.
	 */
	public TestStepReferencingInfo()
	{
	}

	public TestStepReferencingInfo(TestStep step)
	{
		myId = step.getId();
	}

	/**
	 * @return the myId
	 */
	public String getMyId()
	{
		return myId;
	}

	/**
	 * @param myId the myId to set
	 */
	public void setMyId(String myId)
	{
		this.myId = myId;
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Shared by all instances, so saveToWiki and parseFromWiki always use the same serializer
	 * setup.
	 */
	private static HiddenWikiCommentJSONSerializer<TestStepReferencingInfo> mySerializer = new HiddenWikiCommentJSONSerializer<TestStepReferencingInfo>("", TestStepReferencingInfo.class);

	public String saveToWiki(String wiki)
	{
		return mySerializer.saveToWiki(wiki, this);
	}

	/**
	 * The returned Pair holds the parsed info together with a String, both as produced by the
	 * serializer.
	 */
	public static Pair<TestStepReferencingInfo, String> parseFromWiki(String wiki)
	{
		return mySerializer.parseFromWiki(wiki);
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof rejects null, and lets subclass instances with the same id compare equal.
		if (!(obj instanceof TestStepReferencingInfo))
		{
			return false;
		}

		final TestStepReferencingInfo other = (TestStepReferencingInfo) obj;
		return Objects.equals(myId, other.myId);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(myId);
	}

}
