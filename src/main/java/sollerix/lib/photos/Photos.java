/*
 * Keeps a list of photos without duplicate keys, the key being the photo name lowercased for the
 * app locale; addPhoto appends a new photo or returns null when its key is already present.
 */
package sollerix.lib.photos;

import java.util.ArrayList;

public class Photos extends ArrayList<Photo> {

    private static final long serialVersionUID = -6707436183772307776L;

    public Photos() {}

    public Photo addPhoto(String name, String url){
        Photo photo = new Photo(name, url);
        return addPhoto(photo);
    }

    public Photo addPhoto(Photo photo) {
        // This key is used to validate duplicates (see below)...
        String key = photo.getKey();
        boolean found = false;
        // Linear scan over keys, so "A.jpg" and "a.jpg" count as the same photo.
        for (Photo com : this) {
            if (com.getKey().equals(key)) {
                found = true;
                break;
            }
        }
        // If exists already, skip...
        if (found) return null;

        super.add(photo);
        return photo;
    }
}
