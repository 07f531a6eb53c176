/*
 * Connects an OpenGL ES 2 view to the native InfcLib engine. Touch and accelerometer input arrives
 * on the caller's thread and is queued in two concurrent queues. Each frame, the renderer drains
 * those queues into InfcLib on the GL thread, then calls infc_pulse. Static flags (ready_to_play,
 * ready_to_render, lowMemory, firstTime and the surface fields) are shared between the two
 * threads. The first surface change calls InfcLib.init; later changes call opengl_hosed.
 */
package com.privelio.rabbit;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class InfcView extends GLSurfaceView
{

	// C++ is the beast master
	public static boolean ready_to_play = true;
	/**
	 * The renderer sets this once a surface size is known. set_ready_to_play checks it so that
	 * continuous rendering restarts only when a surface exists.
	 */
	public static boolean ready_to_render = false;

	/**
	 * Raised by onLowMemory, then read and cleared in the next onDrawFrame on the GL thread, which
	 * passes memoryCritical along.
	 */
	public static boolean lowMemory = false;
	public static boolean memoryCritical = false;
	
	
	/**
	 * Filled by onTouchEvent and accelerate and emptied by onDrawFrame, so producer and consumer
	 * run on different threads without locking.
	 */
	ConcurrentLinkedQueue<touch_event> touches = new ConcurrentLinkedQueue<touch_event>();
	ConcurrentLinkedQueue<accel_event> accels = new ConcurrentLinkedQueue<accel_event>();
	
	class touch_event
	{
		/**
		 * Phase codes as mapped in onTouchEvent: 0 cancel, 1 down, 2 move or unchanged, 3 up.
		 */
		int phase;
		long time;
		float viewx;
		float viewy;
		int finger;
	}
	
	class accel_event
	{
		float x, y, z;
		long time;
	}
	

	// ========================= TOUCHES / ACCEL ========================
	private void touch( int phase, long time, float viewx, float viewy, int finger )
	{
		touch_event e = new touch_event();
		e.phase = phase;
		e.time = time;
		e.viewx = viewx;
		e.viewy = viewy;
		e.finger = finger;
		touches.add(e);
	}
	
	/**
	 * Every pointer in the event is queued on each call. For a pointer down or up, only the
	 * pointer at actionindex gets phase 1 or 3, and the others get phase 2. For example, when a
	 * second finger lands at index 1, pointer 0 is queued as 2 and pointer 1 as 1.
	 */
	@Override public boolean onTouchEvent( MotionEvent event )
	{
		int actioncode = event.getAction() & MotionEvent.ACTION_MASK;
		int actionindex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

		for ( int i = 0; i < event.getPointerCount(); i++ )
		{
			if ( actioncode == MotionEvent.ACTION_DOWN )
			{
				touch( 1, event.getEventTime(), event.getX(i), event.getY(i), event.getPointerId(i) );
			}
			else if ( actioncode == MotionEvent.ACTION_UP )
			{
				touch( 3, event.getEventTime(), event.getX(i), event.getY(i), event.getPointerId(i) );
			}
			else if ( actioncode == MotionEvent.ACTION_MOVE || actioncode == MotionEvent.ACTION_OUTSIDE )
			{
				touch( 2, event.getEventTime(), event.getX(i), event.getY(i), event.getPointerId(i) );
			}
			else if ( actioncode == MotionEvent.ACTION_CANCEL )
			{
				touch( 0, event.getEventTime(), event.getX(i), event.getY(i), event.getPointerId(i) );
			}
			// multitouch: pointer down
			else if ( actioncode == MotionEvent.ACTION_POINTER_DOWN )
			{
				touch( i == actionindex ? 1 : 2, event.getEventTime(), event.getX(i), event.getY(
						i ), event.getPointerId( i ) );
			}
			// multitouch: pointer up
			else if ( actioncode == MotionEvent.ACTION_POINTER_UP )
			{
				touch( i == actionindex ? 3 : 2, event.getEventTime(), event.getX(i), event.getY(
						i ), event.getPointerId( i ) );
			}

		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	
	public void accelerate( float x, float y, float z )
	{
		accel_event e = new accel_event();
		// uptimeMillis uses the same clock as MotionEvent.getEventTime, so touch and accelerometer
		// times are comparable.
		e.time = SystemClock.uptimeMillis();
		// Each axis is scaled by -0.1, so a reading of 9.8 becomes -0.98.
		e.x = -0.1f * x;
		e.y = -0.1f * y;
		e.z = -0.1f * z;
		accels.add(e);
	}


	// Resumes continuous rendering and audio when becoming ready to play after a surface is available.
	synchronized void set_ready_to_play(boolean is_ready_to_play)
	{
		// Acts only on a false-to-true change while a surface exists. Otherwise it just records
		// the flag, which onSurfaceChanged reads later.
		if ( is_ready_to_play && !ready_to_play && ready_to_render )
		{
			setRenderMode(RENDERMODE_CONTINUOUSLY);
			InfcLib.resume_audio();
			requestRender();
		}
		ready_to_play = is_ready_to_play;
	}
	synchronized void onLowMemory(boolean critical)
	{
		lowMemory = true;
		memoryCritical = critical;
	}
	
	
	/**
	 * Surface size is kept so a deferred init in onDrawFrame uses the latest width and height.
	 * steadyCounter counts frames since a deferred surface change.
	 */
	static int surfaceWidth;
	static int surfaceHeight;
	static boolean firstTime = true;
	static boolean surfaceChanged = false;
	static int steadyCounter = 0;
	
	
	public InfcView(Context context)
	{
		super(context);
		init();
	}

	// ========================== INIT OPENGL ===========================
	private void init()
	{
		getHolder().setFormat( PixelFormat.TRANSLUCENT );
		setEGLContextFactory( new ContextFactory() );
		setEGLConfigChooser( new ConfigChooser() );
		// GLSurfaceView requires the config chooser and context factory to be set before
		// setRenderer, which starts the GL thread.
		setRenderer( new Renderer( this ) );
	}

	
	private static class Renderer implements GLSurfaceView.Renderer
	{
		InfcView parent;
		Renderer( InfcView p ) { parent = p; }
		
		public boolean deferStartup()
		{
			return ( Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire") );
		}	
		

		public void onSurfaceCreated( GL10 gl, EGLConfig config )
		{
		}

		public void onSurfaceChanged( GL10 gl, int width, int height )
		{
			gl.glViewport( 0, 0, width, height );
			
			// Each change resets steadyCounter to 0 so onDrawFrame waits again. After a deferred
			// start completes, the counter stays above 2, and later changes take the immediate
			// path.
			if ( deferStartup() && steadyCounter < 2 )
			{
				surfaceChanged = true;
				surfaceWidth = width;
				surfaceHeight = height;
				steadyCounter = 0;
			}
			else
			{
			
				if ( firstTime )
					InfcLib.init(width, height);
				else
				{
					InfcLib.opengl_hosed();
		
					// When not ready to play, frames stop until set_ready_to_play switches back to
					// continuous mode.
					if ( !ready_to_play )
						parent.setRenderMode(RENDERMODE_WHEN_DIRTY);
					else
					{
						parent.requestRender();
						InfcLib.resume_audio();
					}
				}
				firstTime = false;
			}
			ready_to_render = true;
		}

		public void onDrawFrame( GL10 gl )
		{

			if ( lowMemory )
			{
				InfcLib.low_memory(memoryCritical);
				lowMemory = false;
			}
			
			// Kindle Fire: while the surface is being redone, wait a few frames before
			// (re)initialising and only draw blank frames meanwhile.
			if ( deferStartup() && surfaceChanged)
			{
				steadyCounter++;
				
				// For example, a change resets the counter to 0. Frames 1 and 2 only clear the
				// screen, and frame 3 does the init. In the not-ready branch surfaceChanged stays
				// true, so opengl_hosed repeats on each later frame.
				if ( steadyCounter > 2 )
				{
					
					if ( firstTime )
					{
						InfcLib.init( surfaceWidth, surfaceHeight);
						firstTime = false;
						surfaceChanged = false;
					}
					else
					{
						InfcLib.opengl_hosed();
			
						if ( !ready_to_play )
							parent.setRenderMode(RENDERMODE_WHEN_DIRTY);
						else
						{
							parent.requestRender();
							InfcLib.resume_audio();
							surfaceChanged = false;
						}
					}
				}
				// draw blank.
				gl.glClearColor(0, 0, 0, 0);
				gl.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);
				return;
			}
			
			
			// Touches take priority: an accelerometer event is taken only when the touch queue is
			// empty. When both are empty, infc_pulse runs. If it returns false, the thread sleeps
			// 7 ms and polls again, so one frame can hold the GL thread and pick up input arriving
			// meanwhile.
			while ( true )
			{
				touch_event te = parent.touches.poll();
				
				if ( te == null )
				{
					// no more touch events, do accelerometers
					accel_event ae = parent.accels.poll();
					if ( ae == null )
					{
						// no more accel events, go for the update
						if ( InfcLib.infc_pulse() )
							return;
							
						try { Thread.sleep(7L); }
						catch ( InterruptedException ignore ) {}
					}
					else
					{
						InfcLib.accelerate( ae.time, ae.x, ae.y, ae.z );
					}
				}
				else
				{
					InfcLib.touch( te.phase, te.time, te.viewx, te.viewy, te.finger );
				}
			}
		}
	}

	private static class ContextFactory implements GLSurfaceView.EGLContextFactory
	{
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		public EGLContext createContext( EGL10 egl, EGLDisplay display, EGLConfig eglConfig )
		{
			checkEglError( "Before eglCreateContext", egl );
			// The value 2 requests an OpenGL ES 2 context, matching the ES2 bit in ConfigChooser.
			int[] attrib_list = {	EGL_CONTEXT_CLIENT_VERSION, 2,
									EGL10.EGL_NONE };
			EGLContext context = egl.eglCreateContext(	display, eglConfig, EGL10.EGL_NO_CONTEXT,
														attrib_list );
			checkEglError( "After eglCreateContext", egl );
			return context;
		}

		public void destroyContext( EGL10 egl, EGLDisplay display, EGLContext context )
		{
			egl.eglDestroyContext( display, context );
		}
	}

	private static void checkEglError( String prompt, EGL10 egl )
	{
		int error;
		// Drains and logs every pending EGL error. It only logs and never stops context creation.
		while ( ( error = egl.eglGetError() ) != EGL10.EGL_SUCCESS )
		{
			Log.e( "privelio", String.format( "%s: EGL error: 0x%x", prompt, error ) );
		}
	}


	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
	{

		public ConfigChooser()
		{
		}

		private static int EGL_OPENGL_ES2_BIT = 4;
		/**
		 * Asks for at least 4 bits per colour channel and ES2 support. Depth is not requested
		 * here; chooseConfig filters on it afterwards.
		 */
		private static int[] s_configAttribs2 =
		{
			EGL10.EGL_RED_SIZE, 4,
			EGL10.EGL_GREEN_SIZE, 4,
			EGL10.EGL_BLUE_SIZE, 4,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};

		public EGLConfig chooseConfig( EGL10 egl, EGLDisplay display )
		{
			int[] num_config = new int[1];
			// The first call passes a null array and only counts the matches. The second call
			// fills the sized array.
			egl.eglChooseConfig( display, s_configAttribs2, null, 0, num_config );

			int numConfigs = num_config[0];

			if ( numConfigs <= 0 )
			{
				throw new IllegalArgumentException( "No configs match configSpec" );
			}

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig( display, s_configAttribs2, configs, numConfigs, num_config );
			// May return null if no matching config has a depth buffer of at least 16 bits.
			return chooseConfig( egl, display, configs );
		}

		public EGLConfig chooseConfig( EGL10	egl,
										EGLDisplay	display,
										EGLConfig[]	configs )
		{
			EGLConfig	bestconfig = null;
			int			bestscore = 0;

			for ( EGLConfig config : configs )
			{
				// Lower scores win, and ties keep the earlier config. Score is 16 times the colour
				// distance from 8 bits plus 8 times the depth distance from 24. For example,
				// RGB565 with depth 16 scores (3+2+3)*16 + 8*8 = 192, while RGB888 with depth 24
				// scores 0.
				int d = findConfigAttrib( egl, display, config, EGL10.EGL_DEPTH_SIZE, 0 );
				if ( d >= 16 )
				{
					int r = findConfigAttrib( egl, display, config, EGL10.EGL_RED_SIZE, 0 );
					int g = findConfigAttrib( egl, display, config, EGL10.EGL_GREEN_SIZE, 0 );
					int b = findConfigAttrib( egl, display, config, EGL10.EGL_BLUE_SIZE, 0 );

					int dr = Math.abs( r - 8 );// prefer 8 bits per channel
					int dg = Math.abs( g - 8 );
					int db = Math.abs( b - 8 );
					int score = dr + dg + db;

					score *= 16;

					score += Math.abs( d - 24 ) * 8;

					if ( bestconfig == null || score < bestscore )
					{
						bestconfig = config;
						bestscore = score;
					}
				}
			}
			return bestconfig;
		}

		private int findConfigAttrib( EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue )
		{
			// mValue is a reused one-element output buffer. A failed query returns defaultValue,
			// so a failed depth lookup gives 0 and excludes that config.
			if ( egl.eglGetConfigAttrib( display, config, attribute, mValue ) )
			{
				return mValue[0];
			}
			return defaultValue;
		}

		private int[] mValue = new int[1];
	}
}
