/*
 * Lists the first 50 conversations from MessagesGetDialogs and fills in peer names and photos
 * through Friends.getUsers before showing them. Peers below 2000000000 take their profile from
 * Friends; higher ids are treated as chats and, when they have no photo, get a photo string built
 * from up to four member photos. Each row has up to two images, the peer photo and a small one
 * beside the preview, both loaded by ListImageLoaderWrapper through DialogsImagesAdapter, active
 * between onResume and onPause. The new-message menu opens CreateChatFragment in a wrapper
 * activity, opens it a second time to pick chat members when asked, then creates the chat and
 * reloads.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.DialogEntry;
import com.syvitix.android.FragmentWrapperActivity;
import com.syvitix.android.Global;
import com.syvitix.android.R;
import com.syvitix.android.UserProfile;
import com.syvitix.android.api.MessagesCreateChat;
import com.syvitix.android.api.MessagesGetDialogs;
import com.syvitix.android.data.Friends;
import com.syvitix.android.ui.DialogEntryView;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ErrorView;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;

import java.util.ArrayList;

/**
 * The conversation list (side menu item 3). Its menu picks friends through CreateChatFragment and
 * makes a chat of them.
 */
public class DialogsFragment extends SherlockFragment{
	/**
	 * PICK_RESULT is the first picker round, PICK_CHAT_RESULT the round that picks chat members.
	 */
	private static final int PICK_RESULT=1, PICK_CHAT_RESULT=2;
	private FrameLayout view;
	private ListView list;
	private ProgressBar progress;
	private ErrorView error;
	private ListImageLoaderWrapper imgLoader;
	private ArrayList<DialogEntry> dialogs=new ArrayList<DialogEntry>();
	private DialogsAdapter adapter;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		activity.setTitle(R.string.messages);
		view=new FrameLayout(activity);
		view.setBackgroundColor(0xffffffff);
		list=new ListView(activity);
		list.setAdapter(adapter=new DialogsAdapter());
		list.setSelector(R.drawable.highlight);
		list.setDividerHeight(Global.scale(1));
		view.addView(list);
		EmptyView empty=EmptyView.create(activity);
		empty.setText(R.string.no_dialogs);
		empty.setButtonVisible(false);
		view.addView(empty);
		list.setEmptyView(empty);
		// Hidden at first so only the progress bar shows until the first answer.
		empty.setVisibility(View.GONE);
		progress=new ProgressBar(activity);
		view.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		error=(ErrorView)View.inflate(activity, R.layout.error, null);
		error.setVisibility(View.GONE);
		error.setOnRetryListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				error.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				// The retry swaps the error view back for the spinner and runs the same load
				// again.
				loadData();
			}
		});
		view.addView(error);
		// The wrapper asks DialogsImagesAdapter which URLs the rows of list need.
		imgLoader=new ListImageLoaderWrapper(new DialogsImagesAdapter(), list, null);
		setHasOptionsMenu(true);
		// Loading starts at attach; the callbacks use the views built just above.
		loadData();
		// The friend picker of the menu lists the stored friends
		Friends.reload(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return view;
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

	public void loadData(){
		// Offset 0, count 50: only the first 50 conversations are fetched and the total is not
		// used.
		new MessagesGetDialogs(0, 50).setCallback(new MessagesGetDialogs.Callback(){
			@Override
			public void success(final ArrayList<DialogEntry> result, int total){
				// Names, online marks and photos of the peers, chat members and senders
				ArrayList<Integer> uids=new ArrayList<Integer>();
				// The user's own id is included so getSmallPhoto can show the own photo beside
				// outgoing messages.
				uids.add(Global.uid);
				for(DialogEntry e:result){
					if(e.profile.uid<2000000000){
						uids.add(e.profile.uid);
					}else{
						// For a chat, the last message's sender is needed for the small photo.
						uids.add(e.lastMessage.sender);
						// For a chat without a photo, extra holds comma-separated member ids whose
						// profiles the combined photo needs.
						if(e.profile.photo==null && e.profile.extra!=null)
							for(String id:e.profile.extra.split(","))
								uids.add(Integer.parseInt(id));
					}
				}
				Friends.getUsers(uids, new Friends.GetUsersCallback(){
					@Override
					public void onUsersLoaded(ArrayList<UserProfile> users){
						for(DialogEntry e:result){
							if(e.profile.uid<2000000000){
								// getFromAll returns a blank placeholder for an id getUsers could
								// not load, so that row gets an empty name instead of failing.
								UserProfile u=Friends.getFromAll(e.profile.uid);
								e.profile.fullName=u.fullName;
								e.profile.photo=u.photo;
								e.profile.online=u.online;
								e.profile.f=u.f;
							}else if(e.profile.photo==null && e.profile.extra!=null){
								// The string is "M" plus one "|"-separated photo per member for
								// the first four ids only; members 11,12,13,14,15 give "M|" and
								// the photos of 11 to 14.
								String photo="M";
								String[] ids=e.profile.extra.split(",");
								for(int i=0;i<ids.length && i<4;i++)
									photo+="|"+Friends.getFromAll(Integer.parseInt(ids[i])).photo;
								e.profile.photo=photo;
							}
						}
						// The list is replaced only once the profiles arrive, so a reload keeps
						// the old rows until then.
						dialogs.clear();
						dialogs.addAll(result);
						progress.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
						imgLoader.updateImages();
					}
				});
			}
			@Override
			public void fail(int ecode, String emsg){
				// With nothing shown yet the error view replaces the spinner; otherwise the old
				// list stays and a toast reports it, err_text for ecode -1 and the generic error
				// for other codes.
				if(dialogs.size()==0){
					progress.setVisibility(View.GONE);
					error.setErrorInfo(ecode, emsg);
					error.setVisibility(View.VISIBLE);
				}else{
					Toast.makeText(view.getContext(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
		}).exec(view);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		MenuItem m=menu.add(0, R.id.new_message, 0, R.string.new_message);
		// Always shown in the action bar rather than in the overflow.
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.new_message){
			pickUsers(false, PICK_RESULT);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void pickUsers(boolean chat, int requestCode){
		Bundle args=new Bundle();
		// chat tells CreateChatFragment which mode to open in; false for the first round.
		args.putBoolean("chat", chat);
		Intent intent=new Intent(getActivity(), FragmentWrapperActivity.class);
		intent.putExtra("class", "CreateChatFragment");
		intent.putExtra("args", args);
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Result code 1 is the "create conversation" row: pick its members next.
		if(requestCode==PICK_RESULT && resultCode==1)
			pickUsers(true, PICK_CHAT_RESULT);
		if(requestCode==PICK_CHAT_RESULT && resultCode==Activity.RESULT_OK){
			// The second round returns the picked members under "users"; after the chat is
			// created, loadData reloads the list so it appears.
			ArrayList<UserProfile> users=data.getParcelableArrayListExtra("users");
			new MessagesCreateChat(users, null).setCallback(new MessagesCreateChat.Callback(){
				@Override
				public void success(int chatID){
					loadData();
				}
				@Override
				public void fail(int ecode, String emsg){
					Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getActivity()).exec(getActivity());
		}
	}

	private class DialogsAdapter extends BaseAdapter{
		@Override
		public int getCount(){
			return dialogs.size();
		}

		@Override
		public Object getItem(int position){
			return dialogs.get(position);
		}

		@Override
		public long getItemId(int position){
			// Row ids are peer ids, so they stay the same across reloads.
			return dialogs.get(position).profile.uid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			DialogEntryView v=convertView!=null ? (DialogEntryView)convertView : new DialogEntryView(parent.getContext());
			DialogEntry e=dialogs.get(position);
			v.setData(e, false);
			String photo=e.profile.photo;
			// Only bitmaps already loaded are set here; the others stay null until imageLoaded
			// fills the visible row.
			v.setBitmap(imgLoader.isAlreadyLoaded(photo) ? imgLoader.get(photo) : null, 0);
			String photo2=getSmallPhoto(e);
			// Slot 1 is the small photo; a row without one gets null there, which also clears a
			// recycled row.
			v.setBitmap(photo2!=null && imgLoader.isAlreadyLoaded(photo2) ? imgLoader.get(photo2) : null, 1);
			return v;
		}
	}

	/**
	 * The small photo beside the preview: the sender's in a chat, one's own for an outgoing message.
	 */
	private String getSmallPhoto(DialogEntry e){
		// Checked first, so an outgoing message in a chat shows the user's own photo rather than a
		// sender's.
		if(e.lastMessage.out)
			return Friends.getFromAll(Global.uid).photo;
		// An incoming chat message shows its sender; an incoming message from a user has no second
		// image.
		if(e.profile.uid>2000000000)
			return Friends.getFromAll(e.lastMessage.sender).photo;
		return null;
	}

	private class DialogsImagesAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount(){
			return dialogs.size();
		}

		@Override
		public int getImageCountForItem(int item){
			// Two images when there is a small photo, otherwise only the peer photo, the same
			// slots getView fills.
			return getSmallPhoto(dialogs.get(item))!=null ? 2 : 1;
		}

		@Override
		public String getImageURL(int item, int image){
			return image==0 ? dialogs.get(item).profile.photo : getSmallPhoto(dialogs.get(item));
		}

		@Override
		public void imageLoaded(final int item, final int image, final Bitmap bmp){
			// Posting to the view runs the update on the UI thread, whichever thread delivered the
			// bitmap.
			view.post(new Runnable(){
				@Override
				public void run(){
					// Header rows shift the item index; a row scrolled out of sight is skipped,
					// and getView sets the image from the loader when it is shown again.
					int pos=item+list.getHeaderViewsCount();
					if(pos<list.getFirstVisiblePosition() || pos>list.getLastVisiblePosition())
						return;
					View v=list.getChildAt(pos-list.getFirstVisiblePosition());
					// The type check skips rows that are not conversation rows, such as headers.
					if(v instanceof DialogEntryView)
						((DialogEntryView)v).setBitmap(bmp, image);
				}
			});
		}
	}
}
