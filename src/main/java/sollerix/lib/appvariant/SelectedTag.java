/*
 * Wraps one AdventureTag under selection-style accessors: key and applicationTag both return the
 * tag's tag, and applicationText and applicationShortText both return its name.
 */
package sollerix.lib.appvariant;

public class SelectedTag {

    private final AdventureTag tag;

    public SelectedTag(final AdventureTag tag) {
        this.tag = tag;
    }

    public String key() {
        return tag.getTag();
    }

    public int applicationId() {
        return tag.getId();
    }

    public String applicationTag() {
        return tag.getTag();
    }

    public String applicationText() {
        return tag.getName();
    }

    public String applicationShortText() {
        return tag.getName();
    }

    public AdventureTag tag() {
        return tag;
    }
}
