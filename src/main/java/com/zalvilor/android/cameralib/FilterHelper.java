/*
 * Maps each FilterType to its display name resource, thumbnail name, lookup asset path and color
 * resource, and builds GPUImage filters from those mappings. buildFilterList fixes which filters
 * are offered and in what order, starting with NUM101. NUM101 has its own name and the thumbnail
 * "original", but it has no case of its own in the lookup, color or GPU switches. In
 * createGpuFilter, every other listed type gets a GPUImageLookupFilter. Its lookup bitmap comes
 * from loadLookupBitmap, which undoes a byte-wise XOR on the asset before decoding. Favorites are
 * read from PreferenceHelper under their own key rather than built here.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvilor.android.cameralib.util.PreferenceHelper;
import com.ralsalia.gallery3d.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class FilterHelper {
    public static List<FilterType> getAllFilters() {
        // buildFilterList creates a new list on each call, so a caller may change the returned
        // list without affecting later calls.
        return buildFilterList();
    }

    public static List<FilterType> getFavoriteFilters(Context context) {
        // Returns whatever list PreferenceHelper holds under the key filter_favorite; nothing here
        // checks it against buildFilterList.
        return PreferenceHelper.getFilterList(context, "filter_favorite");
    }

    private static List<FilterType> buildFilterList() {
        // Twenty-one entries. Each one has a case in getFilterNameRes and getFilterThumbName, and
        // all but NUM101 have a case in the lookup-path, color and GPU switches.
        List<FilterType> filters = new ArrayList<>();
        filters.add(FilterType.NUM101);
        filters.add(FilterType.NUM1);
        filters.add(FilterType.NUM2);
        filters.add(FilterType.NUM3);
        filters.add(FilterType.NUM6);
        filters.add(FilterType.NUM7);
        filters.add(FilterType.NUM8);
        filters.add(FilterType.NUM9);
        filters.add(FilterType.NUM11);
        filters.add(FilterType.NUM12);
        filters.add(FilterType.NUM15);
        filters.add(FilterType.NUM21);
        filters.add(FilterType.NUM25);
        filters.add(FilterType.NUM27);
        filters.add(FilterType.NUM31);
        filters.add(FilterType.NUM32);
        filters.add(FilterType.NUM36);
        filters.add(FilterType.NUM38);
        filters.add(FilterType.NUM68);
        filters.add(FilterType.NUM80);
        filters.add(FilterType.NUM81);
        return filters;
    }

    public static int getFilterNameRes(FilterType filterType) {
        // Any type without a case here falls back to the NUM1 name.
        switch (filterType) {
            case NUM1:
                return R.string.filter_name_num1;
            case NUM2:
                return R.string.filter_name_num2;
            case NUM3:
                return R.string.filter_name_num3;
            case NUM6:
                return R.string.filter_name_num6;
            case NUM7:
                return R.string.filter_name_num7;
            case NUM8:
                return R.string.filter_name_num8;
            case NUM9:
                return R.string.filter_name_num9;
            case NUM11:
                return R.string.filter_name_num11;
            case NUM12:
                return R.string.filter_name_num12;
            case NUM15:
                return R.string.filter_name_num15;
            case NUM21:
                return R.string.filter_name_num21;
            case NUM25:
                return R.string.filter_name_num25;
            case NUM27:
                return R.string.filter_name_num27;
            case NUM31:
                return R.string.filter_name_num31;
            case NUM32:
                return R.string.filter_name_num32;
            case NUM36:
                return R.string.filter_name_num36;
            case NUM38:
                return R.string.filter_name_num38;
            case NUM68:
                return R.string.filter_name_num68;
            case NUM80:
                return R.string.filter_name_num80;
            case NUM81:
                return R.string.filter_name_num81;
            case NUM101:
                return R.string.filter_name_num101;
            default:
                return R.string.filter_name_num1;
        }
    }

    public static String getFilterThumbName(FilterType filterType) {
        // NUM101 maps to "original" rather than an icon_filter_thumb name, and any type without a
        // case falls back to the NUM1 thumbnail.
        switch (filterType){
            case NUM1:
                return "icon_filter_thumb_num1";
            case NUM2:
                return "icon_filter_thumb_num2";
            case NUM3:
                return "icon_filter_thumb_num3";
            case NUM6:
                return "icon_filter_thumb_num6";
            case NUM7:
                return "icon_filter_thumb_num7";
            case NUM8:
                return "icon_filter_thumb_num8";
            case NUM9:
                return "icon_filter_thumb_num9";
            case NUM11:
                return "icon_filter_thumb_num11";
            case NUM12:
                return "icon_filter_thumb_num12";
            case NUM15:
                return "icon_filter_thumb_num15";
            case NUM21:
                return "icon_filter_thumb_num21";
            case NUM25:
                return "icon_filter_thumb_num25";
            case NUM27:
                return "icon_filter_thumb_num27";
            case NUM31:
                return "icon_filter_thumb_num31";
            case NUM32:
                return "icon_filter_thumb_num32";
            case NUM36:
                return "icon_filter_thumb_num36";
            case NUM38:
                return "icon_filter_thumb_num38";
            case NUM68:
                return "icon_filter_thumb_num68";
            case NUM80:
                return "icon_filter_thumb_num80";
            case NUM81:
                return "icon_filter_thumb_num81";
            case NUM101:
                return "original";
            default:
                return "icon_filter_thumb_num1";
        }
    }

    public static String getFilterLookupPath(FilterType filterType) {
        // Extensions vary between .jpg and .png from filter to filter, so each path must match its
        // asset file exactly. NUM101 and any other type without a case get lookup_num29.jpg, which
        // createGpuFilter never requests because those types take its plain-filter branch.
        switch (filterType) {
            case NUM1:
                return "filter/lookup_num1.jpg";
            case NUM2:
                return "filter/lookup_num2.png";
            case NUM3:
                return "filter/lookup_num3.png";
            case NUM6:
                return "filter/lookup_num6.png";
            case NUM7:
                return "filter/lookup_num7.png";
            case NUM8:
                return "filter/lookup_num8.jpg";
            case NUM9:
                return "filter/lookup_num9.jpg";
            case NUM11:
                return "filter/lookup_num11.png";
            case NUM12:
                return "filter/lookup_num12.png";
            case NUM15:
                return "filter/lookup_num15.png";
            case NUM21:
                return "filter/lookup_num21.png";
            case NUM25:
                return "filter/lookup_num25.png";
            case NUM27:
                return "filter/lookup_num27.jpg";
            case NUM31:
                return "filter/lookup_num31.png";
            case NUM32:
                return "filter/lookup_num32.png";
            case NUM36:
                return "filter/lookup_num36.png";
            case NUM38:
                return "filter/lookup_num38.png";
            case NUM68:
                return "filter/lookup_num68.png";
            case NUM80:
                return "filter/lookup_num80.jpg";
            case NUM81:
                return "filter/lookup_num81.png";
            default:
                return "filter/lookup_num29.jpg";
        }
    }

    public static int getFilterColorRes(FilterType filterType) {
        // NUM1 shares the default branch, so NUM101 and any other type without a case get the NUM1
        // color.
        switch (filterType) {
            case NUM2:
                return R.color.filter_color_num2;
            case NUM3:
                return R.color.filter_color_num3;
            case NUM6:
                return R.color.filter_color_num6;
            case NUM7:
                return R.color.filter_color_num7;
            case NUM8:
                return R.color.filter_color_num8;
            case NUM9:
                return R.color.filter_color_num9;
            case NUM11:
                return R.color.filter_color_num11;
            case NUM12:
                return R.color.filter_color_num12;
            case NUM15:
                return R.color.filter_color_num15;
            case NUM21:
                return R.color.filter_color_num21;
            case NUM25:
                return R.color.filter_color_num25;
            case NUM27:
                return R.color.filter_color_num27;
            case NUM31:
                return R.color.filter_color_num31;
            case NUM32:
                return R.color.filter_color_num32;
            case NUM36:
                return R.color.filter_color_num36;
            case NUM38:
                return R.color.filter_color_num38;
            case NUM68:
                return R.color.filter_color_num68;
            case NUM80:
                return R.color.filter_color_num80;
            case NUM81:
                return R.color.filter_color_num81;
            case NUM1:
            default:
                return R.color.filter_color_num1;
        }
    }

    public static GPUImageFilter createGpuFilter(FilterType type, Context context) {
        // The twenty listed types take the lookup branch. NUM101 and any other type get a plain
        // GPUImageFilter, which passes the image through unchanged.
        switch (type) {
            case NUM1:
            case NUM2:
            case NUM3:
            case NUM6:
            case NUM7:
            case NUM8:
            case NUM9:
            case NUM11:
            case NUM12:
            case NUM15:
            case NUM21:
            case NUM25:
            case NUM27:
            case NUM31:
            case NUM32:
            case NUM36:
            case NUM38:
            case NUM68:
            case NUM80:
            case NUM81:
                // A new filter with its own freshly decoded bitmap is built on every call, so
                // repeated calls read and decode the asset again.
                GPUImageLookupFilter gpu = new GPUImageLookupFilter();
                // If the asset cannot be opened or read, loadLookupBitmap returns null and
                // setBitmap receives that null.
                gpu.setBitmap(loadLookupBitmap(type, context));
                return gpu;
            default:
                return new GPUImageFilter();
        }
    }

    private static Bitmap loadLookupBitmap(FilterType type, Context context) {
        // The asset's length is not read up front, so bytes are collected into a growable boxed
        // list and then copied into an array for decoding.
        List<Byte> byteList = new ArrayList<>();
        try {
            // Opening a missing asset throws IOException, which the outer catch turns into a null
            // result.
            InputStream inputStream1 = context.getAssets().open(getFilterLookupPath(type));
            int read;
            // lookup assets are stored with every byte XOR-ed with 0x99
            while ((read = inputStream1.read()) > -1) {
                // read returns 0 to 255, or -1 at the end. The XOR result is cast to byte, so
                // values above 127 are stored as negatives, which is how a byte array holds them.
                byteList.add((byte) (read ^ 0x99));
            }
            byte[] bytes = new byte[byteList.size()];
            int index = 0;
            for (byte b : byteList) {
                bytes[index] = b;
                index++;
            }
            InputStream inputStream2 = new ByteArrayInputStream(bytes);
            Bitmap bitmap;
            try {
                // decodeStream returns null rather than throwing when the bytes are not a
                // decodable image, so a null bitmap can also reach the caller this way.
                bitmap = BitmapFactory.decodeStream(inputStream2);
            } catch (Throwable t) {
                inputStream1.close();
                inputStream2.close();
                byteList.clear();
                throw t;
            }
            try {
                inputStream1.close();
                inputStream2.close();
                byteList.clear();
            } catch (IOException ex) {
                // the decoded bitmap is returned even if closing fails
            }
            return bitmap;
        } catch (IOException ex) {
            return null;
        }
    }
}
