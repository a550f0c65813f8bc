// Stand-in for the FreeWheel ad SDK: site section of an ad request.
package tv.freewheel.ad.request.config;

import tv.freewheel.ad.interfaces.IConstants;

public class SiteSectionConfiguration {

    private final String customId;
    private final IConstants.IdType idType;

    public SiteSectionConfiguration(String customId, IConstants.IdType idType) {
        this.customId = customId;
        this.idType = idType;
    }
}
