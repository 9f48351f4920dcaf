/*
 * Holds the table and column names that the blob statements use to address one row's binary
 * content; the revision, file name and length columns are optional. Fields are public and set
 * through the constructor, and toString omits the revision column.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

/**
 * Parameters for the queries related to blobs.
 */
public class BlobQueryParams {

	/** table name */
	public String tableName;
	
	/** blob field name */
	public String blobFieldName;
	
	/** id field name */
	public String idFieldName;
	
	/** revision field name (optional) */
	public String revisionFieldName;

	/** filename field (optional) */
	public String fileNameField;
	
	/** blob length field (optional) */
	public String blobLengthFieldName;
	
	/**
	 * The argument order differs from the field order: the file name and length columns come
	 * second and third, before the blob, id and revision columns.
	 */
	public BlobQueryParams(String tableName, String fileNameField, String blobLengthFieldName, String blobFieldName, String idFieldName, String revisionFieldName) {
		this.tableName = tableName;
		this.fileNameField = fileNameField;
		this.blobLengthFieldName = blobLengthFieldName;
		this.blobFieldName = blobFieldName;
		this.idFieldName = idFieldName;
		this.revisionFieldName = revisionFieldName;
	}
	
	public String getBlobFieldName() {
		return blobFieldName;
	}
	
	public String getFileNameField() {
		return fileNameField;
	}
	
	public String getIdFieldName() {
		return idFieldName;
	}
	
	public String getRevisionFieldName() {
		return revisionFieldName;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public String getBlobLengthFieldName() {
		return blobLengthFieldName;
	}
	
	@Override
	public String toString() {
		return "BlobQueryParams[tableName='" + tableName + "', blobFieldName='" + blobFieldName + "', idFieldName='" + idFieldName + "', fileNameField='" + fileNameField + "', blobLengthFieldName='" + blobLengthFieldName + "']";
	}
	
}
