/*
 * Shows one horizontal strip of photo thumbnails for one owner id, and loads more photos from
 * PhotosGetAll as the user scrolls near the end. Loaded photos are added to both unsortedPhotos
 * and allPhotos. makePages then takes them from the front of unsortedPhotos row by row, sizes each
 * thumbnail from its aspect ratio, and appends PhotoLayout entries to photos. That list backs both
 * the list adapter and the image loader adapter. Callers start it with init(List, int, int) and
 * forward onPause/onResume to the image loader; tapping an item opens the photo viewer with every
 * loaded photo.
 */
package com.syvitix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.Navigate;
import com.syvitix.android.Photo;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.PhotosGetAll;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoFeedView extends FrameLayout {
    private static final int FIRST_PADDING = 8;
    /**
     * Read once, from the application context, when the class is loaded.
     */
    private static final float touchslop = ViewConfiguration.get(VKApplication.context).getScaledTouchSlop();

    private PhotoViewsAdapter adapter;
    private Paint bitmapPaint;
    private ListImageLoaderWrapper imgLoader;
    private HorizontalListView list;

    private Paint placeholderPaint;

    private VelocityTracker tracker;

    private int startOffset = 0;

    /**
     * Photos already fetched but not yet placed into a row; makePages consumes them from the
     * front.
     */
    private ArrayList<Photo> unsortedPhotos = new ArrayList<Photo>();

    /**
     * Laid-out thumbnails in fetch order, so adapter position k is also index k of allPhotos,
     * which the click handler relies on.
     */
    private ArrayList<PhotoLayout> photos = new ArrayList<PhotoLayout>();

    private int totalPhotos = 0;
    /**
     * offset is the index to request the next batch from; it grows by the size of each batch
     * received.
     */
    private int page = 0, pageWidth = 0, offset = 0;

    /**
     * Every fetched photo in order; the whole list is handed to the viewer on click.
     */
    private ArrayList<Photo> allPhotos = new ArrayList<Photo>();
    private int oid;

    private DecelerateInterpolator interpolator = new DecelerateInterpolator(1.5f);

    private int imgLoaderPage = 0;

    public PhotoFeedView(Context context) {
        super(context);
        init();
    }

    public PhotoFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoFeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returns the scale factor h for which the sum of ratio times h, plus spacing between the n
     * items, equals targetWidth. Example: ratios 1, 0.75 and 1, width 1000 and spacing 10 give
     * (1000 - 20) / 2.75 ≈ 356.4.
     */
    private float calculateMultiThumbsHeight(List<Float> ratios, float targetWidth, float spacing) {
        float ratioSum = sum(ratios);
        float viewWidth = targetWidth - (ratios.size() - 1) * spacing;
        return viewWidth / ratioSum;
    }

    private void init() {
        placeholderPaint = new Paint();
        placeholderPaint.setColor(0xfff1f1f1);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        setFocusable(true);
        setFocusableInTouchMode(true);

        list = new HorizontalListView(getContext());
        list.setAdapter((adapter = new PhotoViewsAdapter()));
        // The later setPadding call replaces these values.
        list.setPadding(Global.scale(FIRST_PADDING), 0, 0, 0);
        list.setClipToPadding(false);
        list.setDivider(new ColorDrawable(0));
        list.setDividerHeight(Global.scale(5));
        list.setPadding(0, Global.scale(FIRST_PADDING), 0, Global.scale(FIRST_PADDING));
        if (Build.VERSION.SDK_INT <= 10) {
            list.setCacheColorHint(0xff313743);
            list.setBackgroundColor(0xff313743);
        }
        addView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                Bundle b = new Bundle();
                b.putInt("position", index);
                // Passes the whole loaded list; the index is valid there because photos and
                // allPhotos share the same order.
                b.putParcelableArrayList("list", allPhotos);
                b.putInt("all_uid", oid);
                b.putInt("total", totalPhotos);
                Navigate.to("PhotoViewerFragment", b, (Activity) getContext(), true, -1, -1);
            }
        });

        imgLoader = new ListImageLoaderWrapper(new ImageAdapter(), list, null);
        imgLoader.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Requests the next batch once the visible range comes within 5 items of the end;
                // dataLoading stops overlapping requests and moreAvailable stops requests once the
                // total is reached.
                if ((firstVisibleItem + visibleItemCount) > (totalItemCount - 5) && !dataLoading && moreAvailable) {
                    preloadMorePhotos();
                }
            }
        });
    }

    /**
     * Groups unsortedPhotos into rows of roughly one page width, which is 1.2 times the view
     * width. Each photo's thumbnail width is its aspect ratio, capped at 1, times a per-row scale
     * factor. Photos stay unsorted while more are expected and too few remain for a full row.
     */
    private void makePages(int inWidth) {
        Log.d("vk", "ViewWidth=" + inWidth + ", unsorted size=" + unsortedPhotos.size());
        // Before the first layout the width is 0, so the decor view's visible width is used
        // instead. If that is also 0, the call is retried on a later pass of the message queue.
        if (inWidth == 0) {
            View decor = ((Activity) getContext()).getWindow().getDecorView();
            Rect r = new Rect();
            decor.getGlobalVisibleRect(r);
            inWidth = r.width();
            Log.d("vk", "NEW ViewWidth=" + inWidth);
            if (inWidth == 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        makePages(0);
                    }
                });
                return;
            }
        }
        int viewWidth = Math.round(inWidth * 1.2f);
        pageWidth = viewWidth;

        // The division is done in integers before the conversion to float. For example, a page
        // width of 1200 and Global.scale(80) of 200 give 6.
        float calculateThumbsCount = pageWidth / Global.scale(80);
        if (Global.isTablet) {
            calculateThumbsCount *= 0.85f;
        }


        float spacing         = Global.scale(4);
        float maxThumbHeight  = Global.scale(70);

        // Builds rows while more photos wait than one page holds. Once everything on the server
        // has been fetched, it keeps going so that the short final row is laid out as well; that
        // case ends through one of the breaks below.
        while (unsortedPhotos.size() > (int) calculateThumbsCount || allPhotos.size() == totalPhotos) {

            ArrayList<Float> thumbRatios = new ArrayList<Float>();
            ArrayList<Float> fixedRatios = new ArrayList<Float>();
            ArrayList<PhotoLayout> layouts = new ArrayList<PhotoLayout>();

            for (Photo ph : unsortedPhotos) {
                Photo.Image img = ph.getImage('x');
                if (img == null) {
                    Log.e("vk", "x image is null");
                    // Photos without an x image are treated like those of unknown size.
                    thumbRatios.add(1.2f);
                    continue;
                }
                if (img.width > 0 && img.height > 0) {
                    thumbRatios.add(img.width / (float) img.height);
                } else {
                    thumbRatios.add(1.2f);
                }
            }

            if (thumbRatios.size() == 0) {
                break;
            }

            // Wide photos are capped at ratio 1, so no thumbnail is wider than it is tall relative
            // to the baseline.
            for (Float r : thumbRatios) {
                fixedRatios.add(Math.min(1, r));
            }

            float rowWidth = viewWidth - Global.scale(3);

            float minThumbs = pageWidth / Global.scale(80);

            int i = 0;
            // Each tall photo (ratio below 0.9) adds 0.3 to the row count and each near-square one
            // adds 0.2. Because the bound is re-read on every pass, a growing count can pull
            // further photos into the check. Example: 6 with ratios 0.75 and 1.0 first gives 6.5,
            // which rounds to 7.
            while(true){
                if(i < Math.min(minThumbs, thumbRatios.size())){
                    float r = thumbRatios.get(i);
                    if (r < 0.9) {
                        minThumbs += 0.3;
                    }
                    if (r <= 1.1 && r >= 0.9) {
                        minThumbs += 0.2;
                    }
                    i++;
                }else{
                    break;
                }
            }

            if(rowWidth > Global.scale(800))
                minThumbs *= 0.85f;

            List<Float> fixedRatios2 = fixedRatios.subList(0, Math.min(fixedRatios.size(), Math.round(minThumbs)));

            // Per-row factor: each thumbnail's width is its capped ratio times this value, so the
            // row plus spacing fills rowWidth.
            float baseline = calculateMultiThumbsHeight(fixedRatios2, rowWidth, spacing);

            int thumbsToFit = Math.min(Math.round(minThumbs), unsortedPhotos.size());
            // When too few photos remain for a full row and the server still has more, they wait
            // for the next batch instead of forming a short row.
            if ((unsortedPhotos.size() < Math.round(minThumbs) && allPhotos.size() < totalPhotos) || unsortedPhotos.size() == 0) {
                break;
            }

            // Reached only once every photo has been fetched, because the break above handles the
            // other case. Shrinking rowWidth to Global.scale(80) per thumbnail keeps a short last
            // row from being stretched across the page.
            if (Math.round(minThumbs) > unsortedPhotos.size()) {
                // the last row doesn't fill the whole width
                rowWidth = Math.round(Global.scale(80) * thumbsToFit);
                fixedRatios2 = fixedRatios.subList(0, Math.min(fixedRatios.size(), Math.round(minThumbs)));
                baseline = calculateMultiThumbsHeight(fixedRatios2,rowWidth,spacing);
            }



            for (int k = 0; k < thumbsToFit; k++) {

                // Removing from the front keeps fixedRatios aligned with unsortedPhotos, which is
                // also removed from the front below.
                int thumbWidth = (int) (fixedRatios.remove(0) * baseline);

                PhotoLayout layout = new PhotoLayout();
                layout.width = thumbWidth;
                // The height is the same for every thumbnail; only the width varies with the
                // ratio.
                layout.height = (int) maxThumbHeight;
                layout.photo = unsortedPhotos.remove(0);

                layouts.add(layout);
            }
            photos.addAll(layouts);
            Log.i("vk", "Add page, size="+layouts.size());
        }
        Log.i("vk", "photos : "+unsortedPhotos.size());

        updateEverything();
    }

    private boolean dataLoading = false, moreAvailable = true;

    /**
     * Fetches 25 photos from the current offset. On success, the new batch is laid out before
     * moreAvailable is recomputed. On failure, only the loading flag is cleared, so the next
     * scroll near the end tries again.
     */
    private void preloadMorePhotos() {
        dataLoading = true;
        new PhotosGetAll(oid, offset, 25).setCallback(new PhotosGetAll.Callback() {
            @Override
            public void success(int total, Vector<Photo> _photos) {
                dataLoading = false;
                totalPhotos = total;
                unsortedPhotos.addAll(_photos);
                offset += _photos.size();
                allPhotos.addAll(_photos);

                makePages(getWidth());
                moreAvailable = allPhotos.size() < total;
            }

            @Override
            public void fail(int ecode, String emsg) {
                dataLoading = false;
            }
        }).exec(this);
    }

    private float sum(List<Float> ratios) {
        float sum = 0;
        for (Float c : ratios) {
            sum += c;
        }
        return sum;
    }


    /**
     * Refreshes the list on the UI thread, because makePages can run from a load callback. If the
     * context cannot be used as an Activity, the exception is only logged.
     */
    private void updateEverything() {
        try {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    invalidate();
                    imgLoaderPage = page;
                    adapter.notifyDataSetChanged();
                    Log.i("vk", "Update photo feed images");
                    imgLoader.updateImages();
                }
            });
        } catch (Exception e) {
            Log.w("vk", e);
        }
    }

    /**
     * Must be called with the first batch and the server total before scrolling can load more; the
     * next request starts after this batch.
     */
    public void init(List<Photo> _photos, final int _oid, int total) {
        unsortedPhotos.addAll(_photos);
        oid = _oid;
        offset = _photos.size();
        allPhotos.addAll(_photos);
        totalPhotos = total;
        makePages(getWidth());

    }

    public void onClick(int[] pos) {
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        // The list is as tall as the view is wide, with its bottom edge Global.scale(5) above this
        // view's bottom. Example: width 1000, height 170 and Global.scale(5) of 10 place it from
        // -840 to 160.
        list.layout(0, -width + height - Global.scale(5), width, height - Global.scale(5));
    }

    public void onPause() {
        imgLoader.deactivate();
    }

    public void onResume() {
        imgLoader.activate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always exactly Global.scale(85); the width spec is passed through
        // unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Global.scale(85), MeasureSpec.EXACTLY));
    }

    private class FixedImageView extends ImageView {
        public FixedImageView(Context context) {
            super(context);
        }

        int width, height;

        // Dimensions are swapped since the images are shown rotated by 90 degrees
        @Override
        public void onMeasure(int width, int height) {
            setMeasuredDimension(this.height, this.width);
        }

        @Override
        public void setImageBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // Creates a new bitmap rotated 90 degrees; the bitmap passed in is not changed.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            super.setImageBitmap(bitmap);
        }
    }

    private class ImageAdapter extends ListImageLoaderAdapter {
        @Override
        public int getImageCountForItem(int pos) {
            return 1;
        }

        @Override
        public String getImageURL(int pos, int img) {
            return photos.get(pos).photo.getImage('m').url;
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        @Override
        public void imageLoaded(final int pos, int img, final Bitmap bitmap) {
            // Bitmaps for items outside the visible range are dropped; getView picks them up from
            // the loader later.
            if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition())
                return;
            // Child indices start at the first visible position, so the adapter position is
            // converted before the lookup.
            final View v = list.getChildAt(pos - list.getFirstVisiblePosition());
            post(new Runnable() {
                public void run() {
                    if (v != null)
                        ((ImageView) v).setImageBitmap(bitmap);
                }
            });
        }
    }

    private class PhotoLayout {
        int width;
        int height;
        Bitmap image;
        Photo photo;
    }

    private class PhotoViewsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Recycled views already have their scale type, so it is set only on new views.
            FixedImageView view = convertView == null ? new FixedImageView(getContext()) : (FixedImageView) convertView;
            if (convertView == null)
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            PhotoLayout layout = photos.get(pos);

            view.width = layout.width;
            view.height = layout.height;
            // Uses a bitmap the loader already holds; otherwise it shows the same light grey as
            // placeholderPaint until imageLoaded delivers the bitmap.
            if (imgLoader.isAlreadyLoaded(layout.photo.getImage('m').url)) {
                view.setImageBitmap(imgLoader.get(layout.photo.getImage('m').url));
            } else {
                view.setImageDrawable(new ColorDrawable(0xfff1f1f1));
            }
            return view;
        }
    }
}
