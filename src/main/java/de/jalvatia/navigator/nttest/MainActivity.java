/*
 * Starts the Capacitor bridge with the file plugin registered and draws the app edge to edge. The
 * content view is padded by the system bar, display cutout and keyboard insets.
 */
package de.jalvatia.navigator.nttest;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so that the bridge built there includes the plugin.
        registerPlugin(JalvatiaFilesPlugin.class);
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View content = findViewById(android.R.id.content);
        content.setBackgroundColor(Color.rgb(247, 245, 240));
        WindowCompat.getInsetsController(getWindow(), content).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(getWindow(), content).setAppearanceLightNavigationBars(true);
        // Padding with the combined insets keeps web content out from under the bars and the
        // keyboard; returning CONSUMED stops child views from applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            view.setPadding(system.left, system.top, system.right, system.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests an insets pass so the padding is applied right away.
        ViewCompat.requestApplyInsets(content);
    }
}
