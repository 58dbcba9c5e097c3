/*
 * Builds a 48dp title bar with a left group (back arrow, logo and title) and a right-aligned row
 * of action buttons. Tapping the left group calls Callback.onBackPressed, but only once
 * setBackVisible(true) has enabled it and shown the arrow. Action buttons are added under an id
 * and later shown or hidden by that id. The bar consumes all touches itself.
 */
package com.syvitix.android.mediapicker.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitix.android.R;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.providers.LangProvider;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;

public class GalleryPickerHeaderView extends RelativeLayout {

	/**
	 * Bar height in dp, matching the dp(48) the constructor uses.
	 */
	public static final int SIZE = 48;

	/**
	 * May be null; a back tap is then ignored.
	 */
	private Callback callback;

	private ImageView back;
	private ImageView logo;
	private TextView title;
	private LinearLayout actionsWrap;
	private LinearLayout backWrap;

	private OnClickListener onBackClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (callback != null) callback.onBackPressed();
		}
	};

	public GalleryPickerHeaderView(Context context) {
		super(context);

		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ActivityClassProvider.dp(48)));
		this.setBackgroundResource(R.drawable.pe_header);

		this.logo = new ImageView(context);
		this.logo.setImageResource(R.drawable.pe_header_icon);
		this.logo.setScaleType(ImageView.ScaleType.CENTER);
		this.logo.setLayoutParams(new LayoutParams(ActivityClassProvider.dp(28), ActivityClassProvider.dp(28)));

		this.back = new ImageView(context);
		this.back.setImageResource(R.drawable.pe_back);
		this.back.setScaleType(ImageView.ScaleType.CENTER);
		this.back.setLayoutParams(new LayoutParams(ActivityClassProvider.dp(16), LayoutParams.MATCH_PARENT));
		// INVISIBLE rather than GONE keeps the arrow's width, so the logo and title do not shift
		// when it toggles.
		this.back.setVisibility(INVISIBLE);

		this.title = new TextView(context);
		// The initial title is the string with id 17 from LangProvider, until setTitle replaces
		// it.
		this.title.setText(LangProvider.getLocalizedString(17));
		this.title.setTextColor(0xFFFFFFFF);
		this.title.setPadding(ActivityClassProvider.dp(7), ActivityClassProvider.dp(2), 0, 0);
		this.title.setTypeface(ActivityClassProvider.getDefaultTypeface());
		// The size is given in pixels, so the dp conversion here sets the scaled size.
		this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ActivityClassProvider.dp(16));

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(ALIGN_PARENT_LEFT);

		this.backWrap = new LinearLayout(context);
		this.backWrap.setLayoutParams(params);
		this.backWrap.setPadding(0, 0, ActivityClassProvider.dp(7), 0);
		this.backWrap.setOrientation(LinearLayout.HORIZONTAL);
		this.backWrap.setGravity(Gravity.CENTER_VERTICAL);
		this.backWrap.setOnClickListener(this.onBackClickListener);
		// Disabled at the start, so taps do nothing until setBackVisible(true).
		this.backWrap.setEnabled(false);

		GalleryPickerUtils.instance().setSelector(this.backWrap);

		backWrap.addView(this.back);
		backWrap.addView(this.logo);
		backWrap.addView(this.title);

		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(ALIGN_PARENT_RIGHT);

		this.actionsWrap = new LinearLayout(context);
		this.actionsWrap.setLayoutParams(params);

		this.addView(this.backWrap);
		this.addView(this.actionsWrap);
	}

	public GalleryPickerHeaderView(Context context, Callback callback) {
		this(context);
		this.setCallback(callback);
	}

	/**
	 * Each button is inserted at index 0, so later buttons sit left of earlier ones: adding A then
	 * B gives B A. The 14dp side padding widens each touch target.
	 */
	public void addActionButton(int id, int res, OnClickListener listener) {
		final int size = ActivityClassProvider.dp(14);
		ImageButton button = new ImageButton(ActivityClassProvider.getStaticLocalContext());
		button.setId(id);
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		button.setImageResource(res);
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setOnClickListener(listener);

		button.setPadding(size, 0, size, 0);
		GalleryPickerUtils.instance().setSelector(button);

		this.actionsWrap.addView(button, 0);
	}

	/**
	 * GONE frees the button's space in the row; an unknown id does nothing.
	 */
	public void hideActionButton(int id) {
		View button = this.actionsWrap.findViewById(id);
		if (button != null) button.setVisibility(GONE);
	}

	/**
	 * Consumes every touch, so taps on empty parts of the bar do not reach views beneath it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * Arrow visibility and click handling change together, so a hidden arrow never fires the
	 * callback.
	 */
	public void setBackVisible(boolean val) {
		this.back.setVisibility(val ? VISIBLE : INVISIBLE);
		this.backWrap.setEnabled(val);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Resolves the id through LangProvider, the same lookup the constructor uses.
	 */
	public void setTitle(int stringId) {
		this.title.setText(LangProvider.getLocalizedString(stringId));
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	/**
	 * Brings back a button hidden by hideActionButton; an unknown id does nothing.
	 */
	public void showActionButton(int id) {
		View button = this.actionsWrap.findViewById(id);
		if (button != null) button.setVisibility(VISIBLE);
	}

	/**
	 * Implemented by the owner to handle a tap on the enabled back group.
	 */
	public interface Callback {
		void onBackPressed();
	}

}
