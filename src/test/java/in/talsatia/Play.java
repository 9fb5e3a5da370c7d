/*
 * Runs the app as a script under JUnit, for a person to follow in the console. It launches the
 * manifest's launcher activity, follows the intent it starts into a Talsatia controller, and runs
 * the ';'-separated commands in the system property play. Each command prints the screen state
 * that follows it. The commands are tap x y, wait ms, back, home and shot file. NATIVE graphics
 * mode gives real pixels to the PNG shots. The run stops early when a command kills the process or
 * closes the activity, and the finally block always tears the game down if it is still alive.
 */
package in.talsatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;

import java.io.FileOutputStream;

/**
 * The start: does the device's part. It launches the launcher activity of the manifest, follows
 * the activity that it starts, and passes the commands of -Dplay (see README) to the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowDisplaySurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	/**
	 * Built only from the intent the launcher activity started, so it carries that intent's
	 * extras.
	 */
	private ActivityController<Talsatia> game;

	@Test
	public void play() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> first = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Intent next = shadowOf(first.get()).getNextStartedActivity();
		if (next == null) {
			System.out.println("launch: " + launch.getComponent().getClassName() + " started nothing");
			return;
		}
		// The launcher activity is destroyed only when it finished itself; otherwise it is left as
		// the system would leave it.
		if (first.get().isFinishing()) first.pause().stop().destroy();
		game = Robolectric.buildActivity(Talsatia.class, next).setup();
		System.out.println("launch: " + state());
		String play = System.getProperty("play", "");
		try {
			// Spaces around ';' are trimmed, and empty commands (for example after a trailing ';')
			// split to [""] and are skipped.
			for (String command : play.split(";")) {
				String[] a = command.trim().split("\\s+");
				if (a[0].isEmpty()) continue;
				// false means the app is gone; the loop stops and no state is printed for that
				// command.
				if (!run(a)) return;
				System.out.println(command.trim() + ": " + state());
			}
		} finally {
			if (!game.get().isDestroyed()) game.pause().stop().destroy();
		}
	}

	/** Runs one command; false when the app is gone. */
	private boolean run(String[] a) throws Exception {
		Talsatia t = game.get();
		View decor = t.getWindow().getDecorView();
		switch (a[0]) {
		case "tap":
			JobsTest.tap(t, Float.parseFloat(a[1]), Float.parseFloat(a[2]));
			break;
		case "wait":
			// Idles the main looper at least every 20 ms so posted main-thread work runs while the
			// game thread runs on real time. Each sleep is at least 1 ms, so the loop never spins.
			long until = System.currentTimeMillis() + Long.parseLong(a[1]);
			while (System.currentTimeMillis() < until) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(Math.max(1, Math.min(20, until - System.currentTimeMillis())));
			}
			break;
		case "back":
			decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Checked after both the down and the up event, since either may close the app.
			if (gone("back")) return false;
			decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			if (gone("back")) return false;
			break;
		case "home":
			game.userLeaving();
			if (gone("home")) return false;
			// The user comes back to the app from the recent apps.
			game.pause().stop().restart().start().resume();
			break;
		case "shot":
			Bitmap screen;
			// During the countdown, the game and the result, the screen is the surface's last
			// posted frame. On the title and ranking screens the decor view is measured, laid out
			// and drawn at the activity's width and height instead.
			if (!t.title_flag && !t.ranking_flag) {
				screen = ((ShadowDisplaySurface) Shadow.extract(t.sv)).lastFrame();
			} else {
				screen = Bitmap.createBitmap(t.width, t.height, Bitmap.Config.ARGB_8888);
				decor.measure(View.MeasureSpec.makeMeasureSpec(t.width, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(t.height, View.MeasureSpec.EXACTLY));
				decor.layout(0, 0, t.width, t.height);
				decor.draw(new Canvas(screen));
			}
			try (FileOutputStream out = new FileOutputStream(a[1])) {
				// PNG is lossless, so the quality value 100 is ignored.
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			break;
		default:
			System.out.println("unknown command: " + String.join(" ", a));
		}
		// Idles after every command so the printed state includes its main-thread effects.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	private boolean gone(String command) {
		// Idles first so that a finish or kill posted by the key has taken effect before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
			System.out.println(command + ": the process was killed");
			return true;
		}
		if (game.get().isFinishing()) {
			System.out.println(command + ": the activity closed");
			return true;
		}
		return false;
	}

	/** What the screen shows now, read from the game's own fields. */
	private String state() {
		Talsatia t = game.get();
		Surface s = t.sv;
		StringBuilder b = new StringBuilder();
		// The order of the checks decides the label. Ranking and title come first, then the
		// result. The countdown is any other screen before game_flag. The game line shows the six
		// queued buttons as L (0) or R, the shown scrollscore with the real score in brackets, and
		// the time left in ms. Its phase label prefers fever, then event 4, then the item step of
		// events 3, 2 and 1.
		if (t.ranking_flag) b.append("ranking");
		else if (t.title_flag) b.append("title");
		else if (t.gameend_flag) b.append("result, score ").append(s.score).append(", max combo ").append(s.maxcombo)
				.append(t.finish_flag ? ", tap to go on" : "");
		else if (!t.game_flag) b.append("countdown, ").append(s.r_time - System.currentTimeMillis()).append(" ms");
		else {
			StringBuilder queue = new StringBuilder();
			for (int i = 1; i <= 6; i++) queue.append(s.item[i] == 0 ? 'L' : 'R');
			b.append("game, score ").append(s.scrollscore).append(" (").append(s.score).append("), combo ").append(s.combo)
					.append(", next ").append(queue).append(", time ").append(s.b_time - System.currentTimeMillis())
					.append(" ms, ").append(t.fever_flag ? "fever" : t.event4_flag ? "event " + s.event
							: t.event3_flag ? "item4" : t.event2_flag ? "item3" : t.event1_flag ? "item2" : "item1");
		}
		// getNextStartedActivity removes the intent from Robolectric's queue, so each started
		// activity is reported only once.
		Intent started = shadowOf(t).getNextStartedActivity();
		if (started != null) b.append("; started ").append(started.getAction()).append(' ').append(started.getData());
		return b.toString();
	}
}
