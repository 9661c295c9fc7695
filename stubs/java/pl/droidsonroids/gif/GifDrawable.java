// Stand-in for android-gif-drawable's GifDrawable (its native code cannot load on a JVM): shows the first frame, and once started reports a played animation.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends Drawable {
    private final Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<AnimationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completed = new Runnable() {
        @Override
        public void run() {
            for (AnimationListener listener : listeners) {
                // Always loop 0 here; the library counts loops.
                listener.onAnimationCompleted(0);
            }
        }
    };

    public GifDrawable(Resources res, int id) throws IOException {
        frame = BitmapFactory.decodeResource(res, id);
        if (frame == null) {
            throw new IOException("cannot decode resource " + id);
        }
    }

    /** The one frame plays at once: the listeners hear of its end after the caller returns. */
    public void start() {
        handler.removeCallbacks(completed);
        handler.post(completed);
    }

    public void stop() {
        handler.removeCallbacks(completed);
    }

    /** Only the first frame is kept, so every frame shows it. */
    public void seekToFrame(int frameIndex) {
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
