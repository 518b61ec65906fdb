/*
 * A sample of WebView use. show creates and loads a WebView, and Custom is a subclass whose
 * loadUrl override must keep calling its parent.
 */
package sample;

import android.content.Context;
import android.webkit.WebView;

public class Web {
    WebView show(Context context, String url) {
        WebView view = new WebView(context);
        view.loadUrl(url);
        return view;
    }

    public static class Custom extends WebView {
        public Custom(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            super.loadUrl(url);
        }
    }
}
