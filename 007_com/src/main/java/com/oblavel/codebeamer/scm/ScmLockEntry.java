package com.oblavel.codebeamer.scm;

import java.io.Serializable;
import java.util.Date;

/**
 * A lock on a file in an SCM repository.
 */
public class ScmLockEntry implements Serializable {
	/**
	 * Must stay Serializable, because ScmDirEntry serializes its lock field along with the entry.
	 * The fixed id keeps existing serialized forms readable.
	 */
	private static final long serialVersionUID = 1L;

	private String path;
	private String author;
	private String message;
	private Date createdAt;
	private Date expiresAt;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(Date expiresAt) {
		this.expiresAt = expiresAt;
	}
}
