package com.syvitix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** Helpers of the feedback, favourites, documents and settings tests. */
class FeedbackTestSupport{
	/**
	 * Logs in, starts the launcher and opens a side-menu screen the way its pick does
	 * (FragmentWrapperActivity.openFromMenu: Navigate.to with the class and args); the screen is built as Android would.
	 */
	static Activity openFromMenu(ApiStub stub, String cls, Bundle args){
		CoreTestSupport.pointAt(stub);
		stub.answer("newsfeed.get", "{\"response\":{\"items\":[],\"profiles\":[],\"groups\":[],\"next_from\":\"\"}}");
		Auth.setData("token", "secret", 1, false);
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		Navigate.to(cls, args, main);
		return Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static void waitFor(Callable<Boolean> cond) throws Exception{
		for(int i=0;i<300;i++){
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if(cond.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached");
	}

	static void layout(Activity a){
		View root=a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
	}

	/** The first view of the given type under v (depth first), or null. */
	static <T extends View> T find(View v, Class<T> cls){
		if(cls.isInstance(v))
			return cls.cast(v);
		if(v instanceof ViewGroup){
			for(int i=0;i<((ViewGroup)v).getChildCount();i++){
				T r=find(((ViewGroup)v).getChildAt(i), cls);
				if(r!=null)
					return r;
			}
		}
		return null;
	}

	/** The TextView under v showing exactly text, or null. */
	static TextView findText(View v, String text){
		if(v instanceof TextView && v.getVisibility()==View.VISIBLE && text.equals(((TextView)v).getText().toString()))
			return (TextView)v;
		if(v instanceof ViewGroup){
			for(int i=0;i<((ViewGroup)v).getChildCount();i++){
				TextView r=findText(((ViewGroup)v).getChildAt(i), text);
				if(r!=null)
					return r;
			}
		}
		return null;
	}
}
