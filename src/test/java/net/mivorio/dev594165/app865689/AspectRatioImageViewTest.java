/*
 * Checks under Robolectric how AspectRatioImageView sizes itself. view() builds one from attribute
 * pairs and gives it a 600 by 400 drawable. Each test measures it with chosen MeasureSpecs and
 * compares the result with the drawable's 3:2 ratio, alone or capped by an ancestor found by id.
 */
package net.mivorio.dev594165.app865689;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Sets adjust directly, then resolves each extra attribute by name in the app package.
     */
    private AspectRatioImageView view(String adjust, String... more) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        // more holds name and value pairs, so an odd count throws on more[i + 1].
        for (int i = 0; i < more.length; i += 2) {
            attrs.addAttribute(app.getResources().getIdentifier(more[i], "attr", app.getPackageName()), more[i + 1]);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView v = new AspectRatioImageView(app, set);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(600);
        d.setIntrinsicHeight(400);
        v.setImageDrawable(d);
        return v;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void eachAdjustModeFollowsTheDrawableRatio() {
        AspectRatioImageView both = view("width|height");
        // At exactly 300 by 300 the width wins, and the height becomes 300 × 400 / 600 = 200.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
        // In a vertical scroll container the height is unlimited: the width decides.
        both.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        AspectRatioImageView width = view("width");
        // Only width adjusts, so the AT_MOST 1000 height ends at 200, derived from the 300 width.
        width.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = view("height");
        // Only height adjusts, so the exact 200 height gives a width of 200 × 600 / 400 = 300.
        height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(200));
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());
    }

    @Test
    public void ratioViewAncestorCapsTheSize() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout outer = new FrameLayout(app);
        // This id is the one the ratioView attribute names, so this layout is the ancestor the
        // view looks for.
        outer.setId(R.id.recycler);
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(app);
        outer.addView(inner, new FrameLayout.LayoutParams(800, 800));
        AspectRatioImageView v = view("width|height", "ratioView", "@id/recycler", "widthRatio", "0.5");
        inner.addView(v);
        // The expected width is the ancestor's 400 times widthRatio 0.5 = 200, and the height is
        // 200 × 400 / 600 = 133.3, cut to 133, even though 800 is offered exactly.
        v.measure(exactly(800), exactly(800));
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(133, v.getMeasuredHeight());
    }
}
