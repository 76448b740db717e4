/*
 * Holds the items of one container kind in its own SignContainerItems list, with access by index
 * or by item id.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

public class SignContainer {

	private ContainerType type;
	private SignContainerItems signs;
	
	public SignContainer(ContainerType type){
		this.type = type;
		this.signs = new SignContainerItems();
	}
	
	public void add(SignContainerItem item){
		this.signs.add(item);
	}
	
	public int size(){ 
		return this.signs.size();
	}
	
	public SignContainerItem get(int index){
		return this.signs.get(index); 
	}
	
	/**
	 * Linear scan returning the first item with that id, or null when none matches.
	 */
	public SignContainerItem get(long id){
		for(final SignContainerItem item : this.signs){
			if(item.getId()==id)
				return item;
		}
		return null;		
	}
	
	public ContainerType getType(){
		return this.type;
	}
	
	public SignContainerItems getSigns(){
		return this.signs;
	}
	
	/**
	 * Each kind pairs a numeric id with a label string resource; fromLong falls back to Alone for
	 * an unknown id.
	 */
	public enum ContainerType {
		Adventure(1, R.string.signs_type_adventure),
		Track(2, R.string.signs_type_track),
		Alone(3, R.string.signs_type_alone);
		private long id;
		private int textId;
		private ContainerType(long id, int textId){
			this.id = id;
			this.textId = textId;
		}
		public long getId() {
			return id;
		}
		public int getTextId() {
			return textId;
		}
		public static ContainerType fromLong(long id){
			for(final ContainerType type : ContainerType.values())
				if(type.id==id)
					return type;
			return Alone;
		}
	}
	
}
