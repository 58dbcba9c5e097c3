/*
 * Shows the device's albums as a list in a dark frame, with a centred text view that replaces the
 * list when the load fails or finds no albums. onCreateView builds the views once and starts the
 * album load through GalleryPickerUtils. The first callback fills the adapter or shows the error
 * text, and the second reports camera album ids to the AlbumsListCallback. The adapter's entries
 * list is the shared state: the fragment's lookup methods pass an Integer to its indexOf to find
 * albums by bucket id. On Jelly Bean or later the list starts faded and scaled down, then animates
 * in when entries arrive.
 */
package com.syvitix.android.mediapicker.gallery;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.mediapicker.entries.ActionCallback;
import com.syvitix.android.mediapicker.entries.AlbumEntry;
import com.syvitix.android.mediapicker.entries.AlbumsListCallback;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.providers.FragmentClassProvider;
import com.syvitix.android.mediapicker.providers.LangProvider;
import com.syvitix.android.mediapicker.ui.holders.AlbumViewHolder;
import com.syvitix.android.mediapicker.utils.CameraUtils;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.Loggable;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class AlbumsListFragment extends FragmentClassProvider {

    /**
     * Root view, kept across onCreateView calls so the same hierarchy is reused.
     */
    private FrameLayout contentView;
    private ListView albumsListView;
    private TextView errorText;

    /**
     * Created in onCreateView; until then the lookup methods return null or -1.
     */
    private AlbumsListAdapter albumsListAdapter;
    private AlbumsListCallback callback;

    /**
     * getItem and getItemId return placeholders, so rows and clicks read albums straight from
     * entries.
     */
    public class AlbumsListAdapter extends BaseAdapter {

        // indexOf with an Integer argument looks an album up by its bucket id
        private List<AlbumEntry> entries = new ArrayList<AlbumEntry>(){
            @Override
            public int indexOf(Object o) {
                // Returns the position of the first album whose bucket id matches, or -1; other
                // argument types use the normal equals search.
                if (o instanceof Integer){
                    Integer bucketId = (Integer) o;
                    for (ListIterator<AlbumEntry> iterator = listIterator(); iterator.hasNext();) {
                        if (iterator.next().getBucketId() == bucketId){
                            // previousIndex is the position of the element that next() just
                            // returned.
                            return iterator.previousIndex();
                        }
                    }
                    return -1;
                }
                return super.indexOf(o);
            }
        };
        /**
         * Set by prepareListViewAnimation and cleared by animateListView, so the entrance
         * animation runs at most once per preparation.
         */
        private boolean needAnimation;

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void animateListView(){
            needAnimation = false;
            if (contentView != null && albumsListView != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Starts 10 ms after posting and grows the list from alpha 0 and scale 0.9 to
                    // full size over 340 ms; the end and cancel handlers force the final values.
                    contentView.postDelayed(new Runnable() {
                        public void run() {
                            albumsListView.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {}
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    albumsListView.setAlpha(1.0f);
                                    albumsListView.setScaleX(1.0f);
                                    albumsListView.setScaleY(1.0f);
                                }
                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    albumsListView.setAlpha(1.0f);
                                }
                                @Override
                                public void onAnimationRepeat(Animator animation) {}
                            }).setDuration(340);
                        }
                    }, 10);
                }
            }
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the holder stored in a recycled view's tag, otherwise creates a new one; the
            // holder builds or updates the row for the album at this position.
            AlbumViewHolder holder = (view != null && view.getTag() != null) ? (AlbumViewHolder) view.getTag() : new AlbumViewHolder();
            return holder.getView(GalleryPickerUtils.sharedInstance, view, position, entries.get(position));
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Prepares views to animated state to future animation using
         */
        public void prepareListViewAnimation(){
            if (albumsListView != null) {
                // Only API levels that run the animation get the hidden, shrunken start state, so
                // older devices never show an invisible list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    needAnimation = true;
                    albumsListView.setAlpha(0.0f);
                    albumsListView.setScaleX(0.9f);
                    albumsListView.setScaleY(0.9f);
                }
            }
        }

        /**
         * Sets entries list
         */
        public void setEntries(List<AlbumEntry> list){
            // Copies into the adapter's own list, so later changes to the caller's list are not
            // seen.
            entries.clear();
            entries.addAll(list);
            notifyDataSetChanged();
            if (needAnimation) animateListView();
        }
    }

    private void updateError(boolean loadFailed){
        // false means the load returned no albums; true picks a message by whether external
        // storage is mounted, and a failed check counts as mounted.
        if (!loadFailed) errorText.setText(LangProvider.getLocalizedString(32));
        else {
            boolean isExternalStorageMounted = true;
            try {
                isExternalStorageMounted = CameraUtils.isExternalStorageMounted(true);
            } catch (Throwable e){ Loggable.Error("Error reading environment state", e);}
            if (!isExternalStorageMounted) errorText.setText(LangProvider.getLocalizedString(33));
            else errorText.setText(LangProvider.getLocalizedString(34));
        }
    }

    public void addAlbum(AlbumEntry entry){
        // New albums go to the top; updateList refreshes the rows and unhides the list.
        albumsListAdapter.entries.add(0, entry);
        updateList();
    }

    public AlbumEntry getAlbumByBucketId(int bucketId){
        // bucketId is boxed to Integer here, so the custom indexOf searches by bucket id rather
        // than by equality.
        return albumsListAdapter == null ? null : getAlbumByIndex(albumsListAdapter.entries.indexOf(bucketId));
    }

    public AlbumEntry getAlbumByIndex(int index){
        // Any index out of range, including -1 from a failed lookup, gives null.
        return (albumsListAdapter != null && index >= 0 && index < albumsListAdapter.entries.size()) ? albumsListAdapter.entries.get(index) : null;
    }

    public int getAlbumIndex(AlbumEntry album){
        return albumsListAdapter == null ? -1 : albumsListAdapter.entries.indexOf(album.getBucketId());
    }

    public View getViewAt(int index){
        // Converts an adapter position to a child index among the visible rows; rows off screen
        // give null.
        return albumsListView.getChildAt(index - albumsListView.getFirstVisiblePosition());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views only on the first call; later calls return the same root.
        if (contentView == null){
            contentView = new FrameLayout(GalleryPickerUtils.sharedInstance);
            contentView.setBackgroundColor(0xff1a1a1a);
            GalleryPickerUtils.setViewNotFocusable(contentView);
            // Text view (labels)
            int textPadding = ActivityClassProvider.dp(48.0f);
            int listPadding = (int) (GalleryPickerUtils.sharedInstance.getListPadding() / 2.0f);
            errorText = new TextView(GalleryPickerUtils.sharedInstance);
            errorText.setVisibility(View.GONE);
            errorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            errorText.setTypeface(Typeface.DEFAULT);
            errorText.setTextColor(0xfff2f2f2);
            errorText.setPadding(0, textPadding, 0, textPadding);
            errorText.setGravity(Gravity.CENTER);
            errorText.setBackgroundColor(0xff1a1a1a);
            // List view
            albumsListView = new ListView(GalleryPickerUtils.sharedInstance);
            albumsListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            albumsListView.setPadding(0, textPadding + listPadding, 0, listPadding);
            GalleryPickerUtils.setViewNotFocusable(albumsListView);
            // Rows are drawn into the padding as they scroll instead of being clipped at it.
            albumsListView.setClipToPadding(false);
            albumsListView.setCacheColorHint(0xff1a1a1a);
            albumsListView.setBackgroundColor(0xff1a1a1a);
            albumsListView.setDivider(new ColorDrawable(0xff1a1a1a));
            albumsListView.setDividerHeight(0);
            // A transparent selector hides the pressed highlight.
            albumsListView.setSelector(new ColorDrawable(0x00000000));

            albumsListView.setOnItemClickListener(onItemClickListener);

            albumsListAdapter = new AlbumsListAdapter();
            albumsListView.setAdapter(albumsListAdapter);

            // Load albums information
            GalleryPickerUtils.instance().invokeGetAlbums(
                    GalleryPickerUtils.sharedInstance.getContentResolver(),
                    new ActionCallback<List<AlbumEntry>>(){
                        @Override
                        public void run(List<AlbumEntry> albums) {
                            // Empty and null results both show the error text; only null, a failed
                            // load, also shows the retry button.
                            if (albums == null || albums.size() == 0){
                                albumsListView.setVisibility(View.GONE);
                                errorText.setVisibility(View.VISIBLE);
                                updateError(albums == null);
                                if (albums == null) GalleryPickerUtils.sharedInstance.showRetryButton(false);
                            } else {
                                albumsListAdapter.setEntries(albums);
                            }
                        }
                    },
                    new ActionCallback<Integer[]>() {
                        @Override
                        public void run(Integer[] integers) {
                            if (callback != null){
                                // Index 0 holds the camera album id and index 1 the id passed to
                                // onVKCameraAlbumFound; null or -1 means that album was not found.
                                if (integers[0] != null && integers[0] != -1){
                                    callback.onCameraAlbumFound(integers[0]);
                                }
                                if (integers[1] != null && integers[1] != -1){
                                    callback.onVKCameraAlbumFound(integers[1]);
                                }
                            }
                        }
                    }
            );
            // Hides and shrinks the list so setEntries or updateList can play the entrance
            // animation.
            if (albumsListAdapter != null) albumsListAdapter.prepareListViewAnimation();

            contentView.addView(albumsListView);
            contentView.addView(errorText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            return contentView;
        } else {
            // The cached root must be detached from its old parent before the host can attach it
            // again; the first row is asked to relayout before that.
            if (contentView.getParent() != null){
                relayoutFirstRow();
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            return contentView;
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i indexes entries directly, so it must be an adapter position, not a bucket
            // id.
            AlbumEntry album = albumsListAdapter.entries.get(i);
            if (callback != null) callback.onAlbumChosen(i, album);
        }
    };

    public void onItemClick(int albumIndex){
        // Simulates a tap on the given position; the listener never reads its view or id
        // arguments, so null and 0 are enough.
        onItemClickListener.onItemClick(null, null, albumIndex, 0);
    }

    public void setCallback(AlbumsListCallback callback) {
        this.callback = callback;
    }

    public void updateAlbumSelectedCount(int albumIndex, boolean add){
        if (albumsListAdapter != null) {
            // albumIndex is boxed to Integer, so the custom indexOf matches it as a bucket id, not
            // as a position.
            int index = albumsListAdapter.entries.indexOf(albumIndex);
            AlbumEntry entry = getAlbumByIndex(index);
            if (entry != null){
                // Raises or lowers the album's selected count, then refreshes the list and the
                // album's visible row.
                entry.incrementSelectedCount(add);
                updateList();
                updateItem(index, entry);
            }
        }
    }

    public void updateItem(int index, AlbumEntry entry){
        if (albumsListView != null) {
            // Only a row currently on screen is updated directly.
            View child = albumsListView.getChildAt(index - albumsListView.getFirstVisiblePosition());
            if (child != null){
                if (child != null && child.getTag() != null && child.getTag() instanceof AlbumViewHolder){
                    ((AlbumViewHolder) child.getTag()).update(ActivityClassProvider.getStaticLocalContext(), 0, entry);
                }
            }
        }
    }

    public void updateList(){
        if (albumsListAdapter != null) {
            albumsListAdapter.notifyDataSetChanged();
            // The error text is hidden once there is at least one album; an empty list leaves
            // visibility as it was.
            if (albumsListAdapter.getCount() > 0){
                errorText.setVisibility(View.GONE);
                albumsListView.setVisibility(View.VISIBLE);
                if (albumsListAdapter.needAnimation) albumsListAdapter.animateListView();
            }
        }
    }

    public void relayoutFirstRow(){
        // Errors while requesting the layout are logged instead of thrown, so detaching the view
        // in onCreateView still goes ahead.
        try {
            if (albumsListView != null){
                View tmp = albumsListView.getChildAt(0);
                if (tmp != null){
                    tmp.requestLayout();
                }
            }
        } catch (Throwable e){ Loggable.Error("Something wrong, but who cares", e); }
    }
}
