/*
 * A search screen that combines an instant local search over friends and groups with a delayed
 * network hint search. Each keystroke reruns the local search at once, cancels any running
 * request, clears the global results and reposts two runnables on the content view: a local search
 * after 200 ms and a network search after 300 ms. Both searches fill localResults and
 * globalResults. ResultsAdapter shows them as two sections, and ResultsImagesAdapter reads the
 * same lists for photo loading. updateList must follow every change to the lists. A query that
 * parses as a profile link or @name adds a row with uid 0, which opens that link instead of a
 * profile.
 */
package com.syvitix.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.syvitix.android.api.Group;
import com.syvitix.android.api.SearchGetHints;
import com.syvitix.android.data.Friends;
import com.syvitix.android.data.Groups;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.LoadMoreFooterView;
import com.syvitix.android.ui.MultiSectionAdapter;
import com.syvitix.android.ui.PaddingColorDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickSearchActivity extends SherlockActivity{
	private static final int SPEECH_RESULT=101;
	/**
	 * Upper bound on content width in pixels; updateWidth pads both sides when the screen is
	 * wider.
	 */
	private final static int MAX_WIDTH=Global.scale(400f);
	private ArrayList<UserProfile> localResults=new ArrayList<UserProfile>();
	private ArrayList<UserProfile> globalResults=new ArrayList<UserProfile>();
	private ResultsAdapter adapter;
	private LoadMoreFooterView footerProgress;
	private ListImageLoaderWrapper imgLoader;
	/**
	 * Network request in flight, or null; typing cancels it so stale hints never reach
	 * globalResults.
	 */
	private APIRequest searchReq;
	private boolean dataLoading=false;
	/**
	 * Pending delayed searches; null means nothing is posted, and the next keystroke then creates
	 * a fresh runnable.
	 */
	private Runnable searchRunnable;
	private Runnable localSearchRunnable;
	private EditText field;
	/**
	 * Path part of the last query that parsed as a link, read when the uid-0 row is clicked.
	 */
	private String link="";
	private LinearLayout contentView;
	private FrameLayout wrap;
	private View box;
	private ListView list;
	private TextView emptyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		contentView=new LinearLayout(this);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setBackgroundColor(0xFF232833);

		box=View.inflate(this, R.layout.quick_search_box, null);
		contentView.addView(box);
		// Bottom fading is turned off so only the top edge fades under the search box.
		list=new ListView(this){
			@Override
			protected float getBottomFadingEdgeStrength() {
				return 0;
			}
		};
		// Older platforms draw scrolling lists using the cache colour, so it is set to the screen
		// background.
		if(Build.VERSION.SDK_INT<11){
			list.setBackgroundColor(0xFF232833);
			list.setCacheColorHint(0xFF232833);
		}
		footerProgress=new LoadMoreFooterView(this);
		footerProgress.getProgressBar().setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		// The footer cannot be selected and serves as the spinner while a network search is
		// pending.
		list.addFooterView(footerProgress, null, false);
		footerProgress.setVisible(false);
		list.setAdapter(adapter=new ResultsAdapter());
		list.setSelector(new ColorDrawable(0));
		list.setDivider(new PaddingColorDrawable(0x3F000000, Global.scale(6)));
		list.setDividerHeight(Global.scale(1));
		list.setVerticalFadingEdgeEnabled(true);
		list.setFadingEdgeLength(Global.scale(15));
		emptyView=new TextView(this);
		emptyView.setText(R.string.nothing_found);
		emptyView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		emptyView.setPadding(0, Global.scale(30), 0, 0);
		emptyView.setTextSize(17);
		emptyView.setTextColor(0xAAffffff);
		wrap=new FrameLayout(this);
		wrap.addView(list);
		// The empty label sits over the list in the same frame; updateList decides whether it
		// shows.
		wrap.addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		contentView.addView(wrap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(contentView);
		imgLoader=new ListImageLoaderWrapper(new ResultsImagesAdapter(), list, new ListImageLoaderWrapper.Listener() {
			@Override
			public void onScrollStopped() {		
			}
			
			@Override
			public void onScrollStarted() {
				// Hide the keyboard once the user starts scrolling the results
				if(getCurrentFocus()!=null){
					View focused=getCurrentFocus();
					focused.clearFocus();
					((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
				}
			}
			@Override
			public void onScrolledToLastItem() {
			}
		});
		imgLoader.updateImages();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> lst, View vw, int pos, long d) {
				// id 0 is the "open link" item
				if(d==0){
					Intent _int=new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/"+link));
					startActivity(_int);
				}else{
					Bundle args = new Bundle();
					// Negative ids come from groups (searchLocal stores them as -g.id) and are
					// passed on unchanged.
					args.putInt("id", (int) d);
					Navigate.to("ProfileFragment", args, QuickSearchActivity.this);
				}
			}
		});
		
		field=(EditText)findViewById(R.id.quick_search_box);
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				findViewById(R.id.quick_search_clear).setVisibility(s.length()>0 ? View.VISIBLE : View.GONE);
				searchLocal(s.toString());
				if(s.length()>0)
					footerProgress.setVisible(true);
				if(searchReq!=null){
					searchReq.cancel();
					searchReq=null;
				}
				globalResults.clear();
				updateList();
			
				// Debounce network and local searches while typing
				if(searchRunnable!=null)
					contentView.removeCallbacks(searchRunnable);
				else
					searchRunnable=new SearchRunnable();
				// For example, typing a, b, c quickly reposts the runnable each time, so one
				// network query fires 300 ms after the last key; it reads the field text at run
				// time.
				contentView.postDelayed(searchRunnable, 300);
				
				if(localSearchRunnable!=null)
					contentView.removeCallbacks(localSearchRunnable);
				else
					localSearchRunnable=new LocalSearchRunnable();
				contentView.postDelayed(localSearchRunnable, 200);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		findViewById(R.id.quick_search_voice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startVoiceRecognizer();
			}
		});
		if(!voiceSearchAvailable()){
			findViewById(R.id.quick_search_voice).setVisibility(View.GONE);
		}
		findViewById(R.id.quick_search_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				field.setText("");
			}
		});
		// Pressing the keyboard action hides the keyboard and runs any pending network search at
		// once instead of waiting out the delay. If nothing is pending, only the keyboard is
		// hidden.
		field.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if(searchRunnable!=null){
					contentView.removeCallbacks(searchRunnable);
					searchRunnable.run();
					searchRunnable=null;
				}
				return true;
			}
		});
		// Initial state: the clear button is hidden and the list shows up to 30 friends.
		findViewById(R.id.quick_search_clear).setVisibility(View.GONE);
		searchLocal("");
		updateWidth();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		imgLoader.activate();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		imgLoader.deactivate();
	}	
	
	/**
	 * An empty query clears the global section and the spinner without sending a request.
	 * Otherwise the success callback rebuilds globalResults: an optional link row first, then the
	 * hints whose uid is not already in localResults.
	 */
	private void searchFromNetwork(final String q) {
		if(q.length()==0){
			globalResults.clear();
			updateList();
			footerProgress.setVisible(false);			
		}else{
			dataLoading=true;
			updateList();
			searchReq = new SearchGetHints(q).setCallback(new SearchGetHints.Callback() {
				public void success(final List<UserProfile> res) {
					searchReq = null;
					globalResults.clear();
					// If the query looks like a profile link or @screen_name, offer to open it
					try {
						// Matches an optional http(s)://, an optional vk.com or vkontakte.ru host,
						// an optional slash and one path token. Because the host is optional, a
						// bare word like "abc" also matches and gives link "abc".
						// "vk.com/some_page" gives "some_page".
						Matcher m = Pattern.compile("^(?:(?:http|https)://)?(?:vk\\.com|vkontakte\\.ru)?/?([a-zA-Z0-9_\\.\\?=&%-]+)$").matcher(q);
						if (m.matches()) {
							link = m.group(1);
							// Numeric id forms such as id123 or club45 get no link row.
							if (!(link.matches("id[0-9]+") || link.matches("club[0-9]+"))) {
								UserProfile ax = new UserProfile();
								ax.fullName = getString(R.string.attach_link);
								ax.university = "vk.com/" + link;
								globalResults.add(ax);
							}
						}else{
							// Second form, "@name": "@abc" gives link "abc".
							m = Pattern.compile("^@([a-zA-Z0-9_\\.-]+)$").matcher(q);
							if(m.matches()){
								link=m.group(1);
								UserProfile ax = new UserProfile();
								ax.fullName = getString(R.string.attach_link);
								ax.university = "vk.com/" + link;
								globalResults.add(ax);
							}
						}
					} catch (Exception e) {
						Log.w("vk", e);
					}
					// Skip results already shown in the local section
					for (UserProfile h : res) {
						boolean ap = false;
						// Duplicates are found by comparing uids; a hint with uid 5 is dropped
						// when a local row also has uid 5.
						for (UserProfile lr : localResults) {
							if (h.uid == lr.uid) {
								ap = true;
								break;
							}
						}
						if (!ap)
							globalResults.add(h);
					}
					footerProgress.setVisible(false);
					dataLoading=false;
					updateList();
				}
				
				public void fail(int ecode, String emsg) {
					searchReq = null;
					// Duration 0 is Toast.LENGTH_SHORT; error code -1 selects a different message.
					Toast.makeText(QuickSearchActivity.this, ecode == -1 ? R.string.err_text : R.string.error, 0).show();
					footerProgress.setVisible(false);
					dataLoading=false;
					updateList();
				}
			}).exec(this);
		}
	}
	
	/**
	 * True when at least one installed activity handles the speech recognition intent; otherwise
	 * the voice button is hidden.
	 */
	private boolean voiceSearchAvailable(){
		Intent i=new Intent("android.speech.action.RECOGNIZE_SPEECH");
		return getPackageManager().queryIntentActivities(i, 0).size()>0;
	}
	
	/**
	 * The result arrives in onActivityResult, which puts the first recognised phrase into the
	 * field and so triggers the normal text-watcher searches.
	 */
	private void startVoiceRecognizer(){
		Intent i=new Intent("android.speech.action.RECOGNIZE_SPEECH");
		i.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
		i.putExtra("android.speech.extra.MAX_RESULTS", 10);
		startActivityForResult(i, SPEECH_RESULT);
	}
	
	/**
	 * A non-empty query lists matching friends, then matching groups turned into profile rows. An
	 * empty or null query lists the first 30 friends. Afterwards every row with uid >= 0 is
	 * replaced by a rebuilt copy, and the list is refreshed.
	 */
	private void searchLocal(String _q) {
		if(_q!=null && _q.length()!=0){
			localResults.clear();
			localResults.addAll(Friends.search(_q));
			List<Group> groups=Groups.search(_q);
			ArrayList<Integer> iLut=new ArrayList<Integer>();
			for(Group g:groups){
				// Ids already seen are skipped, so a group returned twice is listed once.
				if(iLut.contains(g.id))
					continue;
				iLut.add(g.id);
				// Groups are stored with negative ids
				UserProfile u=new UserProfile();
				// Negating the group id keeps group rows apart from users; getView and the click
				// handler branch on the sign.
				u.uid=-g.id;
				u.fullName=g.name;
				u.photo=g.photo;
				// The subtitle comes from the type: 2 is a public page, 1 is an event (closed when
				// isClosed > 0), and anything else is a group that is open (0), closed (1) or
				// private (other).
				switch(g.type){
				case 2:
					u.university=getString(R.string.public_page);
					break;
				case 1:
					u.university=getString(g.isClosed>0 ? R.string.closed_event : R.string.open_event);
					break;
				default:
					u.university=getString(g.isClosed==0 ? R.string.open_group : g.isClosed==1 ? R.string.closed_group : R.string.private_group);
					break;
				}
				
				localResults.add(u);
			}
		}else{
			localResults.clear();
			Friends.getFriends(localResults);
			// Trims in place; for example, 45 friends leave 30.
			if(localResults.size()>30)
				localResults.subList(30, localResults.size()).clear();
		}
		// Each user row is rebuilt rather than edited, so the objects from Friends stay unchanged.
		// Users with uid > 0 get a null subtitle, which selects the one-line layout.
		for(int i=0;i<localResults.size();i++){
			UserProfile u=localResults.get(i);
			if(u.uid>=0){
				UserProfile uu=new UserProfile();
				uu.uid=u.uid;
				uu.photo=u.photo;
				uu.firstName=u.firstName;
				uu.lastName=u.lastName;
				uu.fullName=uu.firstName+" "+uu.lastName;
				if(u.uid>0){
					uu.online=u.online;
					uu.university=null;
				}
				localResults.set(i, uu);
			}
		}
		updateList();
	}
	
	@Override
	public void onActivityResult(int reqCode, int res, Intent data){
		// Only successful speech results are used, and only their first entry.
		if(reqCode==SPEECH_RESULT && res==RESULT_OK){
			ArrayList<String> r=data.getStringArrayListExtra("android.speech.extra.RESULTS");
			if(r.size()>0){
				field.setText(r.get(0));
			}
		}
	}
	
	/**
	 * Section 0 holds local results and section 1 holds global ones. The header shows only on
	 * section 1 and only while it has rows.
	 */
	private class ResultsAdapter extends MultiSectionAdapter{

		@Override
		public int getExtraViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemCount(int section) {
			switch(section){
			case 0:
				return localResults.size();
			case 1:
				return globalResults.size();
			}
			return 0;
		}

		@Override
		public long getItemId(int section, int position) {
			try{
				// The row id is the profile uid; an index out of range yields -1.
				return (section==0 ? localResults : globalResults).get(position).uid;
			}catch(Exception e){
			}
			return -1;
		}

		@Override
		public int getItemViewType(int section, int position) {
			UserProfile u=(section==0 ? localResults : globalResults).get(position);
			// The view type follows whether a subtitle exists, matching the layout getView
			// inflates, so recycled views always have the right layout.
			return u.university!=null ? 2 : 0;
		}

		@Override
		public int getSectionCount() {
			return 2;
		}

		@Override
		public String getSectionTitle(int section) {
			return section==1 ? getString(R.string.search_global) : "";
		}

		@Override
		public View getView(int section, int position, View convertView) {
			UserProfile u=(section==0 ? localResults : globalResults).get(position);
			if(convertView==null){
				convertView=View.inflate(QuickSearchActivity.this, u.university!=null ? R.layout.quick_search_item_subtitle : R.layout.quick_search_item, null);
			}
			// The first row of each section gets its own background.
			convertView.setBackgroundResource(position==0 ? R.drawable.highlight_left_menu_first : R.drawable.highlight_left_menu);
			convertView.setPadding(Global.scale(13), 0, Global.scale(13), 0);
			if(u.verified){
				// Append the verified badge as an inline image after the name
				SpannableStringBuilder sb=new SpannableStringBuilder();
				sb.append(u.fullName);
				// A one-character span carries the badge image, which is drawn in place of that
				// character.
				Spannable s=Spannable.Factory.getInstance().newSpannable("F");
				Drawable c=getResources().getDrawable(R.drawable.ic_verified);
				c.setBounds(0, 0, c.getIntrinsicWidth(), c.getIntrinsicHeight());
				s.setSpan(new ImageSpan(c, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
				// A non-breaking space keeps the badge on the same line as the last word of the
				// name.
				sb.append("\u00A0");
				sb.append(s);
				((TextView)convertView.findViewById(R.id.flist_item_text)).setText(sb);
			}else{
				((TextView)convertView.findViewById(R.id.flist_item_text)).setText(u.fullName);
			}
			if(u.university!=null){
				((TextView)convertView.findViewById(R.id.flist_item_subtext)).setText(u.university);
			}
			// The link row gets a link icon. Other rows get a cached photo if present, otherwise a
			// user placeholder for positive uids and a group placeholder for the rest.
			if(u.uid==0){
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.ic_left_link);
			}
			else if(imgLoader.isAlreadyLoaded(u.photo))
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(u.photo));
			else
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageResource(u.uid>0 ? R.drawable.user_placeholder_dark : R.drawable.group_placeholder_dark);
			// The online marker shows only for users with online > 0; value 1 picks one icon and
			// any other value picks the mobile icon.
			convertView.findViewById(R.id.flist_item_online).setVisibility(u.uid>0 && u.online>0 ? View.VISIBLE : View.GONE);
			((ImageView)convertView.findViewById(R.id.flist_item_online)).setImageResource(u.online==1 ? R.drawable.ic_left_online : R.drawable.ic_left_online_mobile);
			return convertView;
		}

		@Override
		public boolean isSectionHeaderVisible(int section) {
			return section==1 && globalResults.size()>0;
		}

		@Override
		public void setHeaderStyle(TextView tv) {
			tv.setBackgroundResource(R.drawable.bg_left_header);
			tv.setTextColor(0xFF499AD2);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tv.setPadding(Global.scale(13), Global.scale(4), Global.scale(13), Global.scale(6));
			tv.setTypeface(Global.boldFont);
			// setAllCaps exists only from API 14.
			if(Build.VERSION.SDK_INT>13){
				tv.setAllCaps(true);
			}
		}
		
	}

	/**
	 * Gives the image loader the same sections and rows as ResultsAdapter; the uid-0 link row has
	 * no image.
	 */
	private class ResultsImagesAdapter extends MultiSectionImageLoaderAdapter{

		@Override
		public int getImageCountForItem(int section, int position) {
			return adapter.getItemId(section, position)==0 ? 0 : 1;
		}

		@Override
		public String getImageURL(int section, int position, int imageIndex) {
			return (section==0 ? localResults : globalResults).get(position).photo;
		}

		@Override
		public int getItemCount(int section) {
			return adapter.getItemCount(section);
		}

		@Override
		public int getSectionCount() {
			return adapter.getSectionCount();
		}

		@Override
		public void imageLoaded(int section, int position, final Bitmap bmp) {
			section+=list.getHeaderViewsCount();
			// Only a row inside the visible range is updated here; other rows take the bitmap from
			// the loader cache when getView runs.
			if(section>=list.getFirstVisiblePosition() && section<=list.getLastVisiblePosition()){
				final View v=list.getChildAt(section-list.getFirstVisiblePosition());
				// The view change is posted to the UI thread, where view updates must happen.
				runOnUiThread(new Runnable(){
					public void run(){
						if(v==null)return;
						View photo=v.findViewById(R.id.flist_item_photo);
						if(photo!=null){
							((ImageView)photo).setImageBitmap(bmp);
						}
					}
				});
			}
		}

		@Override
		public boolean isSectionHeaderVisible(int section) {
			return adapter.isSectionHeaderVisible(section);
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration _c){
		super.onConfigurationChanged(_c);
		updateWidth();
	}
	
	// Center the content on wide screens
	private void updateWidth(){
		int w=getResources().getDisplayMetrics().widthPixels;
		if(w>MAX_WIDTH){
			// For example, a 1000 px screen with a 600 px limit gives off = 400, which is 200 px
			// on each side.
			int off=(w-MAX_WIDTH);
			contentView.setPadding(off/2, 0, off/2, 0);
		}else{
			contentView.setPadding(0, 0, 0, 0);
		}
	}
	
	
	/**
	 * The empty label shows only when there are no rows and no spinner, so "nothing found" does
	 * not appear while a network search is pending. Image loading is posted so it runs after the
	 * list has laid out its new rows.
	 */
	private void updateList(){
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(adapter.getCount()==0 && !footerProgress.isVisible() ? View.VISIBLE : View.GONE);
		list.post(new Runnable(){
			public void run() {
				imgLoader.updateImages();
			}
		});
	}
	
	private class SearchRunnable implements Runnable{
		public void run() {
			// Clearing the field first lets onTextChanged post a new runnable and tells the
			// keyboard-action handler that nothing is pending.
			searchRunnable=null;
			searchFromNetwork(field.getText().toString());
		}
	}
	
	private class LocalSearchRunnable implements Runnable{
		public void run() {
			localSearchRunnable=null;
			searchLocal(field.getText().toString());
		}
	}
}
