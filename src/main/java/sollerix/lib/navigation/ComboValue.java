/*
 * Immutable value holder for a combo list entry; textId and imageId are resource ids resolved by
 * whatever displays the entry.
 */
package sollerix.lib.navigation;

/**
 * Entry of a combo list: a value with its text and image resources.
 */
public class ComboValue {
    private final int value;
    private final int textId;
    private final int imageId;

    public ComboValue(int value, int textId, int imageId) {
        this.value = value;
        this.textId = textId;
        this.imageId = imageId;
    }

    public int getValue() {
        return value;
    }

    public int getTextId() {
        return textId;
    }

    public int getImageId() {
        return imageId;
    }
}
