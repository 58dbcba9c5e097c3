/*
 * Shows the audio player's queue in a dialog list, copied from the service when the view is
 * created, with the play icon on the track that was current at that moment. Tapping a row asks the
 * service to jump to that index and closes the dialog. With no running service the list stays
 * empty, nothing is marked and a tap only dismisses.
 */
package com.syvitix.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.syvitix.android.AudioFile;
import com.syvitix.android.AudioPlayerService;
import com.syvitix.android.R;

import java.util.ArrayList;

/**
 * The play queue in the order the player goes through it; a tap jumps to that track.
 */
public class AudioPlaylistFragment extends SherlockDialogFragment {
	/**
	 * Filled only in onCreateView, so queue changes while the dialog is open do not show.
	 */
	private ArrayList<AudioFile> files=new ArrayList<AudioFile>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		getDialog().setTitle(R.string.audio_playlist);
		final int current;
		if(AudioPlayerService.sharedInstance!=null){
			AudioPlayerService.sharedInstance.getPlaylist(files);
			current=AudioPlayerService.sharedInstance.getPlaylistPosition();
		}else
			current=-1;
		ListView lv=new ListView(getActivity());
		lv.setSelector(R.drawable.highlight);
		lv.setAdapter(new BaseAdapter(){
			public int getCount(){
				return files.size();
			}
			public Object getItem(int pos){
				return files.get(pos);
			}
			public long getItemId(int pos){
				return pos;
			}
			public View getView(int pos, View convertView, ViewGroup parent){
				View row=convertView;
				if(row==null)
					row=View.inflate(getActivity(), R.layout.audio_list_item, null);
				AudioFile f=files.get(pos);
				((TextView)row.findViewById(R.id.audio_artist)).setText(f.artist);
				((TextView)row.findViewById(R.id.audio_title)).setText(f.title);
				row.findViewById(R.id.audio_play_icon).setVisibility(pos==current ? View.VISIBLE : View.GONE);
				// Progress and saved icons of the shared row layout are always hidden here, so a
				// recycled row never shows them.
				row.findViewById(R.id.audio_progress).setVisibility(View.GONE);
				row.findViewById(R.id.audio_saved_icon).setVisibility(View.GONE);
				return row;
			}
		});
		// Scrolls to the current track, or to the top when current is -1.
		lv.setSelection(Math.max(0, current));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				if(AudioPlayerService.sharedInstance!=null)
					AudioPlayerService.sharedInstance.jumpToTrack(position);
				dismiss();
			}
		});
		return lv;
	}
}
