/*
 * Sizes an image view so its measured box follows the aspect ratio of its drawable. The
 * constructor reads a fit mode, an optional ancestor id and two ratios from XML attributes into
 * final fields. onMeasure first removes padding from the available space and may cap that space by
 * a fraction of the named ancestor. It then builds EXACTLY measure specs from the drawable's
 * intrinsic size and passes them to ImageView's own measuring. With no drawable, no mode bit set,
 * or a non-positive intrinsic dimension, the original specs pass through unchanged.
 */
package com.evlanex.masterburungglatikpikat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthFromHeight;
	private final boolean heightFromWidth;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    
		// Attributes missing from the XML take the defaults given in each getter: mode 0, ancestor
		// id -1 and ratios of 1.0. The TypedArray is recycled right after, so every value is
		// copied into a field first.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    
		// aspectFit is a bit set. Bit 1 derives height from width and bit 2 derives width from
		// height. With both bits set, the drawable is scaled to fit inside both bounds.
		this.heightFromWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
		this.widthFromHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
		// -1 means no ancestor; onMeasure skips the ancestor lookup for it.
		this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectParentWidthRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectParentHeightRatio, 1.0f);
		attributes.recycle();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// MeasureSpec.getSize ignores the mode, so an AT_MOST, EXACTLY or UNSPECIFIED size is
		// treated the same way, as the space available.
		double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		
		// Limit the available size to a ratio of the ancestor with the configured id
		if(this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			View parent = null;
			ViewParent p = null;
			boolean found = false;
			
			parent = (View) this.getParent();
			
			// Walks up the parent chain until an id matches or a non-View parent ends the walk, so
			// only the nearest matching ancestor is used.
			while(!found && parent != null) {
				if(parent.getId() == this.parentId) {
					found = true;
					
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					
					if(lp != null) {
						// A positive layout size on the ancestor is used directly; otherwise its
						// last measured size is used, since MATCH_PARENT and WRAP_CONTENT are
						// negative. Example: lp.width 400, ratio 0.5 and 20 px of padding give pw
						// = 180.
						double pw = lp.width > 0 ? lp.width * this.widthRatio - horizontalPadding :  parent.getMeasuredWidth() * this.widthRatio - horizontalPadding;
						double ph = lp.height > 0 ? lp.height * this.heightRatio - verticalPadding :  parent.getMeasuredHeight() * this.heightRatio - verticalPadding;
						
						// The cap can only shrink the space; a non-positive result, such as from
						// an ancestor with no measured size yet, is ignored.
						if(ph > 0 && viewHeight > ph)
							viewHeight = ph;
						
						if(pw > 0 && viewWidth > pw)
							viewWidth = pw;
					}
				} else {
					p = parent.getParent();
					parent = p instanceof View ? (View) p : null;
				}
			}
		}
		
		Drawable d = getDrawable();

		if (d != null) {
			if (widthFromHeight && heightFromWidth) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();

				if(dw > 0 && dh > 0) {
					// The smaller scale keeps both sides inside the bounds. Example: a 300x400
					// space and a 100x200 drawable give r = min(3, 2) = 2, so the view is 200x400
					// plus padding.
					double r = Math.min(Math.abs(viewWidth / dw), Math.abs(viewHeight / dh));
				
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int widthTarget = horizontalPadding + (int) (dw * r + 0.5);
					int heightTarget = verticalPadding + (int) (dh * r + 0.5);
				
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(widthTarget, MeasureSpec.EXACTLY)
						, MeasureSpec.makeMeasureSpec(heightTarget, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(heightFromWidth){
				double dw = d.getIntrinsicWidth();
				
				if(dw > 0) {
					double dh = d.getIntrinsicHeight();
					// Height follows the available width and the width spec is left as given.
					// Example: width 300 and a 100x50 drawable give a height of 150 plus vertical
					// padding.
					int heightTarget = verticalPadding + (int) (viewWidth * dh / dw + 0.5);
					
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(heightTarget, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(widthFromHeight){
				double dh = d.getIntrinsicHeight();
				
				if(dh > 0) {
				
					double dw = d.getIntrinsicWidth();
					
					// Mirrors the branch above: width follows the available height and the height
					// spec is left as given.
					int widthTarget = horizontalPadding + (int) (viewHeight * dw / dh + 0.5);
					
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(widthTarget, MeasureSpec.EXACTLY)
						, heightMeasureSpec);
				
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
