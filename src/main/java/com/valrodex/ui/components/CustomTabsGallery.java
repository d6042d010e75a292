/*
 * A Gallery subclass that adds nothing; both constructors only pass their arguments to Gallery.
 */
package com.valrodex.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class CustomTabsGallery extends Gallery {
    public CustomTabsGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomTabsGallery(Context context)
    {
        super(context);
    }
}
