// Stand-in for the host platform's attachment panel (kd.bos): the files uploaded into it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

/**
 * Holds upload listeners and attachment rows; state counts the files, or null when there are none.
 */
public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return listeners;
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    @Override
    public String state() {
        return attachments.isEmpty() ? null : "files=" + attachments.size();
    }
}
