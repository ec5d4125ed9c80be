/*
 * Tests the file browser that the open-project menu item requests, reading its entries as strings
 * straight from the list adapter. One test builds a folder of mixed files and a subfolder, walks
 * into it and back, then reopens the browser. The other points the saved currentfolder preference
 * at the root and then at a missing folder.
 */
package com.minevan.songengineerlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browser's own job: folders and project files only, into a folder and back up, the folder kept. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void goesIntoAFolderAndUpAndStartsThereNextTime() throws Exception {
        MainActivity main = AppTest.start();
        File folder = new File(MainActivity.storageDir, "Song_Engineer");
        folder.mkdirs();
        // A mix of file types and one subfolder; the expected listing below shows which of them
        // the browser keeps.
        for (String name : new String[]{"b.xml", "a.txt", "song.mid", "Older"}) {
            File f = new File(folder, name);
            if (name.equals("Older")) f.mkdir(); else f.createNewFile();
        }
        shadowOf(main).clickMenuItem(R.id.open_project);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Browser browser = Robolectric.buildActivity(Browser.class, request).setup().get();
        List<String> top = listed(browser);
        assertTrue(top.contains("Song_Engineer/"));

        ExportLoadTest.click(browser, "Song_Engineer/");
        // This is the exact expected list: the root and parent entries come first, song.mid is
        // dropped, and the subfolder is marked by a trailing slash.
        List<String> inside = Arrays.asList("/", "../", "a.txt", "b.xml", "Older/");
        assertEquals(inside, listed(browser));
        // Back goes up one folder instead of finishing the activity.
        browser.onBackPressed();
        assertFalse(browser.isFinishing());
        assertEquals(top, listed(browser));

        // A new browser built from the same request opens inside the folder last visited.
        Browser next = Robolectric.buildActivity(Browser.class, request).setup().get();
        assertEquals(inside, listed(next));
    }

    @Test
    public void aStartFolderThatIsGoneListsTheRootWithNoParentEntry() {
        AppTest.start();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        settings.edit().putString("currentfolder", "/").commit();
        List<String> root = listed(Robolectric.buildActivity(Browser.class).setup().get());

        // A saved folder that does not exist lists the same entries as the root.
        settings.edit().putString("currentfolder", MainActivity.storageDir + "/Gone").commit();
        assertEquals(root, listed(Robolectric.buildActivity(Browser.class).setup().get()));
    }

    private static List<String> listed(Browser browser) {
        ListAdapter adapter = browser.getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add((String) adapter.getItem(i));
        return names;
    }
}
