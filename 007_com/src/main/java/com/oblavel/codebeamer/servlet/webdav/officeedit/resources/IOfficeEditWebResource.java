package com.oblavel.codebeamer.servlet.webdav.officeedit.resources;

import com.oblavel.codebeamer.servlet.webdav.base.IWritableWebResource;

/**
 * An interface that flags the Office-edit web page resources that are Live-edited via WebDAV.
 * A IWritableWebResource.write(InputStream) will result in an update in codeBeamer
 */
public interface IOfficeEditWebResource extends IWritableWebResource {

}
