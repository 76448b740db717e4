/*
 * Immutable pair of start and stop angles, set once in the constructor and only read afterwards.
 */
package sollerix.lib.controls;

/**
 * One queued rotation animation, from start to stop angle in degrees.
 */
public class Rotation
{
	private final float start;
	private final float stop;

	public Rotation(float start, float stop)
	{
		this.start = start;
		this.stop = stop;
	}

	public float getStart()
	{
		return start;
	}

	public float getStop()
	{
		return stop;
	}
}
