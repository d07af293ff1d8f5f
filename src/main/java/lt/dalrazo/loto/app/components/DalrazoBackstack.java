/*
 * Keeps a back-navigation stack of screens. An entry holds a web page URL, or null for a fragment
 * screen, together with the toolbar state and the WebView history index to return to. Entries with
 * skipPreviousEntryOnBack make one back press remove several entries. Callers check canGoBack
 * before pop, because pop throws when fewer than two entries remain.
 */
package lt.dalrazo.loto.app.components;

import java.util.ArrayDeque;
import java.util.Deque;

import lt.dalrazo.loto.app.tools.DalrazoUrl;
import lt.dalrazo.loto.app.widgets.DalrazoToolbar;

import timber.log.Timber;

public class DalrazoBackstack {

    private Deque<Entry> entries = new ArrayDeque<>();

    /**
     * Two entries are needed, because going back must leave one entry on the stack to show.
     */
    public boolean canGoBack() {
        return entries.size() >= 2;
    }

    /**
     * The new entry copies the current top's toolbar state, so the buttons stay the same. On an
     * empty stack it gets back, cart and menu all shown.
     */
    public void push(String url) {
        if (peek() != null) {
            push(url, peek().toolbarState.copy());
        } else {
            push(url, new DalrazoToolbar.StateBuilder()
                    .showBack(true)
                    .showCart(true)
                    .showMenu(true)
                    .build());
        }
    }

    public void push(String url, DalrazoToolbar.State toolbarState) {
        push(url, toolbarState, false);
    }

    public void push(String url, DalrazoToolbar.State toolbarState, boolean skipPreviousEntryOnBack) {
        Entry previousEntry = entries.peek();
        entries.push(new Entry(url, toolbarState, skipPreviousEntryOnBack));

        // When the new URL and the previous URL are tabs of the same lottery, the new entry is
        // marked to skip. A back press from it then also removes the previous tab, so switching
        // tabs adds no extra back steps.
        if (entries.size() >= 2 && previousEntry != null && DalrazoUrl.areTabsInSameLottery(previousEntry.getUrl(), entries.peek().getUrl()))
            peek().skipPreviousEntryOnBack = true;

        // A fragment entry takes the previous entry's WebView history index, so returning to it
        // reports the same web position as the page below.
        if(url == null && previousEntry != null){
            peek().webviewHistoryItemIndex = previousEntry.webviewHistoryItemIndex;
        }

        Timber.d(toString());
    }

    /**
     * Example: with A, B, C on the stack (C on top), C marked skip and B not, pop removes C, sees
     * skip and a size of 2, removes B, then stops. A is left and A's index is returned. The loop
     * always leaves at least one entry.
     */
    public int pop() {
        if (entries.size() < 2) {
            throw new IllegalStateException("Trying to po empty backstack");
        }

        // keep popping while the removed entry asks to skip the one below it
        while (entries.pop().skipPreviousEntryOnBack && entries.size() >= 2) {
        }

        Timber.d(toString());
        return peek().webviewHistoryItemIndex;
    }

    public Entry peek() {
        return entries.peek();
    }

    /**
     * Marks the current top so the next pop from it also removes the entry below.
     */
    public void skipPreviousEntryOnBack() {
        if (!isEmpty()) {
            peek().skipPreviousEntryOnBack = true;
        }
    }

    public void clear() {
        entries.clear();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Records where the WebView history is on the current top entry. pop returns this value once
     * the entry is back on top.
     */
    public void setCurrentWebviewHistoryItemIndex(int webviewHistoryItemIndex) {
        if (!isEmpty()) {
            peek().webviewHistoryItemIndex = webviewHistoryItemIndex;
        }
    }

    /**
     * A null url marks a fragment screen and a non-null url marks a web page.
     */
    public static class Entry {

        private String url;
        private boolean skipPreviousEntryOnBack;
        private int webviewHistoryItemIndex;
        private DalrazoToolbar.State toolbarState;

        private Entry(String url, DalrazoToolbar.State toolbarState) {
            this(url, toolbarState, false);
        }

        private Entry(String url, DalrazoToolbar.State toolbarState, Boolean skipPreviousEntryOnBack) {
            this.url = url;
            this.toolbarState = toolbarState;
            this.skipPreviousEntryOnBack = skipPreviousEntryOnBack;
        }

        public String getUrl() {
            return url;
        }

        public DalrazoToolbar.State getToolbarState() {
            return toolbarState;
        }

        public boolean isFragmentEntry() {
            return url == null;
        }

        public boolean isWebPageEntry() {
            return url != null;
        }

        public boolean isPlayGameEntry() {
            return DalrazoUrl.isPlayGameUrl(url);
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "url='" + url + '\'' +
                    ", skipPreviousEntryOnBack=" + skipPreviousEntryOnBack +
                    ", webviewHistoryItemIndex=" + webviewHistoryItemIndex +
                    ", toolbarState=" + toolbarState +
                    '}';
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DalrazoBackstack{\n");
        for (Entry entry : entries) {
            sb.append("  ").append(entry.toString()).append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

}
