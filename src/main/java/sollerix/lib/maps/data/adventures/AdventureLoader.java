/*
 * Writes JSON text to a file as a header followed by its UTF-8 bytes XORed with two random header
 * bytes, and reads such files back. savePhoto downloads a photo over HTTP into a file that starts
 * with the same Photo.ID_BYTES marker. loadJson reverses the encoding only when a file starts with
 * that marker; otherwise it returns the content as plain UTF-8. The header order written by
 * saveJson must match the offsets loadJson reads.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.net.WebClient;
import sollerix.lib.photos.Photo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class AdventureLoader {
   /**
    * Returns false for null or blank input, when an existing file cannot be deleted, or when
    * opening or writing the file throws; it returns true after the bytes are written.
    */
   public static boolean saveJson(File path, String json) {
      if (json == null) {
         return false;
      } else {
         json = json.trim();
         if (json.length() == 0) {
            return false;
         } else if (path.exists() && !path.delete()) {
            return false;
         } else {
            BufferedOutputStream bos = null;
            FileOutputStream fos = null;
            byte[] buffer = null;

            try {
               buffer = json.getBytes("UTF-8");
            } catch (Exception e) {
            }

            int key = getRandomByte();
            int ext = getRandomByte();
            int key_ext = getRandomByte();

            // Each byte is XORed with key and ext together, and XOR undoes itself, so loadJson
            // applies the same pair to restore the text. For example, key 0x30 and ext 0x41
            // combine to 0x71, so 'a' (0x61) is stored as 0x10.
            for(int i = 0; i < buffer.length; ++i) {
               buffer[i] = (byte)(buffer[i] ^ key ^ ext);
            }

            try {
               fos = new FileOutputStream(path);
               bos = new BufferedOutputStream(fos);
               bos.write(Photo.ID_BYTES);
               // The write order fixes the offsets loadJson uses: key sits at marker length + 1
               // and ext at marker length + 3.
               bos.write(1);
               bos.write(key);
               bos.write(key_ext);
               bos.write(ext);
               bos.write(buffer);
               FileUtils.refreshFile(path);
            } catch (Exception e) {
               return false;
            } finally {
               if (bos != null) {
                  try {
                     bos.close();
                  } catch (IOException e) {
                  }
               }

               if (fos != null) {
                  try {
                     fos.close();
                  } catch (IOException e) {
                  }
               }

            }

            return true;
         }
      }
   }

   /**
    * Returns an empty string for a missing or zero-length file. Read errors are swallowed, so any
    * unread bytes stay zero.
    */
   public static String loadJson(File path) {
      String json = "";
      if (!path.exists()) {
         return json;
      } else {
         int size = (int)path.length();
         byte[] buffer = new byte[size];
         BufferedInputStream bis = null;
         FileInputStream fis = null;

         try {
            fis = new FileInputStream(path);
            bis = new BufferedInputStream(fis);
            bis.read(buffer, 0, size);
         } catch (Exception e) {
         } finally {
            if (bis != null) {
               try {
                  bis.close();
               } catch (IOException e) {
               }
            }

            if (fis != null) {
               try {
                  fis.close();
               } catch (IOException e) {
               }
            }

         }

         if (size == 0) {
            return json;
         } else {
            // Header: ID bytes, version, key, unused byte, second key; only then is the content encoded
            int i = 0;
            while (i < Photo.ID_BYTES.length && buffer[i] == Photo.ID_BYTES[i]) {
               ++i;
            }

            // Decoding happens only on a full marker match. key and ext are signed here but were
            // written as 25 to 224; XOR works on the same low eight bits, so the byte cast gives
            // the original values.
            if (i >= Photo.ID_BYTES.length) {
               byte key = buffer[Photo.ID_BYTES.length + 1];
               byte ext = buffer[Photo.ID_BYTES.length + 3];
               // With a marker of n bytes, data starts at n + 4, after the version, key, skipped
               // byte and ext.
               int start = Photo.ID_BYTES.length + 4;
               int dataLength = size - start;
               byte[] sb = new byte[dataLength];

               for(int j = 0; j < dataLength; ++j) {
                  sb[j] = (byte)(buffer[j + start] ^ key ^ ext);
               }

               buffer = sb;
            }

            // Without the marker the raw bytes are decoded unchanged, so plain JSON files load as
            // well.
            try {
               json = new String(buffer, "UTF-8");
            } catch (Exception e) {
            }

            return json;
         }
      }
   }

   /**
    * Returns false with no internet connection or on any exception. It returns true without
    * downloading when the file already exists, and true after a finished copy.
    */
   public static boolean savePhoto(AdventurePhoto photo, File filename, int connectTimeout, int readTimeout) {
      if (!Preferences.instance().hasInternetConnection()) {
         return false;
      } else if (filename.exists()) {
         return true;
      } else {
         String address = photo.getAddress().replace(" ", "%20");
         HttpURLConnection urlConnection = null;
         InputStream in = null;
         OutputStream out = null;

         try {
            URL url = new URL(address);
            urlConnection = WebClient.createConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
            urlConnection.connect();
            // A non-200 response returns true without creating the file.
            if (urlConnection.getResponseCode() != 200) {
               return true;
            } else {
               in = urlConnection.getInputStream();
               out = new FileOutputStream(filename);
               // The downloaded bytes get the same marker prefix as saveJson output but are not
               // XORed.
               out.write(Photo.ID_BYTES, 0, Photo.ID_BYTES.length);
               byte[] buffer = new byte[2048];

               int count;
               while((count = in.read(buffer)) != -1) {
                  out.write(buffer, 0, count);
               }

               FileUtils.refreshFile(filename);
            }
         } catch (Exception e) {
            // out is non-null only once the file has been created, so only then is the partial
            // file removed.
            if (out != null) {
               filename.delete();
            }
            return false;
         } finally {
            try {
               if (out != null) {
                  out.close();
               }

               if (in != null) {
                  in.close();
               }
            } catch (IOException e) {
            }

            if (urlConnection != null) {
               urlConnection.disconnect();
            }

         }

         return true;
      }
   }

   /**
    * Gives 25 to 224 inclusive, so each value fits in the single byte that write(int) stores.
    */
   private static int getRandomByte() {
      return (new Random()).nextInt(200) + 25;
   }
}
