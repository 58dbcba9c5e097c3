/*
 * Base class for list-cell holders that build a row's views once and rebind them when the view is
 * reused. getView decides whether to build through initialize or only rebind. It stores the holder
 * as the view's tag so static listeners can find it, and it records the position before every call
 * to update.
 */
package com.syvitix.android.mediapicker.ui.holders;

import android.content.Context;
import android.view.View;

public abstract class Holder<T> {
    protected View viewWrap;

    private int position;
    private boolean isSelected;
    private int type;

    public int getPosition() {
        return position;
    }

    protected boolean isSelected() {
        return isSelected;
    }

    protected int getType() {
        return type;
    }

    protected void setPosition(int pos) {
        position = pos;
    }

    protected void setSelected(boolean sel) {
        isSelected = sel;
    }

    protected void setType(int type) {
        this.type = type;
    }

    /**
     * When no view is supplied, or the view type differs from the stored one, the fields are
     * cleared and a new tree is built. The local flag ends up false only after such a fresh build,
     * and that gates the one-time setup: storing the type, the root view, the getViews lookup and
     * the tag. A passed-in view with a matching type is only rebound.
     */
    public View getView(Context context, View view, int position, T entry) {
        boolean created = true;

        int type = getViewType(entry);
        if (view == null || type != getType()) {
            clear();
            view = initialize(context, type, entry);
            created = false;
        }

        if (!created) {
            setType(type);
            this.viewWrap = view;
            getViews(view, type);
            view.setTag(this);
        }

        // The position is set before update so subclasses can read getPosition() while binding.
        setPosition(position);
        update(context, type, entry);
        return view;
    }

    protected abstract int getViewType(T item);

    protected abstract void getViews(View view, int type);

    protected abstract View initialize(Context context, int type, T item);

    protected abstract void update(Context context, int type, T item);

    protected abstract void clear();
}
