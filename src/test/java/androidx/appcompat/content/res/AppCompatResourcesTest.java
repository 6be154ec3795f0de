/*
 * Checks under Robolectric that AppCompatResources resolves a framework color state list and an
 * app drawable by resource id. The color list must be stateful with a disabled color different
 * from its default, and the drawable must load as a BitmapDrawable.
 */
package androidx.appcompat.content.res;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.galvavio.buildingsformcpe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCompatResourcesTest {

    @Test
    public void colorStateListsAndDrawablesByResourceId() {
        Context context = RuntimeEnvironment.getApplication();
        ColorStateList text = AppCompatResources.getColorStateList(context, android.R.color.primary_text_light);
        assertTrue(text.isStateful());
        // A negative attribute id in a state set means that state is off, here not enabled.
        assertNotEquals(text.getDefaultColor(), text.getColorForState(new int[]{-android.R.attr.state_enabled}, 0));
        Drawable icon = AppCompatResources.getDrawable(context, R.drawable.world_ic);
        assertTrue(icon instanceof BitmapDrawable);
    }
}
