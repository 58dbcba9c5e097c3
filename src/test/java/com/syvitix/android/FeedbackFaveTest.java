/*
 * Opens the favourites screen through FeedbackTestSupport against an ApiStub server whose answers
 * for all five favourites requests are registered up front. It checks that only the first tab's
 * request goes out at start and that each other request is made when its ViewPager page is
 * selected. showTab switches the page and polls, laying the window out each round, until an
 * expected text appears anywhere in the window. The links tab is also checked to open a tapped
 * link through LinkRedirActivity.
 */
package com.syvitix.android;

import static com.syvitix.android.FeedbackTestSupport.find;
import static com.syvitix.android.FeedbackTestSupport.findText;
import static com.syvitix.android.FeedbackTestSupport.layout;
import static com.syvitix.android.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** Favourites (side menu item 9): five tabs, each loading when first shown; a link opens LinkRedirActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackFaveTest{
	private static ApiStub stub;

	@BeforeClass
	public static void startStub(){
		stub=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub(){
		stub.stop();
	}

	/**
	 * Laying out each round is what creates the newly selected page's rows for findText to see.
	 */
	private static void showTab(final Activity a, int page, final String text) throws Exception{
		find(a.getWindow().getDecorView(), ViewPager.class).setCurrentItem(page);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(a);
				return findText(a.getWindow().getDecorView(), text)!=null;
			}
		});
	}

	@Test
	public void tabsLoadWhenShown() throws Exception{
		// Answers for the later tabs are registered now but appear in lastRequest only once their
		// tabs ask for them.
		stub.answer("fave.getUsers", "{\"response\":{\"count\":1,\"items\":[{\"id\":1001,\"first_name\":\"Anna\",\"last_name\":\"Lee\",\"photo_rec\":\"{base}/files/photo1.png\",\"online\":1}]}}");
		stub.answer("fave.getPosts", "{\"response\":{\"count\":1,\"items\":[{\"type\":\"post\",\"owner_id\":1002,\"id\":4,\"from_id\":1002,\"date\":1700000000,\"text\":\"A saved post\"}],"
				+"\"profiles\":[{\"id\":1002,\"first_name\":\"Boris\",\"last_name\":\"Ivanov\"}]}}");
		stub.answer("fave.getLinks", "{\"response\":{\"count\":1,\"items\":[{\"title\":\"Cat lovers\",\"description\":\"All about cats\",\"url\":\"http://vk.com/club5\"}]}}");
		stub.answer("fave.getPhotos", "{\"response\":{\"count\":1,\"items\":[{\"id\":8,\"owner_id\":1001,\"sizes\":[{\"type\":\"m\",\"url\":\"{base}/files/photo1.png\",\"width\":130,\"height\":130}]}]}}");
		// Videos come from one execute call that returns the videos under v and their owners under
		// u.
		stub.answer("execute.fave.getVideos", "{\"response\":{\"v\":{\"count\":1,\"items\":[{\"id\":3,\"owner_id\":1001,\"title\":\"Sea waves\",\"duration\":65,\"date\":1700000000}]},"
				+"\"u\":[{\"id\":1001,\"first_name\":\"Anna\",\"last_name\":\"Lee\",\"photo_rec\":\"\"}]}}");
		final Activity a=FeedbackTestSupport.openFromMenu(stub, "FaveFragment", new Bundle());
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(a);
				return findText(a.getWindow().getDecorView(), "Anna Lee")!=null;
			}
		});
		CoreTestSupport.screenshot(a, "fave_people");
		// nothing else is asked for until its tab is shown
		assertNull(stub.lastRequest("fave.getPosts"));
		assertNull(stub.lastRequest("fave.getLinks"));
		assertNull(stub.lastRequest("execute.fave.getVideos"));
		// Pages 1 and 2 hold posts and links; each wait also proves that the tab's request went
		// out.
		showTab(a, 1, "A saved post");
		showTab(a, 2, "Cat lovers");
		CoreTestSupport.screenshot(a, "fave_links");
		// a link opens through LinkRedirActivity
		android.view.ViewParent p=findText(a.getWindow().getDecorView(), "Cat lovers").getParent();
		// Climbs from the title's view to the enclosing ListView, because the row is a nested
		// layout.
		while(!(p instanceof ListView))
			p=p.getParent();
		ListView links=(ListView)p;
		// The first data row comes after any header rows, so its position equals the header count;
		// the same number is passed as the id.
		int pos=links.getHeaderViewsCount();
		links.performItemClick(links.getChildAt(pos), pos, pos);
		Intent it=shadowOf(a).getNextStartedActivity();
		assertEquals(LinkRedirActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("http://vk.com/club5", it.getDataString());
		// The photos tab is awaited by its request alone, since it shows no text to find.
		find(a.getWindow().getDecorView(), ViewPager.class).setCurrentItem(3);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return stub.lastRequest("fave.getPhotos")!=null;
			}
		});
		showTab(a, 4, "Sea waves");
		// The videos request, absent at start, is now recorded.
		assertNotNull(stub.lastRequest("execute.fave.getVideos"));
	}
}
