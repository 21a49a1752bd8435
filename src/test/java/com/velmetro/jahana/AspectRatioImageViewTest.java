package com.velmetro.jahana;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given attributes showing a 200x100 drawable, measured in a 400x400 spec. */
    private AspectRatioImageView measure(String fit, int padding, FrameLayout parent, String... ratios) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (fit != null) builder.addAttribute(R.attr.fit, fit);
        for (int i = 0; i < ratios.length; i += 2) builder.addAttribute(
                "width".equals(ratios[i]) ? R.attr.widthRatio : R.attr.heightRatio, ratios[i + 1]);
        if (parent != null) builder.addAttribute(R.attr.referenceView, "@+id/recycler");
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.setPadding(padding, padding, padding, padding);
        if (parent != null) parent.addView(view);
        int spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void fitFlagsScaleTheOtherSideByTheDrawableRatio() {
        assertSize(400, 200, measure("width", 0, null));
        assertSize(780, 400, measure("height", 10, null));
        // Both: the largest size that fits both limits, padding added back on each side.
        assertSize(400, 210, measure("width|height", 10, null));
        assertSize(400, 200, measure("width|height", 0, null));
    }

    @Test
    public void referenceViewWithRatiosTightensTheLimits() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        // 300 * 0.5 - 2 * 10 = 130 wide, so the drawable scales to 130 x 65 plus padding.
        assertSize(150, 85, measure("width|height", 10, parent, "width", "0.5"));
        // Ratios of 1 ignore the reference view.
        assertSize(400, 200, measure("width|height", 0, new FrameLayout(activity), "width", "1"));
        // A reference view that is no ancestor: the walk ends at the window's root, no limit changes.
        FrameLayout shown = new FrameLayout(activity);
        activity.setContentView(shown);
        assertSize(400, 200, measure("width|height", 0, shown, "width", "0.5"));
    }
}
