// Stand-in for AlternativeVision's GPXParser library (org.alternativevision.gpx), which no registry serves:
// the extension data a bean carries, keyed by the id of the extension parser that read or writes it.
package org.alternativevision.gpx.beans;

import java.util.HashMap;

public class Extension {
    private HashMap<String, Object> extensionData;

    public HashMap<String, Object> getExtensionData() {
        return extensionData;
    }

    public void setExtensionData(HashMap<String, Object> extensionData) {
        this.extensionData = extensionData;
    }

    public void addExtensionData(String parserId, Object data) {
        if (extensionData == null) {
            extensionData = new HashMap<>();
        }
        extensionData.put(parserId, data);
    }
}
