package com.ixlerex.cosnier.smallplanet;

import android.content.Intent;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/*
 * Responsible for rendering the scene
 */
final class GLRenderer implements GLSurfaceView.Renderer 
{
	// The original activity
    private OpenGLActivity activity;
	
	//*************************************************************************
	// 	CONSTRUCTION
	//*************************************************************************
    
	// Constructor used by the activity
    GLRenderer(OpenGLActivity activity)
	{
		super();
		
		this.activity = activity;
	}
    
	//*************************************************************************
	// 	IMPLEMENTATION OF RENDERER INTERFACE
	//*************************************************************************
	
    // Renders the current frame
	@Override
	public final void onDrawFrame(GL10 unused) 
	{
		// Render the scene
		activity.sceneState.updateViewport();
	}

    // Called when the view is resized
	@Override
	public final void onSurfaceChanged(GL10 unused, int w, int h) 
	{
		// Remember the new dimensions
		activity.sceneState.viewWidth = w;
		// Only stored. No GL call is made here, so the new size takes effect on later frames.
		activity.sceneState.viewHeight = h;
	}
 
    // Called when the GL context is created
	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		// Dump OpenGL ES information to the debug log
		Log.i(null, "VERSION: " + GLES20.glGetString(GLES20.GL_VERSION));
		Log.i(null, "VENDOR: " + GLES20.glGetString(GLES20.GL_VENDOR));
		Log.i(null, "RENDERER: " + GLES20.glGetString(GLES20.GL_RENDERER));
		Log.i(null, "SHADING_LANGUAGE_VERSION: " + GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION));
		Log.i(null, "EXTENSIONS: " + GLES20.glGetString(GLES20.GL_EXTENSIONS));
		
		// Dump GL precision information
		int[] range = new int[2];
		// range receives two values and precision one. Each query overwrites both arrays, so each
		// log line must follow its own query.
		int[] precision = new int[1];
		GLES20.glGetShaderPrecisionFormat(GLES20.GL_VERTEX_SHADER, GLES20.GL_HIGH_FLOAT, range, 0, precision, 0);
		Log.i(null, "Vertex shader precision high float: range [-2^" + range[0] + ", 2^" + range[1] + "], precision 2^-" + precision[0]);
		GLES20.glGetShaderPrecisionFormat(GLES20.GL_VERTEX_SHADER, GLES20.GL_MEDIUM_FLOAT, range, 0, precision, 0);
		Log.i(null, "Vertex shader precision medium float: range [-2^" + range[0] + ", 2^" + range[1] + "], precision 2^-" + precision[0]);
		GLES20.glGetShaderPrecisionFormat(GLES20.GL_VERTEX_SHADER, GLES20.GL_LOW_FLOAT, range, 0, precision, 0);
		Log.i(null, "Vertex shader precision low float: range [-2^" + range[0] + ", 2^" + range[1] + "], precision 2^-" + precision[0]);
		GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_FLOAT, range, 0, precision, 0);
		Log.i(null, "Fragment shader precision high float: range [-2^" + range[0] + ", 2^" + range[1] + "], precision 2^-" + precision[0]);
		GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_MEDIUM_FLOAT, range, 0, precision, 0);
		Log.i(null, "Fragment shader precision medium float: range [-2^" + range[0] + ", 2^" + range[1] + "], precision 2^-" + precision[0]);
		GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_LOW_FLOAT, range, 0, precision, 0);
		Log.i(null, "Fragment shader precision low float: range [-2^" + range[0] + ", 2^" + range[1] + "], precision 2^-" + precision[0]);
		GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_INT, range, 0, precision, 0);
		Log.i(null, "Fragment shader precision high integer: range [" + range[0] + ", " + range[1] + "], precision " + precision[0]);
		GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_MEDIUM_INT, range, 0, precision, 0);
		Log.i(null, "Fragment shader precision medium integer: range [" + range[0] + ", " + range[1] + "], precision " + precision[0]);
		GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_LOW_INT, range, 0, precision, 0);
		Log.i(null, "Fragment shader precision low integer: range [" + range[0] + ", " + range[1] + "], precision " + precision[0]);

		// Debug dithering
		Log.i(null, "glIsEnabled(GL_DITHER) = " + (GLES20.glIsEnabled(GLES20.GL_DITHER) ? "true" : "false") + "\n");
		// Dither state is logged before and after disabling to show whether the driver applied the
		// change.
		Log.i(null, "glDisable(GL_DITHER)\n");
		GLES20.glDisable(GLES20.GL_DITHER);
		Log.i(null, "glIsEnabled(GL_DITHER) = " + (GLES20.glIsEnabled(GLES20.GL_DITHER) ? "true" : "false") + "\n");

		// Save the current view parameters
		String viewParams = null;
		// onSurfaceCreated also runs when the GL context is recreated, for example after a pause.
		// initialized then means the scene still holds objects from the old context.
		if (activity.sceneState.initialized)
		{
			// Must be read before releaseResources() so the reopened panorama keeps the previous
			// view.
			viewParams = activity.sceneState.getPlanetParameters();
			
			// Dispose all resources and re-create them below (GL context potentially invalid)
			activity.sceneState.releaseResources();
		}
		
		// Initialize base GL resources
		activity.sceneState.init();
		
		// Open the panorama from the intent
		final Intent intent = activity.getIntent();
		// Without a "message" extra, only base GL resources exist and no panorama is loaded.
		if (intent.hasExtra("message"))
		{
			final MapParams mapParams = (MapParams)intent.getSerializableExtra("message"); 
			activity.setLocation(mapParams.location);
			
			// Restore saved parameters for the new GL context 
			if (viewParams != null)
				mapParams.planetParameters = viewParams;
			
			// Load panorama
			mapParams.zoomLevel = activity.highMemory ? 3 : 2;
            // zoomLevel is 3 with highMemory, else 2, overwriting any value from the intent. The
            // menu refresh is posted because this runs on the GL thread, not the UI thread.
            activity.sceneState.loadPanorama(mapParams);
            
            // Invalidate menu
            activity.runOnUiThread(new InvalidateMenuTask(activity));
 		}
	}
}
