/*
 * Shows a two-tab feedback screen, with notifications on the first page and comments on the
 * second, in a ViewPager under a tab strip. Everything is built in onAttach and returned by
 * onCreateView. Notifications are shown on attach, while comments load only the first time their
 * page is selected. A filter menu item, visible only on the notifications page, opens a
 * multi-choice dialog. The dialog stores the chosen categories as a comma-joined preference and
 * refreshes the notifications view. Pause and resume are forwarded to both page views.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;
import com.syvitix.android.Global;
import com.syvitix.android.LongPollService;
import com.syvitix.android.NewsView;
import com.syvitix.android.NotificationsView;
import com.syvitix.android.R;

import java.util.ArrayList;

public class FeedbackFragment extends SherlockFragment {
    private LinearLayout contentView;
    private NewsView commentsView;
    private NotificationsView notifyView;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    /**
     * commentsLoaded makes the comments load happen at most once per fragment instance.
     */
    private boolean commentsLoaded;
    /**
     * Drives the filter item's visibility in onPrepareOptionsMenu. It starts true because page 0
     * is shown first.
     */
    private boolean showFilter;

    public FeedbackFragment() {
        this.commentsLoaded = false;
        this.showFilter = true;
    }

    /**
     * Reads the stored filter, splits it on commas into devalues, and checks each dialog row whose
     * value appears there. For example, a stored "wall,likes" checks rows 0 and 3. Both listeners
     * capture the checked array, so toggles update it in place and OK writes only the values still
     * checked, in dialog order. Cancel discards the toggles without touching the preference.
     */
    private void showFilter() {
        String[] items;
        String[] values;
        ArrayList<String> devalues;
        items = new String[]{this.getString(R.string.wall), this.getString(R.string.mentions), this.getString(R.string.comments), this.getString(R.string.likes), this.getString(R.string.reposts), this.getString(R.string.followers)};
        devalues = new ArrayList<String>();
        // With nothing stored, the default string selects all six categories. "followers|friends"
        // stays one token, since only commas split the string.
        String[] sp = this.getActivity().getSharedPreferences((String) null, 0).getString("notifications_filter", "wall,mentions,comments,likes,reposts,followers|friends").split(",");
        int i = 0;
        // The do-while copies each token into devalues. Once the index passes the last token, the
        // dialog is built and break leaves the loop.
        do {
            if (i >= sp.length) {
                values = new String[]{"wall", "mentions", "comments", "likes", "reposts", "followers|friends"};
                final boolean[] checked = new boolean[values.length];
                for (int k = 0; k < checked.length; ++k) {
                    checked[k] = devalues.contains(values[k]);
                }
                final String[] valuesOld = values;
                new AlertDialog.Builder(this.getActivity()).setTitle(R.string.filter).setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean val) {
                        checked[which] = val;
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList filter = new ArrayList<String>();
                        int i = 0;
                        while (true) {
                            if (i >= checked.length) {
                                // The preference is committed before notifyView.refresh() is
                                // called. Unchecking every row stores an empty string, since
                                // joining an empty list gives one.
                                FeedbackFragment.this.getActivity().getSharedPreferences((String) null, 0).edit().putString("notifications_filter", TextUtils.join(",", filter)).commit();
                                FeedbackFragment.this.notifyView.refresh();
                                return;
                            }
                            if (checked[i]) {
                                filter.add(valuesOld[i]);
                            }
                            ++i;
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
                break;
            }
            devalues.add(sp[i]);
            ++i;
        }
        while (true);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.getSherlockActivity().getSupportActionBar().setNavigationMode(0);
        this.getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        activity.setTitle(R.string.feedback);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(502);
        this.contentView = new LinearLayout(activity);
        this.commentsView = new NewsView(activity);
        this.commentsView.setCommentsMode(true);
        this.notifyView = new NotificationsView(activity);
        boolean load = true;
        // Loading is skipped when the static NotificationsView.notifications list already holds
        // entries, while a null or empty list leaves load true. Because || short-circuits,
        // loadData(false) is only called when there is no cached list.
        if (NotificationsView.notifications != null && NotificationsView.notifications.size() != 0) {
            load = false;
        }
        // With cached notifications just refresh; otherwise refresh only if loading succeeds
        if (!load || this.notifyView.loadData(false)) {
            this.notifyView.refresh();
        }
        int numNotifications = LongPollService.numNotifications;
        this.pager = new ViewPager(activity);
        this.pager.setAdapter(new FeedbackFragment.FeedbackPagerAdapter());
        this.tabs = new PagerSlidingTabStrip(activity);
        this.tabs.setViewPager(this.pager);
        this.tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int pos) {
                // The first selection of page 1 calls loadData(true), and the flag then blocks any
                // later call.
                if (pos == 1 && !FeedbackFragment.this.commentsLoaded) {
                    FeedbackFragment.this.commentsView.loadData(true);
                    FeedbackFragment.this.commentsLoaded = true;
                }

                // showFilter is updated before invalidateOptionsMenu, which leads to
                // onPrepareOptionsMenu hiding the filter item on the comments page and showing it
                // again on page 0.
                FeedbackFragment.this.showFilter = (pos == 0);
                FeedbackFragment.this.getSherlockActivity().invalidateOptionsMenu();
            }
        });
        this.tabs.setBackgroundResource(R.color.tab_bg);
        this.tabs.setIndicatorColorResource(R.color.tab_indicator);
        this.contentView.setOrientation(LinearLayout.VERTICAL);
        this.contentView.addView(this.tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Global.scale(48.0f)));
        this.contentView.addView(this.pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Without this call, the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected are not called.
        this.setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.replies, menu);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.contentView;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean v;
        // Only the filter item is handled here. Returning false for any other item leaves it to
        // other handlers.
        if (item.getItemId() == R.id.filter) {
            this.showFilter();
            v = true;
        } else {
            v = false;
        }
        return v;
    }

    public void onPause() {
        super.onPause();
        this.notifyView.onPause();
        this.commentsView.onPause();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // Relies on the replies menu inflated in onCreateOptionsMenu containing R.id.filter.
        menu.findItem(R.id.filter).setVisible(this.showFilter);
    }

    public void onResume() {
        super.onResume();
        this.notifyView.onResume();
        this.commentsView.onResume();
    }

    private class FeedbackPagerAdapter extends PagerAdapter {
        private FeedbackPagerAdapter() {
            super();
        }

        /**
         * Detaches the shared view for position 0 or 1. The views stay in fields and
         * instantiateItem reuses them.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            FrameLayout view = null;
            switch (position) {
                case 0:
                    view = FeedbackFragment.this.notifyView;
                    break;
                case 1:
                    view = FeedbackFragment.this.commentsView;
                default:

            }

            container.removeView(view);
        }

        public int getCount() {
            // With only two pages, getPageTitle and instantiateItem need to handle positions 0 and
            // 1 only. getPageTitle returns null for any other position.
            return 2;
        }

        public CharSequence getPageTitle(int position) {
            String s = null;
            switch (position) {
                case 0:
                    s = FeedbackFragment.this.getString(R.string.replies);
                    break;
                case 1:
                    s = FeedbackFragment.this.getString(R.string.comments);
            }

            return s;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout view = null;
            switch (position) {
                case 0:
                    view = FeedbackFragment.this.notifyView;
                    break;
                case 1:
                    view = FeedbackFragment.this.commentsView;
            }

            container.addView(view);
            return view;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
