/*
 * Draws Talsatia's title or ranking screen by scaling 480x800 artwork to the display, using flags
 * and scale factors held by the owning activity.
 */
package in.talsatia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.galnerel.talsatia.zhtw.R;

class DrawView extends View {
	
	private Talsatia act;				
	
	Bitmap img; 	// 画像入れ替え用
	Rect src,dst;
	int gallery;	// ギャラリーのどの写真を見ているか
	
	public DrawView(Context context){
		super(context);
		// The context must be a Talsatia, and its width and height must already be set, because
		// the scale factors are derived from them.
		act = (Talsatia)context;
		act.w = act.width/480f;   //resize for 480,800
		act.h = act.height/800f;
	}
	
	public void onDraw(Canvas c){
		c.drawColor(Color.BLACK);
		drawImage(c);
	}
	
	private void drawImage(Canvas c){
		// When neither flag is set, the bitmap decoded on the previous draw is drawn again.
		if(act.title_flag) 		  img = BitmapFactory.decodeResource(getResources(), R.drawable.title);
		if(act.ranking_flag)      img = BitmapFactory.decodeResource(getResources(), R.drawable.ranking);
		src = new Rect(0,0,480,800);
		// On a 720x1280 screen, w=1.5 and h=1.6, so dst becomes 720x1280.
		dst = new Rect(0,0,(int)(480*act.w),(int)(800*act.h));
		c.drawBitmap(img, src, dst, null); 
	}
	

    
}
