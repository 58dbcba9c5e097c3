package com.syvitix.android.ui;

import android.content.Context;
import android.widget.ListView;

/**
 * A plain ListView that its host shows turned by -90 degrees, so the list runs from left to right
 * (rows rotate their content back).
 */
public class HorizontalListView extends ListView {

	public HorizontalListView(Context context) {
		super(context);
		setRotation(-90);
	}
}
