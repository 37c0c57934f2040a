/*
 * Compound row that shows an icon on the left and, to its right, a vertical stack of a key line
 * above an optional value line. Each constructor resets the icon color to black and builds the
 * child views in code. When XML attributes are given, it then applies the KeyValueTextView
 * styleable to those children. The setters change the children afterwards, and the stored icon
 * color tints the icon both after attributes are read and in setIcon.
 */
package com.jalberix.chat.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalberix.chat.R;
import com.jalberix.chat.ChatUtilsKt;

public class KeyValueTextView extends RelativeLayout {

    private ImageView iconView;
    private TextView keyView, valueView;

    // store icon color
    private int iconColor;

    public KeyValueTextView(Context context) {
        super(context);
        // Set before initWithAttributes, because applying attributes may replace it; setting it
        // afterwards would discard kv_icnColor.
        iconColor = Color.BLACK;
        initWithAttributes(context, null);
    }

    public KeyValueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconColor = Color.BLACK;
        initWithAttributes(context, attrs);
    }

    public KeyValueTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        iconColor = Color.BLACK;
        initWithAttributes(context, attrs);
    }

    public KeyValueTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        iconColor = Color.BLACK;
        initWithAttributes(context, attrs);
    }

    private void initWithAttributes(Context context, AttributeSet attrs) {
        createChildViews(context);
        if (attrs != null) {
            applyStyledAttributes(context, attrs);
        }
    }

    @SuppressLint("ResourceType")
    private void createChildViews(Context context) {
        iconView = new ImageView(context);
        // A fixed id lets the text column's RIGHT_OF rule refer to the icon. The lint suppression
        // covers using a literal as a resource id.
        iconView.setId(1);
        LayoutParams iconParams = createIconParams();
        addView(iconView, iconParams);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams valueParams = createValueParams(iconView.getId());
        addView(layout, valueParams);

        keyView = new TextView(context);
        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.addView(keyView, keyParams);

        valueView = new TextView(context);
        // The value line starts GONE, so without kv_valueText only the key shows, vertically
        // centered beside the icon.
        valueView.setVisibility(GONE);
        LinearLayout.LayoutParams valueViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.addView(valueView, valueViewParams);
    }

    private LayoutParams createIconParams() {
        LayoutParams iconParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        iconParams.addRule(ALIGN_PARENT_LEFT);
        iconParams.addRule(CENTER_VERTICAL);
        return iconParams;
    }

    private LayoutParams createValueParams(int iconId) {
        LayoutParams valueParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        valueParams.addRule(RIGHT_OF, iconId);
        valueParams.addRule(CENTER_VERTICAL);
        return valueParams;
    }

    private void applyStyledAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.KeyValueTextView,
                0,
                0
        );

        try {
            int count = ta.getIndexCount();
            // getIndexCount counts only the attributes actually present, so children not
            // configured in XML keep their TextView defaults.
            for (int i = 0; i < count; i++) {
                int index = ta.getIndex(i);

                if (index == R.styleable.KeyValueTextView_kv_keyTextSize) {
                    // Applied in pixels because getDimensionPixelSize has already converted dp or
                    // sp; the current size is the fallback.
                    keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(index,
                            (int) keyView.getTextSize()));
                } else if (index == R.styleable.KeyValueTextView_kv_valueTextSize) {
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(index,
                            (int) valueView.getTextSize()));
                } else if (index == R.styleable.KeyValueTextView_kv_keyTextColor) {
                    keyView.setTextColor(ta.getColorStateList(index));
                } else if (index == R.styleable.KeyValueTextView_kv_valueTextColor) {
                    valueView.setTextColor(ta.getColorStateList(index));
                } else if (index == R.styleable.KeyValueTextView_kv_icnColor) {
                    iconColor = ta.getColor(index, Color.BLACK);
                } else if (index == R.styleable.KeyValueTextView_kv_keyMaxLines) {
                    keyView.setMaxLines(ta.getInteger(index, 1));
                } else if (index == R.styleable.KeyValueTextView_kv_valueMaxLines) {
                    valueView.setMaxLines(ta.getInteger(index, 1));
                } else if (index == R.styleable.KeyValueTextView_kv_keyText) {
                    keyView.setText(ta.getText(index));
                } else if (index == R.styleable.KeyValueTextView_kv_valueText) {
                    valueView.setText(ta.getText(index));
                    // Only this attribute reveals the value line. setValue later changes text
                    // without touching visibility, so code callers use setValueVisibility.
                    valueView.setVisibility(VISIBLE);
                } else if (index == R.styleable.KeyValueTextView_kv_icn) {
                    int iconResId = ta.getResourceId(index, 0);
                    iconView.setImageResource(iconResId);
                } else if (index == R.styleable.KeyValueTextView_kv_icnPadding) {
                    // The padding becomes the icon's right margin, the gap before the text column;
                    // for example, 8dp at density 2 gives 16px.
                    int padding = ta.getDimensionPixelSize(index, 0);
                    ((LayoutParams) iconView.getLayoutParams()).setMargins(0, 0, padding, 0);
                } else if (index == R.styleable.KeyValueTextView_kv_icnSize) {
                    // One dimension sets both width and height, so the icon box is square whenever
                    // this attribute is used.
                    int size = ta.getDimensionPixelSize(index, 0);
                    ((LayoutParams) iconView.getLayoutParams()).width = size;
                    ((LayoutParams) iconView.getLayoutParams()).height = size;
                }
            }
        } finally {
            // Tinting runs in finally after the loop, so it uses the final iconColor whether
            // kv_icnColor comes before or after kv_icn. It also runs if reading an attribute
            // throws.
            ta.recycle();

            // color our drawable
            Drawable background = iconView.getDrawable();
            if (background != null) {
                Drawable coloredDrawable = ChatUtilsKt.tintDrawable(background, iconColor);
                iconView.setImageDrawable(coloredDrawable);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only this view's own enabled flag changes here; the child views are not updated.
        super.setEnabled(enabled);
    }

    /**
     * The resource id is resolved by TextView. Like the String overload, this leaves the value
     * line's visibility unchanged.
     */
    public void setValue(int stringResourceId) {
        valueView.setText(stringResourceId);
    }

    public void setValue(String valueText) {
        valueView.setText(valueText);
    }

    public void setKey(String keyText) {
        keyView.setText(keyText);
    }

    public void setValueVisibility(int visibility) {
        valueView.setVisibility(visibility);
    }

    public void setIcon(int drawableResId) {
        // Each call tints the new drawable with the current iconColor before showing it, so the
        // untinted resource is never displayed.
        Drawable background = getResources().getDrawable(drawableResId);
        if (background != null) {
            Drawable coloredDrawable = ChatUtilsKt.tintDrawable(background, iconColor);
            iconView.setImageDrawable(coloredDrawable);
        }
    }

}
