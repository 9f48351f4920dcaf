package com.oblavel.codebeamer.text;

import com.google.common.base.Function;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverter;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverterImpl;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.text.rtf.RTFUtils;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.images.ImageAutoCrop;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.document.DocumentFamily;
import org.artofsolving.jodconverter.document.DocumentFormat;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeManager;
import org.springframework.beans.factory.DisposableBean;

/**
 * Converting LibreOffice/OpenOffice files to various formats.
 */
public class OfficeFormatsConverter implements DisposableBean {

    private static final Logger logger = Logger.getLogger(OfficeFormatsConverter.class);

    private OfficeManager officeManager;

    private DefaultOfficeManagerConfiguration configuration = new OfficeFormatsConverterConfiguration();

    private final static String OFFICE_CONVERSION_DISABLED_SYS_PROP = "officeConversionDisabled";

    public DefaultOfficeManagerConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(DefaultOfficeManagerConfiguration configuration) {
        this.configuration = configuration;
    }

    public OfficeFormatsConverter() {
    }

    /**
     * @return if Office conversion is disabled or not.
     */
    public static boolean isConversionDisabled() {
        // Any value other than "true" (case-insensitive), including a missing property, leaves
        // conversion enabled. The warning is logged on every call, and this is checked before each
        // conversion.
        boolean disabled = Boolean.parseBoolean(System.getProperty(OFFICE_CONVERSION_DISABLED_SYS_PROP, "false"));
        if (disabled) {
            logger.warn("Libreoffice conversion is disabled, you can enable this by setting " + OFFICE_CONVERSION_DISABLED_SYS_PROP + "=false system property!");
        }
        return disabled;
    }

    /**
     * @return is conversion is available.
     */
    public boolean isConversionAvailable() {
        try {
            // A null manager means conversion is disabled. A start failure is reported as an
            // IOException and mapped to false, so callers only see a yes/no answer.
            return getOrInitOfficeManager() != null;
        } catch (IOException ex) {
            logger.info(ex);
            return false;
        }
    }

    /**
     * Converts an uploaded .doc file to .rtf file through LibreOffice,
     * then converts that to Wiki markup.
     *
     * @param document the input doc file.
     * @param context a var used by some parts of the converter.
     * @return The converted Wiki source.
     */
    public String convertDocumentToWiki(InputStream document, CodeBeamerWikiContext context, String oldWikiMarkup) {
        try {
            // The stream is spooled to disk because the file-based overload needs a File, both for
            // the RTF check and for the office conversion.
            File tmpFile = File.createTempFile("cbdoc2rtf", "");
            try {
                /* save the document in a temporary file */
                FileOutputStream output = new FileOutputStream(tmpFile);
                // The output stream is not closed here, so the copied bytes are only guaranteed to
                // be on disk if copyStream flushes or closes it.
                Common.copyStream(document, output);
                return convertDocumentToWiki(tmpFile, context, oldWikiMarkup);
            } finally {
                // The temporary copy is deleted even when conversion throws. The caller still owns
                // and closes the input stream.
                tmpFile.delete();
            }
        } catch (IOException ex) {
            throw new CodebeamerRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Converts a .doc file to .rtf file through LibreOffice,
     * then converts that to Wiki markup.
     *
     * @param document the input doc file.
     * @param context a var used by some parts of the converter.
     * @return The converted Wiki source.
     */
    public String convertDocumentToWiki(File document, CodeBeamerWikiContext context, String oldWikiMarkup) {
        try {
            File rtfFile = null;
            try {
                // RTF input goes straight to the RTF-to-wiki step. Anything else is first
                // converted to RTF by the office process.
                if (!RTFUtils.isRTFFile(document)) {

                    rtfFile = File.createTempFile("cbdoc", ".rtf");
                    convertFile(document, rtfFile, "rtf", null);

                    // From here on, "document" points at the temporary RTF file. The caller's file
                    // is never modified.
                    document = rtfFile;
                }

                SafeStopWatch sw = new SafeStopWatch();
                sw.start();

                WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl();
                // This stream is not closed in this method.
                BufferedInputStream input = new BufferedInputStream(new FileInputStream(document));
                String wiki = wikiToRtfConverter.rtfToWikiMarkup(input, context, oldWikiMarkup);

                sw.stop();
                if (logger.isDebugEnabled()) {
                    logger.debug("RTF->Wiki conversion took " + sw.getLastTaskTimeMillis() + " ms");
                }
                return wiki;
            } finally {
                // Only the temporary RTF made by this method is deleted. The caller's document is
                // never deleted here.
                if (rtfFile != null) {
                    rtfFile.delete();
                }
            }
        } catch (IOException ex) {
            // Failures are rethrown unchecked, so callers of both wiki overloads never handle
            // IOException.
            throw new CodebeamerRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Convert a file to the specific output format.
     * The output is a temporary file named after the input's base name, with the output format's extension.
     * The output is written in the same directory as the input.
     *
     * @param input the file to convert
     * @param outputFileFormat the extension of the output format
     * @return the converted file
     * @throws IOException if the conversion fails
     */
    public File convertFile(File input, String outputFileFormat) throws IOException {
        // The output is created in the input's directory, so that directory must be writable. For
        // example, "report.doc" with format "pdf" gives something like "report123.pdf" beside it.
        File outFile = createTemporaryOutFile(input, outputFileFormat);
        convertFile(input, outFile, outputFileFormat, (Function<DocumentFormat, DocumentFormat>)null);
        return outFile;
    }

    private File createTemporaryOutFile(File input, String outputFileFormat) throws IOException {
        String name = FilenameUtils.getBaseName(input.getName());
        File dir = input.getParentFile();
        // createTempFile requires a prefix of at least 3 characters, so a base name shorter than
        // that makes this throw IllegalArgumentException.
        File outFile = File.createTempFile(name, "." + outputFileFormat, dir);
        return outFile;
    }

    public void convertFile(File input, File output, String outputFileFormat, Function<DocumentFormat, DocumentFormat> documentFormatSetup) throws IOException {
        logger.info("Converting <" + input + "> to <" + output + "> using format <" + outputFileFormat + ">");
        // When disabled, the pre-created output file is removed and the method returns normally.
        // Callers must therefore check that the output exists rather than rely on an exception.
        if (isConversionDisabled()) {
            logger.info("Conversion is disabled.");
            FileUtils.deleteQuietly(output);
            return;
        }

        try {
            SafeStopWatch sw = new SafeStopWatch();
            sw.start();

            logger.debug("Converting using remote call to soffice");
            // The office process is started lazily on the first conversion and reused afterwards.
            final OfficeDocumentConverter converter = new OfficeDocumentConverter(getOrInitOfficeManager());

            DocumentFormat documentFormat = converter.getFormatRegistry().getFormatByExtension(outputFileFormat);
            if (documentFormatSetup != null) {
                // The hook receives the registry's format for the extension, which may be null,
                // and may return a completely new format.
                documentFormat = documentFormatSetup.apply(documentFormat);
            }

            // The injected exception is thrown after setup but before the real conversion, and it
            // goes through the same wrapping as a real failure.
            if (exceptionOnConvert != null) {
                throw exceptionOnConvert;
            }

            converter.convert(input, output, documentFormat);

            sw.stop();

            if (logger.isDebugEnabled()) {
                logger.debug("Took " + sw.getLastTaskTimeMillis() + "ms");
            }
        } catch (Throwable th) {
            String rootCauseMessage = ExceptionUtils.getRootCauseMessage(th);
            // This root-cause text is matched to give a specific hint about a broken office
            // installation. Every other failure keeps its own message.
            if (rootCauseMessage != null && rootCauseMessage.contains("URL seems to be an unsupported one")) {
                throw new IOException("Check LibreOffice/OpenOffice installation, the Writer module may have not been installed properly?", th);
            }
            throw new IOException(th.getMessage(), th);
        }
    }

    /**
     * This field is not volatile, so a value set from another thread is not guaranteed to be seen
     * by conversions.
     */
    private Throwable exceptionOnConvert; // when set, it is thrown instead of running the conversion

    /**
     * Sets an exception to be thrown instead of running the conversion.
     *
     * @param exceptionOnConvert the exception to throw, or null to convert normally
     */
    public void setExceptionOnConvert(Throwable exceptionOnConvert) {
        this.exceptionOnConvert = exceptionOnConvert;
    }

    /**
     * Returns the running office manager, starting it on first use.
     *
     * @return the office manager, or null if conversion is disabled
     * @throws IOException if the office manager can not be started
     */
    private OfficeManager getOrInitOfficeManager() throws IOException {
        // Disabling is checked before the cached manager, so a manager that is already running is
        // not used once the property is set.
        if (OfficeFormatsConverter.isConversionDisabled()) {
            return null;
        }

        // There is no synchronization, so two threads making the first call at once can each build
        // and start a manager.
        if (officeManager != null) {
            return officeManager;
        }

        logger.info("Trying to start libre-/openoffice subprocess");
        try {
            officeManager = configuration.buildOfficeManager();
            officeManager.start();
        } catch (Throwable ex) {
            // The field is reset so the next call retries the start instead of returning a manager
            // that is only half started.
            officeManager = null;
            throw new IOException(ex.getMessage(), ex);
        }

        return officeManager;
    }

    private void stopOfficeManager() {
        try {
            if (officeManager != null) {
                OfficeManager om  = officeManager;
                // The field is cleared before stopping, so a later call starts a fresh manager
                // even if stop() fails.
                officeManager = null;
                if (om.isRunning()) {
                    logger.info("Shutting down libre-/openoffice subprocess:" + om);
                    om.stop();
                }
            }
        } catch (Throwable ex) {
            // Shutdown errors are logged and swallowed so that bean destruction always completes.
            logger.info("Failed to stop office manager", ex);
        }
    }

    @Override
    public void destroy() throws Exception
    {
        stopOfficeManager();
    }

    /**
     * Converts wmf or emf image to jpg.
     * The conversion is done with JODConverter (OpenOffice-API).
     *
     * @param wmfOrEmf the original image.
     *
     * @return the converted jpg file.
     */
    public File convertWmfOrEmfToJpeg(File wmfOrEmf) throws IOException
    {
        final String FORMAT = "jpg";

        // The output is created before conversion. If conversion is disabled it is deleted, but
        // the method still returns this File.
        File out = createTemporaryOutFile(wmfOrEmf, "jpg");
        convertFile(wmfOrEmf, out, "jpg", new Function<DocumentFormat, DocumentFormat>() {
            @Override
            public DocumentFormat apply(DocumentFormat input) {
                // The registry format is ignored in favour of a JPEG export using the Draw filter,
                // applied only to drawing-family inputs.
                DocumentFormat df = new DocumentFormat(FORMAT, FORMAT, "image/" + FORMAT);
                Map<String, Object> props = new LinkedHashMap<String, Object>();
                props.put("FilterName", "draw_jpg_Export");
                df.setStoreProperties(DocumentFamily.DRAWING, props);
                return df;
            }
        });
        return out;
    }

    public static enum MetafileFormat {wmf, emf};

    /**
     * Convert metafile to JPEG, crop its whitespaces.
     *
     * @param inputFile the metafile to convert
     * @param sourceFormat the format of the metafile
     * @return the cropped JPEG file, or null if the conversion failed
     */
    public File convertEmfOrWmfToJpg(File inputFile, MetafileFormat sourceFormat) {
        if (inputFile == null) {
            return null;
        }

        try {
            java.text.NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.US);
            if (logger.isDebugEnabled()) {
                logger.debug("Converting '" + sourceFormat + "' file to JPEG, file <" + inputFile.getAbsolutePath() + "> length: " + fmt.format(inputFile.length()));
            }

            if (!isConversionAvailable()) {
                logger.warn("Libreoffice/OpenOffice conversion is not available, so can not convert EMF/WMF image to JPG: <" + inputFile + "> length: " + fmt.format(inputFile.length()));
                return null;
            }

            // The base name is cut to 10 characters and "_" is appended, which keeps the temporary
            // prefix at least 3 characters long even for a short name. For example, "a.wmf" gives
            // "a_NNN.wmf". The copy also gets the extension that matches sourceFormat.
            File copy = File.createTempFile(StringUtils.substring(FilenameUtils.getBaseName(inputFile.getName()), 0, 10) + "_", "." + sourceFormat.name() , inputFile.getParentFile());
            try {
                try {
                    Common.copyFile(inputFile, copy);
                } catch (IOException ex) {
                    logger.warn("Failed to copy file <" + inputFile.getAbsolutePath() + "> to <" + copy.getAbsolutePath() + "> length: "
                                + fmt.format(inputFile.length()) + ";" + ex);
                    return null;
                }

                logger.info("Converting EMF/WMF file <" + copy.getAbsolutePath() + "> to JPEG, length: " + fmt.format(copy.length()));
                File result = convertWmfOrEmfToJpeg(copy);
                // convertWmfOrEmfToJpeg never returns null, so this branch is defensive only.
                if (result == null) {
                    return result;
                }

                // A failed crop is taken to mean the conversion produced an empty image. In that
                // case null is returned and the JPEG file is left on disk.
                boolean success = new ImageAutoCrop().cropImageFile(result);
                if (success) {
                    logger.info("Converted JPG file <" + result.getAbsolutePath() + "> length: " + fmt.format(result.length()));
                    return result;
                } else {
                    logger.info("Failed to crop image,probably it is empty because the conversion is unsuccessful");
                    return null;
                }

            } finally {
                // Only the working copy is removed. The input and the successful result stay on
                // disk.
                FileUtils.deleteQuietly(copy);
            }
        } catch (Throwable th) {
            // Every failure, including Errors, is turned into a null result, so callers must treat
            // null as "no image".
            logger.warn("Failed to convert EMF/WMF file to JPEG", th);
            return null;
        }
    }
}
