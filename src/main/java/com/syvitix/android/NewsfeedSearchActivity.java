/*
 * Hosts a NewsView in search mode under an action bar SearchView. A query passed as the "q" extra
 * is searched at once, and shortly after, the focus is cleared and the keyboard hidden. Each later
 * submit from the SearchView replaces the query and reloads the results. The SearchView is built
 * in onCreate and placed into the menu by onCreateOptionsMenu, which depends on onCreate having
 * run first.
 */
package com.syvitix.android;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.lang.reflect.Field;

public class NewsfeedSearchActivity extends SherlockActivity {

	private SearchView searchView;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String q=getIntent().getStringExtra("q");
		NewsView view=new NewsView(this, true);
		view.initWithSearch();
		// An empty or missing query leaves the results unloaded until the user submits one.
		if(q!=null && q.length()>0){
			view.setSearchQuery(q);
			view.loadData(true);
			// After 200 ms, the view holding focus loses it and the soft keyboard is dismissed.
			view.postDelayed(new Runnable() {
				public void run() {
					if(getCurrentFocus()!=null){
						((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						getCurrentFocus().clearFocus();
					}
				}
			}, 200);
		}
		// Making the news view focusable lets it take focus from the search field, as
		// onQueryTextSubmit does.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		setContentView(view);
		
		
		searchView=new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		// Reads private SearchView fields through reflection to swap the search icon and lighten
		// the hint color. If a field is missing or has another type, the exception is swallowed
		// and the default look stays.
		try{
			Field f;
			f=SearchView.class.getDeclaredField("mSearchButton");
			f.setAccessible(true);
			ImageView iv=(ImageView)f.get(searchView);
			iv.setImageResource(R.drawable.ic_ab_search);
			f=SearchView.class.getDeclaredField("mSearchPlate");
			f.setAccessible(true);
			LinearLayout sp=(LinearLayout)f.get(searchView);
			TextView tv=(TextView)sp.getChildAt(0);
			tv.setHintTextColor(0x80ffffff);
		}catch(Exception x){}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				view.setSearchQuery(query);
				view.loadData(true);
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				view.requestFocus();
				return true;
			}
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		// The search field starts expanded and shows the incoming query without submitting it
		// again.
		searchView.setIconified(false);
		searchView.setQuery(q, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem it=menu.add(R.string.search);
		it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		it.setActionView(searchView);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home)
			onBackPressed();
		// Every item is reported as handled, but only Up acts, by behaving like Back.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses and resumes are reported to AppStateTracker.
		AppStateTracker.onActivityPaused();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppStateTracker.onActivityResumed(this);
	}
}
