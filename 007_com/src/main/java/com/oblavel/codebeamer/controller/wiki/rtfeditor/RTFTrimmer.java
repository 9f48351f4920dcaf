package com.oblavel.codebeamer.controller.wiki.rtfeditor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This component is a simple tokenizer for RTF (Rich-Text-Format) that removes
 * groups starting with certain keywords from the document.<br>
 * To use it simply give an input stream and an output stream to
 * 'trimBMPBinaryInfo()'. After that you should find the
 * result returned in the output stream you've given.
 */
public class RTFTrimmer {
    /**
     * Inner buffer class that is used to buffer some characters.
     */
    private static class Buffer {
        /** The buffer. */
        private int[] buf;

        /** Index of first element in buffer. */
        private int first = 0;

        /** Index of last element in buffer. */
        private int last = -1;

        /** Buffer is empty. */
        private boolean isEmpty = true;

        /**
         * Creates a new instance.
         *
         * @param size number of buffered bytes.
         */
        public Buffer(int size) {
            buf = new int[size];
        }

        /**
         * Returns number of bytes stored in the buffer.
         *
         * @return number of bytes stored in the buffer.
         */
        public int length() {
            if (isEmpty) {
                return 0;
            } else if (last < first) {
                // When the ring has wrapped, the used slots are first..end plus 0..last, e.g. size
                // 11 with first 9 and last 2 gives 11 - 7 + 1 = 5.
                return buf.length - (first - last) + 1;
            } else {
                return last-first + 1;
            }
        }

        /**
         * Returns true, if buffer is empty.
         *
         * @return true, if buffer is empty.
         */
        public boolean isEmpty() {
            return isEmpty;
        }

        /**
         * Returns buffered byte at given position.
         *
         * @param index position of buffered bye.
         *
         * @return buffered byte at given position.
         */
        public int get(int index) {
            if (isEmpty) {
                return -1;
            } else {
               // Index is relative to first; in a wrapped ring, positions past the array end
               // continue at slot 0, e.g. size 11, first 9, index 3 reads slot 1.
               if (last < first && first + index >= buf.length) {
                   return buf[first + index - buf.length];
               } else {
                   return buf[first + index];
               }
            }
        }

        /**
         * Returns first byte in the buffer.
         *
         * @return first byte in the buffer.
         */
        public int getFirst() {
            // Reads the slot directly even when the buffer is empty, so callers check isEmpty()
            // first.
            return buf[first];
        }

        /**
         * Add byte to buffer.
         *
         * @param value byte to add.
         */
        public void append(int value) {
            if (isEmpty) {
                // Every refill restarts at slot 0, so an emptied buffer never keeps a stale first
                // or last index.
                buf[0] = value;
                first = 0;
                last = 0;
                isEmpty = false;
            } else {
                // Wraps last back to slot 0 after the final slot; there is no full check, so more
                // than buf.length appends overwrite the oldest byte.
                if (last != (buf.length-1)) {
                    last++;
                } else {
                    last = 0;
                }
                buf[last] = value;
            }
        }

        /**
         * Delete first byte in the buffer.
         */
        public void deleteFirst() {
            if (isEmpty) {
                return;
            } else {
                // Removing the only element just marks the buffer empty, leaving first and last
                // for append() to reset.
                if (length() == 1) {
                    isEmpty = true;
                } else {
                    if (first != buf.length-1) {
                        first++;
                    } else {
                        first = 0;
                    }
                }
            }
        }
    }

    /**
     * This initial buffer is replaced in the constructor by one sized to the longest filter
     * keyword.
     */
    private static final int BUF_SIZE = 64; // Buffer (max-keyword-length)

    private BufferedInputStream in = null; // intput stream with RTF document
    private BufferedOutputStream out = null; // processed RTF document
    private int currentByte = -1; // current byte read from in
    private Buffer buf = new Buffer(BUF_SIZE);
    private String dummyString = "";

    /** Keywords which we have to filter out. */
    private String[] filter = new String[] {
        "\\nonshppict",
        "\\emfblip"
    };

    /** Length of longest keyword in filter-array. */
    private int maxKeywordLen = 0;

    /**
     * Creates a new tokenizer which reads from the given input stream and writes
     * the result to the given output stream.
     *
     * @param in input stream with RTF document.
     * @param out output stream with processed RTF document.
     * @throws IOException
     */
    private RTFTrimmer(InputStream in, OutputStream out) throws IOException {
        // calculate the buffer sizes
        for (String keyword : filter) {
            if (keyword.length() > maxKeywordLen) {
                maxKeywordLen = keyword.length();
            }
        }

        // checkForKeyword never buffers more than a keyword's length, so the longest keyword is
        // enough capacity and the ring never overwrites unread bytes.
        buf = new Buffer(maxKeywordLen);

        this.in = new BufferedInputStream(in);
        this.out = new BufferedOutputStream(out);
        // Primes the one-byte lookahead from the raw stream, before any read goes through the
        // buffered wrapper, so no byte is lost between the two.
        currentByte = in.read();
    }

    /**
     * Starts the filter process.
     *
     * @return the filtered RTF document
     * @exception IOException if an I/O error occures
     */
    public static byte[] trimBMPBinaryInfo( final byte[] sourceRTF ) throws IOException {
        final ByteArrayInputStream byteIn = new ByteArrayInputStream( sourceRTF );
        final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

        final RTFTrimmer trimmer = new RTFTrimmer( byteIn, byteOut );
        trimmer.process();

        return byteOut.toByteArray();
    }

    /**
     * Starts the filter process.
     *
     * @exception IOException if an I/O error occures
     */
    public static void trimBMPBinaryInfo( final InputStream in, final OutputStream out ) throws IOException {
        final RTFTrimmer trimmer = new RTFTrimmer( in, out );
        trimmer.process();
    }


    private void process() throws IOException {
        // Alternates copying and skipping until both the lookahead buffer and the input are
        // exhausted; an empty input writes nothing.
        while (!buf.isEmpty() || hasNext()) {
            copyUntilKeywordFound();
            skipUntilClosingGroup();
        }
        out.flush();
    }

    /**
     * Skips all characters until closing group, taking care on embedded
     * groups.
     *
     * @throws IOException if an I/O error occurs
     */
    private void skipUntilClosingGroup() throws IOException {
        // Starts at 0 inside the group that holds the keyword; the group's own '}' drives it to
        // -1, which ends the loop.
        int openGroups = 0;

        do {
            // At end of input an unclosed group is dropped silently and neither the placeholder
            // nor a '}' is written.
            if (buf.isEmpty()) {
                if (!hasNext()) {
                    return;
                }
            }

            if (getPendingByte() == '{') {
                openGroups++;
            } else if (getPendingByte() == '}') {
                openGroups--;
            }

            switchToNextChar();
        } while(openGroups != -1);

        // The placeholder is set only for the emfblip keyword; for other keywords it is empty and
        // nothing extra is written before the '}'.
        out.write(dummyString.getBytes());
        dummyString = "";
        // write the group-closing '}'
        out.write('}');
    }

    /**
     * Copys and checks from the current position, if there are keywords
     * to be filtered out. If yes, the method stops there and leaves the
     * keyword in the buffer, otherwise
     * the document gets copied until end of document.
     *
     * @throws IOException if an I/O error occures
     */
    private void copyUntilKeywordFound() throws IOException {
        while (hasNext() || !buf.isEmpty()) {
            for (String keyword : filter) {
                // On a match the keyword bytes stay in the buffer, so skipUntilClosingGroup
                // consumes them as part of the group.
                if (checkForKeyword(keyword)) {
                    if (keyword.equals("\\emfblip")) {
                        dummyString = "\\emfblip 1234567890abcdef";
                    }
                    return;
                }
            }

            // No keyword starts here, so only one byte is emitted and the scan restarts at the
            // next byte, still using the bytes already buffered.
            out.write(getPendingByte());
            switchToNextChar();
        }
    }

    /**
     * Go to the next character in the document.
     *
     * @throws IOException if an I/O error occures
     */
    private void switchToNextChar() throws IOException {
        // Buffered bytes come before currentByte in document order, so they are consumed first.
        if (buf.isEmpty()) {
            readNextByte();
        } else {
            buf.deleteFirst();
        }
    }

    /**
     * Returns the first character of the buffer or when buffer is
     * empty the current character.
     *
     * @return the first character of the buffer or the current character.
     */
    private int getPendingByte() {
        if (!buf.isEmpty()) {
            return buf.getFirst();
        } else {
            return currentByte;
        }
    }

    /**
     * This method checks if given keyword is found from the current
     * file position. Characters that already checked are in the buffer
     * that must be deleted later on, when no keyword was found.
     *
     * @param keyword the keyword that would be filtered out of the document.
     *
     * @return true, keyword found, false otherwise.
     *
     * @throws IOException if an I/O occures
     */
    private boolean checkForKeyword(String keyword) throws IOException {
        // Empty buffer with no more input means end of document, where no keyword can match.
        if (buf.isEmpty()) {
            if (!hasNext()) {
                return false;
            }
        }

        for (int i=0; i<keyword.length(); i++) {
            // Pulls input into the buffer only until it holds i+1 bytes, so bytes buffered by an
            // earlier keyword check are reused instead of read again.
            while (buf.length() <= i) {
                if (hasNext()) {
                    buf.append(currentByte);
                    readNextByte();
                } else {
                    // A keyword cut off by end of input counts as no match; the bytes read so far
                    // stay buffered and are still copied out.
                    return false;
                }
            }

            if (buf.get(i) != keyword.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads next byte from input, and stores them in 'currentByte', unless
     * EOF was already reached.
     *
     * @throws IOException if an IO error occures
     */
    private void readNextByte() throws IOException {
        // Once -1 is seen the stream is not read again, so the end-of-input state stays fixed.
        if (hasNext()) {
            currentByte = in.read();
        }
    }

    /**
     * Returns true, if file has some more bytes to be read.
     *
     * @return true, if file has some more bytes to be read.
     */
    private boolean hasNext() {
        return currentByte != -1;
    }
}
