/*
 * Converts a file to and from a binary form: an 8-byte header followed by the content XORed with a
 * 4-byte random key. toBinary writes the header and the masked content. fromBinary reads the
 * header back and applies the same XOR, which restores the content because XOR with the same key
 * is its own inverse. Both return false if the source is missing or an I/O error occurs.
 */
package sollerix.lib.exchange;

import sollerix.lib.utils.LocaleUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

public class BinaryConverter {
	public static boolean toBinary(File toFile, File fromFile) {
		if (!fromFile.exists()) {
			return false;
		}
		// Any existing output is deleted first; otherwise its parent directories are created.
		if (toFile.exists()) {
			toFile.delete();
		} else {
			toFile.getParentFile().mkdirs();
		}
		String name = toFile.getName();
		int dotPos = name.lastIndexOf(".");
		// header starts with the upper-cased file extension
		byte[] checksum = (dotPos > 0
				? name.substring(dotPos + 1).toUpperCase(LocaleUtils.getLocale())
				: "---").getBytes();

		// A new key is made on every call and stored in the header so fromBinary can reverse the
		// masking.
		byte[] keyData = new byte[4];
		new Random().nextBytes(keyData);
		boolean result = false;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(fromFile);
			out = new FileOutputStream(toFile);
			// Header layout: bytes 0-2 hold the extension, padded with zero bytes or cut to 3 (for
			// "a.db" that is 'D','B',0), byte 3 holds the value 1, and bytes 4-7 hold the key.
			out.write(Arrays.copyOf(checksum, 3), 0, 3);
			out.write(new byte[]{1}, 0, 1);
			out.write(keyData, 0, keyData.length);
			byte[] buffer = new byte[4096];
			int read;
			byte[] write;
			int pos = 0;
			int arpos = 0;
			// Reads until the source's length is consumed. An end of stream before that throws,
			// and the method returns false, possibly leaving a partial output file.
			while (pos < fromFile.length()) {
				read = in.read(buffer);
				if (read == -1) {
					throw new IOException("Something went horribly wrong");
				} else {
					write = new byte[read];
					for (int n = 0; n < read; n++) {
						// Content byte i is XORed with keyData[i % 4]; arpos carries this cycle
						// across buffer reads.
						write[n] = (byte)(buffer[n] ^ keyData[arpos]);
						arpos++;
						if (arpos > keyData.length - 1) {
							arpos = 0;
						}
					}
					out.write(write, 0, read);
				}
				pos += read;
			}
			result = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return result;
	}

	public static boolean fromBinary(File fromFile, File toFile) {
		if (!fromFile.exists()) {
			return false;
		}
		if (toFile.exists()) {
			toFile.delete();
		} else {
			toFile.getParentFile().mkdirs();
		}
		byte[] checksum = new byte[3];
		byte[] consistency = new byte[1];
		boolean result = false;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(fromFile);
			out = new FileOutputStream(toFile);
			// The first two header parts are read only to advance to the key; their values are not
			// compared here.
			in.read(checksum);
			in.read(consistency);
			byte[] keyData = new byte[4];
			in.read(keyData);

			byte[] buffer = new byte[4096];
			int read;
			byte[] write;
			int pos = 0;
			int arpos = 0;
			// The bound is the file length minus the 8 header bytes, so a 108-byte input yields
			// 100 bytes of output.
			while (pos < fromFile.length() - checksum.length - consistency.length - keyData.length) {
				read = in.read(buffer);
				if (read == -1) {
					throw new IOException("Something went horribly wrong");
				} else {
					write = new byte[read];
					for (int n = 0; n < read; n++) {
						write[n] = (byte)(buffer[n] ^ keyData[arpos]);
						arpos++;
						if (arpos > keyData.length - 1) {
							arpos = 0;
						}
					}
					out.write(write, 0, read);
				}
				pos += read;
			}
			result = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return result;
	}
}
