/*
 * Shows the filter picker as a horizontal list and turns the chosen filter, plus any enabled
 * adjustments, into GPUImage filters. setup must run first: it creates the layout manager and
 * FilterAdapter and links the adapter's selection callback, which records the chosen FilterType
 * and calls rebuildFilters. rebuildFilters creates fresh exposure, saturation, contrast, vignette
 * and beauty filters for each enabled adjustment, in that order, puts the selected filter last and
 * hands the result to gpuImage. The adjustment setters rebuild only on their first call and
 * afterwards change the live filter object. getFilters builds the same kind of chain and returns
 * it instead of applying it.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.zalvilor.android.cameralib.util.CameraUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMixBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBeautyFilter;

public class FilterRecyclerView extends RecyclerView {

	private FilterAdapter adapter;
	/**
	 * The filter most recently created for currentFilterType by rebuildFilters or getFilters; it
	 * is null until one of them runs.
	 */
	private GPUImageFilter currentFilter;
	private List<GPUImageFilter> filterChain;
	private GPUImageFilterGroup filterGroup;
	private GPUImageVignetteFilter vignetteFilter;
	private GPUImageExposureFilter exposureFilter;
	private GPUImageSaturationFilter saturationFilter;
	private GPUImageContrastFilter contrastFilter;
	private GPUImageBeautyFilter beautyFilter;
	private GPUImage gpuImage;
	private LinearLayoutManager layoutManager;
	/**
	 * While false, rebuildFilters does nothing. Its value at setup also decides whether the
	 * adapter adds the mirror entry.
	 */
	private boolean filtersEnabled = true;
	private boolean textShowEnabled = false;
	private Context context;
	/**
	 * Pixel offset used by scrollToFilter: half the screen width plus 32.5dp.
	 */
	private int centerOffset;
	/**
	 * Lookup strength reapplied to each newly built lookup filter.
	 */
	private float intensity = 1.0F;
	/**
	 * The defaults equal the scaled neutral progress values: vignette 0.3 is scaleVignette(0),
	 * exposure 0 is scaleExposure(50), and saturation 1 and contrast 1 are scaleSaturation(50) and
	 * scaleContrast(50).
	 */
	private float vignetteValue = 0.3F;
	private float exposureValue = 0.0F;
	private float saturationValue = 1.0F;
	private float contrastValue = 1.0F;
	private int beautyStep = 0;
	private FilterType currentFilterType = FilterType.NUM101;
	
	/**
	 * Each flag is set by the first call to its setter; while a flag is false, that adjustment is
	 * left out of the chain.
	 */
	public boolean vignetteEnabled = false;
	public boolean exposureEnabled = false;
	public boolean saturationEnabled = false;
	public boolean contrastEnabled = false;

	/**
	 * Records the new type and rebuilds. When text showing is on, it also passes the type to
	 * filterListener.onFavoriteRemove, so setup must have supplied a listener.
	 */
	private FilterAdapter.OnFilterSelectListener adapterSelectListener = new FilterAdapter.OnFilterSelectListener() {
		@Override
		public void onFilterSelected(FilterType filterType, Context context) {
			FilterRecyclerView.this.currentFilterType = filterType;
			FilterRecyclerView.this.rebuildFilters();
			if (FilterRecyclerView.this.textShowEnabled) {
				FilterRecyclerView.this.filterListener.onFavoriteRemove(filterType);
			}
		}
	};
	
	FilterAdapter.FilterActionListener filterListener;

	public FilterRecyclerView(Context context) {
		super(context);
	}

	public FilterRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FilterRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before the other methods, which use the layout manager, adapter, gpuImage and
	 * context it stores. The same listener goes to the adapter and to filterListener.
	 */
	public void setup(Context context, GPUImage gpuImageView, FilterAdapter.FilterActionListener listener) {
		this.gpuImage = gpuImageView;
		this.context = context;
		this.layoutManager = new LinearLayoutManager(context);
		this.layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		setLayoutManager(this.layoutManager);
		this.centerOffset = CameraUtils.getScreenSize(context).x / 2 + CameraUtils.dpToPx(context, 32.5F);
		this.adapter = new FilterAdapter(context, FilterHelper.getFavoriteFilters(context), 
				FilterHelper.getAllFilters(), this.filtersEnabled);
		setAdapter(this.adapter);
		this.adapter.setOnFilterSelectListener(this.adapterSelectListener);
		this.adapter.setFavoriteListener(listener);
		this.filterListener = listener;
	}

	public int getItemCount() {
		return this.adapter.getItemCount();
	}

    /**
     * Drops the adapter highlight without a selection callback, then returns to the NUM101 type
     * and rebuilds.
     */
    public void setNoFilter(Context paramContext)
    {
        this.adapter.clearSelection();
        this.currentFilterType = FilterType.NUM101;
        rebuildFilters();
    }

	/**
	 * Ignores -1. Otherwise it scrolls so the row after the given position starts centerOffset
	 * pixels from the list's start edge.
	 */
	public void scrollToFilter(int position) {
		if (position != -1) {
			this.layoutManager.scrollToPositionWithOffset(position + 1, this.centerOffset);
		}
	}

	public void setTextShow(boolean show) {
		this.textShowEnabled = show;
	}

	public FilterType getCurrentFilterType() {
		return this.currentFilterType;
	}

	/**
	 * The first call enables the vignette and rebuilds. Later calls only move the start of the
	 * live filter; for example, progress 50 gives 0.3 + 0.5 × 0.45 = 0.525.
	 */
	public void setVignette(int paramInt) {
		this.vignetteValue = scaleVignette(paramInt);
		if (this.vignetteEnabled) {
			this.vignetteFilter.setVignetteStart(this.vignetteValue);
			return;
		}
		this.vignetteEnabled = true;
		rebuildFilters();
	}

	private float scaleVignette(int paramInt) {
		return scaleProgress(paramInt, 0.3F, 0.75F);
	}

	/**
	 * Maps progress 0..100 to exposure -0.2..0.2, with 50 giving 0.
	 */
	public void setExposure(int paramInt) {
		this.exposureValue = scaleExposure(paramInt);
		if (this.exposureEnabled) {
			this.exposureFilter.setExposure(this.exposureValue);
			return;
		}
		this.exposureEnabled = true;
		rebuildFilters();
	}

	private float scaleExposure(int paramInt) {
		return scaleProgress(paramInt, -0.2F, 0.2F);
	}

	/**
	 * Maps progress 0..100 to saturation 0..2, with 50 giving 1.
	 */
	public void setSaturation(int paramInt) {
		this.saturationValue = scaleSaturation(paramInt);
		if (this.saturationEnabled) {
			this.saturationFilter.setSaturation(this.saturationValue);
			return;
		}
		this.saturationEnabled = true;
		rebuildFilters();
	}

	private float scaleSaturation(int paramInt) {
		return scaleProgress(paramInt, 0.0F, 2.0F);
	}

	public void setContrast(int paramInt) {
		this.contrastValue = scaleContrast(paramInt);
		if (this.contrastEnabled) {
			this.contrastFilter.setContrast(this.contrastValue);
			return;
		}
		this.contrastEnabled = true;
		rebuildFilters();
	}

	/**
	 * Below 50, the narrower 0.8..1.2 range is used, so 25 gives 0.9. From 50 up, 0.6..1.4 is
	 * used, so 50 gives 1.0 and 75 gives 1.2.
	 */
	private float scaleContrast(int paramInt) {
		if (paramInt < 50) {
			return scaleProgress(paramInt, 0.8F, 1.2F);
		}
		return scaleProgress(paramInt, 0.6F, 1.4F);
	}

	/**
	 * Step 0 rebuilds, which drops the beauty filter. A non-zero step updates the live filter if
	 * one exists, and otherwise rebuilds to add one.
	 */
	public void setBeautyFilterStep(int paramInt) {
		this.beautyStep = paramInt;
		if (this.beautyStep == 0) {
			rebuildFilters();
			return;
		}
		if (this.beautyFilter != null) {
			this.beautyFilter.setLevel(paramInt);
			return;
		}
		rebuildFilters();
	}

	/**
	 * Linear and unclamped: min + p/100 × (max − min). Progress outside 0..100 goes past the
	 * range, for example 150 on 0..2 gives 3.
	 */
	private float scaleProgress(int paramInt, float paramFloat1, float paramFloat2) {
		return paramFloat1 + paramInt / 100.0F * (paramFloat2 - paramFloat1);
	}

	/**
	 * Later rebuildFilters calls have no effect and gpuImage keeps its last filter; getFilters
	 * does not check this flag.
	 */
	public void disableFilters() {
		this.filtersEnabled = false;
	}

	public void rebuildFilters() {
		if(filtersEnabled){
			// New filter objects are made on every rebuild, and the fields are reassigned so the
			// setters act on the instances now in the chain.
			filterChain = new ArrayList<>();
			if(exposureEnabled){
				exposureFilter = new GPUImageExposureFilter();
				exposureFilter.setExposure(exposureValue);
				filterChain.add(exposureFilter);
			}
			if(saturationEnabled){
				saturationFilter = new GPUImageSaturationFilter();
				saturationFilter.setSaturation(saturationValue);
				filterChain.add(saturationFilter);
			}
			if(contrastEnabled){
				contrastFilter = new GPUImageContrastFilter();
				contrastFilter.setContrast(contrastValue);
				filterChain.add(contrastFilter);
			}
			if(vignetteEnabled){
				vignetteFilter = new GPUImageVignetteFilter();
				vignetteFilter.setVignetteStart(vignetteValue);
				filterChain.add(vignetteFilter);
			}
			if(beautyStep != 0){
				beautyFilter = new GPUImageBeautyFilter();
				beautyFilter.setLevel(beautyStep);
				filterChain.add(beautyFilter);
			}else{
				// Nulling the field makes the next non-zero setBeautyFilterStep rebuild instead of
				// updating a filter that is no longer in use.
				beautyFilter = null;
			}
			
            // The mirror shader samples y + 0.25 for y up to 0.5 and 1.25 − y above it. So y = 0
            // reads 0.25, y = 0.5 reads 0.75 and y = 1 reads 0.25: the middle half is shown and
            // then reflected vertically.
            if(currentFilterType == FilterType.NUM102) {
                currentFilter = new GPUImageMixBlendFilter("varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nuniform lowp float mirrorType;\nuniform lowp float mixturePercent;\nvoid main(){   highp vec2 textureCoordinateM = textureCoordinate;textureCoordinateM.y = 0.25 + textureCoordinate.y;   if(textureCoordinate.y > 0.5){textureCoordinateM.y = 1.25- textureCoordinate.y;}\thighp vec4 textureColor = texture2D(inputImageTexture, textureCoordinateM);   gl_FragColor = textureColor;}");
            }else{
                currentFilter = FilterHelper.createGpuFilter(currentFilterType, context);
            }
			// This assumes createGpuFilter returns a GPUImageLookupFilter for every type other than
			// NUM101 and NUM102.
			if (currentFilterType != FilterType.NUM101 && currentFilterType != FilterType.NUM102){
				((GPUImageLookupFilter)currentFilter).setIntensity(intensity);
			}
			filterChain.add(currentFilter);
			// A chain holding only the selected filter is passed to gpuImage directly. Anything
			// longer is wrapped in a new GPUImageFilterGroup.
			if(filterChain.size() == 1){
				gpuImage.setFilter(currentFilter);
            }
			else{
				filterGroup = new GPUImageFilterGroup(filterChain);
				gpuImage.setFilter(filterGroup);
			}
		}
	}

	/**
	 * Ignored until a filter has been built. The value applies at once only to a lookup filter,
	 * and it is stored for later rebuilds.
	 */
	public void setIntensity(float intensity) {
		if (this.currentFilter != null) {
			if (this.currentFilter instanceof GPUImageLookupFilter) {
				((GPUImageLookupFilter)this.currentFilter).setIntensity(intensity);
			}
			this.intensity = intensity;
		}
	}

	public float getIntensity() {
		return this.intensity;
	}

	/**
	 * Not gated by filtersEnabled, and it reassigns the same filter fields rebuildFilters uses, so
	 * later setter calls change the filters in this returned chain. Unlike rebuildFilters, it
	 * leaves beautyFilter as it was when the step is 0.
	 */
	public GPUImageFilter getFilters() {
		this.filterChain = new ArrayList<>();
		if (this.exposureEnabled) {
			this.exposureFilter = new GPUImageExposureFilter();
			this.exposureFilter.setExposure(this.exposureValue);
			this.filterChain.add(this.exposureFilter);
		}
		if (this.saturationEnabled) {
			this.saturationFilter = new GPUImageSaturationFilter();
			this.saturationFilter.setSaturation(this.saturationValue);
			this.filterChain.add(this.saturationFilter);
		}
		if (this.contrastEnabled) {
			this.contrastFilter = new GPUImageContrastFilter();
			this.contrastFilter.setContrast(this.contrastValue);
			this.filterChain.add(this.contrastFilter);
		}
		if (this.vignetteEnabled) {
			this.vignetteFilter = new GPUImageVignetteFilter();
			this.vignetteFilter.setVignetteStart(this.vignetteValue);
			this.filterChain.add(this.vignetteFilter);
		}
		if (this.beautyStep != 0) {
			this.beautyFilter = new GPUImageBeautyFilter();
			this.beautyFilter.setLevel(this.beautyStep);
			this.filterChain.add(this.beautyFilter);
		}
		if(currentFilterType == FilterType.NUM102){
			// This shader mirrors along x: x below 0.5 reads 0.75 − x, otherwise x − 0.25. So x =
			// 0 reads 0.75, x = 0.5 reads 0.25 and x = 1 reads 0.75, making the left half a
			// reflection of the right half.
			currentFilter = new GPUImageMixBlendFilter("varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nuniform lowp float mirrorType;\nuniform lowp float mixturePercent;\nvoid main(){   highp vec2 textureCoordinateM = textureCoordinate;textureCoordinateM.x = -0.25 + textureCoordinate.x;   if(textureCoordinate.x < 0.5){textureCoordinateM.x = 0.75- textureCoordinate.x;}\thighp vec4 textureColor = texture2D(inputImageTexture, textureCoordinateM);   gl_FragColor = textureColor;}");
		}else{
			currentFilter = FilterHelper.createGpuFilter(currentFilterType, context);
		}
		// The same cast as in rebuildFilters, so the stored intensity carries over to the returned
		// lookup filter.
		if(currentFilterType != FilterType.NUM101 && currentFilterType != FilterType.NUM102){
			((GPUImageLookupFilter)currentFilter).setIntensity(intensity);
		}
		filterChain.add(currentFilter);
		GPUImageFilter result;
		if(filterChain.size() == 1){
			result = currentFilter;
		}else{
			filterGroup = new GPUImageFilterGroup(filterChain);
			result = filterGroup;
		}
		return result;
	}
	
}
