package com.minevan.songengineerlite;

/**
 * State of the project file: loaded is set once a project has been read into the song.
 */
public class ProjectState {
    boolean loaded = false;
}
