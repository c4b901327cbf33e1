package com.ixlerex.cosnier.smallplanet;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

/*
 * This Activity is responsible for displaying the bookmarks list
 */
public class BookmarksActivity extends ListActivity
{
	//*************************************************************************
	// 	PUBLIC OVERRIDES
	//*************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Display Home and Title
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

        // Use a custom adapter to display bookmark names
        setListAdapter(new BookmarkAdapter(this));
		
		// Register context menu
		registerForContextMenu(getListView());		
	}
	
	/**
	 * Every row gets the same menu from contextual_bookmark. The chosen row arrives later through
	 * AdapterContextMenuInfo.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		final MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.contextual_bookmark, menu);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No options menu is shown. The Up button still reaches onOptionsItemSelected through the
		// action bar.
		return false;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		// Find which bookmark is selected
	    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

	    // Handle selected menu item
	    switch (item.getItemId())
	    {
	    	// Open bookmark
	        case R.id.menu_open:
	        	// List positions are used directly as indices into SmallPlanetActivity.bookmarks,
	        	// so the adapter must list bookmarks in that order.
	        	openBookmark(info.position);
	            handled = true;
	            break;
	            
	        // Rename bookmark
	        case R.id.menu_rename:
	        	final int index = info.position;
	        	final Bookmark bookmark = SmallPlanetActivity.bookmarks.get(index);

	        	// Create an edit text component in a alert dialog box to attach to the alert dialog box
	        	final EditText editText = new EditText(this);
	        	editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	        	editText.setText(bookmark.name);
	        	editText.setSingleLine();
	        	editText.setOnFocusChangeListener(new FocusKeyboardListener(this, editText));
	        	
	        	// Create and show a custom alert dialog box
	        	new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.bookmarks_rename_dialog_title))
	        			.setMessage(getResources().getString(R.string.bookmarks_rename_dialog_message))
	                    .setView(editText)
	                    .setPositiveButton(getResources().getString(android.R.string.ok), new RenameBookmarkListener(this, editText, bookmark))
	                    .setNegativeButton(getResources().getString(android.R.string.cancel), new NoOpClickListener())
	                    .show();
	        	// Requested after show() so the field has focus once the dialog is up. This also
	        	// fires the focus listener set above.
	        	editText.requestFocus();

	            handled = true;
	            break;
	           
            // Delete bookmark
	        case R.id.menu_delete:
	        	// Removal shifts the indices of later bookmarks, so the adapter is notified at
	        	// once to keep rows and positions in step.
	        	SmallPlanetActivity.bookmarks.remove(info.position);
	        	((BookmarkAdapter)getListAdapter()).notifyDataSetChanged();
	            handled = true;
	            break;
	        default:
	        	break;
	    }
	    
	    // Returning false for unknown items lets the system keep dispatching them.
	    return handled;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		openBookmark(position);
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
	
	//*************************************************************************
	// 	PRIVATE
	//*************************************************************************
	
	// Opens the selected bookmark
	private void openBookmark(int index)
	{
		// Read before finish(), then handed to the main activity through its static instance,
		// which must be set.
		final Bookmark bookmark = SmallPlanetActivity.bookmarks.get(index);
		
		// Go back to the main activity to open the panorama
		finish();
		SmallPlanetActivity.instance.openBookmark(bookmark);
	}
}
