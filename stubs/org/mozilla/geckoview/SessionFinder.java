// Stand-in for GeckoView's SessionFinder: it counts the case-insensitive matches in the text of the current page
// and moves the current match (1-based) forward, or backward with FINDER_FIND_BACKWARDS.
package org.mozilla.geckoview;

import java.util.Locale;

public class SessionFinder {
    private final GeckoSession session;
    private String searchString;
    private int current;

    SessionFinder(GeckoSession session) {
        this.session = session;
    }

    public GeckoResult<GeckoSession.FinderResult> find(String searchString, int flags) {
        String text = session.content.replaceAll("<[^>]*>", "").toLowerCase(Locale.ROOT);
        String needle = searchString.toLowerCase(Locale.ROOT);
        int total = 0;
        for (int i = text.indexOf(needle); !needle.isEmpty() && i >= 0; i = text.indexOf(needle, i + needle.length())) {
            total++;
        }
        if (!searchString.equals(this.searchString)) {
            this.searchString = searchString;
            current = 0;
        }
        if (total == 0) {
            current = 0;
        } else if ((flags & GeckoSession.FINDER_FIND_BACKWARDS) != 0) {
            current = current <= 1 ? total : current - 1;
        } else {
            current = current % total + 1;
        }
        return GeckoResult.fromValue(new GeckoSession.FinderResult(total, current));
    }

    public void clear() {
        searchString = null;
        current = 0;
    }
}
