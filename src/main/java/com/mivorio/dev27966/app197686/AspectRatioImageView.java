/*
 * Sizes an image view so that its box keeps the drawable's proportions. The constructor reads the
 * styled attributes once into final fields. onMeasure uses them in two steps. First it may shrink
 * the space it can use to a fraction of a chosen ancestor's size. Then it derives the height, the
 * width or both from the drawable's intrinsic size and passes exact specs on to ImageView's own
 * measuring.
 */
package com.mivorio.dev27966.app197686;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean ratioFromWidth;
	private final boolean ratioFromHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, 
							 int defStyle) {
		super(context, attrs, defStyle);
	
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1: ratio from width, bit 2: ratio from height
		int ratioFrom = a.getInt(R.styleable.AspectRatioImageView_aspectFrom, 0);
		
		// aspectFrom is a bit set: 1 sets only ratioFromWidth, 2 sets only ratioFromHeight, and 3
		// sets both. With 0, onMeasure always defers to ImageView.
		ratioFromWidth = (ratioFrom & 1) == 1;
		ratioFromHeight = (ratioFrom & 2) == 2;
		// -1 means no ancestor is named, so no cap is applied.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_maxSizeParent, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}
		
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		double availableWidth = widthSpecSize - (getPaddingLeft() + getPaddingRight());
		double availableHeight = heightSpecSize - (getPaddingTop() + getPaddingBottom());
		
		// The ancestor cap is applied only when an id is set and at least one ratio differs from
		// 1. With both ratios at 1 the cap is skipped entirely.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View v = (View)getParent();
			while (v != null) {
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout width is taken as given; match_parent and wrap_content
						// are negative, so the measured width is used instead. Example: ancestor
						// width 400, widthRatio 0.5 and padding 10+10 give maxWidth 180.
						double maxWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio;
						maxWidth -= (getPaddingLeft() + getPaddingRight());
						
						double maxHeight = (lp.height > 0  ? lp.height : v.getMeasuredHeight()) * heightRatio;
						maxHeight -= (getPaddingTop() + getPaddingBottom());

						// The cap only ever narrows the available space, and a non-positive
						// maximum leaves it unchanged.
						if (maxWidth > 0 && availableWidth > maxWidth)
							availableWidth = maxWidth;
						
						if (maxHeight > 0 && availableHeight > maxHeight)
							availableHeight = maxHeight;
					}
					// The walk stops at the first ancestor with a matching id, even when that
					// ancestor has no layout params.
					break;
				} else {
					// The window root's parent is not a view, and there the walk ends.
					v = v.getParent() instanceof View ? (View)v.getParent() : null;
				}
			}
		}
			
		Drawable d = getDrawable();
		
		if (d != null) {
			// With both flags set, the drawable is fitted inside the available box at one uniform
			// scale. Example: intrinsic size 200x100 in 300x300 gives scaleX 1.5 and scaleY 3. The
			// smaller scale, 1.5, yields 300x150 plus padding, both EXACTLY.
			if (ratioFromWidth && ratioFromHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double scaleX = Math.abs(availableWidth / intrinsicWidth);
					double scaleY = Math.abs(availableHeight / intrinsicHeight);

					double scale = Math.min(scaleX, scaleY);

					// Adding 0.5 before truncating rounds positive values to the nearest pixel.
					int workingWidth = (int)(intrinsicWidth * scale + 0.5);
					int workingHeight = (int)(intrinsicHeight * scale + 0.5); 

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(workingWidth + 
									(getPaddingLeft() + getPaddingRight()), 
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(workingHeight +
									(getPaddingTop() + getPaddingBottom()),
									MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, so measuring falls back to
					// ImageView's default.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}			
			} else if (ratioFromWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0)  {
					double intrinsicHeight = d.getIntrinsicHeight();
					
					// The width spec stays as the parent gave it; only the height is derived.
					// Example: available width 300 with intrinsic 200x100 gives a height of 150.
					int measuredHeight = (int)(availableWidth * intrinsicHeight / intrinsicWidth + 0.5); 

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(measuredHeight +
									(getPaddingTop() + getPaddingBottom()),
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (ratioFromHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					
					// This mirrors the width case: the height spec is kept and the width is
					// derived from the available height.
					int measuredWidth = (int)(availableHeight * intrinsicWidth / intrinsicHeight + 0.5); 

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(measuredWidth +
									(getPaddingLeft() + getPaddingRight()),
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
