/*
 * Runs the now-playing screen: it hosts an AudioPlayerView, fits its layout around a transparent
 * action bar, and offers a menu that acts on the track currently held by
 * AudioPlayerService.sharedInstance. Every menu action first reads the current file from that
 * service and does nothing when the service or file is null. Add, delete and cache actions end by
 * invalidating the options menu, so onPrepareOptionsMenu recomputes icons and visibility from the
 * file's owner id, oldAid and cache state. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, refreshes the cover pager and menu when album art arrives or audio
 * lists change.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.AudioAttachment;
import com.syvitix.android.AudioFile;
import com.syvitix.android.AudioPlayerService;
import com.syvitix.android.AudioPlayerView;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.Navigate;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.R;
import com.syvitix.android.RepostActivity;
import com.syvitix.android.VKAlertDialog;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.AudioAdd;
import com.syvitix.android.api.AudioDelete;
import com.syvitix.android.cache.AudioCache;

import java.util.ArrayList;

public class AudioPlayerFragment extends SherlockFragment {
	private AudioPlayerView playerView;
	/**
	 * The receiver outlives the view: it stays registered until onDestroy, while playerView is
	 * nulled in onDestroyView, so it checks playerView before each use.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.syvitix.android.ALBUM_ART_AVAILABLE".equals(intent.getAction())){
				int oid=intent.getIntExtra("oid", 0), aid=intent.getIntExtra("aid", 0);
				Log.i("vk", "Cover available "+oid+"_"+aid);
				if(playerView!=null && AudioPlayerService.sharedInstance!=null){
					AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
					// The cover is forced to refresh only when the broadcast ids match the playing
					// track, e.g. oid=5, aid=10 refreshes only if the current file is 5_10; the
					// pager below is updated either way.
					if(f!=null && f.aid==aid && f.oid==oid){
						Log.i("vk", "Update cover");
						playerView.forceUpdateCover();
					}
				}
				if(playerView!=null)
					playerView.updatePager();
			}
			else if(AudioPlayerService.ACTION_UPDATE_AUDIO_LISTS.equals(intent.getAction())){
				Log.d("vk", "invalidate options menu");
				getSherlockActivity().invalidateOptionsMenu();
				if(playerView!=null)
					playerView.updatePager();
			}
		}
		
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		playerView=new AudioPlayerView(getActivity());
		// Layout adjustments need the measured action bar height, so they run after the first layout pass
		playerView.post(new Runnable(){
			@Override
			public void run() {
				if(playerView!=null){
					// Without a cover pager the layout uses the scroll variant: its first child is
					// padded down below the action bar, and the scroll width is set from the
					// player height minus the bar height. For example, with height 1000 px, bar
					// 100 px and Global.scale(16) returning 32 on API 19+, the width becomes 868.
					if(playerView.findViewById(R.id.aplayer_cover_pager) == null) {
						View top = ((ViewGroup)playerView.findViewById(R.id.audio_player_cover_scroll)).getChildAt(0);
						top.setPadding(0, getSherlockActivity().getSupportActionBar().getHeight() + Global.scale(8), 0, 0);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playerView.findViewById(R.id.audio_player_cover_scroll).getLayoutParams();
						lp.width = (playerView.getHeight() - getSherlockActivity().getSupportActionBar().getHeight() - Global.scale(Build.VERSION.SDK_INT<19 ? 0 : 16));
						playerView.findViewById(R.id.audio_player_cover_scroll).setLayoutParams(lp);
						playerView.forceLayout();
					}
					if(playerView.findViewById(R.id.padder) != null) {
						// Below API 19 the padder spacer takes the action bar height so content
						// starts under the bar.
						if(Build.VERSION.SDK_INT < 19) {
							ViewGroup.LayoutParams lp = playerView.findViewById(R.id.padder).getLayoutParams();
							lp.height = getSherlockActivity().getSupportActionBar().getHeight();
							playerView.findViewById(R.id.padder).setLayoutParams(lp);
						}
						
					}
					
					int offset = playerView.findViewById(R.id.padder) != null ? Global.scale(8): 0;
					// On API 19+ the cover view is pulled up by a negative top margin of the bar
					// height plus the padder offset, so it sits behind the transparent action bar.
					if (Build.VERSION.SDK_INT >= 19) {
						int target = playerView.findViewById(R.id.aplayer_cover_pager)!=null ? R.id.aplayer_cover_pager : R.id.audio_player_cover_scroll;
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playerView.findViewById(target).getLayoutParams();
						lp.topMargin = -(getSherlockActivity().getSupportActionBar().getHeight() + offset);
						playerView.findViewById(target).setLayoutParams(lp);
					}
				}
				
			}
		});
		playerView.register();
		return playerView;
	}
	
	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		// Runs at attach time so the activity shows the transparent bar and title before the view
		// is built; translucent navigation is requested only on KitKat and later.
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_black_transparent));
		act.setTitle(R.string.now_playing);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Finishing does not stop this method, so the remaining lines still run on the finishing
		// activity.
		if(AudioPlayerService.sharedInstance==null){
			getActivity().finish();
		}
		// Volume keys adjust the music stream only while this screen is resumed; onPause restores
		// the default.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		playerView.register();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		playerView.unregister();
	}
	
	@Override
	public void onCreate(Bundle sis){
		super.onCreate(sis);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.ALBUM_ART_AVAILABLE");
		filter.addAction(AudioPlayerService.ACTION_UPDATE_AUDIO_LISTS);
		// Registered on the application context with a permission string, so only broadcasts sent
		// under that permission reach the receiver.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.android.permission.ACCESS_DATA", null);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Exceptions from unregistering are swallowed, so a failed unregistration does not
		// interrupt destruction.
		try{
			VKApplication.context.unregisterReceiver(receiver);
		}catch(Exception x){}
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		playerView.unregister();
		// Nulling playerView here is why the receiver, layout runnable and delete callback all
		// test it before use.
		playerView=null;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.audio, menu);
	}

	private void addCurrent(){
		if(AudioPlayerService.sharedInstance==null)
			return;
		final AudioFile file=AudioPlayerService.sharedInstance.getCurrentFile();
		if(file==null)
			return;
		// For a track the user already owns, the add item works as a toggle and deletes without
		// confirmation, passing false so the cover pager is not invalidated.
		if(file.oid==Global.uid){
			deleteFile(file, false);
			return;
		}
		new AudioAdd(file.oid, file.aid, 0).setCallback(new AudioAdd.Callback() {
			
			@Override
			public void success(int newAid) {
				Toast.makeText(VKApplication.context, R.string.audio_added, Toast.LENGTH_SHORT).show();
				Intent intent=new Intent("com.syvitix.android.AUDIO_FILE_ADDED");
				// The service's current ids and the local file are rewritten to the user's new
				// copy before broadcasting, so listeners receive the new owner and aid.
				AudioPlayerService.sharedInstance.setCurrentFileIDs(Global.uid, newAid);
				file.oid=Global.uid;
				file.aid=newAid;
				intent.putExtra("file", (Parcelable)file);
				VKApplication.context.sendBroadcast(intent, "com.syvitix.android.permission.ACCESS_DATA");
				// The callback may arrive after the fragment is detached, so the activity is
				// checked before refreshing the menu.
				if(getSherlockActivity()!=null)
					getSherlockActivity().invalidateOptionsMenu();
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(VKApplication.context, R.string.audio_add_error, Toast.LENGTH_SHORT).show();
			}
		}).exec(getActivity());
	}
	
	private void confirmAndDelete(){
		if(AudioPlayerService.sharedInstance==null)
			return;
		final AudioFile file=AudioPlayerService.sharedInstance.getCurrentFile();
		if(file==null)
			return;
		new VKAlertDialog.Builder(getActivity()).setTitle(R.string.confirm).setMessage(R.string.delete_audio_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteFile(file, true);
			}
		}).setNegativeButton(R.string.no, null).show();
	}
	
	/**
	 * updateCover is true only on the confirmed delete path, which invalidates the pager after
	 * success.
	 */
	private void deleteFile(final AudioFile file, final boolean updateCover){
		new AudioDelete(file.oid, file.aid).setCallback(new AudioDelete.Callback() {
			@Override
			public void success() {
				Toast.makeText(VKApplication.context, R.string.audio_deleted, Toast.LENGTH_SHORT).show();
				Intent in=new Intent("com.syvitix.android.AUDIO_FILE_DELETED");
				in.putExtra("aid", file.aid);
				VKApplication.context.sendBroadcast(in, "com.syvitix.android.permission.ACCESS_DATA");
				// A nonzero oldAid leads to resetting the current file's ids; otherwise the file
				// is removed from the service's current list.
				if(file.oldAid!=0)
					AudioPlayerService.sharedInstance.resetCurrentFileIDs();
				else
					AudioPlayerService.sharedInstance.removeCurrentFile();
				if(getSherlockActivity()!=null)
					getSherlockActivity().invalidateOptionsMenu();
				if(updateCover && playerView!=null)
					playerView.invalidatePager();
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(VKApplication.context, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.audio_add:
			addCurrent();
			break;
		case R.id.audio_search_artist:
			searchArtist();
			break;
		case R.id.audio_delete:
			confirmAndDelete();
			break;
		case R.id.send_to_friend:
			// The current track is wrapped in a NewsEntry with a single audio attachment and type
			// -1, then handed to RepostActivity with the msg flag set.
			AudioFile current=AudioPlayerService.sharedInstance==null ? null : AudioPlayerService.sharedInstance.getCurrentFile();
			if(current==null)
				break;
			NewsEntry post=new NewsEntry();
			post.attachments=new ArrayList<>();
			post.attachments.add(new AudioAttachment(current));
			post.type=-1;
			Intent intent=new Intent(getActivity(), RepostActivity.class);
			intent.putExtra("post", (Parcelable) post);
			intent.putExtra("msg", true);
			startActivity(intent);
			break;
		case R.id.audio_lyrics:
			playerView.showLyrics();
			break;
		case R.id.audio_list:
			AudioPlaylistFragment fragment = new AudioPlaylistFragment();

			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();

			// Adding to the back stack lets Back dismiss the playlist dialog.
			ft.addToBackStack(null);
			fragment.show(ft, "dialog");
			break;
		case R.id.audio_cache:
			toggleCachedState();
			break;
		}
		// Every selection is reported as handled, including ids not matched above.
		return true;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(AudioPlayerService.sharedInstance!=null){
			AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
			if(f!=null){
				boolean isCached = AudioCache.isCached(f.oid, f.aid);
				Log.i("vk", "IS CACHED = "+isCached);
				menu.findItem(R.id.audio_cache).setIcon(isCached?R.drawable.ic_aplayer_cache_active:R.drawable.ic_aplayer_cache_normal);
				menu.findItem(R.id.audio_cache).setChecked(isCached);
				// The cache item stays enabled when the enableAudioCache preference is on (default
				// true) or when the track is already cached, so a cached track can still be
				// removed with caching turned off.
				menu.findItem(R.id.audio_cache).setEnabled(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("enableAudioCache", true) || isCached);
				// For the user's own track, add shows only when oldAid is nonzero, using the added
				// icon, and delete is hidden for tracks that came from an attachment; for other
				// owners add shows the plus icon and delete is hidden.
				if(f.oid==Global.uid){
					menu.findItem(R.id.audio_add).setVisible(f.oldAid!=0);
					if(f.oldAid!=0)
						menu.findItem(R.id.audio_add).setIcon(R.drawable.ic_aplayer_added);
					menu.findItem(R.id.audio_delete).setVisible(!f.fromAttachment);
				}else{
					menu.findItem(R.id.audio_add).setVisible(true);
					menu.findItem(R.id.audio_add).setIcon(R.drawable.ic_ab_add);
					menu.findItem(R.id.audio_delete).setVisible(false);
				}

				// Lyrics are enabled only when the view exists and reports lyrics.
				menu.findItem(R.id.audio_lyrics).setEnabled(playerView!=null && playerView.haveLyrics());
				Log.i("vk", "lyrics enabled="+menu.findItem(R.id.audio_lyrics).isEnabled());
			}
		}
	}

	private void searchArtist(){
		if(AudioPlayerService.sharedInstance==null)
			return;
		final AudioFile file=AudioPlayerService.sharedInstance.getCurrentFile();
		if(file==null)
			return;
		Bundle args = new Bundle();
		// The artist name is passed as the search argument to the audio list screen.
		args.putCharSequence("search", file.artist);
		Navigate.to("AudioListFragment", args, getActivity());
	}

	private void toggleCachedState(){
		if (AudioPlayerService.sharedInstance==null)
			return;
		AudioFile file = AudioPlayerService.sharedInstance.getCurrentFile();
		if (file == null) {
			return;
		}
		// Cached tracks are removed from the cache; otherwise caching starts only when the service
		// reports enough space, and a lack of space returns early without refreshing the menu.
		if(AudioCache.isCached(file.oid, file.aid)){
			AudioCache.deleteCurrent();
		}else{
			if(!AudioPlayerService.sharedInstance.isEnoughSpaceToCache()){
				Toast.makeText(getActivity(), R.string.no_space_to_cache, Toast.LENGTH_SHORT).show();
				return;
			}
			AudioCache.saveCurrent(true);
		}
		getSherlockActivity().invalidateOptionsMenu();
	}
}
