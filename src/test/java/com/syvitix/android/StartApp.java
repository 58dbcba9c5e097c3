/*
 * Starts an ApiStub over stubs/data, writes its base URL into the default shared preferences as
 * both api_url and oauth_url, and only then builds MainActivity under Robolectric. If MainActivity
 * has started LoginActivity for a result, the test rebuilds that screen from the captured intent.
 * It then fills in the system-property credentials, clicks the button and polls the looper. When
 * login finishes, its result is handed back to MainActivity, and whatever activity that starts
 * next becomes the shown screen. Texts, the top alert and screenshots are taken from whichever
 * screen ended up shown, and the stub is stopped in finally even when a step throws.
 */
package com.syvitix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvitix.android.ui.MenuOverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stub.ApiStub;

/**
 * The start: runs the launcher MainActivity against the API stand-in on stubs/data. With
 * -Dlogin and -Dpassword it types them into the login screen and taps the button, as a user
 * would, and follows the app to the home screen. It prints the texts on screen and writes
 * target/screens/start.png (and, at home, start-menu.png with the side menu open).
 *   mvn -B -q test -Dtest=StartApp -Dlogin=user@example.com -Dpassword=secret1
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w360dp-h640dp-xhdpi")
public class StartApp{
	@Test
	public void start() throws Exception{
		// The stub is started outside the try, so the finally block only runs stop on a stub that
		// did start.
		ApiStub stub=new ApiStub(new File("stubs/data")).start();
		try{
			// commit writes synchronously, so both URLs are stored before MainActivity is created
			// below.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("api_url", stub.getBaseUrl()).putString("oauth_url", stub.getBaseUrl()).commit();
			// setup drives the activity through create, start and resume; the idle then lets work
			// posted by background threads run on the main looper.
			Activity shown=Robolectric.buildActivity(MainActivity.class).setup().get();
			idle(500);
			// This is null when nothing was started for a result; the launcher itself is then what
			// gets printed and captured.
			ShadowActivity.IntentForResult login=shadowOf(shown).getNextStartedActivityForResult();
			if(login!=null && login.intent.getComponent().getClassName().equals(LoginActivity.class.getName())){
				Activity main=shown;
				// Taking the plain started-activity entry here leaves the later
				// getNextStartedActivity call to return the activity MainActivity starts after it
				// receives the login result.
				shadowOf(main).getNextStartedActivity();
				shown=Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
				// Both properties must be given; with either one missing, the login screen is
				// printed untouched.
				String user=System.getProperty("login"), pass=System.getProperty("password");
				if(user!=null && pass!=null){
					((EditText)shown.findViewById(R.id.auth_login)).setText(user);
					((EditText)shown.findViewById(R.id.auth_pass)).setText(pass);
					shown.findViewById(R.id.auth_btn).performClick();
					// Polls at most 600 rounds of about 25 ms, roughly 15 s plus looper work, and
					// stops early once login finishes or a non-progress alert shows.
					for(int i=0;i<600 && !shown.isFinishing() && alert()==null;i++)
						idle(25);
					// If an alert ended the wait or time ran out, the login screen stays the shown
					// one.
					if(shown.isFinishing()){
						// Robolectric matches this result to the original request by its intent
						// and delivers it to MainActivity as the system would.
						shadowOf(main).receiveResult(login.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
						Intent home=shadowOf(main).getNextStartedActivity();
						shown=Robolectric.buildActivity(MainActivity.class, home).setup().get();
						// A longer idle gives the home screen time to load its data from the stub.
						idle(3000);
					}
				}
			}
			System.out.println("== "+shown.getClass().getSimpleName());
			printTexts(shown.getWindow().getDecorView());
			// The dialog is looked up once and reused for the screenshot, so the printed text and
			// the picture show the same dialog.
			AlertDialog dlg=alert();
			if(dlg!=null){
				System.out.println("== alert");
				printTexts(dlg.getWindow().getDecorView());
			}
			screenshot(shown, dlg, new File("target/screens/start.png"));
			// Only runs when the decor view's first child is a MenuOverlayView; otherwise no menu
			// screenshot is written.
			if(shown instanceof MainActivity && ((ViewGroup)shown.getWindow().getDecorView()).getChildAt(0) instanceof MenuOverlayView){
				// the side menu, opened as a drag from the left edge would
				((MenuOverlayView)((ViewGroup)shown.getWindow().getDecorView()).getChildAt(0)).openMenu();
				// Advances the main looper clock 500 ms so the opening settles before the list is
				// read.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				System.out.println("== side menu");
				printTexts(((MenuOverlayView)((ViewGroup)shown.getWindow().getDecorView()).getChildAt(0)).getListView());
				// No dialog is passed, so the menu picture is not dimmed.
				screenshot(shown, null, new File("target/screens/start-menu.png"));
			}
		}finally{
			stub.stop();
		}
	}

	/**
	 * Progress dialogs are excluded so a spinner shown during login does not end the wait loop; a
	 * dismissed dialog also counts as none.
	 */
	private static AlertDialog alert(){
		AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
		return d!=null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	/** Runs the main looper for about ms milliseconds, so work that other threads post back runs. */
	private static void idle(int ms) throws InterruptedException{
		// For ms=500 this runs 20 rounds of idle plus a 25 ms real sleep, then one final idle; the
		// real sleep lets other threads finish and post back.
		for(int t=0;t<ms;t+=25){
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A view that is INVISIBLE or GONE hides its whole subtree; empty text falls back to the hint
	 * in brackets, and nothing is printed when both are empty.
	 */
	private static void printTexts(View v){
		if(v.getVisibility()!=View.VISIBLE)
			return;
		if(v instanceof TextView){
			TextView tv=(TextView)v;
			String s=tv.getText().length()>0 ? tv.getText().toString() : (tv.getHint()!=null ? "["+tv.getHint()+"]" : "");
			if(s.length()>0)
				System.out.println(s);
		}
		if(v instanceof ViewGroup){
			ViewGroup g=(ViewGroup)v;
			for(int i=0;i<g.getChildCount();i++)
				printTexts(g.getChildAt(i));
		}
	}

	/**
	 * Always renders at 720x1280 pixels, over a white fill so transparent areas come out white.
	 */
	private static void screenshot(Activity act, AlertDialog dlg, File out) throws Exception{
		View root=act.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap b=Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(b);
		c.drawColor(0xFFFFFFFF);
		root.draw(c);
		if(dlg!=null){
			View d=dlg.getWindow().getDecorView();
			// The dialog is laid out 640 wide and at most 1280 tall.
			d.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
			d.layout(0, 0, 640, d.getMeasuredHeight());
			// Half-transparent black over the activity dims it behind the dialog.
			c.drawColor(0x80000000);
			// Centres the dialog: x=(720-640)/2=40, and a 400-pixel-tall dialog gets
			// y=(1280-400)/2=440.
			c.translate(40, (1280-d.getMeasuredHeight())/2);
			d.draw(c);
		}
		// Creates target/screens when it does not exist yet.
		out.getParentFile().mkdirs();
		FileOutputStream fos=new FileOutputStream(out);
		b.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("screenshot: "+out);
	}
}
