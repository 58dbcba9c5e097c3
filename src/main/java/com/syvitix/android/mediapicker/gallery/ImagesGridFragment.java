/*
 * Shows one album's image entries in a black GridView whose column count and width come from the
 * screen width, and reports taps to an ImagesGridCallback. getContentView builds the grid once,
 * and onCreateView and the other accessors reuse it. The adapter reads the images field set by
 * setAlbumData, and updateList refreshes the grid after the data changes. While SelectionContext
 * reports selection mode or disabled scrolling, the grid neither intercepts child touches nor
 * starts its own gesture.
 */
package com.syvitix.android.mediapicker.gallery;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.entries.ImagesGridCallback;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.providers.FragmentClassProvider;
import com.syvitix.android.mediapicker.ui.LocalImageView;
import com.syvitix.android.mediapicker.ui.holders.ImageViewHolder;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.LocalImageLoader;
import com.syvitix.android.mediapicker.utils.SelectionContext;

import java.util.ArrayList;
import java.util.List;

public class ImagesGridFragment extends FragmentClassProvider {
    private int mNumColumns;
    private int mColumnSize;
    private GridView contentView;
    /**
     * Assumes every grid cell is a LocalImageView.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            openImage(position, (LocalImageView) view);
        }
    };
    private ImagesListAdapter adapter;
    /**
     * First visible position saved by rememberPosition and restored by updateColumnsSize; -1 until
     * something is remembered.
     */
    private int mSelectedPosition = -1;
    private int bucketId;
    private List<ImageEntry> images = new ArrayList<ImageEntry>();
    private ImagesGridCallback callback;

    private GridView getContentView() {
        // Registers the click listener with ImageViewHolder on every call, even when the grid
        // already exists.
        ImageViewHolder.setOnItemClickListener(onItemClickListener);
        if (contentView != null) return contentView;
        contentView = new GridView(GalleryPickerUtils.sharedInstance) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Returning false leaves events to the children, so the grid does not take over a
                // gesture for scrolling.
                if (SelectionContext.getIsInSelectionMode() || !SelectionContext.getScrollEnabled()) {
                    return false;
                }
                return super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean result;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Declining ACTION_DOWN keeps the grid from starting a gesture; other
                        // actions go to the default handling.
                        if (SelectionContext.getIsInSelectionMode() || !SelectionContext.getScrollEnabled()) {
                            result = false;
                        } else {
                            result = super.onTouchEvent(event);
                        }
                        break;
                    default:
                        result = super.onTouchEvent(event);
                }
                return result;
            }
        };
        int _padding = ActivityClassProvider.dp(2);
        contentView.setCacheColorHint(0xFF000000);
        contentView.setBackgroundColor(0xFF000000);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // This initial width is replaced by updateColumnsSize a few lines later.
        contentView.setColumnWidth(ActivityClassProvider.dp(100 + 46));
        contentView.setHorizontalSpacing(ActivityClassProvider.dp(2));
        contentView.setVerticalSpacing(ActivityClassProvider.dp(2));
        // The 50dp top padding, together with disabled padding clipping, lets rows scroll under
        // the top area.
        contentView.setPadding(_padding, ActivityClassProvider.dp(50), _padding, ActivityClassProvider.dp(2));
        contentView.setSelector(new ColorDrawable(0x00000000));
        contentView.setClipToPadding(false);
        contentView.setClipChildren(false);
        updateColumnsSize();
        contentView.setGravity(Gravity.CENTER);
        contentView.setAdapter(adapter = new ImagesListAdapter());
        return contentView;
    }

    public boolean checkAvailable() {
        // True only when at least two items are visible, which also means the grid has been laid
        // out.
        return contentView.getLastVisiblePosition() > 0 && contentView.getFirstVisiblePosition() >= 0 && contentView.getLastVisiblePosition() - contentView.getFirstVisiblePosition() > 0;
    }

    public int getBucketId() {
        return bucketId;
    }

    public int getColumnSize() {
        return mColumnSize;
    }

    public GridView getGridView() {
        return getContentView();
    }

    public View getGridViewAt(int position) {
        // Converts the adapter position to a child index relative to the first visible row, so
        // off-screen positions do not map to a child.
        return getContentView().getChildAt(position - getContentView().getFirstVisiblePosition());
    }

    public ImageEntry getImageAt(int index) {
        // No bounds check; an index outside the list throws.
        return images.get(index);
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            return getContentView();
        }
        if (contentView.getParent() != null) {
            ((FrameLayout) contentView.getParent()).removeView(contentView);
        }
        return getContentView();
    }

    public void openImage(int index, LocalImageView view) {
        // Out-of-range indexes and a missing callback are ignored; the full list is passed along
        // with the chosen entry.
        if (callback != null && index >= 0 && index < images.size()) {
            callback.onImageOpened(index, images.get(index), images, view);
        }
    }

    public void rememberPosition() {
        mSelectedPosition = contentView.getFirstVisiblePosition();
    }

    public void setAlbumData(int bucketId, List<ImageEntry> entries) {
        this.bucketId = bucketId;
        // Keeps the caller's list itself and does not refresh the grid.
        images = entries;
    }

    public void setCallback(ImagesGridCallback callback) {
        this.callback = callback;
    }

    public void updateColumnsSize() {
        int screenWidth = ActivityClassProvider.getStaticLocalContext().getResources().getDisplayMetrics().widthPixels;
        int THUMB_ITEM_SIZE = ActivityClassProvider.dp(100 + 42);
        // The thumbnail task limit is computed only while it is unset or non-positive. If dp(142)
        // is 284px on a 1920x1080 screen, this gives ceil(6.76) = 7 by ceil(3.8) + 1 = 5, so the
        // limit is 35.
        if (LocalImageLoader.instance().getThumbTasksLimit() <= 0) {
            int largeSize = ActivityClassProvider.getScreenMaxSize();
            int smallSize = ActivityClassProvider.getScreenMinSize();
            int largeCount = (int) Math.ceil((float) largeSize / (float) THUMB_ITEM_SIZE);
            int smallCount = (int) Math.ceil((float) smallSize / (float) THUMB_ITEM_SIZE) + 1;
            int countPotentially = largeCount * smallCount;
            LocalImageLoader.instance().setThumbTasksLimit(countPotentially);
        }
        // On a 1080px-wide screen with 284px items, this gives ceil(3.8) = 4 columns, each 1080 /
        // 4 - 2 = 268px wide.
        mNumColumns = (int) Math.ceil((float) screenWidth / (float) THUMB_ITEM_SIZE);
        mColumnSize = ((int) ((float) screenWidth / (float) mNumColumns)) - 2;
        contentView.setNumColumns(mNumColumns);
        contentView.setColumnWidth(mColumnSize);
        // Restores the remembered scroll position, which is -1 before rememberPosition has been
        // called.
        contentView.setSelection(mSelectedPosition);
    }

    public void updateList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Items have no object or id, returning null and 0. getView reuses the holder stored in a
     * recycled view's tag and creates one when the tag is missing.
     */
    private class ImagesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder = (convertView == null || convertView.getTag() == null) ? new ImageViewHolder() : (ImageViewHolder) convertView.getTag();
            return holder.getView(GalleryPickerUtils.sharedInstance, convertView, position, images.get(position));
        }
    }
}
