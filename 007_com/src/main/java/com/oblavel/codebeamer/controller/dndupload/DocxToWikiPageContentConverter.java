/*
 * Imports an uploaded Word .docx file into a wiki page. The main method checks the file type,
 * converts the document to wiki markup and rejects documents containing altChunks. It then
 * rewrites image references against the page's previous markup and creates the page, or updates it
 * by overwriting or appending. After the page is saved, images and Word comments are added as
 * attachments through AttachIfNotExist. Each subclass of AttachIfNotExist turns an item into
 * artifacts and supplies a comparator that decides whether an existing attachment already matches
 * it.
 */
package com.oblavel.codebeamer.controller.dndupload;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.flow.roundtrip.Attacher;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.text.docx.AttachmentReferences;
import com.oblavel.codebeamer.text.docx.Comment;
import com.oblavel.codebeamer.text.docx.DocxImages;
import com.oblavel.codebeamer.text.docx.DocxParsingContext;
import com.oblavel.codebeamer.text.docx.DocxRoundtripImporter;
import com.oblavel.codebeamer.text.docx.DocxToWiki;
import com.oblavel.codebeamer.text.docx.RoundtripDocumentDetector;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The wikiPageManager and applicationContext fields are filled by Spring autowiring, so the
 * instance method needs an injected bean to run.
 */
public class DocxToWikiPageContentConverter {

   private static final Logger logger = Logger.getLogger(DocxToWikiPageContentConverter.class);

   /**
    * OVERWRITE replaces the existing markup with the imported markup, while APPEND keeps the old
    * markup first and then adds WIKI_IMPORT_SEPARATOR and the new markup.
    */
   public static enum ImportMethod {
      OVERWRITE,
      APPEND
   }

   public static final ImportMethod DEFAULT_IMPORT_METHOD = ImportMethod.OVERWRITE;

   /**
    * The Java literal yields a newline, two backslash characters and a newline. It is only used
    * between the old and the imported markup in APPEND mode.
    */
   private static final String WIKI_IMPORT_SEPARATOR = "\n\\\\\n";

   @Autowired
   private WikiPageManager wikiPageManager;

   /**
    * Used to create the {@link Attacher} for the wiki page
    */
   @Autowired
   private ApplicationContext applicationContext;

   public final static String DOCX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

   /**
    * for files coming from DOORS, as they report 'application/zip'
    */
   public final static String DOORS_MIME_TYPE = "application/zip";

   /**
    * Is The submitted file a DocX ?
    * @param originalFileName the original file name to test, in case its name will be used to associate a mime type to the file
    * @param request where to show message if something goes wrong
    * @param showGlobalMessage should it add a global message to be presented to the user
    * @return true if the mime type of the file is accepted
    */
   public static boolean isDocxFile(String originalFileName, HttpServletRequest request, boolean showGlobalMessage){
      final ServletContext servletContext = request.getSession().getServletContext();
      // The type comes only from the servlet container's mapping of the lowercased file name, so
      // the file content is not inspected. For example, "Spec.DOCX" is looked up as "spec.docx".
      // For an unmapped extension getMimeType gives null, both equalsIgnoreCase checks fail, and
      // false is returned.
      String mimeType = servletContext.getMimeType( originalFileName.toLowerCase() );
      if(    StringUtils.equalsIgnoreCase(mimeType, DOCX_MIME_TYPE)
          || StringUtils.equalsIgnoreCase(mimeType, DOORS_MIME_TYPE)){
         return true;
      }
      else{
         // The error is reported only when the caller asks for it; the result is false either way.
         if( showGlobalMessage ) {
            final GlobalMessages gm = GlobalMessages.getInstance(request);
            gm.error("error.word2007.import.from.unsupported.mimetype",originalFileName);
         }
      }
      return false;
   }

   /**
    * Returns <code>true</code> if successfully converted.
    *
    * @param userDto
    * @param wikiPageDto
    * @param originalFileName
    * @param file
    * @param request
    * @param importMethod
    * @throws Docx4JException
    * @throws IOException
    * @throws IllegalArgumentException
    * @throws ArtifactNameConflictException
    * @throws AccessRightsException
    * @throws ChangeVetoedException
    */
   public boolean createOrUpdateWikiPageContentFromDocx(
         UserDto userDto,
         WikiPageDto wikiPageDto,
         String originalFileName,
         File file,
         HttpServletRequest request,
         ImportMethod importMethod)
         throws Docx4JException,
         IOException,
         IllegalArgumentException,
         ArtifactNameConflictException,
         AccessRightsException,
         ChangeVetoedException {

      // Passing true makes an unsupported type visible to the user as a global error, and the page
      // is left untouched.
      if( !isDocxFile(originalFileName, request, true) ) {
         return false;
      }

      // A null user is replaced by the user of the current request.
      if (userDto == null) {
         userDto = ControllerUtils.getCurrentUser(request);
      }
      GlobalMessages gm = GlobalMessages.getInstance(request);
      // The previous markup is read before conversion because the image rewrite step and APPEND
      // both need it.
      String oldWikiMarkup = wikiPageManager.download(userDto, wikiPageDto, null);

      // Convert
      DocxToWiki docxToWiki = new DocxToWiki(file, new DocxParsingContext(userDto, request));
      docxToWiki.setAddTableOfContents(true);

      // test if it is already a raw CB DOCX export
      RoundtripDocumentDetector roundtripDetection = docxToWiki.getRoundtripDocumentDetector();
      // The altChunk check runs before convert(), so a rejected file is never converted.
      if (roundtripDetection.isHasAltchunks()) {
         logger.info("Rejecting <" + originalFileName
               + "> because it seems to be a raw export from CodeBeamer we can not convert!");
         gm.error("errors.import.file.with.altchunks");
         return false;
      }


      // Use special markup to highlight unsupported images
      SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
      String unsupportedImageFormatMessage = messageResolver.getMessage("wiki.import.unsupported.image.format");
      // The localized text has to be set before convert() so the converter can put it into the
      // markup where an image format is unsupported.
      docxToWiki.setUnsupportedImageFormatMessage(unsupportedImageFormatMessage);

      docxToWiki.convert();
      // Traversal errors only produce a warning; the partly converted markup is still saved.
      if (docxToWiki.isHasErrors()) {
         gm.warn("issue.import.traversal.error");
      }

      String wikiMarkup = docxToWiki.getMarkup();

      // Rewrite the generated markup
      final List<AttachmentReferences.AttachmentReference> attachmentRefs = docxToWiki.getAttachmentReferences().getReferences();
      final Attacher attacher = Attacher.create(wikiPageDto, applicationContext);
      final CodeBeamerWikiContext wikiOwnerContext = new CodeBeamerWikiContext(request, wikiPageDto, userDto );

      // The left side is the markup with references to images that are already attached rewritten;
      // the right side lists the referenced images that are not attached yet.
      Pair<String, List<DocxImages.Image>> updatedMarkupAndNewAttachments =
         DocxRoundtripImporter.rewriteAlreadyAttachedImagesAndFindReferencedImages
         (userDto, wikiMarkup, oldWikiMarkup, wikiOwnerContext, attacher, attachmentRefs);

      // In case not null we have some updated markup and 'list of not already attached ones'
      if( updatedMarkupAndNewAttachments != null ) {
         // When the rewrite returns null, the raw converted markup is kept and the image list
         // passed to addImages is null.
         wikiMarkup = updatedMarkupAndNewAttachments.getLeft();
      }

      if (wikiPageDto instanceof ReadOnlyDto) {
         // A read-only DTO is cloned before setComment mutates it, and the clone is what gets
         // created or updated.
         wikiPageDto = (WikiPageDto) wikiPageDto.clone();
      }

      // Set or update
      wikiPageDto.setComment("Updated from " + originalFileName);
      if (wikiPageDto.getId() == null) {
         // A DTO without an id is saved as a new page; importMethod is ignored in this branch.
         wikiPageManager.create(userDto, wikiPageDto, wikiMarkup, request);
      }
      else {
         // For example, with old markup "A" and new markup "B", APPEND saves A, a newline, two
         // backslashes, a newline and B. Any other importMethod value, null included, overwrites
         // the page.
         if (importMethod == ImportMethod.APPEND) {
            StringBuilder buffer = new StringBuilder(oldWikiMarkup);
            buffer.append(WIKI_IMPORT_SEPARATOR).append(wikiMarkup);
            wikiMarkup = buffer.toString();
         }

         wikiPageManager.update(userDto, wikiPageDto, wikiMarkup, request);
      }

      // Add the images; without rewrite results all images of the document are attached
      addImages( userDto, attacher, docxToWiki, updatedMarkupAndNewAttachments == null ? null : DocxImages.imagesToImageFiles(updatedMarkupAndNewAttachments.getRight()), request);

      addComments(userDto, attacher, docxToWiki.getComments(), request);

      return true;
   }

   /**
    * This is a template for attaching items: prepareArtifact builds the artifacts for one item,
    * and createComparator decides when an existing attachment counts as the same one. attach
    * returns the artifacts it handed to the attacher.
    */
   abstract class AttachIfNotExist<T>{
      public List<ArtifactPlusContent> attach(
            final UserDto user,
            final Attacher<?> attacher,
            final Collection<T> itemsToAttach,
            final HttpServletRequest request) {

         // For null or empty input nothing is looked up or attached.
         if( CollectionUtils.isEmpty(itemsToAttach) ) {
            return Collections.emptyList();
         }
         final List<ArtifactPlusContent> created = new ArrayList<>();
         // The existing attachments are fetched once per call, and this code does not add new
         // items to the list during the loop.
         final List<ArtifactDto> existingAttachments = attacher.findExistingAttachments(user);
         final Comparator<ArtifactDto> comparator = createComparator();

         for( final T item : itemsToAttach ){
            // Each item gets a fresh ArtifactDto for prepareArtifact to fill.
            final ArtifactDto attachment = new ArtifactDto();
            try {
               final List<ArtifactPlusContent> toCreate = prepareArtifact(attachment,item);
               // Is it already created ? if so skip !
               if( !CollectionUtils.isEmpty(toCreate) ) {
                  // The iterator's remove drops matching artifacts from toCreate, so only
                  // non-matching ones are passed to addAttachments and collected in created.
                  for( Iterator<ArtifactPlusContent> it = toCreate.iterator() ; it.hasNext() ; ) {
                     final ArtifactPlusContent artifactPlusContent = it.next();
                     if( isAlreadyExistingAttachment(existingAttachments, artifactPlusContent.getArtifact(), comparator) ) {
                        it.remove();
                     }
                     else {
                        created.add(artifactPlusContent);
                     }
                  }
               }
               // The check is repeated because removals may have emptied the list.
               if( !CollectionUtils.isEmpty(toCreate) ) {
                  attacher.addAttachments( user, toCreate, request );
               }
            }
            catch( Exception ex ) {
               // A failure while preparing or attaching one item is logged, and the loop goes on
               // with the next item.
               logger.info("Skipping creation of "+item+", because "+ex,ex);
            }
         }
         return created;
      }

      /**
       *
       * @return true if the new attachment matches one of the existing attachments
       */
      private boolean isAlreadyExistingAttachment(
            final List<ArtifactDto> attachments,
            final ArtifactDto newAttachment,
            final Comparator<ArtifactDto> comparator) {
         // Without existing attachments, no new artifact can be a duplicate.
         if( CollectionUtils.isEmpty( attachments ) ){
            return false;
         }
         for( ArtifactDto attachment : attachments ){
            // The comparators here only signal equality (0) or difference (-1); ordering is never
            // used.
            if( comparator.compare(attachment, newAttachment) == 0 ) {
               return true;
            }
         }
         return false;
      }

      /**
       * Implementations fill the given attachment from the item and return every artifact to add,
       * each paired with its content.
       */
      protected abstract List<ArtifactPlusContent> prepareArtifact(ArtifactDto attachment, T item) throws IOException;

      protected abstract Comparator<ArtifactDto> createComparator();
   }

   /**
    * Add images to attachments if the attachments do not already contain one
    * with same filename
    *
    * @param userDto
    * @param attacher
    * @param docxToWiki
    * @param imageFileArg - passed in as the list of images that should be attached
    * @param request
    * @throws IOException
    */
   private void addImages( UserDto userDto, final Attacher<ArtifactDto> attacher, DocxToWiki docxToWiki,
         final List<File> imageFileArg, final HttpServletRequest request )
         throws
         IOException {
      // docxImages is read before the try block so the finally block can delete its temporary
      // image files even when attaching throws.
      final DocxImages docxImages = docxToWiki.getDocxImages();
      // Comparison happens based on filename
      try {
         // Default to imageFiles from DocxImages
         final List<File>imageFiles = imageFileArg == null ? docxImages.getImageFiles() : imageFileArg;

         // Create new attachments from the image files
         final AttachIfNotExist<File> attachImages = new AttachIfNotExist<File>() {
            @Override
            protected List<ArtifactPlusContent> prepareArtifact(final ArtifactDto artifactDto, File file) throws IOException {
               // The artifact is named after the image file. Because the comparator matches on
               // name, an existing attachment with the same file name prevents a second upload.
               artifactDto.setName( file.getName() );
               final BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile( file, true, null );
               return Arrays.asList(new ArtifactPlusContent( artifactDto, blob ));
            }

            @Override
            protected Comparator<ArtifactDto> createComparator() {
               return new Comparator<ArtifactDto>(){

                  @Override
                  public int compare(ArtifactDto o1, ArtifactDto o2) {
                     // Names are compared with StringUtils.equals, so two null names also count as
                     // a match.
                     return StringUtils.equals( o1.getName(), o2.getName() ) ? 0 : -1;
                  }};
            }
         };
         attachImages.attach(userDto, attacher, imageFiles, request);
      }
      finally {
         // Delete any excess temp files hanging around.
         docxImages.deleteImageFiles();
      }
   }


   private void addComments( final UserDto userDto,
                             final Attacher<ArtifactDto> attacher,
                             final List<Comment> comments,
                             final HttpServletRequest request )
         throws IOException {
      final AttachIfNotExist<Comment> attachComments = new AttachIfNotExist<Comment>() {
         @Override
         protected List<ArtifactPlusContent> prepareArtifact(final ArtifactDto artifact, Comment comment) throws IOException {
            // writeToArtifact fills the comment's artifact. The main comment is then added with
            // null content.
            comment.writeToArtifact( artifact, userDto );

            final List<ArtifactPlusContent> arts = new ArrayList<ArtifactPlusContent>();
            // Main comment
            arts.add(new ArtifactPlusContent( artifact, null ));

            // Each image embedded in the comment becomes an extra artifact, cloned from the
            // filled-in comment artifact but named after the image.
            if( comment.getDocxImages() != null ){
               for( DocxImages.Image image : comment.getDocxImages().getImages() ){
                  BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile( image.getImageFile(), false, null );
                  // The blob's file name is set to the image name first, and that name is then
                  // copied to the clone.
                  blob.setFileName(image.getName());

                  ArtifactDto clone = artifact.clone();
                  clone.setName( blob.getFileName() );

                  arts.add(new ArtifactPlusContent( clone, blob ));
               }
            }
            return arts;
         }

         @Override
         protected Comparator<ArtifactDto> createComparator() {
            return new Comparator<ArtifactDto>(){

               @Override
               public int compare(ArtifactDto o1, ArtifactDto o2) {
                  // Comments match on description. An existing attachment with an equal
                  // description causes every artifact of the comment to be skipped, because the
                  // image clones come from the comment artifact.
                  return StringUtils.equals( o1.getDescription(), o2.getDescription() ) ? 0 : -1;
               }};
         }
      };
      attachComments.attach( userDto, attacher, comments, request );
   }


}
