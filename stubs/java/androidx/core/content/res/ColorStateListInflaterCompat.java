// Stand-in for androidx.core.content.res.ColorStateListInflaterCompat: the platform inflates the list.
package androidx.core.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class ColorStateListInflaterCompat {
    public static ColorStateList createFromXml(Resources r, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        // Platform parsing ignores the app-namespace attributes that androidx's inflater reads.
        return ColorStateList.createFromXml(r, parser, theme);
    }
}
