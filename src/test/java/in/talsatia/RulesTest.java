/*
 * Checks the scoring, timing, image and saving rules by setting Surface or Talsatia fields on a
 * freshly set-up activity, calling one method, and reading the result. Nothing is tapped and the
 * game is never started, so values do not change under the test. JobsTest relies on these rules
 * when it plays through the same code.
 */
package in.talsatia;

import static in.talsatia.JobsTest.res;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.galnerel.talsatia.zhtw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the jobs rest on, through Surface's and Talsatia's methods, with no game thread. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowDisplaySurface.class)
public class RulesTest {
	private Talsatia t;
	private Surface sv;

	@Before
	public void open() {
		t = Robolectric.buildActivity(Talsatia.class).setup().get();
		sv = t.sv;
	}

	@Test
	public void scoreRisesWithTheComboTierAndIsCapped() {
		// Combo and points for one hit, taken from score 0 at each tier edge: 9 still earns 109
		// and 10 jumps to 220. The test pins only these pairs, not a formula.
		int[][] comboAndPoints = { { 9, 109 }, { 10, 220 }, { 30, 390 }, { 60, 640 }, { 100, 1000 }, { 150, 1500 },
				{ 200, 2177 } };
		for (int[] c : comboAndPoints) {
			sv.score = 0;
			sv.combo = c[0];
			sv.score();
			assertEquals("combo " + c[0], c[1], sv.score);
		}
		// A hit from 9999000 would go past 9999999, so the score is clamped there.
		sv.score = 9999000;
		sv.score();
		assertEquals(9999999, sv.score);
	}

	@Test
	public void hitCapsTheComboAndTheTimeAhead() {
		sv.combo = 999;
		sv.maxcombo = 999;
		sv.s_time = 5000;
		sv.b_time = 14800;
		// Tapping item[1] is always a correct hit. Combo stays at 999. A hit's 400 ms would put
		// b_time at 15200, but it is held at 15000.
		t.gamebutton(sv.item[1]);
		assertEquals(999, sv.combo);
		assertEquals(15000, sv.b_time);
	}

	@Test
	public void princessWrapsAround() {
		// Indices outside 0..2 wrap: -1 becomes 2 and shows princess3, and 3 becomes 0 and shows
		// princess1.
		t.princess_flag = -1;
		sv.princesschange();
		assertEquals(2, t.princess_flag);
		assertSame(sv.princess3, sv.IMG[sv.PRINCESS].bitmap);
		t.princess_flag = 3;
		sv.princesschange();
		assertEquals(0, t.princess_flag);
		assertSame(sv.princess1, sv.IMG[sv.PRINCESS].bitmap);
	}

	@Test
	public void eventsComeFasterAsTheScoreGrows() {
		// Each score just past a boundary shortens the event gap by 500 ms, from 6000 under 10000
		// down to 1500 above 500000.
		int[][] scoreAndTime = { { 9999, 6000 }, { 10001, 5500 }, { 30001, 5000 }, { 50001, 4500 }, { 70001, 4000 },
				{ 90001, 3500 }, { 150000, 3000 }, { 200001, 2500 }, { 300001, 2000 }, { 500001, 1500 } };
		for (int[] s : scoreAndTime) {
			sv.score = s[0];
			sv.eventtimeset();
			assertEquals("score " + s[0], s[1], sv.eventtime);
		}
	}

	@Test
	public void digitsAreTakenRightToLeftAndStaleComboDigitsBlanked() {
		// 1203 is split from the ones digit up: PANEL1 3, PANEL2 0, PANEL3 2, PANEL4 1.
		sv.scrollscore = 1203;
		sv.scoreimage();
		assertSame(sv.score3, sv.IMG[sv.PANEL1].bitmap);
		assertSame(sv.score0, sv.IMG[sv.PANEL2].bitmap);
		assertSame(sv.score2, sv.IMG[sv.PANEL3].bitmap);
		assertSame(sv.score1, sv.IMG[sv.PANEL4].bitmap);

		sv.combo = 123;
		sv.comboimage();
		assertSame(sv.score3, sv.IMG[sv.COMBO1].bitmap);
		assertSame(sv.score2, sv.IMG[sv.COMBO2].bitmap);
		assertSame(sv.score1, sv.IMG[sv.COMBO3].bitmap);
		// When the combo drops from 123 to 5, the higher combo panels show the 0 image rather than
		// the stale 2 and 1.
		sv.combo = 5;
		sv.comboimage();
		assertSame(sv.score5, sv.IMG[sv.COMBO1].bitmap);
		assertSame(sv.score0, sv.IMG[sv.COMBO2].bitmap);
		assertSame(sv.score0, sv.IMG[sv.COMBO3].bitmap);

		// On the result screen: the final score and the max combo.
		t.gameend_flag = true;
		sv.score = 45;
		sv.maxcombo = 67;
		sv.scoreimage();
		sv.comboimage();
		assertSame(sv.score5, sv.IMG[sv.PANEL1].bitmap);
		assertSame(sv.score4, sv.IMG[sv.PANEL2].bitmap);
		assertSame(sv.score7, sv.IMG[sv.COMBO1].bitmap);
		assertSame(sv.score6, sv.IMG[sv.COMBO2].bitmap);
	}

	@Test
	public void endingThresholdAndOnlyBetterRecordsSaved() {
		// 150000 gives the bad ending; JobsTest shows that 150001 gives end_good2.
		sv.score = 150000;
		sv.endset();
		assertEquals(R.drawable.end_bad2, res(sv.IMG[sv.END].bitmap));

		SharedPreferences pref = t.pref;
		// Each record is compared on its own. The score 400 does not beat 500, so it is not saved,
		// while the combo 9 beats 5 and is saved.
		pref.edit().putInt("score", 500).putInt("combo", 5).commit();
		sv.score = 400;
		sv.maxcombo = 9;
		sv.save();
		assertEquals(500, pref.getInt("score", 0));
		assertEquals(9, pref.getInt("combo", 0));
	}
}
