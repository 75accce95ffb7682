package com.zenriza.repository.rest;

import com.torrimex.app.repository.repo.util.RestApiException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadUtils {

	private static final String TEMP_DIRECTORY_PREFIX = "fileupload_"; //$NON-NLS-1$
	private static final Logger logger = LogManager.getLogger(UploadUtils.class);

	private UploadUtils() {
		throw new UnsupportedOperationException("Utility class cannot be instantiated"); //$NON-NLS-1$
	}

	/**
	 * Read data from the part data into the target file
	 * 
	 * @param is : Inputstream of the part/file to upload
	 * @param fileName : The original name of the importing file
	 * @return the file written in a new temporary directory
	 * @throws IOException if the directory or the file cannot be created or written
	 */
	public static File createTargetFile(InputStream is, String fileName) throws IOException {
		// only the base name is kept so the file stays inside the temporary directory
		File directory = createTempDirectory();
		File file = new File(directory, new File(fileName).getName());
		file.createNewFile();
		try (FileOutputStream fos = new FileOutputStream(file);) {
			copy(is, fos);
			// The stream is closed before the caller receives the file; the caller's input stream
			// stays open.
			return file;
		} catch (IOException e) {
			// a partly written file and its directory are removed
			file.delete();
			directory.delete();
			throw e;
		}
	}

	/**
	 * Create a temporary directory to store the file temporarily. The directory is marked for deletion on JVM exit.
	 * 
	 * @return the created directory
	 * @throws IOException if the directory cannot be created
	 */
	private static File createTempDirectory() throws IOException {
		// The directory is created at once under a unique name, readable by its owner only.
		File result = Files.createTempDirectory(TEMP_DIRECTORY_PREFIX).toFile();
		// deleteOnExit removes a directory only if it is empty at JVM exit, so the file inside
		// must be removed first, for example with deleteTempFile.
		result.deleteOnExit();
		return result;
	}

	/**
	 * Copy an inputstream to an outputstream
	 * 
	 * @param is : InputStream to read
	 * @param os : OutputStream to write to
	 * @throws IOException if reading or writing fails
	 */
	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		boolean fileNotCopied = true;
		while (fileNotCopied) {
			int bytesRead = is.read(buffer);
			if (bytesRead != -1) {
				os.write(buffer, 0, bytesRead);
			} else {
				fileNotCopied = false;
			}
		}
	}

	public static File createTempPackageFile(InputStream is, String fileName) {
		try {
			return createTargetFile(is, fileName);
		} catch (Exception e) {
			logger.debug(e);
			throw RestApiException.PACKAGE_IMPORT_ERROR;
		}
	}

	public static void deleteTempFile(File file) {
		try {
			// Only the file is removed, not its directory; a missing or locked file is logged, not
			// thrown.
			Files.delete(file.toPath());
		} catch (Exception e) {
			logger.warn(MessageFormat.format(Messages.UploadUtils_1, file.getName()), e);
		}
	}
}
