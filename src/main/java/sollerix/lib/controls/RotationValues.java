/*
 * Keeps a ring buffer of readings, one slot or smoothLevel slots, and takes the circular mean of
 * the whole buffer on each add once it is full. Changing smoothing or its level empties the
 * buffer, so reads return NO_VALUE until it fills again; last survives the reset.
 */
package sollerix.lib.controls;

/**
 * Smooths compass azimuths (degrees): with smoothing on, the average of the last smoothLevel
 * readings is returned, taken on the circle so 359 and 1 average to 0. NO_VALUE (-5000) means
 * there is nothing new to show yet: too few readings, or less than a degree of change.
 */
public class RotationValues
{
	public static final float NO_VALUE = -5000;

	private boolean smooth;
	private float[] values = new float[1];
	private int count;
	private int next;
	private float last = NO_VALUE;
	private int smoothLevel = 1;

	public void setSmooth(boolean smooth)
	{
		this.smooth = smooth;
		reset(smooth ? smoothLevel : 1);
	}

	public void setSmoothLevel(int level)
	{
		smoothLevel = Math.max(1, level);
		if (smooth)
			reset(smoothLevel);
	}

	private void reset(int size)
	{
		values = new float[size];
		count = 0;
		next = 0;
	}

	public float add(float value)
	{
		values[next] = value;
		next = (next + 1) % values.length;
		if (count < values.length)
			count++;
		if (count < values.length)
			return NO_VALUE;

		double x = 0, y = 0;
		for (float v : values)
		{
			x += Math.cos(Math.toRadians(v));
			y += Math.sin(Math.toRadians(v));
		}
		// atan2 gives -180 to 180; adding 360 and taking the remainder maps this to 0 to 360, e.g.
		// -90 becomes 270.
		float mean = (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);

		if (last != NO_VALUE)
		{
			float diff = Math.abs(mean - last) % 360;
			// The shorter way round counts: last 359.5 and mean 0.2 give diff 359.3, min 0.7, so
			// NO_VALUE.
			if (Math.min(diff, 360 - diff) < 1)
				return NO_VALUE;
		}
		last = mean;
		return mean;
	}
}
