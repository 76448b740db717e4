/*
 * Static helpers that read big-endian integers of 2, 4, 5 and 8 bytes from a byte array at an
 * offset. They do no bounds checks of their own, so a short array throws
 * ArrayIndexOutOfBoundsException. The private constructor throws, so the class is never
 * instantiated.
 */
package sollerix.lib.maps.map.lib;

final class Deserializer
{

	/**
	 * Reads 40 bits as an unsigned value; for example, bytes 01 00 00 00 00 give 4294967296.
	 */
	static long getFiveBytesLong(byte[] b, int index)
	{
		// b' stand for bytes
		return (((long)b[index + 0] & 0xff) << 32)
				| (((long)b[index + 1] & 0xff) << 24)
				| (((long)b[index + 2] & 0xff) << 16)
				| (((long)b[index + 3] & 0xff) << 8)
				| (((long)b[index + 4] & 0xff) << 0);
	}
	
	
	static int getInt(byte[] b, int index)
	{
		// The first byte needs no mask because the shift by 24 pushes its sign extension out of
		// the int.
		return (b[index + 0] << 24)
			| ((b[index + 1] & 0xff) << 16)
			| ((b[index + 2] & 0xff) << 8)
			| (b[index + 3] & 0xff);
	}
	
	static long getLong(byte[] b, int index)
	{
		// b' stand for bytes
		return (((long)b[index + 0] & 0xff) << 56)
			| (((long)b[index + 1] & 0xff) << 48)
			| (((long)b[index + 2] & 0xff) << 40)
			| (((long)b[index + 3] & 0xff) << 32)
			| (((long)b[index + 4] & 0xff) << 24)
			| (((long)b[index + 5] & 0xff) << 16)
			| (((long)b[index + 6] & 0xff) << 8)
			| (((long)b[index + 7] & 0xff) << 0);
	}
	
	
	static int getShort(byte[] b, int index)
	{
		// The first byte is not masked, so its sign carries over; for example, FF FE gives -2.
		return (b[index + 0] << 8)
			| (b[index + 1] & 0xff);
	}
	
	
	private Deserializer()
	{
		throw new IllegalStateException();
	}
	
}
