/*
 * Pairs each sign icon kind with a numeric id and a drawable resource; SignIcon wraps one kind,
 * and the enum's lookups map a stored id or an image resource back to its kind.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

public class SignIcon {

	private SignIconEnum type;

	public SignIcon(SignIconEnum type) {
		this.type = type;
	}

	public SignIconEnum getType() {
		return type;
	}

	public enum SignIconEnum {
		Hike	(0, R.drawable.ic_sign_item_hike),
		Bus		(1, R.drawable.ic_sign_item_bus),
		History	(2, R.drawable.ic_sign_item_history);

		private int id;
		private int imageId;

		private SignIconEnum(int id, int imageId) {
			this.id = id;
			this.imageId = imageId;
		}
		public int getId() {
			return id;
		}
		public int getImageId() {
			return imageId;
		}
		/**
		 * This scans the constants in order, and an unknown id falls back to Hike rather than
		 * null: fromId(7) returns Hike.
		 */
		public static SignIconEnum fromId(int id) {
			for (SignIconEnum t : SignIconEnum.values()) {
	    	      if (t.id == id) {
	    	          return t;
	    	      }
	    	}
			return SignIconEnum.Hike;
		}
		public static SignIconEnum fromImage(int imageId) {
			for (SignIconEnum t : SignIconEnum.values()) {
	    	      if (t.imageId == imageId) {
	    	          return t;
	    	      }
	    	}
			return SignIconEnum.Hike;
		}
	}
}
