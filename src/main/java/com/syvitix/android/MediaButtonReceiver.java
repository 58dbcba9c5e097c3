/*
 * Turns media-button broadcasts into playback commands on the shared audio player service, acting
 * only on key-down events while the static flag is set and a service instance exists.
 */
package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver{

	/**
	 * Process-wide switch; while false, every broadcast is ignored.
	 */
	public static boolean receiveEvents=true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(receiveEvents){
			KeyEvent kev=intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			Log.d("vk", "MEDIA BUTTON code="+kev.getKeyCode()+"; action="+kev.getAction());
			// Key-up events are skipped so one press yields one command.
			if(kev.getAction()==KeyEvent.ACTION_DOWN && AudioPlayerService.sharedInstance!=null){
				switch(kev.getKeyCode()){
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						AudioPlayerService.sharedInstance.nextTrack();
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						AudioPlayerService.sharedInstance.prevTrack();
						break;
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						AudioPlayerService.sharedInstance.togglePlayPause();
						break;
					// Play and pause toggle only when the current state differs, so repeated play
					// presses never pause.
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						if(!AudioPlayerService.sharedInstance.isPlaying())
							AudioPlayerService.sharedInstance.togglePlayPause();
						break;
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						if(AudioPlayerService.sharedInstance.isPlaying())
							AudioPlayerService.sharedInstance.togglePlayPause();
						break;
				}
			}
		}
	}
}
