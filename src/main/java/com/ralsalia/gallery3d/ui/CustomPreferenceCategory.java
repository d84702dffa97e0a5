/*
 * A preference category whose title text is recolored to the app's primary color each time its
 * view is bound.
 */
package com.ralsalia.gallery3d.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;

public class CustomPreferenceCategory extends PreferenceCategory {

	private static final String TAG = CustomPreferenceCategory.class.getSimpleName();
	private Context context;
	
	public CustomPreferenceCategory(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
	}
	
	public CustomPreferenceCategory(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
		super(context, attributeSet, defStyle, defStyleRes);
		this.context = context;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The color is applied only when the bound view is itself a TextView; any other layout
		// keeps its default text color.
		if (view instanceof TextView) {
			final TextView textView = (TextView) view;
			textView.setTextColor(context.getResources().getColor(R.color.color_primary));
		}
		
	}
}
