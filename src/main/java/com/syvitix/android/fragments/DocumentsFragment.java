/*
 * Shows one owner's documents as a paged list, built entirely in code in onAttach and returned
 * as-is by onCreateView. loadData fetches pages of 100 starting at the current docs.size() and
 * appends them to the shared docs vector, which feeds both the row adapter and the thumbnail
 * adapter; updateList then refreshes the list on the UI thread. Tapping a row opens its URL or, in
 * select mode, returns the document as the activity result. The add menu sends chosen files to
 * UploaderService, and a receiver registered in onCreate puts finished uploads for this owner at
 * the top of the list.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;
import com.syvitix.android.DocumentAttachment;
import com.syvitix.android.DocumentChooserActivity;
import com.syvitix.android.Global;
import com.syvitix.android.PendingDocumentAttachment;
import com.syvitix.android.R;
import com.syvitix.android.UploaderService;
import com.syvitix.android.VKAlertDialog;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.DocsDelete;
import com.syvitix.android.api.DocsGet;
import com.syvitix.android.api.Document;
import com.syvitix.android.data.Groups;
import com.syvitix.android.ui.ErrorView;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.PaddingColorDrawable;

import java.util.HashMap;
import java.util.Vector;

public class DocumentsFragment extends SherlockFragment implements ListImageLoaderWrapper.Listener {
	/**
	 * A negative value is a group (its id is -ownerID); 0 and Global.uid both mean the current
	 * user; Global.uid is used when the "oid" argument is absent.
	 */
	private int ownerID;
	private FrameLayout contentView;
	/**
	 * Set while a page request is running so onScrolledToLastItem cannot start an overlapping one.
	 */
	protected boolean dataLoading = false;
	/**
	 * Recomputed after each page: true while the loaded count is below the server total.
	 */
	protected boolean moreAvailable=false;
	/**
	 * Index in this vector equals list position minus header count; both adapters and all
	 * callbacks read it.
	 */
	private Vector<Document> docs = new Vector<Document>();
	private ListView list;
	private FrameLayout footerView;
	private ProgressBar bigProgress;
	private TextView emptyView;
	/**
	 * Held so onDestroy can cancel an in-flight page request; reset to null when the request
	 * finishes.
	 */
	private APIRequest currentReq;
	/**
	 * Starts true only for the current user, then is replaced by the server flag on every
	 * successful page.
	 */
	private boolean canAdd=false;
	private DocsAdapter adapter;
	private boolean selectMode;
	private ErrorView error;
	private ListImageLoaderWrapper imgWrapper;
	
	private static final int ADD_RESULT = 101;
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity.setTitle(R.string.docs);
		SherlockFragmentActivity 	a = getSherlockActivity();
		a.getSupportActionBar().setDisplayShowTitleEnabled(true);
		a.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		ownerID = getArguments().getInt("oid", Global.uid);
		selectMode=getArguments().getBoolean("select");
		canAdd=ownerID==0 || ownerID==Global.uid;
		contentView = new FrameLayout(activity);
		contentView.setBackgroundColor(0xffffffff);
		footerView = new FrameLayout(activity);
		ProgressBar progress = new ProgressBar(activity);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity = Gravity.CENTER;
		progress.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(progress);
		progress.setVisibility(View.GONE);
		list = new ListView(activity);
		// The footer is not selectable; its only child is the small progress bar that is shown
		// while more pages remain.
		list.addFooterView(footerView, null, false);
		if(list.getAdapter()==null){
			adapter=new DocsAdapter();
			list.setAdapter(adapter);
		}
		list.setDivider(null);
		// Below API 14 a white cache color hint and background keep the list white while it
		// scrolls.
		if(Build.VERSION.SDK_INT<14){
			list.setCacheColorHint(0xffffffff);
			list.setBackgroundColor(0xffffffff);
		}
		list.setVerticalFadingEdgeEnabled(false);
		list.setSelector(R.drawable.highlight);
		list.setDivider(new PaddingColorDrawable(0xffe5e5e5, Global.scale(6)));
		list.setDividerHeight(Global.scale(1));
		list.setVisibility(View.GONE);
		contentView.addView(list);
		// This fragment is the wrapper's listener, so reaching the list end calls
		// onScrolledToLastItem.
		imgWrapper=new ListImageLoaderWrapper(new DocsThumbsAdapter(), list, this);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				// Converts the list position to a docs index.
				pos-=list.getHeaderViewsCount();
				if(selectMode){
					Intent intent = new Intent();
					intent.putExtra("document", (Parcelable) docs.get(pos));
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}else{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(docs.get(pos).url)));
				}
			}
		});
		
		
		// && binds tighter than ||, so the group-admin check applies only to negative owner IDs;
		// other viewers get no long-press menu.
		if(!selectMode && (ownerID==Global.uid || ownerID==0 || ownerID<0 && Groups.isGroupAdmin(-ownerID))){
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int pos, long arg3) {
					final Document doc=docs.get(pos-list.getHeaderViewsCount());
					new VKAlertDialog.Builder(getActivity())
							.setItems(new String[] {getString(R.string.download), getString(R.string.delete)}, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dlg, int item){
									switch(item){
										case 0:
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(doc.url)));
											break;
										case 1:
											confirmAndDelete(doc);
											break;
									}
								}
							}).show();
					return true;
				}
			});
		}
		
		emptyView=new TextView(activity);
		emptyView.setTextColor(0xff777777);
		emptyView.setText(R.string.no_docs);
		emptyView.setTextSize(17);
		emptyView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams elp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		elp.gravity=Gravity.CENTER;
		emptyView.setLayoutParams(elp);
		emptyView.setVisibility(View.GONE);
		contentView.addView(emptyView);
		bigProgress=new ProgressBar(activity);
		FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp2);
		bigProgress.setVisibility(View.VISIBLE);
		contentView.addView(bigProgress);
		// Retry hides the error, shows the spinner and requests again from offset docs.size().
		error=(ErrorView) View.inflate(getActivity(), R.layout.error, null);
		error.setOnRetryListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				error.setVisibility(View.GONE);
				bigProgress.setVisibility(View.VISIBLE);
				loadData();
			}
		});
		error.setVisibility(View.GONE);
		contentView.addView(error);
		// The first page is requested here, before any view is created.
		loadData();
		setHasOptionsMenu(true);
	}
	
	public void loadData(){
		dataLoading=true;
		// Offset is the loaded count: after one full page of 100 the next request asks for offset
		// 100.
		currentReq=new DocsGet(ownerID, docs.size(), 100).setCallback(new DocsGet.Callback(){
			public void success(int total, Vector<Document> _docs, boolean _canAdd){
				canAdd=_canAdd;
				getSherlockActivity().invalidateOptionsMenu();
				docs.addAll(_docs);
				bigProgress.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				// Example: total 250 gives true after 100 and 200 loaded, false after 250, which
				// hides the footer spinner.
				moreAvailable=docs.size()<total;
				footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				updateList();
				dataLoading=false;
				// The empty text depends on the server total, not the list size; updateList hides
				// it again once docs is non-empty.
				if(total==0)
					emptyView.setVisibility(View.VISIBLE);
				currentReq=null;
			}
			public void fail(int ecode, String emsg){
				currentReq=null;
				dataLoading=false;
				// A failure with nothing loaded replaces the spinner with the error view; a later
				// page failure only toasts and keeps the loaded rows.
				if(docs.size()==0){
					error.setErrorInfo(ecode, emsg);
					Global.showViewAnimated(error, true, 300);
					Global.showViewAnimated(bigProgress, false, 300);
				}else{
					Toast.makeText(getActivity(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}
		}).exec(contentView);
	}
	
	/**
	 * Rows are built directly from docs; getItem returns null, so the click handlers read docs
	 * themselves.
	 */
	private class DocsAdapter extends BaseAdapter{
		public int getCount() {
			return docs.size();
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View v, ViewGroup vg) {
			if(v==null)
				v=View.inflate(getActivity(), R.layout.documents_item, null);
			Document d=docs.get(pos);
			((TextView)v.findViewById(R.id.docs_item_title)).setText(d.title);
			((TextView)v.findViewById(R.id.docs_item_type)).setText(d.ext.toUpperCase().substring(0, Math.min(d.ext.length(), 4)));
			String info=d.ext+", "+Global.langFileSize(d.size, getResources());
			((TextView)v.findViewById(R.id.docs_item_info)).setText(info);
			// Only thumbnails the wrapper already holds are set here; otherwise the image is
			// cleared so a recycled row keeps no old picture until imageLoaded fills it.
			if(d.thumb!=null && imgWrapper.isAlreadyLoaded(d.thumb))
				((ImageView)v.findViewById(R.id.docs_item_thumb)).setImageBitmap(imgWrapper.get(d.thumb));
			else
				((ImageView)v.findViewById(R.id.docs_item_thumb)).setImageBitmap(null);
			return v;
		}
		
	}
	
	/**
	 * Supplies the wrapper with at most one thumbnail URL per document, none when thumb is null.
	 */
	private class DocsThumbsAdapter extends ListImageLoaderAdapter{
		@Override
		public int getImageCountForItem(int item) {
			return (docs.get(item).thumb!=null) ? 1 : 0;
		}
		@Override
		public String getImageURL(int item, int image) {
			return docs.get(item).thumb;
		}
		@Override
		public int getItemCount() {
			return docs.size();
		}
		@Override
		public void imageLoaded(int item, int image, final Bitmap bmp) {
			// Only visible rows are updated; the child index is relative to the first visible
			// position, e.g. first visible 5 and position 7 give child 2.
			int p=item+list.getHeaderViewsCount();
			if(p>=list.getFirstVisiblePosition() && p<=list.getLastVisiblePosition()){
				final View v=list.getChildAt(p-list.getFirstVisiblePosition());
				// The bitmap is applied through a post on the content view, so the view change
				// runs on the UI thread.
				contentView.post(new Runnable(){
					public void run(){
						if(v==null) return;
						View thumbView=v.findViewById(R.id.docs_item_thumb);
						if(thumbView!=null)
							((ImageView)thumbView).setImageBitmap(bmp);
					}
				});
			}
		}
	}

	/**
	 * Starts the next page only when more remain and no request is running.
	 */
	public void onScrolledToLastItem() {
		if(moreAvailable && !dataLoading){
			loadData();
		}
	}
	
	public void onScrollStarted(){}
	
	public void onScrollStopped(){}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return contentView;
	}
	
	/**
	 * Cancels any pending page request; unregisterReceiver throws if the receiver is not
	 * registered, and that exception is ignored.
	 */
	public void onDestroy() {
		super.onDestroy();
		if(currentReq!=null)
			currentReq.cancel();
		try{
			VKApplication.context.unregisterReceiver(receiver);
		}catch(Exception x){}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Shows the add menu for the current user's documents or when the last page reported that
		// adding is allowed.
		if(ownerID==Global.uid || ownerID==0 || canAdd){
            inflater.inflate(R.menu.docs, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.add:
				Intent i=new Intent(getActivity(), DocumentChooserActivity.class);
				i.putExtra("no_my", true);
				i.putExtra("limit", 100);
				startActivityForResult(i, ADD_RESULT);
				break;
		}
		return true;
	}
	
	/**
	 * Each chosen document starts its own UploaderService upload of type 4; for a group the
	 * group_id goes in req_params. Results arrive later through the receiver.
	 */
	public void onActivityResult(int reqCode, int resCode, Intent data){
		if(reqCode==ADD_RESULT && resCode==Activity.RESULT_OK){
			for(Parcelable a:data.getParcelableArrayListExtra("documents")){
				PendingDocumentAttachment att=(PendingDocumentAttachment) a;
				Intent intent=new Intent(getActivity(), UploaderService.class);
				intent.putExtra("new", 1);
				intent.putExtra("file", att.url);
				intent.putExtra("id", att.did);
				intent.putExtra("type", 4);
				if(ownerID<0){
					HashMap<String, String> hp=new HashMap<String, String>();
					hp.put("group_id", String.valueOf(-ownerID));
					intent.putExtra("req_params", hp);
				}
				getActivity().startService(intent);
			}
		}
	}

	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Turns each finished DocumentAttachment upload into a Document and puts it at index
			// 0.
			if("com.syvitix.android.UPLOAD_DONE".equals(intent.getAction())){
				Attachment a=intent.getParcelableExtra("attachment");
				if(a instanceof DocumentAttachment){
					DocumentAttachment da=(DocumentAttachment)a;
					// Drops uploads for other owners; ownerID 0 accepts uploads owned by the
					// current user.
					if(da.oid!=ownerID && !(ownerID==0 && da.oid==Global.uid))
						return;
					Document d=new Document();
					d.did=da.did;
					d.oid=da.oid;
					d.size=da.size;
					d.thumb=da.thumb;
					d.title=da.title;
					d.url=da.url;
					// The extension is the text after the last dot, e.g. "report.final.pdf" gives
					// "pdf"; a title with no dot gives the whole title.
					String[] ts=da.title.split("\\.");
					d.ext=ts[ts.length-1];
					docs.add(0, d);
					updateList();
				}
			}
		}		
	};

	/**
	 * Runs the refresh on the UI thread, so it can be called from request callbacks and broadcasts
	 * alike.
	 */
	public void updateList(){
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				adapter.notifyDataSetChanged();
				if(docs.size()>0)
					emptyView.setVisibility(View.GONE);
				imgWrapper.updateImages();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Thumbnail loading runs only while the fragment is resumed and is stopped again in
		// onPause.
		imgWrapper.activate();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		imgWrapper.deactivate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.UPLOAD_DONE");
		// Registered on the application context with a permission, so only senders holding that
		// permission can deliver; it stays registered until onDestroy.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.android.permission.ACCESS_DATA", null);
	}
	
	/**
	 * Asks for confirmation; only "yes" calls doDelete, and "no" just closes the dialog.
	 */
	private void confirmAndDelete(final Document doc){
		new VKAlertDialog.Builder(getActivity())
				.setTitle(R.string.confirm)
				.setMessage(R.string.document_delete_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						doDelete(doc);
					}
				})
				.setNegativeButton(R.string.no, null).show();
	}

	private void doDelete(final Document doc){
		new DocsDelete(doc.oid, doc.did)
		.setCallback(new DocsDelete.Callback() {
			
			@Override
			public void success() {
				// The row is removed only after the server confirms; on failure the list is
				// unchanged and a toast is shown, with err_text for code -1.
				docs.remove(doc);
				updateList();
			}
			
			@Override
			public void fail(int ecode,String emsg) {
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		})
		.wrapProgress(getActivity())
		.exec(getActivity());
	}
}
