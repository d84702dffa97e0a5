package com.zalvilor.android.hicamera.util;

import java.util.ArrayList;

/**
 * The list of downloaded sticker materials.
 */
public class DownLoadMaterialArrayList<T> extends ArrayList<T> {
}
