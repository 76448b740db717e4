/*
 * Base for Parcelable types that can turn themselves into a byte array and be rebuilt from one.
 * save marshals whatever the subclass's one-argument writeToParcel writes. loadData unmarshals the
 * bytes into a fresh Parcel and hands it to the subclass's Creator. The helpers let subclasses
 * read fields back in the same order they were written.
 */
package sollerix.lib.utils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public abstract class ParcelableUtil implements Parcelable {
    protected static <T extends Parcelable> T loadData(final byte[] rawData, @NonNull Creator<T> creator) {
        Parcel parcel = loadData(rawData);
        return creator.createFromParcel(parcel);
    }

    private static Parcel loadData(final byte[] rawData) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(rawData, 0, rawData.length);
        // unmarshall leaves the read position at the end of the data, so it has to be rewound
        // before the Creator reads.
        parcel.setDataPosition(0);
        return parcel;
    }

    public byte[] save() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel);

        byte[] data = parcel.marshall();
        // marshall has already copied the bytes into the array, so the Parcel can be returned to
        // the pool.
        parcel.recycle();

        return data;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) { writeToParcel(parcel); }

    public abstract void writeToParcel(@NonNull Parcel parcel);

    @Override
    public int describeContents() { return 0; }

    protected String readString(@NonNull Parcel parcel) {
        String returnValue;
        try {
            byte[] buffer = new byte[parcel.readInt()];
            // writeString wrote the length twice: its own int, then writeByteArray's prefix, which
            // readByteArray reads itself.
            parcel.readByteArray(buffer);
            returnValue = new String(buffer, StandardCharsets.UTF_8);
        } catch(Exception e) {
            e.printStackTrace();
            returnValue = "";
        }

        return returnValue;
    }

    protected void writeString(@NonNull Parcel parcel, @NonNull String value) {
        byte[] realData = value.getBytes();

        parcel.writeInt(realData.length);
        parcel.writeByteArray(realData);
    }

    /**
     * Reads one int and returns its four bytes in big-endian order, so 0x01020304 becomes {1, 2,
     * 3, 4}. If the read fails, it returns four zero bytes instead.
     */
    protected byte[] readType(@NonNull Parcel parcel) {
        byte[] headerData = null;

        try {
            int byteHeader = parcel.readInt();

            ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
            buffer.putInt(byteHeader);
            headerData = buffer.array();
        }
        catch(Exception ignored) {
        }

        return headerData == null ? new byte[] { 0, 0, 0, 0 } : headerData;
    }
}
