/*
 * Builds, in code, a frame holding two children. The first is an image that fills the frame and is
 * stretched to it. The second is a half-transparent black strip at the top end corner, holding a
 * small white close label and a close icon. Getters expose the image and the strip, and a
 * StringBundle can be attached to the view and read back.
 */
package game.ad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.data.StringBundle;

import com.transsion.gamead.R;

public class FloatAdView extends FrameLayout {

    public final AppCompatImageView adView;
    public final LinearLayout closeLayout;
    public StringBundle floatAdInfo;

    public FloatAdView(@NonNull Context context) {
        super(context);
        this.adView = new AppCompatImageView(context);
        LayoutParams ivLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adView.setLayoutParams(ivLp);
        // FIT_XY stretches the picture to the view's size without keeping its aspect ratio.
        adView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.closeLayout = new LinearLayout(context);
        closeLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams clLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // With WRAP_CONTENT and END gravity and no vertical gravity, the strip sits in the top end
        // corner of the frame.
        clLp.gravity = Gravity.END;
        closeLayout.setLayoutParams(clLp);
        // Alpha 128 of 255 gives roughly half-transparent black behind the label and icon.
        closeLayout.setBackgroundColor(Color.argb(128,0,0,0));
        closeLayout.setGravity(Gravity.CENTER_VERTICAL);
        AppCompatTextView textView = new AppCompatTextView(context);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        Resources res = context.getResources();
        // 4 dp converted to pixels for the screen density, for example 8 px at density 2. It is
        // used for every margin of the label and for the icon's end margin.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, res.getDisplayMetrics());
        tvLp.setMargins(margin, margin, margin, margin);
        textView.setLayoutParams(tvLp);
        textView.setTextColor(Color.WHITE);
        // The size is given in sp, so it scales with the user's font size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.setText(R.string.close);
        closeLayout.addView(textView);
        AppCompatImageView imageView = new AppCompatImageView(context);
        // The close icon is a square 10 dp on each side, converted to pixels the same way as the
        // margin.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, res.getDisplayMetrics());
        LinearLayout.LayoutParams ivCloseLp = new LinearLayout.LayoutParams(width,width);
        ivCloseLp.setMarginEnd(margin);
        imageView.setLayoutParams(ivCloseLp);
        imageView.setImageResource(R.drawable.vector_game_sdk_close);
        closeLayout.addView(imageView);
        // Children added later draw on top in a FrameLayout, so adding the image first keeps the
        // close strip above it.
        addView(adView);
        addView(closeLayout);
    }

    public void setFloatAdInfo(StringBundle adInfo) {
        this.floatAdInfo = adInfo;
    }

    public StringBundle getFloatAdInfo() {
        return floatAdInfo;
    }

    public AppCompatImageView getAdView() {
        return adView;
    }

    public LinearLayout getCloseLayout() {
        return closeLayout;
    }
}
