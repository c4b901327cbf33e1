package com.ixlerex.cosnier.smallplanet;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/*
 * The main screen: opens a Street View panorama or a picture, the bookmarks and the information
 */
public class SmallPlanetActivity extends Activity
{
	// Request code of the picture chooser
	private static final int PICK_PICTURE = 1;

	// The running main activity
	static SmallPlanetActivity instance;

	// The bookmarks, kept in memory
	static final ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();

	// The panorama opened last
	private MapParams mapParams;

	//*************************************************************************
	// 	PUBLIC OVERRIDES
	//*************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_bookmarks:
				startActivity(new Intent(this, BookmarksActivity.class));
				return true;
			case R.id.menu_info:
				startActivity(new Intent(this, InfoActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// The picture chooser's answer
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			final MapParams params = new MapParams();
			params.imagePath = picturePath(data.getData());
			openMap(params);
		}
	}

	//*************************************************************************
	// 	PUBLIC
	//*************************************************************************

	// Street View button: looks the place up, then opens its panorama
	public void onStreetView(View view)
	{
		final String place = ((EditText)findViewById(R.id.place)).getText().toString().trim();
		if (place.length() == 0)
		{
			Toast.makeText(this, R.string.place_empty, Toast.LENGTH_LONG).show();
			return;
		}
		final String[] latLng = place.split(",");
		try
		{
			if (latLng.length != 2)
				throw new NumberFormatException(place);
			Double.parseDouble(latLng[0]);
			Double.parseDouble(latLng[1]);
		}
		catch (NumberFormatException e)
		{
			Toast.makeText(this, R.string.place_invalid, Toast.LENGTH_LONG).show();
			return;
		}
		new StreetViewLookupTask(this).execute(place);
	}

	// Picture button: asks for a picture
	public void onPicture(View view)
	{
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_PICTURE);
	}

	// Opens the panorama
	void openMap(MapParams params)
	{
		mapParams = params;
		final Intent intent = new Intent(this, OpenGLActivity.class);
		intent.putExtra("message", params);
		startActivity(intent);
	}

	// The panorama now open
	public MapParams backupMapState()
	{
		return mapParams;
	}

	// Opens the bookmark's panorama with its view
	public void openBookmark(Bookmark bookmark)
	{
		bookmark.mapLocation.planetParameters = bookmark.planetParameters;
		openMap(bookmark.mapLocation);
	}

	//*************************************************************************
	// 	PRIVATE
	//*************************************************************************

	// The file of the picture, or its URI where it has none
	private String picturePath(Uri uri)
	{
		if ("file".equals(uri.getScheme()))
			return uri.getPath();

		String path = null;
		try
		{
			final Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
					path = cursor.getString(0);
				cursor.close();
			}
		}
		catch (Exception e)
		{
			// No file behind this URI
		}
		return path != null ? path : uri.toString();
	}
}
