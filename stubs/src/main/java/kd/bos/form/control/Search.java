// Stand-in for the host platform's search box (kd.bos).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

/**
 * Only collects search enter listeners.
 */
public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return listeners;
    }
}
