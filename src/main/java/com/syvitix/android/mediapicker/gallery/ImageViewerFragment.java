/*
 * Hosts a full-screen image viewer over a list of image entries, plus a square cropper overlay.
 * The first onCreateView builds one ImageViewer inside a FrameLayout and reuses it after that. The
 * viewer pulls entries through an adapter backed by the images list, and the fragment forwards the
 * viewer's navigation, dismiss, zoom, background and click events to the registered IVCallback.
 * animateIn records the source thumbnail and arms a one-shot entrance animation, which the next
 * onCreateView plays. showCropper sizes the crop square from the viewer's viewport, and
 * getCropData and applyCropDataToViewer convert between viewer translation and scale and a
 * nine-value crop array.
 */
package com.syvitix.android.mediapicker.gallery;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvitix.android.mediapicker.entries.IVAdapter;
import com.syvitix.android.mediapicker.entries.IVBackgroundListener;
import com.syvitix.android.mediapicker.entries.IVCallback;
import com.syvitix.android.mediapicker.entries.IVDismissListener;
import com.syvitix.android.mediapicker.entries.IVNavigationListener;
import com.syvitix.android.mediapicker.entries.IVZoomListener;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.providers.FragmentClassProvider;
import com.syvitix.android.mediapicker.ui.CropperView;
import com.syvitix.android.mediapicker.ui.ImageViewer;
import com.syvitix.android.mediapicker.ui.holders.ImageViewHolder;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.Loggable;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerFragment extends FragmentClassProvider {
    private CropperView cropperView;

    private FrameLayout contentView;

    /**
     * Reads the images field on every call, so a list swapped in by setImages is seen without
     * re-setting the adapter. A null list reports zero items and no available positions. getItemAt
     * does no bounds check, so callers should test isPositionAvailable first.
     */
    private IVAdapter adapter = new IVAdapter() {

        @Override
        public int getCount() {
            return images == null ? 0 : images.size();
        }

        @Override
        public ImageEntry getItemAt(int position) {
            return images == null ? null : images.get(position);
        }

        @Override
        public boolean isPositionAvailable(int position) {
            return images != null && position >= 0 && position < images.size();
        }


    };
    /**
     * Screen rectangle of the thumbnail the viewer animates from and back to; null means there is
     * no source rectangle.
     */
    private Rect currentRect;
    private int currentIndex;
    private List<ImageEntry> images = new ArrayList<ImageEntry>();
    private ImageViewer imageViewer;

    private IVCallback callback;

    private boolean closeEnabled = true;

    /**
     * Indexes requested through loadImages before the viewer existed; onCreateView loads them with
     * the flag set to true.
     */
    private int[] loadIndexes;

    private View currentThumb;

    /**
     * Set by animateIn and cleared by animate, so each animateIn plays at most one entrance.
     */
    private boolean needAnimate;

    private boolean setOnly;

    private void animate() {
        if (!needAnimate) return;
        needAnimate = false;
        contentView.addView(imageViewer.getOverlayView());
        // A thumbnail partly scrolled above the top gives a negative top, which is passed as a
        // positive offset (top -30 gives 30). The thumb is then hidden so it does not show twice
        // under the animating image.
        imageViewer.animateIn(currentRect, (currentRect != null && currentRect.top < 0) ? -currentRect.top : 0, setOnly);
        setCurrentThumbVisibility(View.INVISIBLE);
    }

    private int getCropperFullSize() {
        return Math.min(imageViewer.getViewportWidth(), imageViewer.getViewerHeight());
    }

    private int getCropperMargin() {
        return ActivityClassProvider.dp(10);
    }

    /**
     * Scales the crop area so its shorter side fills the cropper square. With a 500px cropper and
     * a 2000x1000 crop, the ratio is 2, so the scale is 500/1000 = 0.5, giving 1000x500 on screen.
     * A square crop uses the width branch.
     */
    private float getCropperScale(ImageEntry entry) {
        float cropperSize = getCropperSize();
        float imageRatio = (float) entry.getCropWidth() / (float) entry.getCropHeight();
        float scale = imageRatio > 1 ? (cropperSize / (float) entry.getCropHeight()) : (cropperSize / (float) entry.getCropWidth());
        return scale;
    }

    /**
     * The smaller of viewport width and viewer height, minus the margin on both sides; with 1080
     * and 1920 and a 30px margin this is 1020.
     */
    private int getCropperSize() {
        return Math.min(imageViewer.getViewportWidth(), imageViewer.getViewerHeight()) - getCropperMargin() * 2;
    }

    /**
     * Expects the view's tag to be an ImageViewHolder and uses its wrap's bounds within its
     * parent. Top and bottom are shifted down by 25dp, while left and right are unchanged. A null
     * view gives a null rectangle.
     */
    private Rect getRectForView(View view) {
        if (view == null) return null;
        ImageViewHolder holder = (ImageViewHolder) view.getTag();
        View wrap = holder.wrap;
        int topOffset = ActivityClassProvider.dp(25);
        Rect rect = new Rect();
        rect.top = wrap.getTop() + topOffset;
        rect.bottom = wrap.getBottom() + topOffset;
        rect.right = wrap.getRight();
        rect.left = wrap.getLeft();
        return rect;
    }

    private void setCurrentThumbVisibility(int visibility) {
        if (currentThumb != null) {
            currentThumb.setVisibility(visibility);
        }
    }

    /**
     * Redraws the viewer and overlay and clears the minimum scale. The cropper is hidden through a
     * posted runnable, so it goes only after the work already queued on the view's message queue.
     */
    public void animateCrop() {
        imageViewer.invalidate();
        imageViewer.invalidateOverlayView();
        imageViewer.clearMinimumScale(true);
        imageViewer.post(new Runnable() {
            @Override
            public void run() {
                cropperView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * For a loaded entry, the view is built or reused at once and given the loaded image as its
     * thumb. needAnimate is set only after that call, so its animate() does nothing and the
     * entrance waits for the next onCreateView.
     */
    public void animateIn(ImageEntry entry, View thumb, boolean setOnly) {
        if (entry.getIsImageLoaded()) {
            onCreateView(null, null, null);
            imageViewer.setThumb(entry.getImageData().get());
        }

        currentRect = getRectForView(thumb);
        currentThumb = thumb;
        needAnimate = true;
        this.setOnly = setOnly;
    }

    public void animateOut(View view, Runnable listener) {
        // Falls back to the remembered thumbnail when no view is given, and applies the same
        // negative-top offset as animate.
        Rect rect = getRectForView(view == null ? currentThumb : view);
        imageViewer.animateOut(rect, (rect != null && rect.top < 0) ? -rect.top : 0, listener);
    }

    /**
     * Takes the array made by getCropData and uses only indexes 6 to 8. Null resets the pseudo
     * translation and scale to zero.
     */
    public void applyCropDataToViewer(float[] cropData, ImageEntry entry) {
        Loggable.Warn("Coords: " + cropData);
        if (cropData == null) {
            imageViewer.setPseudoTranslate(0, 0);
            imageViewer.setPseudoScale(0);
            return;
        }
        //x1, y1, x2, y2, width, height, scale, dX, dY
        float scale = cropData[6];
        float dX = cropData[7];
        float dY = cropData[8];

        // getCropData divided the translation by the scale, so it is multiplied back here to
        // restore screen pixels.
        imageViewer.setPseudoTranslate(dX * scale, dY * scale);
        imageViewer.setPseudoScale(scale);
        imageViewer.setCurrentScale(scale);
    }

    public void applyEmptyCropDataToViewer() {
        applyCropDataToViewer(null, null);
    }

    public void clearImage(int index) {
        imageViewer.clearImage(index);
    }

    public void clearImages() {
        imageViewer.clearImages();
    }

    public void clearNeighborImages(int index) {
        // May pass -1 or an index past the end; the viewer receives the index as is.
        this.imageViewer.clearImage(index - 1);
        this.imageViewer.clearImage(index + 1);
    }

    public void clearRect() {
        currentRect = null;
    }

    public void clearThumb() {
        clearRect();
        currentThumb = null;
    }

    public void dropTouches() {
        imageViewer.dropTouches();
    }

    public void fadeCropper(final Runnable listener) {
        cropperView.fadeOut(listener);
    }

    /**
     * Example: a 2000x1000 crop, a 500px cropper, scale 0.5 and translation (100, 0). The crop
     * side is 1000, the offsets are (200, 0) and the center is (800, 500). The result is [300, 0,
     * 1300, 1000, 2000, 1000, 0.5, 200, 0]. The region is always square because the cropper is
     * square.
     */
    public float[] getCropData() {
        ImageEntry entry = imageViewer.getCurrentImage();
        float scale = imageViewer.getCurrentScale();

        int fullWidth = entry.getCropWidth();
        int fullHeight = entry.getCropHeight();

        float cropWidth = getCropperSize() / scale;
        float cropHeight = getCropperSize() / scale;

        float pseudoOffsetX = imageViewer.getTranslateX() / scale;
        float pseudoOffsetY = imageViewer.getTranslateY() / scale;
        // The center is truncated to an int before the edges are rounded.
        int x = (int) (fullWidth / 2f - pseudoOffsetX);
        int y = (int) (fullHeight / 2f - pseudoOffsetY);

        float cX = x - cropWidth / 2f;
        float cX1 = Math.round(cX);
        float cY = y - cropHeight / 2f;
        float cY1 = Math.round(cY);
        float cX2 = Math.round(x + cropWidth / 2f);
        float cY2 = Math.round(y + cropHeight / 2f);

        return new float[]{cX1, cY1, cX2, cY2, fullWidth, fullHeight, scale, pseudoOffsetX, pseudoOffsetY};
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public List<ImageEntry> getImages() {
        return images;
    }

    public boolean hasRect() {
        return currentRect != null;
    }

    public void hideCropper() {
        imageViewer.clearMinimumScale(false);
        GalleryPickerUtils.instance().fadeOut(cropperView, new Runnable() {
            @Override
            public void run() {
                cropperView.setVisibility(View.GONE);
            }
        }, 200);
    }

    public void invalidateViewer() {
        imageViewer.postInvalidate();
    }

    public boolean isAnimating() {
        return imageViewer != null && imageViewer.isAnimating();
    }

    /**
     * Before the viewer exists, the indexes are stored, replacing any earlier request, and loaded
     * later in onCreateView.
     */
    public void loadImages(int[] indexes) {
        if (imageViewer != null) {
            imageViewer.load(indexes, false);
        } else {
            loadIndexes = indexes;
        }
    }

    public void loadNeighborImages(int index) {
        loadImages(new int[]{index - 1, index + 1});
    }

    /**
     * Returns the same contentView on later calls, detaching it from its old parent first; that
     * parent is assumed to be a FrameLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView != null) {
            if (contentView.getParent() != null) {
                ((FrameLayout) contentView.getParent()).removeView(contentView);
            }
            animate();
            return contentView;
        }

        imageViewer = new ImageViewer(ActivityClassProvider.getStaticLocalContext());
        imageViewer.setCloseEnabled(closeEnabled);
        imageViewer.setCurrentIndex(currentIndex);
        imageViewer.setOnNavigationListener(new IVNavigationListener() {
            @Override
            public void onPositionChanged(int position, ImageEntry entry) {
                if (callback != null) callback.onPositionChanged(position, entry);
                // The callback runs before currentIndex is updated, so getCurrentIndex inside it
                // still returns the previous position.
                currentIndex = position;
            }
        });
        imageViewer.setOnDismissListener(new IVDismissListener() {
            @Override
            public void onDismiss() {
                if (callback != null) callback.onDismiss();
            }

            @Override
            public void onPrepareDismiss() {
                if (callback != null) callback.onPrepareDismiss();
            }
        });
        imageViewer.setOnZoomListener(new IVZoomListener() {
            @Override
            public void onZoomChanged(float scale, float max, float min) {
                if (callback != null) callback.onZoomChanged(scale, max, min);
            }
        });

        imageViewer.setOnBackgroundUpdateListener(new IVBackgroundListener() {
            @Override
            public void onUpdated(float backgroundAlpha) {
                // While dismissing or dismissed, a fully opaque alpha is reported as 0.99, so the
                // callback never sees 1 in that phase.
                if (callback != null)
                    callback.onBackgroundUpdate((imageViewer.dismissing || imageViewer.dismissed) && backgroundAlpha >= 1 ? 0.99f : backgroundAlpha);
            }
        });
        imageViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) callback.onClick(view);
            }
        });

        imageViewer.setAdapter(adapter);

        // Queued indexes take priority; otherwise the two neighbours of currentIndex are loaded
        // with the flag set to false.
        if (loadIndexes != null) {
            imageViewer.load(loadIndexes, true);
        } else {
            imageViewer.load(new int[]{currentIndex + 1, currentIndex - 1}, false);
        }
        contentView = new FrameLayout(ActivityClassProvider.getStaticLocalContext());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(imageViewer);
        // Runs after the viewer is added, so the overlay view that animate adds sits above it.
        animate();
        return contentView;
    }

    public void setCallback(IVCallback callback) {
        this.callback = callback;
    }

    public void setCloseEnabled(boolean closeEnabled) {
        this.closeEnabled = closeEnabled;
        // The value is also stored so a viewer created later picks it up.
        if (imageViewer != null)
            imageViewer.setCloseEnabled(closeEnabled);
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setImages(List<ImageEntry> images) {
        this.images = images;
    }

    public void setPreventInvalidateViewer(boolean setRestrict) {
        imageViewer.setPreventInvalidate(setRestrict);
    }

    /**
     * Makes the old thumbnail visible again before switching, then hides the new one and
     * recomputes its rectangle.
     */
    public void setRect(int index, View view) {
        setCurrentThumbVisibility(View.VISIBLE);
        currentThumb = view;
        currentRect = getRectForView(view);
        currentIndex = index;
        setCurrentThumbVisibility(View.INVISIBLE);
    }

    public void setSwitchEnabled(boolean enabled) {
        imageViewer.setSwitchEnabled(enabled);
    }

    public void setViewerEnabled(boolean enabled) {
        imageViewer.setTouchEnabled(enabled);
    }

    /**
     * Needs contentView from onCreateView, since the cropper is added to it once and only re-shown
     * on later calls.
     */
    public void showCropper(boolean animate) {
        if (cropperView == null) {
            cropperView = new CropperView(getActivity());
            contentView.addView(cropperView);
        } else {
            cropperView.setVisibility(View.VISIBLE);
        }
        cropperView.resetAnimation();

        ImageEntry currentEntry = imageViewer.getCurrentImage();
        float finalSize = getCropperSize();
        // Centers the square along the longer side. With a 1920x1080 viewport and a 1020 square,
        // start is 960 - 510 = 450 and the margin is used on the shorter side.
        float start = Math.max(imageViewer.getViewportWidth(), imageViewer.getViewerHeight()) / 2f - finalSize / 2f;
        float endScale = getCropperScale(currentEntry);
        if (imageViewer.getViewportWidth() > imageViewer.getViewerHeight())
            cropperView.setBounds((int) start, getCropperMargin(), (int) finalSize, (int) finalSize);
        else
            cropperView.setBounds(getCropperMargin(), (int) start, (int) finalSize, (int) finalSize);
        cropperView.setSquareMode((int) finalSize);
        // Passes the square size and the fill scale from getCropperScale to the viewer.
        imageViewer.setMinimumScale((int) finalSize, endScale);
        // When animate is true, alpha is set to 1 at once; otherwise the cropper fades in over
        // 200ms.
        if (animate) {
            GalleryPickerUtils.instance().setAlpha(cropperView, 1);
        } else {
            GalleryPickerUtils.instance().fadeIn(cropperView, null, 200);
        }
    }

    public void showThumb() {
        setCurrentThumbVisibility(View.VISIBLE);
    }

    /**
     * Unlike setRect, this keeps currentRect and currentIndex and only moves which thumbnail is
     * hidden.
     */
    public void updateRect(View view) {
        setCurrentThumbVisibility(View.VISIBLE);
        currentThumb = view;
        setCurrentThumbVisibility(View.INVISIBLE);
    }
}
