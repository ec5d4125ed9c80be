/*
 * Closes the remove-element confirmation dialog when the user declines, leaving the song, the
 * playback and the row list unchanged.
 */
package com.minevan.songengineerlite;

import android.content.DialogInterface;

/**
 * @see PartMenuItemListener#onMenuItemClick(MenuItem)
 */
class ConfirmCancelListener implements DialogInterface.OnClickListener
{
	final PartMenuItemListener menuItemListener;

	ConfirmCancelListener(PartMenuItemListener menuItemListener)
	{
		this.menuItemListener = menuItemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
