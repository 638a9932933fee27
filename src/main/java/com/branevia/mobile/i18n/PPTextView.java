/*
 * TextView that, outside layout editor preview, rereads an android:text resource reference through
 * StringUtil so server-supplied text can replace the bundled string. It also applies a custom
 * typeface named by its own styled attribute. Only the two-argument constructor, which is the one
 * used when inflating from XML, does both; the three-argument one only replaces the text.
 */
package com.branevia.mobile.i18n;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.utils.ui.ViewUtils;

public class PPTextView extends TextView {

    private static final String androidns = "http://schemas.android.com/apk/res/android";

    private String fontType;

    public PPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!this.isInEditMode()) {

            printAttributeValues(attrs);

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PPTextView);
            // Index 0 is the first attribute of the PPTextView styleable; the array is recycled
            // before the value is used.
            String fontTypeValue = a.getString(0);
            a.recycle();

            if (fontTypeValue != null) {
                this.fontType = fontTypeValue;
                applyFont(context, fontTypeValue);
            }
        }
    }

    /**
     * Applies the associated font face to the text view.
     */
    private void applyFont(Context context, String fontType) {
        // Only the value light_condenced has a typeface; any other value leaves the default one.
        if (fontType.equals("light_condenced")) {
            setTypeface(ViewUtils.getDefaultLightCondencedTypeFace(context));
        }
    }

    public PPTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!this.isInEditMode()) {
            printAttributeValues(attrs);
        }
    }

    public PPTextView(Context context) {
        super(context);
    }

    private void printAttributeValues(AttributeSet attrs) {
        // Returns -1 when android:text is absent or is literal text rather than a resource
        // reference, and then the inflated text is kept.
        int id_text_in_xml = attrs.getAttributeResourceValue(androidns, "text", -1);

        if (id_text_in_xml != -1) {
            String id = StringUtil.getString(id_text_in_xml);
            if (id != null) {
                setText(id);
            }
        }
    }

    public String getFontType() {
        return fontType;
    }

    /**
     * Only stores the name; it does not change the typeface.
     */
    public void setFontType(String fontType) {
        this.fontType = fontType;
    }
}
