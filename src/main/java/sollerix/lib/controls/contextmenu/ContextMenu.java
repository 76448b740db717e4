/*
 * Builds a title-less dialog menu from resource ids and reports which entry was tapped. Entries
 * are queued with add, each holding an id to report, an optional icon, a text resource and an
 * optional check mark. onCreateView turns the queue into rows inside the menu frame. A tap
 * dismisses the dialog and passes the entry's id and check state to the listener, if one is set.
 */
package sollerix.lib.controls.contextmenu;

import sollerix.lib.R;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ContextMenu extends DialogFragment
{	private Context context;
	private LayoutInflater inflater;
	private LinearLayout frame;
	private ArrayList<Item> items;
	private ContextMenuListener listener;
	
	/**
	 * None hides the row's checkbox, while True and False show it checked or unchecked.
	 */
	public enum CheckState
	{	None,True,False;
	}
	
	public void setContext(final Context context)
	{	init(context);
	}
	/**
	 * Only the first non-null context is kept. It is needed later to resolve each entry's text
	 * resource and to get the inflater for the rows.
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
		 super.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		 this.init(super.getActivity());
	}
	
	@Override 
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{	super.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view=inflater.inflate(R.layout.context_menu,null);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
		this.frame=(LinearLayout)view.findViewById(R.id.frameMenu);
		this.setMenu();
		return view;
	}

	/**
	 * Holds one queued entry exactly as given to add. Its fields are read only when rows are built
	 * or tapped.
	 */
	private class Item
	{	public int id;
		public int imageId;
		public int textId;
		CheckState checkState;
		public Item(final int id,final int imageId,final int textId,final CheckState checkState)
		{	this.id=id;
			this.imageId=imageId;
			this.textId=textId;
			this.checkState=checkState;
		}
	}

	private void check()
	{	if (this.items==null)
		{	this.items=new ArrayList<Item>();
		}
	}

	private void setMenu()
	{   this.check();
		for (Item item:this.items)
		{	this.setMenu(item);
		}
	}

	private void setMenu(final Item item)
	{	View view=this.inflater.inflate(R.layout.context_menu_item,null);
		ImageView imgView=(ImageView)view.findViewById(R.id.imgMenu);
		// An image id of 0 means no icon, so the image view is removed from the layout rather than
		// left empty.
		if (item.imageId==0)
		{	imgView.setVisibility(View.GONE);
		}
		else
		{	imgView.setImageResource(item.imageId);
		}
		CheckBox chkBox=(CheckBox)view.findViewById(R.id.chkMenu);
		if (item.checkState==CheckState.None)
		{	chkBox.setVisibility(View.GONE);
		}
		else
		{	chkBox.setChecked(item.checkState==CheckState.True);
		}
		TextView txtView=(TextView)view.findViewById(R.id.txtMenu);
		// This needs the context from init, so setContext or onCreate must come before the view is
		// built.
		txtView.setText(this.context.getString(item.textId));
		view.setOnClickListener(new View.OnClickListener()
		{	@Override
			public void onClick(View view) 
			{	raiseOnClick(item.id,item.checkState);
			}
		});
		view.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,8388611f));
		this.frame.addView(view);
	}

	/**
	 * Shorthand for an entry with CheckState.None, so no checkbox is shown.
	 */
	public void add(final int id,final int imageId,final int textId)
	{	this.add(id,imageId,textId,CheckState.None);
	}
	public void add(final int id,final int imageId,final int textId,final CheckState checkState)
	{	this.check();
		this.items.add(new Item(id,imageId,textId,checkState));
	}
	
	/**
	 * Dismisses first, so the menu closes even when no listener is set.
	 */
	private void raiseOnClick(final int id,final CheckState checkState)
	{	super.dismiss();
		if (this.listener==null){return;}
		this.listener.onClick(id,checkState);
	}

	public void setOnContextMenuListener(final ContextMenuListener listener)
	{	this.listener=listener;
	}
	public interface ContextMenuListener
	{	public void onClick(final int id,final CheckState checkState);
	}
}
