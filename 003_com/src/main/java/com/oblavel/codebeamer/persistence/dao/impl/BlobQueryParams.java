package com.oblavel.codebeamer.persistence.dao.impl;

/**
 * SQL query parameters for executing queries that return a BLOB
 */
public class BlobQueryParams {

    /**
     * Fields are public and mutable, so the shared static instances can be altered by any caller.
     */
    public String tableName;
    public String blobFieldName;
    public String idFieldName;
    /** can be NULL */
    public String fileNameField;
    public String blobLengthFieldName;

    /**
     * Constructor
     * @param tableName
     * @param blobFieldName
     * @param idFieldName
     */
    public BlobQueryParams(String tableName, String blobFieldName, String idFieldName, String fileNameField, String blobLengthFieldName) {
        super();
        this.tableName = tableName;
        this.blobFieldName = blobFieldName;
        this.idFieldName = idFieldName;
        this.fileNameField = fileNameField;
        this.blobLengthFieldName = blobLengthFieldName;
    }

    /**
     * Returns the blobFieldName.
     * 
     * @return the blobFieldName
     */
    public String getBlobFieldName() {
        return blobFieldName;
    }

    /**
     * Returns the fileNameField.
     * 
     * @return the fileNameField
     */
    public String getFileNameField() {
        return fileNameField;
    }

    /**
     * Returns the idFieldName.
     * 
     * @return the idFieldName
     */
    public String getIdFieldName() {
        return idFieldName;
    }

    /**
     * Returns the tableName.
     * 
     * @return the tableName
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the blobLengthFieldName
     */
    public String getBlobLengthFieldName() {
		return blobLengthFieldName;
	}
    
    @Override
    public String toString() {
        // Used in log messages of the blob DAO; lists every column name, including null ones.
        return "BlobQueryParams[tableName='" + tableName + "', blobFieldName='" + blobFieldName + "', idFieldName='"
                + idFieldName + "', fileNameField='" + fileNameField + "', blobLengthFieldName='" + blobLengthFieldName + "']";
    }
}
