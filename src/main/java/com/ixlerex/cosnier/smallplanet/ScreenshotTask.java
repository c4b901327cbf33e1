package com.ixlerex.cosnier.smallplanet;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

/*
 * An asynchronous job to take a screenshot
 */
final class ScreenshotTask implements Runnable
{
	 // The original activity 
	 final OpenGLActivity glActivity;   
	
	// The activity which initiated the screenshot
    private final OpenGLActivity uiActivity;
        
    // CPU rendering flag
    private final boolean renderOnCpu;
        
    // A progress dialog dismissed once the bitmap is rendered if the CPU rendering flag is set
    private final ProgressDialog progressDialog;
    
	// Flag passed to the save job to share the picture instead of saving it to the gallery
    private final boolean share;
	 
    //*************************************************************************
    // CONSTRUCTION
    //*************************************************************************
    
    // Constructor
    ScreenshotTask(OpenGLActivity glActivity,
    				   OpenGLActivity uiActivity,
    				   boolean renderOnCpu, 
    				   ProgressDialog progressDialog,
    				   boolean share)
    {
    	// Only stores references. renderOnCpu and progressDialog are used while rendering; share is
    	// what SaveBitmapTask receives as its own share flag.
    	super();
    	
        this.glActivity = glActivity;
        this.uiActivity = uiActivity;
        this.renderOnCpu = renderOnCpu;
        this.progressDialog = progressDialog;
        this.share = share;
    }
    
    //*************************************************************************
	// 	RUNNABLE INTERFACE
	//*************************************************************************

    @Override
    public final void run()
    {
        // Calculate buffer size
        final float width = glActivity.glView.getWidth();
        final float height = glActivity.glView.getHeight();
        final float aspect = height / width;
        final int size = uiActivity.highMemory ? 2048 : 1024;
        // The view's longer side gets size pixels and the other side is scaled to keep the view's
        // shape, e.g. a 1080x1920 view with size 1024 renders 576x1024.
        final int bufferWidth = width < height ? (int)Math.floor(size / aspect) : size;
        // Square views take this branch too: 800x800 gives aspect 1 and a 1024x1024 buffer, while
        // 1920x1080 gives 1024x576.
        final int bufferHeight = !(width < height) ? (int)Math.floor(size * aspect) : size;
        
        // Render to memory bitmap
        final Bitmap bitmap = glActivity.sceneState.renderToBitmap(bufferWidth, bufferHeight, renderOnCpu, progressDialog);
        
        // Hide progress dialog
        if (renderOnCpu)
        	progressDialog.dismiss();
        
        // Dispatch an asynchronous job to the UI thread to save the screenshot to the external storage
        uiActivity.runOnUiThread(new SaveBitmapTask(this, bitmap, share, uiActivity));
    }
}
