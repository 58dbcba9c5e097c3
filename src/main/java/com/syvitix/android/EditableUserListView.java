/*
 * Shows the user list with a remove button on each row; a click hands that row's UserProfile to
 * the registered listener, which can call removeUser to drop it.
 */
package com.syvitix.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class EditableUserListView extends UserListView{
	
	private OnUserRemovedListener listener;

	public EditableUserListView(Context context, int type, Bundle args) {
		super(context, type, args);
	}
	
	@Override
	protected ListAdapter getAdapter(){
		return new EditableUserAdapter();
	}
	
	private OnClickListener removeClickListener=new OnClickListener(){

		@Override
		public void onClick(View v){
			// Clicks are ignored without a listener.
			if(listener!=null)
				listener.onUserRemoved((UserProfile) v.getTag());	
		}
	};
	
	protected class EditableUserAdapter extends UserListAdapter{

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			if(convertView==null){
				convertView=inflate(getContext(), R.layout.news_banlist_item, null);
				// Attached once per inflated row; the tag below is reset on every call because
				// recycled rows change position.
				convertView.findViewById(R.id.flist_item_btn).setOnClickListener(removeClickListener);
			}
			convertView.findViewById(R.id.flist_item_btn).setTag(users.get(position));
			return super.getView(position, convertView, parent);
		}
	}
	
	public void removeUser(UserProfile user){
		users.remove(user);
		updateList();
	}
	
	public void setOnUserRemovedListener(OnUserRemovedListener l){
		listener=l;
	}
	
	public interface OnUserRemovedListener{
		public void onUserRemoved(UserProfile user);
	}
}
