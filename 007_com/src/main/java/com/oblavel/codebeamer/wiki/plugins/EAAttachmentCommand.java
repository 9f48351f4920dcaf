package com.oblavel.codebeamer.wiki.plugins;

/**
 * Parameters of the plugin showing a diagram exported from Enterprise Architect: the diagram's GUID
 * (its image is the attachment named GUID.extension, png by default), its creation and modification
 * dates as exported.
 */
public class EAAttachmentCommand extends EAObjectCommand {

	/**
	 * Together with the extension it names the image attachment, e.g. GUID.png.
	 */
	private String guid;
	private String extension;
	/**
	 * Kept as the exported strings; no date parsing happens here.
	 */
	private String created;
	private String modified;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}
}
