/*
 * The app's one screen: the page from assets in a WebView. The page reaches native code through the
 * "Android" bridge; UpdateManager's messages reach the page through its onNative function.
 */
package app.fentatro.test;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private WebView web;
    private UpdateManager updates;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "Android");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
        updates = new UpdateManager(this, line -> web.evaluateJavascript("onNative(" + line + ")", null));
        Watch.ensure(this);
        updates.check(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.onResume();
    }

    /** What the page asks of native code; called on the WebView's own thread. */
    final class Bridge {

        @JavascriptInterface
        public void check() {
            runOnUiThread(() -> updates.check(true));
        }

        @JavascriptInterface
        public void install() {
            runOnUiThread(updates::start);
        }

        /** Stores the plan, or stands the watcher down for an empty one. */
        @JavascriptInterface
        public void setPlan(String json) {
            runOnUiThread(() -> {
                Watch.setPlan(MainActivity.this, json);
                // Watch.show posts nothing without this grant, so a plan that is on asks for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                        && isOn(json))
                    requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 1);
            });
        }
    }

    private static boolean isOn(String json) {
        try {
            return new JSONObject(json).optBoolean("on");
        } catch (Exception e) {
            return false;
        }
    }
}
