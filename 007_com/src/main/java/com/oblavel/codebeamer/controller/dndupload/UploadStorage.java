package com.oblavel.codebeamer.controller.dndupload;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.uploadfilters.IUploadFilter;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.ehcache.Disposable;
import com.oblavel.codebeamer.wiki.hook.DataUriConverter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * manages storage of files uploaded via drag & drop.
 */
public class UploadStorage {

    private static final Logger logger = Logger.getLogger(UploadStorage.class);
    private Cache cache;
    /**
     * Single instance created eagerly; the cache must be set through setCache before any lookup or
     * store, otherwise those calls fail.
     */
    private static UploadStorage instance = new UploadStorage();

    @Autowired
    private IUploadFilter uploadFilter;

    protected UploadStorage() {
    }

    public static UploadStorage getInstance() {
        return instance;
    }

    // counter used to generate the conversation IDs
    private static volatile long idgen = System.currentTimeMillis() % 100000000;

    private static final String SHARED_CONVERSATION_ID_PREFIX = "!";

    /**
     * generates a new conversation ID.
     *
     * @return a new conversation ID
     */
    public static String newConversationId() {
        return String.valueOf(idgen++);
    }

    /**
     * a conversation between user's PC and tracker item: uploaded files plus
     * attachments.
     *
     */
    public static class UploadConversation implements Serializable, Disposable {

        // User who owns the files
        private UserDto owner;
        // client part of the unique conversation ID
        private String conversationId;

        public UploadConversation(UserDto user, String ownerConversationId) {
            owner = user;
            conversationId = ownerConversationId;
        }

        private Map<String, File> files = new LinkedHashMap<String, File>();

        /**
         * Re-adding the same file under a name is a no-op; a different file under an existing name
         * deletes the old temp file before replacing it.
         */
        private void addTempFile(String fileName, File tempFile) {

            File previousFileWithSameName = files.get(fileName);
            if (previousFileWithSameName != null) {
                // the same temp file is added again under the same name: keep it
                if (previousFileWithSameName.equals(tempFile)) {
                    logger.debug("Same file is already added, keeping it");
                    return;
                }
                // if a file with the same name is added a second time, the previous one must be removed
                if (logger.isDebugEnabled()) {
                    logger.debug("Removing previously attached file for " + fileName + ", <"
                            + previousFileWithSameName.getAbsolutePath() + ">");
                }
                deleteFile(previousFileWithSameName);
            }
            files.put(fileName, tempFile);
        }

        private boolean removeFile(String fileName) {
            if (fileName == null)
                return false;
            File tempFile = files.remove(fileName);
            deleteFile(tempFile);
            return tempFile != null;
        }

        /**
         * Delete failures are only logged; the entry is still removed from the map.
         */
        private void deleteFile(File tempFile) {
            if (tempFile == null)
                return;
            try {
                tempFile.delete();
            } catch (Throwable th) {
                logger.debug("Failed to delete temporary file: <" + tempFile.getAbsolutePath() + ">", th);
            }
        }

        // set of file names associated with user
        public Set<String> getFileNames() {
            // Returns the live key set, so changes to the map show through it.
            return files.keySet();
        }

        public File getTempFile(String fileName) {
            return files.get(fileName);
        }

        public Map<String, File> getFilesMap() {
            return Collections.unmodifiableMap(files);
        }

        /**
         * Files added here bypass the same-name replacement, so a replaced temp file is not
         * deleted.
         */
        public void putAll(Map<String, File> addFiles) {
            if (addFiles != null) {
                files.putAll(addFiles);
            }
        }

        @Override
        public void dispose() {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                logger.debug("Deleting temporary file name=<" + entry.getKey() + ">, file=<" + entry.getValue() + ">");
                deleteFile(entry.getValue());
                // Values are nulled after deletion so a second dispose does not try to delete them
                // again.
                entry.setValue(null);
            }
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }

        public boolean isEmpty() {
            return files.isEmpty();
        }

    }

    /**
     * gets a conversation, creates it if not found.
     *
     * @param user - user who owns the conversation
     * @param ownerConversationId - conversationId, can be null
     * @param request
     * @return the conversation
     */
    public UploadConversation getConversation(UserDto user, String ownerConversationId, HttpServletRequest request) {
        // build complete conversation ID
        Element element = getConversationCacheElement(user, ownerConversationId);
        UploadConversation uploadConversation = null;
        // A missing conversation is created and stored at once, so this never returns null.
        if (element == null) {
            if (logger.isDebugEnabled())
                logger.debug("Creating new conversation with id=<" + ownerConversationId + ">");
            uploadConversation = new UploadConversation(user, ownerConversationId);
            store(uploadConversation);
        } else {
            uploadConversation = (UploadConversation) element.getObjectValue();
        }
        // Data-URI images are attached only when a request is given; internal callers pass null to
        // skip that.
        if (request != null) {
            // Lets try to attach images of the conversation
            DataUriConverter dataUriConverter = DataUriConverter.getInstance(request);
            dataUriConverter.attachDataUriImagesToUploads(uploadConversation);
        }
        return uploadConversation;
    }

    /**
     * remove the conversationId for the user.
     * One must NOT remove a shared conversation id because that one can
     * be shared between multiple participants and could be used multiple times.
     * @param user
     * @param ownerConversationId
     */
    public void removeConversation(UserDto user, String ownerConversationId) {

        // Shared conversations are never removed or disposed here, since other participants may
        // still use their files.
        if (isSharedConversationId(ownerConversationId)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not removing shared conversation, because it is shared between multiple participants:"
                        + ownerConversationId);
            }
            return;
        }
        Element element = getConversationCacheElement(user, ownerConversationId);
        if (element == null)
            return;
        // dispose the object
        UploadConversation conv = (UploadConversation)element.getObjectValue();
        // Temp files are deleted before the element leaves the cache so they are not left on disk.
        conv.dispose();
        // remove from the cache
        cache.removeElement(element);
    }

    private void store(UploadConversation uploadConversation) {
        // Storing a conversation again under the same key replaces the cached element, which is
        // why every change is followed by store.
        Element el = new Element(getCacheKey(uploadConversation.owner, uploadConversation.conversationId), uploadConversation);
        cache.put(el);
    }

    /**
     * stores uploaded file temporarily, indexed by conversation owner and conversation ID.
     * @param owner - user who owns the file
     * @param ownerConversationId - optional base conversation ID
     * @param fileName - name of the original file
     * @param tempFile - file in temp directory containing the uploaded data
     * @return url to access the temp file.
     */
    synchronized public String addTempFile(UserDto owner, String ownerConversationId, String fileName, File tempFile) {
        // The upload filter runs before anything is stored; a rejected file throws and no
        // conversation is touched.
        if (this.uploadFilter != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Checking if file upload is allowed: " + fileName + " uploaded by: <" + owner + ">");
            }
            boolean allowedUpload = this.uploadFilter.isUploadFileAllowed(owner, fileName, tempFile);
            if (!allowedUpload) {
                throw new IllegalArgumentException("Upload of file " + fileName + " is not allowed.");
            }
        }
        // Passing null as request skips data-URI attaching while holding this lock.
        UploadConversation conversation = getConversation(owner, ownerConversationId, null);
        conversation.addTempFile(fileName, tempFile);
        store(conversation);
        // returns url to access just uploaded file
        return DndUploadController.buildJustUploadedFileUrl(ownerConversationId, fileName, null, null);
    }

    /**
     * adds the data from the given stream to a temporary file (owned by current file upload conversation) with
     * the given name.
     * @param owner
     * @param ownerConversationId
     * @param fileName
     * @param contentInputStream
     * @return URL and temporary file
     * @throws IOException
     */
    synchronized public Pair<String, File> addTempData(UserDto owner, String ownerConversationId,
            String fileName, InputStream contentInputStream) throws IOException {
        // The temp file has the prefix cbuploads and no suffix; it belongs to the conversation
        // once added.
        File tmpFile = File.createTempFile("cbuploads", "");
        Common.copyStream(contentInputStream, new BufferedOutputStream(new FileOutputStream(tmpFile)));
        String url = addTempFile(owner, ownerConversationId, fileName, tmpFile);
        return Pair.of(url, tmpFile);
    }

    /**
     * removes the given collection of attachments.
     *
     * @param owner owner
     * @param ownerConversationId id
     * @param fileNames - names of files
     * @return true if all given files were removed successfully.
     */
    synchronized public boolean removeFiles(UserDto owner, String ownerConversationId, Collection<String> fileNames) {
        boolean success = true;
        if (fileNames != null) {
            for (String fileName : fileNames) {
                // Every file is tried even after a failure; the result is true only if all
                // removals succeeded.
                success &= removeFile(owner, ownerConversationId, fileName);
            }
        }
        return success;
    }

    /**
     * remove the given temporary file
     * @param owner
     * @param ownerConversationId
     * @param fileName - name of the file to be removed
     * @return true if the given file was removed successfully
     */
    synchronized public boolean removeFile(UserDto owner, String ownerConversationId, String fileName) {
        UploadConversation conversation = getConversation(owner, ownerConversationId, null);
        boolean success = false;
        if (conversation != null) {
            success = conversation.removeFile(fileName);
            store(conversation);
        }
        if (logger.isDebugEnabled())
            logger.debug("Removing a file is " + success + ":" + fileName + " in conversation "
                    + ownerConversationId + ", owner:" + owner);
        return success;
    }

    private Object getCacheKey(UserDto user, String ownerConversationId) {

        // The shared prefix is stripped, so a shared id and its plain form address the same
        // conversation.
        ownerConversationId = removeSharedFlagFromConversationId(ownerConversationId);

        // Key is user id, a dash, then the id, for example user 12 and id "!345" give "12-345"; a
        // null user gives "-345".
        return (user == null ? "" : user.getId()) + "-" + ownerConversationId;
    }

    /**
     * @param user
     * @param ownerConversationId
     * @return the cache element of the conversation, or null if not cached
     */
    public Element getConversationCacheElement(UserDto user, String ownerConversationId) {
        return cache.get(getCacheKey(user, ownerConversationId));
    }

    /**
     * clones a complete upload conversation, including uploaded files.
     * Returned conversation ID can than be used to create a cloned ticket or wiki page and add same set of
     * uploaded files
     *
     * @param user - user who owns original conversation
     * @param ownerConversationId - ID of original conversation
     * @param request
     * @return ID of the cloned conversation
     * @throws IOException
     */
    public String cloneConversation(UserDto user, String ownerConversationId, HttpServletRequest request) throws IOException {
        String cloneConversationId = UploadStorage.newConversationId();
        UploadConversation original = getConversation(user, ownerConversationId, request);
        if (original != null) {
            // Copies go into a fresh temp directory so the clone owns separate files and disposing
            // either conversation leaves the other intact.
            File clonedir = Common.createTempDirectory("clonedFileUpload", "");

            for (Map.Entry<String, File> entry : original.getFilesMap().entrySet()) {
                String fileName = entry.getKey();
                File originalFile = entry.getValue();
                File cloneFile = File.createTempFile("cloned", "", clonedir);
                Common.copyFile(originalFile, cloneFile);
                addTempFile(user, cloneConversationId, fileName, cloneFile);
            }
        }
        return cloneConversationId;
    }

    /**
     * Returns the same id with '!' prefix, which signals the conversation id is shared (the upload type does not matter,
     * 'shared' means the conversation id can be shared between multiple participants and may be used multiple times).
     * @param conversationId
     * @return the shared conversation id
     */
    public static String createSharedConversationId(final String conversationId) {
        return setSharedConversationId(conversationId, true);
    }

    /**
     * Removes the '!' prefix, which signals the conversation id is shared (the upload type does not matter,
     * 'shared' means the conversation id can be shared between multiple participants and may be used multiple times).
     * @param conversationId
     * @return the conversation id without the shared flag
     */
    public static String removeSharedFlagFromConversationId(final String conversationId) {
        return setSharedConversationId(conversationId, false);
    }

    /**
     * Adds or removes the '!' prefix, which signals the conversation id is shared (the upload type does not matter,
     * 'shared' means the conversation id can be shared between multiple participants and may be used multiple times,
     * in this case it won't be removed from the temp storage by {@link UploadStorage#removeConversation(UserDto, String)}.
     * @param conversationId
     * @param createShared
     * @return if the passed conversation id is null, it returns that one, otherwise transformed.
     */
    public static String setSharedConversationId(final String conversationId, final boolean createShared) {
        if (conversationId == null) {
            return conversationId;
        }
        // Any existing prefix is removed first, so applying shared twice still yields one "!"
        // prefix.
        String result = StringUtils.removeStart(conversationId, SHARED_CONVERSATION_ID_PREFIX);
        if (createShared) {
            result = SHARED_CONVERSATION_ID_PREFIX + result;
        }
        return result;
    }

    /**
     * @param conversationId
     * @return true if the given ID is shared between multiple participants and may be used multiple times,
     * see {@link UploadStorage#removeConversation(UserDto, String)}.
     */
    public static boolean isSharedConversationId(final String conversationId) {
        // Null is treated as not shared.
        return conversationId == null ? false : conversationId.startsWith(SHARED_CONVERSATION_ID_PREFIX);
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }

}
