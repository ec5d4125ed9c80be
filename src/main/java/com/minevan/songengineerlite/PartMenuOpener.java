/*
 * Opens the per-row popup menu when a row's burger button is pressed. It inflates the menu, lets
 * MainActivity adjust it, and renames the play item to the stop label when this row is the one
 * playing solo. The clicks are then handed to a PartMenuItemListener that keeps this opener, and
 * with it the adapter and row position.
 */
package com.minevan.songengineerlite;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;

/**
 * @see PartListAdapter#getView(int, View, ViewGroup)
 */
class PartMenuOpener implements View.OnClickListener
{
	final PartListAdapter adapter;
	final ImageButton button;
	final int position;

	PartMenuOpener(PartListAdapter adapter, ImageButton button, int position)
	{
		this.adapter = adapter;
		this.button = button;
		this.position = position;
	}

	public void onClick(View v)
	{
		PopupMenu popup = new PopupMenu(adapter.context, button);
		popup.getMenuInflater().inflate(R.menu.part_menu, popup.getMenu());
		try
		{
			// A failure while MainActivity adjusts the menu is ignored, and the menu is still
			// shown.
			adapter.mainActivity.prepareMenu(popup.getMenu());
		}
		catch (Exception ex)
		{
		}

		// this element is the one playing, so its play item offers to stop
		if (adapter.playback != null && adapter.playback.soloTrack != null && adapter.selectedPosition == position)
		{
			// Item 1 is the entry that PartMenuItemListener treats as play or stop by checking its
			// title.
			popup.getMenu().getItem(1).setTitle(adapter.mainActivity.stopLabel);

		}

		popup.setOnMenuItemClickListener(new PartMenuItemListener(this, popup));

		popup.show();
	}
}
