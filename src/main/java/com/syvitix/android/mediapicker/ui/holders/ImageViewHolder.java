/*
 * Builds and binds one cell of the image grid: a square thumbnail and, outside single-selection
 * mode, a check box in the top-right corner plus a selected-border overlay. The cell is made
 * square by measuring with its width for both dimensions and sharing that width through a static
 * field that the thumbnail also uses. update hides the cell whose image is currently open and
 * keeps the check box and border in step with the entry's checked flag.
 */
package com.syvitix.android.mediapicker.ui.holders;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.syvitix.android.R;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.ui.ImageCheckView;
import com.syvitix.android.mediapicker.ui.LocalImageView;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.SelectionContext;

public class ImageViewHolder extends Holder<ImageEntry> {
    public static final float PaddingSize = 2f;
    public static final float GridSize = 146f;

    private static int checkSize;
    private static int checkPaddingSize;
    private static int checkPaddingSizeSmall;

    public FrameLayout wrap;
    public ImageCheckView check;
    public View overlay;
    public LocalImageView image;

    /**
     * The last width MeasureSpec seen by any cell's wrapper, shared by all cells; it stays -1
     * until the first measure.
     */
    static int measuredWidth = -1;
    private static boolean sizes_inited = false;

    /**
     * Read only when a cell is built, because it is handed to the LocalImageView constructor; set
     * it before the grid creates its cells.
     */
    private static AdapterView.OnItemClickListener onItemClickListener;

    public static void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        onItemClickListener = l;
    }

    public static void updateBorder(boolean selected, View overlay) {
        overlay.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    public static void updateCheck(boolean selected, ImageCheckView check) {
        // Accepts a null check view, as happens in single mode, and redraws only when the checked
        // state actually changes.
        if (check != null && selected != check.getIsChecked()) {
            check.setIsChecked(selected);
            check.invalidate();
        }
    }

    @Override
    protected void clear() {
        wrap = null;
        check = null;
        image = null;
    }

    @Override
    protected int getViewType(ImageEntry entry) {
        return 0;
    }

    @Override
    protected void getViews(View view, int type) {
    }

    @Override
    protected View initialize(Context context, int type, ImageEntry entry) {
        if (!sizes_inited) {
            sizes_inited = true;
            checkSize = ActivityClassProvider.dp(24.0F);
            checkPaddingSizeSmall = ActivityClassProvider.dp(2.0F);
            checkPaddingSize = ActivityClassProvider.dp(24.0F);
            // Total check area: the 24 dp icon plus 24 dp and 2 dp of padding, making a 50 dp
            // square.
            checkSize += checkPaddingSize + checkPaddingSizeSmall;
        }

        wrap = new FrameLayout(context) {
            @Override
            public void onMeasure(int pwidthMeasureSpec, int pheightMeasureSpec) {
                // Stores the raw width MeasureSpec, not a pixel size, and passes it as the height
                // spec too, so the cell is as tall as it is wide.
                measuredWidth = pwidthMeasureSpec;
                super.onMeasure(pwidthMeasureSpec, pwidthMeasureSpec);
            }
        };

        wrap.setLayoutParams(new AbsListView.LayoutParams(-1, -1));

        image = new LocalImageView(context, -1, onItemClickListener) {
            @Override
            public void onMeasure(int pwidthMeasureSpec, int pheightMeasureSpec) {
                // Until some wrapper has been measured, the normal specs are used. After that, the
                // thumbnail takes the shared width spec for both sides and stays square.
                if (measuredWidth == -1) {
                    super.onMeasure(pwidthMeasureSpec, pheightMeasureSpec);
                } else {
                    super.onMeasure(measuredWidth, measuredWidth);
                }
            }
        };

        image.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        overlay = new View(context);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        overlay.setBackgroundResource(R.drawable.pe_selected_border);

        wrap.addView(image);

        // In single mode neither the check box nor the overlay is added. check stays null, and the
        // overlay is never attached, so its visibility changes show nothing.
        if (!SelectionContext.getSingleMode()) {
            check = new ImageCheckView(context);
            // 24 dp of padding on the left and bottom and 2 dp on the top and right keep the icon
            // in the top-right corner, with a larger touch area reaching inward.
            check.setPadding(checkPaddingSize, checkPaddingSizeSmall, checkPaddingSizeSmall, checkPaddingSize);

            // Gravity.RIGHT with the default top alignment places the check box in the top-right
            // corner. The overlay is added last so it covers both the image and the check box.
            wrap.addView(check, new FrameLayout.LayoutParams(checkSize, checkSize, Gravity.RIGHT));
            wrap.addView(overlay);
        }

        return wrap;
    }

    @Override
    protected void update(Context context, int type, ImageEntry entry) {
        // The cell for the currently open image is made invisible rather than gone, so the grid
        // keeps its slot.
        wrap.setVisibility(
                GalleryPickerUtils.sharedInstance != null
                        && GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage != null
                        && GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage.getImageId() == entry.getImageId()
                        ? View.INVISIBLE : View.VISIBLE);
        image.display(entry, true, false);
        // Tags the thumbnail with its entry, so code that receives the thumbnail view can get back
        // to the bound image.
        image.setTag(entry);
        updateCheck(entry.getIsChecked(), check);
        updateBorder(entry.getIsChecked(), overlay);
    }

    public void updateImage(ImageEntry preview) {
        image.display(preview, true, true);
    }
}
