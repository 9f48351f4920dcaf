/*
 * Describes one source file of a project: its name and directory, file type, mode, length, line
 * and comment counts, modification and parse times, and whether it has been indexed. Its path,
 * short description, links and toString are built from the name, id and directory name. The
 * directory does not keep an independent project, because getDirectory copies this file's project
 * into it on every read, and compareTo reads the directory through that getter. Files sort by
 * project, then directory name, then file name.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IndexableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Date;

public class SourceFileDto extends NamedDto implements ProjectAwareDto, ReferableDto, IndexableDto {

    public static final String INTERWIKI_LINK_TYPE = "SRC";

    private ProjectDto project;

    private SourceDirectoryDto directory = null;

    private String fileTypeId;

    private Long mode;
    private Long length;

    private Integer totalLines;
    private Integer emptyLines;
    private Integer comments;
    private Integer commentLines;

    private Date lastModifiedAt;
    private Date parsedAt;

    private boolean indexed;

    public SourceFileDto() {
        // NOP
    }

    /**
     * Builds a file from a parsed row. Element 0 is skipped, and elements 1 to 3 give the id,
     * comment count and comment line count, so the array needs at least four elements. Non-numeric
     * text throws NumberFormatException.
     */
    public SourceFileDto(String[] data) {
        int cou = 1;
        setId(new Integer(data[cou++]));
        comments = new Integer(data[cou++]);
        commentLines = new Integer(data[cou++]);
    }

    public ProjectDto getProject() {
        return project;
    }

    public void setProject(ProjectDto project) {
        this.project = project;
    }

    public SourceDirectoryDto getDirectory() {
    	// Keeps the directory's project in step with the file's, even after a later setProject.
    	// This changes the directory object itself, which other holders of it will see.
    	if(directory!=null) {
    		directory.setProject(project);
    	}
        return directory;
    }
    public void setDirectory(SourceDirectoryDto dir) {
        this.directory = dir;
    }

    public Integer getCommentLines() {
        return commentLines;
    }
    public void setCommentLines(Integer commentLines) {
        this.commentLines = commentLines;
    }

    public Integer getComments() {
        return comments;
    }
    public void setComments(Integer comments) {
        this.comments = comments;
    }

    public Integer getEmptyLines() {
        return emptyLines;
    }
    public void setEmptyLines(Integer emptyLines) {
        this.emptyLines = emptyLines;
    }

    public String getFileTypeId() {
        return fileTypeId;
    }
    public void setFileTypeId(String fileTypeId) {
        this.fileTypeId = fileTypeId;
    }

    @Override
	public boolean isIndexed() {
        return indexed;
    }
    @Override
	public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public Date getLastModifiedAt() {
        return lastModifiedAt;
    }
    public void setLastModifiedAt(Date lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    public Long getLength() {
        return length;
    }
    public void setLength(Long length) {
        this.length = length;
    }

    public Long getMode() {
        return mode;
    }
    public void setMode(Long mode) {
        this.mode = mode;
    }

    public Date getParsedAt() {
        return parsedAt;
    }
    public void setParsedAt(Date parsedAt) {
        this.parsedAt = parsedAt;
    }

    public Integer getTotalLines() {
        return totalLines;
    }
    public void setTotalLines(Integer totalLines) {
        this.totalLines = totalLines;
    }

    public String getPath() {
    	// With directory name "src/util" and name "A.java" this gives "src/util/A.java". With no
    	// directory, or a directory without a name, it returns the file name alone.
    	return (directory!=null && directory.getName()!=null ? directory.getName()+"/"+getName() : getName());
    }

    @Override
	public String getShortDescription() {
        return getName();
    }

    @Override
	public String getUrlLink() {
    	return "/proj/viewSource.do?file_id=" + getId();
    }

    @Override
	public String getInterwikiLink() {
        return ("[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]");
    }

    @Override
	public String getIconUrl() {
        return "/images/Revision.gif";
    }

    public String toString() {
        // Gives for example "[7] A.java in src", with "--" in place of the directory name when
        // there is no directory.
        return "[" + getId() + "] " + getName() + " in " + ((directory==null) ? "--" : directory.getName());
    }

    @Override
	public int compareTo(Object obj) {
        int result = -1;
        if (obj == this) {
            result = 0;

        } else if (obj instanceof SourceFileDto) {
            SourceFileDto other = (SourceFileDto) obj;
            // Between two files, the project decides first, then the directory names, then the
            // file names. Any other ReferableDto is compared by short description through
            // compareStringIgnoreCase, and everything else goes to the superclass.
            if ((result = compare(this.getProject(), other.getProject())) == 0) {
                if ((result = compareNames(this.getDirectory(), other.getDirectory())) == 0) {
                	result = compareNames(this, other);
                }
            }

        } else if (obj instanceof ReferableDto) {
            ReferableDto other = (ReferableDto) obj;
            result = compareStringIgnoreCase(this.getShortDescription(), other.getShortDescription());
            
        } else {
            result = super.compareTo(obj);
        }

        return result;
    }

}
