// Stand-in for the host platform's page cache (kd.bos): a text map that lives as long as the view.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
