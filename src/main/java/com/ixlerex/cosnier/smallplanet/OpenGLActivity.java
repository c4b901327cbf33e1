package com.ixlerex.cosnier.smallplanet;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/*
 * This Activity shows the planet and offers to save, share and bookmark it
 */
public class OpenGLActivity extends Activity
{
	// The planet renderer state
	PlanetRenderer sceneState;

	// The view the planet is drawn in
	TouchGLSurfaceView glView;

	// The loading indicator, hidden by HideProgressRunnable
	ProgressBar progressBar;

	// True when the device gives apps 64 MB or more
	boolean highMemory;

	// The place shown, shared as text
	String location;

	//*************************************************************************
	// 	PUBLIC OVERRIDES
	//*************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		highMemory = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getMemoryClass() >= 64;

		// The renderer state
		sceneState = new PlanetRenderer();
		sceneState.context = this;

		// The GL view, rendered only when asked
		glView = new TouchGLSurfaceView(this, this);
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(new GLRenderer(this));
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// The view with the loading indicator over it
		progressBar = new ProgressBar(this);
		progressBar.setIndeterminate(true);
		final FrameLayout layout = new FrameLayout(this);
		layout.addView(glView);
		layout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);

		// Display Home and Title
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		glView.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		glView.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_opengl, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// Home / Up
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_save:
				askSaveMap(false);
				break;
			case R.id.menu_share:
				askSaveMap(true);
				break;
			case R.id.menu_bookmark:
				askBookmarkName();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	//*************************************************************************
	// 	PUBLIC
	//*************************************************************************

	// Keeps the place shown
	public void setLocation(String location)
	{
		this.location = location;
	}

	// Renders the planet on the GL thread, then saves or shares it
	public void saveMap(boolean share, boolean cpu)
	{
		ProgressDialog dialog = null;
		if (cpu)
		{
			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
			dialog.setMessage(getString(R.string.rendering));
			dialog.setCancelable(false);
			dialog.show();
		}
		glView.queueEvent(new ScreenshotTask(this, this, cpu, dialog, share));
	}

	//*************************************************************************
	// 	PRIVATE
	//*************************************************************************

	// Where the GPU lacks precision, asks whether to render on the CPU first
	private void askSaveMap(boolean share)
	{
		if (sceneState.lowPrecision)
		{
			new AlertDialog.Builder(this).setMessage(R.string.render_on_cpu)
					.setPositiveButton(android.R.string.yes, new EnableOptionListener(this, share))
					.setNegativeButton(android.R.string.no, new DisableOptionListener(this, share))
					.show();
		}
		else
			saveMap(share, false);
	}

	// Asks the name of a new bookmark
	private void askBookmarkName()
	{
		final EditText editText = new EditText(this);
		editText.setSingleLine();
		editText.setOnFocusChangeListener(new FocusKeyboardListener(this, editText));
		new AlertDialog.Builder(this).setTitle(R.string.bookmark_dialog_title)
				.setMessage(R.string.bookmark_dialog_message)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, new NameConfirmListener(this, editText))
				.setNegativeButton(android.R.string.cancel, new NoOpClickListener())
				.show();
		editText.requestFocus();
	}
}
