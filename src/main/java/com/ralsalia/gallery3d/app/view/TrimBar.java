/*
 * Draws a video timeline with a trim range, a slow-motion range, tick marks and a playback
 * indicator, and turns touches into range edits reported to a TrimBarListener. Times are
 * milliseconds mapped to pixels across the track between leftMargin on each side; onDraw rebuilds
 * trimRect, slowMoRect and seekRect, which the touch hit tests then read. onDown picks one drag
 * target by setting a flag, and each scroll then moves only that target through scrollBy, which
 * clamps the ranges. setDuration resets the ranges and reads a 12-byte slow-motion trailer from
 * the video file, which saveSlowMoMarkers writes back.
 */
package com.ralsalia.gallery3d.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.VideoEditActivity;
import com.ralsalia.gallery3d.util.ComponentInitializer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class TrimBar extends View {
    private static String logTag = "TrimBar";

    /**
     * Paints are static, so every TrimBar shares them; initView and the draw methods change their
     * colors and alpha on each use, and the last setting wins across instances.
     */
    private static final Paint textPaint = new Paint();

    private static final Paint handlePaint = new Paint();
    private static final Paint dimPaint = new Paint();
    private static final Paint indicatorPaint = new Paint();

    private int topMargin;
    private int indicatorPanelHeight;
    private int indicatorPanelTopMargin;
    private float progress; // Progress percent
    /**
     * Range bounds in milliseconds on the video timeline; scrollBy keeps trimEnd - trimStart at
     * least 1000 and the slow-motion range at least 800 wide and inside the trim range.
     */
    private int trimStart, trimEnd, slowMoStart, slowMoEnd;
    private int indicatorWidth, indicatorHeight, indicatorGap;
    private int touchWidth;

    /**
     * Playback position in milliseconds; onDraw clamps it into the trim range before drawing the
     * indicator.
     */
    private int currentPosition;
    private int edlPlayPosition;
    private int duration;
    private int thumbHeight;
    /**
     * Reused rectangles so drawing allocates no RectF; trimRect, slowMoRect and seekRect also keep
     * the last drawn geometry that the touch hit tests read.
     */
    private RectF tmpRect = new RectF();
    private RectF trimRect = new RectF();
    private RectF slowMoRect = new RectF();
    private RectF dimRect = new RectF();
    private RectF seekRect = new RectF();

    /**
     * leftMargin is the inset on both sides of the track, so the usable width is getWidth() - 2 *
     * leftMargin.
     */
    private int topBorderWidth, leftBorderWidth, borderCircleRadius, borderCircleRadiusLarge, leftMargin;

    private TrimBarListener listener;
    /**
     * Drag flags: onDown sets at most one of them, scrollBy moves only the first one that is true,
     * and ACTION_UP clears them all.
     */
    private boolean leftTrimDragging;
    private boolean rightTrimDragging;
    private boolean seekDragging;
    private boolean rangeDragging;
    private boolean slowMoLeftDragging;
    private boolean slowMoRightDragging;
    private GestureDetector gestureDetector;

    /**
     * minTime is reset to 0 and maxTime to the duration by setDuration; scale is pixels per
     * millisecond, recomputed at the start of each onDraw.
     */
    private int minTime, maxTime;
    private float scale;
    private boolean touchDown;
    /**
     * editMode gates all handle dragging; outside it only a long press on the playback indicator
     * reacts.
     */
    private boolean editMode = true;
    private boolean showTrimView = true;
    private boolean showSlowMoView = true;
    /**
     * Top of the trim strip; also the height onMeasure uses when the trim view is hidden.
     */
    private int trimTopMargin = 0;

    private Context context;
    private int timeHeight, timeWidthSmall, timeWidthMedium, timeWidthLarge, timePadding, timeMargin;
    private boolean fakeState = false;  // if set, the slow-mo range covers the whole video
    
    /**
     * Finger x minus leftMargin, stored on a long press and updated on each zoomed move so the
     * next move can compute its distance.
     */
    private float lastTouchX;
    private String videoPath = null;
    private Uri videoUri = null;
    private boolean hasSmseMarker = false; // set when the file read last ends with an smse marker
    /**
     * Long-press flags for the trim handles; they enlarge the pressed handle circle and hide the
     * slow-motion ticks until ACTION_UP.
     */
    private boolean rightTrimLongPressed = false;
	private boolean leftTrimLongPressed = false;
	/**
	 * bubbleLeftBitmap is used when a time label extends to the right of its handle,
	 * bubbleRightBitmap when it extends to the left.
	 */
	private Bitmap bubbleRightBitmap;
	private Bitmap bubbleLeftBitmap;
	/**
	 * Taken from bubbleLeftBitmap only and used as the source rectangle for both bitmaps.
	 */
	private int bubbleWidth;
	private int bubbleHeight;
	private int indicatorPanelTopHeight;
	

    /**
     * All three constructors share initView, so resources, paints and the gesture detector are set
     * up the same way.
     */
    public TrimBar(Context context) {
        super(context);
        initView(context);
    }

    public TrimBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TrimBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Loads colors and pixel dimensions from resources, decodes the label bitmaps and builds the
     * gesture detector that drives all dragging.
     */
    private void initView(Context context) {
        this.context = context;
        Resources resources = context.getResources();

        dimPaint.setColor(resources.getColor(R.color.trimbar_bg_color));
        handlePaint.setColor(resources.getColor(R.color.trimbar_handle_color));
        // Text size is given in pixels directly, not read from a dimension resource.
        textPaint.setTextSize(56);
        textPaint.setColor(0xffffffff);
        thumbHeight = resources.getDimensionPixelSize(R.dimen.trimbar_thumb_height);
        topMargin = resources.getDimensionPixelSize(R.dimen.trimbar_top_margin);
        indicatorPanelHeight = resources.getDimensionPixelSize(R.dimen.trimbar_indicator_panel_height);
        indicatorPanelTopMargin = resources.getDimensionPixelSize(R.dimen.trimbar_indicator_panel_height_top_margin);
        indicatorHeight = resources.getDimensionPixelSize(R.dimen.trimbar_indicator_height);
        indicatorWidth = resources.getDimensionPixelSize(R.dimen.trimbar_indicator_width);
        indicatorGap = resources.getDimensionPixelSize(R.dimen.trimbar_indicator_gap);
        touchWidth = resources.getDimensionPixelSize(R.dimen.trimbar_pressed_width);
        indicatorPanelTopHeight = resources.getDimensionPixelSize(R.dimen.trimbar_indicator_panel_height_top);
        
        topBorderWidth = resources.getDimensionPixelSize(R.dimen.trimbar_topborder_width);
        leftBorderWidth = resources.getDimensionPixelSize(R.dimen.trimbar_leftborder_width);
        borderCircleRadius = resources.getDimensionPixelSize(R.dimen.trimbar_bordercircle_radius);
        borderCircleRadiusLarge = resources.getDimensionPixelSize(R.dimen.trimbar_bordercircle_radius_large);
        leftMargin = resources.getDimensionPixelSize(R.dimen.trimbar_leftmargin);

        timeHeight = resources.getDimensionPixelSize(R.dimen.trimbar_time_height);
        timeWidthSmall = resources.getDimensionPixelSize(R.dimen.trimbar_time_width_s);
        timeWidthMedium = resources.getDimensionPixelSize(R.dimen.trimbar_time_width_m);
        timeWidthLarge = resources.getDimensionPixelSize(R.dimen.trimbar_time_width_l);
        timePadding = resources.getDimensionPixelSize(R.dimen.trimbar_time_padding);
        timeMargin = resources.getDimensionPixelSize(R.dimen.trimbar_timemargin);
        
        bubbleLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_trimming2);
        bubbleRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_trimming);
        bubbleWidth = bubbleLeftBitmap.getWidth();
		bubbleHeight = bubbleLeftBitmap.getHeight();

        // The detector sees events only when showTrimView is true, since onTouchEvent forwards to
        // it only then.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
            	// Trim handles are checked first and only when the video is longer than 1050 ms,
            	// so shorter clips cannot be trimmed; slow-motion handles, then the playback
            	// indicator, then the trim body follow in that priority.
            	if (TrimBar.this.duration > 1050 && editMode) {
                    leftTrimDragging = getTouchRectLeftTrim().contains(e.getX(), e.getY());
                    rightTrimDragging = getTouchRectRightTrim().contains(e.getX(), e.getY());

                    // Both hit areas overlap when the handles are close; the handle whose x is
                    // nearer the touch wins. Example: scale 0.05 px/ms, trimStart 1000 and trimEnd
                    // 1400 give positions 50 and 70, so a touch at x 55 picks the left handle. On
                    // an exact tie both flags end false and the touch falls through to the checks
                    // below.
                    if (leftTrimDragging && rightTrimDragging) {
                        float startpos = (trimStart - minTime) * scale;
                        float endpos = (trimEnd - minTime) * scale;
                        float startDis = Math.abs(e.getX() - startpos);
                        float endDis = Math.abs(e.getX() - endpos);

                        leftTrimDragging = startDis < endDis;
                        rightTrimDragging = endDis < startDis;
                    }
                    // Returning here keeps the later checks from also setting a flag, so only one
                    // target drags. The listener must be set before edit-mode touches arrive,
                    // because these callbacks call it without a null check.
                    if (leftTrimDragging) {
                        listener.onTrimStartTouched();
                        return true;
                    }
                    if (rightTrimDragging) {
                        listener.onTrimEndTouched();
                        return true;
                    }
                }
                if (editMode) {
                    slowMoLeftDragging = getTouchRectLeftSlowMo().contains(e.getX(), e.getY());
                    slowMoRightDragging = getTouchRectRightSlowMo().contains(e.getX(), e.getY());
                    
                    // Same nearest-edge tie-break as for the trim handles, using the slow-motion
                    // range bounds.
                    if (slowMoLeftDragging && slowMoRightDragging) {
                        float startpos = (slowMoStart - minTime) * scale;
                        float endpos = (slowMoEnd - minTime) * scale;
                        float startDis = Math.abs(e.getX() - startpos);
                        float endDis = Math.abs(e.getX() - endpos);

                        slowMoLeftDragging = startDis < endDis;
                        slowMoRightDragging = endDis < startDis;
                    }
                    if (slowMoLeftDragging) {
                        listener.onSlowMoStartTouched();
                        return true;
                    }
                    if (slowMoRightDragging) {
                        listener.onSlowMoEndTouched();
                        return true;
                    }
                }

                if (editMode) {
                    seekDragging = getTouchRectSeek().contains(e.getX(), e.getY());
                    if (seekDragging) {
                        // Converts touch x to milliseconds over the track between the margins.
                        // Example: width 1080, leftMargin 40 and duration 20000 give a 1000 px
                        // track, so x 540 maps to 500 * 20000 / 1000 = 10000 ms.
                        final int seekTime = (int)((e.getX() - leftMargin) * duration / (TrimBar.this.getWidth() - leftMargin * 2));
                        seekDragging = true;
                        listener.onSeekTouched();

                        // The jump to the touched time is applied 100 ms later on the UI thread,
                        // after onSeekTouched has been delivered.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                currentPosition = seekTime;
                                listener.onSeekPositionChanged(currentPosition);
                                updateProgress(currentPosition);
                                invalidate();
                            }
                        }, 100);
                        return true;
                    }
                }
                // The trim body is tested last, against the whole trimRect, as the fallback for a
                // touch that hit no handle.
                if (editMode) {
                	rangeDragging = getTouchTrimRect().contains(e.getX(), e.getY());
                	if(rangeDragging) listener.onTrimRangeTouched();
                }
                // Returning true for every down, even a miss, lets the detector keep tracking the
                // gesture so scrolls and long presses are still reported.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            	// Long presses are checked in the order slow-motion handles, trim handles, then
            	// the playback indicator outside edit mode; each hit records lastTouchX for zoomed
            	// moves.
            	if (editMode) {
                    boolean leftSlowMo = getTouchRectLeftSlowMo().contains(e.getX(), e.getY());
                    boolean rightSlowMo = getTouchRectRightSlowMo().contains(e.getX(), e.getY());

                    // A point inside both slow-motion hit areas is ambiguous, so the whole long
                    // press is ignored, including the trim checks below.
                    if(leftSlowMo && rightSlowMo){
                    	return;
                    }else if (leftSlowMo) {
                        lastTouchX = e.getX() - leftMargin;
                        listener.onSlowMoStartLongPressed();
                    } else if (rightSlowMo) {
                        lastTouchX = e.getX() - leftMargin;
                        listener.onSlowMoEndLongPressed();
                    }
                }
            	
            	
            	// Unlike the slow-motion branch, these flags stay set after the call and are
            	// cleared only on ACTION_UP; onDraw and drawTrimHandles read them.
            	if (TrimBar.this.duration > 1050 && editMode) {
            		leftTrimLongPressed = getTouchRectLeftTrim().contains(e.getX(), e.getY());
                    rightTrimLongPressed = getTouchRectRightTrim().contains(e.getX(), e.getY());
                    
                    if(leftTrimLongPressed && rightTrimLongPressed){
                    	return;
                    }else if (leftTrimLongPressed) {
                        lastTouchX = e.getX() - leftMargin;
                        listener.onTrimStartLongPressed();
                    } else if (rightTrimLongPressed) {
                        lastTouchX = e.getX() - leftMargin;
                        listener.onTrimEndLongPressed();
                    }
                    
                }
            	
                if (!editMode) {
                    //onLongPress: Focus on Indicator of current position
                    boolean currentProgress = getTouchRectSeek().contains(e.getX(), e.getY());
                    if (currentProgress) {
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        lastTouchX = e.getX() - leftMargin;
                        listener.onSeekLongPressed();
                    }
                }
                
            }

            // distanceX is the previous x minus the current x, so a finger moving right gives a
            // negative value, which scrollBy subtracts to move the target later in time.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollBy(distanceX);
                return false;
            }
        });
    }

    /**
     * Applies a scroll distance in pixels to whichever drag flag is set, checked in a fixed order,
     * clamps the affected bounds, reports the new time to the listener and redraws. A positive
     * distance moves the target earlier in time.
     */
    private void scrollBy(float distance) {
        if (leftTrimDragging) {
            // Left trim is kept between 0 and trimEnd - 1000. Example: trimEnd 5000 and a drag
            // that would put trimStart at 4500 leave it at 4000; a slow-motion range of 2000..3000
            // is then pushed to 4000..4800.
            trimStart -= pixelsToTime(distance);
            trimStart = Math.max(0, Math.min(trimStart, trimEnd - 1000));
            slowMoStart = Math.max(trimStart, Math.min(slowMoStart, slowMoEnd - 800));
            slowMoEnd = Math.max(trimStart + 800, Math.min(slowMoEnd, trimEnd));
            // The playback position is moved to the dragged edge; onDraw would clamp it into the
            // range anyway.
            currentPosition = trimStart;
            listener.onTrimPositionChanged(trimStart);
            invalidate();
        } else if (rightTrimDragging) {
            trimEnd -= pixelsToTime(distance);
            // Right trim is kept between trimStart + 1000 and maxTime. slowMoEnd is clamped before
            // slowMoStart here, the reverse of the left-trim case, so the start is then limited by
            // the already-reduced end.
            trimEnd = Math.max(trimStart + 1000, Math.min(trimEnd, maxTime));
            slowMoEnd = Math.max(trimStart + 800, Math.min(slowMoEnd, trimEnd));
            slowMoStart = Math.max(trimStart, Math.min(slowMoStart, slowMoEnd - 800));
            currentPosition = trimEnd;
            listener.onTrimPositionChanged(trimEnd);
            invalidate();
        } else if (slowMoLeftDragging) {
            // Moving the slow-motion start may push slowMoEnd right to keep 800 ms, up to trimEnd;
            // then the start is clamped between trimStart and slowMoEnd - 800.
            slowMoStart -= pixelsToTime(distance);
            slowMoEnd = Math.min(trimEnd, Math.max(slowMoEnd, slowMoStart + 800));
            slowMoStart = Math.max(trimStart, Math.min(slowMoStart, slowMoEnd - 800));
            listener.onSlowMoPositionChanged(slowMoStart);
            invalidate();
        } else if (slowMoRightDragging) {
            // Moving the slow-motion end first limits slowMoStart to end - 800, then keeps the end
            // at least 800 past the start and no later than trimEnd.
            slowMoEnd -= pixelsToTime(distance);
            slowMoStart = Math.max(trimStart, Math.min(slowMoStart, slowMoEnd - 800));
            slowMoEnd = Math.max(slowMoStart + 800, Math.min(slowMoEnd, trimEnd));
            listener.onSlowMoPositionChanged(slowMoEnd);
            invalidate();
        } else if (seekDragging) {
            // The seek position is not clamped here; onDraw clamps it into the trim range on the
            // next frame.
            currentPosition -= pixelsToTime(distance);
            listener.onSeekPositionChanged(currentPosition);
            updateProgress(currentPosition);
            invalidate();
        } else if (rangeDragging) {
            // A range drag shifts both ends by the same millisecond delta, truncated to an int.
            int deltaPixelTime = (int) pixelsToTime(distance);
            int originTrimStart = trimStart;
            int originTrimEnd = trimEnd;
            trimStart -= deltaPixelTime;
            trimEnd -= deltaPixelTime;
            trimStart = Math.max(0, Math.min(trimStart, trimEnd - 1000));
            trimEnd = Math.max(trimStart + 1000, Math.min(trimEnd, maxTime));

            // keep the range length when one side hit a limit
            int diffStart = originTrimStart - trimStart;
            // diffStart and diffEnd are the shifts actually applied to each end; when one differs
            // from the requested delta, both ends are moved by that smaller shift. Example: trim
            // 500..3000, maxTime 10000, delta 800: clamping gives 0..2200, diffStart is 500, so
            // the range becomes 0..2500 and keeps its 2500 ms length.
            int diffEnd = originTrimEnd - trimEnd;
            if (diffStart != deltaPixelTime) {
                trimStart = originTrimStart - diffStart;
                trimEnd = originTrimEnd - diffStart;
            }
            if (diffEnd != deltaPixelTime) {
                trimStart = originTrimStart - diffEnd;
                trimEnd = originTrimEnd - diffEnd;
            }
            slowMoStart = Math.max(trimStart, Math.min(slowMoStart, slowMoEnd - 800));
            slowMoEnd = Math.max(trimStart + 800, Math.min(slowMoEnd, trimEnd));
            currentPosition = trimStart;
            listener.onTrimPositionChanged(trimStart);
            invalidate();
        }
    }

    /**
     * Converts a pixel distance to milliseconds across the track between the margins. Example: a
     * 1000 px track and duration 20000 give 20 ms per pixel, so 15 px is 300 ms. The result is
     * fractional; the compound subtractions in scrollBy truncate it into their int fields.
     */
    private float pixelsToTime(float dist) {
        return dist / (this.getWidth() - leftMargin*2) * duration;
    }
    
    /**
     * Clears every drag and long-press flag on ACTION_UP, ignores downs and moves outside the
     * track plus a handle radius, and forwards the rest to the gesture detector only while the
     * trim view is shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Any touch shows the hosting editor activity's controls and restarts their auto-hide
        // timer.
        if (this.context instanceof VideoEditActivity) {
            ((VideoEditActivity)this.context).showControls();
        }
        
        if (e.getAction() == MotionEvent.ACTION_UP) {
        	leftTrimLongPressed = false;
			rightTrimLongPressed = false;
        
            // A finished seek drag recomputes progress from the final position.
            if (seekDragging) {
                updateProgress(currentPosition);
                seekDragging = false;
            }
            rangeDragging = false;
            rightTrimDragging = false;
            leftTrimDragging = false;
            
            slowMoRightDragging = false;
            slowMoLeftDragging = false;
            if (listener!=null) {
                listener.onTouchUp();
            }

            
            touchDown = false;
            if (showTrimView) {
                gestureDetector.onTouchEvent(e);
            }
            return true;
        }
        else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves beyond the track edges by more than a handle radius are dropped before the
            // detector sees them, so a drag stops at the last point inside.
            if(e.getX() < leftMargin - borderCircleRadius || e.getX() > this.getWidth() - leftMargin + borderCircleRadius){
                return true;
            }
            // In zoomed mode the move is applied from lastTouchX directly, and the event still
            // goes on to the gesture detector below.
            if (zoomed) {
                scrollBy(lastTouchX - (e.getX() - leftMargin));
                lastTouchX = (e.getX() - leftMargin);
            }
        } 
        else if (e.getAction() == MotionEvent.ACTION_DOWN) { 
            // A down outside the track never reaches the detector, so no drag flag is set for the
            // gesture that follows.
            if(e.getX() < leftMargin - borderCircleRadius || e.getX() > this.getWidth() - leftMargin + borderCircleRadius){
                return true;
            }
            touchDown = true;
        }
        if (showTrimView) {
            return gestureDetector.onTouchEvent(e);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pixels per millisecond across the track; the hit tests and the onDown tie-break use the
        // value from the last draw.
        scale = 1f * (this.getWidth() - leftMargin*2) / duration;
        // Slow-motion ticks are hidden while a trim handle is pressed or dragged, so only the trim
        // frame and its label show then.
        if (showSlowMoView && !leftTrimLongPressed && !rightTrimLongPressed && !rightTrimDragging && !leftTrimDragging) {
            if(!showTrimView){
                // With the trim strip hidden the ticks move to the top; topMargin stays 0
                // afterwards, including for onMeasure.
                topMargin=0;
            }
            // slowMoRect spans from topMargin to topMargin + trimTopMargin; its left and right
            // edges are the slow-motion times mapped to x.
            slowMoRect.set((slowMoStart - minTime) * scale + leftMargin, topMargin,
                    (slowMoEnd - minTime) * scale + leftMargin, topMargin + trimTopMargin);
            drawTicks(canvas);
        }

        if (showTrimView) {
        	// Areas outside the trim range are dimmed with translucent black, extended by half the
        	// border width above and below the strip.
        	dimPaint.setColor(Color.BLACK);
        	dimPaint.setAlpha(138); 
            dimRect.set(leftMargin+0, trimTopMargin - topBorderWidth / 2,
                    leftMargin+(trimStart - minTime) * scale, trimTopMargin + thumbHeight + topBorderWidth / 2);
            canvas.drawRect(dimRect, dimPaint);

            dimRect.set((trimEnd - minTime) * scale + leftMargin, trimTopMargin - topBorderWidth / 2,
                    this.getWidth() - leftMargin, trimTopMargin + thumbHeight + topBorderWidth / 2);
            canvas.drawRect(dimRect, dimPaint);

            trimRect.set((trimStart - minTime) * scale + leftMargin, trimTopMargin,
                    (trimEnd - minTime) * scale + leftMargin, trimTopMargin + thumbHeight);
            // A fully transparent fill, so this draw changes no pixels; trimRect itself is what
            // the handles and hit tests use.
            indicatorPaint.setColor(0x00000000);
            canvas.drawRect(trimRect, indicatorPaint);

            handlePaint.setAlpha(77);
            indicatorPaint.setColor(0xffffffff);
            // Drawing clamps the stored position into the trim range, so getCurrentPlayPosition
            // can change after a redraw.
            if (currentPosition <= trimStart) {
                currentPosition = trimStart;
            } else if (currentPosition >= trimEnd) {
                currentPosition = trimEnd;
            }
            // The indicator is 2 * indicatorWidth wide, centred on the position's x.
            seekRect.set((currentPosition - minTime) * scale - indicatorWidth + leftMargin,
                    trimTopMargin,
                    (currentPosition - minTime) * scale + indicatorWidth + leftMargin,
                    trimTopMargin + thumbHeight);
            canvas.drawRect(seekRect, indicatorPaint);
            drawTrimHandles(canvas);
        }

        if (leftTrimDragging) {
            // draw bg for time text in left side
            drawTrimStartLabel(canvas);
        }
        if (rightTrimDragging) {
            // draw bg for time text in right side
            drawTrimEndLabel(canvas);
        }
        if (slowMoLeftDragging) {
            // draw bg for time text in left side
            drawSlowMoStartLabel(canvas);
        }
        if (slowMoRightDragging) {
            // draw bg for time text in right side
            drawSlowMoEndLabel(canvas);
        }

    }
    /**
     * Shows the slow-motion start time in a bubble at slowMoRect.left, flipping it to the left of
     * the handle when it would overrun the track's right edge. formatDuration receives the time
     * divided by 1000 with integer truncation.
     */
    private void drawSlowMoStartLabel(Canvas canvas) {
        String slowMoStartText = ComponentInitializer.formatDuration(context, slowMoStart / 1000);
        // Only the first leading zero character is dropped.
        if (slowMoStartText != null && slowMoStartText.startsWith("0")) {
            slowMoStartText = slowMoStartText.substring(1);
        }
        
        // Bubble width by text length: exactly 4 characters use the small width, up to 5 the
        // medium, longer the large. Example: a 7-character text gets timeWidthLarge.
        int timeWidth;
        if (slowMoStartText.length() <= 5) {
            timeWidth = timeWidthMedium;
        } else {
            timeWidth = timeWidthLarge;
        }
        if (slowMoStartText.length() == 4) {
            timeWidth = timeWidthSmall;
        }
        
        // If the bubble fits to the right of the handle with one pixel to spare before the track
        // end, it extends right using bubbleLeftBitmap; otherwise it extends left with
        // bubbleRightBitmap.
        if (slowMoRect.left + timeWidth < this.getWidth() - leftMargin -1) {

        	// draw time label background
        	Rect src = new Rect(0, 0, bubbleWidth, bubbleHeight); 
        	Rect dst = new Rect((int)slowMoRect.left + 0, // left
        						(int)slowMoRect.top - timeHeight + indicatorPanelTopHeight, // top
        						(int)slowMoRect.left + timeWidth, //right
        						(int)slowMoRect.top + indicatorPanelTopHeight); //bottom
        	canvas.drawBitmap(bubbleLeftBitmap, src, dst, handlePaint);

            // draw time text
            textPaint.setTextAlign(Paint.Align.CENTER);
	    
		    // Centred horizontally in the bubble; the baseline offset from slowMoRect.top uses
		    // indicatorPanelTopHeight and three indicator widths.
		    canvas.drawText(slowMoStartText, slowMoRect.left + timeWidth/2, slowMoRect.top - timeHeight / 2 + indicatorPanelTopHeight + indicatorWidth * 3, textPaint);

        } else {
        	Rect src = new Rect(0, 0, bubbleWidth, bubbleHeight); 
        	Rect dst = new Rect((int)slowMoRect.left - timeWidth, // left
        						(int)slowMoRect.top - timeHeight + indicatorPanelTopHeight, // top
        						(int)slowMoRect.left, //right
        						(int)slowMoRect.top + indicatorPanelTopHeight); //bottom
        	canvas.drawBitmap(bubbleRightBitmap, src, dst, handlePaint);
        	
            // draw time text
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(slowMoStartText,slowMoRect.left - timeWidth/2, slowMoRect.top - timeHeight / 2 + indicatorPanelTopHeight + indicatorWidth * 3, textPaint);  
                    
        }
    }
    
    /**
     * Mirror of the start label: the bubble extends left from slowMoRect.right unless that would
     * cross the track's left edge plus one pixel, in which case it extends right.
     */
    private void drawSlowMoEndLabel(Canvas canvas) {
        String slowMoEndText = ComponentInitializer.formatDuration(context, slowMoEnd / 1000);
        if (slowMoEndText != null && slowMoEndText.startsWith("0")) {
        	slowMoEndText = slowMoEndText.substring(1);
        }
        
        int timeWidth; 
        if (slowMoEndText.length() <= 5) {
            timeWidth = timeWidthMedium;
        } else {
            timeWidth = timeWidthLarge;
        }
        if (slowMoEndText.length() == 4) {
            timeWidth = timeWidthSmall;
        }
        
        if (slowMoRect.right - timeWidth > leftMargin +1) {
        	
        	Rect src = new Rect(0, 0, bubbleWidth, bubbleHeight); 
        	Rect dst = new Rect((int)slowMoRect.right - timeWidth, // left
        						(int)slowMoRect.top - timeHeight + indicatorPanelTopHeight, // top
        						(int)slowMoRect.right, //right
        						(int)slowMoRect.top + indicatorPanelTopHeight); //bottom
        	canvas.drawBitmap(bubbleRightBitmap, src, dst, handlePaint);

            // draw time text
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(slowMoEndText, slowMoRect.right - timeWidth/2, slowMoRect.top - timeHeight / 2 + indicatorPanelTopHeight + indicatorWidth * 3, textPaint);   
            
        } else {
        	
        	Rect src = new Rect(0, 0, bubbleWidth, bubbleHeight); 
        	Rect dst = new Rect((int)slowMoRect.right + 0, // left
        						(int)slowMoRect.top - timeHeight + indicatorPanelTopHeight, // top
        						(int)slowMoRect.right + timeWidth, //right
        						(int)slowMoRect.top + indicatorPanelTopHeight); //bottom
        	canvas.drawBitmap(bubbleLeftBitmap, src, dst, handlePaint);
	    
            // draw time text
            textPaint.setTextAlign(Paint.Align.CENTER);
            
            canvas.drawText(slowMoEndText, slowMoRect.right + timeWidth/2, slowMoRect.top - timeHeight / 2 + indicatorPanelTopHeight + indicatorWidth * 3, textPaint);   	
        }
    }
    
    /**
     * Same layout as the slow-motion start label, but anchored at trimRect.left and placed
     * timeMargin above the trim strip's top, with the baseline 8 px below the bubble centre.
     */
    private void drawTrimStartLabel(Canvas canvas) {
        String trimStartText = ComponentInitializer.formatDuration(context, trimStart / 1000);
        if (trimStartText != null && trimStartText.startsWith("0")) {
        	trimStartText = trimStartText.substring(1);
        }
        
        int timeWidth; 
        if (trimStartText.length() <= 5) {
            timeWidth = timeWidthMedium;
        } else {
            timeWidth = timeWidthLarge;
        }
        if (trimStartText.length() == 4) {
            timeWidth = timeWidthSmall;
        }
        
        if (trimRect.left + timeWidth < this.getWidth() - leftMargin -1) {

        	// draw time label background
        	Rect src = new Rect(0, 0, bubbleWidth, bubbleHeight); 
        	Rect dst = new Rect((int)trimRect.left + 0, // left
        						(int)trimRect.top - timeHeight - timeMargin, // top
        						(int)trimRect.left + timeWidth, //right
        						(int)trimRect.top - timeMargin); //bottom
        	canvas.drawBitmap(bubbleLeftBitmap, src, dst, handlePaint);

            // draw time text
            textPaint.setTextAlign(Paint.Align.CENTER);
            
	    
            canvas.drawText(trimStartText, trimRect.left + timeWidth/2, trimRect.top - timeHeight / 2 - timeMargin + 8, textPaint);   

        } else {
        	Rect src = new Rect(0, 0, bubbleWidth, bubbleHeight); 
        	Rect dst = new Rect((int)trimRect.left - timeWidth, // left
        						(int)trimRect.top - timeHeight - timeMargin, // top
        						(int)trimRect.left, //right
        						(int)trimRect.top - timeMargin); //bottom
        	canvas.drawBitmap(bubbleRightBitmap, src, dst, handlePaint);
        	
            // draw time text
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(trimStartText,trimRect.left - timeWidth/2, trimRect.top - timeHeight / 2 - timeMargin + 8, textPaint);  
                    
        }
    }
    
    /**
     * Right-edge counterpart of drawTrimStartLabel, extending left from trimRect.right unless it
     * would pass the left track edge.
     */
    private void drawTrimEndLabel(Canvas canvas) {
        String trimEndText = ComponentInitializer.formatDuration(context, trimEnd / 1000);
        if (trimEndText != null && trimEndText.startsWith("0")) {
            trimEndText = trimEndText.substring(1);
        }
        
        int timeWidth;
        if (trimEndText.length() <= 5) {
            timeWidth = timeWidthMedium;
        } else {
            timeWidth = timeWidthLarge;
        }
        if (trimEndText.length() == 4) {
            timeWidth = timeWidthSmall;
        }
        
        if (trimRect.right - timeWidth > leftMargin +1) {

        	Rect src = new Rect(0, 0, bubbleWidth, bubbleHeight); 
        	Rect dst = new Rect((int)trimRect.right - timeWidth, // left
        						(int)trimRect.top - timeHeight - timeMargin, // top
        						(int)trimRect.right, //right
        						(int)trimRect.top - timeMargin); //bottom
        	canvas.drawBitmap(bubbleRightBitmap, src, dst, handlePaint);

            // draw time text
            textPaint.setTextAlign(Paint.Align.CENTER);
            
            canvas.drawText(trimEndText, trimRect.right - timeWidth/2, trimRect.top - timeHeight / 2 - timeMargin + 8, textPaint);   
            
        } else {
        	
        	Rect src = new Rect(0, 0, bubbleWidth, bubbleHeight); 
        	Rect dst = new Rect((int)trimRect.right + 0, // left
        						(int)trimRect.top - timeHeight - timeMargin, // top
        						(int)trimRect.right + timeWidth, //right
        						(int)trimRect.top - timeMargin); //bottom
        	canvas.drawBitmap(bubbleLeftBitmap, src, dst, handlePaint);
	    
            // draw time text
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(trimEndText, trimRect.right + timeWidth/2, trimRect.top - timeHeight / 2 - timeMargin + 8, textPaint);   
        	
        }
    }


    /**
     * Hit area for the slow-motion start: touchWidth wide, centred on slowMoRect.left, with the
     * slow-motion strip's height; a new RectF on each call.
     */
    private RectF getTouchRectLeftSlowMo() {
        RectF pressedRect = new RectF();
        pressedRect.left = slowMoRect.left - touchWidth / 2;
        pressedRect.right = slowMoRect.left + touchWidth / 2;
        pressedRect.top = slowMoRect.top;
        pressedRect.bottom = slowMoRect.bottom;
        return pressedRect;
    }

    /**
     * Same as the start hit area, centred on slowMoRect.right.
     */
    private RectF getTouchRectRightSlowMo() {
        RectF pressedRect = new RectF();
        pressedRect.left = slowMoRect.right - touchWidth / 2;
        pressedRect.right = slowMoRect.right + touchWidth / 2;
        pressedRect.top = slowMoRect.top;
        pressedRect.bottom = slowMoRect.bottom;
        return pressedRect;
    }

    /**
     * Trim handle hit areas are centred on trimRect's edges with the trim strip's height, so they
     * overlap when the handles are less than touchWidth apart; onDown resolves that.
     */
    private RectF getTouchRectLeftTrim() {
        RectF pressedRect = new RectF();
        pressedRect.left = trimRect.left - touchWidth / 2;
        pressedRect.right = trimRect.left + touchWidth / 2;
        pressedRect.top = trimRect.top;
        pressedRect.bottom = trimRect.bottom;
        return pressedRect;
    }

    private RectF getTouchRectRightTrim() {
        RectF pressedRect = new RectF();
        pressedRect.left = trimRect.right - touchWidth / 2;
        pressedRect.right = trimRect.right + touchWidth / 2;
        pressedRect.top = trimRect.top;
        pressedRect.bottom = trimRect.bottom;
        return pressedRect;
    }
    
    /**
     * Returns the live trimRect, not a copy; onDraw and the handle hit areas share it, so callers
     * must not modify it.
     */
    private RectF getTouchTrimRect() {
    	return trimRect;
    }

    /**
     * Centred on seekRect.right, which is indicatorWidth right of the playback position's x, and
     * only as tall as the trim strip.
     */
    private RectF getTouchRectSeek() {
        RectF pressedRect = new RectF();
        pressedRect.left = seekRect.right - touchWidth / 2;
        pressedRect.right = seekRect.right + touchWidth / 2;
        pressedRect.top = seekRect.top;
        pressedRect.bottom = seekRect.bottom;
        return pressedRect;
    }

    /**
     * Draws the trim frame in edit mode: vertical bars on both edges, horizontal bars along top
     * and bottom, and a circle at each edge's vertical middle, the pressed or dragged side using
     * the larger radius.
     */
    private void drawTrimHandles(Canvas canvas) {
        if (editMode) {

            // onDraw sets handlePaint to alpha 77 just before calling here, so the frame restores
            // full opacity first.
            handlePaint.setAlpha(255);
            tmpRect.set(trimRect.left - leftBorderWidth / 2, trimRect.top,
                    trimRect.left + leftBorderWidth / 2, trimRect.bottom);
            canvas.drawRect(tmpRect, handlePaint);

            tmpRect.set(trimRect.right - leftBorderWidth / 2, trimRect.top,
                    trimRect.right + leftBorderWidth / 2, trimRect.bottom);
            canvas.drawRect(tmpRect, handlePaint);

            tmpRect.set(trimRect.left - leftBorderWidth / 2, trimRect.top - topBorderWidth / 2,
                    trimRect.right + leftBorderWidth / 2, trimRect.top + topBorderWidth / 2);
            canvas.drawRect(tmpRect, handlePaint);

            tmpRect.set(trimRect.left - leftBorderWidth / 2, trimRect.bottom - topBorderWidth / 2,
                    trimRect.right + leftBorderWidth / 2, trimRect.bottom + topBorderWidth / 2);
            canvas.drawRect(tmpRect, handlePaint);
            canvas.drawRect(tmpRect, handlePaint);

            if (leftTrimLongPressed || leftTrimDragging) {
            	canvas.drawCircle(trimRect.left, trimRect.top + trimRect.height()/2, borderCircleRadiusLarge, handlePaint);
            	canvas.drawCircle(trimRect.right, trimRect.top + trimRect.height()/2, borderCircleRadius, handlePaint);
            } else if (rightTrimLongPressed || rightTrimDragging ) {
            	canvas.drawCircle(trimRect.left, trimRect.top + trimRect.height()/2, borderCircleRadius, handlePaint);
            	canvas.drawCircle(trimRect.right, trimRect.top + trimRect.height()/2, borderCircleRadiusLarge, handlePaint);
            }
            else {
            	canvas.drawCircle(trimRect.left, trimRect.top + trimRect.height()/2, borderCircleRadius, handlePaint);
            	canvas.drawCircle(trimRect.right, trimRect.top + trimRect.height()/2, borderCircleRadius, handlePaint);
            }
            
        }
    }


    /**
     * When zoomed, drawTicks doubles the tick spacing and the slow-motion edge x values, and
     * onTouchEvent applies moves directly.
     */
    protected boolean zoomed;

    public void setZoom(boolean zoomed) {
        this.zoomed = zoomed;
        invalidate();
    }

    /**
     * Draws thin ticks every gap pixels from the left edge up to the slow-motion start and from
     * the right edge back to its end, wider ticks every two gaps inside the slow-motion range, and
     * in edit mode taller bars at both slow-motion edges.
     */
    private void drawTicks(Canvas canvas) {
        indicatorPaint.setColor(0xffffffff);
        indicatorPaint.setAlpha(77);
        float sec = leftMargin + 0f;
        int top;
        if (editMode) {
            top = topMargin + indicatorPanelTopMargin / 2;
        } else {
            top = topMargin + indicatorPanelHeight / 3;
        }
        int gap = zoomed ? (indicatorGap * 2) : (indicatorGap);
        float slowMoLeft;
        float slowMoRight;
        // Zooming scales the slow-motion edge x values by two from x = 0, not from the margin.
        // Example: slowMoRect.left 200 becomes 400.
        if (zoomed) {
            slowMoLeft = 2f * slowMoRect.left;
            slowMoRight = slowMoRect.right * 2f;
        } else {
            slowMoLeft = slowMoRect.left;
            slowMoRight = slowMoRect.right;
        }

        for (; sec < slowMoLeft; sec += gap) {
            canvas.drawRect(sec - indicatorWidth / 2, top - indicatorHeight / 2,
                    sec + indicatorWidth / 2, top + indicatorHeight / 2, indicatorPaint);
        }

        // Right-side ticks start at the right track edge and step left, so their spacing is
        // aligned to that edge rather than to the left loop's.
        for (float pos = this.getWidth() - leftMargin; pos > slowMoRight; pos -= gap) {
            canvas.drawRect(pos - indicatorWidth / 2, top - indicatorHeight / 2,
                    pos + indicatorWidth / 2, top + indicatorHeight / 2, indicatorPaint);
        }

        int alpha = (rightTrimDragging || leftTrimDragging) ? 77 : 255;
        handlePaint.setAlpha(alpha);
        for (float pos = slowMoLeft; pos < slowMoRight; pos += gap * 2) {
            // Inside the range, edit mode uses the handle color and view mode the dim tick paint.
            if (editMode) {
                canvas.drawRect(pos - indicatorWidth, top - indicatorHeight / 2, pos + indicatorWidth,
                        top + indicatorHeight / 2, handlePaint);
            } else {
                canvas.drawRect(pos - indicatorWidth, top - indicatorHeight / 2, pos + indicatorWidth,
                        top + indicatorHeight / 2, indicatorPaint);
            }

        }

        if (editMode) {
            canvas.drawRect(slowMoLeft - indicatorWidth, top - indicatorHeight, slowMoLeft + indicatorWidth, top + indicatorHeight, handlePaint);
            canvas.drawRect(slowMoRight - indicatorWidth, top - indicatorHeight, slowMoRight + indicatorWidth, top + indicatorHeight, handlePaint);
        }
    }


    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }


    public int getDuration() {
        return this.duration;
    }

    /**
     * Must be set before setDuration, which is where it forces the slow-motion range to the whole
     * video.
     */
    public void setFakeState(boolean fakeState) {
        this.fakeState = fakeState;
    }

    /**
     * Resets both ranges for a new video: trim to the full length, slow motion to 10%..90% unless
     * a trailer read from videoPath, or else videoUri, gives other values. Example: duration 20000
     * with no trailer gives 2000..18000; a trailer with digits 15 and 85 gives 3000..17000.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        maxTime = duration;
        minTime = 0;
        trimStart = 0;
        trimEnd = duration;
        slowMoStart = Math.round(duration * 0.1f);
        slowMoEnd = Math.round(duration * 0.9f);
        int[] pos = null;
        // The path wins over the Uri when both are set; with neither, the rounded defaults above
        // stand.
        if(this.videoPath!=null){
            pos = readMarkers(this.videoPath);
        }else if(this.videoUri!=null){
            pos = readMarkersFromUri(this.context, this.videoUri);
        }
        if (pos != null) {
            slowMoStart = pos[0];
            slowMoEnd = pos[1];
        }

        // A stored 0..0 range or a zero duration falls back to 10%..90%.
        if (slowMoStart == 0 && slowMoEnd == 0) {
            slowMoStart = (int) (duration * 10 / 100L);
            slowMoEnd = (int) (duration * 90 / 100L);
        }
        if (fakeState) {
            slowMoStart = 0;
            slowMoEnd = duration;
        }
        // The end must exceed the start, otherwise it becomes start + 800. Example: duration 0
        // leaves 0..0, so the end becomes 800.
        slowMoEnd = slowMoEnd > slowMoStart ? slowMoEnd : (slowMoStart + 800);
        invalidate();
    }

    /**
     * These setters store the value as given, with no clamping against the other bounds and no
     * redraw.
     */
    public void setTrimStart(int trimStart) {
        this.trimStart = trimStart;
    }

    public void setTrimEnd(int trimEnd) {
        this.trimEnd = trimEnd;
    }

    public void setSlowMoStart(int slowMoStart) {
        this.slowMoStart = slowMoStart;
    }

    public void setSlowMoEnd(int slowMoEnd) {
        this.slowMoEnd = slowMoEnd;
    }

    public int getTrimStart() {
        return trimStart;
    }

    public int getTrimEnd() {
        return trimEnd;
    }

    public int getSlowMoStart() {
        return slowMoStart;
    }

    public int getSlowMoEnd() {
        return slowMoEnd;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height covers the trim strip plus both top margins when trim is shown, otherwise just
        // trimTopMargin.
        if (showTrimView) {
            setMeasuredDimension(widthMeasureSpec, thumbHeight + topMargin + indicatorPanelTopMargin);
        } else {
            setMeasuredDimension(widthMeasureSpec, trimTopMargin);
        }
    }

    public int getCurrentPlayPosition() {
        return currentPosition;
    }
    public int getEDLPlayPosition() {
        return edlPlayPosition;
    }

    /**
     * Percent of the whole duration. Example: 5000 of 20000 gives 25.
     */
    private void updateProgress(int currentPosition) {
        this.progress = currentPosition * 100f / duration;
    }

    /**
     * Inverse of updateProgress; postInvalidate lets this be called from a non-UI thread. Example:
     * 25 on a 20000 duration sets the position to 5000.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        this.currentPosition = (int) (duration * progress / 100f);
        this.postInvalidate();
    }
    public float getProgress() {
        return progress;
    }
    /**
     * Integer division happens before the float conversion, giving whole percents: 15500 of 20000
     * returns 77.0.
     */
    public float getTrimEndProgress() {
        return trimEnd * 100L / duration;
    }

    public TrimBarListener getTrimBarListener() {
        return listener;
    }

    public void setTrimBarListener(TrimBarListener l) {
        listener = l;
    }

    /**
     * All times passed are milliseconds on the video timeline. Touched callbacks mark the start of
     * a drag, PositionChanged callbacks follow each scroll step, and LongPressed callbacks come
     * from the detector's long press.
     */
    public interface TrimBarListener {
        public void onTouchUp();
        public void onSlowMoStartTouched();
        public void onSlowMoEndTouched();
        public void onTrimStartTouched();
        public void onTrimEndTouched();
        public void onTrimRangeTouched();
        public void onSeekTouched();
        public void onSeekLongPressed();
        public void onTrimPositionChanged(int ms);
        public void onSlowMoPositionChanged(int ms);
        public void onSeekPositionChanged(int ms);
        public void onSlowMoStartLongPressed();
        public void onSlowMoEndLongPressed();
        public void onTrimStartLongPressed();
        public void onTrimEndLongPressed();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setTrimTopMargin(int margin) {
        this.trimTopMargin = margin;
    }

    public void setShowTrimView(boolean show) {
        this.showTrimView = show;
    }

    public void setShowSloMoView(boolean show) {
        this.showSlowMoView = show;
    }

    /**
     * Stores the slow-motion range as two two-digit percents in a trailer at the end of the file.
     * Mode 1 measures against the whole duration, mode 0 against the trim range, any other value
     * writes 10 and 90. Example: trim 2000..12000 and slow motion 4000..8000 in mode 0 give 20 and
     * 60, written as 2060.
     */
    public void saveSlowMoMarkers(final String videoPath, int nSloMoGrpForSave) {
        if(!showSlowMoView) return;
        int posStart,posEnd;
        if(nSloMoGrpForSave == 1) {
            // long arithmetic keeps milliseconds times 100 from overflowing int for long videos.
            posStart = (int) ((long) getSlowMoStart() * 100 / duration);
            posEnd = (int) ((long) getSlowMoEnd() * 100 / duration);
        } else if(nSloMoGrpForSave == 0) {
            posStart = (int) (((long) getSlowMoStart() - getTrimStart()) * 100 / ((long) getTrimEnd() - getTrimStart()));
            posEnd = (int) (((long) getSlowMoEnd() - getTrimStart()) * 100 / ((long) getTrimEnd() - getTrimStart()));
        } else {
            posStart = 10;
            posEnd = 90;
        }

        StringBuffer newBytes = new StringBuffer();
        // Each value must fit two digits, so 100 becomes 99, and a single digit gets a leading
        // zero: 5 and 95 give 0595.
        if(posStart >= 100) posStart = 99;
        if(posEnd >= 100) posEnd = 99;
        newBytes.append(posStart >= 10 ? posStart : "0" + posStart).append(posEnd >= 10 ? posEnd : "0" + posEnd);
        // Re-reading refreshes hasSmseMarker for this path, which decides whether writeMarker
        // overwrites the last 12 bytes or appends; its return value is not needed.
        readMarkers(videoPath);
        writeMarker(videoPath, "smse", newBytes.toString());
    }

    /**
     * Reads the file's last 12 bytes as characters and, if they contain smse, parses the two digit
     * pairs after it as percents of the duration. Returns null for a missing file and the 10%..90%
     * defaults when there is no marker or reading or parsing fails.
     */
    private int[] readMarkers(String videoPath) {
        File file = new File(videoPath);
        int[] slowMoPos = null;
        // The flag describes the file read last, so a file without a trailer gets one appended.
        hasSmseMarker = false;
        if (file.exists()) {
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(file, "rw");
                long fileLength = file.length();
                // 12 bytes is the trailer length writeMarker produces: a 4-byte length, the
                // 4-character name and 4 digits, so smse sits at index 4 and the digits at 8..12.
                randomAccessFile.seek(fileLength - 4 * 3);
                StringBuffer smseBytes = new StringBuffer();
                for (int i = 0; i < 3 * 4; i++) {
                    smseBytes.append((char) randomAccessFile.readByte());
                }
                if (smseBytes.toString().contains("smse")) {
                    int index = smseBytes.lastIndexOf("smse");
                    // Example: digits 1585 with duration 20000 give 15 * 20000 / 100 = 3000 and 85
                    // * 20000 / 100 = 17000.
                    int start = (int) (Long.parseLong(smseBytes.substring(index + 4, index + 6).toString()) * duration / 100); //slowMoStart
                    int end = (int) (Long.parseLong(smseBytes.substring(index + 6, index + 8).toString()) * duration / 100); //slowMoEnd
                    hasSmseMarker = true;
                    return new int[]{start, end};
                } else {
                    slowMoPos = new int[]{(int) (duration * 10 / 100L), (int) (duration * 90 / 100L)};
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                slowMoPos = new int[]{(int) (duration * 10 / 100L), (int) (duration * 90 / 100L)};
            } catch (IOException e) {
                e.printStackTrace();
                slowMoPos = new int[]{(int) (duration * 10 / 100L), (int) (duration * 90 / 100L)};
            } catch (NumberFormatException n) {
                n.printStackTrace();
                slowMoPos = new int[]{(int) (duration * 10 / 100L), (int) (duration * 90 / 100L)};
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                }
            }
        } else {
            return null;
        }

        return slowMoPos;
    }
    
    //read marker
    private int[] readMarkersFromUri(Context context, Uri videoUri) {
        // Uri counterpart of readMarkers through a content resolver descriptor: it seeks to 12
        // bytes before the end and parses the same trailer. It returns null when the descriptor
        // has no FileDescriptor, and unlike readMarkers it never clears hasSmseMarker.
        int[] slowMoPos = null;
        FileDescriptor fileDescriptor = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().
                    openFileDescriptor(videoUri, "r");
            fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            if(fileDescriptor!=null) {
                Os.lseek(fileDescriptor, -12, OsConstants.SEEK_END);
                StringBuffer smseBytes = new StringBuffer();
                byte[] smseBuffer = new byte[3*4];
                Os.read(fileDescriptor, smseBuffer, 0, smseBuffer.length);
                for (int i = 0; i < smseBuffer.length; i++) {
                    smseBytes.append((char) smseBuffer[i]);
                }

				if (smseBytes.toString().contains("smse")) {
                    int index = smseBytes.lastIndexOf("smse"); //match smse string
                    int start = (int) (Long.parseLong(smseBytes.substring(index + 4, index + 6).toString()) * duration / 100); //slowMoStart
                    int end = (int) (Long.parseLong(smseBytes.substring(index + 6, index + 8).toString()) * duration / 100); //slowMoEnd
                    hasSmseMarker = true;
                    return new int[]{start, end};
                } else {
                    slowMoPos = new int[]{(int) (duration * 10 / 100L), (int) (duration * 90 / 100L)};
                }
            }
        } catch (FileNotFoundException e) {
			e.printStackTrace();
			slowMoPos = new int[]{(int) (duration * 10 / 100L), (int) (duration * 90 / 100L)};
		} catch (ErrnoException e) {
			e.printStackTrace();
			slowMoPos = new int[]{(int) (duration * 10 / 100L), (int) (duration * 90 / 100L)};
		} catch (InterruptedIOException e) {
			e.printStackTrace();
			slowMoPos = new int[]{(int) (duration * 10 / 100L), (int) (duration * 90 / 100L)};
		} catch (NumberFormatException n) {
            slowMoPos = new int[]{(int) (duration * 10 / 100L), (int) (duration * 90 / 100L)};
        } finally {
            //close the file
            if(parcelFileDescriptor!=null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                }
            }
        }

        return slowMoPos;
    }    

    /**
     * Writes a trailer of a 4-byte length, the name bytes and the value bytes through a
     * memory-mapped region. With a marker already present the region is the file's last length
     * bytes, overwriting it; otherwise it starts at the current end, and mapping past the end
     * extends the file.
     */
    private void writeMarker(String videoPath, String name, String markerValue) {
        File file = new File(videoPath);
        if (file.exists()) {
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(file, "rw");
                // For smse and four digits this is 12, matching what readMarkers reads.
                int length = name.length() + markerValue.length() + 4;
                randomAccessFile.seek(0);
                // replace an existing marker at the end of the file, otherwise append
                long fileLength = hasSmseMarker ? (file.length() - length) : file.length();
                MappedByteBuffer byteBuffer = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_WRITE, fileLength, length);
                // putInt writes the length big-endian, the mapped buffer's default byte order.
                byteBuffer.putInt(length);
                byteBuffer.put(name.getBytes());
                byteBuffer.put(markerValue.getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }


}
