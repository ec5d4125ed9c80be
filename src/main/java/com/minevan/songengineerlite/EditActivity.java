/*
 * Loads one song section into an editing screen of per-track step rows, then writes the edited
 * rows back into that section. onCreate finds the section whose type matches the "element" extra
 * and gathers its first phrase's tracks into allTracks, with a copied "system" track first. It
 * sorts them into drum, melody and harmony lists, unpacks the stored drum pattern into the drum
 * notes and builds each track's view. PlaySound snapshots each row's checked state and starts a
 * SoundPlayTask, which a second press or onPause cancels. Save reverses the load, copying row
 * state into notes and packing each step's drums back into one number.
 */
package com.minevan.songengineerlite;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class EditActivity extends androidx.appcompat.app.AppCompatActivity
{
	/**
	 * Stays null when no section type equals elementName; then no tracks are loaded, and Save's
	 * null access is caught and shows the "not saved" toast.
	 */
	ElementTrack selectedSection;

	TrackInfo songEntry;

	LinearLayout notesLayout, menuLayout;

	String elementName="";
	/**
	 * Static, so these lists are shared by every instance and outlive the activity; onCreate
	 * clears and refills them only when a matching section is found.
	 */
	static ArrayList<InstrumentTrack> allTracks = new ArrayList<InstrumentTrack>(), drumTracks = new ArrayList<>(), melodyTracks= new ArrayList<>(), harmonyTracks = new ArrayList<>();

	static int limitA=100,limitB=100,limitC=100,limitD=100;
	/**
	 * Number of steps in the loaded phrase; PlaySound walks this many row views per track.
	 */
	static int stepCount = 0;
	
	
	int beatCount=4;
	boolean loaded=false,modified=false,changed=false,saving=false,playing=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.AppTheme);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.editactivity);
		try
		{
			notesLayout=findViewById(R.id.layout_notesall);
			menuLayout=findViewById(R.id.layout_menu);

			if(getIntent().getExtras()!=null)
			{
				elementName=getIntent().getStringExtra("element");
				String uielementid=getIntent().getStringExtra("uielementid");
				setTitle("Song Engineer - Edit " + elementName);

				// uielementid is 1-based, while trackInfos is 0-based.
				int index=Integer.parseInt(uielementid)-1;

				// A null or non-numeric uielementid makes parseInt throw into the outer catch,
				// which skips the section lookup and leaves the screen empty.
				songEntry=MainActivity.trackInfos.get(index);
			
			}

			
			
			
			// The first section whose type matches wins, because of the break.
			Iterator<ElementTrack> iterator=MainActivity.song.sections.iterator();
			while(iterator.hasNext())
			{
				ElementTrack section=iterator.next();
				
				if(section.sectionType.equals(elementName))
				{
					selectedSection=section;
					
					selectedSection.info=songEntry;
					
					break;
				}
				
			}
			
			if(selectedSection!=null)
			{
				allTracks.clear();
				
				// Only the first phrase of the section is edited.
				Phrase pattern=(Phrase)selectedSection.phrases.get(0);
				
				stepCount=pattern.numSteps;
				
				// Index 0 is a copy, so relabelling it "system" leaves the real harmony track's
				// kind unchanged; Save reads the harmony text from this copy's rows.
				InstrumentTrack systemTrack=pattern.harmonyTrack.copyPart();
				systemTrack.partKind="system";
				allTracks.add(systemTrack);
				allTracks.add(pattern.harmonyTrack);
				allTracks.add(pattern.vocalTrack);
				allTracks.add(pattern.guitarTrack);
				allTracks.add(pattern.bassTrack);
				
				for(InstrumentTrack track:(ArrayList<InstrumentTrack>)pattern.tracks)
				{
					allTracks.add(track);
					
				}
				// Sorting uses exact partKind strings, so "system" and any other kind appear only
				// in allTracks.
				drumTracks.clear();melodyTracks.clear();harmonyTracks.clear();
				for(InstrumentTrack track:allTracks)
				{
					if(track.partKind.equals("drums")) drumTracks.add(track);
					if(track.partKind.equals("melody")) melodyTracks.add(track);
					if(track.partKind.equals("harmony")) harmonyTracks.add(track);
					
				}
				
				try
				{
					
					// each number encodes one step: one bit per drum track, set when that drum is active
					String[] beats = pattern.harmonyTrack.drumsText.split(" ");
					for(int i=0;i<beats.length;i++)
					{
						String bit="";
						
						// Each step number is padded and cut to one binary digit per drum track;
						// with 3 drums, "5" gives "101".
						String binarystr=Integer.toBinaryString(Integer.parseInt(beats[i]));
						
						binarystr=("00000000000000"+binarystr).substring(("00000000000000"+binarystr).length()-drumTracks.size());
						
						Iterator<InstrumentTrack> iteratordrum=drumTracks.iterator();
						int currentIndex=0;
						while(iteratordrum.hasNext())
						{
							InstrumentTrack track=iteratordrum.next();
							
							// Digits are read from the right, so drum 0 takes the lowest bit; for
							// "101", drums 0 and 2 are active and drum 1 is not, matching the
							// 2^drumIndex packing in Save.
							bit=binarystr.substring(drumTracks.size()-(currentIndex+1),drumTracks.size()-currentIndex);
							
							if(bit.equals("1")) track.notes.get(i).active = true;
							else track.notes.get(i).active = false;
							
							currentIndex++;
						}
						
					}
					
				}catch(Exception e){}
				
				
				try 
				{
					
					// Views for all non-drum tracks are built first.
					for (InstrumentTrack track : allTracks)
					{
						if(track.partKind.equals("drums")) continue;
						
						track.buildView(this);
					}
					
				// Drum views are built only when drawDrums is set, and after all the others.
				if(MainActivity.drawDrums) for (InstrumentTrack track : allTracks)
				{
					if(!track.partKind.equals("drums")) continue;
					
					track.buildView(this);
				}
				
				}catch (Exception e){}
			}
			
		}
		catch(Exception e){}


		try
		{
			((Button)findViewById(R.id.save)).setText(MainActivity.saveLabel);
			((Button)findViewById(R.id.back)).setText(MainActivity.backLabel);
			((Button)findViewById(R.id.playsoundedit)).setText(MainActivity.playLabel);
		}catch(Exception e){}


		// Failures here, such as a dialog that was never created, are ignored.
		try{MainActivity.loadingDialog.dismiss();}catch(Exception e){}
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		
		try
		{
			// Stops playback when the screen leaves the foreground and resets the button, since
			// the button text is what PlaySound reads as play state.
			if(soundPlayTask!=null)
			{
				((Button)findViewById(R.id.playsoundedit)).setText(MainActivity.playLabel);
				soundPlayTask.cancel(true);
				soundPlayTask.stopped = true;
			}
		}
		catch(Exception e){}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			super.onWindowFocusChanged(hasFocus);
		}
		
		public void SelectUnselectAll(View view)
		{
			CheckBox checkbox_allselected=findViewById(R.id.checkbox_allselected);
			
			// The checkbox's new state decides between selecting and clearing every track row.
			if(checkbox_allselected.isChecked()) selectAll();
			else deselectAll();
			
		}
		
		void selectAll()
		{
			Iterator<InstrumentTrack> iteratorTracks = allTracks.iterator();
			while (iteratorTracks.hasNext())
			{
				InstrumentTrack track = iteratorTracks.next();
				
				track.trackRow.selected = true;
				track.trackRow.checkBox.setChecked(true);
			}
			
		}
		
		void deselectAll()
		{
			Iterator<InstrumentTrack> iteratorTracks = allTracks.iterator();
			while (iteratorTracks.hasNext())
			{
				InstrumentTrack track = iteratorTracks.next();
				
				track.trackRow.selected = false;
				track.trackRow.checkBox.setChecked(false);
			}
			
		}


	public void AllInstrumentsOff(View view) {
		// Applies to every track, the system copy included.
		for(InstrumentTrack track : allTracks) track.trackRow.switchOff();
	}

	public void AllInstrumentsOn(View view) {
		for(InstrumentTrack track : allTracks) track.trackRow.switchOn();
	}

	public void Back(View view)
	{
		onBackPressed();
	}
		
		public void MoveRight(View v)
		{
			HorizontalScrollView sv=findViewById(R.id.scrollnotes);
			// Posting queues the scroll on the view's message queue instead of running it
			// immediately.
			sv.post(new ScrollRightRunnable(this,sv));
		}
		
		public void MoveLeft(View v)
		{
			HorizontalScrollView sv=findViewById(R.id.scrollnotes);
			sv.post(new ScrollLeftRunnable(this,sv));
		}
		
		
		SoundPlayTask soundPlayTask;
		
		public void PlaySound(View view)
		{
			try
			{
				Button buttonPlaySound=findViewById(R.id.playsoundedit);
		
				// The button label is the only play/stop state: showing stopLabel means a task is
				// running.
				if(buttonPlaySound.getText().equals(MainActivity.stopLabel))
				{
					buttonPlaySound.setText(MainActivity.playLabel);
					soundPlayTask.cancel(true);
					soundPlayTask.stopped = true;
				}
				else
				{
			
					
					buttonPlaySound.setText(MainActivity.stopLabel);
					// The warning shows only when both load flags are false, and playback starts
					// anyway.
					if(!MainActivity.soundsLoaded && !MainActivity.samplesLoaded) Toast.makeText(EditActivity.this, "Not all the sounds are loaded yet!", Toast.LENGTH_SHORT).show();

						for(InstrumentTrack track:allTracks)
						{
							track.lastPlayback="";
							for(int i=0;i<stepCount;i++)
							{
								try
								{
									// Builds one two-character cell per step, "1 " when checked
									// and "  " otherwise; checked, unchecked, checked gives "1   1
									// ".
									track.lastPlayback+=(track.rowViews.get(i).checked? "1":" ") +" ";
									track.rowViews.get(i).applyBackground();
								}catch(Exception e){}
							}
						}
					
					soundPlayTask = new SoundPlayTask(this);

					// On API 11 and later the task runs on the thread pool executor, so it does
					// not wait behind other AsyncTasks on the serial default.
					if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) soundPlayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else soundPlayTask.execute();
				 }
				 
			}catch(Exception e){}
		}
		
		public void Save(View view)
		{
			try
			{
				
				Phrase pattern=(Phrase)selectedSection.phrases.get(0);

				
				// The harmony track's row views set how many steps are saved.
				Iterator<PartRowView> iteratornotes=pattern.harmonyTrack.rowViews.iterator();
				int currentIndex=0;
				String drumString = "";
				while(iteratornotes.hasNext())
				{
					
					PartRowView note=iteratornotes.next();
					
					for (InstrumentTrack track : allTracks)
					{
						try	
						{
							if(track.partKind.equals("melody"))
							{
							// Melody rows copy the selected melody, length, harmony text and
							// checked flag into the note at the same step.
							track.notes.get(currentIndex).token = track.rowViews.get(currentIndex).selectedMelody;
							track.notes.get(currentIndex).stepLength = track.rowViews.get(currentIndex).lengthSteps;
							track.notes.get(currentIndex).text = track.rowViews.get(currentIndex).selectedHarmony;
							track.notes.get(currentIndex).active = track.rowViews.get(currentIndex).checked;
							}
						
							}catch(Exception e) {}
							
							try 
							{
								// Drum notes are written only when drum rows were built, i.e. when
								// drawDrums is set.
								if(MainActivity.drawDrums && track.partKind.equals("drums"))
								{
							track.notes.get(currentIndex).token = track.rowViews.get(currentIndex).selectedMelody;
							track.notes.get(currentIndex).stepLength = track.rowViews.get(currentIndex).lengthSteps;
							track.notes.get(currentIndex).text = track.rowViews.get(currentIndex).selectedHarmony;
							track.notes.get(currentIndex).active = track.rowViews.get(currentIndex).checked;
								}
							}catch(Exception e) {}
							
							try 
							{
								
								
								if(track.partKind.equals("harmony"))
								{
							
							track.notes.get(currentIndex).token = track.rowViews.get(currentIndex).selectedHarmony;
							// Harmony text comes from the system track's row at this step, not
							// from the harmony track's own row.
							track.notes.get(currentIndex).text = allTracks.get(0).rowViews.get(currentIndex).selectedHarmony;
							
							if(MainActivity.drawDrums)
							{
								// one bit per drum track, set when that drum is active at this step
								int drumKeyNum=0,drumIndex=0;
								
								Iterator<InstrumentTrack> iteratortr=drumTracks.iterator();
								
								while(iteratortr.hasNext())
								{
									
									InstrumentTrack drumTrack=iteratortr.next();
									
									int num=0;
									
									if(drumTrack.rowViews.get(currentIndex).checked) num=1;else num=0;
									
									drumKeyNum+=num * Math.pow(2, drumIndex);
									drumIndex++;
								}
								
								// Appended for every harmony-kind track at each step, each entry
								// followed by a space.
								drumString +=String.valueOf(drumKeyNum)+" ";
							}
								}
						
						}catch(Exception e) {}

					
					}
					
					currentIndex++;
				}


				for(InstrumentTrack track:allTracks)
				{
					// Lets each track rebuild its text form from the notes just written.
					track.updateTexts();

					if(track.modified)
					{


					}
				}

				
				// Re-applies the first harmony track's text through its setter.
				harmonyTracks.get(0).setHarmonyText(harmonyTracks.get(0).harmonyText);
							
				
				if(MainActivity.drawDrums)
				{
					// Removes the trailing space left by the last appended step before storing the
					// pattern.
					drumString=drumString.trim();
					harmonyTracks.get(0).drumsText=drumString;
					
				}
				
			
			selectedSection.mutate(-1);
			
			// Redraws the main part list so it shows the saved section.
			MainActivity.partListView.invalidateViews();
			
			Toast.makeText(this,elementName+" is saved.",Toast.LENGTH_LONG).show();
			}
			catch(Exception e){Toast.makeText(this,elementName+" is not saved.",Toast.LENGTH_LONG).show();}
		}
		
		}
