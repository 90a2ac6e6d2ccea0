package com.fennorex.katyperry.music;

/**
 * Resource arrays that the views read by index.
 */
final class ResourceTable
{
	private ResourceTable()
	{
	}
	
	static final class StyleableResources
	{
		/** 0 fixDimension, 1 heightRatio, 2 relativeTo, 3 widthRatio (see res/values/attrs.xml). */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		
		private StyleableResources()
		{
		}
	}
}
