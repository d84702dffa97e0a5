/*
 * Lays out small groups of media items in fixed templates. Each of 29 patterns checks whether the
 * first few items of a list fit its shape, then gives those items integer widths, heights and x/y
 * offsets. A caller runs selectMatches over a range of pattern ids, which keeps the lowest-cost
 * matches in matchedIndices. getMatchedIndex, getMatchedSize and applyMatch then read that list by
 * position, so they depend on the latest selectMatches call. All patterns but 14 sort the items by
 * ratio, build linear equations over their widths or heights, pass them to solve, place the sorted
 * items and report the covered extent in usedArea.
 */
package com.ralsalia.gallery3d.app.layout;

import com.ralsalia.gallery3d.data.LayoutData;

import java.util.ArrayList;

/**
 * Holds the pattern table, the per-pattern costs and the result of the latest selection.
 * matchedIndices is overwritten by each selectMatches call, so positions obtained from an earlier
 * selection no longer refer to the same patterns after another one.
 */
public class PhotoLayoutSolver {
    /**
     * Indexed by pattern id from 0 to 28 and filled slot by slot in the constructor. selectMatches
     * reads patterns[i] for each i in its range, so a range end above 28 throws
     * ArrayIndexOutOfBoundsException.
     */
    private LayoutPattern[] patterns = new LayoutPattern[29];
    /**
     * Pattern ids kept by the last selectMatches, in ascending id order because the range is
     * scanned upward and the filter keeps that order. The public getters take a position in this
     * list, not a pattern id.
     */
    private ArrayList<Integer>  matchedIndices = new ArrayList<Integer> ();
    /**
     * Cost per pattern id, parallel to patterns. All start at 0, so until addCost changes them
     * every matching pattern in a range ties for lowest cost and is kept.
     */
    private int []              costs = new int [29]; 
    
    // Each of the first numItemToConsume items takes one unit from the first quota whose class bits it shares;
    // the match succeeds only if every quota is used up exactly.
    public boolean consumeQuota(ArrayList<LayoutData.Item> mediaArray, int[] classForQuota , int [] quota, int numItemToConsume){ 
        // The assignment is greedy: each item goes to the earliest open quota whose mask shares a
        // bit with its type, with no backtracking. For masks {0x2, 0x0c, 0x18} and quotas {1, 2,
        // 1}, types 2, 4, 8, 16 fill them exactly and the call returns true. Types 2, 8, 8, 4 put
        // both 8s into the second quota, so 4 finds no open slot, the third quota stays at 1, and
        // the call returns false. mediaArray must hold at least numItemToConsume items; each
        // caller checks its size first.
        for(int i= 0; i < numItemToConsume; i++){ 
            int foundClass =  mediaArray.get(i).type;
            for(int j=0; j < classForQuota.length; j++){
                // An item whose type shares no bit with any open quota, type 0 for instance, is
                // skipped. In every call in this class the quotas add up to numItemToConsume, so a
                // skipped item always leaves some quota unfilled.
                if(quota[j] > 0  && (classForQuota[j] & foundClass) != 0){
                    // The caller's quota array is decremented in place. Each match passes a fresh
                    // array literal, so no count carries over from one call to the next.
                    quota[j] --;
                    break;
                }                
            }            
        }
        // Success needs every count to be exactly zero. A count cannot drop below zero because of
        // the quota[j] > 0 test above, so any nonzero count here is an unfilled slot.
        for(int j=0; j < quota.length; j++){ 
            if(quota[j] != 0){
                return false;
            }    
        }
        return true;
    }
    
    /**
     * Insertion sort by descending ratio. sortedMediaArray receives every item of mediaArray,
     * largest ratio first, and index[k] records the original position of sorted entry k. Ties keep
     * their input order because only a strictly larger ratio moves an item ahead. mediaArray must
     * be non-empty, sortedMediaArray should start empty, and index needs room for
     * mediaArray.size() entries.
     */
    public void sortIndices(ArrayList<LayoutData.Item> mediaArray, ArrayList<LayoutData.Item> sortedMediaArray,  int[] index){
        // Seeds the sorted list with the first item. An empty mediaArray throws
        // IndexOutOfBoundsException here.
        sortedMediaArray.add(mediaArray.get(0));
        index[0]  = 0;
        // Example: ratios 0.75, 1.5, 1.0 at positions 0, 1, 2 become the sorted order 1.5, 1.0,
        // 0.75 with index {1, 2, 0}. Item 1 shifts index[0] to index[1], then item 2 lands at slot
        // 1 and pushes 0 to index[2].
        for (int i = 1; i < mediaArray.size(); i ++) {  // insert sort
            int j = 0;
            // Finds the first sorted slot whose ratio is smaller than the new item's. If there is
            // none, j ends at the list size and the item is appended.
            for(; j < sortedMediaArray.size(); j++){
                if (mediaArray.get(i).ratio > sortedMediaArray.get(j).ratio) {
                    // Shifts the recorded positions one slot right, from the end down to j, so
                    // index[j] is free for the new item. This mirrors the shift that add(j, ...)
                    // performs on the list.
                    for (int k = sortedMediaArray.size() - 1; k >= j; k --) {
                        index[k + 1] = index[k];
                    }
                    break;
                }
            }
            // The list stores references to the same item objects as mediaArray. Anything written
            // through sortedMediaArray is therefore visible through mediaArray as well.
            sortedMediaArray.add(j, mediaArray.get(i));
            index[j] = i;
        }
    }
    
    /**
     * Copies width, height, x and y from each sorted entry to the item at its original position
     * index[i]. Only those four fields are written. It depends on the index array that sortIndices
     * filled for these same two lists.
     */
    public void restoreOrder(ArrayList<LayoutData.Item> mediaArray,ArrayList<LayoutData.Item> sortedMediaArray, int[] index) { 
        for(int i =0; i < sortedMediaArray.size(); i++){
            mediaArray.get(index[i]).width = sortedMediaArray.get(i).width;
            mediaArray.get(index[i]).height = sortedMediaArray.get(i).height;
            mediaArray.get(index[i]).x = sortedMediaArray.get(i).x;
            mediaArray.get(index[i]).y = sortedMediaArray.get(i).y;
        }          
    }
    
    // Collects the patterns in range[0]..range[1] that match and keeps those with the lowest cost.
    public int selectMatches(ArrayList<LayoutData.Item> mediasByRadio, int[] range){ 
        // bestCost_Id is a position in the local matched list, not a pattern id. It starts at 0,
        // so the first match becomes the first lowest-cost candidate.
        int bestCost_Id = 0;
        ArrayList<Integer> matched = new ArrayList<Integer>();
        // An invalid range skips matching altogether: null, fewer than two entries, a negative
        // start, or an end before the start. matchedIndices is then cleared below and 0 is
        // returned. The end is inclusive and is not checked against the table size.
        if(range != null &&range.length >= 2 && range[0] >= 0 && range[1] >= range[0]){
            bestCost_Id = 0;
            for(int i = range[0]; i <= range[1]; i++){
                // match returns -1 when the pattern does not fit. Each match looks only at the
                // first getSize() items of mediasByRadio, so extra items after them do not prevent
                // a match.
                if(patterns[i].match(mediasByRadio) != -1){
                    matched.add(i);
                    // The strict < keeps the earliest of several equally cheap matches as the
                    // reference. For the first match, the comparison is against itself and changes
                    // nothing.
                    if(costs[i] < costs[matched.get(bestCost_Id)]){
                        bestCost_Id = matched.size()-1;
                    }
                }
            }
        }
        // Keeps every match whose cost equals the minimum, in ascending id order. Example: range
        // {3, 6}, all four patterns match, costs 2, 0, 0, 5. The minimum moves to pattern 4, and
        // the filter keeps patterns 4 and 5, so 2 is returned.
        matchedIndices.clear();
        for(int i = 0; i < matched.size(); i++){
            if(costs[matched.get(i)] <= costs[matched.get(bestCost_Id)]){
                matchedIndices.add(matched.get(i));                
            }
        }
        // Callers loop over this count with getMatchedIndex, getMatchedSize and applyMatch. Their
        // argument is a position from 0 to the count minus 1.
        return matchedIndices.size();
    }
    
    public int getMatchedIndex(int i){
        // Translates a position in the latest selection into a pattern id.
        return matchedIndices.get(i);
    }
    
    public int getMatchedSize(int i){
        // Number of leading items the selected pattern lays out. This is between 3 and 6,
        // depending on the pattern.
        return patterns[matchedIndices.get(i)].getSize();
    }
    public void applyMatch(ArrayList<LayoutData.Item> mediasByRadio, int matchedID, int[] availableArea, int spacing, int[] usedArea){
        // matchedID is a position in matchedIndices, not a pattern id. The pattern writes width,
        // height, x and y into its items, and the covered width and height into usedArea[0] and
        // usedArea[1]. Offsets start at 0 with no caller offset added. Sorting patterns sort the
        // whole list into an index array sized for their own items, so the list passed here should
        // contain just the matched items.
        patterns[matchedIndices.get(matchedID)].apply(mediasByRadio, availableArea, spacing, usedArea);
    }
    
    // for cost computing -- start
      public void addCost(int i, int aCost){ 
          // Costs accumulate, and only the constructor sets them back to zero. A negative aCost is
          // accepted and makes the pattern win ties it would otherwise lose. i must be a pattern
          // id from 0 to 28.
          costs[i] += aCost;
      } 
    // for cost computing -- end
 
    // Each pattern solves a linear system (one row per constraint, the last column is the constant)
    // for the item sizes, then places the items.
    public PhotoLayoutSolver(){  
        //default pattern cost 
        for(int i=0; i< 29; i++){
            // Writes zero into all 29 costs, the same values a new int array already holds.
            costs[i] = 0;
        }
         
        // Pattern 0 works in width mode with five items. The item with the largest ratio takes the
        // right-hand column. Items 1 and 2 form a top row to its left, and items 3 and 4 a bottom
        // row below them.
        patterns[0] = new LayoutPattern() {
            @Override public int getSize(){
                return 5;
            }
            // Matches when at least five items exist and none of the first five has type 1 or 2.
            // The test compares exact type values, not bits.
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 5) {
                    for (int i=0; i < 5; i ++) {
                        int   classId = mediaArray.get(i).type;
                        if (2 == classId || 1 == classId)
                            return -1;
                    }
                    return 5;
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                // Sorted view of the same item objects, ordered by descending ratio, so
                // arrMedia.get(0) is the item with the largest ratio.
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                // Maps each sorted position back to the item's original position for restoreOrder.
                int[] index = new int[5];
                // Only the available width is an input. The height follows from the ratios and is
                // returned in usedArea[1].
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // The unknowns are the widths w0..w4 of the sorted items, with height = width *
                // ratio. The rows say: h1 = h2; h3 = h4; h0 = h1 + h3 + 2*spacing, so the column
                // spans both rows and the gap between them; w1 + w2 = w3 + w4, so both rows are
                // equally wide; w0 + w1 + w2 = W - 6*spacing, one 2*spacing gap after each of the
                // three columns.
                float[][] a = { { 0, arrMedia.get(1).ratio, -arrMedia.get(2).ratio, 0, 0, 0 },
                        { 0, 0, 0, arrMedia.get(3).ratio, -arrMedia.get(4).ratio, 0 },
                        { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, 0, -arrMedia.get(3).ratio, 0, spacing * 2 },
                        { 0, 1, 1, -1, -1, 0 }, { 1, 1, 1, 0, 0, W - spacing * 2 * 3 } };

                float[] x = new float[5];

                // The row count is passed as the size of the system. The loop below reads x[i] as
                // the width of sorted item i.
                solve(a, x, a.length);
                // Each width is truncated to int and the height derived from it. Edges meant to
                // line up can therefore differ by a pixel.
                for (i=0; i < 5; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // Item 1 sits at the origin and item 2 follows it after a 2*spacing gap. Item 0
                // takes the column after both. Items 3 and 4 start one row height plus a gap
                // lower.
                arrMedia.get(1).x = 0;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = arrMedia.get(1).width + spacing * 2;
                arrMedia.get(2).y = 0;
                arrMedia.get(0).x = arrMedia.get(2).x + arrMedia.get(2).width + spacing * 2;
                arrMedia.get(0).y = 0;
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = arrMedia.get(1).height + spacing * 2;
                arrMedia.get(4).x = arrMedia.get(3).x + arrMedia.get(3).width + spacing * 2;
                arrMedia.get(4).y = arrMedia.get(3).y;

                // Copies sizes and offsets back to the items' original positions in mediaArray
                // through index.
                restoreOrder(mediaArray, arrMedia, index);
                // Reports the full available width, and a height equal to the tall item's height
                // plus one trailing 2*spacing gap.
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height +  spacing * 2;
            }
        };
        // Pattern 1 uses pattern 0's match test and equations, but the item with the largest ratio
        // takes the left column, with the two rows to its right.
        patterns[1] = new LayoutPattern() {
            @Override public int getSize(){
                return 5;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 5) {
                    for (int i=0; i < 5; i ++){
                        int   classId = mediaArray.get(i).type;
                        if (2 == classId || 1 == classId)
                            return -1;
                    }
                    return 5;
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[5];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // Same system as pattern 0: h1 = h2, h3 = h4, h0 = h1 + h3 + 2*spacing, w1 + w2 =
                // w3 + w4, and w0 + w1 + w2 = W - 6*spacing.
                float[][] a = { { 0, arrMedia.get(1).ratio, -arrMedia.get(2).ratio, 0, 0, 0 },
                        { 0, 0, 0, arrMedia.get(3).ratio, -arrMedia.get(4).ratio, 0 },
                        { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, 0, -arrMedia.get(3).ratio, 0, spacing * 2 },
                        { 0, 1, 1, -1, -1, 0 }, { 1, 1, 1, 0, 0, W - spacing * 2 * 3 } };

                float[] x = new float[5];

                solve(a, x, a.length);
                for (i = 0; i < 5; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // Item 0 is at the origin. Both rows start at item 1's x, which is w0 + 2*spacing.
                // The lower row starts below item 1's height plus a gap.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = arrMedia.get(1).x + arrMedia.get(1).width + spacing * 2;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = arrMedia.get(1).x;
                arrMedia.get(3).y = arrMedia.get(1).height + spacing * 2;
                arrMedia.get(4).x = arrMedia.get(3).x + arrMedia.get(3).width + spacing * 2;
                arrMedia.get(4).y = arrMedia.get(3).y;

                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height +  spacing * 2;
            }
        };
        // Pattern 2 works in width mode with five items. The item with the largest ratio is in the
        // middle, between two stacked columns: 1 over 3 on the left and 2 over 4 on the right.
        patterns[2] = new LayoutPattern() {
            @Override public int getSize(){
                return 5;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) { 
                if (mediaArray.size() >= 5) {
                    for (int i=0; i < 5; i ++) {
                        int   classId = mediaArray.get(i).type;
                        if (2 == classId || 1 == classId)
                            return -1;
                    }
                    return 5;
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[5];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // The rows say: h0 = h1 + h3 + 2*spacing and h0 = h2 + h4 + 2*spacing, so each
                // side column matches the middle item's height; w2 = w4 and w1 = w3, so each
                // column has one width; w0 + w1 + w2 = W - 6*spacing for three columns.
                float[][] a = { { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, 0, -arrMedia.get(3).ratio, 0, spacing * 2 },
                        { arrMedia.get(0).ratio, 0, -arrMedia.get(2).ratio, 0, -arrMedia.get(4).ratio, spacing * 2 },
                        { 0, 0, 1, 0, -1, 0 }, { 0, 1, 0, -1, 0, 0 }, { 1, 1, 1, 0, 0, W - spacing * 2 * 3 } };

                float[] x = new float[5];

                solve(a, x, a.length);
                for (i = 0; i < 5; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // The left column starts at x = 0, item 0 follows it, and the right column follows
                // item 0. Each lower item starts below its upper item's height plus a gap.
                arrMedia.get(1).x = 0;
                arrMedia.get(1).y = 0;
                arrMedia.get(0).x = arrMedia.get(1).width + spacing * 2;
                arrMedia.get(0).y = 0;
                arrMedia.get(2).x = arrMedia.get(0).x + arrMedia.get(0).width + spacing * 2;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = arrMedia.get(1).height + spacing * 2;
                arrMedia.get(4).x = arrMedia.get(2).x;
                arrMedia.get(4).y = arrMedia.get(2).height + spacing * 2;

                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height +  spacing * 2;
            }
        };
        // Pattern 3 works in width mode with four items. The item with the largest ratio fills the
        // left column. On the right, item 3 spans the top, and items 1 and 2 share the row beneath
        // it.
        patterns[3] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {                
                    // The first four items must split into one with bit 0x2, two sharing a bit
                    // with 0x0c and one sharing a bit with 0x18, assigned greedily by
                    // consumeQuota.
                    if(true == consumeQuota(mediaArray, new int[]{ 0x2, 0x0c, 0x18 },new int[]{ 1, 2, 1 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // The rows say: h1 = h2; w3 = w1 + w2 + 2*spacing, so item 3 spans the pair and
                // their gap; h0 = h1 + h3 + 2*spacing; w0 + w3 = W - 4*spacing for two columns.
                float[][] a = { { 0, arrMedia.get(1).ratio, -arrMedia.get(2).ratio, 0, 0 },
                        { 0, -1, -1, 1, spacing * 2 },
                        { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, 0, -arrMedia.get(3).ratio, spacing * 2 },
                        { 1, 0, 0, 1, W - spacing * 2 * 2 } };

                float[] x = new float[4];

                solve(a, x, a.length);
                for (i = 0; i < 4; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }

                // Item 0 is at the origin and item 3 at w0 + 2*spacing. Items 1 and 2 start at
                // item 3's x, one item-3 height plus a gap lower.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                arrMedia.get(3).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(3).y = 0;
                arrMedia.get(1).x = arrMedia.get(3).x;
                arrMedia.get(1).y = arrMedia.get(3).height + spacing * 2;
                arrMedia.get(2).x = arrMedia.get(1).x + arrMedia.get(1).width + spacing * 2;
                arrMedia.get(2).y = arrMedia.get(1).y;

                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                // The height is item 0's height plus a trailing gap. With truncation, it can
                // differ slightly from the right-hand stack.
                usedArea[1] = arrMedia.get(0).height +  spacing * 2;
            }
        };
        // Pattern 4 uses pattern 3's match test and equations, but items 1 and 2 form the top of
        // the right column and item 3 spans beneath them.
        patterns[4] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x2, 0x0c, 0x18 },new int[]{ 1, 2, 1 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // Same system as pattern 3. h1 = h2 and w3 = w1 + w2 + 2*spacing still hold, with
                // the pair now above item 3.
                float[][] a = { { 0, arrMedia.get(1).ratio, -arrMedia.get(2).ratio, 0, 0 },
                        { 0, -1, -1, 1, spacing * 2 },
                        { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, 0, -arrMedia.get(3).ratio, spacing * 2 },
                        { 1, 0, 0, 1, W - spacing * 2 * 2 } };

                float[] x = new float[4];

                solve(a, x, a.length);
                for (i = 0; i < 4; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }

                // Item 0 is at the origin. Items 1 and 2 follow it along the top, and item 3
                // starts at item 1's x, below item 1's height plus a gap.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = arrMedia.get(1).x + arrMedia.get(1).width + spacing * 2;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = arrMedia.get(1).x;
                arrMedia.get(3).y = arrMedia.get(1).height + spacing * 2;

                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height +  spacing * 2;
            }
        };
        // Pattern 5 has pattern 3's test and equations mirrored: the block of item 3 over the pair
        // 1 and 2 is on the left, and the item with the largest ratio is on the right.
        patterns[5] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x2, 0x0c, 0x18 },new int[]{ 1, 2, 1 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // Same system as pattern 3. Only the placement below differs.
                float[][] a = { { 0, arrMedia.get(1).ratio, -arrMedia.get(2).ratio, 0, 0 },
                        { 0, -1, -1, 1, spacing * 2 },
                        { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, 0, -arrMedia.get(3).ratio, spacing * 2 },
                        { 1, 0, 0, 1, W - spacing * 2*2  } };

                float[] x = new float[4];

                solve(a, x, a.length);
                for (i = 0; i < 4; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // Item 3 is at the origin, and item 0 starts after item 3's width plus a gap.
                // Items 1 and 2 start at x = 0 below item 3.
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = 0;
                arrMedia.get(0).x = arrMedia.get(3).width + spacing * 2;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = 0;
                arrMedia.get(1).y = arrMedia.get(3).height + spacing * 2;
                arrMedia.get(2).x = arrMedia.get(1).width + spacing * 2;
                arrMedia.get(2).y = arrMedia.get(1).y;                
                
                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height +  spacing * 2;
            }
        };
        // Pattern 6 is pattern 4 mirrored: the pair 1 and 2 over item 3 sits on the left, and the
        // item with the largest ratio on the right.
        patterns[6] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x2, 0x0c, 0x18 },new int[]{ 1, 2, 1 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // Same system as pattern 3, shared by patterns 3 to 6.
                float[][] a = { { 0, arrMedia.get(1).ratio, -arrMedia.get(2).ratio, 0, 0 },
                        { 0, -1, -1, 1, spacing * 2 },
                        { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, 0, -arrMedia.get(3).ratio, spacing * 2 },
                        { 1, 0, 0, 1, W - spacing * 2*2  } };

                float[] x = new float[4];

                solve(a, x, a.length);
                for (i = 0; i < 4; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }

                // Item 1 is at the origin and item 2 after it. Item 0 follows both. Item 3 starts
                // at x = 0 below item 1.
                arrMedia.get(1).x = 0;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = arrMedia.get(1).width + spacing * 2;
                arrMedia.get(2).y = 0;
                arrMedia.get(0).x = arrMedia.get(2).x + arrMedia.get(2).width + spacing * 2;
                arrMedia.get(0).y = 0;
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = arrMedia.get(1).height + spacing * 2;

                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height +  spacing * 2;                
            }
        };
        // Pattern 7 works in width mode with three items. The item with the largest ratio is on
        // the left, and the other two are stacked in one equal-width column on the right.
        patterns[7] = new LayoutPattern() {
            @Override public int getSize(){
                return 3;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 3) {                
                    // The first three items must split into two sharing a bit with 0x06 and one
                    // sharing a bit with 0x18.
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 2, 1 }, 3)){
                        return 3;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[3];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // The rows say: w1 = w2; h0 = h1 + h2 + 2*spacing; w0 + w1 = W - 4*spacing.
                // Example with ratios 1.5, 0.75, 0.75, W = 1000 and spacing = 5: w1 = w2 = 486.67
                // and w0 = 493.33, truncated to 486 and 493. The heights are 364, 364 and 739, so
                // the stack reaches 738, one short of 739.
                float[][] a = { { 0, 1, -1, 0 },
                        { arrMedia.get(0).ratio, -arrMedia.get(1).ratio,-arrMedia.get(2).ratio, spacing * 2 },
                        { 1, 1, 0, W - spacing * 2 * 2 } };

                float[] x = new float[3];

                solve(a, x, a.length);
                for (i = 0; i < 3; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // Item 0 is at the origin. Item 1 starts after item 0's width plus a gap, and item
                // 2 sits under item 1 at the same x.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = arrMedia.get(1).x;
                arrMedia.get(2).y = arrMedia.get(1).height + spacing * 2;

                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                // The height is item 0's height plus a trailing gap: 739 + 10 = 749 in the example
                // above.
                usedArea[1] = arrMedia.get(0).height +  spacing * 2;
            }
        };
        // Pattern 8 is pattern 7 mirrored: the stacked pair is on the left and the item with the
        // largest ratio on the right.
        patterns[8] = new LayoutPattern() {
            @Override public int getSize(){
                return 3;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 3) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 2, 1 }, 3)){
                        return 3;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[3];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // Same system as pattern 7: w1 = w2, h0 = h1 + h2 + 2*spacing, and w0 + w1 = W -
                // 4*spacing.
                float[][] a = { { 0, 1, -1, 0 },
                        { arrMedia.get(0).ratio, -arrMedia.get(1).ratio,-arrMedia.get(2).ratio, spacing * 2 },
                        { 1, 1, 0, W - spacing * 2 * 2 } };

                float[] x = new float[3];

                solve(a, x, a.length);
                for (i = 0; i < 3; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }

                // Item 1 is at the origin with item 2 beneath it. Item 0 starts after item 1's
                // width plus a gap.
                arrMedia.get(1).x = 0;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = 0;
                arrMedia.get(2).y = arrMedia.get(1).height + spacing * 2;
                arrMedia.get(0).x = arrMedia.get(1).width + spacing * 2;
                arrMedia.get(0).y = 0;

                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height +  spacing * 2;
                
            }
        };
        // Pattern 9 works in width mode with five items in two columns. Sorted items 0 and 1 are
        // stacked on the left, and items 2, 3 and 4 on the right.
        patterns[9] = new LayoutPattern() {
            @Override public int getSize(){
                return 5;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 5) {
                    for (int i =0; i < 5 ; i ++) {
                        int   classId = mediaArray.get(i).type;
                        // Each of the first five items must have type exactly 2 or 4. Any other
                        // value rejects the match.
                        if (2 != classId && 4 != classId)
                            return -1;
                    }
                    return 5;
                }
                return -1;
            }
            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[5];
                int W = availableArea[0];
                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // The rows say: w0 = w1; w2 = w3; w2 = w4; h0 + h1 = h2 + h3 + h4 + 2*spacing,
                // because the right column has one gap more than the left; w0 + w2 = W -
                // 4*spacing.
                float[][] a = { { 1, -1, 0, 0, 0, 0},
                        { 0, 0, 1, -1, 0, 0},
                        { 0, 0, 1, 0, -1, 0 },
                        { arrMedia.get(0).ratio, arrMedia.get(1).ratio, -arrMedia.get(2).ratio, -arrMedia.get(3).ratio, -arrMedia.get(4).ratio, spacing * 2 },
                        { 1, 0, 1,  0, 0, W - spacing * 2 * 2 }
                                                    };
                
                float[] x = new float[5];

                solve(a, x, a.length);
                for (i = 0; i < 5; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // The left column starts at the origin. The right column starts at item 0's width
                // plus a gap, and each item in it starts below the previous one plus a gap.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                
                arrMedia.get(1).x = 0;
                arrMedia.get(1).y = arrMedia.get(0).height + spacing * 2;
                arrMedia.get(2).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = arrMedia.get(2).x;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing * 2;
                arrMedia.get(4).x = arrMedia.get(2).x;
                arrMedia.get(4).y = arrMedia.get(3).y + arrMedia.get(3).height + spacing * 2;            

                
                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                // The height is the left column: h0 + h1, plus the gap between them and a trailing
                // gap, 4*spacing in all.
                usedArea[1] = arrMedia.get(0).height + arrMedia.get(1).height + spacing * 4;
                
            }
           
        };
        // Pattern 10 is pattern 9 mirrored: the three-item column is on the left and the pair on
        // the right.
        patterns[10] = new LayoutPattern() {
            @Override public int getSize(){
                return 5;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 5) {
                    for (int i =0; i < 5 ; i ++) {
                        int   classId = mediaArray.get(i).type;
                        if (2 != classId && 4 != classId)
                            return -1;
                    }
                    return 5;
                }
                return -1;
            }
            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[5];
                int W = availableArea[0];
                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // Same system as pattern 9. The column widths come out the same; only the sides
                // swap.
                float[][] a = { { 1, -1, 0, 0, 0, 0},
                        { 0, 0, 1, -1, 0, 0},
                        { 0, 0, 1, 0, -1, 0 },
                        { arrMedia.get(0).ratio, arrMedia.get(1).ratio, -arrMedia.get(2).ratio, -arrMedia.get(3).ratio, -arrMedia.get(4).ratio, spacing * 2 },
                        { 1, 0, 1,  0, 0, W - spacing * 2 * 2 }
                                                    };
                float[] x = new float[5];

                solve(a, x, a.length);
                for (i = 0; i < 5; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // Items 2, 3 and 4 stack at x = 0. Items 0 and 1 start at item 2's width plus a
                // gap.
                arrMedia.get(2).x = 0;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing * 2;
                arrMedia.get(4).x = 0;
                arrMedia.get(4).y = arrMedia.get(3).y + arrMedia.get(3).height + spacing * 2;            
                
                arrMedia.get(0).x = arrMedia.get(2).width + spacing * 2;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).x;
                arrMedia.get(1).y = arrMedia.get(0).height+ spacing * 2;

                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height + arrMedia.get(1).height + spacing * 4;
                
            }
           
        };
        // Pattern 11 works in width mode with four items. Items 0 and 1 sit side by side at equal
        // height, followed by a column of item 2 over item 3.
        patterns[11] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {     
                    // The first four items must split into two sharing a bit with 0x06 and two
                    // sharing a bit with 0x18.
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 2, 2 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }
            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);
                int i = 0;
                
                // The rows say: h0 = h1; w2 = w3; h0 = h2 + h3 + 2*spacing, so the column matches
                // the height of the pair; w0 + w1 + w2 = W - 6*spacing for three columns.
                float[][] a = { { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, 0, 0, 0 },
                        { 0, 0, 1, -1, 0 },
                        { arrMedia.get(0).ratio, 0, -arrMedia.get(2).ratio, -arrMedia.get(3).ratio, spacing * 2 },
                        { 1, 1, 1, 0, W - spacing * 2 * 3 } };

                float[] x = new float[4];

                solve(a, x, a.length);
                for (i = 0; i < 4; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // Items 0, 1 and 2 run along the top, each after the previous width plus a gap.
                // Item 3 sits under item 2.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = arrMedia.get(1).x + arrMedia.get(1).width + spacing * 2;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = arrMedia.get(2).x;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing * 2;

                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height + spacing * 2;
                
            }
           
        };
        // Pattern 12 uses pattern 11's test and equations, with the column of 2 over 3 placed
        // between items 0 and 1.
        patterns[12] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {     
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 2, 2 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }
            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);
                int i = 0;
                float[][] a = { { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, 0, 0, 0 },
                        { 0, 0, 1, -1, 0 },
                        { arrMedia.get(0).ratio, 0, -arrMedia.get(2).ratio, -arrMedia.get(3).ratio, spacing * 2 },
                        { 1, 1, 1, 0, W - spacing * 2 * 3 } };

                float[] x = new float[4];

                solve(a, x, a.length);
                for (i = 0; i < 4; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                // Item 2 starts after item 0 with item 3 beneath it. Item 1 takes the third column
                // after item 2.
                arrMedia.get(2).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = arrMedia.get(2).x;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing * 2;
                arrMedia.get(1).x = arrMedia.get(2).x + arrMedia.get(2).width + spacing * 2;
                arrMedia.get(1).y = 0;
  
                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height + spacing * 2;                
            }           
        };
        // Pattern 13 uses pattern 11's test and equations, with the column of 2 over 3 in the
        // first position.
        patterns[13] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {     
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 2, 2 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }
            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);
                int i = 0;
                float[][] a = { { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, 0, 0, 0 },
                        { 0, 0, 1, -1, 0 },
                        { arrMedia.get(0).ratio, 0, -arrMedia.get(2).ratio, -arrMedia.get(3).ratio, spacing * 2 },
                        { 1, 1, 1, 0, W - spacing * 2 * 3 } };

                float[] x = new float[4];

                solve(a, x, a.length);
                for (i = 0; i < 4; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // The column starts at the origin. Items 0 and 1 follow it along the top, each
                // after the previous width plus a gap.
                arrMedia.get(2).x = 0;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing * 2;
                arrMedia.get(0).x = arrMedia.get(2).width + spacing * 2;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).x + arrMedia.get(0).width + spacing * 2;
                arrMedia.get(1).y = 0;
                
                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height + spacing * 2;
                
            }
           
        };
        // Pattern 14 is a 2x2 grid over the items in their given order, with no sorting. Items 0
        // and 1 are on top, 2 under 0 and 3 under 1, and each column has one width.
        patterns[14] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4 ) {
                    // No item of type 1 may be among the first four.
                    for (int i = 0; i < 4; i ++)
                        if (1 == mediaArray.get(i).type)
                            return -1;
                    // Rejects when the quotient r0/r1 exactly equals r2/r3, compared as floats.
                    if (mediaArray.get(0).ratio / mediaArray.get(1).ratio == mediaArray.get(2).ratio / mediaArray.get(3).ratio)
                        return -1;
                    // wLeft and wRight sum the ratios of each column. In apply, wLeft * w0 =
                    // wRight * w1, so wr equals the width split w1 / w0.
                    float wLeft = mediaArray.get(0).ratio + mediaArray.get(2).ratio;
                    float wRight = mediaArray.get(1).ratio + mediaArray.get(3).ratio;
                    float wr = wLeft / wRight;
                    float wr1 = wLeft * wRight / (wLeft + wRight);
                    // The width split must stay within 1:2.5 either way. Example: ratios 0.5,
                    // 0.75, 0.75, 0.5 give wLeft = wRight = 1.25, wr = 1 and wr1 = 0.625, so both
                    // range tests pass.
                    if (wr < 0.4F || wr > 2.5F) // 1/2.5
                        return -1;
                    // wr1 is bounded as well. Ratios 1.0, 0.75, 0.75, 1.0 give wr = 1, but wr1 =
                    // 3.0625 / 3.5 = 0.875, so they are rejected.
                    if (wr1 < 0.25F || wr1 > 0.8F)
                        return -1;
                    return 4;
                }
                else
                    return -1;
            }
            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                int W = availableArea[0];
                // The rows say: w0 = w2; w1 = w3; h0 + h2 = h1 + h3, so both columns end level; w0
                // + w1 = W - 4*spacing. With the example ratios 0.5, 0.75, 0.75, 0.5, W = 1000 and
                // spacing = 5, both widths are 490 and the heights come out as 245, 367, 367 and
                // 245.
                float[][] a = { { 1, 0, -1, 0, 0 },
                                { 0, 1, 0, -1, 0 },
                                { mediaArray.get(0).ratio, -mediaArray.get(1).ratio, mediaArray.get(2).ratio, -mediaArray.get(3).ratio, 0 },
                                { 1, 1, 0, 0, W - spacing * 2 * 2 } };

                float[] x = new float[4];

                solve(a, x, a.length);
                // Writes straight into mediaArray, so there is no index to restore.
                for (int i = 0; i < 4; i ++) {
                    LayoutData.Item   m = mediaArray.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // The top row starts at the origin. Each lower item sits below its own column's
                // upper item plus a gap.
                mediaArray.get(0).x = 0;
                mediaArray.get(0).y = 0;
                mediaArray.get(1).x = mediaArray.get(0).width + spacing * 2;
                mediaArray.get(1).y = 0;
                mediaArray.get(2).x = 0;
                mediaArray.get(2).y = mediaArray.get(0).height + spacing * 2;
                mediaArray.get(3).x = mediaArray.get(1).x;
                mediaArray.get(3).y = mediaArray.get(1).height + spacing * 2;

                usedArea[0] = W;
                // The height is the left column, h0 + h2 + 4*spacing: 245 + 367 + 20 = 632 in the
                // example.
                usedArea[1] = mediaArray.get(0).height + mediaArray.get(2).height + spacing * 4;
            }
           
        };
        // Pattern 15 works in width mode with four items. The item with the largest ratio is on
        // the left, and the other three are stacked in one equal-width column on the right.
        patterns[15] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {     
                    // The first four items must split into three sharing a bit with 0x06 and one
                    // sharing a bit with 0x18.
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 3, 1 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }
            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);
                int i = 0;
                // The rows say: w1 = w2 = w3; h0 = h1 + h2 + h3 + 4*spacing, covering the two gaps
                // inside the stack; w0 + w1 = W - 4*spacing.
                float[][] a = { { 0, 1, -1, 0, 0 },
                        { 0, 0, 1, -1, 0 },
                        { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, -arrMedia.get(2).ratio, -arrMedia.get(3).ratio, spacing * 4 },
                        { 1, 1, 0, 0, W - spacing * 2 * 2 } };

                float[] x = new float[4];

                solve(a, x, a.length);
                for (i = 0; i < 4; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // Item 0 is at the origin. The stack starts at item 0's width plus a gap, each
                // item below the previous one plus a gap.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).width +  spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = arrMedia.get(1).x;
                arrMedia.get(2).y = arrMedia.get(1).height + spacing * 2;
                arrMedia.get(3).x = arrMedia.get(1).x;
                arrMedia.get(3).y = arrMedia.get(2).y + arrMedia.get(2).height + spacing * 2;
                
                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                // The doubled plus parses as a unary plus, so the height is h0 + 2*spacing.
                usedArea[1] = arrMedia.get(0).height + +  spacing * 2;                
            }           
        };
        // Pattern 16 is pattern 15 mirrored: the three-item stack is on the left and the item with
        // the largest ratio on the right.
        patterns[16] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {     
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 3, 1 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }
            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int W = availableArea[0];

                sortIndices(mediaArray, arrMedia, index);
                int i = 0;
                // Same as pattern 15, except the last row uses w3 rather than w1; the first two
                // rows make them equal.
                float[][] a = { { 0, 1, -1, 0, 0 },
                        { 0, 0, 1, -1, 0 },
                        { arrMedia.get(0).ratio, -arrMedia.get(1).ratio, -arrMedia.get(2).ratio, -arrMedia.get(3).ratio, spacing * 4 },
                        { 1, 0, 0, 1, W - spacing * 2 * 2 } };

                float[] x = new float[4];

                solve(a, x, a.length);
                for (i = 0; i < 4; i ++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.width = (int)x[i];
                    m.height = (int)(m.width * m.ratio);
                }
                // Items 1, 2 and 3 stack at x = 0. Item 0 starts at item 1's width plus a gap.
                arrMedia.get(1).x = 0;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = 0;
                arrMedia.get(2).y = arrMedia.get(1).y + arrMedia.get(1).height + spacing * 2;
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = arrMedia.get(2).y + arrMedia.get(2).height + spacing * 2;
                arrMedia.get(0).x = arrMedia.get(1).width + spacing * 2;
                arrMedia.get(0).y = 0;
                
                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = W;
                usedArea[1] = arrMedia.get(0).height + spacing * 2;                
            }           
        };
        // Pattern 17 works in height mode with three items: the available height is fixed and the
        // width used is computed. Item 2 spans the top, and items 0 and 1 sit side by side beneath
        // it.
        patterns[17] = new LayoutPattern() {
            @Override public int getSize(){
                return 3;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 3) {                
                    // The first three items must split into one with bit 0x02 and two sharing a
                    // bit with 0x0c.
                    if(true == consumeQuota(mediaArray, new int[]{ 0x02, 0x0c},new int[]{ 1, 2 }, 3)){
                        return 3;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                // Only the available height is an input. The width follows from the ratios and is
                // returned in usedArea[0].
                int H = availableArea[1];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // The unknowns are the heights h0..h2, with width = height / ratio. The rows say:
                // w2 = w0 + w1 + 2*spacing; h0 = h1; h0 + h2 = H - 4*spacing. Example: ratios 1,
                // 1, 0.5, H = 1000 and spacing = 5 give h0 = h1 = 487.5 and h2 = 492.5. These
                // truncate to heights 487, 487, 492 and widths 487, 487, 984.
                float[][] a = { 
                        { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, 1/arrMedia.get(2).ratio, spacing * 2 },
                        { 1, -1, 0, 0 },                                                        
                        { 1, 0, 1, H - spacing * 2 * 2 } };
                float[] x = new float[3];
                solve(a, x, a.length);
                for (i = 0; i < 3; i++) {       // here the heights are solved
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    // Ratios must be non-zero here and in the rows above. A float division by zero
                    // gives infinity, which the int cast turns into Integer.MAX_VALUE.
                    m.width = (int)(m.height / m.ratio);
                }

                // Item 2 is at the origin. Items 0 and 1 share a row one item-2 height plus a gap
                // lower.
                arrMedia.get(2).x = 0;
                arrMedia.get(2).y = 0;
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = arrMedia.get(2).height  + spacing*2;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing*2;
                arrMedia.get(1).y = arrMedia.get(0).y;

                restoreOrder(mediaArray, arrMedia, index);                
                // The width is item 2's width plus a trailing gap: 984 + 10 = 994 in the example.
                usedArea[0] = arrMedia.get(2).width +  spacing * 2;
                usedArea[1] = H;
                
            }
        };
        // Pattern 18 uses pattern 17's test and equations, with the pair 0 and 1 on top and item 2
        // spanning below.
        patterns[18] = new LayoutPattern() {
            @Override public int getSize(){
                return 3;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 3) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x02, 0x0c},new int[]{ 1, 2 }, 3)){
                        return 3;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int H = availableArea[1];

                sortIndices(mediaArray, arrMedia, index);

                int i = 0;
                // Same system as pattern 17: w2 = w0 + w1 + 2*spacing, h0 = h1, and h0 + h2 = H -
                // 4*spacing.
                float[][] a = { 
                                { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, 1/arrMedia.get(2).ratio, spacing * 2 },
                                { 1, -1, 0, 0 },                                                        
                                { 1, 0, 1, H - spacing * 2 * 2 } };
                float[] x = new float[3];

                solve(a, x, a.length);
                for (i = 0; i < 3; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                // Items 0 and 1 share the top row. Item 2 starts at x = 0, below item 0's height
                // plus a gap.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = 0;
                arrMedia.get(2).y = arrMedia.get(0).height + spacing * 2;
                
                restoreOrder(mediaArray, arrMedia, index);
                usedArea[0] = arrMedia.get(2).width +  spacing * 2;
                usedArea[1] = H;
            }
        };
        // Pattern 19 works in height mode with six items in two bands. The top band holds items 0
        // and 1 and a column of 2 over 3; the bottom band holds items 4 and 5.
        patterns[19] = new LayoutPattern() {
            @Override public int getSize(){
                return 6;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 6) {                
                    // The first six items must split into four sharing a bit with 0x06 and two
                    // sharing a bit with 0x18.
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 4, 2 }, 6)){
                        return 6;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[6];
                int H = availableArea[1];
                sortIndices(mediaArray, arrMedia, index);
                int i = 0;   
                // The rows say: w4 + w5 = w0 + w1 + w2 + 2*spacing, since the top band has one
                // more gap; w2 = w3; h0 = h2 + h3 + 2*spacing; h0 = h1; h4 = h5; h0 + h4 = H -
                // 4*spacing for the two bands.
                float[][] a = {     { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, -1/arrMedia.get(2).ratio, 0, 1/arrMedia.get(4).ratio, 1/arrMedia.get(5).ratio, spacing * 2},
                                    { 0, 0,1/arrMedia.get(2).ratio, -1/arrMedia.get(3).ratio, 0,0,0},
                                    { 1, 0, -1, -1, 0, 0, spacing * 2 },
                                    { 1, -1, 0, 0,  0, 0, 0},
                                    { 0, 0, 0, 0,  1, -1, 0},
                                    { 1, 0, 0, 0,  1, 0, H - spacing * 2 * 2},
                          };
                float[] x = new float[6];
                solve(a, x, a.length);
                for (i = 0; i < 6; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                
                // Items 0, 1 and 2 run along the top with item 3 under item 2. The bottom band
                // starts at item 0's height plus a gap.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = arrMedia.get(1).x + arrMedia.get(1).width +  spacing * 2;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = arrMedia.get(2).x;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing*2;
                arrMedia.get(4).x = 0;
                arrMedia.get(4).y = arrMedia.get(0).height + spacing*2;
                arrMedia.get(5).x = arrMedia.get(4).width + spacing*2;
                arrMedia.get(5).y = arrMedia.get(4).y;

                restoreOrder(mediaArray, arrMedia, index);                
                // The width is the bottom band: w4 + w5, plus the gap between them and a trailing
                // gap.
                usedArea[0] = arrMedia.get(4).width +  arrMedia.get(5).width + spacing * 4;
                usedArea[1] = H;
            }
        };
        // Pattern 20 uses pattern 19's test and system, with the column of 2 over 3 between items
        // 0 and 1 in the top band.
        patterns[20] = new LayoutPattern() {
            @Override public int getSize(){
                return 6;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 6) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 4, 2 }, 6)){
                        return 6;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[6];
                int H = availableArea[1];
                sortIndices(mediaArray, arrMedia, index);
                int i = 0;     
                float[][] a = {     { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, -1/arrMedia.get(2).ratio, 0, 1/arrMedia.get(4).ratio, 1/arrMedia.get(5).ratio, spacing * 2},
                        { 0, 0,1/arrMedia.get(2).ratio, -1/arrMedia.get(3).ratio, 0,0,0},
                        { 1, 0, -1, -1, 0, 0, spacing * 2 },
                        { 1, -1, 0, 0,  0, 0, 0},
                        { 0, 0, 0, 0,  1, -1, 0},
                        { 1, 0, 0, 0,  1, 0, H - spacing * 2 * 2},
                        };
                float[] x = new float[6];
                solve(a, x, a.length);
                for (i = 0; i < 6; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                // Item 2 starts after item 0 with item 3 beneath it. Item 1 follows item 2, and
                // items 4 and 5 form the lower band.
                arrMedia.get(2).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = arrMedia.get(2).x;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing*2;
                arrMedia.get(1).x = arrMedia.get(2).x + arrMedia.get(2).width +  spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(4).x = 0;
                arrMedia.get(4).y = arrMedia.get(0).height + spacing*2;
                arrMedia.get(5).x = arrMedia.get(4).width + spacing*2;
                arrMedia.get(5).y = arrMedia.get(4).y;

                restoreOrder(mediaArray, arrMedia, index);                
                usedArea[0] = arrMedia.get(4).width +  arrMedia.get(5).width + spacing * 4;
                usedArea[1] = H;
            }
        };
        // Pattern 21 uses pattern 19's test and system, with the column of 2 over 3 first in the
        // top band.
        patterns[21] = new LayoutPattern() {
            @Override public int getSize(){
                return 6;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 6) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 4, 2 }, 6)){
                        return 6;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[6];
                int H = availableArea[1];
                sortIndices(mediaArray, arrMedia, index);
                int i = 0;     
                float[][] a = {     { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, -1/arrMedia.get(2).ratio, 0, 1/arrMedia.get(4).ratio, 1/arrMedia.get(5).ratio, spacing * 2},
                        { 0, 0,1/arrMedia.get(2).ratio, -1/arrMedia.get(3).ratio, 0,0,0},
                        { 1, 0, -1, -1, 0, 0, spacing * 2 },
                        { 1, -1, 0, 0,  0, 0, 0},
                        { 0, 0, 0, 0,  1, -1, 0},
                        { 1, 0,0 , 0,  1, 0, H - spacing * 2 * 2},};
                float[] x = new float[6];
                solve(a, x, a.length);
                for (i = 0; i < 6; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                // The column starts at the origin, items 0 and 1 follow it along the top, and
                // items 4 and 5 start below item 0's height plus a gap.
                arrMedia.get(2).x = 0;
                arrMedia.get(2).y = 0;
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing * 2;
                arrMedia.get(0).x = arrMedia.get(2).x + arrMedia.get(2).width + spacing * 2;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).x + arrMedia.get(0).width +  spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(4).x = 0;
                arrMedia.get(4).y = arrMedia.get(0).height + spacing*2;
                arrMedia.get(5).x = arrMedia.get(4).width + spacing*2;
                arrMedia.get(5).y = arrMedia.get(4).y;

                restoreOrder(mediaArray, arrMedia, index);                
                usedArea[0] = arrMedia.get(4).width +  arrMedia.get(5).width + spacing * 4;
                usedArea[1] = H;
            }
        };
        // Pattern 22 uses pattern 19's test and system with the bands swapped. Items 4 and 5 are
        // on top, and items 0, 1 and the column of 2 over 3 are below.
        patterns[22] = new LayoutPattern() {
            @Override public int getSize(){
                return 6;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 6) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 4, 2 }, 6)){
                        return 6;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[6];
                int H = availableArea[1];
                sortIndices(mediaArray, arrMedia, index);
                int i = 0;     
                float[][] a = {     { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, -1/arrMedia.get(2).ratio, 0, 1/arrMedia.get(4).ratio, 1/arrMedia.get(5).ratio, spacing * 2},
                        { 0, 0,1/arrMedia.get(2).ratio, -1/arrMedia.get(3).ratio, 0,0,0},
                        { 1, 0, -1, -1, 0, 0, spacing * 2 },
                        { 1, -1, 0, 0,  0, 0, 0},
                        { 0, 0, 0, 0,  1, -1, 0},
                        { 1, 0, 0, 0,  1, 0, H - spacing * 2 * 2},};
                float[] x = new float[6];
                solve(a, x, a.length);
                for (i = 0; i < 6; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                
                // Each y in the lower band includes item 4's height plus a gap, unlike patterns 19
                // to 21, where the lower band holds items 4 and 5.
                arrMedia.get(4).x = 0;
                arrMedia.get(4).y = 0;
                arrMedia.get(5).x = arrMedia.get(4).width + spacing*2;
                arrMedia.get(5).y = 0;
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = arrMedia.get(4).height + spacing*2;
                arrMedia.get(1).x = arrMedia.get(0).width +  spacing * 2 + arrMedia.get(0).x;
                arrMedia.get(1).y = arrMedia.get(0).y;
                arrMedia.get(2).x = arrMedia.get(1).x + arrMedia.get(1).width + spacing * 2;
                arrMedia.get(2).y = arrMedia.get(0).y ;
                arrMedia.get(3).x = arrMedia.get(2).x;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing*2 + arrMedia.get(2).y;

                restoreOrder(mediaArray, arrMedia, index);                
                usedArea[0] = arrMedia.get(4).width +  arrMedia.get(5).width + spacing * 4;
                usedArea[1] = H;
            }
        };
        // Pattern 23 swaps the bands like pattern 22 and puts the column of 2 over 3 between items
        // 0 and 1.
        patterns[23] = new LayoutPattern() {
            @Override public int getSize(){
                return 6;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 6) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 4, 2 }, 6)){
                        return 6;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[6];
                int H = availableArea[1];
                sortIndices(mediaArray, arrMedia, index);
                int i = 0;     
                float[][] a = {     { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, -1/arrMedia.get(2).ratio, 0, 1/arrMedia.get(4).ratio, 1/arrMedia.get(5).ratio, spacing * 2},
                        { 0, 0,1/arrMedia.get(2).ratio, -1/arrMedia.get(3).ratio, 0,0,0},
                        { 1, 0, -1, -1, 0, 0, spacing * 2 },
                        { 1, -1, 0, 0,  0, 0, 0},
                        { 0, 0, 0, 0,  1, -1, 0},
                        { 1, 0, 0, 0,  1, 0, H - spacing * 2 * 2},};
                float[] x = new float[6];
                solve(a, x, a.length);
                for (i = 0; i < 6; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                arrMedia.get(4).x = 0;
                arrMedia.get(4).y = 0;
                arrMedia.get(5).x = arrMedia.get(4).width + spacing * 2;
                arrMedia.get(5).y = 0;
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = arrMedia.get(4).height + spacing*2;
                // Item 2 starts after item 0 in the lower band, item 3 sits beneath item 2, and
                // item 1 follows the column.
                arrMedia.get(2).x = arrMedia.get(0).width + spacing * 2 + arrMedia.get(0).x;
                arrMedia.get(2).y = arrMedia.get(0).y;
                arrMedia.get(3).x = arrMedia.get(2).x;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing*2 + arrMedia.get(2).y;
                arrMedia.get(1).x = arrMedia.get(2).x + arrMedia.get(2).width + spacing * 2;
                arrMedia.get(1).y = arrMedia.get(0).y;
                
                restoreOrder(mediaArray, arrMedia, index);                
                usedArea[0] = arrMedia.get(4).width +  arrMedia.get(5).width + spacing * 4;
                usedArea[1] = H;
            }
        };
        
        // Pattern 24 swaps the bands like pattern 22 and puts the column of 2 over 3 first in the
        // lower band.
        patterns[24] = new LayoutPattern() {
            @Override public int getSize(){
                return 6;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 6) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 4, 2 }, 6)){
                        return 6;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[6];
                int H = availableArea[1];
                sortIndices(mediaArray, arrMedia, index);
                int i = 0;     
                float[][] a = {     { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, -1/arrMedia.get(2).ratio, 0, 1/arrMedia.get(4).ratio, 1/arrMedia.get(5).ratio, spacing * 2},
                        { 0, 0,1/arrMedia.get(2).ratio, -1/arrMedia.get(3).ratio, 0,0,0},
                        { 1, 0, -1, -1, 0, 0, spacing * 2 },
                        { 1, -1, 0, 0,  0, 0, 0},
                        { 0, 0, 0, 0,  1, -1, 0},
                        { 1, 0, 0, 0,  1, 0, H - spacing * 2 * 2},};
                float[] x = new float[6];
                solve(a, x, a.length);
                for (i = 0; i < 6; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                
                arrMedia.get(4).x = 0;
                arrMedia.get(4).y = 0;
                arrMedia.get(5).x = arrMedia.get(4).width + spacing * 2;
                arrMedia.get(5).y = 0;
                // The column starts at x = 0 below the top band, and items 0 and 1 follow it at
                // the column's y.
                arrMedia.get(2).x = 0;
                arrMedia.get(2).y = arrMedia.get(4).height + spacing*2;
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = arrMedia.get(2).height + spacing*2 + arrMedia.get(2).y;
                arrMedia.get(0).x = arrMedia.get(2).width + spacing * 2 + arrMedia.get(2).x;
                arrMedia.get(0).y = arrMedia.get(2).y;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing * 2 + arrMedia.get(0).x;
                arrMedia.get(1).y = arrMedia.get(2).y;

                restoreOrder(mediaArray, arrMedia, index);                
                usedArea[0] = arrMedia.get(4).width +  arrMedia.get(5).width + spacing * 4;
                usedArea[1] = H;
            }
        };
        // Pattern 25 works in height mode with five items. Items 3 and 4 form a top band, and
        // items 0, 1 and 2 a band below.
        patterns[25] = new LayoutPattern() {
            @Override public int getSize(){
                return 5;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 5) {                
                    // The first five items must split into two sharing a bit with 0x06 and three
                    // sharing a bit with 0x18.
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 2, 3 }, 5)){
                        return 5;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[5];
                int H = availableArea[1];
                sortIndices(mediaArray, arrMedia, index);
                int i = 0;     
                // The rows say: w3 + w4 = w0 + w1 + w2 + 2*spacing, since the three-item band has
                // one more gap; h0 = h2; h0 = h1; h3 = h4; h0 + h3 = H - 4*spacing.
                float[][] a = {     { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, -1/arrMedia.get(2).ratio, 1/arrMedia.get(3).ratio, 1/arrMedia.get(4).ratio, spacing * 2},
                                    { 1, 0, -1, 0, 0, 0},                                                                 
                                    { 1, -1, 0, 0, 0, 0},
                                    { 0, 0, 0, 1, -1, 0},
                                    { 1, 0, 0, 1, 0, H - spacing * 2 * 2},};
                float[] x = new float[5];
                solve(a, x, a.length);
                for (i = 0; i < 5; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                
                // Items 3 and 4 share the top row. Items 0, 1 and 2 run along x from 0, below item
                // 3's height plus a gap.
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = 0;
                arrMedia.get(4).x = arrMedia.get(3).width + spacing * 2;
                arrMedia.get(4).y = 0;
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = arrMedia.get(3).height + spacing * 2;
                arrMedia.get(1).x = arrMedia.get(0).width +  spacing * 2 + arrMedia.get(0).x;
                arrMedia.get(1).y = arrMedia.get(0).y;
                arrMedia.get(2).x = arrMedia.get(1).width + spacing * 2 + arrMedia.get(1).x;
                arrMedia.get(2).y = arrMedia.get(0).y;

                restoreOrder(mediaArray, arrMedia, index);                
                // The width is the two-item band: w3 + w4, plus the gap between them and a
                // trailing gap.
                usedArea[0] = arrMedia.get(3).width +  arrMedia.get(4).width + spacing * 4;
                usedArea[1] = H;
            }
        };
        // Pattern 26 uses pattern 25's test and system with the bands swapped: items 0, 1 and 2 on
        // top, items 3 and 4 below.
        patterns[26] = new LayoutPattern() {
            @Override public int getSize(){
                return 5;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 5) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 2, 3 }, 5)){
                        return 5;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[5];
                int H = availableArea[1];
                sortIndices(mediaArray, arrMedia, index);
                int i = 0;     
                float[][] a = {     { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, -1/arrMedia.get(2).ratio, 1/arrMedia.get(3).ratio, 1/arrMedia.get(4).ratio, spacing * 2},
                                    { 1, 0, -1, 0, 0, 0},                                                                 
                                    { 1, -1, 0, 0, 0, 0},
                                    { 0, 0, 0, 1, -1, 0},
                                    { 1, 0, 0, 1, 0, H - spacing * 2 * 2},};
                float[] x = new float[5];
                solve(a, x, a.length);
                for (i = 0; i < 5; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                
                // The three-item band is at the top. Items 3 and 4 start below item 0's height
                // plus a gap.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = arrMedia.get(1).width + spacing * 2 + arrMedia.get(1).x;
                arrMedia.get(2).y = arrMedia.get(0).y;
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = arrMedia.get(0).height + spacing * 2;
                arrMedia.get(4).x = arrMedia.get(3).width +  spacing * 2 + arrMedia.get(3).x;
                arrMedia.get(4).y = arrMedia.get(3).y;

                restoreOrder(mediaArray, arrMedia, index);                
                usedArea[0] = arrMedia.get(3).width +  arrMedia.get(4).width + spacing * 4;
                usedArea[1] = H;
            }
        };
        // Pattern 27 works in height mode with four items. Items 0, 1 and 2 form a top band, and
        // item 3 spans the band below.
        patterns[27] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {                
                    // The first four items must split into one sharing a bit with 0x06 and three
                    // sharing a bit with 0x18.
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 1, 3 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int H = availableArea[1];
                sortIndices(mediaArray, arrMedia, index);
                int i = 0;     
                // The rows say: w3 = w0 + w1 + w2 + 4*spacing, covering the two gaps in the
                // three-item band; h0 = h2; h0 = h1; h0 + h3 = H - 4*spacing.
                float[][] a = {     { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, -1/arrMedia.get(2).ratio, 1/arrMedia.get(3).ratio, spacing * 4},
                                    { 1, 0, -1, 0, 0},                                                                 
                                    { 1, -1, 0, 0, 0},
                                    { 1, 0, 0, 1, H- spacing * 2 *2},};
                float[] x = new float[4];
                solve(a, x, a.length);
                for (i = 0; i < 4; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                
                // Items 0, 1 and 2 run along the top. Item 3 starts at x = 0, below item 0's
                // height plus a gap.
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = 0;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing * 2;
                arrMedia.get(1).y = 0;
                arrMedia.get(2).x = arrMedia.get(1).width + spacing * 2 + arrMedia.get(1).x;
                arrMedia.get(2).y = arrMedia.get(0).y;
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = arrMedia.get(0).height + spacing * 2;
 
                restoreOrder(mediaArray, arrMedia, index);                
                // The width is item 3's width plus one trailing gap.
                usedArea[0] = arrMedia.get(3).width +  spacing * 2;
                usedArea[1] = H;
            }
        };
        
        // Pattern 28 uses pattern 27's test and system, with item 3 spanning the top and items 0,
        // 1 and 2 in the band below.
        patterns[28] = new LayoutPattern() {
            @Override public int getSize(){
                return 4;
            }
            @Override public int match(ArrayList<LayoutData.Item> mediaArray) {
                if (mediaArray.size() >= 4) {                
                    if(true == consumeQuota(mediaArray, new int[]{ 0x06, 0x18},new int[]{ 1, 3 }, 4)){
                        return 4;
                    }
                }
                return -1;
            }

            @Override
            public void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                    int[] usedArea) {
                ArrayList<LayoutData.Item> arrMedia = new ArrayList<LayoutData.Item>();
                int[] index = new int[4];
                int H = availableArea[1];
                sortIndices(mediaArray, arrMedia, index);
                int i = 0;     
                float[][] a = {     { -1/arrMedia.get(0).ratio, -1/arrMedia.get(1).ratio, -1/arrMedia.get(2).ratio, 1/arrMedia.get(3).ratio, spacing * 4},
                        { 1, 0, -1, 0, 0},                                                                 
                        { 1, -1, 0, 0, 0},
                        { 1, 0, 0, 1, H- spacing * 2 *2},};
                float[] x = new float[4];
                solve(a, x, a.length);
                for (i = 0; i < 4; i++) {
                    LayoutData.Item   m = arrMedia.get(i);
                    m.height = (int) x[i];
                    m.width = (int)(m.height / m.ratio);
                }
                
                // Item 3 is at the origin. The three-item band starts at x = 0, below item 3's
                // height plus a gap.
                arrMedia.get(3).x = 0;
                arrMedia.get(3).y = 0;
                arrMedia.get(0).x = 0;
                arrMedia.get(0).y = arrMedia.get(3).height + spacing * 2;
                arrMedia.get(1).x = arrMedia.get(0).width + spacing * 2 + arrMedia.get(0).x;
                arrMedia.get(1).y = arrMedia.get(0).y;
                arrMedia.get(2).x = arrMedia.get(1).width + spacing * 2 + arrMedia.get(1).x;
                arrMedia.get(2).y = arrMedia.get(0).y;

                restoreOrder(mediaArray, arrMedia, index);                
                // The width is item 3's width plus one trailing gap, matching the three-item band
                // through the first row of the system.
                usedArea[0] = arrMedia.get(3).width +  spacing * 2;
                usedArea[1] = H;
            }
        };
    }
  

}
