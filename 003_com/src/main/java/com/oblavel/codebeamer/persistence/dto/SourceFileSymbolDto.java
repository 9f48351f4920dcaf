/*
 * Holds one code symbol found in a source file: its kind, template, package, class and name, and
 * the file it sits in. It also holds character and highlight offsets, start and end line and
 * column, an attribute number, return and argument types and names, nesting depth, statement
 * count, and documentation tag texts such as author, deprecated, see, serial, since, throws and
 * version. The String[] constructor reads a fixed sequence of columns and builds a stub file,
 * directory and project that carry only ids. name1 and class1 are filled only through their
 * setters.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import org.apache.commons.lang.StringUtils;

public class SourceFileSymbolDto implements BaseDto {

    private String name;
    private String name1;
    
    private SourceFileDto file;

    private String type;
    private String template;
    
    private String packageName;
    
    private String className;
    private String class1;
    
    private Integer startOffset;
    private Integer endOffset;
    private Integer highlightStarOffset;
    private Integer highlightEndOffset;
    
    private Integer startLine;
    private Integer startColumn;
    
    private Integer endLine;
    private Integer endColumn;
    
    private Integer attr;
    
    private String returnType;
    
    private String argumentTypes;
    private String argumentNames;
    
    private String originalArguments;
    
    
    private Integer deepestLevel;
    private Integer numberOfStatements;
    
    private Integer numberOfArguments;
    private Integer numberOfPamaremeters;
    
    private String comment;
    
    
    
    private String author;
    private String deprecated;
    private String pamaremeters;
    private String returnValue;
    private String see;
    private String serial;
    private String serialData;
    private String serialField;
    private String since;
    private String throwsException;
    private String version;

    
    
    public SourceFileSymbolDto() {
        // NOP
    }

    /**
     * Reads columns strictly in order from index 1, so element 0 is never read and the row needs
     * at least 39 elements (indexes 1 to 38). Inserting or removing a column shifts every later
     * field. Numeric columns go through new Integer and throw NumberFormatException on non-numeric
     * text. trimToNull turns blank text such as "  " into null and trims the rest.
     */
    public SourceFileSymbolDto(String[] data) {
        int cou = 1;
        // The file, its project and its directory are new objects holding only ids and the file
        // type id, so their names and paths stay null unless set later through setters.
        file = new SourceFileDto();
        
        ProjectDto project = new ProjectDto();
        
        project.setId(new Integer(data[cou++]));
        file.setProject(project);
        
        file.setId(new Integer(data[cou++]));

        SourceDirectoryDto dir = new SourceDirectoryDto();
        dir.setId(new Integer(data[cou++]));
        // The directory is stored as given. It only receives the file's project when getDirectory
        // is called on the file.
        file.setDirectory(dir);
        
        file.setFileTypeId(data[cou++]);
        
        // Index 5. Type, package, class and name (indexes 5, 7, 8 and 9) are stored untrimmed,
        // while the template at index 6 is trimmed to null when blank.
        type = data[cou++];
        template = StringUtils.trimToNull(data[cou++]);
        
        packageName = data[cou++];
        className = data[cou++];
        name = data[cou++];
        
        // Indexes 10 to 13 hold the start and end offsets and the two highlight offsets. Indexes
        // 14 to 17 hold the start line and column, then the end line and column.
        startOffset = new Integer(data[cou++]);
        endOffset = new Integer(data[cou++]);
        highlightStarOffset = new Integer(data[cou++]);
        highlightEndOffset = new Integer(data[cou++]);
        
        startLine = new Integer(data[cou++]);
        startColumn = new Integer(data[cou++]);
        endLine = new Integer(data[cou++]);
        endColumn = new Integer(data[cou++]);

        
        // Index 18. returnType, argumentTypes and argumentNames follow at indexes 19 to 21, then
        // deepestLevel and numberOfStatements at 22 and 23.
        attr = new Integer(data[cou++]);
        
        
        returnType = StringUtils.trimToNull(data[cou++]);
        
        
        argumentTypes = StringUtils.trimToNull(data[cou++]);
        argumentNames = StringUtils.trimToNull(data[cou++]);
        
        
        deepestLevel = new Integer(data[cou++]);
        numberOfStatements = new Integer(data[cou++]);
        
        
        // Index 24 is the comment and index 25 the original argument text. The documentation tag
        // columns then run from index 26 (author) to index 36 (version).
        comment = StringUtils.trimToNull(data[cou++]);
        
        originalArguments = StringUtils.trimToNull(data[cou++]);
        
        
        author = StringUtils.trimToNull(data[cou++]);
        // Keeps only the first line of a multi-line author value: "alpha\nbeta" becomes "alpha",
        // trimmed again after the cut.
        if( author!=null ) {
            int off = author.indexOf('\n');
            if( off!=-1 ) {
                author = author.substring(0, off).trim();
            }
        }
        
        deprecated = StringUtils.trimToNull(data[cou++]);
        
        pamaremeters = StringUtils.trimToNull(data[cou++]);
        
        returnValue = StringUtils.trimToNull(data[cou++]);
        
        see = StringUtils.trimToNull(data[cou++]);
        
        serial = StringUtils.trimToNull(data[cou++]);
        serialData = StringUtils.trimToNull(data[cou++]);
        serialField = StringUtils.trimToNull(data[cou++]);
        
        since = StringUtils.trimToNull(data[cou++]);
        throwsException = StringUtils.trimToNull(data[cou++]);
        
        version = StringUtils.trimToNull(data[cou++]);
        
        
        // The two counts come last, at indexes 37 and 38, after all the tag texts.
        numberOfArguments = new Integer(data[cou++]);
        numberOfPamaremeters = new Integer(data[cou++]);
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    

    /**
     * Never set by the String[] constructor, so it stays null unless this setter is used.
     */
    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getArgumentNames() {
        return argumentNames;
    }

    public void setArgumentNames(String argumentNames) {
        this.argumentNames = argumentNames;
    }

    public String getArgumentTypes() {
        return argumentTypes;
    }

    public void setArgumentTypes(String argumentTypes) {
        this.argumentTypes = argumentTypes;
    }

    public Integer getAttr() {
        return attr;
    }

    public void setAttr(Integer attr) {
        this.attr = attr;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Like name1, filled only through this setter and never from a parsed row.
     */
    public String getClass1() {
        return class1;
    }

    public void setClass1(String class1) {
        this.class1 = class1;
    }

    public Integer getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(Integer endOffset) {
        this.endOffset = endOffset;
    }

    /**
     * For a symbol built from a row, this is the stub file holding only the project, file,
     * directory and file type ids.
     */
    public SourceFileDto getFile() {
        return file;
    }

    public void setFile(SourceFileDto file) {
        this.file = file;
    }

    public Integer getHighlightEndOffset() {
        return highlightEndOffset;
    }

    public void setHighlightEndOffset(Integer high_end_offset) {
        this.highlightEndOffset = high_end_offset;
    }

    public Integer getHighlightStarOffset() {
        return highlightStarOffset;
    }

    public void setHighlightStarOffset(Integer highStarOffset) {
        this.highlightStarOffset = highStarOffset;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Integer getStartColumn() {
        return startColumn;
    }

    public void setStartColumn(Integer startColno) {
        this.startColumn = startColno;
    }

    public Integer getStartLine() {
        return startLine;
    }

    public void setStartLine(Integer startLineno) {
        this.startLine = startLineno;
    }

    public Integer getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(Integer startOffset) {
        this.startOffset = startOffset;
    }


    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String symbolType) {
        this.returnType = symbolType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public Integer getEndColumn() {
        return endColumn;
    }

    public void setEndColumn(Integer endColno) {
        this.endColumn = endColno;
    }

    public Integer getEndLine() {
        return endLine;
    }

    public void setEndLine(Integer endLineno) {
        this.endLine = endLineno;
    }

    public Integer getDeepestLevel() {
        return deepestLevel;
    }

    public void setDeepestLevel(Integer deepestLevel) {
        this.deepestLevel = deepestLevel;
    }

    public Integer getNumberOfStatements() {
        return numberOfStatements;
    }

    public void setNumberOfStatements(Integer statementCount) {
        this.numberOfStatements = statementCount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getOriginalArguments() {
        return originalArguments;
    }

    public void setOriginalArguments(String originalArguments) {
        this.originalArguments = originalArguments;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSee() {
        return see;
    }

    public void setSee(String see) {
        this.see = see;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSerialData() {
        return serialData;
    }

    public void setSerialData(String serialData) {
        this.serialData = serialData;
    }

    public String getSerialField() {
        return serialField;
    }

    public void setSerialField(String serialField) {
        this.serialField = serialField;
    }

    public String getSince() {
        return since;
    }

    public void setSince(String since) {
        this.since = since;
    }

    public String getThrowsException() {
        return throwsException;
    }

    public void setThrowsException(String throwsException) {
        this.throwsException = throwsException;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(String prototype) {
        this.deprecated = prototype;
    }

    
    public Integer getNumberOfArguments() {
		return numberOfArguments;
	}
	public void setNumberOfArguments(Integer numberOfArguments) {
		this.numberOfArguments = numberOfArguments;
	}

	public Integer getNumberOfPamaremeters() {
		return numberOfPamaremeters;
	}
	public void setNumberOfPamaremeters(Integer numberOfPamaremeters) {
		this.numberOfPamaremeters = numberOfPamaremeters;
	}

	public String getPamaremeters() {
		return pamaremeters;
	}
	public void setPamaremeters(String pamaremeters) {
		this.pamaremeters = pamaremeters;
	}

	public String getReturnValue() {
		return returnValue;
	}
	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}
	
	
	/**
	 * Always the same image path, whatever the symbol's type.
	 */
	public String getIconUrl() {
		return "/images/Function.gif";
	}

}
