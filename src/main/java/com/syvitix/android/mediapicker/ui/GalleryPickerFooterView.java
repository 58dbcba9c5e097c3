/*
 * Builds a fixed-height bottom bar for a media picker that switches between two rows: a
 * cancel/complete row with a selection-count badge, and an editor row where big cancel and apply
 * buttons flank filter, text and crop icons. The constructor builds the cancel/complete row. The
 * editor row is built lazily on the first showEditorAction call, which then toggles which row is
 * visible and moves the single badge view into that row. Clicks go to a Callback, or to a
 * CropperCallback while displayCropperAction has put the bar in cropper mode, and setIsBlocked
 * suppresses the button clicks. Many handlers pass through a static tap-rate limiter shared by
 * every instance.
 */
package com.syvitix.android.mediapicker.ui;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitix.android.R;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.providers.LangProvider;
import com.syvitix.android.mediapicker.providers.ResourceProvider;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.Loggable;
import com.syvitix.android.mediapicker.utils.SelectionContext;

import static com.syvitix.android.mediapicker.providers.ActivityClassProvider.dp;
import static com.syvitix.android.mediapicker.providers.ActivityClassProvider.getDefaultTypeface;

public class GalleryPickerFooterView extends RelativeLayout {

    /**
     * Footer height, passed through dp in updateSizeByOrientation.
     */
    public static final float SIZE = 48f;
    /**
     * Height of the badge text view; BADGE_WRAP_SIZE is the taller wrapper it sits in.
     */
    public static final float BADGE_SIZE = 17f;
    public static final float BADGE_WRAP_SIZE = 21f;
    private static final boolean ENHANCE_DISABLED = true;
    /**
     * Fixed at class load: TEXT is offered only on API 11 and later, so below that only filter and
     * crop wraps are built.
     */
    private static final int[] EDITOR_ACTIONS_LIST = Build.VERSION.SDK_INT >= 11 ? new int[]{ActionId.FILTER, ActionId.TEXT, ActionId.CROP} : new int[]{ActionId.FILTER, ActionId.CROP};
    /**
     * Minimum gap in milliseconds between accepted taps; TAP_LIMIT_LONG is the longer gap used by
     * the enhance branch.
     */
    private static final int TAP_LIMIT = 400;
    private static final int TAP_LIMIT_LONG = 600;
    /**
     * Time of the last accepted tap. It is static, so the limit is shared by all footers and by
     * every CropperCallback.
     */
    private static long last_tap_time = 0;

    // View ids
    private static final int CancelButton = 288;
    private static final int CompleteButton = 289;
    private static final int CancelButtonBig = 291;
    private static final int CompleteButtonBig = 292;
    private static final int CompleteButtonBigImage = 293;
    /**
     * These ids let RelativeLayout rules place buttons and the editor action row against sibling
     * views. They share one id space with the ActionId values inside this view, so any new id must
     * not collide with them.
     */
    private static final int DividerCenter = 304;
    private static final int DividerLeft = 305;
    private static final int DividerRight = 306;

    static {
        // Runs once at class initialization; the return value is discarded.
        GalleryPickerUtils.getIsDeviceShitty();
    }

    /**
     * Receives normal clicks; cropperCallback, when non-null, takes over the small cancel and
     * complete buttons.
     */
    private Callback callback;
    private CropperCallback cropperCallback;
    private TextView cancelText;
    private ImageView cancelIcon;
	private TextView completeText;
    private ImageView completeIcon;
	/**
	 * One badge view shared by both rows; showEditorAction moves it between badgeWrap and
	 * secondBadgeWrap.
	 */
	private TextView badge;
	private RelativeLayout cancelButton;
	private RelativeLayout completeButton;
    private RelativeLayout cancelButtonBig;
    private RelativeLayout completeButtonBig;
    /**
     * Last count shown on the badge; -1 means it has never been initialised, which
     * updateBadgeAnimated treats as hide without animating.
     */
    private int previousBadge = -1;
    private RelativeLayout actionButtons;
    private RelativeLayout editorButtons;
    private LinearLayout editorActions;
    private FrameLayout badgeWrap;
    private FrameLayout secondBadgeWrap;
    /**
     * True while displayCropperAction holds a non-null CropperCallback.
     */
    private boolean mIsExtraActionShowing = false;
    /**
     * When true, the small and big cancel/complete buttons ignore clicks; the editor action icons
     * are not affected.
     */
    private boolean mIsBlocked = false;
    /**
     * In retry mode the complete button calls onRetryPressed instead of onCompletePressed.
     */
    private boolean mIsRetryShowing;
    /**
     * The -1 sentinel guarantees that the first updateSizeByOrientation call applies layout
     * params.
     */
    private int mOrientation = -1;
    /**
     * Selects the complete label through getCompleteButtonString.
     */
    private int completeButtonType;
    /**
     * Strip under the filter icon, shown while filters are active.
     */
    private View filterActionBottom;

    public GalleryPickerFooterView(Context context, int completeButtonType) {
	    super(context);
        this.completeButtonType = completeButtonType;

        setBackgroundResource(R.drawable.pe_bottom_bg);
        // Layout params are set before any children are added; the mOrientation sentinel makes
        // this first call always apply them.
        updateSizeByOrientation(context.getResources().getConfiguration().orientation);
        // Only the cancel/complete row exists after construction; the editor row is created by the
        // first showEditorAction.
        addView(getActionButtonsLayout(context));
    }

    public GalleryPickerFooterView(Context context, int completeButtonType, Callback callback) {
        this(context, completeButtonType);
        setCallback(callback);
    }

    public static boolean checkTapLimit() {
        return checkTapLimit(TAP_LIMIT);
    }

    /**
     * Accepts a tap if none was accepted yet or more than check ms have passed since the last
     * accepted one, and only then records the time. With check 400 and a tap accepted at 1000 ms,
     * a tap at 1300 is rejected without moving the timestamp, so a tap at 1401 is accepted.
     */
    public static boolean checkTapLimit(int check) {
        final boolean can_tap = last_tap_time == 0 || System.currentTimeMillis() - last_tap_time > check;
        if (can_tap) {
            last_tap_time = System.currentTimeMillis();
        }
        return can_tap;
    }

    /**
     * Builds the icon-plus-label content of a small button inside holder and wires its click. The
     * caller must assign cancelButton or completeButton to holder beforehand, because the
     * enabled-state updates at the end read those fields.
     */
    private void fillActionButton(Context context, final int type, RelativeLayout holder) {
        // Cancel always uses string key 2; complete depends on completeButtonType.
        final int string = type == ButtonType.CANCEL ? 2 : getCompleteButtonString();
        final int left = type == ButtonType.CANCEL ? R.drawable.pe_cancel : R.drawable.pe_ok;
        final int left_disabled = type == ButtonType.CANCEL ? R.drawable.pe_cancel_disabled : R.drawable.pe_ok_disabled;
        final int id = type == ButtonType.CANCEL ? CancelButton : CompleteButton;
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setId(id);

        // Index 0 is the enabled colour and index 1 the disabled one; ColorStateList matches these
        // rows in order.
        final int[][] states = {{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}};
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(15));
        text.setSingleLine();
        text.setTypeface(getDefaultTypeface(true));
        text.setText(getLocalizedString(string).toUpperCase());
        text.setTextColor(new ColorStateList(states, new int[]{0xfff2f2f2, 0xff747474}));
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView icon = new ImageView(context);
        // The enabled state shows the second drawable and any other state shows the first.
        icon.setImageDrawable(getStateListDrawable(left_disabled, left));
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(21), dp(21)));

        final int iconRightPadding = dp(8);
        final int iconTopPadding = dp(0.25f);
        final int iconBottomPadding = dp(1);
        if (type == ButtonType.CANCEL) {
            text.setPadding(iconRightPadding, iconTopPadding, 0, 0);
            linearLayout.setPadding(0, 0, 0, iconBottomPadding);
        } else {
            text.setPadding(iconRightPadding, iconTopPadding, 0, 0);
            linearLayout.setPadding(0, 0, 0, iconBottomPadding);
        }

        linearLayout.addView(icon);
        linearLayout.addView(text);

        if (type == ButtonType.CANCEL) {
            cancelText = text;
            cancelIcon = icon;
        } else {
            // Only the complete button gets a badge, anchored through the LinearLayout id.
            completeText = text;
            completeIcon = icon;
            badge = new TextView(context);
            badge.setBackgroundResource(R.drawable.pe_badge);
            badge.setTextColor(0xffffffff);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(4), 0, dp(4), dp(3));
            badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            badge.setTypeface(getDefaultTypeface(true));
            badge.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(BADGE_SIZE), Gravity.CENTER));

            badgeWrap = getBadgeWrap(context);
            badgeWrap.addView(badge);

            RelativeLayout.LayoutParams badgeLayoutParams = (RelativeLayout.LayoutParams) badgeWrap.getLayoutParams();
            badgeLayoutParams.addRule(RIGHT_OF, id);
            badgeLayoutParams.addRule(ABOVE, id);
            // RIGHT_OF and ABOVE place the wrapper past the label's top-right corner, and the
            // negative left and bottom margins pull it back so it overlaps that corner.
            badgeLayoutParams.setMargins(-dp(5), 0, 0, -dp(15));
            holder.addView(badgeWrap, badgeLayoutParams);

            // On the first build, updateBadge(0, true) reaches updateBadgeAnimated. Its
            // previousBadge -1 case scales the badge to zero and sets previousBadge to 0; on API
            // 11 and below the badge is hidden through visibility instead.
            if (previousBadge == -1) {
                updateBadge(0, true);
            }
        }

        LayoutParams buttonLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder.addView(linearLayout, buttonLayoutParams);

        // Fresh views start enabled, so these calls keep cancel enabled and disable complete. The
        // badge update above has already disabled complete, which makes that call a no-op.
        if (type == ButtonType.CANCEL) {
            updateCancelButtonEnabled(true);
        } else {
            updateCompleteButtonEnabled(false);

        }

        holder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Priority: with no callback or while blocked, nothing happens. In cropper mode
                // both buttons go to the CropperCallback, which applies the shared tap limit
                // itself. Otherwise cancel is rate-limited, while complete or retry fires on every
                // tap.
                if (callback != null && !mIsBlocked) {
                    if (cropperCallback != null) {
                        if (type == ButtonType.CANCEL) {
                            cropperCallback.cancel();
                        } else {
                            cropperCallback.apply();
                        }
                    } else if (type == ButtonType.CANCEL) {
                        if (checkTapLimit()) {
                            callback.onCancelPressed();
                        }
                    } else {
                        if (mIsRetryShowing) {
                            callback.onRetryPressed();
                        } else {
                            callback.onCompletePressed();
                        }
                    }
                }
            }
        });
        GalleryPickerUtils.instance().setSelector(holder);
    }

    /**
     * Builds a big icon-only button for the editor row. The cancel icon is chosen from
     * SelectionContext at build time, and because the editor row is cached it is not chosen again
     * later.
     */
    private void fillActionButtonBig(Context context, final int type, RelativeLayout holder) {
        final int id = type == ButtonType.CANCEL ? CancelButtonBig : CompleteButtonBig;
        final int drawable = type == ButtonType.CANCEL ? SelectionContext.getIsSingleImageShowing() ? R.drawable.pe_big_cancel : R.drawable.pe_mosaic_big : R.drawable.pe_big_ok;

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImageResource(drawable);
        if (type == ButtonType.COMPLETE) {
            // The image id anchors secondBadgeWrap in getEditorActionsLayout.
            icon.setId(CompleteButtonBigImage);
        }
        holder.addView(icon, layoutParams);

        // The holder ids let the editor dividers be placed next to the big buttons.
        holder.setId(id);

        holder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both big buttons go through the shared tap limit, and neither is routed to the
                // cropper callback.
                if (callback != null && !mIsBlocked) {
                    if (type == ButtonType.CANCEL) {
                        if (checkTapLimit()) {
                            callback.onBigCancelPressed();
                        }
                    } else {
                        if (checkTapLimit()) {
                            callback.onBigCompletePressed();
                        }
                    }
                }
            }
        });
        GalleryPickerUtils.instance().setSelector(holder);
    }

	/**
	 * Returns the cached row after the first call. The centre divider is added first so that both
	 * halves can be laid out against DividerCenter, each spanning from its parent edge to the
	 * divider.
	 */
	private RelativeLayout getActionButtonsLayout(Context context) {
        if (actionButtons != null) {
            return actionButtons;
        }

		actionButtons = new RelativeLayout(context);
		actionButtons.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View divider_center = getDividerView(context, DividerCenter);
        LayoutParams divider_center_params = (LayoutParams) divider_center.getLayoutParams();
        divider_center_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        actionButtons.addView(divider_center, divider_center_params);

        LayoutParams defaultParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        defaultParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        defaultParams.addRule(RelativeLayout.LEFT_OF, DividerCenter);
        RelativeLayout cancel_button = new RelativeLayout(context);
        // Assigned before fillActionButton, which reads cancelButton through
        // updateCancelButtonEnabled.
        cancelButton = cancel_button;
        fillActionButton(context, ButtonType.CANCEL, cancel_button);
        actionButtons.addView(cancel_button, defaultParams);

        defaultParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        defaultParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        defaultParams.addRule(RelativeLayout.RIGHT_OF, DividerCenter);
        RelativeLayout complete_button = new RelativeLayout(context);
        completeButton = complete_button;
        fillActionButton(context, ButtonType.COMPLETE, complete_button);
        actionButtons.addView(complete_button, defaultParams);

        // Runs after both labels exist so that both get a max width.
        updateButtonsMaxWidth();

		return actionButtons;
	}

    /**
     * With clipChildren and clipToPadding off, the badge can draw outside the wrapper while it
     * scales or moves.
     */
    private FrameLayout getBadgeWrap(Context context) {
        FrameLayout result = new FrameLayout(context);
        result.setClipChildren(false);
        result.setClipToPadding(false);
        result.setPadding(dp(4), 0, dp(4), 0);
        result.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(BADGE_WRAP_SIZE)));
        return result;
    }

    // Returns the LangProvider key for the complete button caption
    private int getCompleteButtonString() {
        // With GalleryPickerUtils.sharedInstance set, type 1 gives key 11 and type 2 gives 6; a
        // null sharedInstance or type 0 gives 1.
        return GalleryPickerUtils.sharedInstance != null && completeButtonType != 0 ? completeButtonType == 1 ? 11 : 6 : 1;
    }

    /**
     * Draws a thin vertical line with top and bottom margins. Callers read its LayoutParams back
     * to add RelativeLayout rules.
     */
    private View getDividerView(Context context, final int id) {
        LayoutParams divider_params = new LayoutParams(dp(1), LayoutParams.MATCH_PARENT);
        divider_params.setMargins(0, dp(8), 0, dp(8));
        View divider = new View(context);
        divider.setId(id);
        divider.setBackgroundColor(0xff5a5a5a);
        divider.setLayoutParams(divider_params);
        return divider;
    }

    /**
     * Builds the editor row once and adds it to this view itself, so callers must not add it
     * again. Order matters: the big buttons get their ids before the dividers reference them, and
     * the image id exists before secondBadgeWrap is anchored to it.
     */
    private RelativeLayout getEditorActionsLayout(Context context) {
        if (editorButtons != null) {
            return editorButtons;
        }
        editorButtons = new RelativeLayout(context);
        editorButtons.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutParams params = new LayoutParams(dp(68), ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout cancel_button = new RelativeLayout(context);
        cancelButtonBig = cancel_button;
        fillActionButtonBig(context, ButtonType.CANCEL, cancel_button);
        editorButtons.addView(cancel_button, params);

        params = new LayoutParams(dp(68), ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout apply_button = new RelativeLayout(context);
        completeButtonBig = apply_button;
        fillActionButtonBig(context, ButtonType.COMPLETE, apply_button);
        editorButtons.addView(apply_button, params);

        // When styling is prevented, neither divider is added, and fillEditorActionsWrap adds no
        // action icons either.
        if (!SelectionContext.getPreventStyling()) {
            View divider_left = getDividerView(context, DividerLeft);
            LayoutParams divider_left_params = (LayoutParams) divider_left.getLayoutParams();
            divider_left_params.addRule(RelativeLayout.RIGHT_OF, CancelButtonBig);
            editorButtons.addView(divider_left, divider_left_params);

            View divider_right = getDividerView(context, DividerRight);
            LayoutParams divider_right_params = (LayoutParams) divider_right.getLayoutParams();
            divider_right_params.addRule(RelativeLayout.LEFT_OF, CompleteButtonBig);
            editorButtons.addView(divider_right, divider_right_params);
        }

        // Created empty; showEditorAction moves the badge here when the editor row is shown.
        secondBadgeWrap = getBadgeWrap(context);
        RelativeLayout.LayoutParams badgeLayoutParams = (RelativeLayout.LayoutParams) secondBadgeWrap.getLayoutParams();
        badgeLayoutParams.addRule(RIGHT_OF, CompleteButtonBigImage);
        badgeLayoutParams.addRule(ABOVE, CompleteButtonBigImage);
        // The negative margins make the badge overlap the icon's top-right corner, as the small
        // button's badge does.
        badgeLayoutParams.setMargins(-dp(9), 0, 0, -dp(9));
        completeButtonBig.addView(secondBadgeWrap, badgeLayoutParams);

        // The action icons fill the space between the two dividers.
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, DividerLeft);
        params.addRule(RelativeLayout.LEFT_OF, DividerRight);
        LinearLayout actions = new LinearLayout(context);
        editorActions = actions;
        fillEditorActionsWrap(context, actions);
        editorButtons.addView(actions, params);

        addView(editorButtons);
        return editorButtons;
    }

    /**
     * Builds one wrap per action in EDITOR_ACTIONS_LIST, skipping filters on devices below OpenGL
     * ES 2.0. Each wrap starts disabled and, unless styling is prevented, joins the row with equal
     * weight so the icons share its width evenly.
     */
    private void fillEditorActionsWrap(Context context, final LinearLayout actions) {
        actions.setOrientation(LinearLayout.HORIZONTAL);

        for (final int action : EDITOR_ACTIONS_LIST) {
            // Filters require OpenGL ES 2.0
            if (action == ActionId.FILTER && ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion < 0x20000) {
                continue;
            }

            final ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER);
            // Enabled state is delegated to the image, so its state-list drawable switches to the
            // selected icon. The wrap's own flag is left untouched, and the wrap stays clickable.
            FrameLayout wrap = new FrameLayout(context) {
                @Override
                public boolean isEnabled() {
                    return image.isEnabled();
                }

                @Override
                public void setEnabled(boolean enabled) {
                    image.setEnabled(enabled);
                }
            };
            // ActionId values double as view ids, which is how toggleEditorActionEnabled and the
            // update methods find the wraps.
            wrap.setId(action);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            wrap.setLayoutParams(layoutParams);
            wrap.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            wrap.setEnabled(false);
            GalleryPickerUtils.instance().setSelector(wrap);

            if (action == ActionId.FILTER) {
                // The field is set even when the wrap is not attached because styling is
                // prevented.
                filterActionBottom = new View(context);
                filterActionBottom.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM));
                filterActionBottom.setBackgroundColor(0xff33b5e8);
                filterActionBottom.setVisibility(View.INVISIBLE);
                wrap.addView(filterActionBottom);
            }

            switch (action) {
                case ActionId.FILTER:
                    image.setImageDrawable(getStateListDrawable(R.drawable.pe_icon_filters, R.drawable.pe_icon_filters_selected));
                    break;
                case ActionId.CROP:
                    image.setImageDrawable(getStateListDrawable(R.drawable.pe_icon_crop, R.drawable.pe_icon_crop_selected));
                    break;
                case ActionId.TEXT:
                    image.setImageDrawable(getStateListDrawable(R.drawable.pe_icon_text, R.drawable.pe_icon_text_selected));
                    break;
                case ActionId.ENHANCE:
                    image.setImageDrawable(getStateListDrawable(R.drawable.pe_icon_contrast, R.drawable.pe_icon_contrast_selected));
                    break;
                default:
                    break;
            }

            wrap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every editor click requires a callback that reports actions as available;
                    // crop is the only action held to the normal tap limit.
                    if (callback != null && callback.getEditorActionsAvailable()) {
                        switch (action) {
                            case ActionId.FILTER:
                                // The filter strip follows whatever onFiltersPressed returns.
                                updateFilterActionButton();
                                break;
                            case ActionId.CROP:
                                if (checkTapLimit()) {
                                    callback.onCropPressed();
                                }
                                break;
                            case ActionId.TEXT:
                                callback.onTextPressed();
                                break;
                            case ActionId.ENHANCE:
                                if (checkTapLimit(ENHANCE_DISABLED ? TAP_LIMIT_LONG : TAP_LIMIT)) {
                                }
                                // Flips the enhance wrap and passes its new enabled state to the
                                // callback.
                                callback.onEnhancePressed(toggleEditorActionEnabled(ActionId.ENHANCE));
                                break;
                            default:
                                break;
                        }
                    }
                }
            });

            if (!SelectionContext.getPreventStyling()) {
                actions.addView(wrap);
            }
        }
    }

    /**
     * Turns a missing translation into an empty string so that the toUpperCase calls on the result
     * don't fail.
     */
    private String getLocalizedString(int string) {
        final String result = LangProvider.getLocalizedString(string);
        return result == null ? "" : result;
    }

    /**
     * Order matters: StateListDrawable uses the first matching state, so the enabled drawable must
     * be added before the wildcard. With one id, only the wildcard exists and it shows in every
     * state; with none, the drawable is empty.
     */
    private StateListDrawable getStateListDrawable(int... drawables) {
        StateListDrawable result = new StateListDrawable();
        if (drawables.length > 1) {
            result.addState(new int[]{android.R.attr.state_enabled}, getContext().getResources().getDrawable(drawables[1]));
        }
        if (drawables.length > 0) {
            result.addState(StateSet.WILD_CARD, getContext().getResources().getDrawable(drawables[0]));
        }
        return result;
    }

    /**
     * Shows count as decimal text.
     */
    private void setBadge(final int count) {
        badge.setText(new StringBuilder().append(count).toString());
    }

    /**
     * Animates only on API 12 and later, when asked, and only if the count changed. Otherwise it
     * hides a zero count with scale 0 (API 12 and later) or with INVISIBLE, then stores the count
     * and sets the text. In both paths complete is enabled exactly when count is positive; for
     * example, updateBadge(3, false) shows "3" and enables complete.
     */
    private void updateBadge(final int count, boolean animated) {
        if (Build.VERSION.SDK_INT > 11 && animated && previousBadge != count) {
            updateBadgeAnimated(count);
        } else {
            if (Build.VERSION.SDK_INT > 11) {
                badge.setScaleX(count > 0 ? 1 : 0);
                badge.setScaleY(count > 0 ? 1 : 0);
            } else {
                badge.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            previousBadge = count;
            setBadge(count);
        }
        updateCompleteButtonEnabled(count > 0);
    }

    @TargetApi(12)
    private void updateBadgeAnimated(final int count) {
        // All the flags are computed from the old value before previousBadge is overwritten.
        final boolean increase = count > previousBadge;
        final boolean animate = previousBadge == 0 && count > 0;
        final boolean animate_drop = previousBadge != 0 && count == 0;
        // Checked first, so going from -1 to 0 hides the badge even though animate_drop also
        // holds.
        final boolean set = previousBadge == -1;
        previousBadge = count;
        if (set) {
            badge.setScaleX(0);
            badge.setScaleY(0);
        } else if (animate) {
            setBadge(count);
            try {
                badge.animate().scaleX(1).scaleY(1).setDuration(97).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator p1) {
                    }

                    @Override
                    public void onAnimationEnd(Animator p1) {
                        badge.setScaleX(1);
                        badge.setScaleY(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator p1) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator p1) {
                    }
                });
            } catch (Throwable e) {
                // If starting the animation throws, the end scale is set directly.
                Loggable.Error("Cannot show badge animated, setting scale", e);
                badge.setScaleX(1);
                badge.setScaleY(1);
            }
        } else if (animate_drop) {
            try {
                badge.animate().scaleX(0).scaleY(0).setDuration(97).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator p1) {
                    }

                    @Override
                    public void onAnimationEnd(Animator p1) {
                        badge.setScaleX(0);
                        badge.setScaleY(0);
                    }

                    @Override
                    public void onAnimationCancel(Animator p1) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator p1) {
                    }
                });
            } catch (Throwable e) {
                Loggable.Error("Cannot hide badge animated, setting scale", e);
                badge.setScaleX(0);
                badge.setScaleY(0);
            }
        } else {
            // This local name shadows the callback field.
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    setBadge(count);
                }
            };
            GalleryPickerUtils.instance().bounce(badge, !increase, callback);
        }
    }

    /**
     * A non-null callback enters cropper mode: the editor row is hidden, the small buttons show
     * the approve and cancel labels, and complete is always enabled. A null callback leaves
     * cropper mode: the editor row returns, the default labels come back, and complete is enabled
     * only when something is selected.
     */
    public void displayCropperAction(CropperCallback callback, int approve, int cancel) {
        mIsExtraActionShowing = callback != null;
        cropperCallback = callback;
        showEditorAction(!getIsExtraActionShowing());
        updateCompleteButtonText(getIsExtraActionShowing() ? approve : getCompleteButtonString());
        updateCancelButtonText(getIsExtraActionShowing() ? cancel : 2);
        updateCompleteButtonEnabled(getIsExtraActionShowing() || SelectionContext.getSelectedCount() > 0);
    }


    public boolean getIsExtraActionShowing() {
        return mIsExtraActionShowing;
    }

    /**
     * Passing null returns to editor mode and restores the default labels.
     */
    public void hideCropperAction() {
        displayCropperAction(null, 7, 5);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Public entry to updateBadge, so it also sets the complete button's enabled state.
     */
    public void setBadge(int count, boolean animated) {
        updateBadge(count, animated);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Relabels the complete button at once, whatever mode the footer is in.
     */
    public void setCompleteButtonType(int type) {
        completeButtonType = type;
        updateCompleteButtonText(getCompleteButtonString());
    }

    public void setIsBlocked(boolean is_blocked) {
        mIsBlocked = is_blocked;
    }

    /**
     * On API 12 and later, refreshes the badge text from the selection count and shakes the badge
     * through five chained translations. Each step starts in the previous one's onAnimationEnd,
     * which first pins the exact position. For a 30 px badge, dx is 5, dx3 is 2 and dx2 is about
     * 2.86, so the badge moves to -2, 2, -2.86, 2.86 and then 0 over 60+60+50+50+60 = 280 ms.
     */
    @TargetApi(12)
    public void shakeBadge() {
        if (Build.VERSION.SDK_INT >= 12) {
            setBadge(SelectionContext.getSelectedCount());

            // Uses the measured width, so a badge that has not been measured gets zero offsets and
            // no visible shake.
            final float dx = badge.getMeasuredWidth() / 6f;
            final float dx2 = dx / 1.75f;
            final float dx3 = dx / 2.5f;

            badge.animate().translationX(-dx3).setDuration(60).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator p1) {
                }
                @Override
                public void onAnimationEnd(Animator p1) {
                    badge.setTranslationX(-dx3);
                    badge.animate().translationX(dx3).setDuration(60).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator p1) {
                            }
                            @Override
                            public void onAnimationEnd(Animator p1) {
                                badge.setTranslationX(dx3);
                                badge.animate().translationX(-dx2).setDuration(50).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator p1) {
                                        }
                                        @Override
                                        public void onAnimationEnd(Animator p1) {
                                            badge.setTranslationX(-dx2);
                                            badge.animate().translationX(dx2).setDuration(50).setListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator p1) {
                                                    }
                                                    @Override
                                                    public void onAnimationEnd(Animator p1) {
                                                        badge.setTranslationX(dx2);
                                                        badge.animate().translationX(0).setDuration(60).setListener(new Animator.AnimatorListener() {
                                                                @Override
                                                                public void onAnimationStart(Animator p1) {
                                                                }
                                                                @Override
                                                                public void onAnimationEnd(Animator p1) {
                                                                    badge.setTranslationX(0);
                                                                }
                                                                @Override
                                                                public void onAnimationCancel(Animator p1) {
                                                                }
                                                                @Override
                                                                public void onAnimationRepeat(Animator p1) {
                                                                }
                                                            });
                                                    }
                                                    @Override
                                                    public void onAnimationCancel(Animator p1) {
                                                    }
                                                    @Override
                                                    public void onAnimationRepeat(Animator p1) {
                                                    }
                                                });
                                        }
                                        @Override
                                        public void onAnimationCancel(Animator p1) {
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animator p1) {
                                        }
                                    });
                            }
                            @Override
                            public void onAnimationCancel(Animator p1) {
                            }
                            @Override
                            public void onAnimationRepeat(Animator p1) {
                            }
                        });
                }
                @Override
                public void onAnimationCancel(Animator p1) {
                }
                @Override
                public void onAnimationRepeat(Animator p1) {
                }
            });
        }
    }

    /**
     * Builds the editor row on first use. The badge is removed from its current parent before it
     * is added to the other wrapper, because a view can have only one parent.
     */
    public void showEditorAction(boolean show_editor) {
        RelativeLayout actions = getEditorActionsLayout(getContext());
        actions.setVisibility(show_editor ? View.VISIBLE : View.GONE);
        getActionButtonsLayout(getContext()).setVisibility(show_editor ? View.GONE : View.VISIBLE);

        if (badge.getParent() != null) {
            ((FrameLayout) badge.getParent()).removeView(badge);
        }
        (show_editor ? secondBadgeWrap : badgeWrap).addView(badge);
    }

    /**
     * Keeps filters from being toggled off when the strip is already showing; onFiltersPressed is
     * called only when the strip is hidden or not yet built.
     */
    public void showFilters() {
        if (filterActionBottom == null || filterActionBottom.getVisibility() != View.VISIBLE) {
            updateFilterActionButton();
        }
    }

    /**
     * Flips the action's enabled state and returns the new value. It returns false when the row
     * has not been built or the action was not added: filters below ES 2.0, text below API 11, or
     * any action when styling is prevented.
     */
    public boolean toggleEditorActionEnabled(int action) {
        if (editorActions == null) {
            return false;
        }
        View view = editorActions.findViewById(action);
        if (view == null) {
            return false;
        }
        view.setEnabled(!view.isEnabled());
        return view.isEnabled();
    }

    /**
     * Works through visibility, separately from the scale that updateBadge controls, so the badge
     * can be invisible even with a positive count.
     */
    public void updateBadgeVisible(boolean isVisible) {
        badge.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Caps each label at half the screen size minus dp(65), using the shorter screen side in
     * portrait and the longer one otherwise, based on the application context's orientation. With
     * a short side of 1080 and dp(65) returning 195, a portrait label may be 540 - 195 = 345 px
     * wide.
     */
    public void updateButtonsMaxWidth() {
        final Context applicationContext = ResourceProvider.getApplicationContext();
        final int max_width = ((applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityClassProvider.getScreenMinSize() : ActivityClassProvider.getScreenMaxSize()) / 2 - dp(65);
        if (completeText != null) {
            completeText.setMaxWidth(max_width);
        }
        if (cancelText != null) {
            cancelText.setMaxWidth(max_width);
        }
    }

    /**
     * Acts only on a change. The text and icon are enabled with the button so that their colour
     * and drawable states follow it.
     */
    public void updateCancelButtonEnabled(boolean isEnabled) {
        if (isEnabled != cancelButton.isEnabled()) {
            cancelButton.setEnabled(isEnabled);
            cancelText.setEnabled(isEnabled);
            cancelIcon.setEnabled(isEnabled);
        }
    }

    /**
     * A plain resource replaces the state-list drawable, so the icon stops changing with the
     * enabled state.
     */
    public void updateCancelButtonIcon(int drawable) {
        if (cancelIcon != null) {
            cancelIcon.setImageResource(drawable);
        }
    }

    public void updateCancelButtonText(final int text) {
        if (cancelText != null) {
            cancelText.setText(getLocalizedString(text).toUpperCase());
        }
    }

	public void updateCompleteButtonEnabled(boolean enabled) {
		if (enabled != completeButton.isEnabled()) {
			completeButton.setEnabled(enabled);
			completeText.setEnabled(enabled);
            completeIcon.setEnabled(enabled);
		}
	}

    /**
     * The first drawable shows when disabled and the second when enabled; a single drawable shows
     * in every state.
     */
    public void updateCompleteButtonIcon(int... drawables) {
        completeIcon.setImageDrawable(getStateListDrawable(drawables));
    }

    public void updateCompleteButtonText(final int text) {
        if (completeText != null) {
            completeText.setText(getLocalizedString(text).toUpperCase());
        }
    }

    /**
     * Does nothing when the row or the action view is missing.
     */
    public void updateEditorActionEnabled(int action, boolean enabled) {
        if (editorActions == null) {
            return;
        }
        View view = editorActions.findViewById(action);
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
    }

	/**
	 * Each flag is applied on its own, skipping actions that are not in the row.
	 */
	public void updateEditorActionsEnabled(boolean filter, boolean text, boolean crop, boolean enhance) {
        if (editorActions == null) {
            return;
        }
        View filter_action = editorActions.findViewById(ActionId.FILTER);
        if (filter_action != null) {
            filter_action.setEnabled(filter);
        }
        View text_action = editorActions.findViewById(ActionId.TEXT);
        if (text_action != null) {
            text_action.setEnabled(text);
        }
        View crop_action = editorActions.findViewById(ActionId.CROP);
        if (crop_action != null) {
            crop_action.setEnabled(crop);
        }
        View enhance_action = editorActions.findViewById(ActionId.ENHANCE);
        if (enhance_action != null) {
            enhance_action.setEnabled(enhance);
        }
    }

    /**
     * Requires a callback to be set, since onFiltersPressed is called without a null check.
     */
    public void updateFilterActionButton() {
        boolean show = callback.onFiltersPressed();
        if (filterActionBottom != null) {
            filterActionBottom.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Retry mode enables complete and shows label key 4 with a single refresh icon. Turning retry
     * off disables complete whatever is selected, and restores the default label and the ok icons.
     */
    public void updateIsRetryShowing(boolean showRetry) {
        mIsRetryShowing = showRetry;
        updateCompleteButtonEnabled(showRetry);
        updateCompleteButtonText(showRetry ? 4 : getCompleteButtonString());
        updateCompleteButtonIcon(showRetry ? new int[]{R.drawable.pe_refresh} : new int[]{R.drawable.pe_ok_disabled, R.drawable.pe_ok});
    }

    /**
     * Reapplies bottom-gravity FrameLayout params of height dp(SIZE) on the first call and
     * whenever the orientation changes.
     */
    public void updateSizeByOrientation(int orientation) {
        if (mOrientation == -1 || orientation != mOrientation) {
            mOrientation = orientation;
            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(SIZE), Gravity.BOTTOM));
        }
    }

    private static final class ButtonType {
        public static final int CANCEL = 0;
        public static final int COMPLETE = 1;
    }

    /**
     * These values are also the view ids of the editor wraps, kept apart from ids 288 to 306 used
     * elsewhere in this view.
     */
    private static final class ActionId {
        public static final int FILTER = 320;
        public static final int CROP = 321;
        public static final int TEXT = 322;
        public static final int ENHANCE = 323;
    }

    public interface Callback {

        /**
         * Gates every editor action click.
         */
        public boolean getEditorActionsAvailable();

        /**
         * The return value shows or hides the filter strip.
         */
        public boolean onFiltersPressed();

        public void onBigCompletePressed();

        public void onBigCancelPressed();

        public void onCompletePressed();

        public void onCancelPressed();

        public void onRetryPressed();

        /**
         * Receives the enhance wrap's enabled state after the toggle.
         */
        public void onEnhancePressed(boolean enable);

        public void onTextPressed();

        public void onCropPressed();

    }

    /**
     * Base for cropper mode. apply and cancel call the abstract hooks only when the shared tap
     * limit accepts the tap, so a tap within TAP_LIMIT of any other accepted tap is dropped.
     */
    public static abstract class CropperCallback {

        public abstract void onCropApply();

        public abstract void onCropReset();

        public void apply() {
            if (checkTapLimit()) {
                onCropApply();
            }
        }

        public void cancel() {
            if (checkTapLimit()) {
                onCropReset();
            }
        }

    }
}
