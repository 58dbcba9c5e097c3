/*
 * Hosts the inflated player layout and binds its controls to the shared AudioPlayerService
 * instance, which pushes state back through register(), displayInfo(), setProgress(), setPlaying()
 * and the other public setters. displayInfo() stores the current AudioFile and then drives cover
 * art, background and lyrics loading; each async callback compares the file's aid/oid with the ids
 * it was started for and drops stale results. When the layout contains a cover ViewPager,
 * CoverPagerAdapter adds one wrap-around page at each end, and page index minus one gives the
 * playlist position. Dragging the pager fades the service volume, and settling on another real
 * page jumps to that track.
 */
package com.syvitix.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syvitix.android.api.AudioGetLyrics;
import com.syvitix.android.api.Group;
import com.syvitix.android.cache.AlbumArtRetriever;
import com.syvitix.android.cache.AudioCache;
import com.syvitix.android.data.Groups;
import com.syvitix.android.ui.AlbumScrollView;
import com.syvitix.android.ui.DepthPageTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AudioPlayerView extends LinearLayout {
	/**
	 * Cleared while the user drags the seek bar so that service progress updates do not move the
	 * thumb under the finger.
	 */
	boolean canUpdateProgress=true;
	ImageView addBtn;
	/**
	 * Track currently shown; null until displayInfo() runs, and addCurrentFile() rewrites its ids
	 * after a successful add.
	 */
	AudioFile file;
	public boolean isRegistered=false;
	/**
	 * Shared by all instances and loaded once in init(); setPlaying() draws a new copy of each so
	 * views never share one Drawable.
	 */
	private static Drawable playIcon, pauseIcon;
	/**
	 * Root of the inflated audio_player layout; every control lookup for the pager and cover goes
	 * through it.
	 */
	private View aview;
	private Drawable oldBg;
	/**
	 * Ids of the track whose cover was last requested; updateCover() skips the load while these
	 * match file, and forceUpdateCover() zeroes them.
	 */
	private int coverOid, coverAid;
	/**
	 * Last state reported by the pager; next/prev clicks and displayInfo() page syncing act only
	 * while it is idle.
	 */
	private int viewPagerScrollState;
	/**
	 * Set when a pager drag starts; it enables the volume fade in onPageScrolled and makes init()
	 * restore full volume.
	 */
	boolean wasTouching;
	/**
	 * Cover page views keyed by playlist position (page index minus one), so the wrap-around pages
	 * sit under keys -1 and playlist length.
	 */
	private HashMap<Integer, View> coverViews=new HashMap<Integer, View>();

	public AudioPlayerView(Context context) {
		super(context);
		init();
	}
	
	public AudioPlayerView(Context context, AttributeSet a){
		super(context, a);
		init();
	}
	
	/**
	 * Loads the variant-2 image for the background, crossfading from the old background, then,
	 * unless the pager handles covers and force is false, fades the cover out and reloads it
	 * through updateCoverImage().
	 */
	private void doUpdateCover(final boolean force){
		if(getCurrentCoverScroller()==null) return;
		AlbumArtRetriever.getCoverImage(file.aid, file.oid, 2, new AlbumArtRetriever.ImageLoadCallback() {
			@Override
			public void onImageLoaded(final Bitmap bmp, final int oid, final int aid) {
				// Stale result from an earlier track: ignored.
				if(AudioPlayerView.this.file.aid!=aid || AudioPlayerView.this.file.oid!=oid)
					return;
				post(new Runnable(){
					@Override
					public void run(){
						final Drawable bg=aview.getBackground();
						CoverBgDrawable cbg=new CoverBgDrawable(bmp);
						aview.setBackgroundDrawable(cbg);
						// fitsSystemWindows is set again after every background swap, as init()
						// does on API 19+.
						cbg.fadeIn(bg);
						if(Build.VERSION.SDK_INT>=19)
							aview.setFitsSystemWindows(true);
		
						if(!force && usePager())
							return;
		
						final ImageView iv=(ImageView) getCurrentCoverScroller().findViewById(R.id.audio_player_cover);
						// A plain color cover is replaced by the placeholder first so the fade-out
						// has a visible image to animate.
						if(iv.getDrawable() instanceof ColorDrawable)
							iv.setImageResource(R.drawable.aplayer_cover_placeholder);
						if(Build.VERSION.SDK_INT>=15){
							iv.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter(){
								@Override
								public void onAnimationEnd(Animator animation) {
									updateCoverImage();
								}
							}).start();
						}else{
							AudioPlayerView.this.updateCoverImage();
						}
					}
				});
			}
			
			@Override
			public void notAvailable(final int oid, final int aid) {
				if(AudioPlayerView.this.file.aid!=aid || AudioPlayerView.this.file.oid!=oid)
					return;
		
				// Without a pager, the cover view is still refreshed so it shows the placeholder.
				if(!usePager())
					updateCoverImage();
				final Drawable bg=aview.getBackground();
				// A TransitionDrawable is a LayerDrawable, so once the background has faded to the
				// default it is not faded again.
				if(!(bg instanceof LayerDrawable)){
					post(new Runnable(){
						@Override
						public void run(){
							TransitionDrawable bg2=new NoPaddingTransitionDrawable(new Drawable[]{bg, getResources().getDrawable(R.drawable.bg_audio_player)});
							bg2.setCrossFadeEnabled(true);
							aview.setBackgroundDrawable(bg2);
							bg2.startTransition(1000);
							if(Build.VERSION.SDK_INT>=19)
								aview.setFitsSystemWindows(true);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Returns the cover page for the service's playlist position when a pager exists and the
	 * service is running, otherwise the single scroll view; may be null before the pager has built
	 * that page.
	 */
	private View getCurrentCoverScroller(){
		return (aview.findViewById(R.id.aplayer_cover_pager)!=null && AudioPlayerService.sharedInstance!=null)
			? coverViews.get(AudioPlayerService.sharedInstance.getPlaylistPosition())
			: aview.findViewById(R.id.audio_player_cover_scroll);
	}
	
	/**
	 * Builds a multi-choice list whose entry 0 is the user's own page (Global.uid) and whose other
	 * entries are admined groups, stored as negative ids. Boxes start checked for ids already in
	 * the service's broadcast targets. The caller checks that the service exists.
	 */
	private void showBroadcastDialog(){
		final ArrayList<Group> groups=new ArrayList<Group>();
		Groups.getAdminedGroups(groups);
		final ArrayList<String> names=new ArrayList<String>();
		final ArrayList<Integer> ids=new ArrayList<Integer>();
		final ArrayList<Integer> broadcastTargets=AudioPlayerService.sharedInstance.getBroadcastTargets();
		names.add(getResources().getString(R.string.my_page));
		for(Group g:groups)
			names.add(g.name);
		final boolean[] checked=new boolean[names.size()];
		checked[0]=broadcastTargets.contains(Global.uid);
		ids.add(Global.uid);
		int i=1;
		for(Group g:groups){
			checked[i]=broadcastTargets.contains(-g.id);
			ids.add(-g.id);
			i++;
		}
		new VKAlertDialog.Builder(getContext())
			.setTitle(R.string.audio_broadcast)
			.setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Edits stay in this local array, so Cancel discards them.
					checked[which]=isChecked;
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final ArrayList<Integer> targets=new ArrayList<Integer>();
					for(int i=0;i<checked.length;i++){
						if(checked[i])
							targets.add(ids.get(i));
					}
					if(AudioPlayerService.sharedInstance!=null)
						AudioPlayerService.sharedInstance.setBroadcast(targets);
					// The broadcast button shows selected only when at least one target is
					// checked.
					findViewById(R.id.aplayer_broadcast).setSelected(targets.size()>0);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * Loads the variant-0 cover into the current cover view, or the placeholder, and fades it back
	 * to full opacity; the id check runs on the UI thread after posting.
	 */
	private void updateCoverImage(){
		AlbumArtRetriever.getCoverImage(file.aid, file.oid, 0, new AlbumArtRetriever.ImageLoadCallback() {
			@Override
			public void onImageLoaded(final Bitmap bmp, final int oid, final int aid) {
				post(new Runnable(){
					@Override
					public void run(){
						if(AudioPlayerView.this.file.aid!=aid || AudioPlayerView.this.file.oid!=oid)
							return;
						final ImageView iv=(ImageView) getCurrentCoverScroller().findViewById(R.id.audio_player_cover);
						iv.setImageBitmap(bmp);
						if(Build.VERSION.SDK_INT>=14)
							iv.animate().alpha(1f).setDuration(300).start();
					}
				});
			}

			@Override
			public void notAvailable(final int oid, final int aid) {
				post(new Runnable(){
					@Override
					public void run(){
						if(AudioPlayerView.this.file.aid!=aid || AudioPlayerView.this.file.oid!=oid)
							return;
						ImageView iv=(ImageView) getCurrentCoverScroller().findViewById(R.id.audio_player_cover);
						iv.setImageResource(R.drawable.aplayer_cover_placeholder);
						if(Build.VERSION.SDK_INT>=14)
							iv.animate().alpha(1f).setDuration(300).start();
					}
				});
			}
		});
	}
	
	private boolean usePager(){
		return AudioPlayerView.this.aview.findViewById(R.id.aplayer_cover_pager)!=null;
	}
	
	/**
	 * Adds the current track to the user's audio; on success the file is re-pointed at the new
	 * copy (owner Global.uid, aid from the response) and the service is told the new ids.
	 */
	public void addCurrentFile(){
		if(file==null)
			return;
		new APIRequest("audio.add")
			.param("audio_id", file.aid)
			.param("owner_id", file.oid)
			.handler(new APIRequest.APIHandler(){
			@Override
				public void success(JSONObject r) {
					Toast.makeText(getContext(), R.string.audio_added, Toast.LENGTH_SHORT).show();
					try{
						file.oid=Global.uid;
						file.aid=r.getInt("response");
						AudioPlayerService.sharedInstance.setCurrentFileIDs(file.oid, file.aid);
						addBtn.setVisibility(View.GONE);
					}catch(Exception x){
						// A malformed response is only logged; the toast has already been shown.
						Log.w("vk", x);
					}
				}
				@Override
				public void fail(int ecode, String emsg) {
					Toast.makeText(getContext(), R.string.audio_add_error, Toast.LENGTH_SHORT).show();
				}
		}).exec(this);
	}

	/**
	 * Shows title, artist and duration (185 s formats as "3:05"), syncs the pager to the service
	 * position, then refreshes cover and lyrics.
	 */
	public void displayInfo(AudioFile file) {
		this.file=file;
		((TextView)findViewById(R.id.aplayer_artist)).setText(file.artist);
		((TextView)findViewById(R.id.aplayer_title)).setText(file.title);
		((TextView)findViewById(R.id.aplayer_duration)).setText(String.format("%d:%02d", file.duration/60, file.duration%60));
		// Selecting the text views starts their marquee when the layout sets marquee ellipsizing.
		findViewById(R.id.aplayer_artist).setSelected(true);
		findViewById(R.id.aplayer_title).setSelected(true);

		final ViewPager pager=(ViewPager) aview.findViewById(R.id.aplayer_cover_pager);
		if(pager!=null){
			// Swiping is allowed only when there is more than one track.
			pager.setEnabled(AudioPlayerService.sharedInstance.getPlaylistLength()>1);
			int _curPage=pager.getCurrentItem();
			int _playlistPos;
			// Same page-to-position mapping as the adapter: with 3 tracks, page 0 gives 2, pages
			// 1..3 give 0..2 and page 4 gives 0.
			if(_curPage<=0)
				_playlistPos=AudioPlayerService.sharedInstance.getPlaylistLength()-1;
			else if(_curPage>AudioPlayerService.sharedInstance.getPlaylistLength())
				_playlistPos=0;
			else
				_playlistPos=_curPage-1;
			if(viewPagerScrollState==ViewPager.SCROLL_STATE_IDLE && _playlistPos!=AudioPlayerService.sharedInstance.getPlaylistPosition()){
				// After 300 ms, a target page at most one page away is scrolled to with animation,
				// e.g. page 2 to 3. Farther jumps reset the adapter and jump without animation,
				// then force the cover 100 ms later, once the new page views exist.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if(Math.abs((AudioPlayerService.sharedInstance.getPlaylistPosition()+1)-pager.getCurrentItem())<=1)
							pager.setCurrentItem(AudioPlayerService.sharedInstance.getPlaylistPosition()+1, true);
						else{
							pager.setAdapter(pager.getAdapter());
							pager.setCurrentItem(AudioPlayerService.sharedInstance.getPlaylistPosition()+1, false);
							pager.postDelayed(new Runnable() {
								@Override
								public void run() {
									forceUpdateCover();
								}
							}, 100);
						}
					}
				}, 300);
			}
		}
		
		updateCover(false);
		updateLyrics();
	}
	
	public void enableBroadcast(final boolean enable){
		Log.d("vk", "enable broadcast "+enable);
		// Posted so it can be called from any thread; only the button's selected state changes.
		post(new Runnable() {
			@Override
			public void run() {
				Log.d("vk", "HERE enable broadcast "+enable);
				findViewById(R.id.aplayer_broadcast).setSelected(enable);
			}
		});
	}

	public void enableControlButtons(boolean en){
		findViewById(R.id.aplayer_play).setEnabled(en);
		findViewById(R.id.aplayer_next).setEnabled(en);
		findViewById(R.id.aplayer_prev).setEnabled(en);
	}

	/**
	 * Zeroing the remembered ids defeats updateCover()'s same-track check so the cover is fetched
	 * again.
	 */
	public void forceUpdateCover(){
		coverAid=coverOid=0;
		updateCover(true);
	}

	/**
	 * The scroll view's enabled flag doubles as the "lyrics loaded" marker that updateLyrics()
	 * sets; findViewById on a view returns the view itself when the id matches.
	 */
	public boolean haveLyrics(){
		View scr=getCurrentCoverScroller();
		if(scr==null) return false;
		return scr.findViewById(R.id.audio_player_cover_scroll).isEnabled();
	}

	/**
	 * Called by both constructors and callable again to rebuild the whole player: it drops the old
	 * children, inflates a fresh layout and rewires every listener.
	 */
	public void init(){
		setOrientation(LinearLayout.VERTICAL);
		// A rebuild during a pager drag would leave the volume faded, so it is restored here.
		if(wasTouching){
			wasTouching=false;
			AudioPlayerService.sharedInstance.setVolume(1f);
		}
		removeAllViews();
		viewPagerScrollState=ViewPager.SCROLL_STATE_IDLE;
		aview=View.inflate(getContext(), R.layout.audio_player, null);
		aview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(aview);
		((ViewGroup)aview).setClipToPadding(false);
		if(Build.VERSION.SDK_INT>=19)
			aview.setFitsSystemWindows(true);

		findViewById(R.id.aplayer_play).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				if(AudioPlayerService.sharedInstance!=null){
					// Remote control registration follows the new play state: dropped when
					// pausing, taken when starting.
					if(AudioPlayerService.sharedInstance.isPlaying())
						AudioPlayerService.sharedInstance.unregisterRemoteControl();
					else
						AudioPlayerService.sharedInstance.registerRemoteControl();
					AudioPlayerService.sharedInstance.togglePlayPause();
				}
			}
		});
		findViewById(R.id.aplayer_next).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// Ignored while the pager is moving, so button presses cannot race a swipe-driven
				// track change.
				if(viewPagerScrollState==ViewPager.SCROLL_STATE_IDLE)
					AudioPlayerService.sharedInstance.nextTrack();
			}
		});
		findViewById(R.id.aplayer_prev).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				if(viewPagerScrollState==ViewPager.SCROLL_STATE_IDLE)
					AudioPlayerService.sharedInstance.prevTrack();
			}
		});

		 ((SeekBar)findViewById(R.id.aplayer_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			 public void onStopTrackingTouch(SeekBar sb){
				 // The seek is sent only on release, then service progress updates resume.
				 AudioPlayerService.sharedInstance.seek(sb.getProgress());
				 canUpdateProgress=true;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb){
				 canUpdateProgress=false;
			}

			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser){}
		});
		((TextView)findViewById(R.id.aplayer_artist)).setText("");
		((TextView)findViewById(R.id.aplayer_title)).setText("");
		if(AudioPlayerService.sharedInstance!=null){
			findViewById(R.id.aplayer_repeat).setSelected(AudioPlayerService.sharedInstance.isLoop());
			findViewById(R.id.aplayer_shuffle).setSelected(AudioPlayerService.sharedInstance.isRandom());
		}
		findViewById(R.id.aplayer_repeat).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AudioPlayerService.sharedInstance!=null){
					AudioPlayerService.sharedInstance.setLoop(!AudioPlayerService.sharedInstance.isLoop());
					findViewById(R.id.aplayer_repeat).setSelected(AudioPlayerService.sharedInstance.isLoop());
				}
			}
		});
		findViewById(R.id.aplayer_shuffle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AudioPlayerService.sharedInstance!=null){
					AudioPlayerService.sharedInstance.setRandom(!AudioPlayerService.sharedInstance.isRandom());
					findViewById(R.id.aplayer_shuffle).setSelected(AudioPlayerService.sharedInstance.isRandom());
				}
			}
		});
		findViewById(R.id.aplayer_broadcast).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AudioPlayerService.sharedInstance!=null){
					showBroadcastDialog();
				}
			}
		});

		if(playIcon==null){
			playIcon=getResources().getDrawable(R.drawable.ic_aplayer_play);
			pauseIcon=getResources().getDrawable(R.drawable.ic_aplayer_pause);
		}

		((TextView)findViewById(R.id.aplayer_artist)).setTypeface(Global.getRobotoLight());
		((TextView)findViewById(R.id.aplayer_title)).setTypeface(Global.getRobotoLight());
		// When either of these two system APK files exists, the title and artist scroll through a
		// movement method instead of the selected-state marquee.
		boolean isSamsung=new File("/system/app/SecLauncher2.apk").exists() || new File("/system/app/SecLauncher3.apk").exists();
		if(isSamsung){
			((TextView)findViewById(R.id.aplayer_artist)).setMovementMethod(new ScrollingMovementMethod());
			((TextView)findViewById(R.id.aplayer_title)).setMovementMethod(new ScrollingMovementMethod());
		}else{
			findViewById(R.id.aplayer_artist).setSelected(true);
			findViewById(R.id.aplayer_title).setSelected(true);
		}
		final TextView title=(TextView) findViewById(R.id.aplayer_title);
		((TextView)findViewById(R.id.aplayer_time)).setTypeface(Global.getRobotoLightItalic());
		((TextView)findViewById(R.id.aplayer_duration)).setTypeface(Global.getRobotoLightItalic());
		if(AudioPlayerService.sharedInstance!=null){
			findViewById(R.id.aplayer_broadcast).setSelected(AudioPlayerService.sharedInstance.isBroadcast());
		}
	
		coverOid=coverAid=0;
		final ViewPager pager=(ViewPager) aview.findViewById(R.id.aplayer_cover_pager);
		if(pager!=null){
			// Starts on page position + 1 because page 0 is the leading wrap-around page.
			pager.setAdapter(new CoverPagerAdapter());
			if(AudioPlayerService.sharedInstance!=null)
				pager.setCurrentItem(AudioPlayerService.sharedInstance.getPlaylistPosition()+1, false);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				int curPage, lastState;
				@Override
				public void onPageScrollStateChanged(int state) {
					Log.i("vk", "state changed "+state);
					// Recorded for the outer class as well as for the volume fade below.
					viewPagerScrollState=state;
					lastState=state;
					if(state==ViewPager.SCROLL_STATE_IDLE){
						int position=pager.getCurrentItem();
						int _playlistPos;
						if(position<=0)
							_playlistPos=AudioPlayerService.sharedInstance.getPlaylistLength()-1;
						else if(position>AudioPlayerService.sharedInstance.getPlaylistLength())
							_playlistPos=0;
						else
							_playlistPos=position-1;

						wasTouching=false;
						
						// Wrap around from the edge pages to the matching real page
						if(position==0){
							pager.postDelayed(new Runnable(){
								@Override
								public void run(){
									pager.postInvalidate();
									onPageScrollStateChanged(0);
									pager.setAdapter(pager.getAdapter());
									pager.setCurrentItem(pager.getAdapter().getCount()-2, false);
								}
							}, 10);
						}
						if(position>=pager.getAdapter().getCount()-1){
							pager.postDelayed(new Runnable(){
								@Override
								public void run(){
									pager.postInvalidate();
									onPageScrollStateChanged(0);
									pager.setAdapter(pager.getAdapter());
									pager.setCurrentItem(1, false);
								}
							}, 10);
						}
	
						// Jumps only when the settled page is a real page (position - 1 equals the
						// mapped position) whose track differs from the one playing.
						if(AudioPlayerService.sharedInstance.getPlaylistPosition()!=_playlistPos && position-1==_playlistPos)
							AudioPlayerService.sharedInstance.jumpToTrack(_playlistPos);
					}
					if(state==ViewPager.SCROLL_STATE_DRAGGING){
						// Remembers the starting page so the fade can tell a forward drag from a
						// backward one.
						curPage=pager.getCurrentItem();
						wasTouching=true;
					}
				}
				@Override
				public void onPageScrolled(int p, float off, int poff){
					if(lastState!=ViewPager.SCROLL_STATE_IDLE){
						if(!wasTouching) return;
						// Dragging backward reports the lower page with the offset falling from 1,
						// so it is flipped; with curPage 2, p 1 and off 0.7, off becomes 0.3 and
						// volume becomes 0.7.
						if(p<curPage)
							off=1f-off;
						// Skips the zero offset reported when settling lands on a later page.
						if(off==0f && p!=curPage && lastState==ViewPager.SCROLL_STATE_SETTLING) return;
						if(off>=0)
							AudioPlayerService.sharedInstance.setVolume(1f-off);
					}
				}
				public void onPageSelected(int p){}
			});
			if(Build.VERSION.SDK_INT>=14)
				pager.setPageTransformer(true, new DepthPageTransformer());
		}
	}
	
	/**
	 * Setting the same adapter again makes the pager drop and rebuild its pages.
	 */
	public void invalidatePager(){
		final ViewPager pager=(ViewPager) aview.findViewById(R.id.aplayer_cover_pager);
		if(pager!=null){
			pager.setAdapter(pager.getAdapter());
		}
	}
	
	/**
	 * Consumes every touch that reaches the player so it does not fall through to views beneath
	 * it.
	 */
	public boolean onTouchEvent (MotionEvent event){
		return true;
	}

	/**
	 * Returns false, and stays unregistered, when the service is not running.
	 */
	public boolean register(){
		if(AudioPlayerService.sharedInstance!=null){
			AudioPlayerService.sharedInstance.registerPlayerView(this);
			isRegistered=true;
		}else return false;
		return true;
	}

	public void setBuffered(int progress){
		if(aview==null) return;
		((SeekBar)aview.findViewById(R.id.aplayer_progress)).setSecondaryProgress(progress);
	}
	
	/**
	 * Assumes the context is a SherlockFragmentActivity; shows "num of total" in the action bar
	 * subtitle.
	 */
	public void setNumber(int num, int total){
		((SherlockFragmentActivity)getContext()).getSupportActionBar().setSubtitle(getResources().getString(R.string.player_num, num, total));
	}

	public void setPlaying(boolean play){
		((ImageView)findViewById(R.id.aplayer_play)).setImageDrawable((play ? pauseIcon : playIcon).getConstantState().newDrawable());
		updatePager();
	}

	public void setProgress(int progress, String time){
		if(canUpdateProgress && aview!=null){
			((SeekBar)aview.findViewById(R.id.aplayer_progress)).setProgress(progress);
			((TextView)aview.findViewById(R.id.aplayer_time)).setText(time);
		}
	}
	
	/**
	 * Scrolls down to half the scroller's height unless the view is already at or past it.
	 */
	public void showLyrics(){
		final ScrollView scroller=(ScrollView) getCurrentCoverScroller().findViewById(R.id.audio_player_cover_scroll);
		if(scroller.getScrollY()<scroller.getHeight()/2)
			scroller.smoothScrollTo(0, scroller.getHeight()/2);
	}

	public void unregister(){
		if(AudioPlayerService.sharedInstance!=null){
			// Leaving mid-swipe would keep the faded volume, so it is reset before detaching.
			if(viewPagerScrollState!=ViewPager.SCROLL_STATE_IDLE)
				AudioPlayerService.sharedInstance.setVolume(1f);
			AudioPlayerService.sharedInstance.unregisterPlayerView(this);
			isRegistered=false;
		}
	}
	
	/**
	 * Does nothing when there is no file, no cover view yet, or the cover for these ids was
	 * already requested; the ids are stored before the async load starts.
	 */
	public void updateCover(boolean force){
		if(file==null || getCurrentCoverScroller()==null || (coverAid==file.aid && coverOid==file.oid))
			return;
		
		coverAid=file.aid;
		coverOid=file.oid;

		doUpdateCover(force);
	}

	public void updateLyrics(){
		final View cur=getCurrentCoverScroller();
		// The pager may not have built the current page yet, so this retries on the next UI loop
		// until it has.
		if(cur==null){
			post(new Runnable(){
				@Override
				public void run(){
					updateLyrics();
				}
			});
			return;
		}
		((ScrollView)cur.findViewById(R.id.audio_player_cover_scroll)).scrollTo(0, 0);
		// Stays disabled, and haveLyrics() false, until lyrics text is set.
		cur.findViewById(R.id.audio_player_cover_scroll).setEnabled(false);

		// Tracks with lyricsID zero or below have no lyrics to load.
		if(file.lyricsID<=0) return;
		String lyrics=AudioCache.getLyrics(file.oid, file.aid);
		if(lyrics!=null){
			((TextView)cur.findViewById(R.id.audio_player_lyrics)).setText(lyrics);
			cur.findViewById(R.id.audio_player_cover_scroll).setEnabled(true);
			((SherlockFragmentActivity)getContext()).invalidateOptionsMenu();
			return;
		}

		// The ids are captured so a reply for an earlier track is cached but not displayed.
		final int reqOid=file.oid, reqAid=file.aid;
		new AudioGetLyrics(file.lyricsID).setCallback(new AudioGetLyrics.Callback(){
			@Override
			public void success(String text){
				AudioCache.saveLyrics(reqOid, reqAid, text);
				if(file.aid!=reqAid || file.oid!=reqOid)
					return;
				((TextView)cur.findViewById(R.id.audio_player_lyrics)).setText(text);
				cur.findViewById(R.id.audio_player_cover_scroll).setEnabled(true);
				((SherlockFragmentActivity)getContext()).invalidateOptionsMenu();
			}
			
			@Override
			public void fail(int ecode, String emsg){}
		}).exec(this);
	}
	
	/**
	 * Called from setPlaying() to notify the pager's adapter that its data may have changed.
	 */
	public void updatePager(){
		final ViewPager pager=(ViewPager) aview.findViewById(R.id.aplayer_cover_pager);
		if(pager!=null){
			pager.getAdapter().notifyDataSetChanged();
		}
	}
	
	/**
	 * Serves playlist length + 2 pages, one extra at each end, each a cover scroll view recorded
	 * in coverViews.
	 */
	private class CoverPagerAdapter extends PagerAdapter{
		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			View view=(View)object;
			// Removes the key instantiateItem() used, position - 1.
			coverViews.remove(position-1);
			container.removeView(view);
		}

		// One extra page on each side for wrap-around scrolling
		@Override
		public int getCount(){
			return AudioPlayerService.sharedInstance!=null ? AudioPlayerService.sharedInstance.getPlaylistLength()+2 : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object){
			return view==object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position){
			int _playlistPos;
			if(position<=0)
				_playlistPos=AudioPlayerService.sharedInstance.getPlaylistLength()-1;
			else if(position>AudioPlayerService.sharedInstance.getPlaylistLength())
				_playlistPos=0;
			else
				_playlistPos=position-1;
			final int playlistPos=_playlistPos;
			
			final View v=View.inflate(getContext(), R.layout.audio_player_cover_scroll, null);
			container.addView(v);
			((AlbumScrollView)v).setEnabled(false);
			coverViews.put(position-1, v);

			AudioFile _f=AudioPlayerService.sharedInstance.getPlaylistItem(playlistPos);
			// A missing playlist item falls back to an empty AudioFile so the cover request still
			// has ids.
			if(_f==null)
				_f=new AudioFile();
			final AudioFile file=_f;

			// These callbacks write only into this page's view, so they need no stale-track check.
			AlbumArtRetriever.getCoverImage(file.aid, file.oid, 0, new AlbumArtRetriever.ImageLoadCallback() {
				@Override
				public void onImageLoaded(final Bitmap bmp, final int oid, final int aid) {
					post(new Runnable(){
						@Override
						public void run(){
							ImageView iv=(ImageView) v.findViewById(R.id.audio_player_cover);
							iv.setImageBitmap(bmp);
						}
					});
				}
			
				@Override
				public void notAvailable(final int oid, final int aid) {
					post(new Runnable(){
						@Override
						public void run(){
							ImageView iv=(ImageView) v.findViewById(R.id.audio_player_cover);
							iv.setImageResource(R.drawable.aplayer_cover_placeholder);
						}
					});
				}
			});
			
			v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
				@Override
				public boolean onPreDraw(){
					// Removed first so the padding is applied only on the first draw, once the
					// action bar height is known.
					v.getViewTreeObserver().removeOnPreDrawListener(this);
					((ViewGroup)v.findViewById(R.id.audio_player_cover_scroll)).getChildAt(0).setPadding(0, ((SherlockFragmentActivity)getContext()).getSupportActionBar().getHeight()+Global.scale(5f), 0, 0);
					// Pushes the page content below the action bar plus 5 scaled units; returning
					// true lets the draw go ahead.
					return true;
				}
			});
			return v;
		}
	}
	
	/**
	 * Reports no padding so that using it as aview's background leaves aview's padding unchanged.
	 */
	private static class NoPaddingTransitionDrawable extends TransitionDrawable{
		public NoPaddingTransitionDrawable(Drawable[] l){
			super(l);
		}

		@Override
		public boolean getPadding(Rect p){
			return false;
		}
	}
}
