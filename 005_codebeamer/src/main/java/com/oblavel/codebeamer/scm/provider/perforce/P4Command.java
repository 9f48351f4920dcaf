/*
 * Assembles p4 command lines: a builder collects global options, command options and arguments,
 * and buildCommand emits them in that order around the command name. command() then prefixes the
 * p4 executable. build() wraps the same builder instance, so later changes to the builder show up
 * in the built command. Builder equality, hashing and toString all go through the generated list,
 * so two builders are equal exactly when they produce the same options and arguments in the same
 * order.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class P4Command {
	
	public static final String P4_EXECUTABLE = "p4";

	private P4CommandBuilder commandBuilder = null;
	
	public static P4CommandBuilder of(P4CommandName command) {
		return new P4CommandBuilder(command);
	}

	public static class P4CommandBuilder implements Cloneable {

		private P4CommandName p4CommandName;
		private List<P4Option> p4GlobalOptions = new ArrayList<>();
		private List<P4Option> p4CommandOptions = new ArrayList<>();
		private List<String> p4CommandArguments = new ArrayList<>();
		public P4CommandName getP4CommandName() {
			return p4CommandName;
		}

		public P4CommandBuilder(P4CommandName p4CommandName) {
			this.p4CommandName = p4CommandName;
		}

		public P4CommandBuilder p4GlobalOption(P4Option p4GlobalOptionAttr) {
			p4GlobalOptions.add(p4GlobalOptionAttr);
			return this;
		}

		public P4CommandBuilder p4Option(P4Option p4OptionAttr) {
			p4CommandOptions.add(p4OptionAttr);
			return this;
		}


		public P4CommandBuilder addGlobalOption(String opt) {
			addGlobalOption(opt, "");
			return this;
		}

		/**
		 * An option whose creation returns null is not added.
		 */
		public P4CommandBuilder addGlobalOption(String opt, String value) {
			P4Option o = createOption(opt, value);
			if (o != null) {
				p4GlobalOption(o);
			}
			return this;
		}

		public P4CommandBuilder addOption(String opt, String value) {
			P4Option o = createOption(opt, value);
			if (o != null) {
				p4Option(o);
			}
			return this;
		}

		private P4OptionImpl createOption(String opt, String value) {
			return new P4OptionImpl.P4OptionImplBuilder(opt).value(value).build();
		}

		public P4CommandBuilder addAuthenticationToken(String token) {
			addGlobalOption("P", token);
			return this;
		}

		/**
		 * Read when addConnection runs, so setNeedsClient(false) must be called before
		 * addConnection to leave out the -c option.
		 */
		private boolean needsClient = true;

		public boolean isNeedsClient() {
			return needsClient;
		}

		public P4CommandBuilder setNeedsClient(boolean needsClient) {
			this.needsClient = needsClient;
			return this;
		}

		public P4CommandBuilder addConnection(PerforceScmProviderRepository repo) {
			// Builds the -p value as protocol:host:port, dropping an empty host or a blank
			// protocol. Protocol "ssl", host "h" and port 1666 give "ssl:h:1666"; with no host and
			// no protocol the result is "1666".
			String port = "" + repo.getPort();
			if (StringUtils.isNotEmpty(repo.getHost())) {
				port = repo.getHost() + ":" + port;
			}
			if (!StringUtils.isBlank(repo.getProtocolName())) {
				port = repo.getProtocolName() + ":" + port;
			}
			addGlobalOption("p", port);
			addGlobalOption("u", repo.getUser());
			if (isNeedsClient()) {
				addGlobalOption("c", "codebeamer"); // dummy client name
			}
			return this;
		}

		public P4CommandBuilder addZTag() {
			addGlobalOption("z", "tag");
			return this;
		}

		public P4CommandBuilder addScriptingTag() {
			addGlobalOption("s");
			addZTag();
			return this;
		}
		/**
		 * Selecting fields implies tagged output, so addFields also adds the ztag global option
		 * before the fields option.
		 */
		public P4CommandBuilder addFields(String... fieldNames) {
			return addFields(new P4Fields(Arrays.asList(fieldNames)));
		}


		/**
		 * Returns the first fields option among the global options, or null when none was added.
		 */
		public P4Fields getFields() {
			for (P4Option opt : p4GlobalOptions) {
				if (opt instanceof P4Fields) {
					return (P4Fields) opt;
				}
			}
			return null;
		}
		public P4CommandBuilder addFields(P4Fields _fields) {
			addZTag(); // if fields specified, then use ztag
			return p4GlobalOption(_fields);
		}
		
		
		public P4CommandBuilder p4CommandArgument(String p4CommandArgumentAttr) {
			// Null or blank arguments are dropped without notice.
			if (!StringUtils.isBlank(p4CommandArgumentAttr)) {
				p4CommandArguments.add(p4CommandArgumentAttr);
			}
			return this;
		}

		public P4CommandBuilder addArguments(List<String> args) {
			if (args != null) {
				addArgument(args.toArray(new String[args.size()]));
			}
			return this;
		}

		public P4CommandBuilder addArgument(String...args) {
			for (String arg : args) {
				p4CommandArgument(arg);
			}
			return this;
		}
		public P4Command build() {
			P4Command p4Command = new P4Command();
			p4Command.commandBuilder = this;
			return p4Command;
		}
		
		/**
		 * For a LoginCommand, for example, the connection options come first, then the login
		 * command name, then its -p and -a arguments.
		 */
		public List<String> buildCommand() {
			List<String> commandList = new ArrayList<>();
			
			addCommandOpts(commandList, p4GlobalOptions);

			commandList.add(p4CommandName.getCommand());

			addCommandOpts(commandList, p4CommandOptions);

			List<String> args = p4CommandArguments;
			if (CollectionUtils.isNotEmpty(args)) {
				commandList.addAll(args);
			}
			return commandList;
		}

		private void addCommandOpts(List<String> commandList, List<P4Option> opts) {

			if (CollectionUtils.isNotEmpty(opts)) {
				for (P4Option p4CommandOption : opts) {
					commandList.add(p4CommandOption.command());
				}
			}
		}

		/**
		 * Both command lists are rebuilt on every call, so equality follows each builder's current
		 * contents.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof P4CommandBuilder)) {
				return false;
			}
			P4CommandBuilder other = (P4CommandBuilder)obj;
			return Objects.equals(buildCommand(), other.buildCommand());
		}

		@Override
		public int hashCode() {
			return Objects.hash(buildCommand());
		}

		@Override
		public String toString() {
			return "P4CommandBuilder[" + buildCommand() + "]";
		}

	}

	public P4CommandName getP4CommandName() {
		return commandBuilder.p4CommandName;
	}

	public List<P4Option> getP4Options() {
		return commandBuilder.p4CommandOptions;
	}

	/**
	 * Returns a new list on each call.
	 */
	public List<String> command() {
		List<String> commandList = new ArrayList<>();
		commandList.add(P4_EXECUTABLE);
		commandList.addAll(commandBuilder.buildCommand());
		return commandList;
	}

	@Override
	public String toString() {
		return "P4Command[" + command() + "]";
	}


}
