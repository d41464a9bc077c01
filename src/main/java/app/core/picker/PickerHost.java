package app.core.picker;

import com.bytedance.applog.picker.DomSender;

import app.config.DomCollector;

/**
 * The host DomCollector uploads for: it holds the sender whose session the screens belong to.
 */
public class PickerHost implements DomCollector.DomHost {
    /**
     * The same sender object, not a copy, so its stopped flag is shared.
     */
    public DomSender sender;

    public PickerHost(DomSender sender) {
        this.sender = sender;
    }
}
