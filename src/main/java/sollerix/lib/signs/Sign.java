/*
 * Models a sign stored in the signs table: a position, type, direction, names, comment, photo and
 * flags. Child signs and sign items hang off it through the parent column. Every constructor runs
 * load(), which stamps the creation time and creates empty child lists, then reads the row only
 * when the id is nonzero. save writes the row, inserting when the id is 0 and taking the new id,
 * then saves the children under that id and deletes removed children from both tables.
 * Constructing with a point starts a background lookup that fills projectedPoint for a later
 * useProjectedPoint.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.signs.work.BaseWorkItem;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;

public class Sign extends BaseWorkItem {

	/**
	 * Eight 45-degree steps plus Null. Each constant carries a sign drawable, a control drawable,
	 * and two letter drawables that are 0 on the diagonal steps.
	 */
	public enum Direction {

		Null(-1, 0, 0, 0, 0),
		Dec_0(0, R.drawable.ic_sign_big_0, R.drawable.ic_sign_big_90, R.drawable.ic_letter_b, R.drawable.ic_letter_a),
		Dec_45(1, R.drawable.ic_sign_big_45, R.drawable.ic_sign_big_135, 0, 0),
		Dec_90(2, R.drawable.ic_sign_big_90, R.drawable.ic_sign_big_180, R.drawable.ic_letter_c, R.drawable.ic_letter_b),
		Dec_135(3, R.drawable.ic_sign_big_135, R.drawable.ic_sign_big_225, 0, 0),
		Dec_180(4, R.drawable.ic_sign_big_180, R.drawable.ic_sign_big_270, R.drawable.ic_letter_d, R.drawable.ic_letter_c),
		Dec_225(5, R.drawable.ic_sign_big_225, R.drawable.ic_sign_big_315, 0, 0),
		Dec_270(6, R.drawable.ic_sign_big_270, R.drawable.ic_sign_big_0, R.drawable.ic_letter_a, R.drawable.ic_letter_d),
		Dec_315(7, R.drawable.ic_sign_big_315, R.drawable.ic_sign_big_45, 0, 0);
		
		private int id, degrees, imageId, controlImageId, letterControlId, letterId;

		/**
		 * Degrees derive from the id: Dec_135 has id 3, so 3*45 = 135. Null keeps -1, which
		 * fromDegrees never matches after wrapping. The control image is the one 90 degrees on:
		 * Dec_315 uses the 45 image.
		 */
		private Direction(int id, int imageId, int controlImageId, int letterControlId, int letterId){
			this.id = id;
			if(id<0)
				this.degrees = id;
			else
				this.degrees = id * 45;
			this.imageId = imageId;
			this.controlImageId = controlImageId;
			this.letterControlId = letterControlId;
			this.letterId = letterId;
		}
		
		public int getId() {
			return id;
		}
		public int getDegress() {
			return degrees;
		}
		public int getImageId() {
			return imageId;
		}
		public int getControlImageId(){
			return controlImageId;
		}
		public int getLetterControlId(){
			return letterControlId;
		}
		public int getLetterId(){
			return letterId;
		}
		
		
		public float toFloat() {
			return this.degrees;
		}
		
		/**
		 * Any id with no matching constant gives Null; 0 maps to Dec_0.
		 */
		public static Direction fromInt(int id){
			for(final Direction direction : Direction.values())
				if(direction.id==id)
					return direction;
			return Null;
		}
		
		/**
		 * Only one wrap is applied: -90 becomes 270 (Dec_270) and 405 becomes 45 (Dec_45). Input
		 * outside -360..719, or not a multiple of 45, yields Null.
		 */
		public static Direction fromDegrees(int degrees){
			if(degrees<0)
				degrees += 360;
			if(degrees>=360)
				degrees -= 360;
			for(final Direction direction : Direction.values())
				if(direction.degrees==degrees)
					return direction;
			return Null;
		}
	}
	
	/**
	 * The id is what the type column stores. All three lookups fall back to Simple when nothing
	 * matches, and fromString compares constant names case-sensitively.
	 */
	public enum Type {
		Simple(1, 8),
		Complex(2, 4);
		private int id, count;
		private Type(int id, int count){
			this.id=id;
			this.count=count;
		}
		public int getId(){
			return id;
		}
		public int getCount() {
			return count;
		}
		public static Type fromInt(int id){
			for(final Type type : Type.values())
				if(type.id==id)
					return type;
			return Simple;
		}
		public static Type fromCount(int count){
			for(final Type type : Type.values())
				if(type.count==count)
					return type;
			return Simple;
		}
		public static Type fromString(String value){
			for(final Type type : Type.values())
				if(type.name().equals(value))
					return type;
			return Simple;
		}
	}
	
	private SignItems signItems;
	private Signs signs, deletedSigns;
	private SignItems deletedSignItems;
	private long id;
	private Type type;
	private Direction direction;
	private int icon;
	private String name = "";
	private String nameEn = "";
	private String comment = "";
	private String photo;
	/**
	 * New signs start visible and unselected.
	 */
	private boolean visible = true, selected = false, projected;
	private TrackPoint point, projectedPoint;
	private long trackId;
	private long created;
	private long parentId;
	private long project;
	private int height;
	/**
	 * Stored as where_to; a new sign starts at 1.
	 */
	private int where = 1;
	private long adventureId;
	private boolean deleted;
	
	public static int getDatabaseVersion(){
		return 21;
	}

	/**
	 * Reads the row with this id; an id of 0 keeps the defaults set by load().
	 */
	public Sign(long id){
		super();
		this.id = id; 
		load();
	}
	
	/**
	 * type, adventure and point are set before load(), and load() returns early for id 0, so they
	 * survive. A null point becomes (0,0) so save can read coordinates. The projected point
	 * arrives later, through the loader's onPostExecute.
	 */
	public Sign(Type type, long advId, TrackPoint point){
		super();
		this.type = type;
		this.adventureId = advId;
		if(point!=null){
			this.point=point;
			new AdventureLoader(this).execute(point);
		}else{
			this.point=new TrackPoint(0,0);
		}
		load();
	}

	/**
	 * No database read happens here because id stays 0; only the direction is set.
	 */
	public Sign(Direction direction){
		this.direction = direction;
		this.load();
	}
	
	/**
	 * load() runs first, while id is still 0, to create empty lists and a timestamp; the cursor
	 * row then overwrites the fields.
	 */
	public Sign(Cursor cursor){
		this.load();
		this.load(cursor);
	}
	
	private void load(){
		// The current time is overwritten by the stored created value when a row is found.
		this.created = new DateTime().getTime();
		this.signs = new Signs();
		this.signItems = new SignItems();
		this.deletedSigns = new Signs();
		this.deletedSignItems = new SignItems();
		if(this.id==0)
			return;
		SqlDatabase sdb = Database.openSecondReadable();
		Cursor cursor = sdb.rawQuery("select * from signs where _id = " + this.id, null);
		if(cursor.moveToFirst())
			load(cursor);
		cursor.close();
		sdb.close();
	}

	/**
	 * Reads every column by name. A top-level sign (parent 0) is forced to Complex whenever the
	 * configured sign type is Complex, whatever type it stored.
	 */
	private void load(Cursor c) {
		this.id = c.getLong(c.getColumnIndex("_id"));
		this.created = c.getLong(c.getColumnIndex("created"));
		this.trackId = c.getLong(c.getColumnIndex("track_id"));
		this.adventureId = c.getLong(c.getColumnIndex("adv_id"));
		this.point = new TrackPoint(c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lng")));
		this.type = Type.fromInt(c.getInt(c.getColumnIndex("type"))); 
		this.parentId = c.getLong(c.getColumnIndex("parent"));
		this.direction = Direction.fromInt(c.getInt(c.getColumnIndex("direction")));
		this.name = c.getString(c.getColumnIndex("name_nat"));
		this.nameEn = c.getString(c.getColumnIndex("name_en"));
		this.comment = c.getString(c.getColumnIndex("comment"));
		this.icon = c.getInt(c.getColumnIndex("icon")); 
		this.photo = c.getString(c.getColumnIndex("photo"));
		this.visible = c.getInt(c.getColumnIndex("visible")) != 0;
		this.selected = c.getInt(c.getColumnIndex("selected")) != 0;
		this.projected = c.getInt(c.getColumnIndex("projected")) != 0;
		this.height = c.getInt(c.getColumnIndex("height"));
		this.project = c.getLong(c.getColumnIndex("project_id"));
		this.where = c.getInt(c.getColumnIndex("where_to"));
		if(Shared.getConfig().signType()==Type.Complex && this.parentId==0)
			this.type = Sign.Type.Complex;
	}

	/**
	 * The constructors do not load children; this fills signs and signItems for a stored sign, and
	 * a sign with id 0 gets none.
	 */
	public Sign loadDetails(){
		if(this.id==0)
			return this;
		SqlDatabase db = Database.openSecondReadable();
		this.loadDetails(db);
		db.close();
		return this;
	}

	public Sign loadDetails(SqlDatabase db){
		if(this.id==0)
			return this;
		this.signs.loadDetails(db, this.id);
		this.signItems.loadDetails(db, this.id);
		return this;
	}
	
	// save item
	
	public long save(){
		SqlDatabase db = Database.openSecondWriteble();
		this.save(db);
		db.close();
		return this.id;
	}
	
	/**
	 * A new sign (id 0) is first assigned to the selected project, because savePhoto receives the
	 * project id and coordinates; its return value replaces photo.
	 */
	public long save(SqlDatabase db){
		ContentValues values = new ContentValues();
		if(this.id==0)
			this.project = Project.getSelectedId();
		this.photo = this.savePhoto(this.project, this.photo, this.point.getLatitude(), this.point.getLongitude());
		values.put("track_id", this.trackId);
		values.put("created", this.created);
		values.put("adv_id", this.adventureId);
		values.put("type", this.type.getId());
		values.put("lat", this.point.getLatitude());
		values.put("lng", this.point.getLongitude());
		values.put("parent", this.parentId);
		// A null direction is stored as 0, which fromInt reads back as Dec_0.
		values.put("direction", this.direction==null?0:this.direction.getId());
		values.put("name_nat", this.name);
		values.put("name_en", this.nameEn);
		values.put("comment", this.comment);
		values.put("icon", this.icon);
		values.put("photo", this.photo);
		values.put("visible", this.visible?1:0);
		values.put("selected", this.selected?1:0);
		values.put("projected", this.projected?1:0);
		values.put("height", this.height);
		values.put("project_id", this.project);
		values.put("where_to", this.where);
		// The row must be written before the children, because an insert produces the id the
		// children take as their parent.
		if(this.id==0)
			this.id = db.insert("signs", null, values);
		else 
			db.update("signs", values, "_id=" + this.id, null);
		// Child signs also inherit this sign's track id.
		for(final Sign item : this.signs){
			item.setParentId(this.id);
			item.setTrackId(this.trackId);
			item.save(db);
		}
		for(final SignItem item : this.signItems){
			item.setParentId(this.id);
			item.save(db);
		}
		// delete removed signs
		for(final Sign item : this.deletedSigns){ 
			// Removed children that were never stored still have id 0 and are skipped.
			if(item.getId() > 0){
				db.execSQL("delete from signs where _id = " + item.getId());
			}
		}
		// delete removed sign items
		for(final SignItem item : this.deletedSignItems){ 
			if(item.getId() > 0){
				db.execSQL("delete from sign_items where _id = " + item.getId());
			}
		}
		return this.id;
	}

	public void delete(){
	}
	
	/**
	 * Only queues the child in memory; nothing reaches the database until save.
	 */
	public void saveSign(Sign sign){
		// Skips a second child with the same direction.
		for(final Sign item : this.signs)
			if(item.getDirection()==sign.getDirection())
				return;
		this.signs.add(sign);
	}
	
	public void saveSignItem(SignItem signItem){
	}
	
	/**
	 * Matches by direction, not by identity. The stored child with that direction, not the
	 * argument, moves to deletedSigns so save deletes its row.
	 */
	public void deleteSign(Sign sign){
		int index = -1;
		Sign item = null;
		for(int i=0; i<this.signs.size(); i++){ 
			item = this.signs.get(i);
			if(item.getDirection()==sign.getDirection()){
				index = i;
				break;
			}
		}
		if(index<0)
			return;
		this.signs.remove(index);
		this.deletedSigns.add(item);
	}
	
	/**
	 * Any exception from either list call is ignored; the item is queued for deletion even when it
	 * was not in signItems.
	 */
	public void deleteSignItem(SignItem signItem){
		try { this.signItems.remove(signItem); } catch(Exception ex) {}
		try { this.deletedSignItems.add(signItem); } catch(Exception ex) {}
	}
	
	public long getCreated() {
		return this.created;
	}

	public long getAdventureId() {
		return adventureId;
	}
	public void setAdventureId(long value) {
		this.adventureId = value;
	}

	public TrackPoint getPoint() {
		return this.point;
	}
	public void setPoint(TrackPoint value) {
		this.point = value;
	}

	public TrackPoint getProjectedPoint() {
		return this.projectedPoint;
	}
	/**
	 * Swaps in the projected point once, clears it and marks the sign projected. Does nothing
	 * until the background lookup has delivered a non-null result.
	 */
	public void useProjectedPoint(){
		if(this.projectedPoint==null)
			return;
		this.point = this.projectedPoint;
		this.projectedPoint = null;
		this.projected = true;
	}
	public boolean isProjected() {
		return this.projected;
	}
	
	public long getId(){ 
		return this.id;
	}
	
	public long getProject() {
		return this.project;
	}
	public void setProject(long value) {
		this.project = value;
	}

	public int getIcon() {
		return this.icon;
	}
	public void setIcon(int value) {
		this.icon = value;
	}

	public long getTrackId() {
		return this.trackId;
	}
	public void setTrackId(long value) {
		this.trackId = value;
	}

	public long getParentId() {
		return this.parentId;
	}
	public void setParentId(long value) {
		this.parentId = value;
	}
	
	public Type getType(){
		return this.type;
	}
	
	public Direction getDirection(){
		return this.direction;
	}
	/**
	 * Takes degrees, not a Direction id: 90 gives Dec_90 and 45 gives Dec_45.
	 */
	public void setDirection(int value){
		this.direction = Direction.fromDegrees(value);
	}
	
	public String getName() {
		return this.name;
	}
	public void setName(String value) {
		this.name = value;
	}

	public String getNameEn() {
		return this.nameEn;
	}
	public void setNameEn(String value) {
		this.nameEn = value;
	}

	public String getComment() {
		return this.comment;
	}
	public void setComment(String value) {
		this.comment = value;
	}

	public String getPhoto() {
		return this.photo;
	}
	public void setPhoto(String value) {
		this.photo = value;
	}

	public boolean isVisible() {
		return this.visible;
	}
	public void setVisible(boolean value){
		this.visible = value;
	}

	public boolean isSelected() {
		return this.selected;
	}
	public void setSelected(boolean value){
		this.selected = value;
	}

	public Signs getSigns(){
		return this.signs;
	}
	public Signs getDeletedSigns(){
		return this.deletedSigns;		
	}
	public SignItems getSignItems(){
		return this.signItems;
	}
	public SignItems getSignDeletedItems(){
		return this.deletedSignItems;		
	}

	public boolean getDeleted(){
		return this.deleted;
	}
	public void setDeleted(boolean value){
		this.deleted = value;
	}

	public int getHeight() {
		return height;
	}
	public void setHeight(int value) {
		this.height = value;
	}

	public int getWhere(){
		return this.where;
	}
	public void setWhere(int value){
		this.where = value;
	}

	// async tasks
	
	private class AdventureLoader extends AsyncTask<TrackPoint, Void, TrackPoint> {
		private Sign sign;
		AdventureLoader(Sign sign){
			this.sign = sign;
		}
		@Override protected TrackPoint doInBackground(TrackPoint... args) {
			TrackPoint point = args[0];
			long advId = this.sign.getAdventureId();
			if(advId==0)
				return point;
			Adventure adv = new Adventure(advId);
			return adv.getProjectedPoint(point);
		}
		@Override protected void onPostExecute(TrackPoint result) {
			this.sign.projectedPoint = result;
		}
	}
	
	// export
	
	@Override
	public int getExportType() {
		return 94;
	}
}
