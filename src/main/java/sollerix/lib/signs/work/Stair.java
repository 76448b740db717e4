/*
 * Models a stair work item that is measured by length, width and slope, is not a container and is
 * listed in the browser. The constructor builds a fixed three-entry sub-type list from string
 * resources, read through the application-wide context.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class Stair extends WorkItem
{
	public Stair(TrackPoint point)
	{
		super( WORKITEM_STAIR, point );

		Context ctx = AppBase.context();

		WorkItemTypes.Items subtypes = WorkItemTypes.Items.create();
		subtypes.add( 0, ctx.getString( R.string.sign_type_wood_stair ) );
		subtypes.add( 1, ctx.getString( R.string.sign_type_stone_stair ) );
		subtypes.add( 2, ctx.getString( R.string.sign_type_metal_a ) );

		// Assigning subTypes here means getSubTypes returns this three-entry list for stairs
		// instead of building its empty default.
		subTypes = new WorkItemTypes( ctx, subtypes );
	}

	@Override
	public int getTextId()
	{
		return R.string.sign_add_work_stair;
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
		return false;
	}

	@Override
	public boolean hasDepth()
	{
		return false;
	}

	@Override
	public boolean hasSlope()
	{
		return true;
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
