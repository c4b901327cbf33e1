/*
 * Looks up the Street View panorama at a "latitude,longitude" place off the UI thread, then either
 * opens it through SmallPlanetActivity.openMap or shows the no-panorama toast. The JSON reply's
 * Data object gives the image and tile sizes, and its Location object gives the panorama id. A
 * reply without Data gives null, and so does any exception, such as a missing field, after it is
 * logged.
 */
package com.ixlerex.cosnier.smallplanet;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/*
 * An asynchronous job asking the Street View metadata service for the panorama at a place
 */
final class StreetViewLookupTask extends AsyncTask<String, Void, MapParams>
{
	private final SmallPlanetActivity activity;

	StreetViewLookupTask(SmallPlanetActivity activity)
	{
		super();

		this.activity = activity;
	}

	// Returns the panorama at "latitude,longitude", or null where there is none
	@Override
	protected MapParams doInBackground(String... place)
	{
		try
		{
			// Spaces are dropped, so "48.85, 2.35" goes into the query as "48.85,2.35".
			final InputStream inputStream = new URL("http://cbk0.googleapis.com/cbk?output=json&ll=" + place[0].replace(" ", "")).openStream();
			// The \A delimiter makes next() return the whole stream as a single token.
			final JSONObject json = new JSONObject(new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next());
			inputStream.close();
			final JSONObject data = json.optJSONObject("Data");
			if (data == null)
				return null;

			final MapParams params = new MapParams();
			params.location = place[0];
			params.width = Integer.parseInt(data.getString("image_width"));
			params.height = Integer.parseInt(data.getString("image_height"));
			params.tileWidth = Integer.parseInt(data.getString("tile_width"));
			params.tileHeight = Integer.parseInt(data.getString("tile_height"));
			params.panoId = json.getJSONObject("Location").getString("panoId");
			return params;
		}
		catch (Exception e)
		{
			Log.d("MiniPlanet", "Exception: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(MapParams params)
	{
		if (params == null)
			Toast.makeText(activity, R.string.no_panorama, Toast.LENGTH_LONG).show();
		else
			activity.openMap(params);
	}
}
