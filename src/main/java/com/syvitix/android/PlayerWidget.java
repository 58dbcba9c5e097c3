/*
 * Builds the home-screen player widget's RemoteViews and pushes them to every instance of this
 * provider. Prev, next and play/pause buttons are wired to PendingIntents that start
 * AudioPlayerService with an "action" extra. The widget then shows one of two states: an idle
 * state when there is no service instance or no current file, or a playing state with artist,
 * title, cover art and a tinted background. onUpdate ignores the ids it receives and delegates to
 * the static update, which other code can also call to refresh the widget.
 */
package com.syvitix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.syvitix.android.cache.AlbumArtRetriever;

public class PlayerWidget extends AppWidgetProvider{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		update(context, appWidgetManager);
	}
	
	public static void update(Context c, AppWidgetManager am){
		RemoteViews views=new RemoteViews(c.getPackageName(), R.layout.widget_player);
		
		// Обработчики нажатий
		Intent i=new Intent(c, AudioPlayerService.class);
		// Each intent gets its own action because PendingIntent.getService with request code 0 and
		// flags 0 returns an existing matching PendingIntent, and matching ignores extras; with
		// equal actions, all buttons would carry the first intent's "action" extra.
		i.setAction("PlayPause");
		i.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
		PendingIntent pi=PendingIntent.getService(c, 0, i, 0);
		views.setOnClickPendingIntent(R.id.w_player_play_pause, pi);
		
		i=new Intent(c, AudioPlayerService.class);
		i.setAction("Next");
		i.putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK);
		pi=PendingIntent.getService(c, 0, i, 0);
		views.setOnClickPendingIntent(R.id.w_player_next, pi);
		
		i=new Intent(c, AudioPlayerService.class);
		i.setAction("Prev");
		i.putExtra("action", AudioPlayerService.ACTION_PREV_TRACK);
		pi=PendingIntent.getService(c, 0, i, 0);
		views.setOnClickPendingIntent(R.id.w_player_prev, pi);
		
		i=new Intent(c, AudioPlayerService.class);
		
		i.setAction("Show");
		i.putExtra("action", AudioPlayerService.ACTION_SHOW_PLAYER);
		i.putExtra("from_notify", true);
		pi=PendingIntent.getService(c, 0, i, 0);
		
		Intent p=new Intent(c, FragmentWrapperActivity.class);
		p.setAction("fdsafsafdsafs");
		p.putExtra("class", "AudioListFragment");
		p.putExtra("args", new Bundle());
		// This activity intent hosts the fragment named by the "class" extra with empty args. It
		// is attached only in the idle branch, so tapping an inactive widget opens the audio list.
		PendingIntent listpi = PendingIntent.getActivity(c, 0, p, 0);		
		
		// Both conditions lead to the idle layout: the buttons are hidden, a placeholder cover is
		// shown and the background is transparent.
		if(AudioPlayerService.sharedInstance==null || AudioPlayerService.sharedInstance.getCurrentFile()==null){
			views.setTextViewText(R.id.w_player_title, "");
			views.setTextViewText(R.id.w_player_artist, c.getResources().getString(R.string.audio_widget_inactive));
			// The inactive message may need several lines, so single-line mode is turned off here
			// and turned back on in the playing branch.
			views.setBoolean(R.id.w_player_artist, "setSingleLine", false);
			views.setOnClickPendingIntent(R.id.w_player_wrap, listpi);
			views.setViewVisibility(R.id.w_player_btns_wrap, View.GONE);
			views.setImageViewResource(R.id.w_player_cover, R.drawable.awidget_small_placeholder);
			views.setImageViewResource(R.id.w_player_bg, R.drawable.transparent);
		}
		else{
			AudioFile file=AudioPlayerService.sharedInstance.getCurrentFile();
			
			if(file!=null){
				views.setOnClickPendingIntent(R.id.w_player_title_wrap, pi);
				views.setTextViewText(R.id.w_player_artist, file.artist+" - ");
				views.setTextViewText(R.id.w_player_title, file.title);
				
				Bitmap _b=AlbumArtRetriever.getCoverImage(file.aid, file.oid, 0);
				
				if(_b!=null){
					// The size-0 cover is stretched into a fixed 200x200 bitmap with filtering, so
					// a 100x100 cover is doubled and a non-square one is distorted to a square.
					Bitmap b=Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
					Canvas cv=new Canvas(b);
					Paint p2 = new Paint();
					p2.setFilterBitmap(true);
					cv.drawBitmap(_b, null, new Rect(0, 0, cv.getWidth(), cv.getHeight()), p2);
					views.setImageViewBitmap(R.id.w_player_cover, b);
					
					try{
						// If the size-2 image cannot be read or copied, the exception is swallowed
						// and w_player_bg is set to transparent. The copy is mutable so
						// setPixels is allowed.
						Bitmap bg=AlbumArtRetriever.getCoverImage(file.aid, file.oid, 2).copy(Bitmap.Config.ARGB_8888, true);
						int[] px=new int[bg.getWidth()*bg.getHeight()];
						bg.getPixels(px, 0, bg.getWidth(), 0, 0, bg.getWidth(), bg.getHeight());
						for(int i2=0;i2<px.length;i2++){
							// This keeps each pixel's RGB and replaces its alpha with 0xB3 (179 of
							// 255, about 70% opaque), so 0xFF336699 becomes 0xB3336699.
							px[i2]=(px[i2] & 0xFFFFFF) | 0xB3000000;
						}
						bg.setPixels(px, 0, bg.getWidth(), 0, 0, bg.getWidth(), bg.getHeight());
						views.setImageViewBitmap(R.id.w_player_bg, bg);
					} catch (Exception x){
						views.setImageViewResource(R.id.w_player_bg, R.drawable.transparent);
					}
					
				}else {
					views.setImageViewResource(R.id.w_player_cover, R.drawable.awidget_small_placeholder);
					views.setImageViewResource(R.id.w_player_bg, R.drawable.transparent);
				}
				
			}
			views.setBoolean(R.id.w_player_artist, "setSingleLine", true);
			// The pause icon is shown while audio is playing, and the play icon otherwise.
			views.setImageViewResource(R.id.w_player_play_pause, AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
			views.setViewVisibility(R.id.w_player_btns_wrap, View.VISIBLE);
		}
		
		// Because the update is keyed by ComponentName, the same views are applied to every placed
		// instance of this widget.
		ComponentName cn=new ComponentName(c, PlayerWidget.class);
		am.updateAppWidget(cn, views);
	}
}
