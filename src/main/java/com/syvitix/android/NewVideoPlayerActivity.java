/*
 * Runs a full-screen landscape video player for one video. onCreate builds the overlays and
 * controls from the intent's VideoFile, then either starts at once through startFile or first
 * loads the video record with VideoGetById. startFile picks a stream (quality dialog, YouTube app,
 * embedded WebView or external viewer), and initPlayer attaches a TextureView or SurfaceView to a
 * PlayerWrapper. The player's callbacks (ready, position, buffering, completion, error) drive the
 * seek bar, controls and stats requests. Control bars auto-hide through a single Timer, resize
 * fits or fills the screen with the video, and shared flags such as ready, playing, completed and
 * uiVisible gate the playback controls.
 */
package com.syvitix.android;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.api.VideoAdd;
import com.syvitix.android.api.VideoFile;
import com.syvitix.android.api.VideoGetById;
import com.syvitix.android.api.VideoReportStats;
import com.syvitix.android.api.WallDelete;
import com.syvitix.android.media.PlayerWrapper;
import com.syvitix.android.ui.CircularProgressBar;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to its own seek bar and to PlayerWrapper state, so player events land in the on* methods
 * below. Every callback that touches views except onUpdateBuffered posts that work through
 * runOnUiThread.
 */
@SuppressWarnings("deprecation")
public class NewVideoPlayerActivity extends SherlockActivity implements SeekBar.OnSeekBarChangeListener, PlayerWrapper.PlayerStateListener {
	private ProgressBar progress;
	private SurfaceView surface;
	private SeekBar seekBar;
	private TextureView texView;
	private ImageView thumb;
	private VideoFile file;
	private PlayerWrapper player;
	private Animation animBottomShow, animBottomHide, animTopShow, animTopHide;
	private Timer timer;
	private View avend;
	private View actionBarView;
	private View statusBG;
	/**
	 * ready turns true only in onPlayerReady, and until then the play, tap, resize and seek
	 * handlers ignore input. ignoreNextVisibilityChange lets showUI and hideUI make their own
	 * system UI changes without the listener calling showUI again. pausedByCall marks a pause made
	 * by CallStateReceiver, so that it only resumes what it paused itself.
	 */
	private boolean uiVisible=true, seeking, playing, fillScreen=false, ready=false, ignoreNextVisibilityChange=false, pausedByCall=false;
	private CallStateReceiver callStateReceiver=new CallStateReceiver();
	private boolean isLiked=false;
	private boolean canLike=true;
	/**
	 * Set in onPause when playback had already completed. replay then rebuilds the SurfaceView
	 * player, but only if the player reports hardware acceleration.
	 */
	private boolean needRestartPlayer=false;
	private boolean completed=false;
	private PowerManager.WakeLock wakelock;
	/**
	 * Last flags reported by the system UI visibility listener. resize treats 0 (system bars
	 * shown) as a case that needs re-centering.
	 */
	private int uiVisibility=View.SYSTEM_UI_FLAG_LOW_PROFILE;
	private boolean firstResize=true;
	/**
	 * playedTime counts position callbacks since start or since the last replay.
	 * onUpdatePlaybackPosition compares it with half the duration.
	 */
	private int curQuality=0, playedTime=0;
	private boolean incViewSent=false;
	/**
	 * A nonzero addedID means the video was added, and it holds the id that WallDelete removes. It
	 * also picks the menu icon. numLikes and numComments are not read anywhere in this class.
	 */
	private int addedID=0, numLikes, numComments;
	private boolean adding=false;
	private int statusBarHeight=0;
	/**
	 * Video size in pixels from onPlayerReady, which resize divides by. Both are 0 until the
	 * player is ready.
	 */
	private int width, height;
	long startTime=System.currentTimeMillis();
		
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Back is consumed on both key down and key up, but onBackPressed runs only on ACTION_UP,
		// so one press acts once. Every other key takes the default dispatch.
		boolean r=true;
		if (event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			if(event.getAction()==KeyEvent.ACTION_UP)
				onBackPressed();
		}else
			r=super.dispatchKeyEvent(event);
		
		return r;
	}
	
	public void initPlayer(String url){
		// The TextureView path needs API 16+, a URL not ending in ".flv", and the
		// forceVideoSurface preference off. Anything else falls back to a SurfaceView. Views go in
		// at index 0 so they stay under the controls in video_root.
		if(Build.VERSION.SDK_INT>=16 && !url.endsWith(".flv") && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("forceVideoSurface", false)){
			texView=new TextureView(this);
			texView.setScaleX(1.000001f);
			((ViewGroup)findViewById(R.id.video_root)).addView(texView, 0);
			player=new PlayerWrapper(this, texView);
			player.init(url);
			player.setListener(this);
		}else{
			startTime=System.currentTimeMillis();
			surface=new SurfaceView(this);
			// Media overlay ordering puts this surface above the plain surface2 that is added
			// behind it below.
			surface.setZOrderMediaOverlay(true);
			((ViewGroup)findViewById(R.id.video_root)).addView(surface, 0);
			
			// Both callbacks paint the whole surface black. surfaceCreated uses the display size
			// and surfaceChanged the new surface size. Because surface2 is inserted at index 0
			// after the video surface, the video surface moves to index 1, the slot replay reuses.
			if(Build.VERSION.SDK_INT>=11 && !url.endsWith(".flv")){
				// Background surface kept filled with black behind the video
				SurfaceView surface2=new SurfaceView(this);
				surface2.getHolder().addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {}
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						Canvas c=holder.lockCanvas();
						Paint p=new Paint();
						p.setColor(Color.BLACK);
						c.drawRect(new Rect(0, 0, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels), p);
						holder.unlockCanvasAndPost(c);
					}
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
						Canvas c=holder.lockCanvas();
						Paint p=new Paint();
						p.setColor(Color.BLACK);
						c.drawRect(new Rect(0, 0, width, height), p);
						holder.unlockCanvasAndPost(c);
					}
				});
				((ViewGroup)findViewById(R.id.video_root)).addView(surface2, 0);
			}
			
			// In both branches the listener is set after init, so the callbacks reach this
			// activity only from that point on.
			player=new PlayerWrapper(this, surface.getHolder());
			player.init(url);
			player.setListener(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result ends the player. Returning from the YouTube app or external viewer started
		// with request code 100500 therefore closes this screen too.
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Landscape is locked, with sensor-based flipping between the two landscape sides on API
		// 9+.
		setRequestedOrientation(Build.VERSION.SDK_INT>=9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A translucent status bar plus an overlay action bar let the video draw under both. On
		// API 19+ the statusBG view shades the status bar area.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		requestWindowFeature((long)Window.FEATURE_ACTION_BAR_OVERLAY);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xaa000000));
		
		setContentView(R.layout.video_player);
		findViewById(R.id.video_root).setBackgroundColor(0xff000000);
		
		// Uses the platform action bar container id if it exists, else the library one. If no such
		// view is found, actionBarView stays null and showing or hiding goes through
		// getSupportActionBar.
		int hc_actionbar_wrap=Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		if(hc_actionbar_wrap==0)
			hc_actionbar_wrap=R.id.abs__action_bar_container;
		actionBarView=findViewById(hc_actionbar_wrap);
		if(Build.VERSION.SDK_INT>=19){
			statusBG=new View(this);
			statusBG.setBackgroundColor(0xaa000000);
			// Runs once, since it removes itself, and sets statusBG's height to the action bar's
			// top on screen, which is the space above it. Example: an action bar at y=50 gives a
			// 50 px strip. statusBG starts with height 0 until then.
			statusBG.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					statusBG.getViewTreeObserver().removeOnPreDrawListener(this);
					if(actionBarView!=null){
						int[] pos=new int[2];
						actionBarView.getLocationOnScreen(pos);
						statusBG.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, pos[1], Gravity.TOP));
					}
					return true;
				}
			});
			((ViewGroup)findViewById(R.id.video_root)).addView(statusBG, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
			ViewUtils.setNoFitRecursive(getWindow().getDecorView());
		}
		// The thumbnail arrives as encoded image bytes. It is shown fit-centred on black beneath
		// everything, and onPlayerReady removes it once video frames can appear.
		if(getIntent().hasExtra("thumb")){
			thumb=new ImageView(this);
			Rect r=new Rect();
			getWindow().getDecorView().getGlobalVisibleRect(r);
			thumb.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			thumb.setBackgroundColor(0xff000000);
			byte[] data=getIntent().getByteArrayExtra("thumb");
			thumb.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
			((ViewGroup)findViewById(R.id.video_root)).addView(thumb, 0);
			if(Build.VERSION.SDK_INT>=5)
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		
		progress=(ProgressBar) findViewById(R.id.video_progress);
		seekBar=(SeekBar)findViewById(R.id.video_seekbar);
		
		file=(VideoFile)getIntent().getParcelableExtra("file");
		// All four slide animations last 300 ms, matching the 300 ms delay hideUI waits before
		// making the bars INVISIBLE.
		animBottomHide=AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
		animBottomHide.setDuration(300);
		animTopHide=AnimationUtils.loadAnimation(this, R.anim.slide_top_out);
		animTopHide.setDuration(300);
		animBottomShow=AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		animBottomShow.setDuration(300);
		animTopShow=AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
		animTopShow.setDuration(300);
		
		seekBar.setOnSeekBarChangeListener(this);
		
		// After completion the button replays. Otherwise it toggles play and pause, swaps the
		// icon, removes the end menu and restarts the 5 s hide countdown. playing flips only after
		// the player call.
		findViewById(R.id.video_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(player==null || !ready)
					return;
				
				if(completed){
					replay();
				}else{
					hideUI(5000);
					 if(avend!=null && avend.getParent()!=null)
						 ((ViewGroup)avend.getParent()).removeView(avend);
					if(playing){
						player.pause();
						((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
					}else{
						player.play();
						((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
					}
					playing=!playing;
				}
			}
		});
		findViewById(R.id.video_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(ready)
					if(uiVisible)
						hideUI();
					else
						showUI();
			}
		});
		// Toggles between fitting and filling the screen, swaps the icon and rescales right away.
		findViewById(R.id.video_resize).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ready){
					hideUI(5000);
					fillScreen=!fillScreen;
					((ImageView)findViewById(R.id.video_resize)).setImageResource(fillScreen ? R.drawable.ic_video_shrink : R.drawable.ic_video_expand);
					resize();
				}
			}
		});
		setTitle(file.title);
		((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d", file.duration/60, file.duration%60));
		seekBar.setMax(file.duration);
		
		// Held while the player is in the foreground: released in onPause, taken again in onResume.
		wakelock=((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VkVideoPlayer");
		wakelock.acquire();
		// Paired with the ACTION_PLAY_IF_PAUSED broadcast sent from onDestroy.
		Intent intent=new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL);
		intent.putExtra("action", AudioPlayerService.ACTION_PAUSE_IF_PLAYING);
		sendBroadcast(intent);
		
		if(Build.VERSION.SDK_INT>=11){
			final View root=findViewById(R.id.video_root);
			// The listener is registered from a posted runnable, so it is attached after onCreate
			// returns. On each change it stores the flags and resizes on API 14+. It swallows one
			// change when ignoreNextVisibilityChange is set, and otherwise shows the bars once the
			// flags return to 0.
			root.post(new Runnable() {
				@Override
				public void run() {
					root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int vis) {
							uiVisibility=vis;
							Log.i("vk", "onSystemUiVisibilityChange "+vis);
							if(Build.VERSION.SDK_INT>=14)
								resize();
							if(ignoreNextVisibilityChange){
								ignoreNextVisibilityChange=false;
								return;
							}
							if(vis==0) showUI();
						}
					});
				}
			});
		}
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
			// The end-of-playback menu is inflated once here. onPlaybackCompleted attaches it, and
			// replay or the play button detaches it.
			avend = View.inflate(this, R.layout.video_end_menu, null);
			avend.findViewById(R.id.vbtn_replay).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					replay();
				}
			});
		((TextView)findViewById(R.id.video_time1)).setTypeface(Global.getRobotoLightItalic());
		((TextView)findViewById(R.id.video_time2)).setTypeface(Global.getRobotoLightItalic());
		// Starts at once when there is a 240p or external URL. Otherwise it hides the bars and
		// loads the full record first. Note that startFile's own branch tests url240, url360 and
		// url480 for null, not for empty.
		if((file.url240!=null && file.url240.length()!=0) || (file.urlExternal!=null && file.urlExternal.length()!=0))
			startFile();
		else{
			findViewById(R.id.video_bottombar).setVisibility(View.GONE);
			if(actionBarView!=null){
				actionBarView.setVisibility(View.GONE);
			}else{
				getSupportActionBar().hide();
			}
			uiVisible=false;
			// A null record shows a not-found toast and finishes. A valid one replaces file,
			// refreshes the title, time label and seek bar max, shows the bars without auto-hide
			// and calls startFile. A failure shows the network error dialog through onError(-1).
			new VideoGetById(file.oid, file.vid, file.accessKey).setCallback(new VideoGetById.Callback(){

				@Override
				public void success(VideoFile file) {
					Log.i("vk", "Video file = "+file);
					if(file==null){
						Toast.makeText(NewVideoPlayerActivity.this, R.string.post_not_found, Toast.LENGTH_SHORT).show();
						finish();
					}
					else{
						NewVideoPlayerActivity.this.file=file;
						setTitle(NewVideoPlayerActivity.this.file.title);
						if(findViewById(R.id.video_root)!=null){
							((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d", NewVideoPlayerActivity.this.file.duration/60, NewVideoPlayerActivity.this.file.duration%60));
							seekBar.setMax(NewVideoPlayerActivity.this.file.duration);
							showUI();
							cancelHideUI();
						}
						startFile();
					}
				}

				@Override
				public void fail(int ecode, String emsg) {
					onError(-1);
				}

			}).exec(NewVideoPlayerActivity.this);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private void openYoutubeApp(String url){
		// Lists the activities that can view the link. If the com.google.android.youtube package
		// is among them, the intent targets it explicitly, otherwise the system resolves it. The
		// result comes back through onActivityResult, which finishes this activity.
		Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Prefer the YouTube app if it can handle the link
		for(ResolveInfo info:getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)){
			if(info.activityInfo.packageName.equals("com.google.android.youtube")){
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				break;
			}
		}
		startActivityForResult(intent, 100500);
		if(Build.VERSION.SDK_INT>=5)
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void playExternal(String url){
		// Replaces the whole content view with a black FrameLayout holding a WebView and a
		// circular progress indicator, and hides the action bar. canSP is a one-element array so
		// the anonymous clients can change it. It allows the indicator to reappear while true and
		// goes false once a page reaches 100%.
		final FrameLayout fl=new FrameLayout(NewVideoPlayerActivity.this);
		final WebView wv=new WebView(NewVideoPlayerActivity.this);
		final CircularProgressBar prog=new CircularProgressBar(this);
		final boolean[] canSP={true};
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				canSP[0]=true;
				view.loadUrl(url);
				return true;
			}
		});
		wv.setWebChromeClient(new WebChromeClient(){
			View cv;
			CustomViewCallback cvc;
			@Override
			public View getVideoLoadingProgressView(){
				ProgressBar p=new ProgressBar(NewVideoPlayerActivity.this);
				p.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
				p.setBackgroundResource(R.drawable.video_btn_bg_up);
				p.setPadding(Global.scale(10), Global.scale(10), Global.scale(10), Global.scale(10));
				return p;
			}
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				Log.d("vk", "on show custom view");
				if(cv!=null){
					callback.onCustomViewHidden();
					return;
				}
				cv=view;
				cvc=callback;
				wv.setVisibility(View.GONE);
				fl.addView(cv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
			@Override
			public void onHideCustomView() {
				Log.d("vk", "On hide custom view");
				if(cv==null || cvc==null)
					return;
				fl.removeView(cv);
				cvc.onCustomViewHidden();
				cv=null;
				cvc=null;
				wv.setVisibility(View.VISIBLE);
			}
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress arrives as 0..100 and the circular bar takes 0..1, e.g. 45 becomes
				// 0.45. Reaching 100 fades the bar out over 300 ms.
				if(newProgress==100 && prog.getVisibility()==View.VISIBLE){
					Global.showViewAnimated(prog, false, 300);
					canSP[0]=false;
				}else if(prog.getVisibility()==View.GONE && canSP[0]){
					prog.setVisibility(View.VISIBLE);
				}
				prog.setProgress(newProgress/100.0);
			}
		});
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.setBackgroundColor(0xff000000);
		fl.setBackgroundColor(0xff000000);
		setContentView(fl);
		fl.addView(wv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		fl.addView(prog, new FrameLayout.LayoutParams(Global.scale(70), Global.scale(70), Gravity.CENTER));
		prog.setVisibility(View.GONE);
		wv.loadUrl(url);
		getSupportActionBar().hide();
	}
	
	private void startFile(){
		if(file.url240==null && file.url360==null && file.url480==null){
			if(file.urlExternal!=null && file.urlExternal.startsWith("http://www.youtube.com/"))
				openYoutubeApp(file.urlExternal);
			else if(file.urlExternal==null)
				finish();
			else{
				Log.i("vk", "ext="+file.urlExternal+"; embed="+file.urlEmbed);
				if(file.urlEmbed!=null) playExternal(file.urlEmbed);
				else startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(file.urlExternal)), 100500);
			}
			return;
		}
		
		// Below API 5 the player is never built, and onError(0) shows the OS error dialog.
		if(Build.VERSION.SDK_INT<5){
			onError(0);
			return;
		}
		// The dialog shows the qcnt available labels, and qidx maps the chosen index to the one the
		// switch below maps to a URL. url240 is always counted. 480 and 720 also need getMaxQuality() to allow
		// them.
		String[] quality={"240", "360", "480", "720 (HD)"};
		final int[] qidx=new int[4];
		// Example: url360 and url720 set, url480 null, and mqual 720 give qidx {0,1,3} and qcnt 3,
		// so the labels are 240, 360 and 720 (HD). Picking item 2 reaches case 3 and plays url720.
		// With mqual 480, url720 would not be offered.
		int qcnt=1, mqual=getMaxQuality();
		if(file.url360!=null)	qidx[qcnt++]=1;
		if(file.url480!=null && (mqual>=480))	qidx[qcnt++]=2;
		if(file.url720!=null && (mqual>=720))	qidx[qcnt++]=3;
		// The dialog appears only with more than one choice on API 8+, and cancelling it finishes
		// the activity. Otherwise playback starts on url240 with curQuality left at 0.
		if(qcnt>1 && (Build.VERSION.SDK_INT>=8)){
			String[] q2=new String[qcnt];
			for(int i=0;i<qcnt;i++) q2[i]=quality[qidx[i]];
			new VKAlertDialog.Builder(NewVideoPlayerActivity.this)
			.setItems(q2, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int _which) {
					String url=file.url240;
					switch(qidx[_which]){
						case 0:
							url=file.url240;
							break;
						case 1:
							url=file.url360;
							break;
						case 2:
							url=file.url480;
							break;
						case 3:
							url=file.url720;
							break;
					}
					// curQuality holds the quality index (0..3), not a resolution. That index is
					// what the stats requests send.
					curQuality=qidx[_which];
					initPlayer(url);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.setTitle(R.string.video_select_quality).show();
		}else{
			initPlayer(file.url240);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.video_player, menu);
		// Add and report are hidden for the user's own videos (oid equals Global.uid). addVideo
		// calls invalidateOptionsMenu, which rebuilds the menu so the icon follows addedID.
		menu.findItem(R.id.add).setVisible(file.oid!=Global.uid);
		menu.findItem(R.id.add).setIcon(addedID!=0 ? R.drawable.ic_ab_done : R.drawable.ic_ab_add);
		menu.findItem(R.id.report).setVisible(file.oid!=Global.uid);
		return true;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// onPause may already have released the wake lock, hence the isHeld check. The broadcast
		// resumes audio that onCreate's broadcast paused, and the call listener is unregistered
		// last.
		if(wakelock.isHeld())
			wakelock.release();
		if(player!=null)
			player.stopAndRelease();
		Intent intent=new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL);
		intent.putExtra("action", AudioPlayerService.ACTION_PLAY_IF_PAUSED);
		sendBroadcast(intent);
		// Terminate the process shortly after the player is closed
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				System.exit(0);
			}
		}, 200);
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateReceiver, PhoneStateListener.LISTEN_NONE);
	}

	private void showUI(){
		// Does nothing while the bars are visible. It makes them visible before starting the
		// slide-in so the animation has something to draw.
		if(!uiVisible){
			uiVisible=true;
			findViewById(R.id.video_bottombar).setVisibility(View.VISIBLE);
			findViewById(R.id.video_bottombar).startAnimation(animBottomShow);
			if(actionBarView!=null){
				actionBarView.setVisibility(View.VISIBLE);
				actionBarView.startAnimation(animTopShow);
				if(statusBG!=null){
					statusBG.setVisibility(View.VISIBLE);
					statusBG.startAnimation(animTopShow);
				}
			}else{
				getSupportActionBar().show();
			}
				// Clears the system UI flags through reflection on API 11+. The flag is set first
				// so that the listener's resulting call does not call showUI again. Reflection
				// failures are ignored.
				if(Integer.parseInt(Build.VERSION.SDK)>=11){
					ignoreNextVisibilityChange=true;
					try {
						Method m=View.class.getMethod("setSystemUiVisibility", int.class);
						m.invoke(findViewById(R.id.video_root), 0);
					} catch (Exception x) {}
				}
					
			// Each showing of the bars starts a 5 s countdown to hide them again, unless a caller
			// cancels it afterwards.
			hideUI(5000);
		}
	}
	
	private void hideUI(){
			// The pending timer is cancelled first so that a scheduled hide cannot fire again
			// after this direct call.
			if(timer!=null)
				timer.cancel();
			timer=null;
			if(uiVisible){
				uiVisible=false;
				findViewById(R.id.video_bottombar).startAnimation(animBottomHide);
				if(actionBarView!=null){
					actionBarView.startAnimation(animTopHide);
					if(statusBG!=null)
						statusBG.startAnimation(animTopHide);
				}else{
					getSupportActionBar().hide();
				}
				// Waits for the 300 ms slide-out, then makes the bars INVISIBLE. It skips that if
				// showUI ran in the meantime.
				findViewById(R.id.video_root).postDelayed(new Runnable(){
					@Override
					public void run(){
						if(uiVisible) return;
						findViewById(R.id.video_bottombar).setVisibility(View.INVISIBLE);
						if(actionBarView!=null)
							actionBarView.setVisibility(View.INVISIBLE);
						if(statusBG!=null)
							statusBG.setVisibility(View.INVISIBLE);
					}
				}, 300);
				// On API 14+ the navigation bar is hidden after the slide-out, and resize runs
				// because the visible area changes. On API 11–13 only low-profile mode is set, and
				// the flag is cleared, so the listener does handle that change.
				if(Integer.parseInt(Build.VERSION.SDK)>=14){
					findViewById(R.id.video_root).postDelayed(new Runnable(){
						@Override
						public void run(){
							ignoreNextVisibilityChange=true;
							try {
								Method m=View.class.getMethod("setSystemUiVisibility", int.class);
								m.invoke(findViewById(R.id.video_root), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
							} catch (Exception x) {}
							resize();
						}
					}, 300);
				}else if(Integer.parseInt(Build.VERSION.SDK)>=11){
					ignoreNextVisibilityChange=false;
					try {
						Method m=View.class.getMethod("setSystemUiVisibility", int.class);
						m.invoke(findViewById(R.id.video_root), View.SYSTEM_UI_FLAG_LOW_PROFILE);
					} catch (Exception x) {}
				}
			}
		}

	private void hideUI(int delay){
		// Only one Timer exists at a time, so every call replaces the pending hide and restarts
		// the countdown. The TimerTask runs off the UI thread, so the hide itself is posted back.
		if(timer!=null)
			timer.cancel();
		timer=new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					public void run(){
						hideUI();
					}
				});
			}
		}, delay);
	}
	
	private void cancelHideUI(){
		if(timer!=null)
			timer.cancel();
		timer=null;
	}
	
	private void replay(){
		// completed is cleared and the thumbnail removed even when the player isn't ready yet.
		completed=false;
		if(thumb!=null && thumb.getParent()!=null)
			((ViewGroup)thumb.getParent()).removeView(thumb);
		if(player==null || !ready)
			return;
		hideUI(5000);
		// Rewinds only when the seek bar sits at its max, which is the end of the video in
		// seconds.
		if(seekBar.getProgress()==seekBar.getMax()){
			seekBar.setProgress(0);
			player.seek(0);
		}
		if(avend!=null && avend.getParent()!=null)
			((ViewGroup)avend.getParent()).removeView(avend);
		// After a pause at the end on a hardware-accelerated player, the SurfaceView path gets a
		// fresh surface at index 1 (above surface2) and a new PlayerWrapper on the same data
		// source. The TextureView path has surface null, so nothing is rebuilt and no stats
		// request is sent there.
		if(needRestartPlayer && player.isHardwareAccelerated()){
			if(surface!=null){
				((ViewGroup)surface.getParent()).removeView(surface);
				surface=new SurfaceView(NewVideoPlayerActivity.this);
				surface.setBackgroundColor(0xff000000);
				surface.setZOrderMediaOverlay(true);
				((ViewGroup)findViewById(R.id.video_root)).addView(surface, 1);
				player.stopAndRelease();
				String url=player.getDataSource();
				player=new PlayerWrapper(NewVideoPlayerActivity.this, surface.getHolder());
				player.setListener(NewVideoPlayerActivity.this);
				player.init(url);
			}
		}else{
			new VideoReportStats(file.oid, file.vid, curQuality, true).exec();
		}
		needRestartPlayer=false;
		player.play();
		((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
		playing=true;
		// Resets view counting so the half-duration report in onUpdatePlaybackPosition can fire
		// again for this playthrough.
		incViewSent=false;
		playedTime=0;
	}

	private int getMaxQuality(){
		// Below API 9 the cap is 360. With no camera or no back camera it is 720. Otherwise the
		// high camcorder profile height decides: 1080 gives 720, 480 gives 480, 288 gives 360. Any
		// exception reading the profile also gives 720.
		if(Build.VERSION.SDK_INT>=9){
			if(Camera.getNumberOfCameras()==0){
				return 720;
			}else{
				Camera.CameraInfo info=new Camera.CameraInfo();
				boolean hasBackFacing=false;
				for(int i=0;i<Camera.getNumberOfCameras();i++){
					Camera.getCameraInfo(i, info);
					if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){
						hasBackFacing=true;
						break;
					}
				}
				if(!hasBackFacing)
					return 720;
				try{
					CamcorderProfile prof=CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
					if(prof.videoFrameHeight>=720)
						return 720;
					if(prof.videoFrameHeight>=480)
						return 480;
					return 360;
				}catch(Exception x){
					return 720;
				}
			}
		}else{
			return 360;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
		// While the thumb is dragged, auto-hide is cancelled and seeking stops position updates
		// from moving the thumb.
		if(!ready)
			return;
		cancelHideUI();
		seeking=true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
		if(!ready)
			return;
		seeking=false;
		// The seek uses the released thumb position, which is in seconds because the bar's max is
		// the duration.
		player.seek(arg0.getProgress());
		hideUI(5000);
	}

	/**
	 * Intermediate drag values are not acted on, so the player seeks only on release.
	 */
	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
			return true;
		}
		// A second tap while a request is still running is ignored. Add and report both still fall
		// through to the super call.
		if(item.getItemId()==R.id.add && !adding){
			addVideo();
		}
		if(item.getItemId()==R.id.report){
			Intent intent=new Intent(NewVideoPlayerActivity.this, ReportContentActivity.class);
			intent.putExtra("itemID", file.vid);
			intent.putExtra("ownerID", file.oid);
			intent.putExtra("type", "video");
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void addVideo(){
		// Toggles the add state. With addedID 0 it sends VideoAdd and stores the returned id,
		// otherwise it deletes the added entry and clears addedID. Either path, on success or
		// failure, clears adding and hides the bars after 1 s, and error code -1 picks err_text
		// for the toast.
		adding=true;
		cancelHideUI();
		if(addedID==0){
			new VideoAdd(file.oid, file.vid).setCallback(new VideoAdd.Callback() {
				@Override
				public void success(int id) {
					addedID=id;
					invalidateOptionsMenu();
					hideUI(1000);
					adding=false;
				}
				@Override
				public void fail(int ecode, String emsg) {
					Toast.makeText(NewVideoPlayerActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					hideUI(1000);
					adding=false;
				}
			}).exec(NewVideoPlayerActivity.this);
		}else{
			new WallDelete(Global.uid, addedID, 2).setCallback(new WallDelete.Callback() {
				@Override
				public void success() {
					addedID=0;
					invalidateOptionsMenu();
					hideUI(1000);
					adding=false;
				}
				@Override
				public void fail(int ecode, String emsg) {
					Toast.makeText(NewVideoPlayerActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					hideUI(1000);
					adding=false;
				}
			}).exec(NewVideoPlayerActivity.this);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// A pause after completion marks the player for rebuilding on the next replay. The wake
		// lock is released here and taken again in onResume.
		if(completed)
			needRestartPlayer=true;
		if(wakelock!=null && wakelock.isHeld())
			wakelock.release();
	}

	@Override
	public void onResume(){
		super.onResume();
		if(wakelock!=null && !wakelock.isHeld())
			wakelock.acquire();
	}
	
	@Override
	public void onPlaybackCompleted() {
		// With repeat on, the video loops straight back to the start with no UI change, and
		// completed stays false.
		if(file.repeat){
			player.seek(0);			
			player.play();				
		}else{
			playing=false;
			completed=true;
			runOnUiThread(new Runnable(){
				public void run(){
					((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
					// The bars are shown and their auto-hide cancelled, so they stay up while the
					// end menu is on screen.
					showUI();
					cancelHideUI();
					FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity=Gravity.CENTER;
					avend.setLayoutParams(lp);
					// The thumbnail goes back at index 2 so it covers the last frame. Errors from
					// that re-insertion are ignored.
					if(thumb!=null){
						try{
							if(thumb.getParent()!=null)
								((ViewGroup)thumb.getParent()).removeView(thumb);
							((ViewGroup)findViewById(R.id.video_root)).addView(thumb, 2);
						}catch(Exception x){}
					}
					// The end menu is added only if not already attached, then faded in over 350
					// ms.
					if(avend.getParent()==null)
						((ViewGroup)findViewById(R.id.video_root)).addView(avend);
					AlphaAnimation aa=new AlphaAnimation(0, 1);
					aa.setDuration(350);
					avend.startAnimation(aa);
				}
			});
		}
	}

	@Override
	public void onUpdatePlaybackPosition(final int sec) {
		// playedTime counts callbacks rather than reading sec. Once it reaches half the duration
		// (integer division, 125 s gives 62), the false-flagged stats request is sent once per
		// playthrough.
		playedTime++;
		if(playedTime>=file.duration/2 && !incViewSent){
			incViewSent=true;
			new VideoReportStats(file.oid, file.vid, curQuality, false).exec();
		}
		runOnUiThread(new Runnable(){
			public void run(){
				if(!seeking){
					seekBar.setProgress(sec);
				}
				((TextView)findViewById(R.id.video_time1)).setText(String.format("%d:%02d", sec/60, sec%60));
				
			}
		});
	}

	@Override
	public void onPlayerReady(final int width, final int height) {
		// Stores the size before the posted resize reads it. ready is set on the calling thread
		// and can turn true before the runnable below has run.
		this.width=width;
		this.height=height;
		runOnUiThread(new Runnable(){
			public void run(){
				if(thumb!=null && thumb.getParent()!=null)
					((ViewGroup)thumb.getParent()).removeView(thumb);
				Log.i("vk", "VIDEO SIZE = "+NewVideoPlayerActivity.this.width+"x"+NewVideoPlayerActivity.this.height);
				resize();
				findViewById(R.id.video_progress_wrap).setVisibility(View.GONE);
				player.play();
				Log.i("vk", "t = "+(System.currentTimeMillis()-startTime));
				new VideoReportStats(file.oid, file.vid, curQuality, true).exec();
				((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
				// showUI's 5 s hide is replaced by a 3 s one for the first appearance.
				showUI();
				hideUI(3000);
				playing=true;
			}
		});
		ready=true;
	}
	
	@Override
	public void onError(final int type){
		runOnUiThread(new Runnable(){
			public void run(){
				int text=-1;
				// -1 is the network error, 0 the OS error and 1 the decode error. Any other type
				// shows nothing and leaves the activity open.
				switch(type){
					case -1:
						text=R.string.video_err_network;
						break;
					case 0:
						text=R.string.video_err_os;
						break;
					case 1:
						text=R.string.video_err_decode;
						break;
				}
				// Both OK and cancel finish the activity.
				if(text!=-1){
					new VKAlertDialog.Builder(NewVideoPlayerActivity.this)
							.setTitle(R.string.error)
							.setMessage(text)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							})
							.show();
				}
			}
		});
	}

	@Override
	public void onUpdateBuffered(int percent) {
		// Converts the buffered percent into seconds on the seek bar, e.g. 40% of 300 s gives 120.
		seekBar.setSecondaryProgress((int)(percent/100f*file.duration));
	}

	@Override
	public void onEndOfBuffer() {
		runOnUiThread(new Runnable(){
			public void run() {
				findViewById(R.id.video_progress_wrap).setVisibility(View.VISIBLE);
			}
		});
		
	}

	@Override
	public void onPlaybackResumed() {
		runOnUiThread(new Runnable(){
			public void run() {
				findViewById(R.id.video_progress_wrap).setVisibility(View.GONE);
			}
		});
		
	}
	
	private class CallStateReceiver extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.i("vk", "call state is "+state+"; "+playing);
			// Any non-idle call state while playing pauses once. Returning to idle resumes only a
			// pause this listener made. playing is not changed, so the button keeps its pause
			// icon.
			if(!pausedByCall && state!=TelephonyManager.CALL_STATE_IDLE && playing){
				pausedByCall=true;
				player.pause();
			}
			if(pausedByCall && state==TelephonyManager.CALL_STATE_IDLE){
				pausedByCall=false;
				player.play();
			}
		}
	}
	
	public void resize(){
		if(texView!=null){
			// realW and realH are the app's usable display size. w and h are the full physical
			// screen, from getRealSize on API 17+ or the getRawWidth/getRawHeight methods through
			// reflection, falling back to the usable size if those fail.
			int realW=getResources().getDisplayMetrics().widthPixels;
			int realH=getResources().getDisplayMetrics().heightPixels;
			int w=realW;
			int h=realH;
			if(Build.VERSION.SDK_INT>=17){
				Point size=new Point();
				((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
				w=size.x;
				h=size.y;
			}else{
				try {
					WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					Method mGetRawW = Display.class.getMethod("getRawWidth");

					w = (Integer) mGetRawW.invoke(mWindowManager.getDefaultDisplay());
					h = (Integer) mGetRawH.invoke(mWindowManager.getDefaultDisplay());
				} catch (Exception e) {
					w=realW;
					h=realH;
				}
			}
			// On the first call the TextureView is laid out over the whole physical screen. Later
			// calls only change its scale and translation.
			if(firstResize){
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(w, h);
				texView.setLayoutParams(lp);
			}
			float realAspectRatio=(float)realW/(float)realH;
			float videoAspectRatio=(float)width/(float)height;
			float sx=1, sy=1, tx=0, ty=0;
			// Fit mode shrinks the axis where the video is relatively smaller, and fill mode flips
			// the test so the other axis grows past the screen. Example: a 1280x720 screen and a
			// 640x480 video in fit mode give ratio 720/480=1.5 and sx=640*1.5/1280=0.75, with
			// sy=1.
			if(!fillScreen ? videoAspectRatio<realAspectRatio : videoAspectRatio>realAspectRatio){
				float ratio=(float)h/(float)height;
				sx=(float)width*ratio/w;
			}else{
				float ratio=(float)w/(float)width;
				sy=(float)height*ratio/h;
			}
			
			// Re-center the view when it is laid out over the full physical screen
			if(uiVisibility==0 || (firstResize && (w!=realW || h!=realH))){
				// Shifts by half the size difference, e.g. a physical width of 1280 against a
				// usable 1184 gives tx=-48.
				tx=-(w-realW)/2;
				ty=-(h-realH)/2;
			}
			
			Log.i("vk", "Video scale: "+sx+", "+sy);
			// The first call applies values instantly and later calls animate for 300 ms.
			// Translation is animated only toward a nonzero target or back to 0 from a nonzero
			// value.
			if(firstResize){
				firstResize=false;
				texView.setTranslationX(tx);
				texView.setTranslationY(ty);
				texView.setScaleX(sx);
				texView.setScaleY(sy);
			}else{
				ObjectAnimator oa1=ObjectAnimator.ofFloat(texView, "scaleX", sx);
				ObjectAnimator oa2=ObjectAnimator.ofFloat(texView, "scaleY", sy);
				AnimatorSet set=new AnimatorSet();
				AnimatorSet.Builder b=set.play(oa1).with(oa2);
				if(tx!=0)
					b.with(ObjectAnimator.ofFloat(texView, "translationX", tx));
				if(texView.getTranslationX()!=0 && tx==0)
					b.with(ObjectAnimator.ofFloat(texView, "translationX", 0));
				if(ty!=0)
					b.with(ObjectAnimator.ofFloat(texView, "translationY", ty));
				if(texView.getTranslationY()!=0 && ty==0)
					b.with(ObjectAnimator.ofFloat(texView, "translationY", 0));
				set.setDuration(300);
				set.setInterpolator(new DecelerateInterpolator());
				set.start();
			}
		}
		if(surface!=null){
			// The SurfaceView path sizes the view itself from video_root's current size, centred.
			// Example: a 1280x720 root and a 640x480 video in fit mode give 960x720.
			int viewW=findViewById(R.id.video_root).getWidth();
			int viewH=findViewById(R.id.video_root).getHeight();
			float realAspectRatio=(float)viewW/(float)viewH;
			float videoAspectRatio=(float)width/(float)height;
			if(!fillScreen ? videoAspectRatio<realAspectRatio : videoAspectRatio>realAspectRatio){
				float ratio=(float)viewH/(float)height;
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams((int)((float)width * ratio), viewH);
				lp.gravity=Gravity.CENTER;
				surface.setLayoutParams(lp);
			}else{
				float ratio=(float)viewW/(float)width;
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(viewW, (int)((float)height * ratio));
				lp.gravity=Gravity.CENTER;
				surface.setLayoutParams(lp);
			}
		}
	}
	
}
