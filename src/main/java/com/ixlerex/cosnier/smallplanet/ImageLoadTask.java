package com.ixlerex.cosnier.smallplanet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/*
 * An asynchronous job to download one tile, then upload it and draw it into the render target on
 * the GL thread
 */
final class ImageLoadTask extends AsyncTask<Void, Void, Bitmap>
{
	private final PlanetRenderer renderer;
	private final Texture texture;
	private final MeshBuffer mesh;

	ImageLoadTask(PlanetRenderer renderer, Texture texture, MeshBuffer mesh)
	{
		super();

		this.renderer = renderer;
		this.texture = texture;
		this.mesh = mesh;
	}

	// Downloads and decodes the tile, off the UI thread
	@Override
	protected Bitmap doInBackground(Void... unused)
	{
		try
		{
			final InputStream inputStream = new URL(texture.url).openStream();
			final Bitmap tile = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			if (tile == null)
				return null;

			// Flip vertical because Bitmaps have top-left coordinate origins instead of bottom-left
			final Matrix matrix = new Matrix();
			matrix.postScale(1.0f, -1.0f);
			final Bitmap bitmap = Bitmap.createBitmap(tile, 0, 0, tile.getWidth(), tile.getHeight(), matrix, true);
			tile.recycle();
			return bitmap;
		}
		catch (Exception e)
		{
			Log.d("MiniPlanet", "Exception: " + e.getMessage());
			return null;
		}
	}

	// Hands the tile to the GL thread
	@Override
	protected void onPostExecute(final Bitmap bitmap)
	{
		if (bitmap == null)
		{
			new ShowLoadErrorRunnable(renderer).run();
			return;
		}
		final OpenGLActivity activity = renderer.activity;
		activity.glView.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				texture.upload(bitmap);
				bitmap.recycle();
				renderer.renderTile(texture, mesh);

				// Once every tile is in, the loading indicator goes
				boolean loaded = true;
				for (Texture tile : renderer.tileTextures)
					loaded &= tile.width != 0;
				if (loaded)
					activity.runOnUiThread(new HideProgressRunnable(renderer));
				activity.glView.requestRender();
			}
		});
	}
}
