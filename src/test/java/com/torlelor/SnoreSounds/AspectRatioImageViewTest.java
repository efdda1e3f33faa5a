/*
 * Checks with Robolectric how AspectRatioImageView sizes itself. With a drawable of known
 * intrinsic size, the measured size keeps the drawable's ratio within the measure specs and
 * padding. An ancestor named by parentId, scaled by widthRatio and heightRatio, caps the size
 * further. With no intrinsic size or no drawable, the view measures exactly as a plain ImageView.
 * The helpers build attributes, views and drawables and report each measured size as a "WxH"
 * string.
 */
package com.torlelor.SnoreSounds;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void sizeFollowsTheDrawableAspectRatioWithinTheMeasureSpec() {
        AspectRatioImageView both = view(attributes("width|height"), drawable(200, 100));
        // Padding of 10 on each side leaves 400 of the 420 width for content; the 2:1 drawable
        // makes that 200 high, and padding brings the height to 220, which fits inside 320.
        both.setPadding(10, 10, 10, 10);
        assertEquals("420x220", measure(both, makeMeasureSpec(420, AT_MOST), makeMeasureSpec(320, AT_MOST)));
        // With only width adjusted, the exact 300 width fixes the height at 150; the next case
        // mirrors it from an exact 150 height.
        assertEquals("300x150", measure(view(attributes("width"), drawable(200, 100)),
                makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST)));
        assertEquals("300x150", measure(view(attributes("height"), drawable(200, 100)),
                makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(150, EXACTLY)));
    }

    @Test
    public void namedAncestorAndRatiosCapTheSize() {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.2")
                .build();
        AspectRatioImageView view = view(attributes, drawable(200, 100));
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);

        // A fixed layout size: the height capped at 200 * 0.2.
        ancestor.setLayoutParams(new LayoutParams(200, 200));
        // The width ratio of 0.5 caps the width at 100, but the 40 height cap is tighter, so the
        // 2:1 ratio makes the view 80 wide.
        assertEquals("80x40", measure(view, makeMeasureSpec(400, AT_MOST), makeMeasureSpec(400, AT_MOST)));

        // Otherwise the ancestor's measured size: the width capped at 300 * 0.5.
        ancestor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Measuring the ancestor first gives it a 300x1000 measured size; its height cap of 1000 *
        // 0.2 = 200 is looser than the 75 that the 150 width needs.
        ancestor.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        assertEquals("150x75", measure(view, makeMeasureSpec(400, AT_MOST), makeMeasureSpec(400, AT_MOST)));
    }

    @Test
    public void drawableWithoutIntrinsicSizeOrNoneMeasuresAsImageView() {
        for (String adjust : new String[]{"width|height", "width", "height"}) {
            // A ColorDrawable has no intrinsic size and null is no drawable at all; in every
            // adjust mode each must match a plain ImageView given the same specs.
            for (Drawable drawable : new Drawable[]{new ColorDrawable(Color.RED), null}) {
                ImageView plain = new ImageView(context);
                plain.setImageDrawable(drawable);
                int widthSpec = makeMeasureSpec(400, AT_MOST);
                int heightSpec = makeMeasureSpec(300, AT_MOST);
                assertEquals(adjust + " " + drawable, measure(plain, widthSpec, heightSpec),
                        measure(view(attributes(adjust), drawable), widthSpec, heightSpec));
            }
        }
    }

    private static AttributeSet attributes(String adjust) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
    }

    private AspectRatioImageView view(AttributeSet attributes, Drawable drawable) {
        AspectRatioImageView view = new AspectRatioImageView(context, attributes);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * ShapeDrawable lets the test set the intrinsic size, so the ratio is known, such as 2:1 for
     * 200x100.
     */
    private static Drawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static String measure(ImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
