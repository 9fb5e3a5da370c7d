/*
 * Main game activity: it shows the title and ranking screens through DrawView, switches to the
 * Surface view when play starts, and routes each touch by the screen flags. Touch points are
 * stored in x and y and tested against rectangles laid out for a 480x800 design, scaled by w and
 * h. gamebutton updates Surface's score, combo and timer for each left or right press. A tap after
 * game over resets every flag and that state, then returns to the title.
 */
package in.talsatia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.android.business_model.AdmobModel;
import com.galnerel.talsatia.zhtw.R;
import com.intowow.sdk.I2WAPI;

public class Talsatia extends Activity {	
	
	int width, height;			//画面のサイズ	
	float w, h;        // for resize 2 screen	
	float x, y;        // タッチ座標
	boolean title_flag = true;		// タイトル画面にいるか
	boolean ranking_flag = false;	// ランキング画面にいるか
	boolean game_flag = false;      // ゲーム中か
	boolean gameend_flag = false;   // ゲーム終了画面か
	boolean devil_flag = false;	    // has awaked the devil?
	boolean finish_flag = false;    // ゲームオーバーしたか? 
	boolean fever_flag = false; 	// フィーバー中か
	boolean event1_flag = false;	// イベント絞りロックの発生
	boolean event2_flag = false;	// イベント左右反転の発生
	boolean event3_flag = false;	// イベント下落の発生
	boolean event4_flag = false;    // enemy:millennium bug
	boolean r_flag = false;			// ランキング突入時のフラグ
	
	SharedPreferences pref; // 値の保存用
	
	int princess_flag = 0;
	
	DrawView dv;
	Surface sv;

	int se_ok, se_error, se_are, se_yoi;
	/**
	 * Up to four sounds can play at once on the music stream; the four effect IDs loaded in
	 * onCreate come from this pool.
	 */
	SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // フルスクリーン
   		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
   		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
   		// requestWindowFeature has to come before any setContentView call, or Android throws.
   		requestWindowFeature(Window.FEATURE_NO_TITLE);
   		// 画面サイズ
   		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
   		Display disp = wm.getDefaultDisplay();
   		width = disp.getWidth();
   		// width and height must be read before DrawView is built, since its constructor derives w
   		// and h from them.
   		height = disp.getHeight();
   		// 値の保存用
   		pref = getSharedPreferences("DATA", MODE_PRIVATE);
   		
   		se_ok = soundPool.load(this, R.raw.button, 0);
   		se_error = soundPool.load(this, R.raw.error, 0);
   		se_are = soundPool.load(this, R.raw.are, 0);
   		se_yoi = soundPool.load(this, R.raw.yoi, 0);
   		                    
   		sv = new Surface(this);
   		dv = new DrawView(this);           
   		setContentView(dv); //タイトル表示
   		
   		//ランキングから戻ってきた時の処理
   		r_flag = pref.getBoolean("rank_flag", false);
   	   	if(r_flag){
   	   		r_flag = false;
			ranking_flag = false;
   			title_flag = true;
   			Editor e = pref.edit();
   	   		e.putBoolean("rank_flag", r_flag);
   	   		// commit writes synchronously, so the cleared flag is stored before the process is
   	   		// killed and the next launch opens the title normally.
   	   		e.commit();
   	   		android.os.Process.killProcess(android.os.Process.myPid());
   	   	}
   	 
   	    // banner
   	    AdmobModel.callAdImmediately(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
				  Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    } 

    @Override
    protected void onStart() {
        super.onStart();

        I2WAPI.getInstance().trackEvent("open",null);

    }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Back on key down ends the whole process, except on the ranking screen, where the
			// event goes on to the default handling.
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				if(!ranking_flag){
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
			break;
		}
		return super.dispatchKeyEvent(e);
	}
	
	public void onUserLeaveHint() {
		// When the user leaves the app (e.g. with Home), the ranking screen falls back to the
		// title, the title stays as it is, and any other state kills the process.
		if(ranking_flag) {
			ranking_flag = false;
			title_flag = true;
			}
		else{
			if(!title_flag) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		
	}
	
	public void onResume() { 
		super.onResume(); 
	};
	
	public void onPause() { 
		super.onPause(); 
	};
	
	
	Intent ranking = new Intent();

	/**
	 * Each hit test scales a 480x800 design rectangle; on a 720x1280 screen (w=1.5, h=1.6),
	 * start() accepts x in 45..675 and y in 1064..1152.
	 */
	public boolean start(){ return x > 30*w && y > 665*h && x < 450*w && y < 720*h; }
	
	public boolean ranking(){ return x > 105*w && y > 360*h && x < 180*w && y < 570*h; }
	public boolean appc(){ return x > 20*w && y > 360*h && x < 90*w && y < 570*h; }
	
	public boolean score(){ return x > 60*w && y > 130*h && x < 220*w && y < 550*h; }
	public boolean combo(){ return x > 260*w && y > 130*h && x < 430*w && y < 550*h; }
	
	public boolean top(){ return x > 150*w && y > 670*h && x < 335*w && y < 725*h; }
	
	/**
	 * left and right are disjoint, with a gap from 300 to 310, so a tap fires at most one button
	 * and a tap in the gap fires neither.
	 */
	public boolean left(){ return x > 130*w && y > 617*h && x < 300*w && y < 725*h; }
	public boolean right(){ return x > 310*w && y > 617*h && x < 480*w && y < 725*h; }
	
	
	public boolean onTouchEvent (MotionEvent event) {
		x = event.getX();
		y = event.getY();
		// Only ACTION_DOWN is handled, and the method returns false for every event.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			// タイトル画面でのタッチ処理
			if(title_flag){
				if(start()) {
					// ゲーム開始
					title_flag = false;
					sv.countset();
					setContentView(sv); // ゲーム画面に遷移
					// in-game banner
					AdmobModel.callAdImmediately(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					// The break leaves the switch, so the same tap is not also tested by the
					// ranking, game or game-over blocks.
					break;
				} else {	
					// ランキング処理 
					if(ranking()){
						// Entering ranking falls through to the ranking block on this same tap,
						// but top() needs y above 670 while ranking() stops at 570, so it cannot
						// bounce straight back.
						title_flag = false;
						ranking_flag = true;
						dv.invalidate();
					}
					
					if(appc()){
						String developerId = "Sample Developer";
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// If no app handles the market scheme, the same search opens as a web URL
						// instead.
						try{
							String url = String.format("market://search?q=%s&c=apps", developerId); 
							intent.setData(Uri.parse(url));
							startActivity(intent);
						}catch(ActivityNotFoundException e){
							String url = String.format("https://play.google.com/store/search?q=%s&hl=zh-TW", developerId); 
							intent.setData(Uri.parse(url));
							startActivity(intent);
						}
					}
				}
			} 
			
			//ランキングモード
			if(ranking_flag){
				if(score()){
				}
				if(combo()){
				}
				if(top()){
					ranking_flag = false;
					title_flag = true;
					dv.invalidate();
				}
			}

			// ゲーム中のタッチ処理
			if(game_flag && !gameend_flag && !finish_flag) {
				// Presses count only while game_flag is set and neither end flag is.
				if(left()) gamebutton(0); if(right()) gamebutton(1);
			}

			// GAMEOVER処理
			if(finish_flag){
				// Any tap while finish_flag is set resets score, combo, flags, pictures and
				// princess_flag, then returns to the title view.
				sv.end();
				sv.scorereset();
				sv.score = 0;
				sv.combo = 0;
				sv.maxcombo = 0;
				sv.scrollscore = 0;
				title_flag = true;
				setContentView(dv); //タイトル表示
				game_flag = false;
				gameend_flag = false;
				finish_flag = false;
				fever_flag = false;
				event1_flag = false;
				event2_flag = false;
				event3_flag = false;
				event4_flag = false;
				sv.IMG[sv.ITEM].bitmap = sv.item1;
				sv.IMG[sv.STATUS].bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.status);
				sv.IMG[sv.BUTTON].bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button);
				princess_flag = 0;
				devil_flag = false;
				sv.princesschange();
				sv.devilchange();
				sv.panelset();
				//banner
		   	    AdmobModel.callAdImmediately(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			}
			break;
		}
		return false; 
	}
	
	/**
	 * During event 4 with event4_flag set, a press only sets b_time to s_time; otherwise i (0 for
	 * left, 1 for right) is compared with sv.item[1].
	 */
	public void gamebutton(int i){		
		//ミリオニドゥバグ or ボタン交換の処理
		if( event4_flag && sv.event == 4 ){ sv.b_time = sv.s_time; } // ミリオニドゥバグ
		else{
			if(sv.item[1] == i) { //ボタン=アイテムが合っている時
				sv.se_play(0);
				sv.score();
				sv.combo++;
				// combo is capped at 999. maxcombo rises by one only when combo passes it, which
				// keeps it equal to the best streak because combo grows in steps of one.
				if(sv.combo > 999) sv.combo = 999;
				if(sv.maxcombo<sv.combo) sv.maxcombo++;
				sv.itemmove();
				princess_flag++;
				
				//時間延長
				sv.b_time += 400;
				// Each hit adds 400, but b_time stays at most 10000 past s_time: at a gap of 9800,
				// the sum 10200 is cut back to 10000.
				if( sv.b_time - sv.s_time > 10000 ){ sv.b_time = sv.s_time + 10000;}
				
			}else{  //アイテムに合っていない時のペナルティ
				sv.se_play(1);
				// A miss resets combo, lowers princess_flag and takes 1500 off b_time with no
				// lower bound.
				sv.combo = 0;
				sv.itemmove();
				princess_flag--;
				//時間減少
				sv.b_time -= 1500;
			}
		}

		
		sv.comboimage();
		sv.devilchange();
		sv.princesschange();
		
		AdmobModel.callAdImmediately(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}       
}
