package com.oblavel.codebeamer.excelimport.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a directory and unzips an archive into a directory.
 */
public class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * Writes every file under sourceDirPath into zipFilePath (replacing its content), with entry
	 * names relative to that directory.
	 */
	public static void zip(String sourceDirPath, Path zipFilePath) throws IOException {
		final Path sourceDir = Paths.get(sourceDirPath);
		final List<Path> files;
		try (Stream<Path> paths = Files.walk(sourceDir)) {
			files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFilePath))) {
			for (Path file : files) {
				out.putNextEntry(new ZipEntry(sourceDir.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Extracts every entry of the archive at zipFilePath below destDir, creating sub directories.
	 */
	public static void unzip(String zipFilePath, File destDir) throws IOException {
		final Path destPath = destDir.toPath().toAbsolutePath().normalize();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(zipFilePath)))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				final Path target = destPath.resolve(entry.getName()).normalize();
				if (!target.startsWith(destPath)) {
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					try (OutputStream out = Files.newOutputStream(target)) {
						in.transferTo(out);
					}
				}
			}
		}
	}
}
