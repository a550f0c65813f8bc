// Stand-in for the FreeWheel ad SDK: values behind IConstants.
package tv.freewheel.ad;

import tv.freewheel.ad.interfaces.IConstants;

class Constants implements IConstants {

    static final Constants INSTANCE = new Constants();

    @Override
    public String ADUNIT_PREROLL() {
        return "preroll";
    }

    @Override
    public String ADUNIT_MIDROLL() {
        return "midroll";
    }

    @Override
    public String ADUNIT_POSTROLL() {
        return "postroll";
    }

    @Override
    public String EVENT_REQUEST_COMPLETE() {
        return "requestComplete";
    }

    @Override
    public String EVENT_SLOT_STARTED() {
        return "slotStarted";
    }

    @Override
    public String EVENT_SLOT_ENDED() {
        return "slotEnded";
    }

    @Override
    public String EVENT_REQUEST_CONTENT_VIDEO_PAUSE() {
        return "requestContentVideoPause";
    }

    @Override
    public String EVENT_REQUEST_CONTENT_VIDEO_RESUME() {
        return "requestContentVideoResume";
    }

    @Override
    public String INFO_KEY_SUCCESS() {
        return "success";
    }

    @Override
    public String INFO_KEY_SLOT_CUSTOM_ID() {
        return "customId";
    }
}
