package com.syvitix.android.mediapicker.gallery;

import android.graphics.Bitmap;

import com.syvitix.android.mediapicker.GalleryPickerActivity;
import com.syvitix.android.mediapicker.entries.ActionCallback;
import com.syvitix.android.mediapicker.entries.BitmapEntry;
import com.syvitix.android.mediapicker.entries.GalleryContext;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.gl.ImageProcessor;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.LocalImageLoader;
import com.syvitix.android.mediapicker.utils.StrictCache;

/**
 * The editor's styling actions on the image in the viewer. Each one changes the image's style,
 * re-renders or redraws it, and brings the editor row, the filter strip and the thumbnails in line.
 */
public class InlineUtils {

	/**
	 * Runs on the UI thread. Filter 0 reloads the image without a filter; any other renders the
	 * unfiltered image through GL. If GL turns out not to work, the filter is taken back and the
	 * "not supported" toast shows.
	 */
	public static void applyFilter(final GalleryPickerActivity activity, final int filterId, final ImageEntry image, final boolean posted) {
		final GalleryContext galleryContext = activity.getGalleryContext();
		if (galleryContext.currentViewerFragment == null)
			return;
		final int index = galleryContext.currentImageIndex;

		image.getStyle(true).setFiltered(filterId);
		image.checkStyleTopicality();
		galleryContext.currentViewerFragment.setPreventInvalidateViewer(true);

		final ActionCallback<Bitmap> done = new ActionCallback<Bitmap>() {
			@Override
			public void run(Bitmap result) {
				int applied = filterId;
				if (filterId > 0 && !GalleryPickerUtils.getAreFiltersSupported()) {
					applied = 0;
					image.getStyle(true).setFiltered(0);
					image.checkStyleTopicality();
					GalleryPickerUtils.showFiltersToast();
				}
				if (result != null)
					image.setImageData(result);
				activity.getFiltersView().update(applied);
				activity.getFooterView().updateEditorActionEnabled(320, applied > 0);
				if (galleryContext.currentViewerFragment != null)
					galleryContext.currentViewerFragment.setPreventInvalidateViewer(false);
				updateThumbnailForImage(image.getIsStyled() ? result : null, index, image, activity);
			}
		};

		if (filterId > 0) {
			ImageProcessor.instance().dispatch_async(new Runnable() {
				@Override
				public void run() {
					ImageProcessor.instance().filter(ImageProcessor.CONTEXT_PRIVATE, image, image.getImageData() == null ? null : image.getImageData().get(), true, posted, done, -1);
				}
			});
		} else {
			LocalImageLoader.instance().getImage(image, false, false, new ActionCallback<BitmapEntry>() {
				@Override
				public void run(BitmapEntry result) {
					done.run(result == null ? null : result.get());
				}
			}, false, -1, ImageProcessor.CONTEXT_PRIVATE);
		}
	}

	/**
	 * Runs on the UI thread. Empty text removes the caption. The caption is drawn over the image
	 * when it is shown, so only the viewer is redrawn.
	 */
	public static void applyTextToImage(GalleryPickerActivity activity, boolean isNewText, String text, ImageEntry image) {
		image.getStyle(true).setText(text == null || text.length() == 0 ? null : text);
		image.checkStyleTopicality();
		activity.getFooterView().updateEditorActionEnabled(322, image.getIsStyled() && image.getStyle().getIsTexted());
		if (activity.getGalleryContext().currentViewerFragment != null)
			activity.getGalleryContext().currentViewerFragment.invalidateViewer();
	}

	/**
	 * Runs on the renderer queue: turns contrast enhancement on and reloads the image with it.
	 */
	public static void applyEnhance(final GalleryPickerActivity activity, final ImageEntry image, final int index) {
		image.getStyle(true).setEnhanced(true);
		image.checkStyleTopicality();
		LocalImageLoader.instance().getImage(image, false, false, new ActionCallback<BitmapEntry>() {
			@Override
			public void run(BitmapEntry imageData) {
				if (imageData != null && imageData.get() != null)
					image.setImageData(imageData);
				if (activity.getGalleryContext().currentViewerFragment != null)
					activity.getGalleryContext().currentViewerFragment.setPreventInvalidateViewer(false);
				updateThumbnailForImage(image.getIsStyled() && imageData != null ? imageData.get() : null, index, image, activity);
			}
		}, false, -1, ImageProcessor.CONTEXT_PRIVATE);
	}

	/**
	 * A styled bitmap becomes the image's styled thumbnail; without one the cached thumbnail is
	 * dropped. Then the grid cell is redrawn.
	 */
	public static void updateThumbnailForImage(Bitmap styled, int index, ImageEntry image, GalleryPickerActivity activity) {
		if (styled != null)
			ImageProcessor.instance().updateStyledThumbAsync(styled, image);
		else
			StrictCache.instance().remove(image.getCacheKey(false));
		activity.updateThumbnail(index);
	}
}
