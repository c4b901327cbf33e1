/*
 * Shows a text asset in a scrollable TextView and turns URLs, emails and phone numbers in it into
 * links. The asset's file name comes from a string resource. The action bar's Up button closes the
 * activity, and no options menu is shown.
 */
package com.ixlerex.cosnier.smallplanet;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/*
 * This Activity is responsible for displaying the information text file
 */
public class InfoActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Display layout
		setContentView(R.layout.activity_info);
		
		// Display Home and Title
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Get file name from resource
		String file = getString(R.string.info_file);
		
		// Read text file
	    try 
	    {
	        // The whole asset is read into one buffer sized by available(), then decoded with the
	        // platform default charset.
	        InputStream is = getAssets().open(file);
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        String str = new String(buffer);
			TextView textView = (TextView)findViewById(R.id.textView1);
			textView.setMovementMethod(new ScrollingMovementMethod());
	        textView.setText(str);
	        Linkify.addLinks(textView, Linkify.ALL);
	    } 
	    catch (IOException e) 
	    {
	        // An IOException, such as a missing asset, is rethrown unchecked, so creation fails
	        // instead of showing an empty view.
	        throw new RuntimeException(e);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning false keeps the options menu from being displayed, leaving only the action
		// bar's Up button.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
	    switch (item.getItemId())
	    {
	    	// Home / Up
			case android.R.id.home:
				finish();
				handled = true;
				break;
			// Let super class handle default case
			default:
				handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
}
