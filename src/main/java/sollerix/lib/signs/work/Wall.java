/*
 * Models a wall work item measured by length, width and height, with no depth, slope, size, rail
 * or third types; it is not a container and is listed in the browser. It sets no sub-type list, so
 * getSubTypes gives it an empty list.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class Wall extends WorkItem
{
	public Wall(TrackPoint point)
	{
		super( WORKITEM_WALL, point );
	}

	@Override
	public int getTextId()
	{
		return R.string.sign_add_work_wall;
	}

	@Override
	public boolean isContainer()
	{
		return false;
	}

	@Override
	public boolean hasLength()
	{
		return true;
	}


	@Override
	public boolean hasWidth()
	{
		return true;
	}


	@Override
	public boolean hasHeight()
	{
		return true;
	}

	@Override
	public boolean hasDepth()
	{
		return false;
	}

	@Override
	public boolean hasSlope()
	{
		return false;
	}

	@Override
	public boolean hasSize()
	{
		return false;
	}

	@Override
	public boolean hasRail()
	{
		return false;
	}

	@Override
	public boolean supportsThirdTypes()
	{
		return false;
	}

	@Override
	public boolean isVisibleInBrowser()
	{
		return true;
	}
}
