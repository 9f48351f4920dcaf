/*
 * Carries the parts parsed from an office edit URI (operation, target id, user id, file name and
 * original path) as public mutable fields.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

public class OfficeEditUriParsed {
	public OfficeEditTarget operation;
	public Integer id;
	public Integer userId;
	public String fileName;
	public String originalPath;

	public String toString() {
		return "OfficeEditUriParsed[originalPath:"+originalPath+", op:"+operation+", id:"+id+", userid:"+userId+"]";
	}
}
