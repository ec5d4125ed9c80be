/*
 * Handles the confirming button of the remove-element dialog that PartMenuItemListener builds for
 * one row. It stops the row's solo playback, clears the row highlight and flags the whole-song
 * playback as cancelled. Outside hunt mode it then removes the row's section type from the song.
 * When auto replay is on and a solo controller still reports running, it starts a fresh solo
 * playback at the same list position. Without a composed song it only shows a toast.
 */
package com.minevan.songengineerlite;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * @see PartMenuItemListener#onMenuItemClick(MenuItem)
 */
class ConfirmComposeListener implements DialogInterface.OnClickListener
{
	final PartMenuItemListener menuItemListener;

	ConfirmComposeListener(PartMenuItemListener menuItemListener)
	{
		this.menuItemListener = menuItemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		// The playback steps are guarded by their own catches, so a missing controller does not
		// stop the removal that follows.
		if (menuItemListener.opener.adapter.mainActivity.song != null)
		{
			try
			{
				menuItemListener.opener.adapter.playback.stop(true);
				menuItemListener.opener.adapter.playback.cancelled = true;
				menuItemListener.opener.adapter.playback.soloTrack = null;
				// -1 clears the green highlight that getView draws for the selected row.
				menuItemListener.opener.adapter.selectedPosition = -1;
				menuItemListener.opener.adapter.mainActivity.partListView.invalidateViews();
			}
			catch (Exception ex)
			{

			}
			try
			{
				// This is kept in a separate try so that a failure in the solo-playback block
				// above cannot skip it.
				menuItemListener.opener.adapter.mainActivity.songPlayback.cancelled = true;
			}
			catch (Exception ex)
			{

			}

			// the element is removed only outside hunt mode
			if (!menuItemListener.opener.adapter.mainActivity.huntModeEnabled)
			{
				// The row's type name is read from the adapter's parts list at the opener's
				// position, so the list must still hold that row when the dialog is confirmed.
				menuItemListener.opener.adapter.mainActivity.song.removeElement(((TrackInfo) menuItemListener.opener.adapter.parts.get(menuItemListener.opener.position)).name, false);
			}
			if (menuItemListener.opener.adapter.mainActivity.autoReplay)
			{
				// Replay happens only when auto replay is on and a non-null controller still
				// reports running.
				if (menuItemListener.opener.adapter.playback != null && menuItemListener.opener.adapter.playback.running)
				{
					// A new controller is built instead of reusing the stopped one, and it
					// replaces adapter.playback, which later menu actions stop.
					menuItemListener.opener.adapter.playback = new PlaybackController(menuItemListener.opener.adapter.mainActivity);
					menuItemListener.opener.adapter.playback.singleTrack = true;
					// The solo track is picked from song.sections by the same list position as the
					// confirmed row.
					menuItemListener.opener.adapter.playback.soloTrack = menuItemListener.opener.adapter.mainActivity.song.sections.get(menuItemListener.opener.position);
					if (menuItemListener.opener.adapter.mainActivity.huntModeEnabled)
					{
						menuItemListener.opener.adapter.playback.melodyHunting = true;
						// With hunt mode on, -1 is stored as the hunted track before playback
						// starts and a guess prompt is shown.
						menuItemListener.opener.adapter.playback.huntedTrack = -1;
						Toast.makeText(menuItemListener.opener.adapter.context, menuItemListener.opener.adapter.mainActivity.localizedResources.getString(R.string.message_guess), Toast.LENGTH_SHORT).show();
					}
					menuItemListener.opener.adapter.selectedPosition = menuItemListener.opener.position;
					menuItemListener.opener.adapter.mainActivity.partListView.invalidateViews();
					menuItemListener.opener.adapter.playback.execute();
				}
			}
		}
		else
		{
			// Without a composed song nothing is stopped or removed, and only this message
			// appears.
			Toast.makeText(menuItemListener.opener.adapter.context, menuItemListener.opener.adapter.mainActivity.localizedResources.getString(R.string.no_song), Toast.LENGTH_SHORT).show();
		}
	}
}
