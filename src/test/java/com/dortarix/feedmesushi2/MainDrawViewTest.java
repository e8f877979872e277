/*
 * Drives MainDrawView without a real window. Each test resets Core's static state, starts
 * MainActivity with Robolectric, puts dishes or items into Core, calls surfaceCreated with a
 * holder that copies every posted canvas, and checks pixel colours. Native graphics mode makes the
 * drawing real, so pixel positions test the view's placement and scaling. The After step ends the
 * draw thread so threads do not leak between tests.
 */
package com.dortarix.feedmesushi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

/** Starts MainActivity, plays the window system's part with a surface over a bitmap, and reads the posted frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainDrawViewTest {

    // The placeholder art's colours.
    static final int BACK = 0xFF203060, S1 = 0xFFE03030, S2 = 0xFF30C040;
    static final int BROKEN1 = 0xFFF08010, BROKEN2 = 0xFFC030C0, GONE = 0xFFA0A0A0;

    /** An 800x800 surface that keeps a copy of each posted frame. */
    static class BitmapSurfaceHolder implements SurfaceHolder {
        /**
         * Every lockCanvas wraps this same bitmap, so nothing clears it between frames; a frame
         * shows only what the view draws over the previous one.
         */
        final Bitmap surface = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        Bitmap posted;
        int frames;

        public Canvas lockCanvas() { return new Canvas(surface); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        /**
         * Copying under the monitor hands awaitFrame a snapshot the draw thread cannot alter, and
         * notifyAll wakes a waiting test as soon as a frame lands.
         */
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            posted = surface.copy(Bitmap.Config.ARGB_8888, false);
            frames++;
            notifyAll();
        }
        synchronized int frames() { return frames; }
        /**
         * Waits in 100 ms steps for up to 10 s and fails if no frame came; once any frame exists
         * it returns the latest copy at once.
         */
        synchronized Bitmap awaitFrame() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (frames == 0 && System.currentTimeMillis() < end) {
                wait(100);
            }
            assertTrue("no frame posted", frames > 0);
            return posted;
        }
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        public Surface getSurface() { return null; }
        public Rect getSurfaceFrame() { return new Rect(0, 0, 800, 800); }
    }

    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();
    private MainDrawView view;

    @Before
    public void startActivity() {
        // Core is static, so state left by an earlier test would leak into this one; the art lists
        // need no reset because onCreate reassigns them.
        Core.laser_itemlist = new ArrayList<Core.LaserItem>();
        Core.targetItem = null;
        Core.objectItem = null;
        Core.dishIndex = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (MainDrawView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void destroySurface() throws InterruptedException {
        destroyWithin(10000);
    }

    /** Calls surfaceDestroyed on another thread; true when it returned and the draw thread ended in time. */
    private boolean destroyWithin(long millis) throws InterruptedException {
        // Run apart from the test thread so that a surfaceDestroyed which never returns is caught
        // by the join timeout rather than hanging the suite.
        Thread destroyer = new Thread(() -> view.surfaceDestroyed(holder));
        destroyer.start();
        destroyer.join(millis);
        return !destroyer.isAlive() && (view.getThread() == null || !view.getThread().isAlive());
    }

    private Bitmap drawFrame() throws InterruptedException {
        // Called by hand because this holder ignores addCallback, so no window system will call
        // it.
        view.surfaceCreated(holder);
        return holder.awaitFrame();
    }

    /**
     * Other fields keep their defaults, so bmIdx is 0 and the dish is expected in s1's colour
     * unless the caller changes it.
     */
    private static Core.ARView addDish(int latE6, int lngE6, int lzzE6) {
        Core.LaserItem item = new Core.LaserItem();
        item.arView = new Core.ARView();
        item.arView.latE6 = latE6;
        item.arView.lngE6 = lngE6;
        item.arView.lzzE6 = lzzE6;
        Core.laser_itemlist.add(item);
        return item.arView;
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        return bm;
    }

    @Test
    public void startDrawsBackgroundAndCurrentDishAtBottomCentre() throws Exception {
        Bitmap frame = drawFrame();
        // Two background pixels far from any dish, then s1 at the bottom centre, with 400,740
        // bounding how far up it reaches.
        assertEquals(BACK, frame.getPixel(10, 10));
        assertEquals(BACK, frame.getPixel(790, 700));
        assertEquals(S1, frame.getPixel(400, 780));
        assertEquals(BACK, frame.getPixel(400, 740));
    }

    @Test
    public void dishIsPlacedAsInTheProjectionExample() throws Exception {
        addDish(10000, 1000, 0).bmIdx = 1;
        Bitmap frame = drawFrame();
        // Centred at 440,400 at half its 40 px size.
        assertEquals(S2, frame.getPixel(440, 400));
        assertEquals(S2, frame.getPixel(448, 400));
        assertEquals(BACK, frame.getPixel(452, 400));
        assertEquals(BACK, frame.getPixel(440, 388));
    }

    @Test
    public void closeDishIsCappedAtTwiceItsSize() throws Exception {
        addDish(1000, 0, 0);
        Bitmap frame = drawFrame();
        // d = 100: centred at 400,580, 80 px wide instead of 200.
        assertEquals(S1, frame.getPixel(436, 580));
        assertEquals(BACK, frame.getPixel(444, 580));
    }

    @Test
    public void targetAtHitSizeWhenHitAndObjectRotatedOnTop() throws Exception {
        Core.targetItem = new Core.Item();
        Core.targetItem.latE6 = 10000;
        Core.targetItem.width = Core.targetItem.height = 40;
        Core.targetItem.hitwidth = Core.targetItem.hitheight = 80;
        Core.targetItem.isHit = true;
        Core.targetItem.bm = solid(40, 40, 0xFFFFFFFF);
        Core.objectItem = new Core.Item();
        Core.objectItem.latE6 = 10000;
        Core.objectItem.width = 40;
        Core.objectItem.height = 8;
        Core.objectItem.degree = 90;
        Core.objectItem.bm = solid(40, 8, 0xFF000000);
        Bitmap frame = drawFrame();
        // The hit target spans 40 px about 400,400; the object, 20x4 turned upright, lies over it.
        assertEquals(0xFFFFFFFF, frame.getPixel(415, 400));
        assertEquals(BACK, frame.getPixel(425, 400));
        // Worked through: the 40x8 object at half size is 20x4, and turned 90 degrees it covers x
        // 398 to 402 and y 390 to 410, so 400,392 is black while 408,400 falls outside it but
        // inside the target's 380 to 420.
        assertEquals(0xFF000000, frame.getPixel(400, 392));
        assertEquals(0xFFFFFFFF, frame.getPixel(408, 400));
    }

    @Test
    public void eachDishStateDrawsItsOwnArt() throws Exception {
        Core.ARView hit = addDish(10000, 0, 0);
        hit.isHit = true;
        hit.hit_lat = new int[] {10000, 10000};
        hit.hit_lng = new int[] {-2000, 2000};
        hit.hit_lzz = new int[] {0, 0};
        addDish(20000, 0, 0).isGone = true;
        addDish(-1000, 0, 0);
        Bitmap frame = drawFrame();
        // At latE6 10000 the projection puts 40 px per 1000 lngE6 off centre, so the pieces at
        // -2000 and 2000 land at x 320 and 480.
        assertEquals(BROKEN1, frame.getPixel(320, 400));
        assertEquals(BROKEN2, frame.getPixel(480, 400));
        assertEquals("no whole dish where the hit one was", BACK, frame.getPixel(400, 400));
        // The gone dish at latE6 20000 is expected at y 200, above the hit one's row at 400.
        assertEquals(GONE, frame.getPixel(400, 200));
        assertEquals("latE6 -1000 is not drawn", BACK, frame.getPixel(400, 600));
    }

    @Test
    public void dishWithMissingArtIsSkippedAndTheRestDrawn() throws Exception {
        // Index 99 lies past the three dish bitmaps; the test expects that dish left out while the
        // next dish and the bottom dish still draw.
        addDish(10000, 0, 0).bmIdx = 99;
        addDish(20000, 0, 0).bmIdx = 1;
        Bitmap frame = drawFrame();
        assertEquals(BACK, frame.getPixel(400, 400));
        assertEquals(S2, frame.getPixel(400, 200));
        assertEquals(S1, frame.getPixel(400, 780));
    }

    @Test
    public void focusLossStopsPostingFramesUntilFocusReturns() throws Exception {
        drawFrame();
        view.onWindowFocusChanged(false);
        // The first wait lets any frame already under way post before counting; the second shows
        // no frame is posted while focus is lost, yet the thread stays alive.
        Thread.sleep(200);
        int frames = holder.frames();
        Thread.sleep(300);
        assertEquals(frames, holder.frames());
        assertTrue(view.getThread().isAlive());
        view.onWindowFocusChanged(true);
        Thread.sleep(300);
        assertTrue(holder.frames() > frames);
    }

    @Test
    public void surfaceDestroyedEndsTheThreadWhenDrawingAndWhenPaused() throws Exception {
        drawFrame();
        assertTrue("while drawing", destroyWithin(10000));
        // The holder already counts frames, so this awaitFrame returns the old copy at once; the
        // point is to restart drawing with surfaceCreated before pausing.
        drawFrame();
        view.onWindowFocusChanged(false);
        // Long enough for the JIT to compile the paused loop, where a plain flag is read only once.
        Thread.sleep(1000);
        assertTrue("after a pause", destroyWithin(10000));
    }
}
