package com.ixlerex.cosnier.smallplanet;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * An asynchronous job to save the screenshot to the external storage
 */
final class SaveBitmapTask implements Runnable
{
    // The original screenshot job
    private ScreenshotTask owner;
    
    // The bitmap to save
    private final Bitmap bitmap;
    
    // Share flag
    private final boolean share;
    
    // The activity which initiated the screenshot
    private final OpenGLActivity activity;
    
    //*************************************************************************
    // CONSTRUCTION
    //*************************************************************************
    
    // Constructor
    SaveBitmapTask(ScreenshotTask owner, Bitmap bitmap, boolean share, OpenGLActivity activity)
    {
    	super();
    	
        this.owner = owner;
        this.bitmap = bitmap;
        this.share = share;
        this.activity = activity;
    }
    
    //*************************************************************************
	// 	RUNNABLE INTERFACE
	//*************************************************************************
    
    @Override
    public final void run()
    {
        // Check if the screenshot was taken successfully and can be written
        if (bitmap == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Nothing is written when rendering returned no bitmap or external storage is not
            // mounted read-write.
            Toast.makeText(activity, owner.glActivity.getResources().getString(R.string.screenshot_failed), Toast.LENGTH_LONG).show();
            return;
        }
        
        // Build a filename based on the current date and time
        final String filenameNoExt = "SmallPlanet-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        
        // Write the screenshot to the external storage
        boolean success = false;
        // Stays null unless the file was built. It is only read when success is true, and that
        // needs this point to have been passed.
        String filename = null;
        try
        {
        	// Find the directory where to write the screenshot file
        	File saveDirectory;
        	// Sharing writes into the app's external cache directory. Saving writes into a
        	// SmallPlanet folder under the public Pictures directory.
        	if (share)
        		saveDirectory = new File(activity.getExternalCacheDir(), "");
        	else
        		saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SmallPlanet");
        	
        	// If the directory does not exists, create it
        	if (!saveDirectory.exists())
        		saveDirectory.mkdirs();
        	
        	// Build the file
            File file;
            // Temp files get a generated part between prefix and extension, so shares never reuse
            // a path. A gallery save is named exactly after the timestamp.
            if (share)
            	file = File.createTempFile(filenameNoExt, ".jpg", saveDirectory);
            else
            	file = new File(saveDirectory, filenameNoExt + ".jpg");
            filename = file.getAbsolutePath();
            
            // Write the bitmap to the file
            final FileOutputStream outStream = new FileOutputStream(file);
            try
            {
                // JPEG quality is 95 of 100. The bitmap is recycled after this block on every path,
                // so it must not be used past it.
                success = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
        } catch (Exception e) {
        	// Reported to the user below as a failure
        }
        
        // Dispose the bitmap
        bitmap.recycle(); 
        
        // Display a message to the user indicate whether the screenshot was taken successfully
        if (!success)
        {
            // Covers compress returning false and any exception while creating the directory, the
            // file or the stream.
            Toast.makeText(activity, owner.glActivity.getResources().getString(R.string.screenshot_failed), Toast.LENGTH_LONG).show();
        }
        else
        {
        	// If the user asked for sharing, just start an intent
        	if (share)
        	{
        		// Shared screenshots go to the chooser only and are not added to MediaStore.
        		final Intent intent = new Intent(Intent.ACTION_SEND);
        		intent.setType("image/jpeg");
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		intent.putExtra(Intent.EXTRA_SUBJECT, owner.glActivity.getResources().getString(R.string.bookmark_share_email_subject));
        		intent.putExtra(Intent.EXTRA_TEXT, activity.location);
        		// The receiving app reads the file through FileProvider, as it may not reach this app's folders
        		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(filename)));
        		owner.glActivity.startActivity(Intent.createChooser(intent, owner.glActivity.getResources().getString(R.string.bookmark_share_email_title)));
        	}
        	else
        	{
	            // Add the screenshot to the MediaStore database (visible from apps such as Gallery)
	            final ContentValues values = new ContentValues(3);
	            values.put(MediaStore.Images.ImageColumns.TITLE, filenameNoExt);
	            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
	            values.put(MediaStore.Images.ImageColumns.DATA, filename);
	            owner.glActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
	
	            // Display a message box to the user
	            Toast.makeText(activity, owner.glActivity.getResources().getString(R.string.screenshot_saved), Toast.LENGTH_SHORT).show();
        	}
        }
    }
}
