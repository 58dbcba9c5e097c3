/*
 * Builds and binds one cell of the filter strip: a square preview with a selection border behind
 * it and the filter name along the bottom. The holder's list position doubles as the filter index.
 * update compares it with the current image's filter id to show the border and asks the preview
 * for that filter, and a completed tap applies that filter to the current image. Sizes are static,
 * computed on the first initialize and shared by every cell.
 */
package com.syvitix.android.mediapicker.ui.holders;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.android.R;
import com.syvitix.android.mediapicker.gallery.InlineUtils;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.ui.LocalImageView;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.OnClickTouchListener;

public class FilterViewHolder extends Holder<String> {
    private static int row_size;
    private static int row_padding;
    private static int row_height;
    private static int name_padding;
    private static int image_padding;

    private FrameLayout wrap;
    private LocalImageView image;
    private View selection;
    private TextView name;

    private static boolean sizes_inited = false;

    /**
     * Shared by every cell. setCancelOnViewMove(true) drops the tap when the finger moves, so
     * scrolling the strip does not apply a filter.
     */
    private static View.OnTouchListener onTouchListener = new OnClickTouchListener() {
        @Override
        public void onTapStarted(View view) {
        }

        @Override
        public void onTapCompleted(View view) {
            if (GalleryPickerUtils.sharedInstance == null || view == null) return;

            // The tag is the holder set by Holder.getView; a view without one is ignored.
            FilterViewHolder holder = (FilterViewHolder) view.getTag();
            if (holder == null) return;

            // On devices without filter support, the tap only shows a toast and nothing is
            // applied.
            if (!GalleryPickerUtils.getAreFiltersSupported()) {
                GalleryPickerUtils.showFiltersToast();
                return;
            }

            // There must be a current image that has not failed to load; otherwise the tap is
            // dropped without any message.
            if (GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage == null || GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage.getIsImageFailed())
                return;

            // The cell's position is passed as the index of the filter to apply to the current
            // image.
            InlineUtils.applyFilter(
                    GalleryPickerUtils.sharedInstance,
                    holder.getPosition(),
                    GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage,
                    false);
        }

        @Override
        public void onTapCanceled(View view, boolean immediate) {
        }
    }.setCancelOnViewMove(true).toOnTouchListener();

    @Override
    protected void clear() {
        wrap = null;
        image = null;
        name = null;
    }

    @Override
    protected int getViewType(String item) {
        return 0;
    }

    @Override
    protected void getViews(View view, int type) {
    }

    @Override
    protected View initialize(Context context, int type, String entry) {
        if (!sizes_inited) {
            row_size = ActivityClassProvider.dp(85.0F);
            row_padding = ActivityClassProvider.dp(3.0F);
            row_height = ActivityClassProvider.dp(116.0F);
            name_padding = ActivityClassProvider.dp(9.0F);
            // Inner preview padding is 2 dp on screens with density below 2 and 3.5 dp otherwise.
            image_padding = ActivityClassProvider.dp((ActivityClassProvider.getDensity() < 2) ? 2.0f : 3.5f);
            sizes_inited = true;
        }

        wrap = new FrameLayout(context);
        // Each cell is 85 dp wide and 116 dp tall. The 85 dp square at the top holds the preview,
        // leaving 31 dp below it for the name.
        wrap.setLayoutParams(new LinearLayout.LayoutParams(row_size, row_height));

        image = new LocalImageView(context, row_size);
        image.setPadding(image_padding, image_padding, image_padding, image_padding);
        image.setBackgroundColor(0);

        selection = new View(context);
        selection.setId(0x150);
        selection.setBackgroundResource(R.drawable.pe_filters_border);
        // INVISIBLE keeps the border's space in the layout; update shows it only for the selected
        // filter.
        selection.setVisibility(View.INVISIBLE);

        name = new TextView(context);
        name.setTypeface(ActivityClassProvider.getDefaultTypeface());
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        name.setTextColor(0xffffffff);
        name.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        name.setPadding(0, 0, 0, name_padding);

        // The border is added first so the preview is drawn over it, and the image padding lets
        // the border show around the preview's edges.
        wrap.addView(selection, new FrameLayout.LayoutParams(row_size, row_size, Gravity.TOP));
        wrap.addView(image, new FrameLayout.LayoutParams(row_size, row_size, Gravity.TOP));
        // The label spans the full cell height but is bottom-aligned with 9 dp of bottom padding,
        // so the text lands in the strip below the square.
        wrap.addView(name, new FrameLayout.LayoutParams(row_size, row_height, Gravity.BOTTOM));
        wrap.setOnTouchListener(onTouchListener);

        return wrap;
    }

    @Override
    protected void update(Context context, int type, String entry) {
        name.setText(entry);

        // The border shows only when a shared instance and a current image exist and the image's
        // filter id equals this cell's position. Holder.getView sets that position just before
        // update. For example, the cell at position 2 is outlined while the current image has
        // filter id 2.
        if (GalleryPickerUtils.sharedInstance != null
                && GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage != null
                && GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage.getFilterId() == getPosition()) {
            selection.setVisibility(View.VISIBLE);
        } else {
            selection.setVisibility(View.INVISIBLE);
        }

        image.displayFilterPreview(getPosition());
    }
}
