/*
 * Acts on the four entries of a row's popup menu: remove, play or stop the element, edit one of
 * its phrases, and play the song from the element. The row and adapter are reached through the
 * PartMenuOpener that built the popup. Before it plays or edits, each action stops the adapter's
 * solo controller and resets the shared selection. Removal and phrase editing go through dialogs
 * whose listeners receive this object, so they can reach the same opener and position.
 */
package com.minevan.songengineerlite;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

/**
 * @see PartMenuOpener#onClick(View)
 */
class PartMenuItemListener implements PopupMenu.OnMenuItemClickListener
{
	final PartMenuOpener opener;
	final PopupMenu popup;

	PartMenuItemListener(PartMenuOpener opener, PopupMenu popup)
	{
		this.opener = opener;
		this.popup = popup;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Removal only asks for confirmation; ConfirmComposeListener does the work when the user
		// agrees.
		if (item.getItemId() == R.id.remove)
		{
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(opener.adapter.context);
				builder.setMessage(opener.adapter.mainActivity.localizedResources.getString(R.string.title_remove_part_mb) + " " + ((TrackInfo) opener.adapter.parts.get(opener.position)).name + "?" + "\n" + opener.adapter.mainActivity.localizedResources.getString(R.string.message_it_cannot_be_undone))
						.setCancelable(false)
						.setPositiveButton(opener.adapter.mainActivity.localizedResources.getString(R.string.title_yes),
								new ConfirmComposeListener(this))
						.setNegativeButton(opener.adapter.mainActivity.localizedResources.getString(R.string.title_no),
								new ConfirmCancelListener(this));

				builder.create().show();
			}
			catch (Exception e)
			{
			}
			return true;
		}
		else if (item.getItemId() == R.id.play)
		{
			try
			{
				if (opener.adapter.mainActivity.song != null)
				{
					// PartMenuOpener renames item 1 to the stop label when this row is the one
					// playing solo. Any title other than "Play element" therefore means stop, and
					// "Play element" means start.
					if (!popup.getMenu().getItem(1).getTitle().equals("Play element"))
					{
						opener.adapter.playback.stop(true);
						opener.adapter.playback.cancelled = true;
						opener.adapter.playback.soloTrack = null;
						opener.adapter.selectedPosition = -1;
						opener.adapter.mainActivity.partListView.invalidateViews();
					}
					else
					{
						// Before a new solo playback starts, the previous solo controller and the
						// whole-song playback are stopped, and the compose button is reset to its
						// play label.
						try
						{
							opener.adapter.playback.stop(true);
							opener.adapter.playback.cancelled = true;
							opener.adapter.playback.soloTrack = null;
							opener.adapter.selectedPosition = -1;
						}
						catch (Exception ex)
						{
						}
						try
						{
							Button composeButton = opener.adapter.mainActivity.findViewById(R.id.compose);
							composeButton.setText(opener.adapter.mainActivity.playLabel);
							opener.adapter.mainActivity.songPlayback.stop(true);
							opener.adapter.mainActivity.songPlayback.cancelled = true;
						}
						catch (Exception ex)
						{
						}
						// Each play builds a new controller with singleTrack set, and it becomes
						// the adapter's playback that later stops refer to.
						opener.adapter.playback = new PlaybackController(opener.adapter.mainActivity);
						opener.adapter.playback.singleTrack = true;
						// The track is picked by list position, so song.sections must be in
						// the same order as the rows.
						opener.adapter.playback.soloTrack = opener.adapter.mainActivity.song.sections.get(opener.position);
						opener.adapter.selectedPosition = opener.position;
						opener.adapter.mainActivity.partListView.invalidateViews();
						opener.adapter.playback.execute();
					}
				}
				else
				{
					Toast.makeText(opener.adapter.context, "No song is composed. Press COMPOSE first.", Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{

			}
			return true;
		}
		else if (item.getItemId() == R.id.edit_element)
		{
			try
			{
				if (opener.adapter.mainActivity.song != null)
				{
					try
					{
						opener.adapter.playback.stop(true);
						opener.adapter.playback.cancelled = true;
						opener.adapter.playback.soloTrack = null;
						opener.adapter.selectedPosition = -1;
					}
					catch (Exception ex)
					{
					}
					try
					{
						Button composeButton = opener.adapter.mainActivity.findViewById(R.id.compose);
						composeButton.setText(opener.adapter.mainActivity.playLabel);
						opener.adapter.mainActivity.songPlayback.cancelled = true;
					}
					catch (Exception ex)
					{
					}
					// The first section whose sectionType equals the row's type name is used. If
					// none matches, track stays null and the exception below is absorbed by the
					// outer catch, so no dialog appears.
					ElementTrack track = null;
					for (ElementTrack elementTrack : opener.adapter.mainActivity.song.sections)
					{
						if (elementTrack.sectionType.equals(((TrackInfo) opener.adapter.parts.get(opener.position)).name))
						{
							track = elementTrack;
							break;
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(opener.adapter.context);
					builder.setTitle("Select phrase to edit");
					builder.setCancelable(false).setNegativeButton(opener.adapter.mainActivity.localizedResources.getString(R.string.title_cancel),
							new EditPhraseCancelListener(this));
					// Phrase names are listed in the track's phrase order, so the index the dialog
					// reports is also the phrase's index.
					String[] selectList = new String[track.phrases.size()];
					for (int i = 0; i < selectList.length; i++)
					{
						selectList[i] = ((Phrase) track.phrases.get(i)).name;
					}
					builder.setItems(selectList, new PhraseSelectListener(this, selectList));
					builder.create().show();
					return true;
				}
				else
				{
					Toast.makeText(opener.adapter.mainActivity, opener.adapter.mainActivity.localizedResources.getString(R.string.no_song), Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{

			}
			return true;
		}
		else if (item.getItemId() == R.id.hunt)
		{
			try
			{
				if (opener.adapter.mainActivity.song != null)
				{
					try
					{
						opener.adapter.playback.stop(true);
						opener.adapter.playback.cancelled = true;
						opener.adapter.playback.soloTrack = null;
						opener.adapter.selectedPosition = -1;
					}
					catch (Exception ex)
					{
					}
					try
					{
						opener.adapter.mainActivity.songPlayback.stop(true);
					}
					catch (Exception ex)
					{
					}
					// The calling thread is paused for half a second after both playbacks are
					// stopped and before the new one is built.
					SystemClock.sleep(500);
					// play the whole song starting from this element
					opener.adapter.mainActivity.songPlayback = new PlaybackController(opener.adapter.mainActivity);
					// startFrom is set to the row's list position, so the whole-song controller
					// begins at this element, and the compose button then shows the stop label.
					opener.adapter.mainActivity.songPlayback.startFrom = opener.position;
					opener.adapter.mainActivity.songPlayback.execute();
					Button composeBtn = opener.adapter.mainActivity.findViewById(R.id.compose);
					composeBtn.setText(opener.adapter.mainActivity.stopLabel);
				}
				else
				{
					Toast.makeText(opener.adapter.context, "No song is composed. Press COMPOSE first.", Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{

			}
			return true;
		}
		return onMenuItemClick(item);
	}
}
