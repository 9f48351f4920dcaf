package com.oblavel.codebeamer.utils;

/**
 * The number of open and the maximum number of file descriptors of the process.
 */
public class FileDescriptorInfo {

	private final long openFileDescriptorCount;
	private final long maxFileDescriptorCount;

	/**
	 * Stores both counts as given; nothing checks that the open count stays within the maximum.
	 */
	public FileDescriptorInfo(long openFileDescriptorCount, long maxFileDescriptorCount) {
		this.openFileDescriptorCount = openFileDescriptorCount;
		this.maxFileDescriptorCount = maxFileDescriptorCount;
	}

	public long getOpenFileDescriptorCount() {
		return openFileDescriptorCount;
	}

	public long getMaxFileDescriptorCount() {
		return maxFileDescriptorCount;
	}
}
