/*
 * Builds the large player home-screen widget from the state of the shared AudioPlayerService
 * instance and pushes it to every placed copy of this provider. Each control gets a service
 * PendingIntent with an "action" extra. When there is no player or no current file, an inactive
 * view shows, and tapping it opens FragmentWrapperActivity on AudioListFragment. Otherwise the
 * widget shows the title, the artist, the cover art and the play, shuffle and repeat states.
 * onUpdate only delegates to update, and other code can call update directly to refresh the
 * widget.
 */
package com.syvitix.android;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.syvitix.android.cache.AlbumArtRetriever;

public class PlayerBigWidget extends AppWidgetProvider {

	@SuppressLint("NewApi")
	public static void update(Context context, AppWidgetManager appWidgetManager) {
		RemoteViews views=new RemoteViews(context.getPackageName(), R.layout.widget_player_big);

		// All these PendingIntents share request code 0 and flags 0. PendingIntent matching looks
		// at the intent action and ignores extras, so each one needs its own action string.
		// Without it they would fold into one PendingIntent that keeps the first "action" extra.
		Intent intent=new Intent(context, AudioPlayerService.class);
		intent.setAction("PlayPause");
		intent.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
		PendingIntent pendingIntentPlayPause=PendingIntent.getService(context, 0, intent, 0);
		intent=new Intent(context, AudioPlayerService.class);
		intent.setAction("Next");
		intent.putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK);
		PendingIntent pendingIntentNext=PendingIntent.getService(context, 0, intent, 0);
		intent=new Intent(context, AudioPlayerService.class);
		intent.setAction("Prev");
		intent.putExtra("action", AudioPlayerService.ACTION_PREV_TRACK);
		PendingIntent pendingIntentPrev=PendingIntent.getService(context, 0, intent, 0);
		
		intent=new Intent(context, AudioPlayerService.class);
		intent.setAction("Shuffle");
		intent.putExtra("action", AudioPlayerService.ACTION_TOGGLE_SHUFFLE);
		PendingIntent pendingIntentShuffle=PendingIntent.getService(context, 0, intent, 0);
		intent=new Intent(context, AudioPlayerService.class);
		intent.setAction("Repeat");
		intent.putExtra("action", AudioPlayerService.ACTION_TOGGLE_REPEAT);
		PendingIntent pendingIntentRepeat=PendingIntent.getService(context, 0, intent, 0);
		
		intent=new Intent(context, AudioPlayerService.class);
		intent.setAction("Show");
		intent.putExtra("action", AudioPlayerService.ACTION_SHOW_PLAYER);
		intent.putExtra("from_notify", true);
		PendingIntent pendingIntentShow=PendingIntent.getService(context, 0, intent, 0);
		
		// The action here only makes this activity intent distinct. The empty args bundle gives
		// the wrapped fragment no arguments.
		intent=new Intent(context, FragmentWrapperActivity.class);
		intent.setAction("fdsafsafdsafs");
		intent.putExtra("class", "AudioListFragment");
		intent.putExtra("args", new Bundle());
		PendingIntent pendingIntentShow2=PendingIntent.getActivity(context, 0, intent, 0);

		// In the inactive state only the clickbox gets a click target. The control buttons keep
		// any handlers set by an earlier update.
		if(AudioPlayerService.sharedInstance==null || AudioPlayerService.sharedInstance.getCurrentFile()==null){
			views.setOnClickPendingIntent(R.id.w_player_clickbox, pendingIntentShow2);
			views.setTextViewText(R.id.w_player_title, "");
			views.setTextViewText(R.id.w_player_artist, "");
			// A background of 0 is transparent, so the button highlights disappear while inactive.
			// The active branch restores them.
			views.setInt(R.id.w_player_play_pause, "setBackgroundColor", 0);
			views.setInt(R.id.w_player_next, "setBackgroundColor", 0);
			views.setInt(R.id.w_player_prev, "setBackgroundColor", 0);
			views.setInt(R.id.w_player_shuffle, "setBackgroundColor", 0);
			views.setInt(R.id.w_player_repeat, "setBackgroundColor", 0);
			views.setViewVisibility(R.id.w_player_cover, View.GONE);
			views.setViewVisibility(R.id.w_player_placeholder, View.VISIBLE);
			views.setViewVisibility(R.id.w_player_inactive_view, View.VISIBLE);
		}else {
			AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
			// The file is read again from the service, so it is checked for null a second time. If
			// it is null, the text, the cover and the click targets are left as they were.
			if(f!=null){
				views.setOnClickPendingIntent(R.id.w_player_play_pause, pendingIntentPlayPause);
				views.setOnClickPendingIntent(R.id.w_player_next, pendingIntentNext);
				views.setOnClickPendingIntent(R.id.w_player_prev, pendingIntentPrev);
				views.setOnClickPendingIntent(R.id.w_player_shuffle, pendingIntentShuffle);
				views.setOnClickPendingIntent(R.id.w_player_repeat, pendingIntentRepeat);
				views.setOnClickPendingIntent(R.id.w_player_clickbox, pendingIntentShow);
				views.setTextViewText(R.id.w_player_artist, f.artist);
				views.setTextViewText(R.id.w_player_title, f.title);
				Bitmap cover=AlbumArtRetriever.getCoverImage(f.aid, f.oid, 0);
				// When there is no cover bitmap, the placeholder image replaces the cover view.
				if(cover!=null){
					views.setImageViewBitmap(R.id.w_player_cover, cover);
					views.setViewVisibility(R.id.w_player_cover, View.VISIBLE);
					views.setViewVisibility(R.id.w_player_placeholder, View.GONE);
				}else{
					views.setViewVisibility(R.id.w_player_cover, View.GONE);
					views.setViewVisibility(R.id.w_player_placeholder, View.VISIBLE);
				}
			}
			views.setBoolean(R.id.w_player_artist, "setSingleLine", true);

			// Each button icon follows the live service state at the moment update runs. The
			// widget changes again only when update is called once more.
			views.setImageViewResource(R.id.w_player_play_pause, AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_awidget_pause : R.drawable.ic_awidget_play);
			views.setImageViewResource(R.id.w_player_shuffle, AudioPlayerService.sharedInstance.isRandom() ? R.drawable.ic_aplayer_shuffle_active : R.drawable.ic_aplayer_shuffle_normal);
			views.setImageViewResource(R.id.w_player_repeat, AudioPlayerService.sharedInstance.isLoop() ? R.drawable.ic_aplayer_repeat_active : R.drawable.ic_aplayer_repeat_normal);
			views.setViewVisibility(R.id.w_player_inactive_view, View.GONE);
			views.setInt(R.id.w_player_play_pause,"setBackgroundResource", R.drawable.highlight);
			views.setInt(R.id.w_player_next, "setBackgroundResource", R.drawable.highlight);
			views.setInt(R.id.w_player_prev, "setBackgroundResource", R.drawable.highlight);
			views.setInt(R.id.w_player_shuffle, "setBackgroundResource", R.drawable.highlight);
			views.setInt(R.id.w_player_repeat, "setBackgroundResource", R.drawable.highlight);
		}

		// Updating by ComponentName rewrites every instance of this widget at once, not only the
		// ids given to onUpdate.
		appWidgetManager.updateAppWidget(new ComponentName(context, PlayerBigWidget.class), views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The appWidgetIds are ignored, because update already covers all instances.
		update(context, appWidgetManager);
	}

}
