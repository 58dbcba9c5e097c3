/*
 * Builds and binds one row of the album list. Each row has a square thumbnail on the left, the
 * album name over a count line, and a 1 dp divider along the bottom; camera albums also show a
 * camera icon before the name. Holder.getView calls initialize once to build the view tree and
 * then calls update on every bind, so initialize only creates and wires views while update only
 * pushes entry data into them. Pixel sizes are kept in static fields, computed on the first
 * initialize and then shared by every row.
 */
package com.syvitix.android.mediapicker.ui.holders;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitix.android.R;
import com.syvitix.android.mediapicker.GalleryPickerActivity;
import com.syvitix.android.mediapicker.entries.AlbumEntry;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.ui.LocalImageView;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;

public class AlbumViewHolder extends Holder<AlbumEntry> {
    /**
     * Full row height in pixels: the thumbnail size plus 1 dp for the divider strip, set once in
     * initialize.
     */
    private static int row_size;
    private static int name_padding_left;
    private static int name_padding_top;
    private static int name_padding_bottom;
    /**
     * Negative, so the camera icon is pulled left toward the name.
     */
    private static int camera_padding;
    private static int camera_offset;
    private static int image_size;

    private LinearLayout wrapper;
    private RelativeLayout wrap;
    private TextView name;
    private TextView count;
    private ImageView camera_icon;
    private LocalImageView image;
    private DividerView divider;
    /**
     * Guards the one-time dp conversion; after the first row is built, every later row reuses the
     * cached sizes.
     */
    private static boolean sizes_inited = false;

    @Override
    protected void clear() {
        wrapper = null;
        wrap = null;
        name = null;
        camera_icon = null;
        image = null;
        count = null;
    }

    @Override
    protected int getViewType(AlbumEntry entry) {
        // Every album row uses the same layout type, so Holder.getView rebuilds only when it is
        // given no view to reuse.
        return 0;
    }

    @Override
    protected void getViews(View view, int type) {
    }

    @Override
    protected View initialize(Context context, int type, AlbumEntry entry) {
        if (!sizes_inited) {
            sizes_inited = true;
            row_size = ActivityClassProvider.dp(74.0F);
            name_padding_left = ActivityClassProvider.dp(17.0F);
            name_padding_top = ActivityClassProvider.dp(1.0F);
            name_padding_bottom = ActivityClassProvider.dp(2.0F);
            camera_padding = -ActivityClassProvider.dp(4.0F);
            camera_offset = ActivityClassProvider.dp(0.5F);
            // The thumbnail keeps the unpadded 74 dp, and the next line adds 1 dp to the row, so
            // the divider sits below the square image.
            image_size = row_size;
            row_size += ActivityClassProvider.dp(1.0F);
        }

        // The context must be a GalleryPickerActivity, or this cast throws ClassCastException. The
        // same horizontal padding is applied to both the row and the divider.
        int listPadding = ((GalleryPickerActivity) context).getListPadding();
        wrapper = new LinearLayout(context);
        // -1 is MATCH_PARENT, so rows fill the list width at the fixed row height.
        wrapper.setLayoutParams(new AbsListView.LayoutParams(-1, row_size));
        wrapper.setPadding(listPadding, 0, listPadding, 0);

        wrap = new RelativeLayout(context);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        // Gives the row a touch selector using the translucent colour 0x9933B5E5.
        GalleryPickerUtils.instance().setSelector(wrap, true, 0x9933B5E5);

        image = new LocalImageView(context, image_size);
        image.setLayoutParams(new RelativeLayout.LayoutParams(image_size, image_size));

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        // The left padding is the name gap plus the thumbnail width. Because the image and the
        // text share the same RelativeLayout, the text starts 17 dp to the right of the image.
        container.setPadding(name_padding_left + image_size, name_padding_top, 0, 0);

        name = new TextView(context);
        name.setTextColor(0xFFFFFFFF);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        name.setPadding(0, 0, 0, name_padding_bottom);

        count = new TextView(context);
        count.setTextColor(0xFFA0A1A3);
        count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        camera_icon = new ImageView(context);
        camera_icon.setScaleType(ImageView.ScaleType.CENTER);
        camera_icon.setImageResource(R.drawable.pe_camera_small);
        camera_icon.setVisibility(View.GONE);
        // The small bottom padding nudges the icon up by half a dp so it lines up with the name
        // text.
        camera_icon.setPadding(camera_padding, 0, 0, camera_offset);

        LinearLayout name_container = new LinearLayout(context);
        name_container.setOrientation(LinearLayout.HORIZONTAL);
        name_container.setGravity(Gravity.CENTER_VERTICAL);

        // The divider is 1 dp high, full width, and pinned to the bottom of the row.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, ActivityClassProvider.dp(1.0F));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        divider = new DividerView(context);
        divider.setLayoutParams(params);
        divider.setPadding(listPadding, 0, listPadding, 0);

        // The text column fills the row and is centred vertically, so the name and count sit in
        // the middle of the thumbnail's height.
        RelativeLayout.LayoutParams test = new RelativeLayout.LayoutParams(-1, -1);
        test.addRule(RelativeLayout.CENTER_VERTICAL);

        name_container.addView(camera_icon);
        name_container.addView(name);

        container.addView(name_container);
        container.addView(count);

        // The add order sets drawing order: the image first, the text column over it, and the
        // divider last on top.
        wrap.addView(image);
        wrap.addView(container, test);
        wrap.addView(divider);

        wrapper.addView(wrap);

        return wrapper;
    }

    @Override
    public void update(Context context, int type, AlbumEntry entry) {
        name.setText(entry.getBucketName());
        // The count line shows the total counter. When at least one item is selected, it appends
        // "; " and the selected counter; otherwise nothing is appended.
        count.setText(String.valueOf(entry.getCounter()) + ((entry.getSelectedCount() > 0) ? ("; " + entry.getSelectedCounter()) : ""));
        image.display(entry.getPreview(), false, false);
        // For the last album getHasNext is false, so the strip is painted in the darker colour and
        // no separator shows after it.
        divider.setHasDivider(entry.getHasNext());
        camera_icon.setVisibility(entry.getIsCamera() ? View.VISIBLE : View.GONE);
    }

    public void updateImage(ImageEntry preview) {
        image.display(preview, false, true);
    }

    /**
     * Recovers the holder from the clicked view's tag, which Holder.getView sets, and forwards its
     * list position to the albums fragment. It does nothing when the shared gallery instance or
     * its albums fragment is absent, or when the view carries no holder.
     */
    private static View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (GalleryPickerUtils.sharedInstance == null || GalleryPickerUtils.sharedInstance.getGalleryContext().albumsFragment == null) return;

            AlbumViewHolder holder = (AlbumViewHolder) v.getTag();
            if (holder != null) {
                GalleryPickerUtils.sharedInstance.getGalleryContext().albumsFragment.onItemClick(holder.getPosition());
            }
        }
    };

    /**
     * Fills its whole area with one colour instead of drawing a line; the 1 dp height from its
     * layout params turns that fill into the divider.
     */
    private static class DividerView extends View {
        private boolean hasDivider = true;

        public DividerView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawColor(hasDivider ? 0xFF3B3B3B : 0xFF1A1A1A);
        }

        public void setHasDivider(boolean hasDivider) {
            this.hasDivider = hasDivider;
        }
    }
}
