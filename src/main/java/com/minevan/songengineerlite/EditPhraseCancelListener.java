/*
 * Closes the phrase-selection dialog when Cancel is pressed, so no phrase editor is opened and the
 * playback already stopped stays stopped.
 */
package com.minevan.songengineerlite;

import android.content.DialogInterface;

/**
 * @see PartMenuItemListener#onMenuItemClick(MenuItem)
 */
class EditPhraseCancelListener implements DialogInterface.OnClickListener
{
	final PartMenuItemListener menuItemListener;

	EditPhraseCancelListener(PartMenuItemListener menuItemListener)
	{
		this.menuItemListener = menuItemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
