/*
 * Runs the game screen: a SurfaceView whose own thread draws every frame from a table of bitmaps,
 * each paired with a source rectangle and a screen box laid out on a 480 by 800 design grid and
 * scaled to the device. The frame loop moves through phases held in flags on the owning Talsatia
 * activity: a start countdown, play, and an end screen. During play it times an event cycle that
 * steps the central item image and may start a fever period, shrinks a time bar toward b_time, and
 * eases the shown score toward the real one. When that time runs out it picks the end image, moves
 * the digit panels to the end layout and stores the best score and combo in shared preferences.
 */
package in.talsatia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnerel.talsatia.zhtw.R;

import java.util.Random;

/**
 * Implements the surface callbacks, which start and stop the frame thread, and Runnable, whose run
 * method is that thread's frame loop; most fields are read and written both by that loop and by
 * the public methods below.
 */
class Surface extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	/**
	 * Volatile so that end(), run from the surface callback, is seen by the frame loop, which
	 * keeps going only while this field still names its own thread.
	 */
	private volatile Thread thread;
	private SurfaceHolder holder;
	Canvas canvas;
	Random random = new Random();

	private Talsatia act;

	/**
	 * The current combo picks the tier in score() and is drawn as up to three digits; maxcombo is
	 * shown instead on the end screen and is saved if it beats the stored best.
	 */
	int combo;
	int maxcombo;
	int score;
	/**
	 * Score as currently drawn during play; the frame loop moves it toward score a step at a time,
	 * so it lags behind and never passes it.
	 */
	int scrollscore;
	/**
	 * Milliseconds between event cycles, picked from score by eventtimeset(); starts at 6000.
	 */
	int eventtime = 6000;

	/**
	 * Direction queue behind the six indicator images: slots 1 to 6 hold 0 for the left image or 1
	 * for the right one, slot 1 matching NEXT1; slot 0 is not used by this class.
	 */
	int item[] = new int[7];
	/**
	 * Outcome of the latest roll in itemset(), from 0 to 4.
	 */
	int event;

	/**
	 * s_time is a scratch copy of the clock that most methods refresh before comparing; r_time
	 * ends the start countdown and later the end-screen delay, b_time ends play and sets the bar
	 * length, and e_time ends the current event step or fever period.
	 */
	long s_time;
	long f_time;
	long r_time;
	long b_time;
	long e_time;

	/**
	 * Indices into the IMG table below; the table is sparse and only slots named by these
	 * constants are ever filled.
	 */
	public final int COUNT1 = 1;
	public final int COUNT2 = 2;
	public final int COUNT3 = 3;

	public final int STATUS = 6;
	public final int DEVIL = 7;
	public final int PRINCESS = 8;
	public final int END = 9;
	public final int BACK = 10;
	public final int ITEM = 11;
	public final int BAR = 12;
	public final int MBAR = 13;
	public final int BUTTON = 14;
	public final int FEVER = 15;
	public final int SCORE = 16;

	/**
	 * NEXT1 to NEXT6 must stay consecutive because itemstartset() and itemmove() reach them as
	 * NEXT1 + i; the same holds for COMBO1 to COMBO3 and PANEL1 to PANEL7 in scorereset(),
	 * scoreimage() and comboimage().
	 */
	public final int NEXT1 = 21;
	public final int NEXT2 = 22;
	public final int NEXT3 = 23;
	public final int NEXT4 = 24;
	public final int NEXT5 = 25;
	public final int NEXT6 = 26;

	public final int COMBO1 = 27;
	public final int COMBO2 = 28;
	public final int COMBO3 = 29;

	public final int PANEL1 = 41;
	public final int PANEL2 = 42;
	public final int PANEL3 = 43;
	public final int PANEL4 = 44;
	public final int PANEL5 = 45;
	public final int PANEL6 = 46;
	public final int PANEL7 = 47;

	/**
	 * Bitmaps kept so later swaps need no decoding; score0 to score9 serve both the score and the
	 * combo digits.
	 */
	Bitmap item1 = null;
	Bitmap item2 = null;
	Bitmap item3 = null;
	Bitmap item4 = null;
	Bitmap item5 = null;
	Bitmap devil1 = null;
	Bitmap devil2 = null;
	Bitmap princess1 = null;
	Bitmap princess2 = null;
	Bitmap princess3 = null;
	Bitmap score0 = null;
	Bitmap score1 = null;
	Bitmap score2 = null;
	Bitmap score3 = null;
	Bitmap score4 = null;
	Bitmap score5 = null;
	Bitmap score6 = null;
	Bitmap score7 = null;
	Bitmap score8 = null;
	Bitmap score9 = null;
	/**
	 * Scratch slots: the constructor decodes into img, select() leaves a score digit in img,
	 * comboselect() leaves a combo digit in image, and devilchange() and princesschange() also
	 * pass their choice through img; left and right are the two queue indicator images.
	 */
	Bitmap img;
	Bitmap left;
	Bitmap right;
	Bitmap image;

	/**
	 * Shared scratch rectangles used while building IMG entries; each entry gets the Rect object
	 * current at that moment, so reassigning these fields later does not move entries built
	 * earlier.
	 */
	Rect src;
	Rect dst;

	/**
	 * Table of drawable pieces indexed by the constants above; 50 slots cover the highest index,
	 * 47.
	 */
	IMG IMG[] = new IMG[50];

	public Surface(Context context) {
		super(context);

		// The context must be the Talsatia activity or this cast throws; its size, flags, sound
		// pool and preferences are used throughout the class.
		act = (Talsatia) context;
		holder = getHolder();
		holder.addCallback(this);
		// The buffer size comes from the same activity width and height as the scale factors
		// below, so scaled boxes fill it exactly.
		holder.setFixedSize(act.width, act.height);// Viewの大きさ

		// Scale factors from the 480 by 800 design grid to the device: on a 720 by 1280 screen
		// both are 1.5, so design x 48 lands at pixel 72. They are stored on the activity and read
		// by every box built here.
		act.w = act.width / 480f;
		act.h = act.height / 800f;

		// Each entry below pairs a decoded image and its full source area with a screen box given
		// in design units and scaled by w and h.
		img = BitmapFactory.decodeResource(getResources(), R.drawable.game_count1);
		src = new Rect(0, 0, 256, 256);// 切り取り画像の範囲
		dst = new Rect((int) (48 * act.w), (int) (208 * act.h),
				(int) (432 * act.w), (int) (592 * act.h));// 切り取り画像を配置する場所
		IMG[COUNT1] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.game_count2);
		src = new Rect(0, 0, 256, 256);// 切り取り画像の範囲
		dst = new Rect((int) (112 * act.w), (int) (228 * act.h),
				(int) (368 * act.w), (int) (528 * act.h));// 切り取り画像を配置する場所
		IMG[COUNT2] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.game_count3);
		src = new Rect(0, 0, 256, 256);// 切り取り画像の範囲
		dst = new Rect((int) (176 * act.w), (int) (336 * act.h),
				(int) (304 * act.w), (int) (464 * act.h));// 切り取り画像を配置する場所
		IMG[COUNT3] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.status);
		src = new Rect(0, 0, 130, 660);// 切り取り画像の範囲
		dst = new Rect((int) (0 * act.w), (int) (0 * act.h),
				(int) (130 * act.w), (int) (660 * act.h));// 切り取り画像を配置する場所
		IMG[STATUS] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.button);
		src = new Rect(0, 0, 350, 140);// 切り取り画像の範囲
		dst = new Rect((int) (130 * act.w), (int) (585 * act.h),
				(int) (480 * act.w), (int) (725 * act.h));// 切り取り画像を配置する場所
		IMG[BUTTON] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.fever);
		src = new Rect(0, 0, 365, 50);// 切り取り画像の範囲
		dst = new Rect((int) (115 * act.w), (int) (375 * act.h),
				(int) (480 * act.w), (int) (425 * act.h));// 切り取り画像を配置する場所
		IMG[FEVER] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.devil1);
		src = new Rect(0, 0, 480, 580);// 切り取り画像の範囲
		dst = new Rect((int) (0 * act.w), (int) (220 * act.h),
				(int) (480 * act.w), (int) (800 * act.h));// 切り取り画像を配置する場所
		IMG[DEVIL] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.princess1);
		src = new Rect(0, 0, 480, 580);// 切り取り画像の範囲
		dst = new Rect((int) (0 * act.w), (int) (220 * act.h),
				(int) (480 * act.w), (int) (800 * act.h));// 切り取り画像を配置する場所
		IMG[PRINCESS] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.back);
		src = new Rect(0, 0, 480, 800);// 切り取り画像の範囲
		dst = new Rect((int) (0 * act.w), (int) (0 * act.h),
				(int) (480 * act.w), (int) (800 * act.h));// 切り取り画像を配置する場所
		IMG[BACK] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.score);
		src = new Rect(0, 0, 265, 105);// 切り取り画像の範囲
		dst = new Rect((int) (215 * act.w), (int) (0 * act.h),
				(int) (480 * act.w), (int) (105 * act.h));// 切り取り画像を配置する場所
		IMG[SCORE] = new IMG(img, src, dst);

		// Kept for the event cycle, which shows item2, item3 and item4 in turn and goes back to
		// item1.
		item1 = BitmapFactory.decodeResource(getResources(), R.drawable.item01);
		item2 = BitmapFactory.decodeResource(getResources(), R.drawable.item02);
		item3 = BitmapFactory.decodeResource(getResources(), R.drawable.item03);
		item4 = BitmapFactory.decodeResource(getResources(), R.drawable.item04);

		// A separate decode of the first item image for the ITEM slot, whose bitmap itemset() and
		// the frame loop later replace.
		img = BitmapFactory.decodeResource(getResources(), R.drawable.item01);
		src = new Rect(0, 0, 360, 395);// 切り取り画像の範囲
		dst = new Rect((int) (0 * act.w), (int) (0 * act.h),
				(int) (360 * act.w), (int) (395 * act.h));// 切り取り画像を配置する場所
		IMG[ITEM] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.end_bad2);
		src = new Rect(0, 0, 480, 800);// 切り取り画像の範囲
		dst = new Rect((int) (0 * act.w), (int) (0 * act.h),
				(int) (480 * act.w), (int) (800 * act.h));// 切り取り画像を配置する場所
		IMG[END] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.bar);
		src = new Rect(0, 0, 234, 24);// 切り取り画像の範囲
		dst = new Rect((int) (203 * act.w), (int) (573 * act.h),
				(int) (437 * act.w), (int) (597 * act.h));// 切り取り画像を配置する場所
		IMG[BAR] = new IMG(img, src, dst);

		img = BitmapFactory.decodeResource(getResources(), R.drawable.back_bar);
		src = new Rect(0, 0, 240, 30);// 切り取り画像の範囲
		dst = new Rect((int) (200 * act.w), (int) (570 * act.h),
				(int) (450 * act.w), (int) (600 * act.h));// 切り取り画像を配置する場所
		IMG[MBAR] = new IMG(img, src, dst);

		// The six queue slots share one source rectangle and start with no bitmap; run() calls
		// itemstartset() to fill them before its first frame draws them. Their boxes shrink from
		// 75 design units at NEXT1, near the bottom, to 45 at NEXT6, near the top.
		src = new Rect(0, 0, 75, 75);// 切り取り画像の範囲
		left = BitmapFactory.decodeResource(getResources(), R.drawable.line_left);
		right = BitmapFactory.decodeResource(getResources(), R.drawable.line_right);
		dst = new Rect((int) (25 * act.w), (int) (487 * act.h),
				(int) (100 * act.w), (int) (562 * act.h));// 切り取り画像を配置する場所
		IMG[NEXT1] = new IMG(null, src, dst);
		dst = new Rect((int) (30 * act.w), (int) (414 * act.h),
				(int) (95 * act.w), (int) (479 * act.h));// 切り取り画像を配置する場所
		IMG[NEXT2] = new IMG(null, src, dst);
		dst = new Rect((int) (35 * act.w), (int) (341 * act.h),
				(int) (90 * act.w), (int) (396 * act.h));// 切り取り画像を配置する場所
		IMG[NEXT3] = new IMG(null, src, dst);
		dst = new Rect((int) (40 * act.w), (int) (268 * act.h),
				(int) (85 * act.w), (int) (313 * act.h));// 切り取り画像を配置する場所
		IMG[NEXT4] = new IMG(null, src, dst);
		dst = new Rect((int) (40 * act.w), (int) (195 * act.h),
				(int) (85 * act.w), (int) (240 * act.h));// 切り取り画像を配置する場所
		IMG[NEXT5] = new IMG(null, src, dst);
		dst = new Rect((int) (40 * act.w), (int) (122 * act.h),
				(int) (85 * act.w), (int) (167 * act.h));// 切り取り画像を配置する場所
		IMG[NEXT6] = new IMG(null, src, dst);

		score0 = BitmapFactory.decodeResource(getResources(), R.drawable.aaa_0);
		score1 = BitmapFactory.decodeResource(getResources(), R.drawable.aaa_1);
		score2 = BitmapFactory.decodeResource(getResources(), R.drawable.aaa_2);
		score3 = BitmapFactory.decodeResource(getResources(), R.drawable.aaa_3);
		score4 = BitmapFactory.decodeResource(getResources(), R.drawable.aaa_4);
		score5 = BitmapFactory.decodeResource(getResources(), R.drawable.aaa_5);
		score6 = BitmapFactory.decodeResource(getResources(), R.drawable.aaa_6);
		score7 = BitmapFactory.decodeResource(getResources(), R.drawable.aaa_7);
		score8 = BitmapFactory.decodeResource(getResources(), R.drawable.aaa_8);
		score9 = BitmapFactory.decodeResource(getResources(), R.drawable.aaa_9);

		devil1 = BitmapFactory.decodeResource(getResources(), R.drawable.devil1);
		devil2 = BitmapFactory.decodeResource(getResources(), R.drawable.devil2);
		princess1 = BitmapFactory.decodeResource(getResources(), R.drawable.princess1);
		princess2 = BitmapFactory.decodeResource(getResources(), R.drawable.princess2);
		princess3 = BitmapFactory.decodeResource(getResources(), R.drawable.princess3);

		// Builds the digit panels in the layout that matches the activity's end flag at this
		// moment.
		panelset();
	}

	/**
	 * Rebuilds the seven score panels and three combo panels as fresh entries showing zero, placed
	 * on the end screen when the end flag is set and in the score header otherwise. PANEL1 is the
	 * rightmost, ones digit; PANEL1 and PANEL2 get smaller boxes than the rest. The frame loop
	 * calls this right after setting the end flag so the digits move to the result layout.
	 */
	public void panelset() {// スコアの表示画像設定
		src = new Rect(0, 0, 20, 28);// 切り取り画像の範囲
		if (act.gameend_flag == true) {
			dst = new Rect((int) (276 * act.w), (int) (642 * act.h),
					(int) (296 * act.w), (int) (670 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL7] = new IMG(score0, src, dst);

			dst = new Rect((int) (300 * act.w), (int) (642 * act.h),
					(int) (320 * act.w), (int) (670 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL6] = new IMG(score0, src, dst);

			dst = new Rect((int) (324 * act.w), (int) (642 * act.h),
					(int) (344 * act.w), (int) (670 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL5] = new IMG(score0, src, dst);

			dst = new Rect((int) (348 * act.w), (int) (642 * act.h),
					(int) (368 * act.w), (int) (670 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL4] = new IMG(score0, src, dst);

			dst = new Rect((int) (372 * act.w), (int) (642 * act.h),
					(int) (392 * act.w), (int) (670 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL3] = new IMG(score0, src, dst);

			dst = new Rect((int) (396 * act.w), (int) (649 * act.h),
					(int) (411 * act.w), (int) (670 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL2] = new IMG(score0, src, dst);

			dst = new Rect((int) (415 * act.w), (int) (649 * act.h),
					(int) (430 * act.w), (int) (670 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL1] = new IMG(score0, src, dst);

			dst = new Rect((int) (324 * act.w), (int) (682 * act.h),
					(int) (344 * act.w), (int) (710 * act.h));// 切り取り画像を配置する場所
			IMG[COMBO3] = new IMG(score0, src, dst);

			dst = new Rect((int) (348 * act.w), (int) (682 * act.h),
					(int) (368 * act.w), (int) (710 * act.h));// 切り取り画像を配置する場所
			IMG[COMBO2] = new IMG(score0, src, dst);

			dst = new Rect((int) (372 * act.w), (int) (682 * act.h),
					(int) (392 * act.w), (int) (710 * act.h));// 切り取り画像を配置する場所
			IMG[COMBO1] = new IMG(score0, src, dst);

		} else {
			// Play layout: the same x positions as the end layout, moved up into the score header.
			dst = new Rect((int) (276 * act.w), (int) (32 * act.h),
					(int) (296 * act.w), (int) (60 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL7] = new IMG(score0, src, dst);

			dst = new Rect((int) (300 * act.w), (int) (32 * act.h),
					(int) (320 * act.w), (int) (60 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL6] = new IMG(score0, src, dst);

			dst = new Rect((int) (324 * act.w), (int) (32 * act.h),
					(int) (344 * act.w), (int) (60 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL5] = new IMG(score0, src, dst);

			dst = new Rect((int) (348 * act.w), (int) (32 * act.h),
					(int) (368 * act.w), (int) (60 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL4] = new IMG(score0, src, dst);

			dst = new Rect((int) (372 * act.w), (int) (32 * act.h),
					(int) (392 * act.w), (int) (60 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL3] = new IMG(score0, src, dst);

			dst = new Rect((int) (396 * act.w), (int) (39 * act.h),
					(int) (411 * act.w), (int) (60 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL2] = new IMG(score0, src, dst);

			dst = new Rect((int) (415 * act.w), (int) (39 * act.h),
					(int) (430 * act.w), (int) (60 * act.h));// 切り取り画像を配置する場所
			IMG[PANEL1] = new IMG(score0, src, dst);

			dst = new Rect((int) (324 * act.w), (int) (68 * act.h),
					(int) (344 * act.w), (int) (96 * act.h));// 切り取り画像を配置する場所
			IMG[COMBO3] = new IMG(score0, src, dst);

			dst = new Rect((int) (348 * act.w), (int) (68 * act.h),
					(int) (368 * act.w), (int) (96 * act.h));// 切り取り画像を配置する場所
			IMG[COMBO2] = new IMG(score0, src, dst);

			dst = new Rect((int) (372 * act.w), (int) (68 * act.h),
					(int) (392 * act.w), (int) (96 * act.h));// 切り取り画像を配置する場所
			IMG[COMBO1] = new IMG(score0, src, dst);
		}
	}

	/**
	 * Plays one of four sounds loaded on the activity, 0 se_ok, 1 se_error, 2 se_yoi and 3 se_are;
	 * any other value plays nothing. The arguments are sound id, left and right volume, priority,
	 * no loop and normal rate.
	 */
	public void se_play(int sp) {
		switch (sp) {
		case 0:
			act.soundPool.play(act.se_ok, 2, 2, 1, 0, 1);// 音楽ファイルを再生
			break;
		case 1:
			act.soundPool.play(act.se_error, 2, 2, 1, 0, 1);// 音楽ファイルを再生
			break;
		case 2:
			act.soundPool.play(act.se_yoi, 2, 2, 1, 0, 1);// 音楽ファイルを再生
			break;
		case 3:
			act.soundPool.play(act.se_are, 2, 2, 1, 0, 1);// 音楽ファイルを再生
			break;
		}
	}

	/**
	 * Starts the three-second start countdown that the frame loop draws while the game flag is
	 * off.
	 */
	public void countset() {
		s_time = System.currentTimeMillis();// 現在の時間をミリ秒に入れる
		r_time = s_time + 3000;
	}

	/**
	 * Starts the play clock, with b_time ten seconds from now, and times the first event step
	 * through eventset().
	 */
	public void timeset() {
		s_time = System.currentTimeMillis();// 現在の時間をミリ秒に入れる
		b_time = s_time + 10000;
		eventset();
	}

	/**
	 * eventtimeset() runs first so the delay reflects the current score; e_time then marks when
	 * the event cycle next advances.
	 */
	public void eventset() {
		eventtimeset();
		s_time = System.currentTimeMillis();// 現在の時間をミリ秒に入れる
		e_time = s_time + eventtime;
	}

	/**
	 * Fills queue slots 1 to 6 with a random left (0) or right (1), each at even odds; while fever
	 * is on every slot gets left.
	 */
	public void itemstartset() {
		for (int i = 0; i < 6; i++) {
			int rand = random.nextInt(2);
			if (act.fever_flag == true) {
				rand = 0;
			}
			if (rand == 0) {
				IMG[i + NEXT1].bitmap = left;
				item[i + 1] = rand;
			} else {
				IMG[i + NEXT1].bitmap = right;
				item[i + 1] = rand;
			}
		}
	}

	/**
	 * Advances the queue by one: each slot takes the value and image of the slot above it, slot
	 * 1's old value drops out, and slot 6 gets a new entry drawn as in itemstartset().
	 */
	public void itemmove() {
		for (int i = 0; i < 5; i++) {
			IMG[i + NEXT1].bitmap = IMG[i + NEXT1 + 1].bitmap;
			item[i + 1] = item[i + 2];
		}
		int rand = random.nextInt(2);
		if (act.fever_flag == true) {
			rand = 0;
		}
		if (rand == 0) {
			IMG[NEXT6].bitmap = left;
			item[6] = rand;
		} else {
			IMG[NEXT6].bitmap = right;
			item[6] = rand;
		}
	}

	/**
	 * Rolls the event that ends an event cycle and shows its image. From a roll of 0 to 99: 95 to
	 * 99 gives event 3 (5 percent), 80 to 94 event 2, 65 to 79 event 1 and 50 to 64 event 0 (15
	 * percent each), and 0 to 49 event 4 (half the time). Each call decodes the chosen image anew.
	 */
	public void itemset() {
		event = random.nextInt(100);
		if (event > 94) {
			event = 3;
		} else if (event > 79) {
			event = 2;
		} else if (event > 64) {
			event = 1;
		} else if (event > 49) {
			event = 0;
		} else {
			event = 4;
		}

		switch (event) {
		case 0:
			IMG[ITEM].bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.item05);
			break;
		case 1:
			IMG[ITEM].bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.item06);
			break;
		case 2:
			IMG[ITEM].bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.item07);
			break;
		case 3:
			IMG[ITEM].bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.item08);
			break;
		case 4:
			IMG[ITEM].bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.item09);
			break;
		}

		// イベント3でフィーバー開始
		if (event == 3) {
			// Fever swaps the status and button images, holds e_time five seconds out and rebuilds
			// the queue; since fever_flag is already set, itemstartset() and itemmove() fill every
			// slot with left.
			IMG[STATUS].bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.status_fever);

			IMG[BUTTON].bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.button_fever);

			act.fever_flag = true;

			s_time = System.currentTimeMillis();// 現在の時間をミリ秒に入れる
			e_time = s_time + 5000;
			itemstartset();
			itemmove();
		}
	}

	/**
	 * Toggles the activity's devil flag, showing devil2 when it becomes true and devil1 when it
	 * becomes false.
	 */
	public void devilchange() {
		if (act.devil_flag == true) {
			act.devil_flag = false;
			img = devil1;
		} else {
			act.devil_flag = true;
			img = devil2;
		}
		IMG[DEVIL].bitmap = img;
	}

	/**
	 * Wraps princess_flag into 0 to 2 before picking the matching image: below 0 becomes 2 and
	 * above 2 becomes 0, so a caller stepping it by one in either direction cycles through the
	 * three images.
	 */
	public void princesschange() {
		if (act.princess_flag < 0) {
			act.princess_flag = 2;
		}
		if (act.princess_flag > 2) {
			act.princess_flag = 0;
		}

		if (act.princess_flag == 0) {
			img = princess1;
		} else if (act.princess_flag == 1) {
			img = princess2;
		} else if (act.princess_flag == 2) {
			img = princess3;
		}
		IMG[PRINCESS].bitmap = img;
	}

	/**
	 * Adds one hit's points, with a base and a per-combo multiplier that both rise by tier: combo
	 * 5 adds 100 + 5 = 105, combo 25 adds 200 + 50 = 250, combo 150 adds 600 + 900 = 1500, and
	 * from combo 200 on each hit adds 777 + 7 per combo.
	 */
	public void score() {
		if (combo < 10) {
			score = score + (100 + combo * 1);
		} else if (combo < 30) {
			score = score + (200 + combo * 2);
		} else if (combo < 60) {
			score = score + (300 + combo * 3);
		} else if (combo < 100) {
			score = score + (400 + combo * 4);
		} else if (combo < 150) {
			score = score + (500 + combo * 5);
		} else if (combo < 200) {
			score = score + (600 + combo * 6);
		} else {
			score = score + (777 + combo * 7);
		}

		// Capped at seven digits, the most the score panels can show.
		if (score > 9999999) {
			score = 9999999;
		}
	}

	/**
	 * Shortens the event delay as score grows. The tests run in rising order and each later match
	 * overwrites the earlier one, so the highest threshold passed wins: score 60000 passes 10000,
	 * 30000 and 50000 but not 70000, giving 4500 ms. Above 500000 the delay stays at 1500 ms.
	 */
	public void eventtimeset() {
		if (score < 10000) {
			eventtime = 6000;
		}

		if (score > 10000) {
			eventtime = 5500;
		}

		if (score > 30000) {
			eventtime = 5000;
		}

		if (score > 50000) {
			eventtime = 4500;
		}

		if (score > 70000) {
			eventtime = 4000;
		}

		if (score > 90000) {
			eventtime = 3500;
		}

		if (score > 140000) {
			eventtime = 3000;
		}

		if (score > 200000) {
			eventtime = 2500;
		}

		if (score > 300000) {
			eventtime = 2000;
		}

		if (score > 500000) {
			eventtime = 1500;
		}
	}

	/**
	 * Sets every score and combo panel back to the zero digit; i runs 0 to 6 for PANEL1 to PANEL7,
	 * and only its first three values touch COMBO1 to COMBO3.
	 */
	public void scorereset() {
		for (int i = 0; i < 7; i++) {
			if (i < 3) {
				IMG[i + COMBO1].bitmap = score0;
			}
			IMG[i + PANEL1].bitmap = score0;
		}
	}

	/**
	 * Score that endset() requires to be exceeded for the good ending; a score equal to it still
	 * gets the bad one.
	 */
	int clear = 150000;

	public void endset() {
		if (score > clear) {
			IMG[END].bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.end_good2);
		} else {
			IMG[END].bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.end_bad2);
		}
	}

	/**
	 * Keeps the best score and best combo in the activity's preferences under the keys score and
	 * combo, writing each only when this game beat the stored value, with 0 taken as the stored
	 * value when none exists. commit() writes synchronously, on the frame thread when called from
	 * run().
	 */
	public void save() {
		SharedPreferences.Editor editor = act.pref.edit();

		// スコア　ベスト
		int bestscore = act.pref.getInt("score", 0);
		if (score > bestscore) {
			editor.putInt("score", score);
		}

		// コンボ　最大
		int bestcombo = act.pref.getInt("combo", 0);
		if (maxcombo > bestcombo) {
			editor.putInt("combo", maxcombo);
		}
		editor.commit();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		end();
	}

	/**
	 * Each new surface starts its own frame thread.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Clearing the field is the whole stop signal; the thread is neither interrupted nor joined.
	 */
	public void end() {
		if (thread != null) {
			thread = null;
		}
	}

	Paint text = new Paint();

	/**
	 * Frame loop: each pass locks the canvas, draws either the end screen or the play screen,
	 * advances timers and game state along the way, and posts the frame. Nothing here sleeps
	 * between frames.
	 */
	public void run() {
		text.setARGB(255, 0, 0, 0);// 色指定
		text.setTextSize((int) ((act.w + act.h) / 2) * 23);

		// Fills the direction queue before the first frame, since NEXT1 to NEXT6 start with no
		// bitmap.
		itemstartset();

		// end() clears thread, so the loop stops at its next check after the surface is destroyed;
		// a thread started for a new surface takes its place, so the old loop stops as well.
		while (thread == Thread.currentThread()) {
			canvas = holder.lockCanvas();
			// The surface went after the check: no frame, and the check ends the loop.
			if (canvas == null) {
				continue;
			}
			// End screen: once r_time, set one second after play ended, has passed, finish_flag is
			// set on the activity.
			if (act.gameend_flag == true) {
				s_time = System.currentTimeMillis();

				if (score > 100000) {
					if (act.finish_flag == false) {
						if (s_time >= r_time) {
							act.finish_flag = true;
						}
					}
				} else {
					if (act.finish_flag == false) {
						if (s_time >= r_time) {
							act.finish_flag = true;
						}
					}
				}
				// With the end flag set these show the final score and maxcombo rather than the
				// scrolled score and current combo.
				scoreimage();
				comboimage();
				canvas.drawBitmap(IMG[END].bitmap, IMG[END].src, IMG[END].dst,
						null);

				canvas.drawBitmap(IMG[PANEL1].bitmap, IMG[PANEL1].src,
						IMG[PANEL1].dst, null);
				canvas.drawBitmap(IMG[PANEL2].bitmap, IMG[PANEL2].src,
						IMG[PANEL2].dst, null);
				canvas.drawBitmap(IMG[PANEL3].bitmap, IMG[PANEL3].src,
						IMG[PANEL3].dst, null);
				canvas.drawBitmap(IMG[PANEL4].bitmap, IMG[PANEL4].src,
						IMG[PANEL4].dst, null);
				canvas.drawBitmap(IMG[PANEL5].bitmap, IMG[PANEL5].src,
						IMG[PANEL5].dst, null);
				canvas.drawBitmap(IMG[PANEL6].bitmap, IMG[PANEL6].src,
						IMG[PANEL6].dst, null);
				canvas.drawBitmap(IMG[PANEL7].bitmap, IMG[PANEL7].src,
						IMG[PANEL7].dst, null);

				canvas.drawBitmap(IMG[COMBO1].bitmap, IMG[COMBO1].src,
						IMG[COMBO1].dst, null);
				canvas.drawBitmap(IMG[COMBO2].bitmap, IMG[COMBO2].src,
						IMG[COMBO2].dst, null);
				canvas.drawBitmap(IMG[COMBO3].bitmap, IMG[COMBO3].src,
						IMG[COMBO3].dst, null);

			} else {
				// Play screen, drawn back to front: background, score header, item, the two
				// characters, status, button, digits, bar frame, then the direction queue.
				canvas.drawBitmap(IMG[BACK].bitmap, IMG[BACK].src, IMG[BACK].dst,
						null);
				canvas.drawBitmap(IMG[SCORE].bitmap, IMG[SCORE].src,
						IMG[SCORE].dst, null);
				canvas.drawBitmap(IMG[ITEM].bitmap, IMG[ITEM].src, IMG[ITEM].dst,
						null);

				canvas.drawBitmap(IMG[DEVIL].bitmap, IMG[DEVIL].src,
						IMG[DEVIL].dst, null);
				canvas.drawBitmap(IMG[PRINCESS].bitmap, IMG[PRINCESS].src,
						IMG[PRINCESS].dst, null);

				canvas.drawBitmap(IMG[STATUS].bitmap, IMG[STATUS].src,
						IMG[STATUS].dst, null);
				canvas.drawBitmap(IMG[BUTTON].bitmap, IMG[BUTTON].src,
						IMG[BUTTON].dst, null);

				canvas.drawBitmap(IMG[PANEL1].bitmap, IMG[PANEL1].src,
						IMG[PANEL1].dst, null);
				canvas.drawBitmap(IMG[PANEL2].bitmap, IMG[PANEL2].src,
						IMG[PANEL2].dst, null);
				canvas.drawBitmap(IMG[PANEL3].bitmap, IMG[PANEL3].src,
						IMG[PANEL3].dst, null);
				canvas.drawBitmap(IMG[PANEL4].bitmap, IMG[PANEL4].src,
						IMG[PANEL4].dst, null);
				canvas.drawBitmap(IMG[PANEL5].bitmap, IMG[PANEL5].src,
						IMG[PANEL5].dst, null);
				canvas.drawBitmap(IMG[PANEL6].bitmap, IMG[PANEL6].src,
						IMG[PANEL6].dst, null);
				canvas.drawBitmap(IMG[PANEL7].bitmap, IMG[PANEL7].src,
						IMG[PANEL7].dst, null);

				canvas.drawBitmap(IMG[COMBO1].bitmap, IMG[COMBO1].src,
						IMG[COMBO1].dst, null);
				canvas.drawBitmap(IMG[COMBO2].bitmap, IMG[COMBO2].src,
						IMG[COMBO2].dst, null);
				canvas.drawBitmap(IMG[COMBO3].bitmap, IMG[COMBO3].src,
						IMG[COMBO3].dst, null);

				canvas.drawBitmap(IMG[MBAR].bitmap, IMG[MBAR].src, IMG[MBAR].dst,
						null);

				canvas.drawBitmap(IMG[NEXT1].bitmap, IMG[NEXT1].src,
						IMG[NEXT1].dst, null);
				canvas.drawBitmap(IMG[NEXT2].bitmap, IMG[NEXT2].src,
						IMG[NEXT2].dst, null);
				canvas.drawBitmap(IMG[NEXT3].bitmap, IMG[NEXT3].src,
						IMG[NEXT3].dst, null);
				canvas.drawBitmap(IMG[NEXT4].bitmap, IMG[NEXT4].src,
						IMG[NEXT4].dst, null);
				canvas.drawBitmap(IMG[NEXT5].bitmap, IMG[NEXT5].src,
						IMG[NEXT5].dst, null);
				canvas.drawBitmap(IMG[NEXT6].bitmap, IMG[NEXT6].src,
						IMG[NEXT6].dst, null);

				// Eases the shown score toward score by one plus a 25th of the remaining gap each
				// frame: from 0 toward 1000 it goes to 1 + 999/25 = 40, then 41 + 959/25 = 79, and
				// once the gap is under 26 it moves by one. The added part never exceeds the gap,
				// so it never overshoots.
				if (scrollscore < score) {
					if (act.gameend_flag == false) {
						scrollscore++;
						int plus = (score - scrollscore) / 25;
						if (scrollscore < score) {
							scrollscore = scrollscore + plus;
						}
						if (score > 9999999) {
							score = 9999999;
						}
						if (scrollscore > 9999999) {
							scrollscore = 9999999;
						}
						scoreimage();
					}
				}

				// The remaining share of the ten-second play time sets the bar's right edge: with
				// 4000 ms left sent is 0.4, and the bar spans design x 203 to about 301 of a full
				// 447.
				float sent = (b_time - s_time) / 10000f;
				dst = new Rect((int) (203 * act.w), (int) (573 * act.h),
						(int) ((203 + 244 * sent) * act.w), (int) (597 * act.h));
				IMG[BAR].dst = dst;
				canvas.drawBitmap(IMG[BAR].bitmap, IMG[BAR].src, IMG[BAR].dst,
						null);

				// Play is running: check the end of play, then the event cycle, then fever.
				if (act.game_flag == true) {
					s_time = System.currentTimeMillis();
					// Time is up: choose the ending, start the one-second delay before
					// finish_flag, set the end flag, then rebuild the panels, which reads that
					// flag to pick the end layout, and save the bests.
					if (b_time < s_time) {
						endset();
						r_time = s_time + 1000;
						act.gameend_flag = true;
						panelset();
						save();
					}

					// Event cycle, paused during fever: each expiry steps the item image to item2,
					// item3 and item4 one second apart, then rolls itemset(); the next expiry
					// after that clears the flags, shows item1 and waits eventtime again. If
					// itemset() started fever, e_time keeps its five-second value.
					if (e_time < s_time) {
						if (act.fever_flag == false) {
							if (act.event4_flag == true) {
								act.event1_flag = false;
								act.event2_flag = false;
								act.event3_flag = false;
								act.event4_flag = false;
								IMG[ITEM].bitmap = item1;
								eventset();
							} else {
								if (act.event3_flag == true) {
									act.event4_flag = true;
									itemset();
								} else if (act.event2_flag == true) {
									act.event3_flag = true;
									IMG[ITEM].bitmap = item4;
								} else if (act.event1_flag == true) {
									act.event2_flag = true;
									IMG[ITEM].bitmap = item3;
								} else if (act.event1_flag == false) {
									act.event1_flag = true;
									IMG[ITEM].bitmap = item2;
								}

								if (act.fever_flag == false) {
									e_time = s_time + 1000;
								}
							}
						}
					}

					// Fever: draws the banner and, in its last three seconds, the COUNT3, COUNT2
					// and COUNT1 images for one second each; when e_time passes it rebuilds the
					// queue, starts a new event wait, restores the normal item, status and button
					// images and clears the fever flag.
					if (act.fever_flag == true) {
						canvas.drawBitmap(IMG[FEVER].bitmap, IMG[FEVER].src,
								IMG[FEVER].dst, null);

						s_time = System.currentTimeMillis();
						if ((e_time - s_time) < 3000) {
							if ((e_time - s_time) >= 2000) {
								canvas.drawBitmap(IMG[COUNT3].bitmap,
										IMG[COUNT3].src, IMG[COUNT3].dst, null);
							} else if ((e_time - s_time) >= 1000) {
								canvas.drawBitmap(IMG[COUNT2].bitmap,
										IMG[COUNT2].src, IMG[COUNT2].dst, null);
							} else if ((e_time - s_time) >= 0) {
								canvas.drawBitmap(IMG[COUNT1].bitmap,
										IMG[COUNT1].src, IMG[COUNT1].dst, null);

							}
						}

						if (s_time >= e_time) {
							itemstartset();
							eventset();
							IMG[ITEM].bitmap = item1;
							IMG[STATUS].bitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.status);
							IMG[BUTTON].bitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.button);
							act.fever_flag = false;
						}
					}

				} else {
					// Game not yet running: draw the start countdown from r_time, so 2500 ms left
					// shows the COUNT3 image, 1500 the COUNT2 image and 500 the COUNT1 image.
					s_time = System.currentTimeMillis();
					if ((r_time - s_time) >= 2000) {
						canvas.drawBitmap(IMG[COUNT3].bitmap, IMG[COUNT3].src,
								IMG[COUNT3].dst, null);
					} else if ((r_time - s_time) >= 1000) {
						canvas.drawBitmap(IMG[COUNT2].bitmap, IMG[COUNT2].src,
								IMG[COUNT2].dst, null);
					} else if ((r_time - s_time) >= 0) {
						canvas.drawBitmap(IMG[COUNT1].bitmap, IMG[COUNT1].src,
								IMG[COUNT1].dst, null);
					}

					// Countdown over: start the play clock and flag the game as running; the first
					// event step is held at six seconds whatever eventset() chose from the score.
					if (s_time >= r_time) {
						timeset();
						e_time = s_time + 6000;
						act.game_flag = true;
					}
				}
			}
			// Every canvas locked in this pass is posted here, once per pass.
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Shows a number on PANEL1 to PANEL7, right-aligned with the ones digit on PANEL1: the
	 * scrolled score in play, the final score on the end screen. For 345, i = 0 takes 5 for
	 * PANEL1, i = 1 takes 4 for PANEL2 and i = 2 takes 3 for PANEL3; panels past the length keep
	 * their earlier bitmaps.
	 */
	public void scoreimage() {
		String strscore = String.valueOf(scrollscore);
		if (act.gameend_flag == true) {
			strscore = String.valueOf(score);
		}
		int len = strscore.length();
		if (len > 7) {
			len = 7;
		}
		for (int i = 0; i < len; i++) {
			select(strscore.substring(len - 1 - i, len - i));
			IMG[i + PANEL1].bitmap = img;
		}
	}

	/**
	 * Shows the combo, or maxcombo on the end screen, right-aligned on COMBO1 to COMBO3 as in
	 * scoreimage(). During play a combo below 10 or below 100 resets the higher panels to zero, so
	 * digits from a longer earlier combo do not linger: a combo falling from 15 to 3 would
	 * otherwise keep the 1.
	 */
	public void comboimage() {
		String strcombo = String.valueOf(combo);
		if (act.gameend_flag == true) {
			strcombo = String.valueOf(maxcombo);
		}
		int len = strcombo.length();
		if (len > 3) {
			len = 3;
		}
		for (int i = 0; i < len; i++) {
			comboselect(strcombo.substring(len - 1 - i, len - i));
			IMG[i + COMBO1].bitmap = image;
			if (act.gameend_flag == false) {
				if (combo < 10) {
					IMG[COMBO2].bitmap = score0;
				}
				if (combo < 100) {
					IMG[COMBO3].bitmap = score0;
				}
			}
		}
	}

	/**
	 * Maps a one-character digit string to its bitmap in img; any other string leaves img
	 * unchanged.
	 */
	public void select(String str) {
		if (str.equals("0")) {
			img = score0;
		}
		if (str.equals("1")) {
			img = score1;
		}
		if (str.equals("2")) {
			img = score2;
		}
		if (str.equals("3")) {
			img = score3;
		}
		if (str.equals("4")) {
			img = score4;
		}
		if (str.equals("5")) {
			img = score5;
		}
		if (str.equals("6")) {
			img = score6;
		}
		if (str.equals("7")) {
			img = score7;
		}
		if (str.equals("8")) {
			img = score8;
		}
		if (str.equals("9")) {
			img = score9;
		}
	}

	/**
	 * Same mapping as select(), written to image instead of img.
	 */
	public void comboselect(String str) {
		if (str.equals("0")) {
			image = score0;
		}
		if (str.equals("1")) {
			image = score1;
		}
		if (str.equals("2")) {
			image = score2;
		}
		if (str.equals("3")) {
			image = score3;
		}
		if (str.equals("4")) {
			image = score4;
		}
		if (str.equals("5")) {
			image = score5;
		}
		if (str.equals("6")) {
			image = score6;
		}
		if (str.equals("7")) {
			image = score7;
		}
		if (str.equals("8")) {
			image = score8;
		}
		if (str.equals("9")) {
			image = score9;
		}
	}

	/**
	 * Mutable pairing of a bitmap, the part of it to draw and the screen box to draw it in; the
	 * frame loop passes all three to Canvas.drawBitmap, and other methods replace the bitmap or
	 * the box in place.
	 */
	class IMG {
		public Bitmap bitmap;

		public Rect src;

		public Rect dst;

		public IMG(Bitmap bitmapIn, Rect srcIn, Rect dstIn) {
			bitmap = bitmapIn;
			src = srcIn;
			dst = dstIn;
		}
	}
}
