/*
 * Sets an ImageView's drawable from a resource id, loaded without a theme.
 */
package com.renlavik.radioantenasatelor;

import android.content.res.Resources;
import android.widget.ImageView;

public final class ImageHelper {
	public static void setDrawable(ImageView view, Resources resources,
			int drawableId) {
		view.setImageDrawable(resources.getDrawable(drawableId, null));
	}
}
