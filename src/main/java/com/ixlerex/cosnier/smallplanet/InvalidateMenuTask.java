package com.ixlerex.cosnier.smallplanet;

/*
 * An asynchronous job to ask the system to re-draw the options menu
 */
final class InvalidateMenuTask implements Runnable
{
    // The activity
	private final OpenGLActivity activity;

    //*************************************************************************
    // CONSTRUCTION
    //*************************************************************************

	InvalidateMenuTask(OpenGLActivity activity)
	{
		super();

		this.activity = activity;
	}
	
	//*************************************************************************
	// 	RUNNABLE INTERFACE
	//*************************************************************************
    
	@Override
	public final void run()
	// Invalidate the current options menu to a re-draw
	{
        // Must run on the UI thread. GLRenderer posts this after starting a panorama load.
        activity.invalidateOptionsMenu();
    }
}
