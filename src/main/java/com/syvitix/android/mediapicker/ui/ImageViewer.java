/*
 * Shows adapter images one page at a time. The current image is drawn scaled and centred, and the
 * next or previous image slides in beside it when a drag passes the edge. onTouchEvent handles
 * one-finger drags, swipe-to-close and two-finger pinch zoom itself. Fling, double tap and
 * confirmed single tap go through a GestureDetector. All of these read and write the shared fields
 * translateX/translateY and currentScale, and the pan bounds that updateScale and updateMinMax
 * recompute from the current entry's crop size. animateTo only records a target, which onDraw
 * interpolates over time and then commits. Bitmaps arrive through load and its callbacks, and an
 * overlay FrameLayout hosts a thumbnail view used by animateIn and animateOut.
 */
package com.syvitix.android.mediapicker.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.syvitix.android.mediapicker.entries.ActionCallback;
import com.syvitix.android.mediapicker.entries.BitmapEntry;
import com.syvitix.android.mediapicker.entries.IVAdapter;
import com.syvitix.android.mediapicker.entries.IVBackgroundListener;
import com.syvitix.android.mediapicker.entries.IVDismissListener;
import com.syvitix.android.mediapicker.entries.IVNavigationListener;
import com.syvitix.android.mediapicker.entries.IVZoomListener;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.gl.ImageProcessor;
import com.syvitix.android.mediapicker.gl.TextPainter;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.LocalImageLoader;
import com.syvitix.android.mediapicker.utils.Loggable;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * translateX/translateY are offsets of the image centre from the centre of the viewing area, in
 * screen pixels. currentScale maps crop pixels to screen pixels. setAdapter must be called before
 * layout, drawing or touch, because those paths call adapter methods directly.
 */
public class ImageViewer extends View {

	public final static boolean DRAW_RECT_BACKGROUND = false;

	// Время анимации (для зума и перелистывания)
	public static final int MOVING_ANIMATION_DURATION = 250;

	/**
	 * Lower limit for maximumScale: updateScale raises any smaller computed maximum to this value,
	 * so a double tap zooms to at least twice the image's pixel size.
	 */
	private final static int DEFAULT_MAXIMUM_SCALE = 2;
	/**
	 * Gap between the current and neighbouring pages. It is added to the viewport width both when
	 * drawing the neighbour and when sliding to it.
	 */
	public final static int PAGE_SPACING = ActivityClassProvider.dp(10.0F);

	// Пэинты
	private static Paint bg_paint;
	/**
	 * The paints and window_bg are static, so they are shared by every viewer; the first init call
	 * creates each of them and the *_inited flags stop later calls from recreating them.
	 */
	private static Paint bitmap_paint;
	private static boolean bg_paint_inited = false, bitmap_paint_inited = false,
			window_bg_inited = false, density_inited = false;
	private static ColorDrawable window_bg;

	// Текущий индекс
	private int currentIndex;
	/**
	 * Read on almost every path without a null check, so it must be set before the view is laid
	 * out or touched.
	 */
	private IVAdapter adapter;

	private GestureDetector gestureDetector;

	// Множитель-плотность
	private static float density;

	// скроллер
	private Scroller scroller;

	/**
	 * -1 means no neighbour is shown. updateTextures sets it to previousIndex or nextIndex once
	 * the drag passes a horizontal bound, and onDraw draws that entry beside the current one.
	 */
	private int secondIndex = -1; // Второй индекс(может ещё не загрузился)

	// Индексы предыдущего и следующего объектов
	private int previousIndex = -1, nextIndex = -1, previousCallbackIndex;

	// если появился свайп, то ставится тру
	private boolean disallowZoom,
	// Внутрянности для анимации выхода, входа
	inAnimationDone, outAnimationDone,
	// Если тру, то в next ссылается на FOWARD, если флс то BACKWARD
	secondIsNext;

	// Масштабы и границы(минимум, максимум)
	private float currentScale, minimumScale = 1.0f, maximumScale;

	// Ширина, высота всей View
	private int viewerWidth, viewerHeight;

	// Запрет нажатий?
	private boolean touchDisabled;

	// Прошла ли разметка (onLayout)
	private boolean initialized;

	// Границы передвижения по осям(границы)
	private int minimumX, minimumY, maximumX, maximumY;
	// Отступы при скроле(для скрола)
	private int limitX, limitY;

	// Интерполятор
	private Interpolator interpolator;

	// Параметры разных анимации
	private boolean doubleTapped;
	/**
	 * Targets of the running animateTo animation. Between animationStartTime and
	 * animationStartTime + animationDuration, onDraw interpolates from the current values to
	 * these; afterwards it copies them into the current values. animationStartTime of 0 means
	 * there is nothing left to commit.
	 */
	private float animationScale;
	private float animationTranslateX, animationTranslateY;
	private long animationStartTime, animationDuration;
	// Параметры поведения при простых скролах
	private float dragStartTranslateX, dragStartTranslateY;
	/**
	 * Each move sets translation to the start translation plus the finger's distance from this
	 * point. Shifting dragStartX or dragStartY by the slop therefore removes that amount from
	 * every later move.
	 */
	private float dragStartX, dragStartY;
	/**
	 * A move whose first pointer has another id restarts the drag rather than jumping. The -1
	 * stored when a pinch ends forces such a restart on the next move.
	 */
	private int dragStartPointerId;
	private boolean dragging;
	// Параметры масштабирования(такие как центр, растояние)
	private float pinchStartDist, pinchStartScale, pinchCenterX, pinchCenterY;
	/**
	 * For 300 ms after this time, needDropPinch ignores single-finger moves and doOnFling skips
	 * the scroller fling, so lifting one finger of a pinch does not pan or fling the image.
	 */
	private long pinchEndTime;
	/**
	 * dismissing is set by onPrepareDismiss while a vertical close gesture runs. dismissed becomes
	 * true in onDismiss and makes later ACTION_UP events return early.
	 */
	public boolean dismissing,
	// закрытие уже произошло
	dismissed;
	// запрет перелистывания
	private boolean switchDisabled, fitBySmallestSide;
	/**
	 * Set by dropTouches. Every event is swallowed until the next ACTION_UP clears it.
	 */
	private boolean needDropTouches;

	// отложенный переход на соседнее фото
	private Runnable postedPhotoSwitch;
	// слушатель изменения позиции на экране(по сути в галерейке)
	private IVNavigationListener onNavigationListener;

	// подцепка на гест событий
	private GestureDetector.OnGestureListener onGestureListener;
	private GestureDetector.OnDoubleTapListener onDoubleTapListener;
	// слушатель масштабирования
	private IVZoomListener onZoomListener;
	// Слушатель события нажатия на объект
	private OnClickListener onImageClickListener;
	// Слушатель при диссмисе(закрытие)
	private IVDismissListener onDismissListener;
	// слушатель изменения прозрачности фона
	private IVBackgroundListener onBackgroundUpdateListener;
	// слой поверх просмотрщика с миниатюрой
	public FrameLayout overlayView;

	// Смещения
	private float translateX, translateY;

	// пороги срабатывания жестов по осям
	private float touchSlopX, touchSlopY;

	// псевдо-вьюпорт
	private int pseudoViewportSize;
	/**
	 * While pseudoViewportSize is above zero, updateMinMax measures panning against a square of
	 * that size instead of the view, and updateScale leaves minimumScale alone. The close gesture
	 * and the background fade are also off.
	 */
	private float pseudoTranslateX, pseudoTranslateY, pseudoScale;

	// можно ли закрыть свайпом
	private boolean closeEnabled = true;
	// запрет перерисовки
	private boolean preventInvalidate;
	// фоновый alpha канал
	private float bg_alpha, lastBgAlpha = -1.0f;
	// миниатюра при анимации
	private ViewWithClipping thumbnailView;
	private Rect thumbnailRect;

	// ДАННЫЕ ДЛЯ СКРИН
	int[] screenData = new int[2];
	int[] screenData2 = new int[2];
	int[] screenData3 = new int[2];
	/**
	 * Translation at pinch start. doZoom scales its offset from the pinch centre by the scale
	 * ratio, so the point under the fingers stays in place.
	 */
	private float scaleStartTx;
	private float scaleStartTy;

	/**
	 * Scale at which the neighbouring image fits the view. onDraw draws the neighbour at this
	 * scale whatever the current zoom is.
	 */
	private float nextScale;

	// Конструктор
	public ImageViewer(Context c) {

		super(c);
		init();
	}

	// остановка анимации скроллера
	private void abortScrollerAnimation() {

		// Stops a running fling. onDraw then stops copying scroller positions into
		// translateX/translateY, and the new gesture starts from where the fling left off.
		if (!scroller.isFinished())
			scroller.abortAnimation();
	}

	// Анимация...
	private void animateTo(final float scale, final float tx, final float ty) {

		// Only the target and the start time are stored here. onDraw and the overlay's drawChild
		// move the image by interpolating from the current committed values with the decelerate
		// interpolator. onDraw commits the target once 250 ms have passed.
		animationScale = scale;
		animationTranslateX = tx;
		animationTranslateY = ty;
		animationStartTime = System.currentTimeMillis();
		animationDuration = 250;
		postInvalidate();
		// Zoom listeners receive the target scale once, when the animation starts, not on each
		// frame.
		onZoomChanged(scale, maximumScale, minimumScale);
	}

	// анимация ещё идёт
	private boolean animationNotEnded() {

		// After onDraw commits an animation it sets animationStartTime to 0. The elapsed time then
		// far exceeds the duration, so this returns false.
		long duration = System.currentTimeMillis() - animationStartTime;

		return duration < animationDuration;
	}

	// отмена отложенного перехода
	private boolean cancelPostSwitch() {

		// Removes a page switch queued by postSwitch, if there is one. It returns false whether or
		// not anything was removed.
		if (postedPhotoSwitch != null) {
			removeCallbacks(postedPhotoSwitch);
			postedPhotoSwitch = null;
		}

		return false;
	}

	// ограничение значения пределами
	private float clamp(final float value, final float _min, final float _max) {

		// When _min exceeds _max the result is _max. For example, clamp(5, 0, 3) gives 3.
		return Math.min(Math.max(value, _min), _max);
	}

	// загружено ли текущее изображение
	private boolean currentIsLoaded() {

		// False when currentIndex is out of range, so multi-touch is dropped while there is no
		// current entry.
		return adapter.isPositionAvailable(currentIndex) && adapter.getItemAt(currentIndex).getIsImageLoaded();
	}

	/**
	 * The callback stores the bitmap into entry i and releases the semaphore so a load() caller
	 * blocked on it can continue. It then refits the scale, resetting zoom only when i is the
	 * current page, and recomputes bounds. Finally it posts a task that hides the thumbnail view
	 * once the enter animation has finished, re-posting itself every 20 ms until then.
	 */
	private ActionCallback<BitmapEntry> getLoadCallback(final int i, final Semaphore s) {

		return new ActionCallback<BitmapEntry>() {
			@Override
			public void run(BitmapEntry result) {

				adapter.getItemAt(i).setImageData(result);
				if (s != null)
					s.release();

				updateScale(currentIndex == i);
				updateMinMax(currentScale);

				Runnable hide = new Runnable() {
					@Override
					public void run() {

						if (!inAnimationDone) {
							postDelayed(this, 20);
						} else {
							thumbnailView.setVisibility(View.GONE);
							postInvalidate();
						}
					}
				};
				ImageViewer.this.post(hide);
			}
		};
	}

	// переход к следующему объекту
	private boolean goToNext(final boolean commit) {

		// Slides the image one page to the left. The target X lies a viewport width plus spacing
		// beyond the left bound; for example, with minimumX 0 and width 1080 it is -(1080 +
		// spacing). postSwitch then changes the page after the slide.
		animateTo(currentScale, minimumX - getViewportWidth() - PAGE_SPACING, translateY);
		postSwitch(true);
		return true;
	}

	// переход к пред объекту
	private boolean goToPrev(final boolean commit) {

		// Mirror of goToNext: the target lies a viewport width plus spacing beyond the right
		// bound, and the switch goes backward.
		animateTo(currentScale, maximumX + getViewportWidth() + PAGE_SPACING, translateY);
		postSwitch(false);
		return true;
	}

	/**
	 * Creates the shared paints on first use, then the interpolator, the scroller and a
	 * GestureDetector. The detector's fling, double tap and confirmed single tap route to
	 * doOnFling, doOnDoubleTap and doOnClick; drags and pinches are handled in onTouchEvent
	 * instead.
	 */
	private final void init() {

		if (!bg_paint_inited) {
			bg_paint = new Paint();
			bg_paint.setColor(0xFFFFFFFF);
			bg_paint_inited = true;
		}
		if (!bitmap_paint_inited) {
			bitmap_paint = new Paint();
			bitmap_paint.setFilterBitmap(true);
			bitmap_paint_inited = true;
		}

		if (!window_bg_inited) {
			window_bg = new ColorDrawable(0xFF000000);
			window_bg_inited = true;
		}

		if (!density_inited) {
			density = getResources().getDisplayMetrics().density;
			density_inited = false;
		}

		interpolator = new DecelerateInterpolator();
		scroller = new Scroller(getContext());

		// Both flags true means no enter or exit transition is running. While either is false,
		// onDraw draws nothing and onTouchEvent drops touches.
		inAnimationDone = true;
		outAnimationDone = true;
		secondIsNext = true;

		nextScale = 1f;

		minimumScale = 1.0f;
		currentScale = 1.0f;
		maximumScale = DEFAULT_MAXIMUM_SCALE;

		touchSlopX = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// The vertical slop is 2.5 times the system touch slop, so a drag must travel further up
		// or down before it counts as a close gesture. For example, a slop of 24 px gives 60 px.
		touchSlopY = touchSlopX * 2.5f;

		// Created here but only attached to a parent when getOverlayView builds the overlay.
		thumbnailView = new ViewWithClipping(getContext());

		onGestureListener = new GestureDetector.OnGestureListener() {
			// ЖЕСТ - Вниз
			@Override
			public boolean onDown(MotionEvent event) {
				return false;
			}

			// ЖЕСТ - бросок
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

				return doOnFling(e1, e2, velocityX, velocityY);
			}

			// ЖЕСТ - Долгое нажатие
			@Override
			public void onLongPress(MotionEvent event) {
			}

			// жест - скрол
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

				// Panning is computed from raw ACTION_MOVE events in onTouchEvent, so the
				// detector's scroll callback does nothing.
				return false;
			}

			// нажатие
			@Override
			public void onShowPress(MotionEvent event) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {

				return false;
			}
		};

		onDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
			@Override
			// ЖЕСТ - два нажатия!
			public boolean onDoubleTap(MotionEvent event) {

				return doOnDoubleTap(event);
			}

			@Override
			// события при двойном нажатии
			public boolean onDoubleTapEvent(MotionEvent event) {
				return false;
			}

			@Override
			// обыкновенное нажатие
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// GestureDetector confirms a single tap only when no second tap follows, so a
				// click and a double tap never both fire for the same taps.
				return doOnClick();
			}
		};

		gestureDetector = new GestureDetector(getContext(), onGestureListener);
		gestureDetector.setOnDoubleTapListener(onDoubleTapListener);

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	// Инициализация
	private void initDragData(MotionEvent event) {

		dragStartX = event.getX();
		dragStartY = event.getY();
		dragStartTranslateX = translateX;
		dragStartTranslateY = translateY;
		dragStartPointerId = event.getPointerId(0);
	}

	// нельзя, пока идет анимация
	private boolean needDropPinch() {

		// True for 300 ms after a pinch ends, or while an animateTo animation runs. Single-finger
		// moves are ignored in either case.
		return System.currentTimeMillis() < pinchEndTime + 300
				|| System.currentTimeMillis() - animationStartTime < animationDuration;
	}

	// смена фона
	private void onBackgroundUpdate(float alpha) {

		// The listener is notified only when the alpha changes and no animation is running.
		// lastBgAlpha is updated even when the listener is skipped.
		if (lastBgAlpha != alpha) {
			lastBgAlpha = alpha;

			if (onBackgroundUpdateListener != null && !animationNotEnded()) {
				onBackgroundUpdateListener.onUpdated(alpha);
			}
		}
	}

	// закрытие просмотрщика
	private boolean onDismiss() {

		// dismissed is never reset in this class, so the dismiss listener fires at most once. The
		// method returns true so touch and fling handlers can return its result directly.
		if (!dismissed && onDismissListener != null) {
			onDismissListener.onDismiss();
		}

		dismissing = false;
		dismissed = true;

		return true;
	}

	// событие при изменении позиции
	private void onPositionChanged(int index) {

		IVNavigationListener listener = onNavigationListener;
		if (listener != null) {
			listener.changePosition(index, adapter.isPositionAvailable(index) ? adapter.getItemAt(index) : null);
		}
	}

	// подготовка к закрытию
	private void onPrepareDismiss() {

		// On the first call of a close gesture, this notifies the listener and moves translateY
		// and dragStartY toward zero by the vertical slop, so the image follows the finger from
		// the point where the slop was crossed. For example, translateY 70 with slop 60 becomes
		// 10, and dragStartY shifts by 60 so later moves are also 60 smaller.
		if (onDismissListener != null) {
			if (!dismissed && !dismissing) {
				onDismissListener.onPrepareDismiss();
				if (translateY > 0) {
					dragStartY += touchSlopY;
					translateY -= touchSlopY;
				} else {
					dragStartY -= touchSlopY;
					translateY += touchSlopY;
				}
			}
		}

		// Set even when there is no dismiss listener, so the vertical drag and the background fade
		// still follow the finger.
		dismissing = true;
	}

	// события - при изменении
	private void onZoomChanged(final float currentScale, final float maximumScale2, final float minimumScale2) {

		if (onZoomListener != null)
			onZoomListener.onZoomChanged(currentScale, maximumScale2, minimumScale2);
	}

	// отложенное переключение фото после анимации
	private void postSwitch(final boolean forward) {

		// Runs after the slide animation, with a 50 ms margin, so onDraw has already committed the
		// off-screen target. Translation is then reset to zero and the page switched, so the new
		// current image appears centred where the neighbour was drawn.
		postedPhotoSwitch = new Runnable() {
			@Override
			public void run() {

				postedPhotoSwitch = null;
				translateY = translateX = 0;
				switchPhoto(forward);
			}
		};

		postDelayed(postedPhotoSwitch, animationDuration + 50);
	}

	private void switchPhoto() {
		if (previousCallbackIndex != -1) {
		}
	}

	// Переключение фото
	private void switchPhoto(final boolean forward) {

		// inc/dec
		final int index = currentIndex + (forward ? -1 : 1);
		// The index computed above is the page two steps behind the new current page; its bitmap
		// is released below, and the old current page stays loaded as the new neighbour. For
		// example, moving forward from page 5 makes 6 current and clears 4. newIndex comes from
		// nextIndex or previousIndex and is clamped to 0..count-1.
		int newIndex = forward ? nextIndex : previousIndex;
		newIndex = newIndex < 0 ? 0 : newIndex;
		newIndex = newIndex >= adapter.getCount() ? adapter.getCount() - 1 : newIndex;

		// Обновим индексы
		previousCallbackIndex = currentIndex;
		// The old current page is kept in previousCallbackIndex; ACTION_DOWN compares it with
		// currentIndex.
		currentIndex = newIndex;

		// At either end of the list the neighbour index becomes -1. updateTextures then hands that
		// value to secondIndex, which means no neighbour.
		nextIndex = newIndex + 1;
		nextIndex = nextIndex < adapter.getCount() ? nextIndex : -1;
		previousIndex = newIndex - 1;
		previousIndex = previousIndex >= 0 ? previousIndex : -1;

		// Изменим позицию
		onPositionChanged(currentIndex);

		// Освобождаем загруженные данные
		if (adapter.isPositionAvailable(index))
			adapter.getItemAt(index).clearImageData();

		// Update
		updateScale(true);
		// updateScale(true) has just reset currentScale to minimumScale, so the bounds are
		// computed for the fit scale.
		updateMinMax(minimumScale);

		// сначала текущее, затем соседнее в сторону перехода
		final int[] indexes = new int[] { currentIndex, forward ? nextIndex : previousIndex,
				forward ? previousIndex : nextIndex, };

		// Does not block: the work is queued on the loader, and load drops duplicate and
		// unavailable indexes.
		load(indexes, false);
		updateThumbnail();
		invalidate();
		getOverlayView().requestLayout();

	}

	/**
	 * Restarts the drag from the current finger position and translation, so later moves add only
	 * new motion.
	 */
	private void updateDragInfo(MotionEvent event) {
		dragStartX = event.getX();
		dragStartY = event.getY();
		dragStartTranslateX = translateX;
		dragStartTranslateY = translateY;
		dragStartPointerId = event.getPointerId(0);
	}

	// смещение по горизонтали
	private void updateHorizontalTranslate(float x) {

		// During a close gesture on an image that fits horizontally (maximumX ≤ 0), horizontal
		// motion is held at zero. Otherwise X follows the finger, and updateTextures may
		// rubber-band it and choose which neighbour to show.
		if (maximumX <= 0 && dismissing) {
			translateX = 0f;
		} else {
			translateX = dragStartTranslateX + x - dragStartX;
			updateTextures();
		}
	}

	// обновление пределов максимальных и минимальных(внешние границы)
	private void updateMinMax(final float scale) {

		// Bounds are symmetric around zero: maximumX is how far the scaled image overhangs half
		// the viewport, less limitX, and minimumX is its negative. For example, an image 2000 wide
		// at scale 0.54 in a 1080-wide viewport with limitX 0 gives 540 - 540 = 0, so it cannot
		// pan; at scale 1 it gives 460.
		if (!adapter.isPositionAvailable(currentIndex))
			return;

		ImageEntry current = adapter.getItemAt(currentIndex);

		final float imageW = (float) current.getCropWidth();
		final float imageH = (float) current.getCropHeight();

		final float imageAspect = imageW / imageH;

		final float viewportW = pseudoViewportSize > 0 ? pseudoViewportSize : getViewportWidth();
		final float viewportH = pseudoViewportSize > 0 ? pseudoViewportSize : getViewerHeight();

		// Wider-or-taller is decided from the real view size even when a pseudo viewport replaces
		// the size used for the bounds.
		final float viewportAspect = (float) getViewportWidth() / (float) getViewerHeight();

		final boolean imageIsWider = imageAspect > viewportAspect;

		if (imageIsWider) {
			// расчитаем минимальное(получается максимальное) по Х
			maximumX = Math.round(imageW * scale / 2 - (viewportW / 2 - limitX));
			minimumX = -maximumX;

			final float imageScaledHeight = imageH * scale;

			// Vertical panning opens only once the scaled height exceeds the viewport height less
			// limitY; until then Y stays at 0.
			if (imageScaledHeight > viewportH - limitY) {

				maximumY = Math.round(imageScaledHeight / 2 - (viewportH / 2 - limitY));
				minimumY = -maximumY;
			} else {
				minimumY = maximumY = 0;
			}
		} else {
			// расчитываем минимальное(получается максимальное) по Y
			if (fitBySmallestSide || scale > minimumScale || pseudoViewportSize > 0) {
				maximumY = Math.round(imageH * scale / 2 - (viewportH / 2 - limitY));
				minimumY = -maximumY;

				if (imageW * scale > viewportW) {
					maximumX = Math.round(imageW * scale / 2 - (viewportW / 2 - limitX));
					minimumX = -maximumX;
				} else {
					minimumX = maximumX = 0;
				}
			} else {
				maximumX = minimumX = maximumY = minimumY = 0;
			}
		}

	}

	// Обновление и изменение информации при scale
	private void updatePinchInfo(MotionEvent event) {

		// Records the distance and midpoint of the first two pointers, plus the current scale and
		// translation. doZoom computes everything relative to these.
		pinchStartDist = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
		pinchStartScale = currentScale;
		pinchCenterX = (event.getX(0) + event.getX(1)) / 2f;
		pinchCenterY = (event.getY(0) + event.getY(1)) / 2f;

		scaleStartTx = translateX;
		scaleStartTy = translateY;
	}

	private void updateScale(boolean current) {
		updateScale(current, false);
	}

	// обновление маштаба
	private void updateScale(final boolean current, final boolean usePseudo) {

		// Fits the current entry. An image wider than the view, or any image under
		// fitBySmallestSide, gets minimumScale fitting its width and maximumScale fitting its
		// height; a taller image gets the reverse. For example, 4000×3000 in 1080×1872 has aspect
		// 1.33 > 0.58, so the minimum is 0.27 and the maximum 0.624, which is then raised to 2.
		ImageEntry entry = getCurrentImage();
		if (entry == null)
			return;

		final float imageW = (float) entry.getCropWidth();
		final float imageH = (float) entry.getCropHeight();

		final float imageAspect = (float) entry.getCropWidth() / (float) entry.getCropHeight();

		// Width comes from the value stored at layout; height is the view height less
		// getViewerOffset.
		final float viewportAspect = (float) getViewportWidth() / (float) getViewerHeight();

		final boolean imageIsWider = imageAspect > viewportAspect;

		if (imageIsWider || fitBySmallestSide) {

			final float viewportW = getViewportWidth();
			final float viewportH = getViewerHeight();

			float maximumW = viewportW;
			float maximumH = viewportH;

			if (fitBySmallestSide) {
				// With fitBySmallestSide, limitX and limitY are taken off both sides before
				// fitting.
				maximumW -= limitX * 2;
				maximumH -= limitY * 2;
			}

			if (pseudoViewportSize == 0)
				minimumScale = maximumW / imageW;
			maximumScale = maximumH / imageH;
		} else {
			if (pseudoViewportSize == 0) {
				minimumScale = ((float) getViewerHeight()) / imageH;
			}

			// расчитываем максимальную границу масштабирование
			maximumScale = (float) getViewportWidth() / imageW;
		}

		if (maximumScale < DEFAULT_MAXIMUM_SCALE)
			maximumScale = DEFAULT_MAXIMUM_SCALE;
		// With usePseudo only the limits are recomputed; currentScale and nextScale are left as
		// they are.
		if (usePseudo)
			return;

		// сброс текущего масштаба
		if (currentScale < minimumScale || currentScale > maximumScale || current) {
			currentScale = minimumScale;
			animationScale = minimumScale;
		}

		// масштаб соседнего изображения
		ImageEntry second = secondIndex == -1 ? null : adapter.getItemAt(secondIndex);

		float imageW_next = second == null ? 1 : (float) second.getCropWidth();
		float imageH_next = second == null ? 1 : (float) second.getCropHeight();

		if (imageW_next == 0 || imageH_next == 0) {
			imageW_next = imageH_next = 0;
		}

		// The neighbour is fitted by width or by height depending on its aspect. This is computed
		// only when the current entry is loaded; otherwise nextScale keeps its previous value.
		if (second != null && entry.getIsLoaded()) {
			if (imageW_next / imageH_next > viewportAspect) {
				nextScale = ((float) getViewportWidth() / imageW_next);
			} else {
				nextScale = ((float) getViewerHeight() / imageH_next);
			}
		}

	}

	// выбор соседнего изображения для отрисовки
	private void updateTextures() {

		// At the first or last page, or while switching is disabled, the overshoot beyond the
		// bound is halved and the neighbour is cleared. For example, maximumX 0 and a raw
		// translateX of 100 at index 0 gives 50. The halving works on the raw value each move,
		// because translateX is rebuilt from the drag start. Otherwise, crossing the right bound
		// selects the previous page and crossing the left bound the next, and updateScale
		// refreshes nextScale for it.
		if ((translateX > maximumX && currentIndex == 0)
				|| (translateX < minimumX && currentIndex == adapter.getCount() - 1) || switchDisabled) {
			if (translateX > maximumX)
				translateX = maximumX + (translateX - maximumX) / 2;
			if (translateX < minimumX)
				translateX = minimumX + (translateX - minimumX) / 2;
			if (secondIndex != -1) { // none
				secondIndex = -1;
				updateScale(false);
			}
		} else if (translateX > maximumX && currentIndex > 0 && secondIndex != previousIndex) {
			// backward
			secondIndex = previousIndex;
			secondIsNext = false;
			updateScale(false);
		} else if (translateX < minimumX && currentIndex < adapter.getCount() && secondIndex != nextIndex) {
			// forward
			secondIndex = nextIndex;
			secondIsNext = true;
			updateScale(false);
		}
	}

	// Обновление миниатюры
	private void updateThumbnail() {

		// An entry whose getIsThumb is true makes the thumbnail view visible; otherwise the
		// thumbnail's bitmap is cleared.
		final ImageEntry entry = adapter.getItemAt(currentIndex);
		if (entry.getIsThumb()) {

			thumbnailView.setVisibility(View.VISIBLE);
		} else {
			thumbnailView.setImageBitmap(null);
		}
	}

	// анимация входа 
	public void animateIn(final Rect srcRect, final int padding, boolean immediate) {

		// The source rectangle is copied, so the caller's Rect is not modified, and its top is
		// moved down by padding.
		if (srcRect != null) {
			thumbnailRect = new Rect(srcRect);
			thumbnailRect.top += padding;
		}

		// Until ender runs, onDraw draws nothing and touches are dropped. Meanwhile the overlay
		// shows window_bg, whose alpha the animator raises from transparent to opaque.
		inAnimationDone = false;
		getOverlayView().setBackgroundDrawable(window_bg);

		final Runnable ender = new Runnable() {
			@Override
			public void run() {

				overlayView.setBackgroundDrawable(null);
				thumbnailView.setImageBitmap(null);
				inAnimationDone = true;

				onBackgroundUpdate(1.0f);
				invalidate();
			}
		};

		// immediate, or no source rect, skips the animation and goes straight to the end state.
		if (immediate || srcRect == null) {
			ender.run();
		} else {
			// Waits for the next pre-draw so the thumbnail view has its laid-out size and screen
			// position. The listener removes itself, so it runs only once.
			thumbnailView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {

					thumbnailView.getViewTreeObserver().removeOnPreDrawListener(this);

					thumbnailView.getLocationOnScreen(screenData3);

					// The thumbnail is scaled from its top-left corner so that it covers srcRect,
					// using the larger of the two ratios. Along the other axis the overflow is
					// clipped, and the translation is shifted by half of it. For example, a
					// 200×200 source and a 1080×720 thumbnail give 0.185 and 0.278; with 0.278 the
					// scaled width is 300, so clipX is round(50 / 0.278) = 180 and translateTx
					// moves left by 50.
					final float widthScale = (float) srcRect.width() / (float) thumbnailView.getWidth();
					final float heightScale = (float) srcRect.height() / (float) thumbnailView.getHeight();

					float translateTx = srcRect.left - screenData3[0];
					float translateTy = srcRect.top - screenData3[1];

					int clipX = 0, clipY = 0;

					final float scale = Math.max(widthScale, heightScale);

					final float srcRectC = (float) srcRect.width() / (float) srcRect.height();
					final float dstRectC = (float) thumbnailView.getWidth() / (float) thumbnailView.getHeight();

					if (srcRectC != dstRectC) {
						if (srcRectC > dstRectC) {
							final float h = thumbnailView.getHeight() * scale;
							clipY = Math.round((h - srcRect.height()) / 2 / scale);
							translateTy -= (h - srcRect.height()) / 2;
						} else {
							final float w = thumbnailView.getWidth() * scale;
							clipX = Math.round((w - srcRect.width()) / 2 / scale);
							translateTx -= (w - srcRect.width()) / 2;
						}
					}

					clipX = Math.max(0, clipX);
					clipY = Math.max(0, clipY);

					thumbnailView.setPivotX(0);
					thumbnailView.setPivotY(0);

					thumbnailView.setScaleX(scale);
					thumbnailView.setScaleY(scale);
					thumbnailView.setTranslationX(translateTx);
					thumbnailView.setTranslationY(translateTy);

					// All properties animate back to identity while the clips shrink to zero, and
					// the backdrop alpha rises from 0 to 255. The extra top clip, padding divided
					// by the scale, hides the padded strip. ender runs when the set finishes.
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.playTogether(ObjectAnimator.ofFloat(thumbnailView, "scaleX", 1f),
							ObjectAnimator.ofFloat(thumbnailView, "scaleY", 1f),
							ObjectAnimator.ofFloat(thumbnailView, "translationX", 0f),
							ObjectAnimator.ofFloat(thumbnailView, "translationY", 0f),
							ObjectAnimator.ofInt(window_bg, "alpha", 0, 255),
							ObjectAnimator.ofInt(thumbnailView, "clipBottom", clipY, 0),
							ObjectAnimator.ofInt(thumbnailView, "clipTop",
									clipY + Math.round(padding / scale), 0),
							ObjectAnimator.ofInt(thumbnailView, "clipHorizontal", clipX, 0));

					animatorSet.setDuration(GalleryPickerUtils.getThumbnailAnimationDuration());

					animatorSet.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {

							ender.run();
						}
					});

					animatorSet.start();

					return true;
				}
			});
		}
	}

	/**
	 * Reverse of animateIn, and ignored while the enter animation is still running. With no target
	 * rectangle, the parent fades out and the navigation listener receives -1. Otherwise the
	 * current bitmap is placed in the thumbnail view and animated from its laid-out position into
	 * toRect; then images are released and after runs.
	 */
	public void animateOut(final Rect toRect, final int padding, final Runnable after) {

		if (!inAnimationDone)
			return;

		onBackgroundUpdate(0.999f);
		if (toRect == null) {
			Runnable listener = new Runnable() {

				@Override
				public void run() {

					onPositionChanged(-1);
					if (after != null) {
						after.run();
					}
				}
			};
			// The parent must be a FrameLayout, or this cast throws.
			GalleryPickerUtils.instance().fadeOut((FrameLayout) getParent(), listener,
					GalleryPickerUtils.getThumbnailAnimationDuration());
		} else {
			final long prepareStartTime = System.currentTimeMillis();

			thumbnailView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					// Keeps returning true while a previous exit animation is still running. Once
					// outAnimationDone becomes false below, onDraw stops drawing the image and
					// touches are dropped.
					if (!outAnimationDone) {
						return true;
					}

					thumbnailView.getViewTreeObserver().removeOnPreDrawListener(this);
					overlayView.setBackgroundDrawable(window_bg);

					outAnimationDone = false;
					invalidate();

					int[] coords = new int[2];
					thumbnailView.getLocationOnScreen(coords);

					final float widthScale = (float) toRect.width() / (float) thumbnailView.getWidth();
					final float heightScale = (float) toRect.height() / (float) thumbnailView.getHeight();

					float translateTx = toRect.left - coords[0];
					float translateTy = toRect.top - coords[1];

					int firstScale = 1;
					int clipX = 0, clipY = 0;

					final float scale = Math.max(widthScale, heightScale);

					final float srcRectC = (float) toRect.width() / (float) toRect.height();
					final float dstRectC = (float) thumbnailView.getWidth() / (float) thumbnailView.getHeight();

					if (srcRectC != dstRectC) {
						if (srcRectC > dstRectC) {
							final float h = thumbnailView.getHeight() * scale;
							clipY = Math.round((h - toRect.height()) / 2 / scale);
							translateTy -= (h - toRect.height()) / 2;
						} else {
							final float w = thumbnailView.getWidth() * scale;
							clipX = Math.round((w - toRect.width()) / 2 / scale);
							translateTx -= (w - toRect.width()) / 2;
						}
					}

					thumbnailView.setPivotX(0);
					thumbnailView.setPivotY(0);

					thumbnailView.setScaleX(firstScale);
					thumbnailView.setScaleY(firstScale);
					thumbnailView.setTranslationX(0);
					// Starts the thumbnail at the image's current vertical drag offset, so a
					// swipe-down close continues from where the finger left it.
					thumbnailView.setTranslationY(translateY);

					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.playTogether(ObjectAnimator.ofFloat(thumbnailView, "scaleX", scale),
							ObjectAnimator.ofFloat(thumbnailView, "scaleY", scale),
							ObjectAnimator.ofFloat(thumbnailView, "translationX", translateTx),
							ObjectAnimator.ofFloat(thumbnailView, "translationY", translateTy),
							ObjectAnimator.ofInt(window_bg, "alpha", Math.round(bg_alpha * 255), 0),
							ObjectAnimator.ofInt(thumbnailView, "clipBottom", 0, clipY),
							ObjectAnimator.ofInt(thumbnailView, "clipTop", 0, clipY
									+ Math.round(padding / scale)), ObjectAnimator.ofInt(thumbnailView,
									"clipHorizontal", 0, clipX));
					animatorSet.setDuration(GalleryPickerUtils.getThumbnailAnimationDuration());
					animatorSet.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {

							Runnable r = new Runnable() {

								@Override
								public void run() {

									overlayView.setBackgroundDrawable(null);
									thumbnailView.setVisibility(View.GONE);
									inAnimationDone = true;
									onPositionChanged(-1);
									invalidate();
									clearImages();
									if (after != null)
										after.run();
								}
							};

							int duration = (int) (System.currentTimeMillis() - prepareStartTime - animationDuration);

							r.run();
						}
					});
					animatorSet.start();

					return true;
				}
			});

			// requestLayout below forces a layout pass. The overlay's onLayout fits the thumbnail
			// to this bitmap, and the pre-draw listener above then runs with the final geometry.
			ImageEntry currentEntry = adapter.getItemAt(currentIndex);
			if (currentEntry.getImageData() != null) {
				thumbnailView.setImageBitmap(currentEntry.getImageData().get());
			}

			thumbnailView.setVisibility(View.VISIBLE);
			thumbnailView.clearAnimation();

			requestLayout();
			overlayView.requestLayout();
		}
	}

	public void clearImage(final int index) {

		// Out-of-range indexes are ignored, so callers may pass the neighbours of the first or
		// last page.
		if (adapter.isPositionAvailable(index)) {
			ImageEntry entry = adapter.getItemAt(index);
			entry.clearImageData();
		}
	}

	public void clearImages() {

		// Releases the bitmaps of the current page and both of its neighbours.
		clearImage(currentIndex);
		clearImage(currentIndex - 1);
		clearImage(currentIndex + 1);
	}

	/**
	 * Leaves pseudo-viewport mode. The minimum and pseudo values are reset, and updateScale(true,
	 * true) recomputes the minimum by fitting, since pseudoViewportSize is now 0. The image then
	 * animates to fit at the centre, and after the animation the scale and bounds are committed.
	 */
	public void clearMinimumScale(boolean autoCenter) {

		minimumScale = 1.0f;
		pseudoViewportSize = 0;
		pseudoTranslateY = pseudoTranslateX = pseudoScale = 0;

		if (autoCenter)
			translateX = translateY = 0;

		updateScale(true, true);
		animateTo(minimumScale, 0, 0);

		postDelayed(new Runnable() {
			@Override
			public void run() {

				currentScale = minimumScale;
				updateMinMax(minimumScale);
			}
		}, MOVING_ANIMATION_DURATION);
	}

	public boolean dropTouches() {

		// Always returns true, so onTouchEvent can return its result. Touches stay ignored until
		// an ACTION_UP arrives.
		needDropTouches = true;

		return true;
	}

	// информация по текущему
	public ImageEntry getCurrentImage() {

		return adapter.isPositionAvailable(currentIndex) ? adapter.getItemAt(currentIndex) : null;
	}

	public float getCurrentScale() {

		return currentScale;
	}

	public boolean getIsCurrentImageLoaded() {

		final ImageEntry entry = getCurrentImage();

		// False when there is no current entry.
		return entry != null ? entry.getIsLoaded() : false;
	}

	public float getMinimumScale() {

		return minimumScale;
	}

	// слой поверх просмотрщика (создаётся при первом обращении)
	public View getOverlayView() {

		// Built only once. animateIn's end task, animateOut and updateThumbnailRect use the
		// overlayView field directly, so the overlay must exist before they run.
		if (overlayView != null)
			return overlayView;

		overlayView = new FrameLayout(getContext()) {
			@Override
			public void draw(Canvas canvas) {

				super.draw(canvas);
			}

			@Override
			protected boolean drawChild(Canvas canvas, View child, long arg2) {

				// Children follow the image's translation, plus the progress of a running
				// animateTo, but only outside enter/exit transitions, when the animators position
				// the thumbnail instead. For example, translateX 0, target -1110 and an
				// interpolated ratio of 0.5 give a shift of -555. The invalidate call keeps frames
				// coming until the animation ends.
				canvas.save();

				if (inAnimationDone && outAnimationDone) {
					canvas.translate(translateX, translateY);
				}

				if (inAnimationDone && outAnimationDone && System.currentTimeMillis() - animationStartTime < animationDuration) {

					final float animationRatio = (float) (System.currentTimeMillis() - animationStartTime)
							/ animationDuration;
					final float interpolatedRatio = interpolator.getInterpolation(animationRatio);

					canvas.translate((animationTranslateX - translateX) * interpolatedRatio, (animationTranslateY - translateY)
							* interpolatedRatio);

					invalidate();
				}

				boolean result = super.drawChild(canvas, child, arg2);

				canvas.restore();
				return result;
			}

			@Override
			public void onLayout(boolean changed, int l, int t, int r, int b) {

				// Centres the thumbnail in the overlay, excluding the bottom offset. It fits by
				// width when the drawable is relatively wider than that area, otherwise by height.
				// For example, an area of 1080×1872 and a drawable of 400×300 give 0.58 < 1.33, so
				// the scale is 2.7, the height 810 and the top round(936 - 405) = 531.
				super.onLayout(changed, l, t, r, b);

				final Drawable d = thumbnailView.getDrawable();
				if (d != null) {
					final int vw = r - l;
					final int vh = b - t - getViewerOffset();

					final float va = (float) vw / (float) vh;
					final float da = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();

					if (va < da) {

						final float scale = (float) vw / (float) d.getIntrinsicWidth();

						thumbnailView.layout(0, Math.round(vh / 2 - (float) d.getIntrinsicHeight() * scale / 2), vw,
								Math.round(vh / 2 + (float) d.getIntrinsicHeight() * scale / 2));
					} else {

						final float scale = (float) vh / (float) d.getIntrinsicHeight();

						thumbnailView.layout(Math.round(vw / 2 - (float) d.getIntrinsicWidth() * scale / 2), 0,
								Math.round(vw / 2 + (float) d.getIntrinsicWidth() * scale / 2), vh);
					}
				}
			}
		};

		overlayView.setBackgroundColor(0xFF00AA00);

		overlayView.addView(thumbnailView);

		return overlayView;
	}

	public float getScaleForSize(final int size) {

		// Ratio of size to the larger viewport side; for example, 540 against 1872 gives 0.288.
		return (float) size / getViewportMaximumSize();
	}

	public float getTranslateX() {

		return translateX;
	}

	public float getTranslateY() {

		return translateY;
	}

	public int getViewportMaximumSize() {

		return Math.max(getViewportWidth(), getViewerHeight());
	}

	public int getViewportMinimumSize() {

		return Math.min(getViewportWidth(), getViewerHeight());
	}

	public int getViewportWidth() {

		// This is the width stored by onLayout, not getWidth(), so it is 0 before the first
		// layout.
		return viewerWidth;
	}

	public void invalidateOverlayView() {
		// Builds the overlay if it does not exist yet.
		if (!preventInvalidate) {
			getOverlayView().invalidate();
		}
	}

	public boolean isAnimating() {

		// Covers only the enter and exit transitions, not animateTo animations.
		return !inAnimationDone || !outAnimationDone;
	}

	// загрузка изображений по индексам; при current поток ждёт первой загрузки
	public void load(final int[] indexes, final boolean current) {

		// One-element holder, so the runnable can read the semaphore and clear it after the first
		// index.
		final Semaphore[] s = new Semaphore[1];

		Runnable r = new Runnable() {
			@Override
			public void run() {

				// Drops duplicates and unavailable indexes, such as -1 at the ends of the list.
				ArrayList<Integer> l = new ArrayList<Integer>();
				for (int i : indexes) {
					if (adapter.isPositionAvailable(i) && !l.contains(i))
						l.add(i);
				}

				// Releases at once when there is nothing to load, so a blocked caller returns.
				if (l.size() == 0) {
					if (s[0] != null)
						s[0].release();
					return;
				}

				// Only the first remaining index carries the semaphore. Its load callback releases
				// it, or it is released at once if the image is already loaded. The holder is then
				// cleared, so a blocked caller waits only for the first image.
				for (final int i : l) {
					final ImageEntry entry = adapter.getItemAt(i);

					if (!entry.getIsImageLoaded()) {
						final ActionCallback<BitmapEntry> cb = getLoadCallback(i, s[0]);
						LocalImageLoader.instance().getImage(entry, false, false, cb, current, -1, ImageProcessor.CONTEXT_PRIVATE);
					} else if (s[0] != null) {
						s[0].release();
					}
					if (s[0] != null)
						s[0] = null;
				}
			}
		};

		// With current set, the calling thread blocks until the first image is ready, and the work
		// is run through GalleryPickerUtils.invoke rather than the loader's high-load queue.
		// Anything thrown while waiting is logged, not rethrown.
		if (current) {
			s[0] = new Semaphore(0);

			GalleryPickerUtils.instance().invoke(r);

			try {
				Loggable.ThreadBlock("ImageViewer, near " + 798);
				s[0].acquire();
			} catch (Throwable e) {
				Loggable.Error("Error blocking highload thread", e);
			}
		} else {
			LocalImageLoader.instance().invokeHighload(r);
		}
	}

	// нажатие на изображение
	private boolean doOnClick() {

		// Reports whether a listener exists, which tells the gesture detector whether the tap was
		// consumed.
		final boolean result = onImageClickListener != null;
		if (result)
			onImageClickListener.onClick(ImageViewer.this);

		return result;
	}

	/**
	 * Switches between fit and maximum zoom. The tap is refused when the image is dragged
	 * vertically at fit scale, while an animation runs, when the image is pulled past a horizontal
	 * bound by more than the slop, or when the current entry exists but is not loaded.
	 */
	private boolean doOnDoubleTap(MotionEvent event) {

		// block double tap if currentScale == minimumScale && translateY > 0
		if (currentScale == minimumScale && Math.abs(translateY) > 0)
			return false;

		if (animationStartTime + animationDuration > System.currentTimeMillis()) {
			// double tap blocked by animation
			return false;
		}

		if (translateX > maximumX + touchSlopX || translateX < minimumX - touchSlopX) {
			return false;
		}

		boolean needZoom = !adapter.isPositionAvailable(currentIndex) || adapter.getItemAt(currentIndex).getIsLoaded();
		if (!needZoom) {
			return false;
		}

		// Makes onTouchEvent return straight after the detector, skipping its ACTION_UP handling.
		// It also keeps onDraw from fading the background.
		doubleTapped = true;

		if (currentScale < maximumScale) {
			// zoom in keeping the tapped point in place
			final float actionX = event.getX();
			final float actionY = event.getY();

			final float desiredScale = maximumScale;

			// The tap point's offset from the image centre is multiplied by the scale ratio, so
			// the same image pixel stays under the finger. For example, in a view 1080 wide, a tap
			// at x 740 with translateX 0 and scales 0.27 to 2 gives a ratio of 7.4 and newTx = 200
			// - 200 × 7.4 = -1280, before clamping.
			final float ratio = maximumScale / currentScale;

			float newTx = actionX - getViewportWidth() / 2
					- ((actionX - getViewportWidth() / 2 - translateX) * ratio);
			float newTy = actionY - getViewerHeight() / 2
					- ((actionY - getViewerHeight() / 2 - translateY) * ratio);

			// Bounds are computed for the target scale so the clamp below uses the zoomed limits.
			updateMinMax(desiredScale);
			newTx = clamp(newTx, minimumX, maximumX);
			newTy = clamp(newTy, minimumY, maximumY);

			animateTo(desiredScale, newTx, newTy);
		} else {
			animateTo(minimumScale, 0f, 0f);
		}

		return true;
	}

	/**
	 * Swallowed while switching is disabled. At fit scale, a close gesture flung vertically faster
	 * than 1000 dp/s dismisses. When the image is pulled past a bound and flung horizontally
	 * faster than 650 dp/s, it moves to the neighbour already drawn on that side. Otherwise the
	 * scroller pans within bounds, unless a pinch ended less than 300 ms ago.
	 */
	private boolean doOnFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		if (switchDisabled)
			return true;

		if (currentScale == minimumScale && closeEnabled && pseudoViewportSize == 0) {
			if (dismissing && Math.abs(velocityY) > ActivityClassProvider.dp(1000.0F)) {
				return onDismiss();
			}
		}

		if ((translateX - maximumX > 0 || -(translateX - minimumX) > 0) && Math.abs(velocityX) > density * 650
				&& postedPhotoSwitch == null) {
			// The secondIsNext checks make the switch go only to the page currently drawn beside
			// the image. A fast fling past a bound with no matching neighbour is still consumed
			// and does not move the image.
			if (velocityX > 0 && currentIndex > 0 && !secondIsNext) {
				goToPrev(true);
			} else {
				if (velocityX < 0 && currentIndex < adapter.getCount() - 1 && secondIsNext) {
					goToNext(true);
				}
			}

			return true;
		}

		if (System.currentTimeMillis() > pinchEndTime + 300) {
			// The scroller only computes positions; onDraw copies them into translateX and
			// translateY on each frame.
			scroller.fling(Math.round(translateX), Math.round(translateY), Math.round(velocityX), Math.round(velocityY),
					minimumX, maximumX, minimumY, maximumY);
			postInvalidate();
		}

		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Nothing is drawn during enter or exit transitions, because the thumbnail view shows the
		// image then.
		if (!inAnimationDone || !outAnimationDone) {
			return;
		}

		canvas.save();
		// The origin moves to the centre of the area above the bottom offset, and every bitmap is
		// drawn centred on it.
		canvas.translate(getWidth() / 2, getViewerHeight() / 2);

		float addTranslateY = translateY;

		// Scale and translation are interpolated, and the translation is divided by the scale
		// because it is applied after canvas.scale. Once the image is more than half a view width
		// past a bound, the navigation listener is told about the neighbour.
		if (animationNotEnded()) {

			if (!scroller.isFinished())
				scroller.abortAnimation();

			final float animationRatio = getAnimationRatio();
			final float interpolatedRatio = interpolator.getInterpolation(animationRatio);

			final float tx = translateX;
			final float ty = translateY;

			float animatedScale = currentScale + (animationScale - currentScale) * interpolatedRatio;

			float animatedTx = (tx + (animationTranslateX - tx) * interpolatedRatio) / animatedScale;
			float animatedTy = addTranslateY = (ty + (animationTranslateY - ty) * interpolatedRatio) / animatedScale;

			if (animatedTx - maximumX > getWidth() / 2 && currentIndex > 0) {
				onPositionChanged(currentIndex - 1);
			} else if (-(animatedTx - minimumX) > getWidth() / 2 && currentIndex < adapter.getCount() - 1) {
				onPositionChanged(currentIndex + 1);
			}

			canvas.scale(animatedScale, animatedScale);
			canvas.translate(animatedTx, animatedTy);

			invalidate();
		} else {
			// Commits the finished animation exactly once, then recomputes the bounds for the
			// committed scale.
			if (animationStartTime != 0) {
				translateX = animationTranslateX;
				translateY = animationTranslateY;
				currentScale = animationScale;
				bg_alpha = 1.0f;
				animationStartTime = 0;

				updateMinMax(currentScale);
			}

			if (!scroller.isFinished()) {
				if (scroller.computeScrollOffset()) {

					// Поменяем правило - если начальная точка внутри, то
					// ограничим, иначе -- нет
					if (scroller.getStartX() < maximumX && scroller.getStartX() > minimumX) {
						translateX = scroller.getCurrX();
					}
					if (scroller.getStartY() < maximumY && scroller.getStartY() > minimumY) {
						translateY = scroller.getCurrY();
					}

					invalidate();
				}
			}

			canvas.translate(translateX, translateY);
			canvas.scale(currentScale, currentScale);
			addTranslateY = translateY;

			if (overlayView != null)
				overlayView.invalidate();
		}

		int _a = 255;

		// At fit scale, the backdrop fades with vertical drag: alpha = 1 - |translateY| / viewer
		// height. For example, 468 px on a 1872 px viewer gives 0.75, drawn as 191.
		if (currentScale == minimumScale && !doubleTapped && pseudoViewportSize == 0 && closeEnabled) {
			final float yy = Float.isNaN(addTranslateY) ? 0 : addTranslateY;
			final float translateFactor = Math.abs(yy) / ((float) getViewerHeight());

			bg_alpha = (1.0f - translateFactor);
			_a = Math.round(255.0f * bg_alpha);

			onBackgroundUpdate(bg_alpha);
		}
		// Fills with black at the computed alpha.
		canvas.drawColor(_a << 24);

		ImageEntry current = getCurrentImage();
		if (current != null && current.getIsLoaded()) {
			int fx = -current.getCropWidth() / 2;
			int fy = -current.getCropHeight() / 2;
			canvas.drawBitmap(current.getImageData().get(), fx, fy, bitmap_paint);

			if (!switchDisabled) {
				if (current.getIsStyled()) {
					if (current.getStyle().getIsTexted()) {
						TextPainter.drawLobster(canvas, 0, -fy + 1, current.getCropWidth(), current
								.getCropHeight(), fx, -fx, current.getStyle());
					}
				}
			}
		}

		ImageEntry next = adapter.isPositionAvailable(secondIndex) ? adapter.getItemAt(secondIndex) : null;

		// Places the neighbour. The vertical drag is undone, the canvas moves half a page sideways
		// in current-scale units, switches to the neighbour's fit scale, then moves another half
		// page in those units. At fit scale this puts the neighbour's centre one viewport width
		// plus spacing from the current image's centre.
		if (!switchDisabled && currentScale >= minimumScale && next != null && next.getIsLoaded()) {
			canvas.translate(0, -translateY / currentScale);
			float dir = secondIsNext ? 1 : -1;
			canvas.translate(dir * (getViewportWidth() + PAGE_SPACING) / minimumScale / 2, 0);

			canvas.scale(nextScale / currentScale, nextScale / currentScale);

			canvas.translate(dir * (getViewportWidth() + PAGE_SPACING) / nextScale / 2, 0);

			int fx = -next.getCropWidth() / 2;
			int fy = -next.getCropHeight() / 2;
			canvas.drawBitmap(next.getImageData().get(), fx, fy, bitmap_paint);

			if (!switchDisabled) {
				if (next.getIsStyled())
					if (next.getStyle().getIsTexted()) {
						TextPainter.drawLobster(canvas, 0, -fy, next.getCropWidth(), next.getCropHeight(), fx, -fx,
								next.getStyle());
					}
			}
		}

		canvas.restore();
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {

		// Runs only when the size changes: it stores the new size, refits the scale (dropping any
		// zoom) and the bounds, then pulls the translation back inside them.
		if (changed) {
			setViewportWidth(right - left);
			setViewportHeight(bottom - top);

			updateScale(true);
			updateMinMax(currentScale);

			translateX = clamp(translateX, minimumX, maximumX);
			translateY = clamp(translateY, minimumY, maximumY);
		}

		if (!initialized)
			initialized = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While redraws are prevented, every touch is swallowed.
		if (preventInvalidate)
			return true;

		// Touches are swallowed while disabled, before the first layout, during transitions,
		// without a current index, or after dropTouches, until an ACTION_UP ends the gesture.
		if (touchDisabled || currentIndex == -1 || !initialized || needDropTouches || !inAnimationDone
				|| !outAnimationDone || !isEnabled()) {
			dropTouches();

			if (event.getAction() == MotionEvent.ACTION_UP)
				needDropTouches = false;

			return true;
		}

		boolean handled = false;

		final boolean isMultiTouch = event.getPointerCount() > 1;

		if (isMultiTouch && !currentIsLoaded()) {
			return dropTouches();
		}

		// Only single-pointer events reach the gesture detector, so a pinch cannot trigger a fling
		// or a tap.
		if (!isMultiTouch) {// one touch
			handled = gestureDetector.onTouchEvent(event);

			if (handled) {
				if (doubleTapped) {
					doubleTapped = false;
					return true;
				}
			}
		}

		// A close gesture released more than a quarter of the viewer height away dismisses.
		// Otherwise the bounds are recomputed for the clamped scale, and if no animation is
		// running a release more than half a view width past a bound turns the page. Any other
		// out-of-bounds position animates back inside.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (dismissing && Math.abs(translateY) > getViewerHeight() / 4) {
				if (!dismissed) {
					return onDismiss();
				}
			}
			if (dismissed) {
				return true;
			}

			dragging = false;
			dismissing = false;

			final float cw = clamp(currentScale, minimumScale, maximumScale);
			updateMinMax(cw);

			if (animationNotEnded()) {
				return true;
			}

			float diff = getWidth() / 2.0f;

			if (translateX - maximumX > diff && currentIndex > 0) {
				return goToPrev(false);
			} else if (-(translateX - minimumX) > diff) {
				if (currentIndex < adapter.getCount() - 1) {
					return goToNext(false);
				}
			}

			if (translateX < minimumX || translateX > maximumX || translateY < minimumY || translateY > maximumY) {
				animateTo(clamp(currentScale, minimumScale, maximumScale), clamp(translateX, minimumX, maximumX), clamp(
						translateY, minimumY, maximumY));
			}
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// A running animation is frozen at its current progress: the animation is cancelled,
			// and doAnimate folds the interpolated values into the current ones, so the new drag
			// starts from what is on screen.
			abortScrollerAnimation();

			if (animationNotEnded()) {
				final float animationRatio = getAnimationRatio();
				final float interpolatedRatio = interpolator.getInterpolation(animationRatio);

				animationStartTime = 0;

				doAnimate(interpolatedRatio);
			}
			
			updateDragInfo(event);

			// A pending postSwitch is cancelled here unless previousCallbackIndex equals
			// currentIndex.
			if (previousCallbackIndex == -1 || previousCallbackIndex != currentIndex) {

				switchPhoto();
				cancelPostSwitch();
			}
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE && !isMultiTouch) {
			// Ignores moves right after a pinch or during an animation, so a leftover finger
			// cannot shift the image.
			if (needDropPinch()) {
				return true;
			}
			if (dragStartPointerId != event.getPointerId(0)) {
				updateDragInfo(event);
				return true;
			}

			updateHorizontalTranslate(event.getX());

			// At fit scale with closing allowed, horizontal motion is zeroed once the drag has
			// turned vertical past the slop, or while it is still within the horizontal slop and
			// no horizontal drag has started.
			if (currentScale == minimumScale && pseudoViewportSize == 0 && closeEnabled) {
				if (Math.abs(translateY) > touchSlopY || (Math.abs(translateX) < touchSlopX && !dragging)) {
					translateX = 0;
				}
			}

			if (currentScale == minimumScale && pseudoViewportSize == 0 && closeEnabled) {
				// Crossing the horizontal slop starts a horizontal drag. The slop is taken off, as
				// onPrepareDismiss does vertically, so the image does not jump by the slop.
				if (Math.abs(translateX) > touchSlopX && !dragging) {
					dragging = true;
					if (translateX > 0) {
						dragStartX += touchSlopX;
						translateX -= touchSlopX;
					} else {
						dragStartX -= touchSlopX;
						translateX += touchSlopX;
					}
				}
			}

			translateY = dragStartTranslateY + event.getY() - dragStartY;

			if (currentScale == minimumScale && pseudoViewportSize == 0) {
				// At fit scale, vertical motion is discarded unless it is a close gesture: closing
				// enabled, no horizontal drag, past the vertical slop (or already dismissing), and
				// the image loaded.
				boolean blockScroll = !closeEnabled || Math.abs(translateX) > touchSlopX
						|| (Math.abs(translateY) < touchSlopY && !dismissing) || dragging
						|| !getIsCurrentImageLoaded();
				if (blockScroll) {
					translateY = 0;
				} else if (Math.abs(translateY) > touchSlopY) {
					if (!switchDisabled)
						onPrepareDismiss();
				}
			} else {
				// When zoomed, vertical overshoot beyond the bounds is halved, giving a
				// rubber-band effect.
				if (translateY > maximumY)
					translateY = maximumY + (translateY - maximumY) / 2;
				if (translateY < minimumY)
					translateY = minimumY + (translateY - minimumY) / 2;
			}

			// The navigation listener hears which page will win if the finger lifts now: a
			// neighbour once the image is more than half a view width past a bound, otherwise the
			// current page.
			if (translateX - maximumX > getWidth() / 2 && currentIndex > 0) {
				onPositionChanged(currentIndex - 1);
			} else if (-(translateX - minimumX) > getWidth() / 2 && currentIndex < adapter.getCount() - 1) {
				onPositionChanged(currentIndex + 1);
			} else {
				onPositionChanged(currentIndex);
			}

			if (currentScale == minimumScale && touchDisabled && pseudoViewportSize == 0 && closeEnabled) {
				if (translateX < 0 && -(translateX - minimumX) > getViewportWidth() + PAGE_SPACING) {
					switchPhoto(true); // forward

					dragStartX -= (getViewportWidth() + PAGE_SPACING);
					translateX += (getViewportWidth() + PAGE_SPACING);
				} else if (translateX > 0 && (translateX - maximumX) > getViewportWidth() + PAGE_SPACING) {
					switchPhoto(false); // backward

					dragStartX += (getViewportWidth() + PAGE_SPACING);
					translateX -= (getViewportWidth() + PAGE_SPACING);
				}
			}

			invalidate();

			if (thumbnailView.getVisibility() == View.VISIBLE && overlayView != null) {
				invalidateOverlayView();
			}
		}

		// Runs for every single-touch event, and for multi-touch events unless a close gesture or
		// an animation is in progress.
		if ((!dismissing && !animationNotEnded()) || !isMultiTouch) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger while the image is pulled more than the slop past a bound
					// disables zoom for the rest of this gesture.
					final float min = -(translateX - minimumX);
					final float max = translateX - maximumX;
					if (min > touchSlopX || max > touchSlopX) {
						disallowZoom = true;
						return true;
					}

					updatePinchInfo(event);

					break;

				case MotionEvent.ACTION_POINTER_UP:
					if (disallowZoom) {
						disallowZoom = false;
						return true;
					}

					// Lifting a finger ends the pinch: the drag restarts on the next move, and the
					// scale animates back into range.
					dragStartPointerId = -1;
					resetScale(false);
					pinchEndTime = System.currentTimeMillis();
					break;
					
				case MotionEvent.ACTION_MOVE:
					if (event.getPointerCount() == 2 && getCanZoom(currentIndex) && !disallowZoom && !dismissing)
						doZoom(event);

					break;
			}
		}

		return true;
	}

	private void doZoom(MotionEvent event) {

		// The scale is the start scale times the ratio of the current finger distance to the
		// starting one, with no clamping; resetScale settles it when a finger lifts. For example,
		// a start of 0.5 and a distance going from 200 to 400 give 1.0. The translation keeps the
		// pinch centre fixed.
		currentScale = (((float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0)))
				/ pinchStartDist * pinchStartScale);

		translateX = pinchCenterX - getViewportWidth() / 2
				- ((pinchCenterX - getViewportWidth() / 2 - scaleStartTx) * (currentScale / pinchStartScale));
		translateY = pinchCenterY - getViewerHeight() / 2
				- ((pinchCenterY - getViewerHeight() / 2 - scaleStartTy) * (currentScale / pinchStartScale));

		if (onZoomListener != null)
			onZoomListener.onZoomChanged(currentScale, maximumScale, minimumScale);

		invalidate();
	}

	private boolean getCanZoom(final int index) {

		// Zoom needs touch enabled and the entry's bitmap loaded.
		if (touchDisabled || !adapter.isPositionAvailable(index)) {
			return false;
		}

		ImageEntry entry = adapter.getItemAt(index);
		return entry.getIsImageLoaded();
	}

	// применение прогресса анимации к текущим значениям
	private void doAnimate(final float interpolatedRatio) {

		// Applies a partial step of the animation. The translation is rounded to whole pixels; the
		// scale is not.
		translateX += Math.round((animationTranslateX - translateX) * interpolatedRatio);
		translateY += Math.round((animationTranslateY - translateY) * interpolatedRatio);
		currentScale += (animationScale - currentScale) * interpolatedRatio;

		invalidate();

	}

	private float getAnimationRatio() {

		return (float) (System.currentTimeMillis() - animationStartTime) / animationDuration;
	}

	@Override
	public void postInvalidate() {
		// Also redraws the overlay, creating it if it does not exist yet.
		if (!preventInvalidate) {
			super.postInvalidate();
			getOverlayView().postInvalidate();
		}
	}

	public void resetScale(boolean force) {

		// Below the minimum, or when forced, the image animates to fit at the centre. Above the
		// maximum, it animates to the maximum with the translation clamped to that scale's bounds.
		// A scale already in range is left alone.
		if (currentScale < minimumScale || force) {
			animateTo(minimumScale, 0, 0);
			updateMinMax(minimumScale);
		} else if (currentScale > maximumScale) {

			updateMinMax(maximumScale);
			final float _translateX = clamp(translateX, minimumX, maximumX);
			final float _translateY = clamp(translateY, minimumY, maximumY);
			animateTo(maximumScale, _translateX, _translateY);
		}
	}

	public void setAdapter(IVAdapter _adapter) {

		adapter = _adapter;
	}

	public void setCloseEnabled(boolean enabled) {

		closeEnabled = enabled;
	}

	public void setCurrentIndex(final int _current) {

		// Sets the neighbours to index ±1 with no range check and loads nothing.
		currentIndex = _current;
		nextIndex = currentIndex + 1;
		previousIndex = currentIndex - 1;
	}

	public void setCurrentScale(float s) {

		currentScale = s;
		// Bounds are recomputed at once for the new scale.
		updateMinMax(s);
	}

	public void setLimitOffsets(final int x, final int y) {

		// Margins that updateMinMax and updateScale subtract from the viewport; they take effect
		// at the next recompute.
		limitX = x;
		limitY = y;
	}

	public void setMinimumScale(final float _scale) {

		minimumScale = _scale;
	}

	// Изменим размер для доступной обзорной области
	public void setMinimumScale(final int size, final float scale) {

		// Enters pseudo-viewport mode. The image animates to the larger of the new minimum and
		// pseudoScale at the pseudo translation. After the animation, the square size is stored,
		// the scale committed, and the bounds recomputed for that square.
		minimumScale = scale;

		final float s2 = Math.max(minimumScale, pseudoScale);
		animateTo(s2, pseudoTranslateX, pseudoTranslateY);
		postDelayed(new Runnable() {
			@Override
			public void run() {

				pseudoViewportSize = size;
				currentScale = Math.max(scale, pseudoScale);
				updateMinMax(currentScale);
				minimumScale = scale;
			}
		}, MOVING_ANIMATION_DURATION);
	}

	public void setMinimumSize(final int min_x, final int min_y, final int max_x, final int max_y,
			final float _minimumScale) {

		// Nothing happens when the requested scale already equals the current one.
		if (_minimumScale == currentScale)
			return;

		minimumScale = _minimumScale;

		// These bounds hold only until the next updateMinMax call overwrites them.
		minimumX = min_x;
		minimumY = min_y;
		maximumX = max_x;
		maximumY = max_y;

		animateTo(minimumScale, 0, 0);
	}

	public void setOnBackgroundUpdateListener(final IVBackgroundListener listener) {

		onBackgroundUpdateListener = listener;
	}

	@Override
	public void setOnClickListener(final OnClickListener l) {

		onImageClickListener = l;
	}

	public void setOnDismissListener(final IVDismissListener listener) {

		onDismissListener = listener;
	}

	public void setOnNavigationListener(IVNavigationListener onNavigationListener) {

		this.onNavigationListener = onNavigationListener;
	}

	public void setOnZoomListener(final IVZoomListener _listener) {

		onZoomListener = _listener;
	}

	public void setPreventInvalidate(boolean prevent) {

		// While prevent is true, postInvalidate, overlay invalidation and all touch handling are
		// suppressed. Turning it off posts a redraw.
		preventInvalidate = prevent;
		postInvalidate();
	}

	public void setPseudoScale(float _scale) {

		pseudoScale = _scale;
	}

	public void setPseudoTranslate(final float x, final float y) {

		pseudoTranslateX = x;
		pseudoTranslateY = y;
		// The current translation moves at once, not only the pseudo values.
		translateX = x;
		translateY = y;
	}

	public void setSwitchEnabled(boolean switchEnabled) {

		switchDisabled = !switchEnabled;
	}

	public void setThumb(final Bitmap snapshot) {
		// getOverlayView attaches thumbnailView to the overlay, so getParent is not null on the
		// next line.
		getOverlayView();// создаёт overlayView при необходимости
		thumbnailView.setImageBitmap(snapshot);
		thumbnailView.getParent().requestLayout();
	}

	public void setThumbnailRect(Rect r) {

		thumbnailRect = r;
		invalidateOverlayView();
	}

	public void setTouchEnabled(final boolean enabled) {

		touchDisabled = !enabled;
		// Disabling touch snaps any zoom back to fit at the centre.
		if (touchDisabled && currentScale != minimumScale) {
			resetScale(true);
		}
	}

	public void setViewportHeight(final int height) {

		viewerHeight = height;
	}

	public void setViewportWidth(final int width) {

		viewerWidth = width;
	}

	public int getViewerHeight() {

		// The bottom offset is excluded from every vertical fit, centring and fade computation.
		return getHeight() - getViewerOffset();
	}

	public int getViewerOffset() {

		return ActivityClassProvider.dp(48.0F);
	}

	public void updateThumbnailRect(Rect r) {

		thumbnailRect = r;
		// Needs the overlay to exist already.
		overlayView.invalidate();
	}

}
