/*
 * Drives the Talsatia activity under Robolectric the way a user would, and checks the activity's
 * public flags, its Surface fields, stored preferences, started intents and played sounds. Touches
 * and back keys go in through the window's decor view. The game thread runs for real, so tests
 * move its clock fields (r_time, b_time, e_time) to zero or far ahead, then poll with await until
 * the thread sets the expected flag. open() stores the controller so close() can tear the activity
 * down after each test. tap, res and await are static so Play and RulesTest reuse them.
 */
package in.talsatia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.business_model.AdmobModel;
import com.android.business_model.FirstActivity;
import com.galnerel.talsatia.zhtw.R;
import com.google.android.gms.ads.AdView;
import com.intowow.sdk.I2WAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** One test a job of ../shared/JOBS.md, through the activities as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowDisplaySurface.class)
public class JobsTest {
	/**
	 * Null when a test never calls open(), or when a test has already destroyed the activity
	 * itself.
	 */
	private ActivityController<Talsatia> controller;

	/**
	 * setup() runs create, start, resume and the first layout, so the views are attached and the
	 * surface callbacks have fired before the test taps.
	 */
	private Talsatia open() {
		controller = Robolectric.buildActivity(Talsatia.class).setup();
		return controller.get();
	}

	@After
	public void close() {
		// The null check covers the launch and banner tests, which build other activities, and
		// leavingMidFrameEndsTheGameLoop, which destroys its activity and clears the field.
		if (controller != null) controller.pause().stop().destroy();
	}

	/** A touch down and up at x, y, through the activity's window as the device sends it. */
	static void tap(Activity a, float x, float y) {
		// Both events share the same down time; the up event's time is 50 ms later, so the pair
		// reads as one short press at the same point.
		long now = SystemClock.uptimeMillis();
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Gives the drawable id that Robolectric recorded when the bitmap was decoded, so tests
	 * compare images by resource rather than by instance.
	 */
	static int res(Bitmap b) {
		return shadowOf(b).getCreatedFromResId();
	}

	/** Polls for what the game thread does, for 20 s at most. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// The deadline is wall-clock time, because the game thread runs on real time rather than
		// on Robolectric's paused looper; the 5 ms sleep between polls leaves that thread time to
		// run.
		long until = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			Thread.sleep(5);
		}
	}

	private ViewGroup content(Activity a) {
		// Child 0 is the screen's main view and child 1 the banner, as the title tests assert.
		return a.findViewById(android.R.id.content);
	}

	/** START, then the countdown's time is made to pass. */
	private Talsatia startGame() throws InterruptedException {
		Talsatia t = open();
		// In the 480x800 mdpi layout this point is START; the countdown test below asserts that
		// the tap swaps in sv.
		tap(t, 240, 690);
		// r_time is the countdown's end in epoch ms (left = r_time - now, at most 3000), so 0
		// makes the countdown already over.
		t.sv.r_time = 0;
		await(() -> t.game_flag);
		return t;
	}

	@Test
	public void launchOpensTheGameAndFinishes() {
		Context app = RuntimeEnvironment.getApplication();
		// Resolves the manifest's launcher entry, as a home screen would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(FirstActivity.class.getName(), launch.getComponent().getClassName());
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
		// FirstActivity must start Talsatia and then finish, so back never returns to it.
		assertEquals(Talsatia.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());
	}

	/** The start-up ad SDK failing in init. */
	@Implements(I2WAPI.class)
	public static class ShadowFailingI2WAPI {
		@Implementation
		protected void init(Context context) {
			// Throwing here shows that FirstActivity still reaches the game when the ad SDK's init
			// fails.
			throw new IllegalStateException("init failed");
		}
	}

	/**
	 * instrumentedPackages lets Robolectric apply ShadowFailingI2WAPI to com.intowow.sdk, which is
	 * not an Android framework package.
	 */
	@Test
	@Config(instrumentedPackages = "com.intowow.sdk", shadows = { ShadowDisplaySurface.class, ShadowFailingI2WAPI.class })
	public void launchOpensTheGameWhenTheAdSdkFails() {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		assertEquals(Talsatia.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());
	}

	@Test
	public void titleShowsWithBannerAndClearsRankFlag() {
		// "DATA" is the preference file the app reads, as these tests use it.
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE);
		pref.edit().putBoolean("rank_flag", true).commit();
		Talsatia t = open();
		assertFalse(pref.getBoolean("rank_flag", true));
		// When rank_flag was stored as true, opening resets it to false and asks for this process
		// to be killed; ShadowProcess only records the request.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertSame(t.dv, content(t).getChildAt(0));
		assertTrue(content(t).getChildAt(1) instanceof AdView);
		// dv picks its image while drawing, so the test draws once into a screen-sized bitmap
		// before reading dv.img.
		t.dv.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertEquals(R.drawable.title, res(t.dv.img));
	}

	@Test
	public void startShowsTheCountdownThenTheGame() throws InterruptedException {
		Talsatia t = open();
		tap(t, 240, 690);
		assertSame(t.sv, content(t).getChildAt(0));
		assertFalse(t.title_flag);
		assertFalse(t.game_flag);
		// The countdown lasts at most 3000 ms from the tap.
		long left = t.sv.r_time - System.currentTimeMillis();
		assertTrue(left > 0 && left <= 3000);
		t.sv.r_time = 0;
		await(() -> t.game_flag);
		// b_time is the play deadline; more than 5 s remain when the game begins.
		assertTrue(t.sv.b_time - System.currentTimeMillis() > 5000);
	}

	@Test
	public void buttonsScoreOrPunish() throws InterruptedException {
		Talsatia t = startGame();
		Surface sv = t.sv;
		// e_time at Long.MAX_VALUE keeps events from firing. b_time is reset to 8 s ahead so the
		// +400 and -1500 steps can be checked exactly.
		sv.e_time = Long.MAX_VALUE;
		sv.b_time = System.currentTimeMillis() + 8000;
		long b = sv.b_time;
		int following = sv.item[2];
		// item[1] == 0 is the left button (Play shows 0 as 'L'). The left button is at x 200 and
		// the right at x 400, both at y 670; this taps the correct one.
		tap(t, sv.item[1] == 0 ? 200 : 400, 670);
		// A correct hit at combo 0 scores 100, raises combo and maxcombo to 1, shifts the queue so
		// item[2] moves to item[1], and adds 400 ms.
		assertEquals(100, sv.score);
		assertEquals(1, sv.combo);
		assertEquals(1, sv.maxcombo);
		assertEquals(following, sv.item[1]);
		assertEquals(b + 400, sv.b_time);
		assertSame(sv.princess2, sv.IMG[sv.PRINCESS].bitmap);
		assertSame(sv.devil2, sv.IMG[sv.DEVIL].bitmap);
		assertSame(sv.score1, sv.IMG[sv.COMBO1].bitmap);
		assertTrue(shadowOf(t.soundPool).wasResourcePlayed(R.raw.button));

		// The wrong button leaves the score alone, drops combo to 0, keeps maxcombo, and takes
		// 1500 ms: b + 400 - 1500 = b - 1100.
		tap(t, sv.item[1] == 0 ? 400 : 200, 670);
		assertEquals(100, sv.score);
		assertEquals(0, sv.combo);
		assertEquals(1, sv.maxcombo);
		assertEquals(b + 400 - 1500, sv.b_time);
		assertSame(sv.devil1, sv.IMG[sv.DEVIL].bitmap);
		assertSame(sv.score0, sv.IMG[sv.COMBO1].bitmap);
		assertTrue(shadowOf(t.soundPool).wasResourcePlayed(R.raw.error));
	}

	@Test
	public void eventCycleRunsFeverAndTheBug() throws InterruptedException {
		Talsatia t = startGame();
		Surface sv = t.sv;
		// Ten minutes ahead, so the time cannot run out while the events cycle.
		sv.b_time = System.currentTimeMillis() + 600000;
		// Every draw is fixed: nextInt(100) always gives 97 and any other bound gives 1, so the
		// event order is the same on every run.
		sv.random = new Random() {
			@Override
			public int nextInt(int bound) {
				return bound == 100 ? 97 : 1;
			}
		};
		// Each e_time = 0 makes the thread fire the next event at once; the item image steps
		// through item2, item3 and item4.
		for (Bitmap item : new Bitmap[] { sv.item2, sv.item3, sv.item4 }) {
			sv.e_time = 0;
			await(() -> sv.IMG[sv.ITEM].bitmap == item);
		}
		// The fourth event is fever: event 3, the item08 image and the fever status.
		sv.e_time = 0;
		await(() -> t.fever_flag);
		assertEquals(3, sv.event);
		assertEquals(R.drawable.item08, res(sv.IMG[sv.ITEM].bitmap));
		assertEquals(R.drawable.status_fever, res(sv.IMG[sv.STATUS].bitmap));
		// The all-left queue is dealt last, after the 5 s deadline.
		await(() -> sv.item[1] + sv.item[2] + sv.item[3] + sv.item[4] + sv.item[5] + sv.item[6] == 0);
		// An e_time of now ends fever. After that the item image returns to item1 and the button
		// image returns to its normal one.
		sv.e_time = System.currentTimeMillis();
		await(() -> !t.fever_flag);
		assertSame(sv.item1, sv.IMG[sv.ITEM].bitmap);
		assertEquals(R.drawable.button, res(sv.IMG[sv.BUTTON].bitmap));

		// The millennium bug: a tap while it shows ends the time.
		sv.e_time = Long.MAX_VALUE;
		sv.event = 4;
		t.event4_flag = true;
		tap(t, 200, 670);
		await(() -> t.gameend_flag);
	}

	/** Runs the time out with the given score and max combo. */
	private Talsatia endGame(int score, int maxcombo) throws InterruptedException {
		Talsatia t = startGame();
		t.sv.score = score;
		t.sv.maxcombo = maxcombo;
		t.sv.b_time = 0;
		await(() -> t.finish_flag);
		return t;
	}

	@Test
	public void timeOutShowsTheEndingAndSavesANewBest() throws InterruptedException {
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE);
		// Stored best is score 100 and combo 50. A 150001 score beats it and is saved, and the max
		// combo of 7 is lower, so 50 stays. 150001 also passes the ending threshold, since
		// RulesTest gets end_bad2 at 150000.
		pref.edit().putInt("score", 100).putInt("combo", 50).commit();
		Talsatia t = endGame(150001, 7);
		assertTrue(t.gameend_flag);
		assertEquals(R.drawable.end_good2, res(t.sv.IMG[t.sv.END].bitmap));
		assertEquals(150001, pref.getInt("score", 0));
		assertEquals(50, pref.getInt("combo", 0));
	}

	@Test
	public void tapOnResultGoesBackToTitle() throws InterruptedException {
		Talsatia t = endGame(0, 3);
		// Any point on the result screen goes back; every game flag and counter is reset, and dv
		// and the banner return.
		tap(t, 240, 400);
		assertTrue(t.title_flag);
		assertFalse(t.game_flag || t.gameend_flag || t.finish_flag || t.fever_flag || t.event4_flag);
		assertEquals(0, t.sv.score + t.sv.combo + t.sv.maxcombo + t.sv.scrollscore);
		assertSame(t.sv.item1, t.sv.IMG[t.sv.ITEM].bitmap);
		assertSame(t.sv.score0, t.sv.IMG[t.sv.PANEL1].bitmap);
		assertSame(t.dv, content(t).getChildAt(0));
		assertTrue(content(t).getChildAt(1) instanceof AdView);
	}

	@Test
	public void appsOpensTheStoreOrTheWebPage() {
		Talsatia t = open();
		// (50, 450) is APPS on the title screen; the first try is the store's market URI.
		tap(t, 50, 450);
		Intent store = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=Sample Developer&c=apps", store.getData().toString());

		// No store app: the web page.
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=Sample Developer&hl=zh-TW"));
		// Registers a browser for the web URI only. checkActivities(true) makes startActivity
		// throw ActivityNotFoundException for any intent nothing resolves, so the market intent
		// fails and the app falls back to the web page.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(t.getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(t, 50, 450);
		assertEquals(web.getData(), shadowOf(t).getNextStartedActivity().getData());
	}

	@Test
	public void rankingOpensAndTopGoesBack() {
		Talsatia t = open();
		Canvas c = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// (140, 450) opens ranking; (240, 700) below is its TOP button.
		tap(t, 140, 450);
		assertTrue(t.ranking_flag);
		assertFalse(t.title_flag);
		t.dv.draw(c);
		assertEquals(R.drawable.ranking, res(t.dv.img));
		tap(t, 240, 700);
		assertFalse(t.ranking_flag);
		assertTrue(t.title_flag);
		t.dv.draw(c);
		assertEquals(R.drawable.title, res(t.dv.img));
	}

	private static void back(Activity a) {
		// Only ACTION_DOWN is sent, so these checks rest on the key-down handling alone.
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAndHomeKeys() {
		Talsatia t = open();
		tap(t, 140, 450);
		// Back on ranking does not kill the process. Home (userLeaving) returns ranking to the
		// title without killing. Home on the title does not kill either. Back on the title kills.
		back(t);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		controller.userLeaving();
		assertTrue(t.title_flag);
		assertFalse(t.ranking_flag);
		controller.userLeaving();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		back(t);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ShadowProcess.clearKilledProcesses();
		// Once START is tapped, home kills the process.
		tap(t, 240, 690);
		controller.userLeaving();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** The surface goes while the game thread waits to lock a frame: the loop ends, with no crash. */
	@Test
	public void leavingMidFrameEndsTheGameLoop() throws Exception {
		Talsatia t = startGame();
		// The loop thread is a private field, so it is read by reflection.
		Field field = Surface.class.getDeclaredField("thread");
		field.setAccessible(true);
		Thread loop = (Thread) field.get(t.sv);
		Throwable[] died = new Throwable[1];
		// Records any exception that escapes the loop, so the test can assert that it ended
		// without one.
		loop.setUncaughtExceptionHandler((thread, e) -> died[0] = e);
		while (controller != null) {
			assertTrue(loop.isAlive());
			// Holding the holder's monitor blocks the synchronized lockCanvas. Once the loop is
			// seen blocked inside lockCanvas (a BLOCKED thread's top frame is the method it waits
			// to enter), the activity is destroyed while still holding the lock. Detaching sets
			// released, so the loop's pending lockCanvas returns null once the monitor is let go.
			synchronized (t.sv.getHolder()) {
				Thread.sleep(5);
				if (loop.getState() == Thread.State.BLOCKED && loop.getStackTrace()[0].getMethodName().equals("lockCanvas")) {
					controller.pause().stop().destroy();
					controller = null;
				}
			}
		}
		// Waits up to 20 s for the loop to notice the null canvas and return.
		loop.join(20000);
		assertFalse(loop.isAlive());
		assertNull(died[0]);
	}

	@Test
	public void admobBanners() {
		// A plain Activity hosts the banners, so no game screen is involved.
		Activity a = Robolectric.setupActivity(Activity.class);
		FrameLayout parent = new FrameLayout(a);
		// callAd adds an AdView with the given unit to the parent and starts loading it.
		AdmobModel.callAd(a, "unit", parent);
		AdView banner = (AdView) parent.getChildAt(0);
		assertEquals("unit", banner.getAdUnitId());
		assertTrue(banner.isLoading());

		// callAdImmediately adds the banner to the activity's content with the given gravity.
		AdmobModel.callAdImmediately(a, "unit", Gravity.TOP);
		AdView attached = (AdView) content(a).getChildAt(0);
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) attached.getLayoutParams()).gravity);
		// With the application context instead of an activity, nothing more is added to a's
		// content.
		AdmobModel.callAdImmediately(RuntimeEnvironment.getApplication(), "unit", Gravity.TOP);
		assertEquals(1, content(a).getChildCount());
	}
}
