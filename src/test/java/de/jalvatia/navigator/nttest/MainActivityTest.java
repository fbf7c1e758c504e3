/*
 * Launches MainActivity as the launcher would and checks what its start-up sets up: the
 * JalvatiaFiles plugin on the Capacitor bridge, a beige content view with dark status bar icons,
 * and padding taken from window insets. launch is also used by JalvatiaFilesPluginTest before each
 * of its tests.
 */
package de.jalvatia.navigator.nttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts MainActivity as Android starts a launcher activity, on a device with a WebView installed. */
  static MainActivity launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.39";
    // Gives the shadow a WebView package with a version name, as a phone would report one.
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Going through the launch intent checks that the manifest's launcher entry resolves to
    // MainActivity.
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    // setup runs the activity through create, start, resume and visible, so the bridge exists when
    // this returns.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  @Test
  public void startRegistersPluginAndPadsBeigeContentByInsets() {
    MainActivity activity = launch();
    assertNotNull(activity.getBridge().getPlugin("JalvatiaFiles"));
    View content = activity.findViewById(android.R.id.content);
    // Color.rgb(247, 245, 240) is the beige the activity paints behind the web content.
    assertEquals(Color.rgb(247, 245, 240), ((ColorDrawable) content.getBackground()).getColor());
    assertTrue(WindowCompat.getInsetsController(activity.getWindow(), content).isAppearanceLightStatusBars());

    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
        .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
        .build();
    // The insets must be consumed by the content view, so they are not passed on to its children.
    assertTrue(ViewCompat.dispatchApplyWindowInsets(content, insets).isConsumed());
    // Left comes from the 30-pixel cutout and top from the 24-pixel system bars, while bottom is
    // 300 because the keyboard's 300 exceeds the navigation bar's 48.
    assertEquals(30, content.getPaddingLeft());
    assertEquals(24, content.getPaddingTop());
    assertEquals(300, content.getPaddingBottom());
  }
}
