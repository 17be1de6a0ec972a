// Stand-in for GeckoView's runtime-wide web extension controller, which the stand-in WebExtension only names.
package org.mozilla.geckoview;

public class WebExtensionController {
}
