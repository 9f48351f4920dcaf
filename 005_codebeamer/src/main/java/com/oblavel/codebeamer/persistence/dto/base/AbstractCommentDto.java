package com.oblavel.codebeamer.persistence.dto.base;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Date;

/**
 * A comment: a described text with the time it was submitted and its submitter.
 */
public class AbstractCommentDto extends DescribeableDto {

    private Date submittedAt;
    private UserDto submitter;

    public AbstractCommentDto() {
    }

    public AbstractCommentDto(Date submittedAt, UserDto submitter, String name, String description, String format) {
        super(null, name, description, format);
        this.submittedAt = submittedAt;
        this.submitter = submitter;
    }

    /**
     * A null source leaves all values unset.
     */
    public AbstractCommentDto(AbstractCommentDto comment) {
        super(comment);
        if (comment != null) {
            this.submittedAt = comment.getSubmittedAt();
            this.submitter = comment.getSubmitter();
        }
    }

    public Date getSubmittedAt() {
        return submittedAt;
    }

    public void setSubmittedAt(Date submittedAt) {
        this.submittedAt = submittedAt;
    }

    public UserDto getSubmitter() {
        return submitter;
    }

    public void setSubmitter(UserDto submitter) {
        this.submitter = submitter;
    }

    /**
     * Comments are ordered by submission date, then by id.
     */
    @Override
    public int compareTo(Object obj) {
        // Every branch below overwrites this initial value.
        int result = -1;
        if (obj == this) {
            result = 0;
        } else if (obj instanceof AbstractCommentDto) {
            AbstractCommentDto other = (AbstractCommentDto) obj;
            // Equal or both-null dates fall back to the id, so comments submitted at the same time
            // still have a stable order.
            if ((result = compareDates(getSubmittedAt(), other.getSubmittedAt())) == 0) {
                result = compareInteger(getId(), other.getId());
            }
        } else {
            // Objects that are not comments are compared by the parent's rule.
            result = super.compareTo(obj);
        }
        return result;
    }

    /**
     * Null-safe: two nulls are equal, a null date sorts after any other.
     */
    public static int compareDates(Date d1, Date d2) {
        // Example: a date and null give -1, null and a date give 1, and two nulls give 0.
        return (d1 != null) ? ((d2 != null) ? d1.compareTo(d2) : -1) : ((d2 != null) ? 1 : 0);
    }
}
