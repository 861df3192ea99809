/*
 * Builds the web version of the "pro" purchase screen: a title from App, a WebView with JavaScript
 * that loads App's fallback purchase page, and a purchase button that shows the "pro" price when
 * the activity's in-app purchase handler knows it. As in the other purchase fragment, the view is
 * built inside activity.memoryManager.attempt with the number 2 and a runnable that shows the
 * out-of-memory alert.
 */
package com.bravotec.paplib.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravotec.paplib.App;
import com.bravotec.paplib.R;
import com.bravotec.util.TypedFunction0;

public class FragmentPurchaseWeb extends Fragment {
    private static final String TAG = FragmentPurchaseWeb.class.toString();

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {

        final PapActivity activity = (PapActivity) getActivity();
        final App app = activity.getApp();

        return activity.memoryManager.attempt(new TypedFunction0<View>() {

            @Override
            public View eval() {
                View v = inflater.inflate(R.layout.fragment_purchase_pro_web, container, false);

                if (activity != null) {

                    ((TextView) v.findViewById(R.id.purchase_title)).setText(app.getPurchaseTitle());
                    final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress);
                    final WebView webview = (WebView) v.findViewById(R.id.webview);
                    // JavaScript is switched on for the purchase page shown in this WebView.
                    webview.getSettings().setJavaScriptEnabled(true);

                    // The progress bar is shown when the load starts and hidden when the page
                    // finishes or a load error arrives.
                    webview.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            progressBar.setVisibility(View.GONE);
                            // On any load error the same fallback URL is loaded again, which calls
                            // this client again if that load also fails.
                            webview.loadUrl(app.getPurchaseProURLFallback());
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    // The progress bar is made visible after loadUrl is called, which is still
                    // before any callback, since those come later on the UI thread.
                    webview.loadUrl(app.getPurchaseProURLFallback());
                    progressBar.setVisibility(View.VISIBLE);

                    String price = null;
                    if (activity != null && activity.iapHandler != null) {
                        price = activity.iapHandler.getPrice("pro");
                    }

                    // Without a price the button keeps its text from the layout.
                    if (price != null) {
                        ((Button) v.findViewById(R.id.pro_purchase_button)).setText(Html.fromHtml("<big>" + getString(R.string.purchase_button_text) + "</big><br><small>" + price + "</small>"));
                    }
                }

                return v;
            }
        }, 2, new Runnable() {
            public void run() {
                activity.alert(getString(R.string.error_out_of_memory_unrecoverable));
                return;
            }
        });
    }
}
