/*
 * Plain holder for one container entry, filled through its setters while the signs are grouped.
 */
package sollerix.lib.signs;

/**
 * One entry of a SignContainer: an adventure, a track or all standalone signs, with the number of
 * top-level signs it holds. A new item counts its first sign and is of type Alone until set.
 */
public class SignContainerItem {

	private long id;
	private String name = "";
	private SignContainer.ContainerType type = SignContainer.ContainerType.Alone;
	/**
	 * Starts at 1 because the item is created for the first sign found; addCount adds each further
	 * one.
	 */
	private int count = 1;
	private boolean visible = true;
	private boolean selected;

	public void addCount() {
		count++;
	}

	public int getCount() {
		return count;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SignContainer.ContainerType getType() {
		return type;
	}

	public void setType(SignContainer.ContainerType type) {
		this.type = type;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
