/*
 * Shows a user's or group's photo albums and lets the user create, edit, delete or pick one.
 * onAttach reads the fragment arguments and builds the views. When "news" is set, a two-page
 * ViewPager pairs a friends' photo feed (page 0) with the album list (page 1), and two action bar
 * tabs are kept in step with it through their tags and a page listener. The album view reports
 * taps, edits and deletions back through the callback this class implements. Those actions open
 * dialogs or send API requests, and each request's success callback updates the same album view.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.FragmentWrapperActivity;
import com.syvitix.android.Global;
import com.syvitix.android.Navigate;
import com.syvitix.android.NewsView;
import com.syvitix.android.PhotoAlbumsView;
import com.syvitix.android.R;
import com.syvitix.android.VKAlertDialog;
import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.api.PhotosCreateAlbum;
import com.syvitix.android.api.PhotosDeleteAlbum;
import com.syvitix.android.api.PhotosEditAlbum;
import com.syvitix.android.data.Groups;

public class PhotoAlbumsListFragment extends DarkBarFragment implements PhotoAlbumsView.AlbumActionsCallback{
	private PhotoAlbumsView view;
	private ViewPager pager;
	private NewsView newsView;
	/**
	 * Owner id from the "uid" argument; a negative value is a group whose id is -uid, as the admin
	 * check and the delete request show.
	 */
	private int uid;
	/**
	 * Gates the create menu item; the news layout starts it false and the page listener sets it
	 * true only on page 1.
	 */
	private boolean showCreate=true;

	/**
	 * Request code that links the picker started in openAlbum to onActivityResult.
	 */
	private static final int SELECT_RESULT=8294;

	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		uid=getArguments().getInt("uid");
		SherlockFragmentActivity sbs=getSherlockActivity();
		sbs.getSupportActionBar().setNavigationMode(getArguments().getBoolean("news") ? ActionBar.NAVIGATION_MODE_TABS : ActionBar.NAVIGATION_MODE_STANDARD);
		sbs.getSupportActionBar().setDisplayShowTitleEnabled(true);
		if(getArguments().containsKey("title"))
			sbs.setTitle(getArguments().getCharSequence("title"));
		else
			sbs.setTitle(getString(R.string.albums));
		// Each tab's tag equals its pager page index, so onTabSelected can pass the tag straight
		// to setCurrentItem.
		if(getArguments().getBoolean("news")){
			ActionBar.Tab tab=sbs.getSupportActionBar().newTab();
			tab.setText(getString(R.string.friends));
			tab.setTabListener(tabListener);
			tab.setTag(0);
			sbs.getSupportActionBar().addTab(tab);
			tab=sbs.getSupportActionBar().newTab();
			tab.setText(getString(R.string.albums));
			tab.setTabListener(tabListener);
			tab.setTag(1);
			sbs.getSupportActionBar().addTab(tab);

			pager=new ViewPager(activity);
			pager.setAdapter(new PhotosPagerAdapter());
			// A swipe selects the matching tab and rebuilds the menu, so the create item appears
			// only on the albums page.
			pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
				public void onPageSelected(int i) {
					getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(i);
					showCreate=(i==1);
					getSherlockActivity().invalidateOptionsMenu();
				}
			});
			newsView=new NewsView(activity, R.layout.news_photos_item);
			newsView.initPhotos();
			newsView.loadData(false);
			// The pager opens on page 0, the feed, so the create item starts hidden.
			showCreate=false;
		}

		// The last argument is false only when the fragment was opened to pick an album.
		view=new PhotoAlbumsView(activity, uid, (String) getArguments().getCharSequence("user_name_ins"), !getArguments().getBoolean("select_album"));
		view.onActivate();
		view.callback=this;

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.photoalbums, menu);
		// Create shows for one's own albums or a group the user administers, e.g. uid -5 needs
		// Groups.isGroupAdmin(5). In "select" mode it also needs "select_album".
		menu.findItem(R.id.create).setVisible(
				showCreate &&
				(uid==0 || uid == Global.uid || (uid<0 && Groups.isGroupAdmin(-uid)))
				&& (!getArguments().getBoolean("select") || getArguments().getBoolean("select_album")));
	}

	/**
	 * Returns true for every item, so menu selections never fall through to other handlers.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.create)
			showCreateBox(null);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// In the news layout the album view lives inside the pager as page 1, so the pager is the
		// root instead.
		if(pager!=null)
			return pager;
		return view;
	}

	public void onResume() {
		super.onResume();
		view.onActivate();
		view.onResume();
	}

	public void onPause() {
		super.onPause();
		view.onDeactivate();
		view.onPause();
	}

	/**
	 * There are three outcomes. In "select_album" mode the album becomes the activity's result and
	 * the activity finishes. Otherwise PhotoListFragment opens directly, or, in "select" mode,
	 * inside a FragmentWrapperActivity started for a result so the chosen photo can come back
	 * through onActivityResult.
	 */
	public void openAlbum(PhotoAlbum a){
		if(getArguments().getBoolean("select_album")){
			Intent result=new Intent();
			result.putExtra("album", a);
			getActivity().setResult(Activity.RESULT_OK, result);
			getActivity().finish();
			return;
		}
		Bundle args=new Bundle();
		args.putParcelable("album", a);
		if(!getArguments().getBoolean("select"))
			Navigate.to("PhotoListFragment", args, getActivity());
		else{
			args.putBoolean("select", true);
			Intent intent=new Intent(getActivity(), FragmentWrapperActivity.class);
			intent.putExtra("class", "PhotoListFragment");
			intent.putExtra("args", args);
			startActivityForResult(intent, SELECT_RESULT);
		}
	}

	private ActionBar.TabListener tabListener=new ActionBar.TabListener(){
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if(pager!=null)
				pager.setCurrentItem((Integer) tab.getTag(), true);
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	};

	/**
	 * Pages are the two views already built in onAttach, found by position (0 feed, 1 albums).
	 * They are only added to and removed from the container, never recreated, and each view is its
	 * own page key, so isViewFromObject compares identity.
	 */
	private class PhotosPagerAdapter extends PagerAdapter{

		public void destroyItem(ViewGroup container, int position, Object object) {
			View v=null;
			switch(position){
				case 0:
					v=newsView;
					break;
				case 1:
					v=view;
					break;
			}
			container.removeView(v);
		}

		public int getCount() {
			return 2;
		}

		public Object instantiateItem(ViewGroup container, int position) {
			View v=null;
			switch(position){
				case 0:
					v=newsView;
					break;
				case 1:
					v=view;
					break;
			}
			container.addView(v);
			return v;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

	}

	/**
	 * A non-negative gid is sent as 0 and a negative one unchanged; e.g. uid -7 sends -7, uid 3
	 * sends 0. On failure, ecode -1 shows err_text and any other code shows error.
	 */
	private void doCreateAlbum(int gid, String title, String descr, int privacy){
		new PhotosCreateAlbum(title, descr, privacy, gid>=0 ? 0 : gid).setCallback(new PhotosCreateAlbum.Callback(){
			@Override
			public void success(PhotoAlbum album) {
				view.addOrReplace(album);
			}
			@Override
			public void fail(int ecode, final String emsg) {
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	/**
	 * The album leaves the list only after the server confirms. Group owners send the positive
	 * group id -uid, and others send 0.
	 */
	private void doDelete(final int aid){
		new PhotosDeleteAlbum(aid, uid<0 ? -uid : 0).setCallback(new PhotosDeleteAlbum.Callback(){
			@Override
			public void success() {
				view.remove(aid);
			}
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	/**
	 * The dialog has already written the new values into this album object, so on success the same
	 * object replaces the list entry.
	 */
	private void doEditAlbum(final PhotoAlbum a){
		new PhotosEditAlbum(a.id, a.title, a.descr, a.privacy, uid<0 ? uid : 0).setCallback(new PhotosEditAlbum.Callback(){
			@Override
			public void success() {
				view.addOrReplace(a);
			}
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	/**
	 * One dialog serves both creating (a is null) and editing (a is given). Editing pre-fills the
	 * title, description and privacy, and switches the dialog title and button text.
	 */
	private void showCreateBox(final PhotoAlbum a){
		final View vv=View.inflate(getActivity(), R.layout.create_photo_album, null);
		// Groups get no privacy row.
		if(uid<0) vv.findViewById(R.id.create_album_privacy_wrap).setVisibility(View.GONE);
		final Spinner sp=(Spinner) vv.findViewById(R.id.create_album_privacy);
		ArrayAdapter<CharSequence> spin=new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.album_privacy_options)){
			// the last privacy option is not offered here
			@Override
			public int getCount() {
				return super.getCount()-1;
			}
		};
		spin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(spin);
		if(a!=null){
			((TextView)vv.findViewById(R.id.create_album_title)).setText(a.title);
			((TextView)vv.findViewById(R.id.create_album_descr)).setText(a.descr);
			// The spinner position is the privacy value itself, and the same mapping is read back
			// when the dialog is confirmed.
			sp.setSelection(a.privacy);
		}
		final AlertDialog dlg=new VKAlertDialog.Builder(getActivity())
				.setTitle(a==null ? R.string.create_album : R.string.edit_album)
				.setView(vv)
				.setPositiveButton(a==null ? R.string.create : R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					String title=((TextView)vv.findViewById(R.id.create_album_title)).getText().toString();
					String descr=((TextView)vv.findViewById(R.id.create_album_descr)).getText().toString();
					int privacy=((Spinner)vv.findViewById(R.id.create_album_privacy)).getSelectedItemPosition();
					if(a==null)
						doCreateAlbum(uid, title, descr, privacy);
					else{
						// Editing updates the caller's album object in place before the request is
						// sent.
						a.title=title;
						a.descr=descr;
						a.privacy=privacy;
						doEditAlbum(a);
					}
				}})
				.setNegativeButton(R.string.cancel, null)
				.create();
		// Once the dialog is on screen, requests the soft keyboard for the title field.
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput((TextView)vv.findViewById(R.id.create_album_title), InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dlg.show();
	}

	@Override
	public void editAlbum(PhotoAlbum album) {
		showCreateBox(album);
	}

	@Override
	public void deleteAlbum(final int aid) {
		// Asks for confirmation before deleting. An alert icon is set only below API 11, and 0 is
		// passed from API 11 on.
		new VKAlertDialog.Builder(getActivity())
			.setTitle(R.string.delete_album)
			.setMessage(R.string.delete_album_confirm)
			.setIcon(Build.VERSION.SDK_INT<11 ? android.R.drawable.ic_dialog_alert : 0)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doDelete(aid);
			}})
			.setNegativeButton(R.string.no, null)
			.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the nested picker's result unchanged to this activity's caller and finishes, so a
		// photo chosen two screens deep returns in one step.
		if(requestCode==SELECT_RESULT && resultCode==Activity.RESULT_OK){
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

}
