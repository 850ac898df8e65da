/*
 * Turns a list of string-resource names into ListView rows, each showing the name's localized
 * text. For names starting with "Users", a non-empty label saved in AppPreferences under "edit_"
 * plus the name is shown instead. When an ItemActionListener is given, each row's touches go
 * through a GestureDetector that reports taps on every row and long presses only on "Users" rows.
 * Without a listener, rows are left to the ListView's own handling.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.probe2.AppPreferences;
import app.settings.Layout;
import app.settings.ResourceIds;

public class RecordViewer extends BaseAdapter
{
    private Context context;
    private List items;
    public interface ItemActionListener
    {
		void onItemLongPress(int position, String item, String name);
		void onItemTap(int position, String item, String name);
    }
    private ItemActionListener listener;

	public String getLocalizedString(String item) {
		// item is looked up as a string resource name. A name with no matching resource gives id
		// 0, which getString rejects with Resources.NotFoundException.
		int idItem = context.getResources().getIdentifier(item, "string", context.getPackageName());
		String itemName = context.getResources().getString(idItem);

		if (item.startsWith("Users")) {
			AppPreferences preferences = AppPreferences.getInstance(null);
			String editedItem = preferences.getString("edit_" + item, "");
			if (! editedItem.isEmpty()) {
				return editedItem;
			}
		}
		return itemName;
	}

	public RecordViewer(Context c, List items, ItemActionListener l)
    {
		context = c;
		this.items = items;
		listener = l;
    }

     public int getCount()
     {
		return items.size();
     }

     public Object getItem(int position)
     {
		return items.get(position);
     }

     public long getItemId(int position)
     {
		// Positions double as ids, so an id follows a row only while the list order stays
		// unchanged.
		return(position);
     }

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder viewHolder;

		// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a row is
		// first inflated.
		if(convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = ((MainActivity.isLargeScreen(context)) ? View.inflate(context, Layout.listItemLarge, null) : View.inflate(context, Layout.listItemSmall, null));
			viewHolder.textView = (TextView)convertView.findViewById(ResourceIds.recordText);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		String item = (String) items.get(position);
		int idItem = context.getResources().getIdentifier(item, "string", context.getPackageName());
		String itemName = context.getResources().getString(idItem);

		if (item.startsWith("Users")) {
			AppPreferences preferences = AppPreferences.getInstance(null);
			String editedItem = preferences.getString("edit_" + item, "");
			if (! editedItem.isEmpty()) {
				itemName = editedItem;
			}
		}

		viewHolder.textView.setText(itemName);

		// A list with no listener (the body parts) leaves its rows' taps to the ListView's item listener.
		if (listener == null) return(convertView);
		convertView.setClickable(true); convertView.setLongClickable(true);
		// A new detector is built on every bind, so a recycled row reports its current position
		// and label rather than those of the row it last showed.
		final GestureDetector detector = new GestureDetector(context, new ItemGestureListener(position, item, itemName));
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				// Returning true consumes every touch on the row, so the detector sees the whole
				// gesture from press to release.
				detector.onTouchEvent(e); return true;
			}
		});

		return(convertView);
     }

	private class ItemGestureListener extends GestureDetector.SimpleOnGestureListener {
		int position; String item; String name;

		ItemGestureListener(int p, String i, String n) {
			position = p; item = i; name = n;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Long presses are reported only for "Users" rows, the only rows whose labels getView
			// looks up as edited values.
			if (item.startsWith("Users"))
				if (listener != null) listener.onItemLongPress(position, item, name);
			super.onLongPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (listener != null) listener.onItemTap(position, item, name);
			return super.onSingleTapUp(e);
		}
	}

    public class ViewHolder { TextView textView; }
}
