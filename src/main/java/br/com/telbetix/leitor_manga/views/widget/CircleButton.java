/*
 * Wraps AppCompatImageButton with setIcon, which sets the image from a drawable resource id;
 * UiTask uses it to show one icon for each sync status.
 */
package br.com.telbetix.leitor_manga.views.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * A round button that shows one icon.
 */
public class CircleButton extends AppCompatImageButton {

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int resId) {
        setImageResource(resId);
    }
}
