/*
 * Replaces a SurfaceView's holder with a double-buffered Holder and fires its callbacks on attach
 * and detach. lockCanvas and unlockCanvasAndPost are synchronized on the holder, and lastFrame
 * copies under the same monitor, so a copy is never taken mid-swap. JobsTest holds this monitor to
 * catch the game thread inside lockCanvas. released is volatile because the main thread sets it
 * while the game thread reads it.
 */
package in.talsatia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's display surface for a SurfaceView: the holder calls surfaceCreated when the view
 * is attached to the window and surfaceDestroyed when it is detached, and lockCanvas draws on a
 * bitmap of the fixed size, or gives null once the surface is released after surfaceDestroyed.
 * The last whole frame posted is kept.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		// Cleared before surfaceCreated, so a surface attached again after a detach hands out
		// canvases again.
		holder.released = false;
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
	}

	@Implementation
	protected void onDetachedFromWindow() {
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
		// Set only after the surfaceDestroyed callbacks, so lockCanvas still works while they run
		// and returns null from then on.
		holder.released = true;
	}

	/** A copy of the last frame posted, or null before the first. */
	public Bitmap lastFrame() {
		synchronized (holder) {
			return holder.front == null ? null : holder.front.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	static class Holder extends FakeSurfaceHolder {
		/**
		 * 1x1 until setFixedSize is called.
		 */
		private int width = 1, height = 1;
		private Bitmap back, front;
		private volatile boolean released;

		@Override
		public void setFixedSize(int w, int h) {
			width = w;
			height = h;
		}

		@Override
		public synchronized Canvas lockCanvas() {
			if (released) return null;
			// The back bitmap is reused while the size holds. Each frame therefore draws over what
			// that buffer held two frames earlier.
			if (back == null || back.getWidth() != width || back.getHeight() != height) {
				back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(back);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// Posting swaps the buffers: the drawn back becomes front and the old front becomes
			// the next back. After the first post, back is null, and the next lockCanvas allocates
			// a new one.
			Bitmap shown = front;
			front = back;
			back = shown;
		}
	}
}
