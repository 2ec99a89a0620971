/*
 * Stand-in for io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip (the "android-simple-tooltip" library,
 * not served by the registry here). Only the members the app calls: Builder(context).anchorView(view).text(res)
 * .gravity(gravity).build() and show(). Shows the text in a popup above (Gravity.TOP) or below the anchor view;
 * a tap on it or outside it closes it.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final View anchorView;
    private final int gravity;
    private final TextView contentView;
    private final PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        anchorView = builder.anchorView;
        gravity = builder.gravity;
        contentView = new TextView(builder.context);
        contentView.setText(builder.text);
        contentView.setTextColor(Color.WHITE);
        int padding = (int) (8 * builder.context.getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setBackgroundColor(Color.DKGRAY);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contentView.setOnClickListener(v -> popupWindow.dismiss());
    }

    public void show() {
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Any gravity other than Gravity.TOP, including LEFT, RIGHT and CENTER, puts the popup
        // below the anchor in this stub, whereas the library places it on the requested side.
        int yOffset = gravity == Gravity.TOP ? -(anchorView.getHeight() + contentView.getMeasuredHeight()) : 0;
        popupWindow.showAsDropDown(anchorView, 0, yOffset);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(int textRes) {
            this.text = context.getString(textRes);
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public SimpleTooltip build() {
            // This stub does not check for a missing anchor view, while the library's build()
            // throws IllegalArgumentException.
            return new SimpleTooltip(this);
        }
    }
}
