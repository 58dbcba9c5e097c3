/*
 * Builds the side menu as a ListView inside a FrameLayout, with a header showing the saved user
 * name and photo and rows driven by a list of menu ids. updateUserInfo rebuilds those ids (search,
 * the reminder when set, then 1 to 10) and refreshes the header, loading the photo on a background
 * thread. MenuAdapter draws each id and adds LongPollService's unread count to the feedback row. A
 * click maps its position back to an id: the search row opens QuickSearchActivity and every other
 * row goes to the Listener. While the view is attached, a counters broadcast redraws the rows.
 */
package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The side menu: the user's header (menu item 0, the profile), the search entry, the reminder
 * when there is one, then items 1 to 10 in the order FragmentWrapperActivity.setupMenu numbers
 * them. A pick goes to the Listener; the search entry opens QuickSearchActivity.
 */
public class MenuListView extends FrameLayout{
	/**
	 * This class only calls onMenuItemSelected, always with fromList true; the other two methods
	 * are left to other callers.
	 */
	public interface Listener{
		void onMenuItemSelected(int id, boolean fromList);
		void onCommunitySelected(int id, boolean fromList);
		void onUserSelected(int id, boolean fromList);
	}

	/**
	 * Sentinel ids outside the 0–10 range of TITLES indexes, so they never collide with a real
	 * menu item.
	 */
	private static final int ID_SEARCH=-1, ID_REMINDER=-2000000000;
	/**
	 * The index is the menu id: 0 is my page, 2 is feedback and 10 is settings. Id 0 is served by
	 * the header, so the rows start at 1.
	 */
	private static final int[] TITLES={R.string.my_page, R.string.newsfeed, R.string.feedback, R.string.menu_messages, R.string.friends, R.string.groups,
			R.string.menu_photos, R.string.videos, R.string.audio, R.string.fave_title, R.string.menu_settings};

	/** A reminder entry: "_class" names the fragment to open, "_title" is its text; null for none. */
	public static Bundle reminderInfo;
	public ListView list;
	private Listener listener;
	private TextView userName;
	private ImageView userPhoto;
	/**
	 * Ids of the rows below the header, in display order; list position p maps to items.get(p -
	 * header count).
	 */
	private ArrayList<Integer> items=new ArrayList<Integer>();
	private BaseAdapter adapter;
	/**
	 * Counters broadcasts only trigger a redraw, which picks up the new
	 * LongPollService.numNotifications in getView.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			adapter.notifyDataSetChanged();
		}
	};

	public MenuListView(Context context){
		super(context);
		list=new ListView(context);
		list.setDivider(null);
		list.setCacheColorHint(0xFF232833);
		list.setSelector(R.drawable.highlight_left_menu);

		LinearLayout header=new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setBackgroundResource(R.drawable.bg_left_header);
		header.setPadding(Global.scale(10), Global.scale(10), Global.scale(10), Global.scale(10));
		userPhoto=new ImageView(context);
		userPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		header.addView(userPhoto, new LinearLayout.LayoutParams(Global.scale(40), Global.scale(40)));
		userName=new TextView(context);
		userName.setTextColor(0xFFFFFFFF);
		userName.setTextSize(17);
		userName.setTypeface(Global.boldFont);
		userName.setPadding(Global.scale(10), 0, 0, 0);
		header.addView(userName);
		// The header is added before setAdapter, which older ListView versions require.
		list.addHeaderView(header);

		list.setAdapter(adapter=new MenuAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Header positions give id 0 (my page). With one header and a reminder, position 1
				// is ID_SEARCH, position 2 is ID_REMINDER and position 3 is id 1.
				int item=position<list.getHeaderViewsCount() ? 0 : items.get(position-list.getHeaderViewsCount());
				if(item==ID_SEARCH){
					getContext().startActivity(new Intent(getContext(), QuickSearchActivity.class));
					return;
				}
				// The reminder row is passed on as ID_REMINDER, and the listener decides what to
				// open from reminderInfo.
				if(listener!=null)
					listener.onMenuItemSelected(item, true);
			}
		});
		addView(list);
		// Fills the rows and the header at creation; callers call it again when the login data or
		// the reminder change.
		updateUserInfo();
	}

	public void setListener(Listener l){
		listener=l;
	}

	/**
	 * Shows the name and photo saved at login, and the reminder if one was set.
	 */
	public void updateUserInfo(){
		// Rebuilt on every call, so a reminder set or cleared since the last call is added or
		// dropped.
		items.clear();
		items.add(ID_SEARCH);
		if(reminderInfo!=null)
			items.add(ID_REMINDER);
		for(int i=1;i<TITLES.length;i++)
			items.add(i);
		adapter.notifyDataSetChanged();
		// Read from the same unnamed preferences that NewPostActivity reads and
		// LongPollService.logOut clears, so after logout the name is empty.
		userName.setText(getContext().getSharedPreferences((String) null, 0).getString("username", ""));
		// The placeholder is set first and stays there when there is no photo or it can't be
		// loaded.
		userPhoto.setImageResource(R.drawable.user_placeholder);
		final String photo=getContext().getSharedPreferences((String) null, 0).getString("userphoto", null);
		if(photo==null || photo.length()==0)
			return;
		// The image is fetched on a new thread, and the bitmap is applied through post() so the
		// view is changed only on the UI thread; a null bitmap keeps the placeholder.
		new Thread(new Runnable(){
			@Override
			public void run(){
				final Bitmap bmp=ImageCache.get(photo);
				if(bmp!=null) post(new Runnable(){
					@Override
					public void run(){
						userPhoto.setImageBitmap(bmp);
					}
				});
			}
		}).start();
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// Only senders holding the ACCESS_DATA permission reach this receiver; it is registered on
		// attach and unregistered on detach, so it never outlives the window.
		getContext().registerReceiver(receiver, new IntentFilter("com.syvitix.android.COUNTERS_UPDATED"), "com.syvitix.android.permission.ACCESS_DATA", null);
	}

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(receiver);
	}

	private class MenuAdapter extends BaseAdapter{
		@Override
		public int getCount(){
			return items.size();
		}

		@Override
		public Object getItem(int position){
			return items.get(position);
		}

		@Override
		public long getItemId(int position){
			// The row id is the menu id itself, so ListView's id argument equals the item.
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Recycled views can come from any row, so every property is set again below.
			TextView v=convertView!=null ? (TextView)convertView : new TextView(getContext());
			v.setTextColor(0xFFE0E4EA);
			v.setTextSize(16);
			v.setGravity(Gravity.CENTER_VERTICAL);
			v.setMinHeight(Global.scale(46));
			v.setPadding(Global.scale(16), 0, Global.scale(16), 0);
			int item=items.get(position);
			if(item==ID_SEARCH)
				v.setText(R.string.search);
			else if(item==ID_REMINDER)
				v.setText(reminderInfo!=null ? reminderInfo.getCharSequence("_title") : "");
			else if(item==2 && LongPollService.numNotifications>0)
				v.setText(getContext().getString(TITLES[item])+"  "+LongPollService.numNotifications);
			else
				v.setText(TITLES[item]);
			return v;
		}
	}
}
