/*
 * Holds one path row: its database id, its number, its sub-name and a checked flag for the picker
 * list, which starts unchecked.
 */
package sollerix.lib.signs;

public class Path {
    private long id;
    private int name;
    private String subName;
    private boolean checked;

    public Path(long id, int name, String subName) {
        checked = false;
        this.id = id;
        this.name = name;
        this.subName = subName;
    }

    public long getId() {
        return id;
    }

    public int getName() {
        return name;
    }

    public String getSubName() {
        return subName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean check) {
        checked = check;
    }

    /**
     * The number and sub-name are joined and then trimmed, so 7 with "A " gives "7A".
     */
    public String getFullName() {
        return ((name + subName).trim());
    }

    public void invertCheck() {
        checked = !checked;
    }
}
