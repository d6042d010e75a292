/*
 * Binds rows of a bookmarks cursor into a list layout, adding a scaled favicon and an optional
 * per-row delete button to the column-to-view mapping the base adapter already does. Delete mode
 * is one flag shared by all rows, and setDelState redraws every visible row so the buttons appear
 * or vanish together.
 */
package com.valrodex.model.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.valrodex.wukong.R;

/**
 * Rows of the old bookmarks provider (title, url, favicon). In delete mode each row shows a
 * delete button whose tag is the row's _id (Long), handled by the given listener.
 */
public class BookmarksCursorAdapter extends SimpleCursorAdapter {
	private View.OnClickListener mDeleteListener;
	private int mFaviconSize;
	private boolean mDelState = false;

	public BookmarksCursorAdapter(Context context, View.OnClickListener deleteListener, int layout, Cursor cursor,
			String[] from, int[] to, int faviconSize, int listviewPosition) {
		super(context, layout, cursor, from, to, 0);
		mDeleteListener = deleteListener;
		mFaviconSize = faviconSize;
	}

	public boolean getDelState() {
		return mDelState;
	}

	public void setDelState(boolean delState) {
		mDelState = delState;
		notifyDataSetChanged();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		// The favicon and delete views are filled only when the layout has them, so this adapter
		// also works with layouts that lack either view.
		ImageView favicon = (ImageView) view.findViewById(R.id.BookmarkRow_Favicon);
		if (favicon != null) {
			byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow("favicon"));
			// A null blob, or one that fails to decode, sets a null image, so a recycled row never
			// keeps another bookmark's icon.
			Bitmap bitmap = blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
			favicon.setImageBitmap(bitmap == null ? null
					: Bitmap.createScaledBitmap(bitmap, mFaviconSize, mFaviconSize, true));
		}
		View delete = view.findViewById(R.id.BookmarkRow_Delete);
		if (delete != null) {
			// The tag carries the row's _id so the one shared listener can tell which bookmark's
			// button was tapped.
			delete.setTag(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
			delete.setOnClickListener(mDeleteListener);
			// The button is visible only in delete mode and only when a listener was given.
			delete.setVisibility(mDelState && mDeleteListener != null ? View.VISIBLE : View.GONE);
		}
	}
}
