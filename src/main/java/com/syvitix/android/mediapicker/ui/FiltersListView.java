/*
 * Shows a bottom panel holding a horizontally scrolling strip of filter thumbnails, one per
 * ImageProcessor.Filters row, built on the first show. show, hide, toggle and the IfShown/IfHidden
 * variants drive visibility. Animated calls on API 12 and above slide and fade the panel;
 * otherwise GalleryPickerUtils fades it. mIsShowing holds the wanted state apart from actual
 * visibility, so updateForImageViewer can hide and restore the panel without changing it. When
 * SelectionContext.getPreventStyling() is true, show and toggle do nothing and the strip stays
 * empty.
 */
package com.syvitix.android.mediapicker.ui;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.syvitix.android.R;
import com.syvitix.android.mediapicker.gl.ImageProcessor;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.ui.holders.FilterViewHolder;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.SelectionContext;

public class FiltersListView extends FrameLayout {

	private HorizontalScrollView filtersScrollView;
	private LinearLayout filtersList;

	/**
	 * Index into ImageProcessor.Filters of the filter whose check mark is shown; starts at 0.
	 */
	private int last_filter_id;

	/**
	 * Guards fillFiltersScrollView, so the thumbnails are added only once.
	 */
	boolean filled;
	/**
	 * The wanted state, which can differ from getVisibility() after a non-animated hide or show.
	 */
	public boolean mIsShowing;

	public FiltersListView(final Context context) {
		super(context);
		this.last_filter_id = 0;
		this.filled = false;
		this.mIsShowing = false;

		this.init(context);
	}

	public boolean getIsShowing() {
		return this.mIsShowing;
	}

	/**
	 * Only an animated call clears the flag. A non-animated hide leaves mIsShowing true, so
	 * updateForImageViewer(true) can bring the panel back later.
	 */
	public void hideIfShown(boolean animated)
	{
		if (this.mIsShowing)
		{
			if (animated)
				this.mIsShowing = false;

			this.hide(animated);
		}
	}

	/**
	 * Mirrors hideIfShown: a non-animated call shows the panel without setting mIsShowing.
	 */
	public void showIfHidden(boolean animated)
	{
		if (!this.mIsShowing)
		{
			if (animated)
				this.mIsShowing = true;

			this.show(animated);
		}
	}

	/**
	 * Flips the wanted state and applies it, returning the new state. It returns false with no
	 * change while styling is prevented.
	 */
	public boolean toggle(boolean animated)
	{
		if (SelectionContext.getPreventStyling())
		{
			return false;
		}

		this.mIsShowing = !this.mIsShowing;

		if (this.mIsShowing)
			this.show(animated);
		else
			this.hide(animated);

		return this.mIsShowing;
	}

	/**
	 * An already-GONE panel is left alone. The fade path ends GONE in its callback and uses 135 ms
	 * only when animated, which here means below API 12; otherwise it uses the thumbnail duration.
	 */
	public void hide(boolean animated) {
		if (this.getVisibility() == View.GONE)
			return;
		if (Build.VERSION.SDK_INT < 12 || !animated)
		{
			GalleryPickerUtils.instance().fadeOut(this, new Runnable() {
				@Override
				public void run() {
					FiltersListView.this.setVisibility(View.GONE);
				}
			}, animated ? 135 : GalleryPickerUtils.getThumbnailAnimationDuration());
		}
		else if (Build.VERSION.SDK_INT >= 12)
			hideAnimated();
	}

	/**
	 * Acts only while the panel is wanted, showing or hiding it without animation and without
	 * touching mIsShowing.
	 */
	public void updateForImageViewer(boolean showed)
	{
		if (this.getIsShowing())
		{
			if (showed)
				this.show(false);
			else
				this.hide(false);
		}
	}

	@TargetApi(12)
	private void hideAnimated() {
		// Slides down by 116dp while fading. Both end and cancel leave the panel transparent,
		// offset and GONE, so cancelling this animation still leaves the panel hidden.
		final float filtersHeight = ActivityClassProvider.dp(116);
		this.animate().cancel();
		this.animate()
			.translationY(filtersHeight)
			.alpha(0)
			.setDuration(135)
			.setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {
					FiltersListView.this.setAlpha(0);
					FiltersListView.this.setTranslationY(filtersHeight);
					FiltersListView.this.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					FiltersListView.this.setAlpha(0);
					FiltersListView.this.setTranslationY(filtersHeight);
					FiltersListView.this.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {}

				@Override
				public void onAnimationStart(Animator animation) {
					// Starts from the fully shown position, whatever state the panel was in.
					FiltersListView.this.setVisibility(View.VISIBLE);
					FiltersListView.this.setTranslationY(0);
					FiltersListView.this.setAlpha(1);
				}
			});
	}

	@SuppressWarnings("deprecation")
	private void fillFiltersScrollView() {
		if (this.filled || SelectionContext.getPreventStyling()) return;
		this.filled = true;

		int spacing = ActivityClassProvider.dp(5);

		//padding
		View emptyView = new View(GalleryPickerUtils.sharedInstance);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(spacing,	ViewGroup.LayoutParams.MATCH_PARENT));
		this.filtersList.addView(emptyView);

		// One thumbnail per Filters row, with view id equal to its index. The leading spacer makes
		// filter i child i+1.
		for (int i = 0; i < ImageProcessor.Filters.length; i++) {

			FilterViewHolder filterHolder = new FilterViewHolder();
			View filter = filterHolder.getView(GalleryPickerUtils.sharedInstance, null, i, ImageProcessor.Filters[i][0]);

			filter.setId(i);
			this.filtersList.addView(filter);
		}

		// The trailing spacer mirrors the leading one, so the last thumbnail does not touch the
		// edge.
		emptyView = new View(GalleryPickerUtils.sharedInstance);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(spacing,	ViewGroup.LayoutParams.MATCH_PARENT));
		this.filtersList.addView(emptyView);
	}

	/**
	 * Builds the scroll view around a horizontal row and starts the panel GONE, so the first show
	 * takes the visible path.
	 */
	private void init(Context context) {
		int spacing = ActivityClassProvider.dp(5);

		this.setBackgroundResource(R.drawable.pe_filters_bg);

		filtersList = new LinearLayout(context);
		filtersList.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		filtersList.setOrientation(LinearLayout.HORIZONTAL);

		filtersScrollView = new HorizontalScrollView(context);
		filtersScrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		setPadding(0, spacing, 0, spacing);

		filtersScrollView.addView(this.filtersList);

		// setOverScrollMode is only called on API 9 and above.
		if (Build.VERSION.SDK_INT >= 9) {
			filtersScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		filtersScrollView.setHorizontalScrollBarEnabled(false);
		filtersScrollView.setHorizontalFadingEdgeEnabled(false);

		this.addView(filtersScrollView);

		this.setVisibility(GONE);
	}

	private void scrollToPosition(int pos) {

	}

	/**
	 * Consumes every touch, so touches do not reach views beneath the panel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public void show(boolean animated) {
		if (SelectionContext.getPreventStyling()) return;

		this.fillFiltersScrollView();

		// Cancelling first ends a running animated hide as GONE (its cancel listener) and drops one
		// not yet started, so the show below is neither skipped nor undone.
		if (Build.VERSION.SDK_INT >= 12 && animated)
			this.animate().cancel();

		// Only a panel that is not yet visible is revealed. Below API 12 or without animation it
		// fades in; otherwise it slides up.
		if (this.getVisibility() != View.VISIBLE) {
			this.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT < 12 || !animated)
				GalleryPickerUtils.instance().fadeIn(this, null, animated ? 135 : GalleryPickerUtils.getThumbnailAnimationDuration());
			else if (Build.VERSION.SDK_INT >= 12)
				showAnimated();
		}
	}

	/**
	 * Starts 116dp down and transparent. Both end and cancel settle it at rest and fully opaque,
	 * and onAnimationStart sets the same start state again.
	 */
	@TargetApi(12)
	private void showAnimated() {
		this.animate().cancel();
		this.setVisibility(View.VISIBLE);
		this.setTranslationY(ActivityClassProvider.dp(116));
		this.setAlpha(0);
		this.animate()
			.translationY(0)
			.alpha(1)
			.setDuration(135)
			.setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {
					FiltersListView.this.setAlpha(1);
					FiltersListView.this.setTranslationY(0);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					FiltersListView.this.setAlpha(1);
					FiltersListView.this.setTranslationY(0);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {}

				@Override
				public void onAnimationStart(Animator animation) {
					FiltersListView.this.setVisibility(View.VISIBLE);
					FiltersListView.this.setTranslationY(ActivityClassProvider.dp(116));
					FiltersListView.this.setAlpha(0);
				}
			});
	}

	/**
	 * Looks at child pos+1 because of the leading spacer, then at the view with id 336 inside it.
	 * An out-of-range index gives a null child, so nothing changes.
	 */
	private void updateVisibilityOnPosition(int pos, boolean visibility) {
		View filter = this.filtersList.getChildAt(pos+1);
		if (filter != null) {
			View ok = filter.findViewById(336);
			if (ok != null) ok.setVisibility(visibility ? VISIBLE : INVISIBLE);
		}
	}

	/**
	 * Clears the mark on the previous filter and sets it on the new one. Before the strip is
	 * filled both lookups find no children, so nothing is marked.
	 */
	public void update(int new_filter_id) {
		updateVisibilityOnPosition(this.last_filter_id, false);
		this.last_filter_id = new_filter_id;
		updateVisibilityOnPosition(this.last_filter_id, true);
		scrollToPosition(this.last_filter_id);
	}

}
