// Stand-in for the FreeWheel ad SDK: a time-based ad slot asked for in a request.
package tv.freewheel.ad.request.config;

public class TemporalSlotConfiguration {

    private final String customId;
    private final String adUnit;
    private final double timePosition;

    public TemporalSlotConfiguration(String customId, String adUnit, double timePosition) {
        this.customId = customId;
        this.adUnit = adUnit;
        this.timePosition = timePosition;
    }

    public String getCustomId() {
        return customId;
    }

    public String getAdUnit() {
        return adUnit;
    }
}
