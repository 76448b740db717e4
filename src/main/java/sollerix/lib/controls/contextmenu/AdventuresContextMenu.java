/*
 * Shows a list of adventures as a title-less dialog menu and reports the tapped one to a listener.
 * Callers queue entries with add and set a listener before showing it. onCreateView then inflates
 * one row per queued adventure into the menu frame. A tap dismisses the dialog first and then
 * passes that adventure on.
 */
package sollerix.lib.controls.contextmenu;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.SvgBitmap.ViewType;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AdventuresContextMenu extends DialogFragment
{	private Context context;
	private LayoutInflater inflater;
	private LinearLayout frame;
	private ArrayList<Adventure> items;
	private ContextMenuListener listener;
	
	public void setContext(final Context context)
	{	init(context);
	}
	/**
	 * Keeps only the first non-null context, so a context given through setContext is not replaced
	 * when onCreate later passes the activity; the item list is created if it does not exist yet.
	 */
	private void init(final Context context)
	{	if (context!=null && this.context==null)
		{	this.context=context;
			this.inflater=LayoutInflater.from(context);
		}
		this.check();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {    super.onCreate(savedInstanceState);
		 // Sets the hosting activity's window, not the dialog's, to keep the soft keyboard hidden.
		 super.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		 this.init(super.getActivity());
	}
	
	@Override 
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{	super.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view=inflater.inflate(R.layout.context_menu,null);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
		this.frame=(LinearLayout)view.findViewById(R.id.frameMenu);
		// Rows are built only here, so adventures added after the view exists stay off screen
		// until the view is created again.
		this.setMenu();
		return view;
	}

	private void check()
	{	if (this.items==null)
		{	this.items=new ArrayList<Adventure>();
		}
	}

	private void setMenu()
	{   this.check();
		for (Adventure item:this.items)
		{	this.setMenu(item);
		}
	}

	/**
	 * Builds one row from the adventure's big bitmap and its name. It uses the inflater stored by
	 * init, so setContext or onCreate must have run before the view is built.
	 */
	private void setMenu(final Adventure item)
	{	View view=this.inflater.inflate(R.layout.list_item_adventure_context,null);
		ImageView imgView=(ImageView)view.findViewById(R.id.imgType);
		imgView.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(item,ViewType.Big));
		TextView txtView=(TextView)view.findViewById(R.id.txtName);
		txtView.setText(item.getName());
		view.setOnClickListener(new View.OnClickListener()
		{	@Override
			public void onClick(View view) 
			{	raiseOnClick(item);
			}
		});
		view.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,8388611f));
		this.frame.addView(view);
	}

	public void add(final Adventure item)
	{	this.check();
		this.items.add(item);
	}
	
	/**
	 * Dismisses before notifying, so the dialog closes even when no listener is set.
	 */
	private void raiseOnClick(final Adventure item)
	{	super.dismiss();
		if (this.listener==null){return;}
		this.listener.onClick(item);
	}

	public void setOnContextMenuListener(final ContextMenuListener listener)
	{	this.listener=listener;
	}
	public interface ContextMenuListener
	{	public void onClick(final Adventure item);
	}
}
