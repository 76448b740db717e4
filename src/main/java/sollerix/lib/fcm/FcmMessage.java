/*
 * Holds one push message and moves it between three forms: the raw push data, a row in the
 * app_messages table, and an Android Parcel that can also be flattened to bytes. Type codes in
 * every form are ints mapped through the two enums. save inserts a row on its first call and
 * updates that row afterwards, using the id returned by the insert. The parcel writer and reader
 * must list the fields in the same order.
 */
package sollerix.lib.fcm;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.net.WebClient;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class FcmMessage implements Parcelable
{
  public enum MessageTypeEnum
  {
    None(0),
    Message(1),
    Link(2),
    Validation(3),
    Location(4),
    UserMessage(5);

    private int id;

    MessageTypeEnum(int id) { this.id = id; }

    public int getId() { return this.id; }

    /**
     * Unknown ids resolve to Message, not None, so an unrecognised type is still handled as a
     * plain message.
     */
    public static MessageTypeEnum fromInt(int id)
    {
      for (MessageTypeEnum mte : values())
        if (mte.getId() == id)
          return mte;

      return Message;
    }
  }

  public enum ValidationTypeEnum
  {
    None(0),
    Account(1),
    Location(2);

    private int id;

    ValidationTypeEnum(int id) { this.id = id; }

    public int getId() { return this.id; }

    /**
     * Unknown ids resolve to None here.
     */
    public static ValidationTypeEnum fromInt(int id)
    {
      for (ValidationTypeEnum vte : values())
        if (vte.getId() == id)
          return vte;

      return None;
    }
  }

  private MessageTypeEnum type;
  private ValidationTypeEnum validationType = ValidationTypeEnum.None;
  private String from = "";
  private String to = "";
  private String title = "";
  private String message = "";
  private boolean read;
  private long date;
  /**
   * Zero means the message is not yet stored; save uses it to choose between insert and update.
   */
  private long id;
  /**
   * Null only when a Location payload arrived without coordinates, which also sets the type to
   * None.
   */
  private TrackPoint point;

  public FcmMessage(FcmData data) {
    type = MessageTypeEnum.fromInt(data.getInt("type"));
    validationType = ValidationTypeEnum.fromInt(data.getInt("validation"));
    date = data.getLong("time");
    from = data.getString("fromUser");
    to = data.getString("toUser");
    title = data.getString("title");
    // The text is decoded through WebClient, and line breaks are stored as <br/> tags.
    message = WebClient.decode(data.getString("message")).replace("\n", "<br/>");
    point = new TrackPoint(data.getDouble("latitude"), data.getDouble("longitude"), data.getInt("altitude"));
    // A Location without coordinates is downgraded to None, which onMessage ignores.
    if (type == MessageTypeEnum.Location && !point.hasCoordinates()) {
      point = null;
      type = MessageTypeEnum.None;
    }
  }

  /**
   * Loads a stored row by its id and closes the cursor and the read-only connection once the
   * fields are copied.
   */
  public FcmMessage(long rowId) {
    SqlDatabase db = Database.openAdventuresReadable();
    Cursor cursor = db.rawQuery("select * from app_messages where _id = " + rowId, null);
    init(cursor);
    cursor.close();
    db.close();
  }

  public FcmMessage(Cursor cursor) {
    init(cursor);
  }

  /**
   * Reads the first row only; validationType has no column, so loaded messages keep the None
   * default.
   */
  private void init(Cursor cursor) {
    cursor.moveToFirst();
    id = cursor.getLong(cursor.getColumnIndex("_id"));
    type = MessageTypeEnum.fromInt(cursor.getInt(cursor.getColumnIndex("m_type")));
    date = cursor.getLong(cursor.getColumnIndex("date"));
    from = cursor.getString(cursor.getColumnIndex("m_from"));
    to = cursor.getString(cursor.getColumnIndex("m_to"));
    title = cursor.getString(cursor.getColumnIndex("title"));
    message = cursor.getString(cursor.getColumnIndex("message"));
    read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
    point = new TrackPoint(cursor.getDouble(cursor.getColumnIndex("lat")),
                           cursor.getDouble(cursor.getColumnIndex("lng")),
                           cursor.getDouble(cursor.getColumnIndex("alt")));
  }

  public long save() {
    SqlDatabase db = Database.openAdventuresWriteble();

    ContentValues values = new ContentValues();
    values.put("m_type", type.getId());
    values.put("date", date);
    values.put("m_from", from);
    values.put("m_to", to);
    values.put("title", title);
    values.put("message", message);
    values.put("read", read ? 1 : 0);
    // A missing point is stored as 0 for all three coordinates.
    values.put("lat", point == null ? 0 : point.getLatitude());
    values.put("lng", point == null ? 0 : point.getLongitude());
    values.put("alt", point == null ? 0 : point.getAltitude());

    // insert returns the new row id, which is kept so a later save updates the same row.
    if (id == 0)
      id = db.insert("app_messages", null, values);
    else
      db.update("app_messages", values, "_id=" + id, null);

    db.close();
    return id;
  }

  /**
   * Used by Android to rebuild messages from intent extras, such as the one FcmLogic attaches.
   */
  public static final Creator<FcmMessage> CREATOR =
    new Creator<FcmMessage>() {
      @Override
      public FcmMessage createFromParcel(Parcel source) {
        return new FcmMessage(source);
      }

      @Override
      public FcmMessage[] newArray(int size) {
        return new FcmMessage[size];
      }
    };

  public MessageTypeEnum getType() {
    return type;
  }

  private FcmMessage(Parcel source) {
    readFromParcel(source);
  }

  public ValidationTypeEnum getValidationType() {
    return validationType;
  }

  public long getId() {
    return id;
  }

  public long getDate() {
    return date;
  }

  public String getFrom() {
    return from;
  }

  public String getTo() {
    return to;
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }

  public boolean isRead() {
    return read;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  public TrackPoint getPoint() {
    return point;
  }

  /**
   * The order must mirror writeToParcel exactly; read is not in the parcel, so it stays false
   * after reading.
   */
  private void readFromParcel(Parcel source) {
    id = source.readLong();
    date = source.readLong();
    type = MessageTypeEnum.fromInt(source.readInt());
    validationType = ValidationTypeEnum.fromInt(source.readInt());
    from = source.readString();
    to = source.readString();
    title = source.readString();
    message = source.readString();
    point = new TrackPoint(source.readDouble(), source.readDouble(), source.readDouble());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeLong(date);
    dest.writeInt(type.getId());
    dest.writeInt(validationType.getId());
    dest.writeString(from);
    dest.writeString(to);
    dest.writeString(title);
    dest.writeString(message);
    // A null point is written as three zeros, so reading it back gives a TrackPoint at 0,0,0
    // instead of null.
    if (point == null) {
      dest.writeDouble(0);
      dest.writeDouble(0);
      dest.writeDouble(0);
    } else {
      dest.writeDouble(point.getLatitude());
      dest.writeDouble(point.getLongitude());
      dest.writeDouble(point.getAltitude());
    }
  }

  public static FcmMessage loadBinary(byte[] data) {
    Parcel parcel = Parcel.obtain();
    parcel.unmarshall(data, 0, data.length);
    // unmarshall leaves the position at the end of the data, so it is rewound before the fields
    // are read.
    parcel.setDataPosition(0);
    return new FcmMessage(parcel);
  }

  public byte[] saveBinary() {
    Parcel parcel = Parcel.obtain();
    writeToParcel(parcel, 0);
    byte[] res = parcel.marshall();
    // The bytes are copied out first, so the parcel can go back to the pool.
    parcel.recycle();
    return res;
  }
}
