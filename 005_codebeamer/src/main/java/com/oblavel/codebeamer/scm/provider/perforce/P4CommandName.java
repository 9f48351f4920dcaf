/*
 * Maps each p4 command to the literal name passed on the command line, with a flag saying whether
 * a login must happen before the command may run.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

/**
 * Names of the p4 commands.
 */
public enum P4CommandName {
	ADD("add"),
	ADMIN("admin"),
	ALIASES("aliases"),
	ANNOTATE("annotate"),
	ARCHIVE("archive"),
	ATTRIBUTE("attribute"),
	BGTASK("bgtask"),
	BRANCH("branch"),
	BRANCHES("branches"),
	CACHEPURGE("cachepurge"),
	CHANGE("change"),
	CHANGELIST("changelist"),
	CHANGELISTS("changelists"),
	CHANGES("changes"),
	CLEAN("clean"),
	CLIENT("client"),
	CLIENTS("clients"),
	CLONE("clone"),
	CONFIGURE("configure"),
	COPY("copy"),
	COUNTER("counter"),
	COUNTERS("counters"),
	CSTAT("cstat"),
	DBSCHEMA("dbschema"),
	DBSTAT("dbstat"),
	DBVERIFY("dbverify"),
	DELETE("delete"),
	DEPOT("depot"),
	DEPOTS("depots"),
	DESCRIBE("describe"),
	DIFF("diff"),
	DIFF2("diff2"),
	DIRS("dirs"),
	DISKSPACE("diskspace"),
	EDIT("edit"),
	EXPORT("export"),
	FETCH("fetch"),
	FILELOG("filelog"),
	FILES("files"),
	FIX("fix"),
	FIXES("fixes"),
	FLUSH("flush"),
	FSTAT("fstat"),
	/**
	 * The command string keeps the hyphen, while the constant name uses an underscore because Java
	 * identifiers cannot contain hyphens.
	 */
	GRANT_PERMISSION("grant-permission"),
	GREP("grep"),
	GROUP("group"),
	GROUPS("groups"),
	HAVE("have"),
	HELP("help"),
	IGNORES("ignores"),
	INFO("info"),
	INIT("init"),
	INTEGRATE("integrate"),
	INTEGRATED("integrated"),
	INTERCHANGES("interchanges"),
	ISTAT("istat"),
	JOB("job"),
	JOBS("jobs"),
	JOBSPEC("jobspec"),
	JOURNALCOPY("journalcopy"),
	JOURNALDBCHECKSUMS("journaldbchecksums"),
	JOURNALS("journals"),
	KEY("key"),
	KEYS("keys"),
	LABEL("label"),
	LABELS("labels"),
	LABELSYNC("labelsync"),
	LDAP("ldap"),
	LDAPS("ldaps"),
	LDAPSYNC("ldapsync"),
	LICENSE("license"),
	LIST("list"),
	LOCK("lock"),
	LOCKSTAT("lockstat"),
	LOGAPPEND("logappend"),
	LOGGER("logger"),
	/**
	 * Login related commands do not require a previous login.
	 */
	LOGIN("login", false),
	/**
	 * LOGIN2 and LOGOUT also use the two-argument constructor with false, so none of the three
	 * login-related commands asks for a prior login.
	 */
	LOGIN2("login2", false),
	LOGOUT("logout", false),
	LOGPARSE("logparse"),
	LOGROTATE("logrotate"),
	LOGSCHEMA("logschema"),
	LOGSTAT("logstat"),
	LOGTAIL("logtail"),
	MERGE("merge"),
	MONITOR("monitor"),
	MOVE("move"),
	OBLITERATE("obliterate"),
	OPENED("opened"),
	PASSWD("passwd"),
	PING("ping"),
	POPULATE("populate"),
	PRINT("print"),
	PROPERTY("property"),
	PROTECT("protect"),
	PROTECTS("protects"),
	PROXY("proxy"),
	PRUNE("prune"),
	PUBKEY("pubkey"),
	PUBKEYS("pubkeys"),
	PULL("pull"),
	PUSH("push"),
	RECONCILE("reconcile"),
	RELOAD("reload"),
	REMOTE("remote"),
	REMOTES("remotes"),
	RENAME("rename"),
	RENAMEUSER("renameuser"),
	REOPEN("reopen"),
	REPLICATE("replicate"),
	REPO("repo"),
	REPOS("repos"),
	RESHELVE("reshelve"),
	RESOLVE("resolve"),
	RESOLVED("resolved"),
	RESTORE("restore"),
	RESUBMIT("resubmit"),
	REVERT("revert"),
	REVIEW("review"),
	REVIEWS("reviews"),
	REVOKE_PERMISSION("revoke-permission"),
	SERVER("server"),
	SERVERID("serverid"),
	SERVERS("servers"),
	SET("set"),
	SHELVE("shelve"),
	SHOW_PERMISSION("show-permission"),
	SIZES("sizes"),
	STATUS("status"),
	STREAM("stream"),
	STREAMS("streams"),
	SUBMIT("submit"),
	SWITCH("switch"),
	SYNC("sync"),
	TAG("tag"),
	TICKETS("tickets"),
	TRIGGERS("triggers"),
	TRUST("trust"),
	TYPEMAP("typemap"),
	UNDO("undo"),
	UNLOAD("unload"),
	UNLOCK("unlock"),
	UNSHELVE("unshelve"),
	UNSUBMIT("unsubmit"),
	UNZIP("unzip"),
	UPDATE("update"),
	USER("user"),
	USERS("users"),
	VERIFY("verify"),
	WHERE("where"),
	WORKSPACE("workspace"),
	WORKSPACES("workspaces"),
	ZIP("zip");

	/**
	 * The exact token placed on the p4 command line, e.g. "grant-permission" for GRANT_PERMISSION.
	 */
	private String command;

	/**
	 * Defaults to true; only the two-argument constructor can clear it, and only LOGIN, LOGIN2 and
	 * LOGOUT pass false.
	 */
	private boolean needsLogin = true;

	/**
	 * Leaves needsLogin at its default of true, which is what every constant outside the login
	 * group gets.
	 */
	P4CommandName(String command) {
		this.command = command;
	}

	/**
	 * Used only by the login-related constants to switch off the login requirement.
	 */
	P4CommandName(String command, boolean needsLogin) {
		this.command = command;
		this.needsLogin = needsLogin;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * Returns false for LOGIN, LOGIN2 and LOGOUT and true for every other constant.
	 */
	public boolean isNeedsLogin() {
		return needsLogin;
	}

}
