/* Stand-in for the host platform: a search box. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public Search() {
    }

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return enterListeners;
    }

    /** Host side: the user entered text. */
    public void fireSearch(String text) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(evt);
        }
    }
}
