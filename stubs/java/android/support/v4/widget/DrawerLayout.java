// Stand-in for the Android support library's DrawerLayout (not served by any registry reached
// here): a FrameLayout holding the screen, whose child laid out with a horizontal
// layout_gravity (the drawer) stays hidden until openDrawer shows it; closeDrawer hides it again.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) getChildAt(i).setVisibility(View.GONE);
        }
    }

    private boolean isDrawer(View child) {
        return ((LayoutParams) child.getLayoutParams()).gravity != LayoutParams.UNSPECIFIED_GRAVITY;
    }

    /** The shadow is drawn by the drawer's own background here. */
    public void setDrawerShadow(int resId, int gravity) {
    }

    /**
     * Needs an exact gravity match, and a miss does nothing. The library resolves START/END and
     * throws.
     */
    public void openDrawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).gravity == gravity) {
                child.setVisibility(View.VISIBLE);
                child.bringToFront();
            }
        }
    }

    public void closeDrawer(View drawerView) {
        drawerView.setVisibility(View.GONE);
    }
}
