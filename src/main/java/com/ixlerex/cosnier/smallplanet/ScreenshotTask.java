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
        
    // Share flag
    private final boolean share;
        
    // A progress dialog dismissed once the bitmap is rendered if the share flag is set
    private final ProgressDialog progressDialog;
    
	// Flag passed to the save job to share the picture instead of saving it to the gallery
    private final boolean shareText;
	 
    //*************************************************************************
    // CONSTRUCTION
    //*************************************************************************
    
    // Constructor
    ScreenshotTask(OpenGLActivity glActivity,
    				   OpenGLActivity uiActivity,
    				   boolean share, 
    				   ProgressDialog progressDialog,
    				   boolean shareText)
    {
    	// Only stores references. share and progressDialog are used while rendering; shareText is
    	// what SaveBitmapTask receives as its own share flag.
    	super();
    	
        this.glActivity = glActivity;
        this.uiActivity = uiActivity;
        this.share = share;
        this.progressDialog = progressDialog;
        this.shareText = shareText;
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
        final Bitmap bitmap = glActivity.sceneState.renderToBitmap(bufferWidth, bufferHeight, share, progressDialog);
        
        // Hide progress dialog
        if (share)
        	progressDialog.dismiss();
        
        // Dispatch an asynchronous job to the UI thread to save the screenshot to the external storage
        uiActivity.runOnUiThread(new SaveBitmapTask(this, bitmap, shareText, uiActivity));
    }
}
