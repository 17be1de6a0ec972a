// Stand-in for GeckoView's runtime: it keeps its settings and the web extensions registered with it.
package org.mozilla.geckoview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GeckoRuntime {
    public final GeckoRuntimeSettings settings;
    public final List<WebExtension> extensions = new ArrayList<>();
    private final StorageController storageController = new StorageController();
    private final WebExtensionController webExtensionController = new WebExtensionController();

    private GeckoRuntime(GeckoRuntimeSettings settings) {
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        // The context is ignored and no engine starts, unlike GeckoView, which launches Gecko
        // here.
        return new GeckoRuntime(settings);
    }

    public StorageController getStorageController() {
        return storageController;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    public void registerWebExtension(WebExtension extension) {
        extensions.add(extension);
    }
}
