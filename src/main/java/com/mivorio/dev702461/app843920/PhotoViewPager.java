/*
 * A ViewPager that adds only the package-visible activeView field for its host screens; the
 * constructor is the one used for XML inflation.
 */
package com.mivorio.dev702461.app843920;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pager of the photo screens, one PhotoViewerFragment per photo.
 */
public class PhotoViewPager extends ViewPager {

    /** The view of the page being worked with; the screens clear it when another page is selected. */
    View activeView;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
