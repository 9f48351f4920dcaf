package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dao.impl.BlobQueryParams;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;

/**
 * Data access object that saves, loads and clears the binary content (blobs) of entities.
 */
public interface BinaryContentDao {

	boolean saveBlob(BlobQueryParams params, BinaryStreamDto blob);

	int clearBlob(BlobQueryParams params, Integer id, Integer revision);

	BinaryStreamDto loadBlob(BlobQueryParams params, Integer id, Integer revision);
}
