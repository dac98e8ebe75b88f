/*
 * Static helpers that read, write, test and delete files addressed by a path relative to the app's
 * files directory, plus one that opens a bundled asset. Each method builds its File from
 * GirdersApp's files directory and turns any failure into a FileStorageException. read and store
 * build on the stream openers and close the stream themselves, and store first calls exists and
 * createDirectories so that nested paths can be written.
 */
package com.albedor.android.girders.core.io.file;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileStorage {

	private FileStorage() {

	}

	/**
	 * Resolves filename under the files directory. A missing file surfaces as a
	 * FileStorageException that wraps the open failure, and the caller must close the returned
	 * stream.
	 */
	public static FileInputStream openFileInput(String filename) throws FileStorageException {
		FileInputStream result = null;

		try {
			result = new FileInputStream(new File(GirdersApp.getInstance().getFilesDir(), filename));
		} catch (Exception e) {
			throw new FileStorageException(e);
		}

		return result;
	}

	/**
	 * Loads the whole file into memory, and the finally block closes the stream on both success
	 * and failure.
	 */
	public static byte[] read(String filename) throws FileStorageException {
		byte[] result = null;
		FileInputStream fis = null;
		try {
			fis = openFileInput(filename);
			result = IOUtils.readByteArray(fis);
		} catch (Exception e) {
			throw new FileStorageException(e);
		} finally {
			IOUtils.close(fis);
		}

		return result;
	}

	public static FileOutputStream openFileOutput(String filename) throws FileStorageException {
		FileOutputStream result = null;

		try {
			result = new FileOutputStream(new File(GirdersApp.getInstance().getFilesDir(), filename));
		} catch (Exception e) {
			throw new FileStorageException(e);
		}

		return result;
	}

	/**
	 * Missing parent directories are created first, so a filename with subfolders such as
	 * "a/b/data.bin" can be written. The file is overwritten, which replaces existing
	 * content rather than appending.
	 */
	public static void store(String filename, byte[] data) throws FileStorageException {
		FileOutputStream fos = null;
		try {

			// A file that already exists already has its parent directories, so they are only
			// created when the file is absent.
			if (!exists(filename)) {
				createDirectories(filename);
			}

			fos = openFileOutput(filename);
			fos.write(data);
		} catch (Exception e) {
			throw new FileStorageException(e);
		} finally {
			IOUtils.close(fos);
		}
	}

	public static boolean exists(String filename) throws FileStorageException {
		boolean result = false;
		try {
			File file = new File(GirdersApp.getInstance().getFilesDir(), filename);
			result = file.exists();
		} catch (Exception e) {
			throw new FileStorageException(e);
		}
		return result;
	}

	/**
	 * Follows File.delete: the result is false when nothing exists at the path, or when the path
	 * is a directory that still has entries.
	 */
	public static boolean delete(String filename) throws FileStorageException {
		boolean result = false;
		try {
			File file = new File(GirdersApp.getInstance().getFilesDir(), filename);
			result = file.delete();
		} catch (Exception e) {
			throw new FileStorageException(e);
		}
		return result;
	}

	public static boolean deleteRecursive(String filename) throws FileStorageException {
		boolean result = false;

		try {
			File file = new File(GirdersApp.getInstance().getFilesDir(), filename);
			result = deleteRecursive(file);
		} catch (Exception e) {
			throw new FileStorageException(e);
		}

		return result;
	}

	/**
	 * Deletes children before their directory, because File.delete fails on a directory that is
	 * not empty. It keeps going after a failed deletion and returns true only when every child and
	 * the path itself were removed.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
		boolean resultChild = true;
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles()) {
				// The recursive call comes first, so the && never short-circuits past a child
				// after an earlier child has failed.
				resultChild = deleteRecursive(child) && resultChild;
			}

		boolean resultParent = fileOrDirectory.delete();

		return resultChild && resultParent;
	}

	/**
	 * Creates the parent directories of a file path, not the path itself. For "x/y/f" it makes x/y
	 * under the files directory. For a bare name such as "f" the parent is the files directory,
	 * which already exists, so nothing is created.
	 */
	public static void createDirectories(String filename) throws FileStorageException {
		File directory = null;

		try {

			File file = new File(GirdersApp.getInstance().getFilesDir(), filename);

			if (!file.exists()) {
				directory = file.getParentFile();
			}

			if (directory != null && !directory.exists()) {
				boolean result = directory.mkdirs();
				// mkdirs can return false when another thread creates the directory at the same
				// moment, so only a directory that is still missing is a failure.
				if (!result && !directory.isDirectory()) {
					throw new FileStorageException("Directory was not created.");
				}
			}

		} catch (Exception e) {
			throw new FileStorageException(e);
		}
	}

	/**
	 * Reads from the app's bundled assets rather than the files directory, and lets IOException
	 * through unwrapped.
	 */
	public static InputStream loadAsset(String fileName) throws IOException {
		return GirdersApp.getInstance().getAssets().open(fileName);
	}
}
