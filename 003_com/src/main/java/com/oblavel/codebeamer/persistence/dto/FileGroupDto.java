/*
 * Describes a group of source files for metric collection: a type and extensions lowercased on the
 * way in, a description, and a program whose switches are split on whitespace into a list.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * FileGroupDto
 * 
 * Store the source code metrics parameters
 * 
 */
public class FileGroupDto implements BaseDto {
	private String type;
	private String desc;
	private String extensions;
	private String program;
	private List switches;	

	public FileGroupDto(String ty, String de, String ext, String prg) {
		this(ty, de, ext, prg, null);
	}

	public FileGroupDto(String ty, String de, String ext, String prg, String swi) {
		this.switches = new ArrayList();
		this.type = StringUtils.lowerCase(ty);
		this.desc = de;
		this.extensions = StringUtils.lowerCase(ext);
		this.program = prg;
		// A null switch string leaves the list empty rather than null; otherwise StringTokenizer
		// splits on spaces, tabs and line breaks, so "-a  -b" gives ["-a", "-b"].
		if (swi != null) {
			StringTokenizer st = new StringTokenizer(swi);
			while (st.hasMoreTokens())
				this.switches.add(st.nextToken().trim());
		}
	}

	public String getProgram() {
		return program;
	}

	public String getType() {
		return type;
	}

	public void setExtensions(String ext) {
		this.extensions = StringUtils.lowerCase(ext);
	}

	public String getExtensions() {
		return extensions;
	}

	/**
	 * Returns the internal list itself, so a caller's additions change this object's switches.
	 */
	public List getSwitches() {
		return switches;
	}

	public String getDescription() {
		return desc;
	}

	@Override
	public String toString() {
		// Joins type and program with spaces, for example "java pmd " with a trailing space; a
		// null part prints as null.
		return type + " " + getProgram() + " ";
	}

}
