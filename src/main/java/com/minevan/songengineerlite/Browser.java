/*
 * Lets the user pick an .xml or .txt file from device storage and returns its path. listFolder
 * rebuilds the two parallel lists behind the list view for one folder, adding root and parent
 * entries. A tap on a readable folder saves it under "currentfolder" and lists it. A tap on a file
 * asks for confirmation, then finishes with RESULT_OK and the path in the "selectedfile" extra.
 * Back walks up one level from currentPath, and the next launch reopens the saved folder.
 */
package com.minevan.songengineerlite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Browser extends ListActivity {
    /**
     * Parallel to fullPaths: listFolder adds to both under the same test, so a click position
     * names the same entry in each.
     */
    private List displayNames = null;
    private List fullPaths = null;
    /**
     * A listed directory whose path equals this gets no root or parent entries.
     */
    private String rootFolder = "/";
    String pendingPath = "";
    /**
     * Set to the tapped entry's path on every click. onBackPressed walks up from it, and the open
     * button returns it. It starts empty.
     */
    String currentPath = "";
    String previousPath = "";
    String startFolder = "/";
    String viewType = "TYPE1";
    /**
     * Pads the view by the system bar insets and returns WindowInsetsCompat.CONSUMED whether or not
     * padding succeeded.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat inset) {
        try {
            androidx.core.graphics.Insets insets = inset.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
        catch (Exception e) {
            ;}
        return WindowInsetsCompat.CONSUMED;
    }
    private TextView folderLabel;

    void listFolder(String path){
        folderLabel.setText("> "+path);
        File f;
        displayNames = new ArrayList();
        fullPaths = new ArrayList();
        File directory = new File(path);
        // listFiles gives null when the path is not a readable directory, and that null triggers
        // the fallbacks below.
        File[] files = directory.listFiles();
        try {
            // Fall back to the root folder, then to the app folder, when the path cannot be listed
            if (files == null) {
                directory = new File("/");
                files = directory.listFiles();
                if (files == null) {
                    File conf = new File(MainActivity.storageDir + "/", "Song_Engineer");
                    try {
                        // If this is null too, Arrays.sort throws below, and the outer catch ends
                        // the call before any adapter is set.
                        files = conf.listFiles();
                    } catch (Exception ex) {;}
                }
            }
            // Sorting twice with a stable sort orders entries first by full path, then by
            // lower-cased name. Names equal apart from case keep path order, so "Song.txt" stays
            // ahead of "song.txt".
            Arrays.sort(files);
            Arrays.sort(files, new Comparator() {
                public int compareByName(File fl, File f2) {
                    return String.valueOf(fl.getName().toLowerCase(Locale.getDefault())).compareTo(String.valueOf(f2.getName().toLowerCase(Locale.getDefault())));
                }
                public int compare(Object f1, Object f2) {
                    return compareByName((File) f1, (File) f2);
                }
            });
            // The parent entry points at the directory actually listed, which may be a fallback
            // rather than path; the root folder, which has no parent, gets none.
            if(!directory.getPath().equals(rootFolder)){
                // Root comes first and "../" second. For a directory such as "/sdcard", getParent
                // gives "/", so both entries lead to the root.
                displayNames.add(rootFolder);
                fullPaths.add(rootFolder);
                displayNames.add("../");
                fullPaths .add(directory.getParent());
            }
            for (int i = 0; i < files.length; i++) {
                f = files[i];
                // Only subfolders and names ending in lower-case ".xml" or ".txt" are kept.
                // "SONG.XML" and every other file get no entry in either list.
                if(f.isDirectory() || f.getName().endsWith(".xml") || f.getName().endsWith(".txt"))
                    fullPaths .add(f.getPath());
                if (f.isDirectory())
                    displayNames.add(f.getName() + "/");
                else if (f.getName().endsWith(".xml") || f.getName().endsWith(".txt"))
                    displayNames.add(f.getName());
            }
            setListAdapter(new ArrayAdapter(this, R.layout.file_row, displayNames));
        }
        catch (Exception e){;}
    }
    /**
     * Goes up one level: "/sdcard/Music" becomes "/sdcard", and "/sdcard" becomes "/" because its
     * only slash is at index 0. At "/" the activity closes. While currentPath is still empty,
     * lastIndexOf returns -1 and substring throws, so the catch also closes the activity.
     */
    @Override
    public void onBackPressed(){
        try {
            String newFolder = "/";
            if (currentPath.equals("/"))
                super.onBackPressed();
            else {
                if (!(currentPath.lastIndexOf("/") == 0))
                    newFolder = currentPath.substring(0, currentPath.lastIndexOf("/"));
                currentPath = newFolder;
                listFolder(newFolder);
            }
        }
        catch (Exception e){
            super.onBackPressed();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        try {
            // Insets padding and light system bars are applied only on API 35 and up. Any failure
            // there is ignored, and the list still loads.
            if (Build.VERSION.SDK_INT >= 35) {
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, inset) -> {
                    return applyWindowInsets(view, inset);
                });
                WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
                windowInsetsController.setAppearanceLightStatusBars(true);
                windowInsetsController.setAppearanceLightNavigationBars(true);
            }
        }
        catch (Exception e){;}
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Reopens the folder saved by the last readable-folder click, defaulting to
        // MainActivity.storageDir.
        startFolder = settings.getString("currentfolder", MainActivity.storageDir);
        // Must be found before listFolder runs, because listFolder writes this label first.
        folderLabel = findViewById(R.id.folder);
        listFolder(startFolder);
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes fullPaths directly, which relies on the parallel lists built by
        // listFolder.
        final File selectedFile = new File((String) fullPaths.get(position));
        previousPath = currentPath;
        currentPath = (String) fullPaths.get(position);
        AlertDialog.Builder OkDialogBox = null;
        if (selectedFile.isDirectory()){
            if (selectedFile.canRead()){
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor mEditor = settings.edit();
                mEditor.putString("currentfolder", (String) fullPaths.get(position)); // save current path
                // commit writes synchronously, so the folder is saved before the list is rebuilt.
                mEditor.commit();
                listFolder((String) fullPaths.get(position));
            } else {
                OkDialogBox = new AlertDialog.Builder(this).setTitle(MainActivity.unreadableFolderTitle + ": [" + selectedFile.getName() + "]").setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    // The OK button only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {  }
                });
            }
        }else {
            OkDialogBox = new AlertDialog.Builder(this).setTitle(MainActivity.openFileTitle+" "+selectedFile.getName()+"?").setPositiveButton(MainActivity.openButtonLabel, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    Intent returnIntent = new Intent();
                    // currentPath is read when the button is pressed, and it holds the tapped
                    // file's path set above.
                    returnIntent.putExtra("selectedfile", currentPath);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }
        // A readable folder builds no dialog, so the builder stays null and nothing is shown.
        if (OkDialogBox != null){
            OkDialogBox.show();
        }
    }
}
