/*
 * Shows dismissable tip overlays built from a marked-up string inside a given container. showTip
 * inflates the tip layout on the UI thread, splits the text into TextViews and ImageViews, adds
 * the result to the container and stores a runnable that removes it. closeTip runs and clears that
 * runnable; while it is set, no other tip is added. The one-time variants go through RunOnce
 * unless alwaysShowOneTime is set, and the press variants attach listeners that log an analytics
 * event, then show the tip.
 */
package com.bravotec.paplib.ui.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravotec.gui.AndroidUtils;
import com.bravotec.gui.BypassableScrollview;
import com.bravotec.paplib.R;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.util.Log;
import com.bravotec.util.RunOnce;

public class TipDisplay {

    public final static String TAG = TipDisplay.class.toString();

    protected PapActivity activity;
    protected ViewGroup container;
    protected ViewGroup.LayoutParams params;
    /**
     * When true, showOneTimeTip shows the tip on every call instead of handing it to RunOnce.
     */
    protected boolean alwaysShowOneTime = false;
    protected int tipLayoutId = R.layout.tip;
    protected boolean closeOnTap = true;

    /**
     * Set by showTip once a tip view is added and cleared by closeTip; while set, isTipShown is
     * true and showTip adds nothing.
     */
    protected Runnable closeTipRunnable = null;

    protected int textColor = 0xFF000000;

    public TipDisplay(PapActivity activity, ViewGroup container) {
        this(activity, container, null);
    }

    public TipDisplay(PapActivity activity, ViewGroup container, ViewGroup.LayoutParams params) {
        this.activity = activity;
        this.container = container;
        this.params = params;
    }

    public void showTip(final String tip, final int... imageIds) {
        // Building and adding views runs on the UI thread, so showTip may be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    // A tip that is still open blocks a new one until closeTip runs; the new text
                    // is dropped, not queued.
                    if (closeTipRunnable != null) return;
                    // Inflated without a parent, so its layout comes from params or the
                    // container's defaults when it is added below.
                    final ViewGroup tipView = (ViewGroup) activity.getLayoutInflater().inflate(tipLayoutId, null, false);
                    LinearLayout tipContainer = tipView.findViewById(R.id.tip_container);
                    // May be absent in a layout set through setTipLayoutId; the tap hook below
                    // checks for null.
                    BypassableScrollview scrollView = (BypassableScrollview) tipView.findViewById(R.id.tip_bypassable_scrollview);

                    int imageIndex = 0;
                    int start = 0;
                    int tipLine = 0;

                    // "###" marks an image position, "@@@" a line break; the first line is bold
                    for (;;) {
                        // Example with one image id: "Title@@@Drag here###then tap" gives bold
                        // "Title" (the "@@@" at 5 comes first, start becomes 8), then plain "Drag
                        // here" and the image (the "###" at 17, start becomes 20), then plain
                        // "then tap" from the final branch, since tipLine is now 1.
                        int indexSpace = tip.indexOf("###", start);
                        int indexHyphen = tip.indexOf("@@@", start);
                        if (indexSpace >= 0 || indexHyphen >= 0) {
                            if (indexSpace < 0 || (indexHyphen >= 0 && indexHyphen <= indexSpace)) {
                                String text = tip.substring(start, indexHyphen);
                                addLine(tipContainer, text, (tipLine == 0));
                                start = indexHyphen + 3;
                                tipLine++;
                            } else if (indexSpace >= 0) {
                                String text = tip.substring(start, indexSpace);
                                // Text before "###" is never bold and does not advance tipLine, so
                                // in "A###B" it is B, ending the string while tipLine is 0, that
                                // is bold.
                                addLine(tipContainer, text);
                                // A "###" beyond the supplied image ids only splits the text;
                                // surplus ids are ignored.
                                if (imageIndex < imageIds.length) {
                                    addImage(tipContainer, imageIds[imageIndex]);
                                    imageIndex++;
                                }
                                start = indexSpace + 3;
                            }
                        } else {
                            String text = tip.substring(start);
                            addLine(tipContainer, text, (tipLine == 0));
                            tipLine++;
                            break;
                        }
                    }

                    // Without params the container applies its own default layout params.
                    if (params == null) container.addView(tipView);
                    else container.addView(tipView, params);

                    // Captures this tipView, so closing removes exactly the view added here.
                    closeTipRunnable = new Runnable() {
                        @Override
                        public void run() {
                            container.removeView(tipView);
                        }
                    };

                    // Both a click on the tip root and a tap reported by the scroll view close the
                    // tip.
                    if (closeOnTap) {
                        tipView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                closeTip();
                            }
                        });

                        if (scrollView != null)
                            scrollView.setOnTap(new Runnable() {
                                @Override
                                public void run() {
                                    closeTip();
                                }
                            });
                    }
                }
            }
        });
    }

    private void addLine(LinearLayout container, String text) {
        // Empty segments, from adjacent markers or a marker at either end, add no view.
        if (text.isEmpty()) return;
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(textColor);
        AndroidUtils.addToVerticalLinearLayoutWrapLeft(
                container,
                textView,
                (int) activity.getResources().getDimension(R.dimen.tip_content_vertical_gap),
                (int) activity.getResources().getDimension(R.dimen.tip_content_horizontal_margin));
    }

    /**
     * Same as the two-argument addLine, plus a bold typeface when bold is true.
     */
    private void addLine(LinearLayout container, String text, boolean bold) {
        if (text.isEmpty()) return;
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(textColor);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
        }

        AndroidUtils.addToVerticalLinearLayoutWrapLeft(
                container,
                textView,
                (int) activity.getResources().getDimension(R.dimen.tip_content_vertical_gap),
                (int) activity.getResources().getDimension(R.dimen.tip_content_horizontal_margin));
    }

    private void addImage(LinearLayout container, int imageId) {
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(imageId);
        AndroidUtils.addToVerticalLinearLayoutWrapCenter(
                container,
                imageView,
                (int) activity.getResources().getDimension(R.dimen.tip_content_vertical_gap),
                (int) activity.getResources().getDimension(R.dimen.tip_content_horizontal_margin));
    }

    public void showOneTimeTip(String tipId, final String tip, final int... imageIds) {
        Runnable runnable = new Runnable() {
            public void run() {
                showTip(tip, imageIds);
            }
        };
        // With alwaysShowOneTime the runnable runs at once on the calling thread, and showTip
        // still posts to the UI thread; otherwise RunOnce.runAsync gets it under the key "tip_" +
        // tipId, e.g. "tip_crop" for id "crop".
        if (alwaysShowOneTime) runnable.run();
        else RunOnce.runAsync("tip_" + tipId, activity, runnable);
    }

    public void showOneTimeTip(String tipId, final int tipResId, final int... imageIds) {
        Runnable runnable = new Runnable() {
            public void run() {
                showTip(activity.getString(tipResId), imageIds);
            }
        };
        if (alwaysShowOneTime) runnable.run();
        else RunOnce.runAsync("tip_" + tipId, activity, runnable);
    }

    public void addLongPressTip(View view, final String tip, final int... imageIds) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A literal tip has no resource name, so the analytics label is "?".
                activity.sendGoogleAnalyticsEvent("Action", "Tips", "?");
                showTip(tip, imageIds);
                return true;
            }
        });
    }

    public void addLongPressTip(View view, final int tipId, final int... imageIds) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The resource entry name serves as the analytics label; getResourceEntryName
                // throws Resources.NotFoundException for an unknown id.
                String name = activity.getResources().getResourceEntryName(tipId);
                activity.sendGoogleAnalyticsEvent("Action", "Tips", name);
                showTip(activity.getString(tipId), imageIds);
                return true;
            }
        });
    }

    /**
     * Replaces any click listener already set on the view.
     */
    public void addShortPressTip(View view, final int tipId, final int... imageIds) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = activity.getResources().getResourceEntryName(tipId);
                activity.sendGoogleAnalyticsEvent("Action", "Tips", name);
                showTip(activity.getString(tipId), imageIds);
            }
        });
    }

    public void setAlwaysShowOneTime(boolean alwaysShowOneTime) {
        this.alwaysShowOneTime = alwaysShowOneTime;
    }

    public TipDisplay setTipLayoutId(int tipLayoutId) {
        this.tipLayoutId = tipLayoutId;
        return this;
    }

    public TipDisplay setCloseOnTap(boolean closeOnTap) {
        this.closeOnTap = closeOnTap;
        return this;
    }

    public boolean isTipShown() {
        return closeTipRunnable != null;
    }

    public synchronized void closeTip() {
        Log.d(TAG, "@@ closeTip : " + closeTipRunnable);
        if (closeTipRunnable == null) return;
        // Removes the view, then clears the runnable so the next showTip can add a tip.
        closeTipRunnable.run();
        closeTipRunnable = null;
    }
}
