/*
 * Measures AspectRatioImageViews from a test layout under Robolectric, with a 2:1 bitmap or a
 * drawable without a size, and checks the sizes that result.
 */
package com.fennorex.katyperry.music;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Inflated against a FrameLayout parent without attaching, so the root keeps the layout params
     * from the XML.
     */
    private final View root = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_test, new FrameLayout(context), false);

    private AspectRatioImageView view(int id) {
        return root.findViewById(id);
    }

    /**
     * Both specs are EXACTLY, so the root is given its full size.
     */
    private void measure(int width, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void sizesFromTheImageRatioCappedByTheAncestorsLayoutSize() {
        for (int id : new int[]{R.id.fix_width, R.id.fix_height, R.id.fit_half}) {
            // A 200x100 bitmap gives every view a 2:1 image ratio.
            view(id).setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        }
        // the box is measured larger than its layout size (400x300): the layout size caps
        measure(800, 600);
        // At 2:1, both the width-fixed and the height-fixed view come out 300 wide and 150 high.
        assertEquals(300, view(R.id.fix_width).getMeasuredWidth());
        assertEquals(150, view(R.id.fix_width).getMeasuredHeight());
        assertEquals(300, view(R.id.fix_height).getMeasuredWidth());
        assertEquals(150, view(R.id.fix_height).getMeasuredHeight());
        // fit_half ends at 200x100 and still keeps the 2:1 ratio.
        assertEquals(200, view(R.id.fit_half).getMeasuredWidth());
        assertEquals(100, view(R.id.fit_half).getMeasuredHeight());
    }

    @Test
    public void withoutADrawableSizeMeasuresAsAPlainImageView() {
        // A ColorDrawable has no intrinsic size, so no image ratio can be derived from it.
        view(R.id.fix_height).setImageDrawable(new ColorDrawable(0xff000000));
        measure(400, 300);
        // fix_width gets no drawable in this test and measures 0 high.
        assertEquals(0, view(R.id.fix_width).getMeasuredHeight());
        // as ImageView does: a drawable without a size counts as 1 px
        assertEquals(1, view(R.id.fix_height).getMeasuredWidth());
        // Without an image, fit_half takes the whole 400 px width.
        assertEquals(400, view(R.id.fit_half).getMeasuredWidth());
    }
}
