package com.ralsalia.gallery3d.util;

import java.io.File;

/**
 * Where an edited video is written: the new file, its folder, and the folder's name as the user
 * sees it.
 */
public class VideoSaveInfo {
    public File file;
    public File directory;
    public String folderName;
}
