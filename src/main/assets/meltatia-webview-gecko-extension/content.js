// Connects each top-level page to GeckoWebView through the "meltatia.browserAgent" port, runs the scripts that
// GeckoWebView posts, and answers with their results when a resultCallbackId was given.
var _VRDesktopBrowserAgent = {
    click: function (x, y) {
        var element = document.elementFromPoint(x, y);
        if (!element) {
            return;
        }
        var init = { bubbles: true, cancelable: true, view: window, clientX: x, clientY: y };
        element.dispatchEvent(new MouseEvent("mousedown", init));
        element.dispatchEvent(new MouseEvent("mouseup", init));
        element.click();
    },
    scrollAtPoint: function (x, y, deltaX, deltaY) {
        var element = document.elementFromPoint(x, y);
        while (element && element !== document.documentElement) {
            var style = getComputedStyle(element);
            var scrollable = /(auto|scroll)/.test(style.overflow + style.overflowX + style.overflowY);
            if (scrollable && (element.scrollHeight > element.clientHeight || element.scrollWidth > element.clientWidth)) {
                element.scrollBy(deltaX, deltaY);
                return;
            }
            element = element.parentElement;
        }
        window.scrollBy(deltaX, deltaY);
    }
};

if (window === window.top) {
    var port = browser.runtime.connectNative("meltatia.browserAgent");
    port.onMessage.addListener(function (message) {
        if (message.type !== "meltatia.executeJavaScript") {
            return;
        }
        var result;
        try {
            result = (0, eval)(message.javaScript);
        } catch (error) {
            result = String(error);
        }
        if (message.resultCallbackId !== undefined) {
            port.postMessage({
                type: "meltatia.executeJavaScriptResult",
                resultCallbackId: message.resultCallbackId,
                result: result === undefined ? "" : String(result)
            });
        }
    });
}
