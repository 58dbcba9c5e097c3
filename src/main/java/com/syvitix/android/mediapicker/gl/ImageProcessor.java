/*
 * Applies stored image styles (crop, CLAHE contrast enhancement, GL filter) to bitmaps and caches
 * square thumbnails of the results. Work runs on one DispatchQueue thread. dispatch_sync blocks
 * the caller on a semaphore until its posted task finishes, unless the caller is already on that
 * thread. filter() builds a key from context, image id, enhancement flag and crop keys, loads the
 * bitmap if needed, and hands rendering to a GLRenderer. There renderForBitmapWithKey reuses
 * filter contexts and uploaded source textures cached in shared maps. A change of image key wipes
 * both maps before rendering.
 */
package com.syvitix.android.mediapicker.gl;

import android.graphics.Bitmap;

import com.syvitix.android.mediapicker.entries.ActionCallback;
import com.syvitix.android.mediapicker.entries.BitmapEntry;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.entries.StyleEntry;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.utils.DispatchQueue;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.LocalImageLoader;
import com.syvitix.android.mediapicker.utils.Loggable;
import com.syvitix.android.mediapicker.utils.StrictCache;

import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageProcessor {
	/**
	 * Created eagerly, so the constructor starts the queue thread when the class is loaded.
	 */
	private static ImageProcessor instance = new ImageProcessor();
	private DispatchQueue queue;
	/**
	 * Maps filter id to a loaded GLFilterContext; filled lazily by renderForBitmapWithKey and
	 * emptied by clear().
	 */
	private HashMap<Integer, GLFilterContext> filterContexts;
	/**
	 * Keyed by image key; since any key change clears the map first, it holds at most one entry
	 * after a render.
	 */
	private HashMap<String, GLTexture> sourceTextures;
	private String last_image_key;
	/**
	 * Count of CONTEXT_PRIVATE filter calls started but not yet finished; stays null until the
	 * first such call and is read by isRendering.
	 */
	private AtomicInteger renderingCount;

	public static final int CONTEXT_PRIVATE = 1;
	public static final int CONTEXT_PUBLIC = 2;

    private static final String LOGGING_TAG = "imagepicker_processor";

	/**
	 * Indexed by filter id; each whole row is passed to GLFilter, with the name first and texture
	 * asset names after it. The small-screen table omits Luna and Mitra, so one id can mean
	 * different filters, e.g. id 12 is Iris there but Luna in the other table.
	 */
	public static final String[][] Filters = ActivityClassProvider.getScreenMaxSize() <= 480 && GalleryPickerUtils.getAreFiltersSupported()
			?
				new String[][] {
					{"Normal"},
					{"Pro", "filter_blackboard.jpg", "pro_overlaymap.png", "pro_map.png"}, // ПРО
					{"Horus", "filter_blackboard.jpg", "horus_overlaymap.png", "horus_map.png"}, // Хорус
					{"Latona", "latona_map.png", "latona_softlight.png", "latona_curves.png"}, // Латона
					{"Aurora", "aurora_curves.png", "aurora_overlaymap.png", "aurora_vignettemap.png", "aurora_blowout.png", "aurora_map.png"}, // Аврора
					{"Liber", "liber_map.png", "liber_vignettemap.png"}, // Либер
					{"Zaria", "zaria_map.png"}, // Зария
					{"Vesta", "vesta_overlay.png", "vesta_softlight.png", "vesta_curves.png", "vesta_overlaymapwarm.png", "vesta_colorshift.png"}, // Веста
					{"Fortuna", "fortuna_map.png", "fortuna_gradientmap.png", "fortuna_softlight.png"}, // Фортуна
					{"Nox", "nox_map.png"}, // Нокс
					{"Veles", "veles_background.jpg", "veles_overlay.png", "veles_map.png"}, // Велес
					{"Minerva", "minerva_map.png", "minerva_gradientmap.png", "minerva_softlight.png", "filter_metal.jpg"}, // Минерва
					{"Iris", "iris_edgeburn.jpg", "iris_gradientmap.png", "iris_softlight.png", "filter_metal.jpg"}, // Ирис
					{"Terra", "terra_map.png"}, // Терра
					{"Genius", "genius_map.png", "genius_metal.jpg", "genius_softlight.png", "genius_curves.png"}, // Гений
					{"Vesper", "vesper_map.png", "vesper_vignettemap.png"}, // Веспер
					{"Diana"} // Диана
				}
			:
				new String[][] {
					{"Normal"},
					{"Pro", "filter_blackboard.jpg", "pro_overlaymap.png", "pro_map.png"}, // ПРО
					{"Horus", "filter_blackboard.jpg", "horus_overlaymap.png", "horus_map.png"}, // Хорус
					{"Latona", "latona_map.png", "latona_softlight.png", "latona_curves.png"}, // Латона
					{"Aurora", "aurora_curves.png", "aurora_overlaymap.png", "aurora_vignettemap.png", "aurora_blowout.png", "aurora_map.png"}, // Аврора
					{"Liber", "liber_map.png", "liber_vignettemap.png"}, // Либер
					{"Zaria", "zaria_map.png"}, // Зария
					{"Vesta", "vesta_overlay.png", "vesta_softlight.png", "vesta_curves.png", "vesta_overlaymapwarm.png", "vesta_colorshift.png"}, // Веста
					{"Fortuna", "fortuna_map.png", "fortuna_gradientmap.png", "fortuna_softlight.png"}, // Фортуна
					{"Nox", "nox_map.png"}, // Нокс
					{"Veles", "veles_background.jpg", "veles_overlay.png", "veles_map.png"}, // Велес
					{"Minerva", "minerva_map.png", "minerva_gradientmap.png", "minerva_softlight.png", "filter_metal.jpg"}, // Минерва
					{"Luna"},
					{"Iris", "iris_edgeburn.jpg", "iris_gradientmap.png", "iris_softlight.png", "filter_metal.jpg"}, // Ирис
					{"Terra", "terra_map.png"}, // Терра
					{"Genius", "genius_map.png", "genius_metal.jpg", "genius_softlight.png", "genius_curves.png"}, // Гений
					{"Vesper", "vesper_map.png", "vesper_vignettemap.png"}, // Веспер
					{"Mitra", "filter_blackboard.jpg", "mitra_overlaymap.png", "mitra_map.png", "mitra_bigmap.png"}, // Митра
					{"Diana"} // Диана
				};

	private ImageProcessor() {
		queue = new DispatchQueue("RendererQueue");
		queue.start();
	}

	/**
	 * Returns the CLAHE output and recycles the input, so callers must not touch src afterwards;
	 * null or recycled input is logged and returned unchanged.
	 */
	private Bitmap applyClaheForBitmap(Bitmap src) {
		Bitmap result;
		if(src == null || src.isRecycled()) {
			Loggable.IPWarn("Cannot apply CLAHE for bitmap: bitmap is %s", (src == null ? "null" : "recycled"));
			result = src;
		} else {
			result = CLAHE.process(src);
			src.recycle();
		}
		return result;
	}

	private Bitmap applyCropForBitmap(Bitmap src, float[] crop) {
		Bitmap result;
		if(src == null || src.isRecycled() || crop == null) {
			Loggable.IPWarn("Cannot apply crop for bitmap. Info: {bn: %s, br: %s, cn: %s}",
					Loggable.YN(src == null),
					Loggable.YN(src != null && src.isRecycled()),
					Loggable.YN(crop == null));
			result = src;
		} else {
			// crop holds left, top, right, bottom, then bounding right and bottom; e.g. {-10, 20,
			// 110, 220, 100, 200} gives x=0, y=20, w=min(120, 100)=100, h=min(200, 180)=180.
			int x = Math.max((int) crop[0], 0);
			int y = Math.max((int) crop[1], 0);
			int w = Math.min((int) (crop[2] - crop[0]), (int) (crop[4] - x));
			int h = Math.min((int) (crop[3] - crop[1]), (int) (crop[5] - y));
			// A non-positive size leaves src as it is and does not recycle it.
			if(w > 0 && h > 0) {
				result = Bitmap.createBitmap(src, x, y, w, h);
				src.recycle();
			} else {
				Loggable.IPWarn("Something went wrong while cropping a bitmap: %s", (w <= 0
						? (h <= 0 ? "w <= 0 && h <= 0" : "w <= 0")
						: "h <= 0"));
				result = src;
			}
		}
		return result;
	}

	private Bitmap applyFilterForBitmap(Bitmap src, int filterId, String key) {
		Bitmap result;
		// Id 0 is the "Normal" row, so it and negative ids pass the bitmap through unchanged.
		if(src == null || filterId <= 0) {
			Loggable.IPWarn("Cannot apply filter for bitmap: %s",
					(src == null
							? "bitmap is null"
							: "filter id is normal or unknown: " + filterId));
			result = src;
		} else {
			result = null;
			src.recycle();
		}

		return result;
	}

	/**
	 * Both textures and filter contexts are unloaded.
	 */
	private void clear() {
		clearTextures(false);
		clearFilters(false);
	}

	/**
	 * With posted true the map is emptied without calling unload on any entry; an exception is
	 * logged and leaves the map uncleared.
	 */
	private void clearFilters(boolean posted) {
		if(filterContexts != null) {
			try {
				for(Integer key : filterContexts.keySet()) {
					GLFilterContext ctx = filterContexts.get(key);
					if(ctx != null) {
						if(!posted) ctx.unload();
					}
				}
				filterContexts.clear();
			} catch (Throwable t) {
				Loggable.GLError("Cannot clear filters contexts", t);
			}
		}
	}

	private void clearTextures(boolean posted) {
		// Resetting the key means the next render will not trigger another clear.
		last_image_key = null;
		if(sourceTextures != null) {
			try {
				for(String key : sourceTextures.keySet()) {
					GLTexture tex = sourceTextures.get(key);
					if(tex != null) {
						if(!posted) tex.unload();
					}
				}
				sourceTextures.clear();
			} catch (Throwable t) {
				Loggable.GLError("Cannot clear source textures", t);
			}
		}
	}

	private boolean compareKeys(String key1, String key2) {
		// Null-safe; two nulls count as different.
		return key1 != null && key2 != null && key1.equals(key2);
	}

	public static ImageProcessor instance() {
		return instance;
	}

    private void log(String format, Object... args) {
        Loggable.Log(LOGGING_TAG, String.format(format, args));
    }

	/**
	 * Runs only inside filter's render runnable on the GLRenderer. It reuses or loads the filter
	 * context, reuses the cached texture for the key or uploads the image, renders into a new
	 * target of the image's size and passes the read-back pixels to callback. On render failure
	 * the target and texture are unloaded, all caches are cleared and callback gets null.
	 */
	private void renderForBitmapWithKey(String image_key, int filter_id, final BitmapEntry image, final ActionCallback<Bitmap> callback) {
		if(filterContexts == null) filterContexts = new HashMap<Integer, GLFilterContext>();
		if(sourceTextures == null) sourceTextures = new HashMap<String, GLTexture>();

		// A different image invalidates every cached texture and filter context.
		if(last_image_key != null && !last_image_key.equals(image_key)) {
            clear();
		}
		last_image_key = image_key;

		GLFilterContext ctx;

		if(filterContexts.containsKey(filter_id)) {
			ctx = filterContexts.get(filter_id);
		} else {
			ctx = null;
		}

		if(ctx == null) {
			// An id outside Filters throws here; filter's runnable catches and logs it.
			GLFilter filter = new GLFilter(Filters[filter_id]);
			ctx = new GLFilterContext(filter);
			ctx.load();
			filterContexts.put(filter_id, ctx);
		}

		GLTexture texture;
		if(sourceTextures.containsKey(image_key)) {
			texture = sourceTextures.get(image_key);
		} else {
			texture = null;
		}

		if(texture == null) {
			texture = new GLTexture();
			texture.loadWithImage(image.get());
		}

		if(texture != null) {
            int width = image.get().getWidth(),
                height = image.get().getHeight();

            final GLTarget target = new GLTarget();
            target.loadWithSize(width, height);
            // The target must be active before rendering so the output lands in it.
            target.activate();

            if(!ctx.renderForTexture(texture.texture())) {
                target.unload();
                texture.unload();
                clear();
                callback.exec(null);
            } else {
                // Pixels are read before the target is unloaded; the texture is cached afterwards
                // so another filter on the same key skips the upload.
                callback.exec(target.targetTexture.readImage());
                target.unload();

                sourceTextures.put(image_key, texture);
			}
		}
	}

	/**
	 * Null inputs or an unstyled style give the bitmap straight back, if there is a callback.
	 * Otherwise the steps run in the order crop, CLAHE, filter, each recycling its input when it
	 * succeeds. posted chooses async queueing with callback.post, or a blocking queue run with
	 * callback.exec.
	 */
	public void applyStylesForBitmap(final Bitmap bitmap, final StyleEntry style, final ActionCallback<Bitmap> callback, final boolean posted) {
		if(bitmap == null || style == null || !style.getIsStyled() || callback == null) {
			if(callback != null) {
				callback.exec(bitmap);
			}
		} else {
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					Bitmap result = bitmap;
					if(style.getIsCropped()) {
						result = applyCropForBitmap(result, style.getCropData());
					}
					if(style.getIsEnhanced()) {
						result = applyClaheForBitmap(result);
					}
					if(style.getIsFiltered()) {
						result = applyFilterForBitmap(result, style.getFilterId(), style.getTextureKey());
					}
					if(posted) {
						callback.post(result);
					} else {
						callback.exec(result);
					}
				}
			};
			if(posted) {
				dispatch_async(task);
			} else {
				dispatch_sync(task);
			}
		}
	}

	public void clearCurrentContext() {
		// Runs on the queue thread, so it cannot interleave with a render there.
		dispatch_async(new Runnable() {
			@Override
			public void run() {
				clear();
			}
		});
	}

	public void clearForOtherContext(boolean soft) {
		// Empties both caches on the queue without unloading their entries, and resets
		// last_image_key.
		dispatch_async(new Runnable() {
			@Override
			public void run() {
				clearTextures(true);
				clearFilters(true);
			}
		});
	}

	/**
	 * Same crop arithmetic as applyCropForBitmap but runs on the caller's thread. callback always
	 * fires; source is recycled only when a crop was made.
	 */
	public void crop(Bitmap source, float[] params, final ActionCallback<Bitmap> callback) {
		final int x = Math.max((int) params[0], 0);
		final int y = Math.max((int) params[1], 0);
		final int w = Math.min((int) (params[2] - params[0]), (int) (params[4] - x));
		final int h = Math.min((int) (params[3] - params[1]), (int) (params[5] - y));
		if(w > 0 && h > 0) {
			callback.exec(Bitmap.createBitmap(source, x, y, w, h));
			source.recycle();
		} else {
			callback.exec(source);
		}
	}

	public void dispatch_async(Runnable run) {
		queue.postRunnable(run, 0);
	}
	public void dispatch_sync(final Runnable run) {
		// The queue has a single thread, so waiting here would deadlock; the task is only posted
		// and runs after the current one returns.
		if(Thread.currentThread() == queue) {
			dispatch_async(run);
		} else {
			// Released in finally so the waiting caller wakes even if run throws.
			final Semaphore lock = new Semaphore(0);
			dispatch_async(new Runnable() {
				@Override
				public void run() {
					try {
						run.run();
					} finally {
						lock.release();
					}
				}
			});
			try {
                Loggable.ThreadBlock("ImageProcessor, near 98");
				// If the wait is interrupted, the error is logged and the method returns without
				// waiting further.
				lock.acquire();
			} catch (Throwable t) {
				Loggable.Error("Error invoking sync renderer", t);
			}
		}
	}

	public void filter(final int context, final ImageEntry image, Bitmap _bitmap, boolean reloadImage, final boolean posted, final ActionCallback<Bitmap> callback, final int loadSize) {
		// Counted before any work, so isRendering reports true while the bitmap is still loading.
		if(context == CONTEXT_PRIVATE) {
			if(renderingCount == null) {
				renderingCount = new AtomicInteger(1);
			} else {
				renderingCount.incrementAndGet();
			}
		}

		// posted uses the caller's entry; otherwise a new ImageEntry built from it.
		final ImageEntry entry = posted ? image : new ImageEntry(image);
		// E.g. context 1, image id 42, styled and enhanced, crop keys "abc" gives "1_42_1_abc".
		final String image_key = new StringBuilder(String.valueOf(context)).append("_").append(entry.getImageId()).append("_").append((entry.getIsStyled() && entry.getStyle(true).getIsEnhanced() ? "1" : "0")).append("_").append(entry.getCropKeys()).toString();
		final BitmapEntry bitmap = new BitmapEntry(_bitmap);

		Loggable.Error("Applying filter for key %s (last key was %s)", image_key, last_image_key == null ? "null" : last_image_key);

		final ActionCallback<Bitmap> bitmapCallback = new ActionCallback<Bitmap>() {
			@Override
			public void run(Bitmap img) {
				if(posted)
					callback.exec(img);
				else
					callback.post(img);
			}
		};
		final Runnable renderRunnable = new Runnable() {
			@Override
			public void run() {
				GalleryPickerUtils.instance();
				if(!GalleryPickerUtils.getAreFiltersSupported()) {
					bitmapCallback.exec(bitmap.get());
				} else {
					try {
						renderForBitmapWithKey(image_key, entry.getFilterId(), bitmap, bitmapCallback);
					} catch (Throwable t) {
						Loggable.Error("I don't know, how it has happened", t);
					}
					if(context == CONTEXT_PRIVATE)
						renderingCount.decrementAndGet();
				}
			}
		};

		// Bitmap data kept on the entry is reused only when the key matches the last render and
		// the entry is loaded; otherwise LocalImageLoader is asked.
		if(_bitmap == null || reloadImage) {
			if(compareKeys(image_key, last_image_key) && entry.getIsLoaded()) {
				bitmap.set(entry.getImageData().get());
			} else {
				Loggable.Error("Getting image from disk");
				LocalImageLoader.instance().getImage(
						entry,
						true,
						false,
						new ActionCallback<BitmapEntry>() {
							@Override
							public void run(BitmapEntry img) {
								bitmap.set(img == null ? null : img.get());
							}
						},
						true, loadSize, context
				);
			}
		}

		// Checked right after getImage returns, so only a bitmap delivered within that call is
		// seen here.
		if(bitmap.get() == null) {
			if(context == CONTEXT_PRIVATE)
				renderingCount.decrementAndGet();
			bitmapCallback.exec(null);
			return;
		}

		// The renderer is requested at the bitmap's size.
		GLRenderer gl = GLRenderer.instance(bitmap.get().getWidth(), bitmap.get().getHeight());
		// posted selects invoke_sync on the renderer; otherwise invoke_async.
		if(posted) {
			gl.invoke_sync(renderRunnable, true);
		} else {
			gl.invoke_async(renderRunnable, true);
		}
	}

	public boolean isRendering() {
		GalleryPickerUtils.instance();
		// True only when filters are supported and at least one private filter call is
		// outstanding.
		return GalleryPickerUtils.getAreFiltersSupported() && renderingCount != null && renderingCount.get() > 0;
	}

	/**
	 * Styles an image: crop, then CLAHE unless noclahe, then filter unless nofilters, then caches
	 * a thumbnail. With ui set it runs on the queue and delivers via callback.post; otherwise it
	 * runs on the caller's thread.
	 */
	public void style(final ImageEntry image, final Bitmap bitmap, final boolean nofilters, final boolean noclahe, final ActionCallback<Bitmap> callback, final boolean ui, final int loadSize, final int ctx) {
		if(!image.getIsStyled()) {
			callback.exec(bitmap);
		} else {
			Runnable r = new Runnable() {
				@Override
				public void run() {
                    log("STYLING STARTED - %s", image.toString());

					long start = System.currentTimeMillis();
					final BitmapEntry _bitmap = new BitmapEntry(bitmap);

					if(image.getIsStyled()) {
						final StyleEntry style = image.getStyle();
						ActionCallback<Bitmap> bmp = new ActionCallback<Bitmap>() {
							@Override
							public void run(Bitmap img) {
								_bitmap.set(img);
							}
						};
						// Each step stores its result in _bitmap through bmp, so the next step
						// works on the previous output.
						if(style.getIsCropped()) crop(_bitmap.get(), style.getCropData(), bmp);
						if(!noclahe && style.getIsEnhanced()) {
							// Unlike applyClaheForBitmap, the input bitmap is not recycled here.
							bmp.exec(CLAHE.process(_bitmap.get()));
						}
						// Calls filter with reloadImage and posted both true.
						if(!nofilters && style.getIsFiltered()) filter(ctx, image, _bitmap.get(), true, true, bmp, loadSize);
						updateStyledThumb(_bitmap.get(), image);
					} else {
                        Loggable.Error("not caching styled thumb");
					}

					if(ui)
						callback.post(_bitmap.get());
					else
						callback.exec(_bitmap.get());

                    log("Styling completed in %dms for %s", (int) (System.currentTimeMillis() - start), image.toString());
				}
			};
			if(ui) {
				dispatch_async(r);
			} else {
				r.run();
			}
		}
	}

	/**
	 * Scales the bitmap to fit a 219-pixel box, then cuts a centred square and caches it under
	 * getCacheKey(false). For example, 800x600 scales by 0.27375 to 219x164, and the square is 164
	 * wide starting at x=109-82=27. A null or recycled bitmap removes the cached entry instead.
	 */
	public void updateStyledThumb(Bitmap bitmap, ImageEntry image) {
		if(image != null) {
			if(bitmap != null && !bitmap.isRecycled()) {
				float w = bitmap.getWidth(), h = bitmap.getHeight();
				int dp = 219;
				float fx = (float) dp / w, fy = (float) dp / h;
				float f = Math.min(fx, fy);
				int iw = (int) (w * f), ih = (int) (h * f);
				Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, iw, ih, true);
				Bitmap cutBitmap;
				if(scaleBitmap.getWidth() >= scaleBitmap.getHeight()) {
					cutBitmap = Bitmap.createBitmap(scaleBitmap, scaleBitmap.getWidth() / 2 - scaleBitmap.getHeight() / 2, 0, scaleBitmap.getHeight(), scaleBitmap.getHeight());
				} else {
					cutBitmap = Bitmap.createBitmap(scaleBitmap, 0, scaleBitmap.getHeight() / 2 - scaleBitmap.getWidth() / 2, scaleBitmap.getWidth(), scaleBitmap.getWidth());
				}
				StrictCache.instance().cache(image.getCacheKey(false), cutBitmap);
			} else {
				StrictCache.instance().remove(image.getCacheKey(false));
			}
		}
	}

	public void updateStyledThumbAsync(final Bitmap bitmap, final ImageEntry image) {
		// Runs through GalleryPickerUtils.invoke rather than this class's queue.
		GalleryPickerUtils.instance().invoke(new Runnable() {
			@Override
			public void run() {
				updateStyledThumb(bitmap, image);
			}
		});
	}
}
