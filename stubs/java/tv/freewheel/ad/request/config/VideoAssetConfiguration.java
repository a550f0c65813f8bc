// Stand-in for the FreeWheel ad SDK: video asset of an ad request.
package tv.freewheel.ad.request.config;

import tv.freewheel.ad.interfaces.IConstants;

public class VideoAssetConfiguration {

    private final String customId;
    private final IConstants.IdType idType;
    private final double duration;
    private final IConstants.VideoAssetDurationType durationType;
    private final IConstants.VideoAssetAutoPlayType autoPlayType;

    /**
     * These values are only stored, with no getter, whereas the FreeWheel SDK sends them with the
     * ad request.
     */
    public VideoAssetConfiguration(String customId, IConstants.IdType idType, double duration,
                                   IConstants.VideoAssetDurationType durationType,
                                   IConstants.VideoAssetAutoPlayType autoPlayType) {
        this.customId = customId;
        this.idType = idType;
        this.duration = duration;
        this.durationType = durationType;
        this.autoPlayType = autoPlayType;
    }
}
