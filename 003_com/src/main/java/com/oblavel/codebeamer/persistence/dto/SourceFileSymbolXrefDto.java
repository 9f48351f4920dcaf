/*
 * Links two code symbols: the referrer, where a reference occurs, and the referred symbol it
 * points at, along with an access text. The String[] constructor fills both from one fixed row.
 * Only the referrer gets a stub file with project, file id, directory id and file type, and only
 * the referrer receives positions. The referred symbol therefore carries just its type, package,
 * class, name and argument types.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import org.apache.commons.lang.StringUtils;

public class SourceFileSymbolXrefDto implements BaseDto {

	private SourceFileSymbolDto referrer;
	private SourceFileSymbolDto referred;
	private String access;
	
	
    public SourceFileSymbolXrefDto() {
        // NOP
    }

    public SourceFileSymbolXrefDto(String[] data) {
        // Starts at index 1 and reads 21 columns, so the row needs at least 22 elements. Numeric
        // columns throw NumberFormatException on non-numeric text.
        int cou = 1;
        referrer = new SourceFileSymbolDto();
        
        SourceFileDto file = new SourceFileDto();
        referrer.setFile(file);
        
        ProjectDto project = new ProjectDto();
        
        project.setId(new Integer(data[cou++]));
        file.setProject(project);
        
        file.setId(new Integer(data[cou++]));
        
        SourceDirectoryDto dir = new SourceDirectoryDto();
        dir.setId(new Integer(data[cou++]));
        file.setDirectory(dir);
        
        file.setFileTypeId(data[cou++]);
        
        referrer.setType(data[cou++]);
        referrer.setPackageName(data[cou++]);
        // The referrer's class and name are trimmed to null when blank, while the referred
        // symbol's four text columns below are stored as given.
        referrer.setClassName(StringUtils.trimToNull(data[cou++]));
        referrer.setName(StringUtils.trimToNull(data[cou++]));
        
        
        referred = new SourceFileSymbolDto();
        
        referred.setType(data[cou++]);
        referred.setPackageName(data[cou++]);
        referred.setClassName(data[cou++]);
        referred.setName(data[cou++]);
        
        // Indexes 13 to 18 give the referrer's offsets and its line and column range. Index 19 is
        // the access text, and indexes 20 and 21 are the argument types of referrer and referred.
        referrer.setStartOffset(new Integer(data[cou++]));
        referrer.setEndOffset(new Integer(data[cou++]));
        referrer.setStartLine(new Integer(data[cou++]));
        referrer.setStartColumn(new Integer(data[cou++]));
        referrer.setEndLine(new Integer(data[cou++]));
        referrer.setEndColumn(new Integer(data[cou++]));
        
        access = StringUtils.trimToNull(data[cou++]);
        
        referrer.setArgumentTypes(StringUtils.trimToNull(data[cou++]));
        referred.setArgumentTypes(StringUtils.trimToNull(data[cou++]));
    }
    
	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public SourceFileSymbolDto getReferred() {
		return referred;
	}

	public void setReferred(SourceFileSymbolDto referred) {
		this.referred = referred;
	}

	public SourceFileSymbolDto getReferrer() {
		return referrer;
	}
	
	public void setReferrer(SourceFileSymbolDto referrer) {
		this.referrer = referrer;
	}

}
