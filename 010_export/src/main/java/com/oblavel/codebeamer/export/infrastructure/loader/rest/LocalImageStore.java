package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the image files saved locally during an export, so they can be deleted when the
 * document is done.
 */
public class LocalImageStore {

  private static final Logger logger = LoggerFactory.getLogger(LocalImageStore.class);

  private final List<File> localFiles = new ArrayList<>();

  /**
   * Deletes every file of the store and empties it.
   */
  public synchronized void deleteLocalFiles() {
    for (File file : localFiles) {
      // Files already gone are skipped. A file that cannot be deleted is logged and still dropped
      // from the list.
      if (file.exists() && !file.delete()) {
        logger.warn("Could not delete temporary file {}", file);
      }
    }
    localFiles.clear();
  }
}
