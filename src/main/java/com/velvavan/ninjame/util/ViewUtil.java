/*
 * Static helpers for Android views that read a view's screen position, set its position, size or
 * RelativeLayout margins, test whether a point falls within its bounds, and enable or disable it
 * with matching opacity. The methods share no state.
 */
package com.velvavan.ninjame.util;

import android.view.View;
import android.widget.RelativeLayout;

public class ViewUtil
{
	public static int getXOnScreen(View v)
	{
		int[] tempLocation = new int[2];
		// The array is filled with x at index 0 and y at index 1, in screen pixels.
		v.getLocationOnScreen(tempLocation);
		int x = tempLocation[0];
		
		return x;
	}
	
	public static int getYOnScreen(View v)
	{
		int[] tempLocation = new int[2];
		v.getLocationOnScreen(tempLocation);
		int y = tempLocation[1];
		
		return y;
	}
	
	
	public static void setFrame(View v, int x, int y, int width, int height)
	{
		v.setX(x);
		v.setY(y);
		v.getLayoutParams().width = width;
		v.getLayoutParams().height = height;
	}
	
	
	public static void setRelativeMargin(View v, int px, int py, int width, int height)
	{
		// The cast only works when the view's layout params are RelativeLayout params.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
		// Left and right share px, top and bottom share py: px=10, py=5 gives 10,5,10,5.
		params.setMargins(px, py, px, py);
		params.width = width;
		params.height = height;
		v.setLayoutParams(params);
	}
	public static void setRelativeMargin(View v, int pxLeft, int pyTop, int pxRight, int pyBottom, int width, int height)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
		params.setMargins(pxLeft, pyTop, pxRight, pyBottom);
		params.width = width;
		params.height = height;
		v.setLayoutParams(params);
	}
	
	public static boolean pointIsInsideOfView(View view, float x, float y)
	{
		// getX and getY are relative to the parent, so x and y must use the parent's coordinates;
		// points on an edge count as inside.
		boolean isInside = (view.getX() <= x && view.getY() <= y &&
				x <= (view.getX() + view.getWidth()) && y <= (view.getY() + view.getHeight()));
		
		return isInside;
	}
	
	
	public static void setEnableWithLooks(View view,boolean isEnabled)
	{
		if (isEnabled == true) {
			view.setAlpha(1.0f);
		} else {
			view.setAlpha(0.5f);
		}
		view.setEnabled(isEnabled);
	}
}
