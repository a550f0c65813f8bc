// Stand-in for the FreeWheel ad SDK: the settings and slots of one ad request.
package tv.freewheel.ad.request.config;

import java.util.ArrayList;
import java.util.List;

import tv.freewheel.ad.request.config.utils.Size;

public class AdRequestConfiguration {

    private final String serverUrl;
    private final String profile;
    private final Size playerSize;
    private SiteSectionConfiguration siteSection;
    private VideoAssetConfiguration videoAsset;
    private final List<TemporalSlotConfiguration> slots = new ArrayList<>();

    /**
     * The server URL, profile and player size are only stored, with no getter, so nothing can read
     * them, whereas the FreeWheel SDK sends the request to that server.
     */
    public AdRequestConfiguration(String serverUrl, String profile, Size playerSize) {
        this.serverUrl = serverUrl;
        this.profile = profile;
        this.playerSize = playerSize;
    }

    public void setSiteSectionConfiguration(SiteSectionConfiguration siteSection) {
        this.siteSection = siteSection;
    }

    public void setVideoAssetConfiguration(VideoAssetConfiguration videoAsset) {
        this.videoAsset = videoAsset;
    }

    public void addSlotConfiguration(TemporalSlotConfiguration slot) {
        slots.add(slot);
    }

    public List<TemporalSlotConfiguration> getSlotConfigurations() {
        return slots;
    }
}
