/*
 * Normalizes the body of each mail part from CRLF to LF in place, for any target; attachments are
 * left alone and no result object is produced.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * Converts CRLF line endings to LF in the email body.
 */
public class ConvertNewLines extends SimpleEmailProcessor<Void> {

    @Override
    public boolean accepts(IdentifiableDto target, ReceivedMailBean mail) {
        return true;
    }

    @Override
    protected void processAttachment(String body, BinaryStreamDto attachment) {
        // NOP
    }

    @Override
    protected Result<Void> processEmailPart(ReceivedMailBean.Part part) {

        String body = part.getBody();

        // A null body is skipped, and a lone carriage return stays as it is.
        if (body != null) {
            //converting \r\n to \n
            body = body.replaceAll("\r\n", "\n");
            part.setBody(body);
        }
        return null;
    }

}
