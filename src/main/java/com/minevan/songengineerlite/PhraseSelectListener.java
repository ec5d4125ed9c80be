/*
 * Opens the phrase editor for the phrase picked in the edit dialog. It passes the row's type name,
 * the row number, and the phrase name and index to EditPartActivity as intent extras.
 */
package com.minevan.songengineerlite;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * @see PartMenuItemListener#onMenuItemClick(MenuItem)
 */
class PhraseSelectListener implements DialogInterface.OnClickListener
{
	final PartMenuItemListener menuItemListener;
	final String[] partNames;

	PhraseSelectListener(PartMenuItemListener menuItemListener, String[] partNames)
	{
		this.menuItemListener = menuItemListener;
		this.partNames = partNames;
	}

	@Override
	public void onClick(DialogInterface dialog, int pos)
	{
		String selectedPhrase = partNames[pos];

		Intent intent = new Intent(menuItemListener.opener.adapter.mainActivity, EditPartActivity.class);
		intent.putExtra("element", ((TrackInfo) menuItemListener.opener.adapter.parts.get(menuItemListener.opener.position)).name);
		// The row number is passed 1-based and as text, so the first row is sent as "1".
		intent.putExtra("uielementid", String.valueOf(menuItemListener.opener.position + 1));
		intent.putExtra("part", selectedPhrase);
		// The index into the dialog list is also the phrase's index in the track's phrases,
		// because the list was built in that order.
		intent.putExtra("partid", pos);

		menuItemListener.opener.adapter.mainActivity.startActivity(intent);

	}
}
