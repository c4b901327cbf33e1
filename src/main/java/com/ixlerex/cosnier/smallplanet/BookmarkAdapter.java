/*
 * Shows the static SmallPlanetActivity.bookmarks list as rows with an icon and a name. The count,
 * the item and each row are all read from that list when asked, so whoever changes the list must
 * call notifyDataSetChanged for the rows to follow, as RenameBookmarkListener does.
 */
package com.ixlerex.cosnier.smallplanet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * Lists SmallPlanetActivity.bookmarks in order, one row with icon and name each
 */
final class BookmarkAdapter extends BaseAdapter
{
	private final Context context;

	BookmarkAdapter(Context context)
	{
		super();

		this.context = context;
	}

	@Override
	public int getCount()
	{
		return SmallPlanetActivity.bookmarks.size();
	}

	@Override
	public Object getItem(int position)
	{
		return SmallPlanetActivity.bookmarks.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids shift down by one past a deleted bookmark.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// A recycled row is reused as is; only a missing one is inflated, and either gets its icon
		// and name set below.
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.bookmark_row, parent, false);

		final Bookmark bookmark = SmallPlanetActivity.bookmarks.get(position);
		((ImageView)row.findViewById(R.id.bookmark_icon)).setImageBitmap(bookmark.icon);
		((TextView)row.findViewById(R.id.bookmark_name)).setText(bookmark.name);
		return row;
	}
}
