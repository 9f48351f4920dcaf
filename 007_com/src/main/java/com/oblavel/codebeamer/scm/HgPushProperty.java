package com.oblavel.codebeamer.scm;

public class HgPushProperty extends PushProperty {

	public String branch;
	public String tag;

	@Override
	public String getBranch() {
		return branch;
	}

	@Override
	public String getTag() {
		// Mercurial has an automatic "tip" tag, which we need to ignore
		if (tag!=null && "tip".equals(tag)) {
			return null;
		}
		return tag;
	}

}
