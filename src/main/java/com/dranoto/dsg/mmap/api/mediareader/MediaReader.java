package com.dranoto.dsg.mmap.api.mediareader;

/**
 * MediaReader class
 */
public class MediaReader
{

    static
    {
        // Loads the native library behind nativeGetVideoSyncTable before the class is used.
        System.loadLibrary("mmap_jni");
    }

    public long[] getVideoSyncTable(String mediaPath)
    {
        return nativeGetVideoSyncTable(mediaPath);
    }

    private native long[] nativeGetVideoSyncTable(String mediaPath);
}
