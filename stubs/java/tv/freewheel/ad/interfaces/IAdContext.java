// Stand-in for the FreeWheel ad SDK: one ad request with its slots and event listeners.
package tv.freewheel.ad.interfaces;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;

import tv.freewheel.ad.request.config.AdRequestConfiguration;

public interface IAdContext {

    void setActivity(Activity activity);

    void registerVideoDisplayBase(FrameLayout videoDisplayBase);

    IConstants getConstants();

    void submitRequestWithConfiguration(AdRequestConfiguration configuration, double timeoutSeconds);

    void addEventListener(String eventType, IEventListener listener);

    ArrayList<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass);

    ISlot getSlotByCustomId(String customId);

    void setActivityState(IConstants.ActivityState state);
}
