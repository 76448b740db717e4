package sollerix.lib.utils;

import sollerix.lib.AppBase;

import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("UnusedReturnValue")
public class Zip {

	private static final int BUFFER = 2048;
	private String error = "";

	/**
	 * compresses an array list of files
	 * @param _files ArrayList of input files
	 * @param zipFile output file
	 * @return true if successful
	 */
	public boolean Compress(ArrayList<String> _files, String zipFile) {
		boolean res;
		int size = _files.size();
		String[] s = new String[size];
		for(int i=0; i < size; i++)
		{
			s[i] = _files.get(i);
		}
		res = Compress(s, zipFile);
		return res;
	}

	/**
	 * Compresses an array of files
	 * @param _files String array of input files
	 * @param zipFile output file
	 * @return true if successful
	 */
	public boolean Compress(String[] _files, String zipFile) {
		error = "";
		try {
			// Create a buffer for reading the files
			byte[] buf = new byte[BUFFER];

			// create the ZIP file
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			// Runs after the output stream has opened the zip file. It calls mkdirs on the zip
			// path itself, which only has an effect if the file does not exist yet.
			checkFile(zipFile, false);
			ArrayList<String> files = new ArrayList<>();
			
			// compress the files
			for (int i = 0; i < _files.length; i++) {
				if (_files[i] != null) {
					boolean exit=false;
					// Skips paths already added, because a second entry with the same name would
					// make putNextEntry throw and abort the whole archive.
					for (String item : files) {
						if (item.substring(item.lastIndexOf("/")+1).equals(_files[i].substring(_files[i].lastIndexOf("/")+1))) {
							exit = true;
						}
					}
					if (!exit) {
						// Paths that do not exist are skipped without any error being recorded.
						if (new java.io.File(_files[i]).exists()) {
							files.add(_files[i].toString());
							FileInputStream in = new FileInputStream(_files[i]);
							
							BufferedInputStream inb = new BufferedInputStream(in, BUFFER);
							// add ZIP entry to output stream
							out.putNextEntry(new ZipEntry(_files[i].toString().substring(_files[i].toString().lastIndexOf("/")+1)));
							// transfer bytes from the file to the ZIP file
							int len;
							while ((len = inb.read(buf, 0, BUFFER)) != -1) {
								out.write(buf, 0, len);
							}
							// complete the entry
							inb.close();
						}
					}
				}
			}
			// complete the ZIP file
			out.close();
			return true;

		} catch (Exception e) {
			// Any failure returns false, and the message is kept for getError. The streams opened
			// earlier are not closed on this path.
			addError(e.getMessage());
		}
		return false;
	}
	
	/**
	 * decompresses a zip file
	 * @param zipFile zip file
	 * @param unzipPath output directory
	 */
	public void Decompress(String zipFile, String unzipPath) {
		error = "";
		try {

			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(fis);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String fileName = ze.getName();
				// Entries whose canonical path would land outside the output directory, for
				// example through "../", are skipped. The separator added in isInsideDir stops a
				// sibling such as "out2" from matching "out".
				if (!isInsideDir(fileName, unzipPath)) {
					zis.closeEntry();
					continue;
				}
				if (ze.isDirectory()) {
					new File(unzipPath, fileName).mkdirs();
					zis.closeEntry();
					continue;
				}
				// Creates directories along the entry path and then deletes the final one, so the
				// file itself can be created. Directory entries are handled above.
				fileName = checkFile(fileName, unzipPath, true);
				FileOutputStream fout = new FileOutputStream(fileName);
				// Copies one byte per call. This is correct but slow for large entries.
				for (int c = zis.read(); c != -1; c = zis.read()) {
					fout.write(c);
				}
				zis.closeEntry();
				fout.close();
			}
			zis.close();

			} catch (Exception e) {
				addError(e.getMessage());
			}

	}

	/**
	 * decompresses a zip file
	 * @param zipFile zip file
	 * @param unzipFolder output directory
	 */
	public void Decompress(DocumentFile zipFile, String unzipFolder) {
		error = "";
		try {

				InputStream f = AppBase.context().getContentResolver().openInputStream(zipFile.getUri());
				ZipInputStream zis = new ZipInputStream(f);
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					String fileName = ze.getName();
					if (!isInsideDir(fileName, unzipFolder)) {
						zis.closeEntry();
						continue;
					}

					if (ze.isDirectory()) {
						new File(unzipFolder, fileName).mkdirs();
						zis.closeEntry();
						continue;
					}
					fileName = checkFile(fileName, unzipFolder, true);
					FileOutputStream fout = new FileOutputStream(fileName);
					for (int c = zis.read(); c != -1; c = zis.read()) {
						fout.write(c);
					}
					zis.closeEntry();
					fout.close();
				}
				zis.close();

		} catch (Exception e) {
			addError(e.getMessage());
		}

	}

	/**
	 * checks that a zip entry resolves to a path inside the output directory
	 * @param fileName name of the zip entry
	 * @param dirPath output directory
	 * @return true if the entry stays inside dirPath
	 */
	private boolean isInsideDir(String fileName, String dirPath) throws IOException {
		String dir = new File(dirPath).getCanonicalPath() + File.separator;
		return new File(dirPath + File.separator + fileName).getCanonicalPath().startsWith(dir);
	}

	/**
	 * Creates the directories along dirPath/fileName, optionally removes fileName itself
	 * @param fileName name of the zip entry
	 * @param dirPath output directory
	 * @param forDelete true if file must be deleted, else false
	 * @return absolute path of the file.
	 */
	private String checkFile(String fileName, String dirPath, boolean forDelete) {
		return checkFile(dirPath + File.separator + fileName, forDelete);
	}

	/**
	 * Creates the directories along fileName, optionally removes fileName itself
	 * @param fileName path of the file
	 * @param forDelete true if file must be deleted, else false
	 * @return absolute path of the file.
	 */
	private String checkFile(String fileName, boolean forDelete) {
		File f = new File(fileName);

		f.mkdirs();

		if (forDelete) {
			if (f.exists()) {
				f.delete();
			}
		}
		return f.getAbsolutePath();
	}

	/**
	 * addError
	 * @param errorDetail errorDetail
	 */
	private void addError(String errorDetail) {
		// Empty or null messages, such as an exception with no message, are dropped, so a failure
		// can leave getError returning an empty string.
		if (TextUtils.isEmpty(errorDetail)) {
			return;
		}
		// This check is always true here, so every stored message ends with a newline.
		if (errorDetail.length() > 0) {
			errorDetail += "\n";
		}
		error += errorDetail;
	}

	/**
	 * getErrors
	 * @return errors
	 */
	public String getError() {
		return error;
	}
}
