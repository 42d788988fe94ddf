// Stand-in for the GDT ad SDK (no registry serves it): a plain placeholder ad view.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressADView extends FrameLayout {
    private final ADSize size;
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, ADSize size, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.size = size;
        this.listener = listener;
    }

    /**
     * Unlike the GDT SDK, which can report onRenderFail, this never fails: it adds the label once
     * and calls onRenderSuccess at once.
     */
    public void render() {
        if (getChildCount() == 0) {
            TextView label = new TextView(getContext());
            label.setText("AD");
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(Color.rgb(0x5D, 0x40, 0x37));
            float density = getResources().getDisplayMetrics().density;
            addView(label, new LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density)));
        }
        listener.onRenderSuccess(this);
    }
}
