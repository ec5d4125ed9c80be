/*
 * Builds one row per song element, with spinners for the section type, chord root, scale and
 * length. The type is written into the row's TrackInfo. The other three values are written into
 * both the TrackInfo and the per-type fields of MainActivity through setter methods, and are read
 * back from there when a row is drawn. Every setter redraws the whole list only when its value
 * actually changes. The row colour shows either the element the song is playing or the element
 * chosen for solo playback, and the burger button opens the per-row menu handled by
 * PartMenuOpener.
 */
package com.minevan.songengineerlite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Adapter for the song's element rows. Each row edits an element's section type plus the chord,
 * scale and length that MainActivity stores per section type, so rows sharing a type share those
 * values.
 */
public class PartListAdapter extends ArrayAdapter
{
	/**
	 * Solo-element controller shared with the row menu and confirm listeners; they stop it,
	 * replace it with a new instance and read soloTrack from it.
	 */
	public PlaybackController playback;
	public final List parts;
	final Context context;
	ViewGroup parent;
	/**
	 * Row chosen for solo playback, or -1 when there is none; getView paints it green, and while
	 * it is -1 the song's playing section is painted red instead.
	 */
	int selectedPosition = -1;
	MainActivity mainActivity;
	float touchDownX = 0; // touch-down position; a release within 4px of it counts as a click
	float touchDownY = 0;

	/**
	 * Replaces a spinner's touch handling so that it opens only on a tap. A release within 4
	 * pixels of the touch-down point on both axes calls performClick. A release farther away, for
	 * example 10 pixels to the side, is swallowed, so scrolling the list over a spinner does not
	 * open it. Every event returns true, so the spinner's own touch handling never sees it, and
	 * the long-click listener consumes long presses.
	 */
	void attachTouchListeners(Spinner spinner)
	{
		spinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					touchDownX = motionEvent.getX();
					touchDownY = motionEvent.getY();
				}
				if (motionEvent.getAction() == MotionEvent.ACTION_UP)
				{
					if (Math.abs(motionEvent.getX() - touchDownX) > 4 || Math.abs(motionEvent.getY() - touchDownY) > 4)
					{
						return true;
					}
					view.performClick();
				}
				return true;
			}
		});

		spinner.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return true;
			}
		});

	}

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View view)
		{
			TextView textView = view.findViewById(R.id.label);
			String labelText = textView.getText().toString();
			Toast.makeText(context, labelText, Toast.LENGTH_SHORT).show();
			return true;
		}
	};


	/**
	 * Maps one of the ten section type keys to MainActivity's stored chord root for that type,
	 * falling back to "C" for any other name.
	 */
	String getSectionRoot(String sectionType)
	{
		if (sectionType.equals("INTRO"))
		{
			return mainActivity.introScaleRoot;
		}
		else if (sectionType.equals("VERSE"))
		{
			return mainActivity.verseScaleRoot;
		}
		else if (sectionType.equals("CHORUS"))
		{
			return mainActivity.chorusScaleRoot;
		}
		else if (sectionType.equals("PRE-CHORUS"))
		{
			return mainActivity.preChorusScaleRoot;
		}
		else if (sectionType.equals("BRIDGE"))
		{
			return mainActivity.bridgeScaleRoot;
		}
		else if (sectionType.equals("OUTRO"))
		{
			return mainActivity.outroScaleRoot;
		}
		else if (sectionType.equals("SECTION1"))
		{
			return mainActivity.section1ScaleRoot;
		}
		else if (sectionType.equals("SECTION2"))
		{
			return mainActivity.section2ScaleRoot;
		}
		else if (sectionType.equals("SECTION3"))
		{
			return mainActivity.section3ScaleRoot;
		}
		else if (sectionType.equals("SECTION4"))
		{
			return mainActivity.section4ScaleRoot;
		}
		else
		{
			return "C";
		}
	}

	/**
	 * Stores the chord root for a section type. It redraws only on a change because each redraw
	 * rebuilds every row, and the rebuilt spinners report their selection back through this setter
	 * with the value just read. Redrawing unconditionally would keep rebuilding the list. For a
	 * name outside the ten keys nothing is stored.
	 */
	void setSectionRoot(String sectionType, String value)
	{
		String oldValue = "";

		if (sectionType.equals("INTRO"))
		{
			oldValue = mainActivity.introScaleRoot;
			mainActivity.introScaleRoot = value;
		}
		else if (sectionType.equals("VERSE"))
		{
			oldValue = mainActivity.verseScaleRoot;
			mainActivity.verseScaleRoot = value;
		}
		else if (sectionType.equals("CHORUS"))
		{
			oldValue = mainActivity.chorusScaleRoot;
			mainActivity.chorusScaleRoot = value;
		}
		else if (sectionType.equals("PRE-CHORUS"))
		{
			oldValue = mainActivity.preChorusScaleRoot;
			mainActivity.preChorusScaleRoot = value;
		}
		else if (sectionType.equals("BRIDGE"))
		{
			oldValue = mainActivity.bridgeScaleRoot;
			mainActivity.bridgeScaleRoot = value;
		}
		else if (sectionType.equals("OUTRO"))
		{
			oldValue = mainActivity.outroScaleRoot;
			mainActivity.outroScaleRoot = value;
		}
		else if (sectionType.equals("SECTION1"))
		{
			oldValue = mainActivity.section1ScaleRoot;
			mainActivity.section1ScaleRoot = value;
		}
		else if (sectionType.equals("SECTION2"))
		{
			oldValue = mainActivity.section2ScaleRoot;
			mainActivity.section2ScaleRoot = value;
		}
		else if (sectionType.equals("SECTION3"))
		{
			oldValue = mainActivity.section3ScaleRoot;
			mainActivity.section3ScaleRoot = value;
		}
		else if (sectionType.equals("SECTION4"))
		{
			oldValue = mainActivity.section4ScaleRoot;
			mainActivity.section4ScaleRoot = value;
		}
		if (!oldValue.equals(value))
		{
			mainActivity.partListView.invalidateViews();
		}
	}


	/**
	 * Same lookup as getSectionRoot, but for the scale type, with "Major" as the fallback for
	 * unknown names.
	 */
	String getSectionScale(String sectionType)
	{
		if (sectionType.equals("INTRO"))
		{
			return mainActivity.introScaleType;
		}
		else if (sectionType.equals("VERSE"))
		{
			return mainActivity.verseScaleType;
		}
		else if (sectionType.equals("CHORUS"))
		{
			return mainActivity.chorusScaleType;
		}
		else if (sectionType.equals("PRE-CHORUS"))
		{
			return mainActivity.preChorusScaleType;
		}
		else if (sectionType.equals("BRIDGE"))
		{
			return mainActivity.bridgeScaleType;
		}
		else if (sectionType.equals("OUTRO"))
		{
			return mainActivity.outroScaleType;
		}
		else if (sectionType.equals("SECTION1"))
		{
			return mainActivity.section1ScaleType;
		}
		else if (sectionType.equals("SECTION2"))
		{
			return mainActivity.section2ScaleType;
		}
		else if (sectionType.equals("SECTION3"))
		{
			return mainActivity.section3ScaleType;
		}
		else if (sectionType.equals("SECTION4"))
		{
			return mainActivity.section4ScaleType;
		}
		else
		{
			return "Major";
		}
	}

	/**
	 * Stores the scale type per section type and redraws only on a change, for the same reason as
	 * setSectionRoot.
	 */
	void setSectionScale(String sectionType, String value)
	{
		String oldValue = "";
		if (sectionType.equals("INTRO"))
		{
			oldValue = mainActivity.introScaleType;
			mainActivity.introScaleType = value;
		}
		else if (sectionType.equals("VERSE"))
		{
			oldValue = mainActivity.verseScaleType;
			mainActivity.verseScaleType = value;
		}
		else if (sectionType.equals("CHORUS"))
		{
			oldValue = mainActivity.chorusScaleType;
			mainActivity.chorusScaleType = value;
		}
		else if (sectionType.equals("PRE-CHORUS"))
		{
			oldValue = mainActivity.preChorusScaleType;
			mainActivity.preChorusScaleType = value;
		}
		else if (sectionType.equals("BRIDGE"))
		{
			oldValue = mainActivity.bridgeScaleType;
			mainActivity.bridgeScaleType = value;
		}
		else if (sectionType.equals("OUTRO"))
		{
			oldValue = mainActivity.outroScaleType;
			mainActivity.outroScaleType = value;
		}
		else if (sectionType.equals("SECTION1"))
		{
			oldValue = mainActivity.section1ScaleType;
			mainActivity.section1ScaleType = value;
		}
		else if (sectionType.equals("SECTION2"))
		{
			oldValue = mainActivity.section2ScaleType;
			mainActivity.section2ScaleType = value;
		}
		else if (sectionType.equals("SECTION3"))
		{
			oldValue = mainActivity.section3ScaleType;
			mainActivity.section3ScaleType = value;
		}
		else if (sectionType.equals("SECTION4"))
		{
			oldValue = mainActivity.section4ScaleType;
			mainActivity.section4ScaleType = value;
		}

		if (!oldValue.equals(value))
		{
			mainActivity.partListView.invalidateViews();
		}
	}

	/**
	 * Returns the stored length for a section type as text, so it can match entries of
	 * R.array.numbers. Unknown types give "4".
	 */
	String getSectionLength(String sectionType)
	{
		int sectionLength = 0;
		if (sectionType.equals("INTRO"))
		{
			sectionLength = mainActivity.introLength;
		}
		else if (sectionType.equals("VERSE"))
		{
			sectionLength = mainActivity.verseLength;
		}
		else if (sectionType.equals("CHORUS"))
		{
			sectionLength = mainActivity.chorusLength;
		}
		else if (sectionType.equals("PRE-CHORUS"))
		{
			sectionLength = mainActivity.preChorusLength;
		}
		else if (sectionType.equals("BRIDGE"))
		{
			sectionLength = mainActivity.bridgeLength;
		}
		else if (sectionType.equals("OUTRO"))
		{
			sectionLength = mainActivity.outroLength;
		}
		else if (sectionType.equals("SECTION1"))
		{
			sectionLength = mainActivity.section1Length;
		}
		else if (sectionType.equals("SECTION2"))
		{
			sectionLength = mainActivity.section2Length;
		}
		else if (sectionType.equals("SECTION3"))
		{
			sectionLength = mainActivity.section3Length;
		}
		else if (sectionType.equals("SECTION4"))
		{
			sectionLength = mainActivity.section4Length;
		}
		else
		{
			return "4";
		}

		return String.valueOf(sectionLength);
	}

	/**
	 * Stores the length for a section type and redraws only on a change, for the same reason as
	 * setSectionRoot.
	 */
	void setSectionLength(String sectionType, int value)
	{
		int oldValue = 0;

		if (sectionType.equals("INTRO"))
		{
			oldValue = mainActivity.introLength;
			mainActivity.introLength = value;
		}
		else if (sectionType.equals("VERSE"))
		{
			oldValue = mainActivity.verseLength;
			mainActivity.verseLength = value;
		}
		else if (sectionType.equals("CHORUS"))
		{
			oldValue = mainActivity.chorusLength;
			mainActivity.chorusLength = value;
		}
		else if (sectionType.equals("PRE-CHORUS"))
		{
			oldValue = mainActivity.preChorusLength;
			mainActivity.preChorusLength = value;
		}
		else if (sectionType.equals("BRIDGE"))
		{
			oldValue = mainActivity.bridgeLength;
			mainActivity.bridgeLength = value;
		}
		else if (sectionType.equals("OUTRO"))
		{
			oldValue = mainActivity.outroLength;
			mainActivity.outroLength = value;
		}
		else if (sectionType.equals("SECTION1"))
		{
			oldValue = mainActivity.section1Length;
			mainActivity.section1Length = value;
		}
		else if (sectionType.equals("SECTION2"))
		{
			oldValue = mainActivity.section2Length;
			mainActivity.section2Length = value;
		}
		else if (sectionType.equals("SECTION3"))
		{
			oldValue = mainActivity.section3Length;
			mainActivity.section3Length = value;
		}
		else if (sectionType.equals("SECTION4"))
		{
			oldValue = mainActivity.section4Length;
			mainActivity.section4Length = value;
		}
		if (oldValue != value)
		{
			mainActivity.partListView.invalidateViews();
		}
	}


	/**
	 * The context must be the MainActivity itself, since the cast below fails for any other
	 * context and every per-type value lives in that activity.
	 */
	public PartListAdapter(Context context, List parts)
	{
		super(context, R.layout.part_layout, parts);

		this.context = context;
		this.parts = parts;
		mainActivity = (MainActivity) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// A new row is inflated on every call, so each row gets freshly created spinners, adapters
		// and listeners that capture this position.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.parent = parent;

		View rowView = inflater.inflate(R.layout.part_layout, parent, false);
		LinearLayout layout = rowView.findViewById(R.id.layout);

		// For example, with playingSection 2 and selectedPosition -1, row 2 turns red. With
		// selectedPosition 3, row 3 turns green and no row is red, because the red case requires
		// no solo selection.
		if (position == MainActivity.playingSection && selectedPosition == -1)
		{
			layout.setBackgroundColor(Color.RED);
		}
		else if (position == selectedPosition && selectedPosition != -1)
		{
			layout.setBackgroundColor(Color.GREEN);
		}
		else
		{
			layout.setBackgroundColor(Color.TRANSPARENT);
		}

		// a section type already listed in an earlier row cannot be edited again here
		boolean duplicateType = false;
		// A later row of a type would show and overwrite the first such row's values through
		// MainActivity, so only the first row of a type enables the chord, scale and length
		// spinners.
		for (int i = 0; i < position; i++)
		{
			// Example: with rows VERSE, CHORUS, VERSE, row 2 matches row 0, so its chord, scale
			// and length spinners are disabled while row 0 stays editable.
			if (((TrackInfo) parts.get(position)).name.equals(((TrackInfo) parts.get(i)).name))
			{
				duplicateType = true;
				break;
			}
		}

		// The localized labels are shown, while the section_types entry at the same index is what
		// is stored in the name. The two arrays must therefore have the same length and order.
		String values[] = mainActivity.localizedResources.getStringArray(R.array.part_labels);
		String sectionTypes[] = mainActivity.getResources().getStringArray(R.array.section_types);

		ImageButton burgerMenu = rowView.findViewById(R.id.burgerMenu);
		// The opener keeps this row's position, which the menu listeners use to index both parts
		// and song.sections.
		burgerMenu.setOnClickListener(new PartMenuOpener(this, burgerMenu, position));

		Spinner spinner = rowView.findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.part_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// The type is written and the list redrawn only when it differs. Otherwise the
				// selection callback that fires as the rebuilt row's spinner settles would redraw
				// again on every draw.
				if (!((TrackInfo) parts.get(position)).name.equals(sectionTypes[pos]))
				{
					((TrackInfo) parts.get(position)).name = sectionTypes[pos];
					mainActivity.partListView.invalidateViews();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		Spinner spinnerChord = rowView.findViewById(R.id.spinnerChord);
		ArrayAdapter<CharSequence> adapterChord = ArrayAdapter.createFromResource
				(context, R.array.chords, R.layout.part_label_item);
		adapterChord.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerChord.setAdapter(adapterChord);
		// Rows whose type already appears above are disabled here, and they display the first
		// row's values because the selections below are read per type.
		spinnerChord.setEnabled(!duplicateType);
		spinnerChord.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				((TrackInfo) parts.get(position)).scaleRoot = parent.getItemAtPosition(pos).toString();
				// The per-type setter is the one that redraws, so every row of the same type then
				// shows this value.
				setSectionRoot(((TrackInfo) parts.get(position)).name, parent.getItemAtPosition(pos).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		Spinner spinnerScale = rowView.findViewById(R.id.spinnerScale);
		ArrayAdapter<CharSequence> adapterScale = ArrayAdapter.createFromResource(context, R.array.scales, R.layout.part_scale_item);
		adapterScale.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerScale.setAdapter(adapterScale);
		spinnerScale.setEnabled(!duplicateType);

		spinnerScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				((TrackInfo) parts.get(position)).scaleType = parent.getItemAtPosition(pos).toString();
				setSectionScale(((TrackInfo) parts.get(position)).name, parent.getItemAtPosition(pos).toString());

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});


		Spinner spinnerIndex = rowView.findViewById(R.id.spinnerIndex);
		ArrayAdapter<CharSequence> adapterIndex = ArrayAdapter.createFromResource
				(context, R.array.numbers, R.layout.part_label_item);
		adapterIndex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerIndex.setAdapter(adapterIndex);
		spinnerIndex.setEnabled(!duplicateType);
		spinnerIndex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				((TrackInfo) parts.get(position)).length = Integer.valueOf(parent.getItemAtPosition(pos).toString());
				// Entries of R.array.numbers are parsed as integers, so a non-numeric entry would
				// throw here.
				setSectionLength(((TrackInfo) parts.get(position)).name, Integer.valueOf(parent.getItemAtPosition(pos).toString()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});


		// The four blocks below select the entry equal to the stored value. If no entry matches,
		// the spinner keeps its default selection.
		Resources res = context.getResources();

		try
		{
			String[] chordItems = res.getStringArray(R.array.chords);
			for (int i = 0; i < chordItems.length; i++)
			{
				// The chord is looked up by the row's type in MainActivity, not from the row's
				// TrackInfo, so rows of one type always show the same root.
				if (chordItems[i].equals(getSectionRoot(((TrackInfo) parts.get(position)).name)))
				{
					spinnerChord.setSelection(i);
					break;
				}
			}

		}
		catch (Exception ex)
		{

		}

		try
		{
			String[] scaleItems = res.getStringArray(R.array.scales);
			for (int i = 0; i < scaleItems.length; i++)
			{
				if (scaleItems[i].equals(getSectionScale(((TrackInfo) parts.get(position)).name)))
				{
					spinnerScale.setSelection(i);
					break;
				}
			}

		}
		catch (Exception ex)
		{

		}

		try
		{
			String[] sectionItems = res.getStringArray(R.array.section_types);
			for (int i = 0; i < sectionItems.length; i++)
			{
				// The type spinner is matched against the unlocalized keys, whose index lines up
				// with the localized labels shown.
				if (sectionItems[i].equals(((TrackInfo) parts.get(position)).name))
				{
					spinner.setSelection(i);
					break;
				}
			}

		}
		catch (Exception ex)
		{

		}

		try
		{
			String[] lengthItems = res.getStringArray(R.array.numbers);
			for (int i = 0; i < lengthItems.length; i++)
			{
				// For unknown types getSectionLength gives "4", which is looked up like any other
				// value.
				if (lengthItems[i].equals(getSectionLength(((TrackInfo) parts.get(position)).name)))
				{
					spinnerIndex.setSelection(i);
					break;
				}
			}

		}
		catch (Exception ex)
		{

		}

		try
		{
			// The tap-only touch handling is attached to all four spinners, including those
			// disabled for duplicate types.
			attachTouchListeners(spinner);
			attachTouchListeners(spinnerIndex);
			attachTouchListeners(spinnerChord);
			attachTouchListeners(spinnerScale);

		}
		catch (Exception ex)
		{

		}

		return rowView;
	}


}
