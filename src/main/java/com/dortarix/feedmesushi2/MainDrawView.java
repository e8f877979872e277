/*
 * A SurfaceView whose own thread repaints the screen from static state held in Core: a stretched
 * background, the target item, each laser item's AR view, the current dish at the bottom centre,
 * and finally a rotated object item. Surface callbacks create and start the thread when the
 * surface appears, and stop and join it when the surface is destroyed; window focus pauses and
 * resumes it. Each frame locks the canvas, draws while holding the holder's monitor, and posts in
 * a finally block. getTranslatedCoor turns each item's E6 triple into a screen rectangle whose
 * position and size scale inversely with the first coordinate.
 */
package com.dortarix.feedmesushi2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MainDrawView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Render loop that runs while mRun is true; while paused it keeps looping without locking or
     * drawing the canvas.
     */
    class MainDrawThread extends Thread { 
        
        /**
         * Both flags are volatile because the UI thread writes them through setRunning and pause
         * while run reads them on this thread.
         */
        private volatile boolean mRun; 
        private SurfaceHolder mSurfaceHolder; 
        private volatile boolean isPaused;

        public MainDrawThread(SurfaceHolder surfaceHolder) { 

                mSurfaceHolder = surfaceHolder; 
        } 

        @Override
        public void run() { 	
        	Canvas c; 
            while (mRun) { 
                if (!isPaused) {
                	c = null;
                    try { 
                        // lockCanvas can return null, for example when the surface is not ready;
                        // doDraw ignores a null canvas and the finally block posts only a canvas
                        // that was actually locked.
                        c = mSurfaceHolder.lockCanvas(null); 
                        synchronized (mSurfaceHolder) { 
                            doDraw(c); 
                        } 
                    } finally { 
                        // do this in a finally so that if an exception is thrown 
                        // during the above, we don't leave the Surface in an 
                        // inconsistent state 
                        if (c != null) { 
                            mSurfaceHolder.unlockCanvasAndPost(c); 
                        } 
                    }
                
                }
            } 
        } 

        public void pause() { 
            this.isPaused = true; 
        } 
        
        /**
         * Also clears the pause, so regaining focus resumes drawing, and setRunning(false) lets
         * run exit after the current frame.
         */
        public void setRunning(boolean b) { 
            this.isPaused = false;
            mRun = b; 
        }
        /**
         * Intentionally empty; every draw method reads the size from the canvas on each frame
         * instead.
         */
        public void setSurfaceSize(int width, int height) { 
          
        } 


		/**
		 * Call order sets the layering, since later calls paint over earlier ones; an exception
		 * escaping one step skips the remaining steps for this frame only.
		 */
		private void doDraw(Canvas canvas) {
            if (canvas != null) {
	            try {
	            	drawBackground(canvas);
	            	drawTarget(canvas);
	            	drawAR(canvas);
	            	drawObject(canvas);
	            	
	            } catch (Exception e) {}
            }
		}

		/**
		 * A null source rect scales the whole bitmap to fill the canvas, ignoring its aspect
		 * ratio.
		 */
		private void drawBackground(Canvas canvas) {
			if (Core.background_bitmap != null) {
		    	RectF rect = new RectF();
		    	rect.top = 0;
		    	rect.bottom = canvas.getHeight(); 
		    	rect.left = 0;
		    	rect.right = canvas.getWidth();
            	canvas.drawBitmap(Core.background_bitmap, null, rect, null);
            }
		}
		private void drawTarget(Canvas canvas) {
	        if (Core.targetItem != null) {
	        	int canvas_width = canvas.getWidth();
	        	int canvas_height = canvas.getHeight();
	        	try {
	        		RectF rect;
	        		// A hit target is sized by hitwidth and hitheight instead of its normal width
	        		// and height.
	        		if (Core.targetItem.isHit) {
	        			rect = getTranslatedCoor(Core.targetItem.latE6, Core.targetItem.lngE6, Core.targetItem.lzzE6, canvas_width, canvas_height, Core.targetItem.hitwidth, Core.targetItem.hitheight);
	        		} else {
	        			rect = getTranslatedCoor(Core.targetItem.latE6, Core.targetItem.lngE6, Core.targetItem.lzzE6, canvas_width, canvas_height, Core.targetItem.width, Core.targetItem.height);
	        		}
	        		canvas.drawBitmap(Core.targetItem.bm, null, rect, null);
	        	} catch (Exception e) {}
	        }
		}
		
		private void drawObject(Canvas canvas) {
	        if (Core.objectItem != null) {
	        	int canvas_width = canvas.getWidth();
	        	int canvas_height = canvas.getHeight();
	        	try {
	        		RectF rect = getTranslatedCoor(Core.objectItem.latE6, Core.objectItem.lngE6, Core.objectItem.lzzE6, canvas_width, canvas_height, Core.objectItem.width, Core.objectItem.height);
	        		canvas.save(); 
	        		// Rotates about the rectangle's centre; save and restore keep the rotation
	        		// from affecting anything drawn later.
	        		canvas.rotate(Core.objectItem.degree, rect.centerX(), rect.centerY());
	        		canvas.drawBitmap(Core.objectItem.bm, null, rect, null);
	        		canvas.restore();
	        	} catch (Exception e) {}
	        }
		}
		  
		private void drawAR(Canvas canvas){
			
	        if(Core.laser_itemlist!=null){
		        RectF rect = new RectF();
		        int canvas_width = canvas.getWidth();
	        	int canvas_height = canvas.getHeight();
		        for(int i=0;i< Core.laser_itemlist.size();i++){
			        Core.ARView arView = Core.laser_itemlist.get(i).arView;
			        // Views whose latE6 is -1000 are skipped entirely.
			        if(arView != null && arView.latE6 != -1000){
			        	try {
			        		if (arView.isHit) {
			        			// Each index across the hit_lat, hit_lng and hit_lzz arrays is one
			        			// fragment; even indexes take a random bitmap from the first
			        			// broken list and odd ones from the second, chosen again on every
			        			// frame.
			        			for (int j=0; j<arView.hit_lat.length; j++) {
			        				Bitmap bm;
			        				if (j%2 == 0) {
			        					bm = Core.broken_dish_bitmap_list1.get(Core.rand.nextInt(Core.broken_dish_bitmap_list1.size()));
			        				} else{
			        					bm = Core.broken_dish_bitmap_list2.get(Core.rand.nextInt(Core.broken_dish_bitmap_list2.size()));
			        				}
			        				canvas.save();
							        rect = getTranslatedCoor(arView.hit_lat[j], arView.hit_lng[j], arView.hit_lzz[j], canvas_width,canvas_height, bm.getWidth(), bm.getHeight());
							        canvas.rotate(arView.tiltDeg, rect.centerX(), rect.centerY());
							        canvas.drawBitmap(bm, null, rect, null); 
							        canvas.restore();	
			        			}
			        		}	else if (arView.isGone){
			        			canvas.save();
				        		// The gone bitmap is also picked at random on every frame, while
				        		// an intact dish below keeps its fixed bmIdx.
				        		Bitmap bm = Core.gone_dish_bitmap_list.get(Core.rand.nextInt(Core.gone_dish_bitmap_list.size()));
						        rect = getTranslatedCoor(arView.latE6, arView.lngE6, arView.lzzE6, canvas_width,canvas_height, bm.getWidth(), bm.getHeight());
						        canvas.rotate(arView.tiltDeg, rect.centerX(), rect.centerY());
						        canvas.drawBitmap(bm, null, rect, null); 
						        canvas.restore();
			        		} else{
			        			canvas.save();
				        		Bitmap bm = Core.dish_bitmap_list.get(arView.bmIdx);
						        rect = getTranslatedCoor(arView.latE6, arView.lngE6, arView.lzzE6, canvas_width,canvas_height, bm.getWidth(), bm.getHeight());
						        canvas.rotate(arView.tiltDeg, rect.centerX(), rect.centerY());
						        canvas.drawBitmap(bm, null, rect, null); 
						        canvas.restore();
			        		}
		        		
		        	} catch (Exception e) {}
		        
			       }
		        } 
		        // Reuses rect to draw the current dish at its natural size, bottom-centred; on a
		        // 1080x1920 canvas a 200x150 bitmap lands at left 440, right 640, top 1770, bottom
		        // 1920.
		        rect.top = canvas_height - Core.dish_bitmap_list.get(Core.dishIndex).getHeight();
		        rect.bottom = canvas_height;
		        rect.right = canvas_width/2 + Core.dish_bitmap_list.get(Core.dishIndex).getWidth()/2;
		        rect.left = canvas_width/2 - Core.dish_bitmap_list.get(Core.dishIndex).getWidth()/2;
		        canvas.drawBitmap(Core.dish_bitmap_list.get(Core.dishIndex), null, rect, null); 
	        }
		}
    }
	 
    /**
     * d = latE6/10 acts as depth: larger d pulls items toward the centre and shrinks them. For
     * example, on 1080x1920, latE6 10000 gives d 1000; lngE6 500 gives w = 50*540/1000 + 540 =
     * 567; lzzE6 0 gives h = 1440 - 480 = 960; and the size becomes 500/1000, half the bitmap.
     */
    private RectF getTranslatedCoor(int latE6, int lngE6, int lzzE6, int canvas_width, int canvas_height, int bm_width, int bm_height){

    	float d = (float) (latE6/10.0);
		// Raises any d below 1e-6, including zero and negative values, so the divisions stay
		// finite; such tiny depths then hit the size cap below.
		if (d < 1.0E-006) {
			d = 1.0E-006F;
		}
		float w = (float) (lngE6/10.0 * (canvas_width/2.0) / d + (canvas_width/2.0));
		float h = (float) ((canvas_height/2.0 + canvas_height/4.0) - ((float) (d / 1000.0) * (canvas_height/4.0) + ((lzzE6 * 100) / d)));
		
		float wsize = (float) (500.0 * bm_width/d);
		float hsize = (float) (500.0 * bm_height/d);
		
		// Caps at double the natural size, which happens once d drops below 250; height is doubled
		// too so the aspect ratio holds.
		if(wsize > bm_width * 2){
			wsize = bm_width * 2;
			hsize = bm_height * 2;
		}
		
		return new RectF(w - wsize/2, h - hsize/2, wsize/2 + w, hsize/2 + h);
    }
    
    /** The thread that actually draws the animation */
    private MainDrawThread thread;
    
    public MainDrawThread getThread() { 
        return thread; 
    } 

    public MainDrawView(Context context) {
        super(context);
        
        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

    }

    @Override 
    public void onWindowFocusChanged(boolean hasWindowFocus) { 
        // Focus loss pauses the thread; regaining focus resumes it (setRunning also clears the pause).
        if (!hasWindowFocus && thread != null) { 
            thread.pause(); 
        } else if (thread != null) {
            thread.setRunning(true);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        if (thread != null) {
            thread.setSurfaceSize(width, height);
        }
    }

    /**
     * A new thread is made on each surface creation because a Java Thread cannot be started twice.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //Makes a new animation thread
        thread = new MainDrawThread(holder); 
        thread.setRunning(true); 
        thread.start();   
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { 
        // ends the animation thread
        if (thread != null) {
            // join is retried until it completes, with interrupts ignored, so this callback
            // returns only after the thread has stopped touching the surface.
            boolean retry = true; 
            thread.setRunning(false); 
            while (retry) { 
                try { 
                    thread.join(); 
                    retry = false;
                } catch (InterruptedException e) { 
                } 
            } 
        }
    }
}
