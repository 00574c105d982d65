/*
 * Image button with a small number badge in the top-right corner, built as two stacked children of
 * a frame. The image's tag marks whether the badge is allowed, which is true in the message icon
 * mode. The badge's tag marks whether a positive number is set. setNumber and changeShow each
 * check the other view's tag, so through them the badge appears only when both flags hold. setImg
 * replaces the image and forces the badge visible without touching either tag.
 */
package org.melneren.wow.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.melneren.wow.R;

public class ImageTextNumberButton extends FrameLayout {

    private TextView numberView;
    private ImageView imageView;
    private int padding;

    public ImageTextNumberButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        padding = getResources().getDimensionPixelSize(
                R.dimen.padding_clickable_item_hor);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        imageView = new ImageView(context);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setImageResource(R.drawable.icon_message);
        // A non-null image tag means the badge may be shown.
        imageView.setTag(true);
        addView(imageView, params);

        numberView = new TextView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        numberView.setGravity(Gravity.CENTER);
        numberView.setTextColor(Color.WHITE);
        numberView.setTextSize(11);
        numberView.setBackgroundResource(R.drawable.bg_button_number);
        numberView.setVisibility(View.GONE);
        addView(numberView, params);
        setClickable(true);
    }

    public void setNumber(int number) {
        if (number > 0) {
            numberView.setText(String.valueOf(number));
            // Records that a number is set, so changeShow(false) can bring the badge back.
            numberView.setTag(true);
            if (imageView.getTag() != null) {
                numberView.setVisibility(View.VISIBLE);
            }
        } else {
            // Zero or a negative number hides the badge but keeps its space, and clears the number
            // flag.
            numberView.setVisibility(View.INVISIBLE);
            numberView.setTag(null);
        }

    }

    /**
     * true switches to the settings icon without padding and hides the badge. false restores the
     * padded message icon and shows the badge again only if a number is set.
     */
    public void changeShow(boolean beSetting) {
        if (beSetting) {
            imageView.setImageResource(R.drawable.icon_setting_wode);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setTag(null);
            numberView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setImageResource(R.drawable.icon_message);
            imageView.setTag(true);
            if (numberView.getTag() != null)
                numberView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the badge whatever the tags say, even if no number has been set.
     */
    public void setImg(int id) {
        imageView.setImageResource(id);
        imageView.setPadding(0, 0, 0, 0);
        numberView.setVisibility(View.VISIBLE);
    }

}
