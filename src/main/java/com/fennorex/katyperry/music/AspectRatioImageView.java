/*
 * An ImageView that sizes itself so its drawable keeps its aspect ratio. The constructor reads the
 * layout attributes once into final fields. onMeasure first takes the content box left after
 * padding. It may shrink that box to a scaled size of a chosen ancestor. It then picks a sizing
 * mode from the fix flags and passes exact measure specs, with padding added back, to the
 * ImageView measure.
 */
package com.fennorex.katyperry.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView
{
	private final boolean fixWidth;
	private final boolean fixHeight;
	private final int relativeToViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// fixDimension is a bit set: 0x1 fixes width, 0x2 fixes height, and both together fit the
		// image inside the available box.
		fixWidth = (a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0) & 0x1) == 0x1;
		fixHeight = (a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0) & 0x2) == 0x2;
		
		// A -1 default means the attribute is absent, and onMeasure then skips the ancestor
		// lookup.
		relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int padWidth = getPaddingLeft() + getPaddingRight();
		final int padHeight = getPaddingTop() + getPaddingBottom();
		// These are content sizes with padding removed; every exact spec built below adds padWidth
		// or padHeight back.
		double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
		double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - padHeight;
		
		// The ancestor cap applies only when both ratios are not 1.0, so relativeTo with default
		// ratios has no effect.
		if (relativeToViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// walk up the view hierarchy looking for the view to size against
			ViewParent parent = getParent();
			View v = parent instanceof View ? (View)parent : null;
			// The walk stops at the nearest ancestor whose id matches; if none matches, v ends as
			// null and the box is left as measured.
			while (v != null)
			{
				if (v.getId() == relativeToViewId)
				{
					break;
				}
				parent = v.getParent();
				v = parent instanceof View ? (View)parent : null;
			}
			
			if (v != null)
			{
				final ViewGroup.LayoutParams lp = v.getLayoutParams();
				
				if (lp != null)
				{
					// A positive layout width is used as given; MATCH_PARENT and WRAP_CONTENT are
					// negative, so the measured width is used then. Example: lp.width 400,
					// widthRatio 0.5, padWidth 20 gives relWidth 180.
					double relWidth = lp.width > 0 ? lp.width : v.getMeasuredWidth();
					relWidth = relWidth * widthRatio - padWidth;
	
					double relHeight = 0;
					if (lp.height > 0)
					{
						relHeight = lp.height * heightRatio - padHeight;
					}
					else
					{
						relHeight = v.getMeasuredHeight() * heightRatio - padHeight;
					}
					
					// The cap can only shrink the box, never grow it, and a non-positive result is
					// ignored.
					if (relWidth > 0 && viewWidth > relWidth)
					{
						viewWidth = relWidth;
					}
					if (relHeight > 0 && viewHeight > relHeight)
					{
						viewHeight = relHeight;
					}
				}
			}
		}
		
		Drawable imgDrawable = getDrawable();
		
		if (imgDrawable != null)
		{
			if (fixWidth && fixHeight)
			{
				double imgWidth = imgDrawable.getIntrinsicWidth();
				double imgHeight = imgDrawable.getIntrinsicHeight();

				// Drawable reports -1 when it has no intrinsic size, so such drawables fall back
				// to default measuring.
				if (imgWidth > 0 && imgHeight > 0)
				{
					// Example: box 300x300, image 600x400 gives ratios 0.5 and 0.75; the smaller,
					// 0.5, fits the whole image at 300x200 before padding.
					final double widthRatio = Math.abs(viewWidth / imgWidth);
					final double heightRatio = Math.abs(viewHeight / imgHeight);
					final double imgRatio = Math.min(widthRatio, heightRatio);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					final int width = padWidth + (int)(imgRatio * imgWidth + 0.5);
					final int height = padHeight + (int)(imgRatio * imgHeight + 0.5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fixWidth)
			{
				double imgWidth = imgDrawable.getIntrinsicWidth();
				
				if (imgWidth > 0)
				{
					double imgHeight = imgDrawable.getIntrinsicHeight();
					// Height follows the box width: width 300 with a 600x400 image gives 200 plus
					// padHeight, while the width spec passes through unchanged.
					final int height = padHeight + (int)(viewWidth * imgHeight / imgWidth + 0.5);
					
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fixHeight)
			{
				double imgHeight = imgDrawable.getIntrinsicHeight();
		        
		        if (imgHeight > 0)
		        {
		            double imgWidth = imgDrawable.getIntrinsicWidth();
	
		            // This is the mirror of the fixed-width case: width 150 for a 300-high box and
		            // a 600x400 image, plus padWidth.
		            final int width = padWidth + (int)(viewHeight * imgWidth / imgHeight + 0.5);
		            
		            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
		                    heightMeasureSpec);
		        }
		        else
		        {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
