// Stand-in for the FreeWheel ad SDK: event names, info keys, ad units and enums.
package tv.freewheel.ad.interfaces;

public interface IConstants {

    enum IdType { CUSTOM }

    enum VideoAssetDurationType { VARIABLE }

    enum VideoAssetAutoPlayType { ATTENDED }

    enum TimePositionClass { PREROLL, MIDROLL, POSTROLL }

    enum ActivityState { PAUSED, RESUMED }

    String ADUNIT_PREROLL();

    String ADUNIT_MIDROLL();

    String ADUNIT_POSTROLL();

    String EVENT_REQUEST_COMPLETE();

    String EVENT_SLOT_STARTED();

    String EVENT_SLOT_ENDED();

    String EVENT_REQUEST_CONTENT_VIDEO_PAUSE();

    String EVENT_REQUEST_CONTENT_VIDEO_RESUME();

    String INFO_KEY_SUCCESS();

    String INFO_KEY_SLOT_CUSTOM_ID();
}
