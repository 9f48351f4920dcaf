/*
 * Represents one p4 command-line option as a flag plus an optional value, built only through the
 * nested builder, and renders it with the value appended directly after the flag.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import org.apache.commons.lang.StringUtils;

public class P4OptionImpl implements P4Option{
	
	private String flag;
	private String value;
	
	public static class P4OptionImplBuilder {
	
		private String flag;
		private String value;
		
		
		public P4OptionImplBuilder(String flag) {
			this.flag = flag;
		}
		
		public P4OptionImplBuilder value(String value){
			this.value = value;
			return this;
		}
		
		public P4OptionImpl build(){
			P4OptionImpl p4Option = new P4OptionImpl();
			p4Option.flag = this.flag;
			p4Option.value = this.value;
			return p4Option;
		}
		
	}
	
	private P4OptionImpl(){
		
	}
	
	public String getFlag() {
		return flag;
	}
	
	public String getValue() {
		return value;
	}

	@Override
	public String command() {
		StringBuilder option = new StringBuilder();
		// For flag m and value 10 this gives -m10; a null or empty value gives just -m.
		option.append("-").append(flag);
		if(StringUtils.isNotEmpty(value)){
			option.append(value);
		}
		return option.toString();
	}

}
