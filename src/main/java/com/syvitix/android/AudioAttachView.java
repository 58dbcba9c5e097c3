/*
 * A pooled audio row that mirrors the shared player's state. On attach it fills in the track texts
 * and registers with AudioPlayerService, and also as a view of the current track when it plays
 * this file; on detach it unregisters both. Taps send intents to the service, and state reports
 * from the service come back through onPlayStateChanged.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An audio attachment: a play button, the artist and title and the duration of
 * playlist[playlistPos]. A tap plays the whole playlist from this track, or toggles it when it is
 * already the current one; the button follows the player's state.
 */
public class AudioAttachView extends LinearLayout implements AudioPlayerService.AttachViewCallback {
	public AudioFile[] playlist;
	public int playlistPos;
	private ImageView button;
	private TextView artist, title, duration;

	public AudioAttachView(Context context){
		super(context);
		init();
	}

	public AudioAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	private void init(){
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(0, Global.scale(4), 0, Global.scale(4));
		button=new ImageView(getContext());
		button.setImageResource(R.drawable.ic_audio_panel_play);
		addView(button, new LayoutParams(Global.scale(36), Global.scale(36)));
		LinearLayout texts=new LinearLayout(getContext());
		texts.setOrientation(VERTICAL);
		texts.setPadding(Global.scale(8), 0, Global.scale(8), 0);
		artist=new TextView(getContext());
		artist.setSingleLine();
		artist.setTextColor(0xff2b587a);
		title=new TextView(getContext());
		title.setSingleLine();
		title.setTextColor(0xff000000);
		texts.addView(artist);
		texts.addView(title);
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		duration=new TextView(getContext());
		duration.setTextColor(0xff999999);
		addView(duration);
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				AudioFile file=getFile();
				if(file==null)
					return;
				Intent intent=new Intent(getContext(), AudioPlayerService.class);
				// AudioFile equality compares only owner and audio ids, so a copy of the same
				// track from another list still counts as the current one.
				if(AudioPlayerService.sharedInstance!=null && file.equals(AudioPlayerService.sharedInstance.getCurrentFile())){
					intent.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
				}else{
					intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
					intent.putExtra("list", playlist);
					intent.putExtra("position", playlistPos);
				}
				getContext().startService(intent);
			}
		});
	}

	private AudioFile getFile(){
		// Returns null when no playlist is set or the position is out of range, and the tap and
		// attach code then do nothing for the file.
		return playlist!=null && playlistPos>=0 && playlistPos<playlist.length ? playlist[playlistPos] : null;
	}

	public void setPlaying(boolean playing){
		button.setImageResource(playing ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		AudioFile file=getFile();
		if(file!=null){
			artist.setText(file.artist);
			title.setText(file.title);
			// Minutes and zero-padded seconds: 185 seconds shows as "3:05".
			duration.setText(String.format("%d:%02d", file.duration/60, file.duration%60));
		}
		AudioPlayerService.addAttachViewCallback(this);
		// Only the current track's view is added to the service; any other view is reset to the
		// play icon, since a pooled view may still show pause.
		if(file!=null && AudioPlayerService.sharedInstance!=null && file.equals(AudioPlayerService.sharedInstance.getCurrentFile()))
			AudioPlayerService.sharedInstance.addAttachView(this);
		else
			setPlaying(false);
	}

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		AudioPlayerService.removeAttachViewCallback(this);
		if(AudioPlayerService.sharedInstance!=null)
			AudioPlayerService.sharedInstance.removeAttachView(this);
	}

	@Override
	public void onPlayStateChanged(final int oid, final int aid, final int state){
		// post moves the icon change onto the view's UI thread, whichever thread the service
		// reports from.
		post(new Runnable(){
			public void run(){
				AudioFile file=getFile();
				// Pause shows while this track is initing or playing; any other track's report
				// resets the icon to play.
				setPlaying(file!=null && file.oid==oid && file.aid==aid && (state==AudioPlayerService.STATE_PLAYING || state==AudioPlayerService.STATE_INITING));
			}
		});
	}
}
