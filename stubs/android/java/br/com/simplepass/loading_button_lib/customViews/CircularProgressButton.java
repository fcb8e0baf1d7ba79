// Stand-in for CircularProgressButton (br.com.simplepass loading-button-android), which is not served
// here: startAnimation() shows the button busy; doneLoadingAnimation() fills it with a colour and a bitmap;
// revertAnimation() brings back the button as it was before either.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;

public class CircularProgressButton extends AppCompatButton {

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private CharSequence idleText;
    private Drawable idleBackground;

    private void keepIdle() {
        if (idleText == null) {
            idleText = getText();
            idleBackground = getBackground();
        }
    }

    /**
     * The library morphs the button into a spinning circular progress indicator; this stub only
     * disables the button and shows "..." as its text.
     */
    public void startAnimation() {
        keepIdle();
        setEnabled(false);
        setText("...");
    }

    public void doneLoadingAnimation(int fillColor, Bitmap bitmap) {
        keepIdle();
        BitmapDrawable image = new BitmapDrawable(getResources(), bitmap);
        image.setGravity(Gravity.CENTER);
        setBackground(new LayerDrawable(new Drawable[]{new ColorDrawable(fillColor), image}));
        setText("");
        setEnabled(true);
    }

    public void revertAnimation() {
        if (idleText != null) {
            setBackground(idleBackground);
            setText(idleText);
            setEnabled(true);
        }
    }
}
