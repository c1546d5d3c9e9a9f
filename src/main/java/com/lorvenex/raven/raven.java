/*
 * Runs an animated live wallpaper. The engine's Handler reposts a runnable every framerate
 * milliseconds, and each tick starts a DrawThread unless the previous one is still running. That
 * thread locks the surface canvas and draws the background. It then lets short-lived worker
 * threads (explosions, touch reactions) draw one step each on the same canvas, coordinated through
 * a mark/unmark map under the engine's monitor, and finally draws the foreground layers and posts
 * the canvas. Preferences pick the background, the frame delay and the visible layers; touches and
 * the accelerometer steer a swinging sprite through gravx, and homescreen offsets shift layers at
 * different rates.
 */
package com.lorvenex.raven;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Hands out a new myengine per wallpaper instance; mHandler is built with the constructing
 * thread's looper, so every posted mDrawWP runs there.
 */
public class raven extends WallpaperService {
	/**
	 * Preferences file that each engine reads at construction and listens to for later changes.
	 */
	public static final String SHARED_PREFS_NAME = "Catsettings";
	  private final Handler mHandler = new Handler();
	  private Context context = this;


	  @Override   
	     public void onCreate() {
	         super.onCreate(); 
	     }
	     @Override
	     public void onDestroy() {
	         super.onDestroy();
	          }
	     
	 @Override
	  public Engine onCreateEngine() {
	    return new myengine();
	  }
	 
	 
	  /**
	   * Keeps all frame state as engine fields; one DrawThread at a time runs tdraw, and worker
	   * threads reach the shared Canvas field c while tdraw sleeps in wait().
	   */
	  class myengine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		  Canvas c = null;
	    private final Paint mPaint = new Paint();
	    /**
	     * Touch coordinates stay at -1 except during a drag; drawTouchPoint ignores negative
	     * values.
	     */
	    private volatile float mTouchX = -1;
	    private volatile float mTouchY = -1;
	    private float mCenterX,mCenterY;
	    private String tag="wpi";
	    private boolean mVisible;
	    private volatile float mOffset;
	    /**
	     * Milliseconds between ticks and also the timeout of tdraw's wait loop; set to 100, 66 or
	     * 50 from listPref3.
	     */
	    private long framerate=50;
	    /**
	     * 1 while some worker in tmap has not yet drawn its step for the current frame; alldone
	     * resets it to 0.
	     */
	    private volatile int sig=0;
	    /**
	     * Homescreen pixel offset from onOffsetsChanged; layers use all of it, half of it or an
	     * eighth of it for parallax.
	     */
	    private volatile int xoff;
	    /**
	     * True while a DrawThread exists, so drawFrame never starts a second one.
	     */
	    private volatile boolean exist=false;
	    private volatile long mStartTime;    //время анимации, которое надо сохранить
	    private volatile long mTouchTime=0;
	    /**
	     * Time the last frame was posted; surface and offset callbacks draw early only when more
	     * than framerate ms have passed since then.
	     */
	    private volatile long mdrawTime=0;
	    private volatile int sizex,sizey;
	    /**
	     * Maps each live worker thread to 1 (may draw its next step this frame) or 0 (must wait);
	     * it is only changed through mark, unmark and remove.
	     */
	    private volatile Map<Thread, Integer> tmap
				= Collections.synchronizedMap(new HashMap<Thread, Integer>());  //кэш для тредов
	    /**
	     * stardrop, wait, sc, sg and dropy form the falling-sprite state machine in drawfp.
	     */
	    boolean stardrop=false;
	    int delayanim;
	    int rnd=0;
	    int wait=500;
	    int xdr,ydr;
	    boolean showstars  = true;
	    boolean showhearts = true;
	    /**
	     * Bitmaps are decoded and scaled once, on the first tdraw, using the surface size known at
	     * that moment.
	     */
	    volatile boolean notinit=true;
	    /**
	     * Ratios of the surface to a 480x800 layout; for 720x1280, scalx is 1.5 and scaly is 1.6,
	     * and every hard-coded position is multiplied by them.
	     */
	    private float scalx=1;
	    private float scaly=1;
	    /**
	     * eup, ec and yof drive the eye sway: yof changes by one per frame and flips direction
	     * after about 40*scaly frames.
	     */
	    volatile boolean eup = true;
	    boolean eyeanim=true;
	    volatile int ec=0;
	    volatile float yof=0;
	 
	    
	    private SensorManager mSensorManager = null;
	    
	    /**
	     * Lean value for the hanging sprite: accelerometer X reading, or +4/-4 after a touch.
	     */
	    private float gravx;
	    
	    private Bitmap img1 = null;
		private Bitmap bg   = null;
		private Bitmap bg2  = null;
		private Bitmap bg3  = null;
		private Bitmap r1   = null;
		private Bitmap r2   = null;
		private Bitmap s1   = null;
		private Bitmap img2 = null;
		private Bitmap img3 = null;
		private Bitmap img4 = null;
		private Bitmap img5 = null; 
		private Bitmap a3   = null;
		
		
		
		private SharedPreferences mPrefs;
		
	    
	    public final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	      public final Bitmap.Config FAST_BITMAP_CONFIG  = Bitmap.Config.RGB_565;

	    /**
	     * Frames counted since the last heart burst; a burst spawns when it reaches 20, so one
	     * every 21 frames.
	     */
	    int bdelay=0;
	    int fi=1;
	    
	    /**
	     * Current angle in degrees of the hanging sprite; it eases toward gravx*6 every frame.
	     */
	    float rot=-20;
	    int rotd=1;
	    
	    float acc=0;
	    
	    /**
	     * Frames since the last touch, capped at 10; the sensor listener only updates gravx once
	     * this exceeds 5.
	     */
	    int gravignor = 10;
	    
	    String list1="2";
	    String list2="1";
	    String list3="1";
	    
	    int ym1=0,ym2=0,xm1=0;
	    boolean drakk=true;
	    
	    private boolean lightn=false;
	    
	    Resources r = context.getResources();
	     /**
	      * Frame counter from 1 to 6 choosing between r1 and r2.
	      */
	     int ra=1;
	     /**
	      * Cloud offset in reference pixels; it grows by 3 per frame and wraps to 0 once it spans
	      * the screen width.
	      */
	     int xobl1 = 0;
	     int dropy=0;
	     
	     boolean clouds = true;
	     boolean rope = true;
	 
	    /**
	     * sc counts the 20 grow frames of a falling sprite; sg is true while that grow phase is
	     * still pending.
	     */
	    float sc=0;
	    boolean sg=true;
	    
	    myengine() {
	    	  mPaint.setColor(Color.WHITE);
	    	  mPaint.setAntiAlias(true);
	    	  mPaint.setStrokeWidth(2f);
	    	  mPaint.setStrokeCap(Paint.Cap.ROUND);
	    	  mPaint.setStyle(Paint.Style.STROKE);
	    	  
	    	  mStartTime = SystemClock.elapsedRealtime();
	    	  
	    	  mPrefs = raven.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    	  mPrefs.registerOnSharedPreferenceChangeListener(this);
	    	  // A null key just reloads every value, giving the fields their initial settings.
	    	  onSharedPreferenceChanged(mPrefs, null);
	    }
	    
	    
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

	        showstars  = prefs.getBoolean("showstars", true);
	        showhearts	= prefs.getBoolean("showhearts", true);
	       drakk = prefs.getBoolean("drak", true);
	       clouds = prefs.getBoolean("clouds", true);
	       rope = prefs.getBoolean("rope", true);
	       list1=prefs.getString("listPref", "2");
	       list2=prefs.getString("listPref2", "1");
	       list3=prefs.getString("listPref3", "1");
	       
	       // Any listPref3 value other than "1" or "2" falls back to the fastest delay of 50 ms.
	       if(list3.equals("1"))
	       {
	    	   framerate=100;
	       }
	       else if(list3.equals("2"))
	       {
	    	   framerate=66;
	       }
	       else
	       {
	    	   framerate=50;
	       }
}
	    
	    @Override
	    public void onCreate(SurfaceHolder surfaceHolder) {
	      super.onCreate(surfaceHolder);
	    
	      mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

	    	setTouchEventsEnabled(true);
	      
	    }
	    
	    @Override
	    public void onDestroy() {
	      super.onDestroy();
	      // Stops sensor events and pending ticks before dropping bitmap references.
	      mSensorManager.unregisterListener(mACCListener);
	      mHandler.removeCallbacks(mDrawWP);
	      // A worker still waiting for its frame mark is interrupted, so it leaves tmap and ends.
	      synchronized (tmap) {
	    	  for (Thread t : tmap.keySet()) t.interrupt();
	      }
	      img1 = null;
	      bg   = null;
	      bg2  = null;
	      bg3  = null;
	      img2 = null;
	      img3 = null;
	      img4 = null;
	      img5 = null;
	      a3 = null;
	    }
		
	    @Override
	    public void onVisibilityChanged(boolean visible) {
	      mVisible = visible;
	      // Calling drawFrame here restarts the tick loop that onVisibilityChanged(false) or
	      // onSurfaceDestroyed stopped.
	      if (visible) {
	        drawFrame();
	      } else {
	        mHandler.removeCallbacks(mDrawWP);
	      }
	      // The accelerometer is listened to only while the wallpaper shows, so hidden wallpapers
	      // get no sensor callbacks.
	      if(visible){
	    	  final Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    	  mSensorManager.registerListener(mACCListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);}
	          else{
	    	  mSensorManager.unregisterListener(mACCListener);}
	    }
	    
	    @Override
	    public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
	        int height) {
	      super.onSurfaceChanged(holder, format, width, height);
	      mCenterX= width/2f;
	      mCenterY= height/2f;
	      sizex=width;
	      sizey=height;
	      // Redraws at once only if the loop has not posted a frame within the last framerate ms,
	      // so resizes do not pile extra frames onto the loop.
	      if((SystemClock.elapsedRealtime()-mdrawTime)>framerate)
	    	  {
	    	  drawFrame();
	    	  }
	      
	    }
	    
	    @Override
	    public void onSurfaceCreated(SurfaceHolder holder) {
	      super.onSurfaceCreated(holder);
	    }
	    
	    @Override
	    public void onSurfaceDestroyed(SurfaceHolder holder) {
	      super.onSurfaceDestroyed(holder);
	      mVisible = false;
	      mHandler.removeCallbacks(mDrawWP);
	    }
	    
	    @Override
	    public void onOffsetsChanged(float xOffset, float yOffset,
	        float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
	      // The pixel offset is what the drawing reads.
	      mOffset = xOffset;
	     xoff = xPixelOffset;
	      if((SystemClock.elapsedRealtime()-mdrawTime)>framerate)
	    	  {
	    	  drawFrame();
	    	  }
	    }
	    // сохраним координаты тача для дальнейшей работы
	    @Override
	    public void onTouchEvent(MotionEvent event) {
	    	
	      // ACTION_DOWN, ACTION_UP and every other action clear the point, so only a moving finger
	      // triggers touch reactions.
	      if (event.getAction() == MotionEvent.ACTION_MOVE) {
	        mTouchX = event.getX();
	        mTouchY = event.getY();
	        
	      } else {
	        mTouchX = -1;
	        mTouchY = -1;
	        
	      }
	      super.onTouchEvent(event);
	    }
	    
	    
	    
	    void drawFrame() {
		    	// A tick that comes while the previous DrawThread is still inside tdraw skips
		    	// drawing and only reschedules.
		    	if(!exist)
		    	{
		    		  mHandler.removeCallbacks(mDrawWP); 
		    		  exist=true;
		    		  new DrawThread();
		    		  
		    	}
	    	mHandler.removeCallbacks(mDrawWP);
	      // Если объект видимый - рисуем
	      if (mVisible) {
	        // removeCallbacks just above keeps exactly one pending tick, however many callers
	        // invoke drawFrame.
	        mHandler.postDelayed(mDrawWP, framerate);
	      }
	    }
	    
	    
         /**
          * Renders a Drawable into a new bitmap of its intrinsic size with the given pixel format.
          */
         public Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) {
	  		int width = sprite.getIntrinsicWidth();
	  		int height = sprite.getIntrinsicHeight();
	  		Bitmap bitmap = null;
	  		
	  		try {
	  			bitmap = Bitmap.createBitmap(width, height,
	  					bitmapConfig);
	  		} catch (Exception oome) {
	  		}
	  		
	  		// If createBitmap threw, bitmap is still null when it reaches this Canvas constructor.
	  		Canvas canvas = new Canvas(bitmap);
	  		sprite.setBounds(0, 0, width, height);
	  		sprite.draw(canvas);
	  		return bitmap;
	  	}
         
         /**
          * RGB_565 uses 16 bits per pixel and has no alpha channel; loadBitmapn keeps full
          * ARGB_8888.
          */
         public Bitmap loadBitmapf(Drawable sprite) {
 			return loadBitmap(sprite, FAST_BITMAP_CONFIG);
 		}
         
         public Bitmap loadBitmapn(Drawable sprite) {
  			return loadBitmap(sprite, DEFAULT_BITMAP_CONFIG);
  		}
         
	 /*              Здесь начинается интересное
	  * 
	  *  само рисование и разные эффекты  
	  */
	    private final Runnable mDrawWP = new Runnable() {
	           @Override
	           public void run() {
	             // Each tick schedules the next one through drawFrame, so the loop only ends
	             // through removeCallbacks or mVisible being false.
	             drawFrame();
	           }
	         };
	    
	    
	        //  рисуем 
	         synchronized void tdraw() {
	    	        // Holding the engine monitor blocks every worker method until this thread
	    	        // calls wait(), which gives tdraw the order background, worker steps,
	    	        // foreground.
	    	        final SurfaceHolder holder = getSurfaceHolder();  
	    	      try {
	    	    	  // Runs on the first frame only; sizex and sizey must already be set by
	    	    	  // onSurfaceChanged or the scale factors become zero.
	    	    	  if(notinit){
						  System.gc();
						  bg   = BitmapFactory.decodeResource(r, R.drawable.bg);
						  bg2  = BitmapFactory.decodeResource(r, R.drawable.bg2);
						  bg3  = BitmapFactory.decodeResource(r, R.drawable.bg3);
						  r1   = BitmapFactory.decodeResource(r, R.drawable.r1);
						  r2   = BitmapFactory.decodeResource(r, R.drawable.r2);
						  s1   = BitmapFactory.decodeResource(r, R.drawable.s1);
						  img1 = BitmapFactory.decodeResource(r, R.drawable.img1);
						  img2 = BitmapFactory.decodeResource(r, R.drawable.img2);
						  img3 = BitmapFactory.decodeResource(r, R.drawable.img3);
						  img4 = BitmapFactory.decodeResource(r, R.drawable.img4);
						  img5 = BitmapFactory.decodeResource(r, R.drawable.img5);
						   a3   = BitmapFactory.decodeResource(r, R.drawable.a3);
						   
						   												// обрабатываем (делаем оригинальные изображения пригодными)
						   Matrix matrix2b=new Matrix();  
						   // bg becomes twice the surface width and exactly its height, leaving
						   // room for xoff to scroll it; the same matrix scales every sprite.
						   float scalex=(float)sizex / bg.getWidth()*2f;
						                               
						  float scaley=(float)sizey / bg.getHeight();
						  scalx=sizex / 480f;
						  scaly=sizey / 800f;
						  matrix2b.postScale(scalex, scaley);
						  
						        // A failed scale keeps the unscaled bitmap instead of leaving the
						        // field null.
						        try{bg   = Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix2b, true);}
						  		catch(Exception e){}
								try{bg2   = Bitmap.createBitmap(bg2, 0, 0, bg2.getWidth(), bg2.getHeight(), matrix2b, true);}
								catch(Exception e){}
								try{r1   = Bitmap.createBitmap(r1, 0, 0, r1.getWidth(), r1.getHeight(), matrix2b, true);}
								catch(Exception e){}
								try{s1   = Bitmap.createBitmap(s1, 0, 0, s1.getWidth(), s1.getHeight(), matrix2b, true);}
								catch(Exception e){}
								try{r2   = Bitmap.createBitmap(r2, 0, 0, r2.getWidth(), r2.getHeight(), matrix2b, true);}
								catch(Exception e){}
								try{bg3  = Bitmap.createBitmap(bg3, 0, 0, bg3.getWidth(), bg3.getHeight(), matrix2b, true);}
								catch(Exception e){}
								try{img1  = Bitmap.createBitmap(img1, 0, 0, img1.getWidth(), img1.getHeight(), matrix2b, true);}
								catch(Exception e){}
								try{img2  = Bitmap.createBitmap(img2, 0, 0, img2.getWidth(), img2.getHeight(), matrix2b, true);}
								catch(Exception e){}
								try{img3  = Bitmap.createBitmap(img3, 0, 0, img3.getWidth(), img3.getHeight(), matrix2b, true);}
								catch(Exception e){}
								try{img4  = Bitmap.createBitmap(img4, 0, 0, img4.getWidth(), img4.getHeight(), matrix2b, true);}
								catch(Exception e){}
								try{img5  = Bitmap.createBitmap(img5, 0, 0, img5.getWidth(), img5.getHeight(), matrix2b, true);}
								catch(Exception e){}
								try{a3  = Bitmap.createBitmap(a3, 0, 0, a3.getWidth(), a3.getHeight(), matrix2b, true);}
								catch(Exception e){}
		
                      
	    	    		 notinit=false;
	    	    	  }
	                 
	        	        // lockCanvas can return null (surface not ready); then nothing is drawn,
	        	        // but mdrawTime is still updated.
	        	        c = holder.lockCanvas();
	        	        if (c != null) {
	    	    	  
	    	    	  										//сам рисунок всего происходящего вынесен в drawbg
	    	    	  drawbg(c);
	    	          drawTouchPoint(c);
	    	                	  
	    	                // Marks every worker with 1 and wakes the waiters so workers may draw
	    	                // their next step onto this canvas.
	    	                allmark();
	    	        		notifyAll();
	    	        	  
	    	        		// The timed wait makes tdraw recheck at least every framerate ms until
	    	        		// alldone reports every worker finished.
	    	        		while(sig!=0)
	    	        		{
	    	        			alldone();
	    	        			try {
	    	        				wait(framerate);
	    	        			} catch (InterruptedException e) {
	    	        				e.printStackTrace();
	    	        			}
	    	        		}
	    	        		
	    	    	  
	                    }
	    	        
	
	        
	    	      } finally {
		        	  // The foreground is drawn after the worker steps, so it lies on top of
		        	  // explosions, then the canvas is posted.
		        	  if (c != null) drawfp(c);
	    	        if (c != null) holder.unlockCanvasAndPost(c);
	    	        mdrawTime=SystemClock.elapsedRealtime();
	    	      }
	    	      // Resets every worker to 0 so none draws again before the next frame's allmark.
	    	      allunmark();
	         }
	        
	        
	        
	        /**
	         * Draws the foreground layers in order: hanging sprite, eye, bg3, falling sprite,
	         * clouds, then the r1/r2 overlay.
	         */
	        void drawfp(Canvas c){    		//передний план - фон всегда рисуем первым
	        	
	        							// рисовать веревку, на ней лампа 
	        	if(rope)
	        	{
	        					Matrix matriximg1=new Matrix();
	        		
	        	
        		 // Moves the angle a tenth of the way to gravx*6; from -20 with gravx 4 (target
        		 // 24) it becomes -15.6.
        		 rot+=(gravx*6f-rot)/10f; 
        		 // The pivot lies far above the top edge, so the sprite swings like a pendulum.
        		 matriximg1.setRotate(rot,img1.getWidth()/2, -300);
	        	
				 matriximg1.postScale(0.8f, 0.8f);
				 matriximg1.postTranslate(50f*scalx+xm1*scalx, 0f*scaly+ym1*scaly+ym2*scaly);
				 
				 
				 // A second, gentler step in the same frame; continuing the example, -15.6 becomes
				 // -12.96.
				 rot+=(gravx*6f-rot)/15f;
				 
	        	
								c.drawBitmap(img5, matriximg1, null);
	        	}
								// рисуем глаз
							Matrix matriximg3=new Matrix();
						
								// yof runs 0, -1, ... -41 and back to 0 while scaly is 1, giving a
								// sway of up to about 2 degrees through yof/20.
								float yyof=1;
								
								if(eup){yyof=-1;}
								
								yof+=yyof;
								
								ec++;
								
								// ec passes 40*scaly after 41 frames at scaly 1, so the sway
								// reverses every 41 frames.
								if(ec>40f*scaly)
								{
									if(eup){eup=false;}else{eup=true;}
									ec=0;
								}
								
	        					//матрица своя на каждый кадр
	        	
				matriximg3.setRotate(yof/20f, 0f, img3.getHeight()/2);
				// xoff/8 is integer division, so this layer moves in whole-pixel steps at one
				// eighth of the scroll.
				matriximg3.postTranslate(-50f*scalx+xoff/8,0f*scaly);
				
									
				
				// lightn is true while any drawexpl call is running, so the eye swaps to img2
				// during explosions.
				if(lightn)	{
					// если есть взрыв - зажигаем глаз
					c.drawBitmap(img2, matriximg3, null);
				}
				else{
									c.drawBitmap(img3, matriximg3, null);
				}
								
								//матрица фона для фона
						Matrix matrixbg2=new Matrix();
							
				// bg3 scrolls at half the background's rate, with its top at 347 reference pixels.
				matrixbg2.postTranslate(xoff/2, 347f*scaly);
				
								c.drawBitmap(bg3, matrixbg2, null);
		
					   Paint paintd = new Paint();   
							  // Alpha 200 of 255 makes the falling sprite slightly translucent.
							  paintd.setAlpha(200);
					
					
							
						if(showstars){
							//начальный сдвиг капающего предмета		
						if(!stardrop)
						{
								// Starting from 500 the first drop begins at once; after a drop
								// ends, wait is 0, so one frame is skipped before the next drop.
								if (wait<1)
								{
									wait++;
								}
								else
								{
									stardrop=true;
									wait=0;
								}
					    	}
					       	   
					if(stardrop)
						       	  {
   		    	 
   		    	  										//рисуем паданье звезд
       		   float scald;
       		Matrix matrixdr=new Matrix();
       		   // Grow phase: 20 frames in which the sprite scales up in place before it starts to
       		   // fall.
       		   if(sc<20f & sg)
       		   {
       			   // A parabola peaking at sc=20: sc 0 gives 0, sc 10 gives 0.6, sc 19 gives about
       			   // 0.798, approaching the 0.8 used while falling.
       			   scald=0.8f*(-0.0025f*(sc-20f)*(sc-20f)+1f);

       			  matrixdr.setScale(scald, scald);
       			  matrixdr.postTranslate(360f*scalx+xoff/8, 390f*scaly+dropy*scaly+yof/3);

       			  c.drawBitmap(s1, matrixdr, paintd);

       			 sc++;
       		   }
       		   else
       		   {
       			   // When sc reaches 20 this branch resets it and clears sg, so later frames stay
       			   // in the fall phase.
       			   sc=0;
       			   sg=false;
       			   // sizey/3*2 uses integer division; at 800 px and scaly 1 the limit is 532, so
       			   // dropy runs 0 to 531 in steps of 3, 178 frames.
       			   if(dropy*scaly<sizey/3*2){
       				  matrixdr.setScale(0.8f, 0.8f);
       				  matrixdr.postTranslate(360f*scalx+xoff/8, 390f*scaly+dropy*scaly);

       		   c.drawBitmap(s1, matrixdr, paintd);
       		   
				    dropy+=3;
       			   }
       			   else
       			   {
       				   // Resetting stardrop and sg re-arms the pause and the grow phase for the
       				   // next drop.
       				   dropy=0;
       				   stardrop=false;
       				   sg=true;
       				   
       			   }
       			   
       			 
       		   }
						        	    		 
						        	  }
						   		}
	        	//рисуем облака
	        	
	        	if(clouds){
				        	        	// At scalx 1 and width 480, xobl1 climbs to 480 and wraps
				        	        	// to 0 on the next frame.
				        	        	if(xobl1*scalx<sizex){
				        	        		xobl1+=3;
				        	        	}
				        	        	else
				        	        	{
				        	        		xobl1=0;
				        	        	}
				        	        	
				        	        	Matrix matrixo1=new Matrix();
				        	        	
				        	        	// Three copies one screen width apart cover the surface
				        	        	// while the band slides right.
				        	        	matrixo1.postTranslate(xobl1*scalx,sizey/2);
				        	        	
				        	        
				        	        	Matrix matrixo2=new Matrix();
				        	        	
				        	        	matrixo2.postTranslate(xobl1*scalx-sizex,sizey/2);
				        	        	
				        	       
				        	        	Matrix matrixo3=new Matrix();
				        	        	
				        	        	matrixo3.postTranslate(xobl1*scalx-sizex*2,sizey/2);
				        	        	
										c.drawBitmap(img4, matrixo1, null);
										c.drawBitmap(img4, matrixo2, null);
										c.drawBitmap(img4, matrixo3, null);
	    								
	        	}
	        	if(drakk){
	        						Paint paintr = new Paint();   
										paintr.setAlpha(100);
									
										
										Matrix matrixr=new Matrix();
										
										matrixr.postTranslate(0f,0f);
										// ra 1 to 3 draws r1 and 4 to 6 draws r2, each at alpha
										// 100, then ra returns to 1: three frames each.
										if(ra<4)
										{
												c.drawBitmap(r1, matrixr, paintr);
												ra++;
										}
										else
										{
												c.drawBitmap(r2, matrixr, paintr);
												ra++;
												if(ra>6){ra=1;}
										}
					
	        	}
	        }
	        
	        //Фона
	        void drawbg(Canvas c){
	        	
	        	// Clearing to black first keeps old frames from showing through when listPref2
	        	// matches neither "1" nor "2".
	        	c.drawColor(Color.BLACK);
       	  		Matrix matrixbg=new Matrix();
		   				
    		// The full pixel offset moves the double-width background one to one with the
    		// homescreen scroll.
    		matrixbg.postTranslate(xoff, 0f);
		   				
    		
    		Matrix matriximg2=new Matrix();
			
			matriximg2.postTranslate(xoff/3, 0f);

			Matrix matrixfire=new Matrix();
					

			matrixfire.postTranslate(0f,299f*scaly);
			
			if(list2.equals("1")){
				
				 c.drawBitmap(bg, matrixbg, null);
       	  				  }
    		else if(list2.equals("2")){
									c.drawBitmap(bg2, matrixbg, null);
    					}
				
							// теперь создаем сердечки на фоне
				
					if(showhearts)
					{
						// One burst every 21 frames while the preference is on.
						if(bdelay==20)
						{
						bdelay=0;
						
						
								Random rangenb = new Random();
								
								// nextInt needs positive bounds, so this relies on sizex and sizey
								// being at least 1 and 3.
								int bx=rangenb.nextInt(sizex);
								int by=rangenb.nextInt(sizey/3);
								
								
								// The constructor already calls start(); the new thread blocks on
								// the engine monitor until tdraw waits, and by then mark has set
								// its entry to 1.
								mark(new threadexpl(bx, by,1));
					
					}
					else
					{
						bdelay++;
			
					}
					}
    				
    			// gravignor is counted in frames because drawbg runs once per frame; drawsc resets
    			// it to 0.
    			if(gravignor<10){
    					gravignor++;  //предусмотрел неактивность сенсора некоторое время
    					// после клика
    				}
	        }
	        
	        
	        //рисуем звезду
	        synchronized void drawstar(Canvas c, int stary, Thread t){
	        	
	        	// Draws s1 moving down in 5*scaly steps, one step per frame, then leaves tmap.
	        	Matrix matrix2=new Matrix();
	   		  	
		 	// The loop runs only while the surface is taller than 500*scaly; otherwise the thread
		 	// just removes itself.
		 	for(int i=0; i<sizey-500*scaly;i+=5*scaly){
		 		
   		 		// Blocks until allmark sets this thread's entry, tying each step to one frame.
   		 		while (tmap.get(t)==0){
   		 			
				    try {
				    	wait();
				    } catch (InterruptedException e) {
				    	remove(t); return;
				    }
				    
				}
		   		 									//матрица
		   		  matrix2.setTranslate(430*scalx+xoff, 500f*scaly+i);

					c.drawBitmap(s1, matrix2, null);
						
		   		 			// свобода
		   		 unmark(t);
		   		// After unmarking, alldone may clear sig, and notifyAll wakes tdraw to finish the
		   		// frame.
		   		alldone();
						
		   		 			// обрадовать
		   		 notifyAll();
		 	
		 	}
		 			// потом опять замкнуть
			
			remove(t);
					}
	        
	        
	        //рисуем облако
	        synchronized void drawstar2(Canvas c, int stary, Thread t) {

		  		 // Slides img4 right by 5*scalx per frame from one sprite width left of the
		  		 // screen, using the same frame handshake as drawstar.
		  		 Matrix matrix2 = new Matrix();
		 		Random rnge = new Random();
		 		int rnds = rnge.nextInt(3);
		 		
		 		// stary sets the row on which this sprite slides.
		 		matrix2.postTranslate(-img4.getWidth(), stary);

		 		for (int i = 0; i < sizex + img4.getWidth() + 50; i += scalx) {

		 			// матрица
		 			while (tmap.get(t) == 0) {

		 				try {
		 					wait();
		 				} catch (InterruptedException e) {
		 					remove(t); return;
		 				}

		 			}

		 			matrix2.postTranslate(5 * scalx, 0f * scaly);
		 			if (rnds == 1) {
		 				c.drawBitmap(img4, matrix2, null);
		 			} else if (rnds == 2) {
		 				c.drawBitmap(img4, matrix2, null);
		 			} else {
		 				c.drawBitmap(img4, matrix2, null);
		 			}
					
		 			// свобода
		 			unmark(t);

		 			alldone();

		 			// обрадовать
		 			notifyAll();

		 		}
		 		// потом опять замкнуть
				remove(t);
			}
	        
	        /**
	         * Fades a3 in over five frames at alpha 50, 100, 150, 200 and 250 around (xt, yt),
	         * then may queue a follow-up burst at the same spot.
	         */
	        synchronized void drawexpl(int xt, int yt, Thread t, int n)
			{
				// The eye switches to img2 while this runs.
				lightn=true;
				
				Matrix matrixd=new Matrix();
				matrixd.postTranslate(xt-a3.getWidth()/2, yt-a3.getHeight()/2);
				// Each pass waits for its frame mark, so the five alpha steps land on five
				// consecutive frames.
				for (int i=1; i<6; i++)
				{
					// матрица
		   		 	while (tmap.get(t)==0){
		   		 			
		 				try {
		 					wait();
		 				} catch (InterruptedException e) {
		 					remove(t); return;
		 				}
		 				
		 			}
				
		   		 	Paint pdrt = new Paint(); 
	   				 pdrt.setAlpha(50*i);
	   				 c.drawBitmap(a3, matrixd,pdrt);
								
		   		 			// свобода
		   		 	unmark(t);
		   		 	
						alldone();
		   		 			// обрадовать
						notifyAll();
							
			}
			
			// потом опять замкнуть
			
			remove(t);
			
			Random rnge = new Random();
			// nn is 0, 1 or 2, so a repeat with n=1 follows about one burst in three.
			int nn= rnge.nextInt(3);

			//иногда взрыв повторяется
			if(nn>1)
			{
				
			mark(new threadexpl(xt, yt,1));
			}
			// n=3 queues an n=2 burst and n=2 queues an n=3 burst, so such a chain alternates.
			if(n==3)
			{
				mark(new threadexpl(xt, yt,2));
			}
			if(n==2)
			{
				mark(new threadexpl(xt, yt,3));
			}
			
			// The thread has already left tmap, so tdraw no longer waits for it.
			lightn=false;

			}
	        
	        //касание
	        synchronized void drawsc(float xt, float yt, Thread t, Canvas c){
	        	
	        	// Picks the side by comparing with the reference midline moved by the current
	        	// lean: at scalx 1 and gravx 0 the split is at 240, at gravx 4 it is at 140.
	        	if(xt>(240f*scalx-gravx*25f*scalx)){
	        	gravx=4;
	        	}
	        	else
	        	{
	        		gravx=-4;
	        	}
	        	
	        	// Keeps accelerometer readings from overwriting the touch lean for the next six
	        	// frames.
	        	gravignor=0;
		 		// Still joins the frame handshake once, so the lean change is aligned with a frame
		 		// before the thread leaves tmap.
		 		while (tmap.get(t)==0){
				    try {
				    	wait();
				    } catch (InterruptedException e) {
				    	remove(t); return;
				    }
				}
		   		 		// свобода
		   		unmark(t);
		   		
				alldone();
		   		 		// обрадовать
				notifyAll();
				

			// Removing the finished thread keeps alldone's sum from waiting on it.
			remove(t);
					
	        }
	        
	        
	       
	        //краткий тач
	        void drawTouchPoint(Canvas c) {
	        
	          // Spawns at most one TouchThread per 100 ms of dragging.
	          if (   mTouchX >=0 && mTouchY >= 0 && (SystemClock.elapsedRealtime()-mTouchTime)>100 ) {
	        	   mTouchTime=SystemClock.elapsedRealtime();
	        	   mark(new TouchThread(c));
	        	   
	          }
	          
	        }
//========================  Monitor для synchronized tmap  ==============================
	        //проверка состояния тредов
	        synchronized void alldone(){
	        	// Sums the entries; only when every worker has unmarked does sig drop to 0, which
	        	// ends tdraw's wait loop.
	        	int si = 0;
	        	Iterator<Thread> it = tmap.keySet().iterator();
	        	while ( it.hasNext() ) {
	        		si+=tmap.get(it.next());
	        		}
	        	if (si==0){
	        		sig=0;
	        	}
	        }
	       
	        
	      //добавить  тред
	        synchronized void mark(Thread t){
	        	// Also used to register a new worker, which is then allowed to draw in the current
	        	// frame.
	        	tmap.put(t,1);
			}
	        
	      //снять отметку с треда
	        synchronized void unmark(Thread t){
	        	// 0 makes the thread block in its wait loop until the next allmark.
	        	tmap.put(t,0);
			}
	        //убрать тред из тапы
	        synchronized void remove(Thread t){
	        	// Removed threads no longer count toward alldone or get marked.
	        	tmap.remove(t);
			}
	        //пометили все
	        synchronized void allmark(){
	        	// sig is set to 1 only when at least one worker exists, so an empty map lets tdraw
	        	// skip the wait loop.
	        	Iterator<Thread> it2 = tmap.keySet().iterator();
	        	while ( it2.hasNext() ) {
	        		sig=1;
	        		mark(it2.next());
	        		}
	        	
	        }
	        //сняли отметку со всех
	        synchronized void allunmark(){
	        	// Also sets sig to 1 when workers exist, though the next allmark sets it again
	        	// anyway.
	        	Iterator<Thread> it2 = tmap.keySet().iterator();
	        	while ( it2.hasNext() ) {
	        		sig=1;
	        		unmark(it2.next());
	        		}
	        	
	        }
					
					//поток рисования
	        class DrawThread extends Thread{
		   		 		//ctor
		   		 		DrawThread(){
		   		 			// The thread starts inside the constructor and blocks on the engine
		   		 			// monitor if another thread holds it.
		   		 			start();
		   		 			}
						@Override
						public void run(){
							tdraw();
							// Clearing the flag lets the next tick start a new DrawThread.
							exist=false;
							}
						}
	        
	      //поток тача
	        class  TouchThread extends Thread{
		   		 	//ctor
		   		 TouchThread(Canvas c){
		   		 			// The constructor argument is not stored; run reads the engine's
		   		 			// canvas field c.
		   		 			start();
		   		 			}
		   		 	@Override
		   		 	public void run(){
		   		 			// Reads the touch point when the thread runs, not when it was created.
		   		 			drawsc(mTouchX, mTouchY,this,c);
		   		 			}
		   		 	}
			//поток взрыва
	        class  threadexpl extends Thread{
		   		 	//ctor
	        	int x,y;
	        	boolean con=true;
	        	int n;
		   		 threadexpl(int xt, int yt,int nn){
		   			 x=xt;
		   			 y=yt;
		   			 n=nn;
		   		 			// Fields are set before start() so run sees the burst's position and
		   		 			// chain value.
		   		 			start();
		   		 			
		   		 			}
		   		 	@Override
		   		 	public void run(){
		   		 			drawexpl(x,y,this,n);
		   		 		}
		   		 	}
			//поток звезды
	        class  threadstar extends Thread{
		   		 	//ctor
		   		 threadstar(Canvas c){
		   		 			// Starts drawing at once, using the engine's canvas field and the rnd
		   		 			// field as the row.
		   		 			start();
		   		 			}
		   		 	@Override
		   		 	public void run(){
		   		 			drawstar(c,rnd,this);
		   		 			}
		   		 	}
	        
	        // акселерометр
	        private final SensorEventListener mACCListener = new SensorEventListener() {
	            @Override
	            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	            @Override
	            public void onSensorChanged(SensorEvent event) {
	                
	            	// если прошло значительное время после последнего касания
	            	if(gravignor>5){
	                // values[0] is the acceleration along the device X axis in m/s², used directly
	                // as the lean value.
	                gravx = event.values[0]; //  координата X
	            	}
	            }
	        };
	  }
}
