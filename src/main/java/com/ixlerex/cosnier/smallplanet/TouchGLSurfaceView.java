package com.ixlerex.cosnier.smallplanet;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/*
 * Responsible for handling and dispatching touches to the view
 */
final class TouchGLSurfaceView extends GLSurfaceView
{
    // The activity
	private OpenGLActivity activity;
	
	// The touch state on start
    private float firstStartX = -1, firstStartY = -1;	
	
	// The second touch state on start
    private float secondStartX = -1, secondStartY = -1;	
	
    // Touch mode
    private int touchMode;
    
    //*************************************************************************
    // CONSTRUCTION
    //*************************************************************************
    
    // Constructor
	public TouchGLSurfaceView(OpenGLActivity activity, Context context)
	{
		super(context);
		
		this.activity = activity;
		
		// Focus, also in touch mode, is what lets onKeyUp receive the '+' and '-' keys.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	//*************************************************************************
	// 	PRIVATE
	//*************************************************************************
	
	// Calculate the distance between two points
	private static float distance(float x1, float y1, float x2, float y2)
    {
        float a = x2 - x1;
        float b = y2 - y1;

        return (float)Math.sqrt(a * a + b * b);
    }
	
    //*************************************************************************
    // 	PUBLIC
    //*************************************************************************
	
	@Override
	public final boolean onGenericMotionEvent(MotionEvent ev)
	{
		// Check if the event came from a pointing device
		if ((ev.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) 
		{
			// Handle movements and zoom
			switch (ev.getAction())
			{
				// Mouse wheel zoom
				case MotionEvent.ACTION_SCROLL:
					// Adjust current zoom
					activity.sceneState.adjustZoom(ev.getAxisValue(MotionEvent.AXIS_VSCROLL));
					
					// Let the system know we need to re-draw
					requestRender();
					// Wheel scrolls are consumed here. The raw axis value is the zoom step, as +1
					// and -1 are for the keys.
					return true;
				default:
					break;
			}
		}
		return super.onGenericMotionEvent(ev);
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// Keys with no printable character map to 0 and fall through to super.
		final char unicode = (char)event.getUnicodeChar();
		if (unicode == '+')
		{
			// Zoom in
			handled = true;
			activity.sceneState.adjustZoom(1.f);
			requestRender();
		}
		else if (unicode == '-')
		{
			// Zoom out
			handled = true;
			activity.sceneState.adjustZoom(-1.f);
			requestRender();
		}
		else
		{
			// Let super handle other cases
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}
    
	@Override 
	public final boolean onTouchEvent(MotionEvent ev)
	{
		// Get number of touches 
		final int numPointers = ev.getPointerCount();
		float x1 = 0, y1 = 0;
		float x2 = 0, y2 = 0;

		// Get first and second touch coordinates
		if (numPointers > 0)
		{
			// Indices 0 and 1 are pointer positions in the event, not pointer ids, so the finger
			// they refer to can change when one lifts.
			x1 = ev.getX(0);
			y1 = ev.getY(0);
		}
		if (numPointers > 1)
		{
			x2 = ev.getX(1);
			y2 = ev.getY(1);
		}

		// Handles touches
		switch (ev.getAction())
		{
			// If the user touches the view
			case MotionEvent.ACTION_DOWN:
				// if there were no touches 
	            touchMode = 0;
	            
	            // Start dragging
				activity.sceneState.startDrag(x1, y1);
	            break;
			// When all fingers are lifted 
			case MotionEvent.ACTION_UP:
				// Clear the first and second touches states
				firstStartX = -1;
		        // -1 marks that no two-finger sample exists yet. The two-finger branch tests
		        // firstStartX against it.
		        firstStartY = -1;
		        secondStartX = -1;
		        secondStartY = -1;
		        
		        // Stop dragging
		        if (numPointers == 1)
		        {
		        	activity.sceneState.touchPosition[0] = -1;
		        	activity.sceneState.touchPosition[1] = -1;
		        	activity.sceneState.ignoreDrag = false;
		        }
		        break;
			// When dragging the view
	        case MotionEvent.ACTION_MOVE:
	        	// If only touched with one finger
	            if (numPointers == 1)
	            {
	            	// If we were dragging, then restart dragging (since touch mode changed)
	                if (touchMode == 2)
	                	activity.sceneState.startDrag(x1, y1);
					// Coming back from two fingers restarts the drag at the current point, so the
					// jump of pointer 0 is not applied as movement.
					activity.sceneState.onDrag(x1, y1, false);
					// A finger placed again later starts a new two-finger sample
					firstStartX = -1;
					// Modes: 0 is a fresh touch, 1 a one-finger drag, 2 a two-finger gesture and 3
					// a three-finger drag.
					touchMode = 1;
	            }
	            // If touched with 2 fingers
	            else if (numPointers == 2)
	            {
	            	// If this is not the start of a two-finger drag
	                if (firstStartX != -1)
	                {
	                	// Calculate angle difference 
	                    final float a = secondStartX - firstStartX;
	                    final float b = secondStartY - firstStartY;
	                    double angle = Math.atan2(y2 - y1, x2 - x1) - Math.atan2(b, a);
	
	                    // Normalised to [0, 2pi) before conversion to degrees, e.g. -pi/2 becomes
	                    // 3pi/2, which is 270 degrees.
	                    if (angle < 0)
	                    	angle += Math.PI * 2;
	
	                    float yaw = (float)(angle * (180 / Math.PI));
	
	                    // Calculate zoom factor
	                    float zoomChange = distance(firstStartX, firstStartY, secondStartX, secondStartY) - distance(x1, y1, x2, y2);
	                    
	                    // Pan or zoom
						activity.sceneState.ignoreDrag = true;
	                    if (zoomChange != 0 || yaw != 0)
	                    {
                            // This is the previous minus the current finger distance: spreading
                            // the fingers by 100 px lowers zoom by 0.5. Only a lower bound of 0.1
                            // is enforced.
                            activity.sceneState.zoom += zoomChange * 0.005f;

                            if (activity.sceneState.zoom < 0.1)
                            	activity.sceneState.zoom = 0.1f;
	                    }
	                    
	                }

	                // Remember first and second touches
	                firstStartX = x1;
	                // Stored on every two-finger move, so each change is measured against the
	                // previous event, not the gesture start.
	                firstStartY = y1;
	                secondStartX = x2;
	                secondStartY = y2;

	                // Change touch mode
	                touchMode = 2;
	            }
	            else if (numPointers == 3)
	            {
	                activity.sceneState.onDrag(x1, y1, true);
	                touchMode = 3;
	            }
	            
	            // Re-render
	            requestRender();
	            break;
	        default:
	        	break;
		}
		// Always consumed so the following MOVE and UP events keep arriving here.
		return true; 
	} 
}
