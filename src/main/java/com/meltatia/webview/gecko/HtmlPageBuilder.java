package com.meltatia.webview.gecko;

/**
 * Builds the HTML pages that GeckoWebView loads in place of content it can't show directly.
 */
public class HtmlPageBuilder {

    /**
     * Returns a page whose only content is the PDF at fileUrl, filling the page.
     */
    public static String buildPdfViewerHtml(String fileUrl) {
        String src = fileUrl.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<!DOCTYPE html>\n" +
            "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">\n" +
            "<style>html, body { margin: 0; height: 100%; overflow: hidden; }</style></head>\n" +
            "<body><embed src=\"" + src + "\" type=\"application/pdf\" width=\"100%\" height=\"100%\"></body></html>\n";
    }
}
