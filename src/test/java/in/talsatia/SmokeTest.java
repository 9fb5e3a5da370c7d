package in.talsatia;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowDisplaySurface.class)
public class SmokeTest {
	@Test
	public void titleIsDrawn() {
		Talsatia t = Robolectric.buildActivity(Talsatia.class).setup().get();
		t.dv.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertEquals(480, t.dv.img.getWidth());
		assertEquals(800, t.dv.img.getHeight());
	}
}
