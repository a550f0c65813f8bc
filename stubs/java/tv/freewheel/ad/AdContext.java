// Stand-in for the FreeWheel ad SDK: answers a request on the main thread with its slots.
package tv.freewheel.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;
import tv.freewheel.ad.request.config.TemporalSlotConfiguration;

class AdContext implements IAdContext {

    private final Map<String, List<IEventListener>> listeners = new HashMap<>();
    private List<Slot> slots = new ArrayList<>();
    private Activity activity;
    private FrameLayout videoDisplayBase;
    private IConstants.ActivityState activityState;

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void registerVideoDisplayBase(FrameLayout videoDisplayBase) {
        this.videoDisplayBase = videoDisplayBase;
    }

    @Override
    public IConstants getConstants() {
        return Constants.INSTANCE;
    }

    @Override
    public void setActivityState(IConstants.ActivityState state) {
        this.activityState = state;
    }

    @Override
    public void submitRequestWithConfiguration(final AdRequestConfiguration configuration, double timeoutSeconds) {
        // Ignores the timeout and contacts no ad server: on the next main-loop turn it makes one
        // slot per configured slot and always reports success, whereas the FreeWheel SDK asks its
        // ad server for slots, and the request can fail or time out.
        new Handler(Looper.getMainLooper()).post(() -> {
            List<Slot> created = new ArrayList<>();
            for (TemporalSlotConfiguration slot : configuration.getSlotConfigurations()) {
                created.add(new Slot(this, slot.getCustomId(), timePositionClass(slot.getAdUnit())));
            }
            slots = created;
            HashMap<String, Object> data = new HashMap<>();
            data.put(Constants.INSTANCE.INFO_KEY_SUCCESS(), "true");
            dispatch(Constants.INSTANCE.EVENT_REQUEST_COMPLETE(), data);
        });
    }

    private static IConstants.TimePositionClass timePositionClass(String adUnit) {
        if (Constants.INSTANCE.ADUNIT_PREROLL().equals(adUnit)) {
            return IConstants.TimePositionClass.PREROLL;
        }
        if (Constants.INSTANCE.ADUNIT_POSTROLL().equals(adUnit)) {
            return IConstants.TimePositionClass.POSTROLL;
        }
        return IConstants.TimePositionClass.MIDROLL;
    }

    @Override
    public void addEventListener(String eventType, IEventListener listener) {
        List<IEventListener> forType = listeners.get(eventType);
        if (forType == null) {
            forType = new ArrayList<>();
            listeners.put(eventType, forType);
        }
        forType.add(listener);
    }

    @Override
    public ArrayList<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass) {
        ArrayList<ISlot> result = new ArrayList<>();
        for (Slot slot : slots) {
            if (slot.getTimePositionClass() == timePositionClass) {
                result.add(slot);
            }
        }
        return result;
    }

    @Override
    public ISlot getSlotByCustomId(String customId) {
        for (Slot slot : slots) {
            if (slot.getCustomId().equals(customId)) {
                return slot;
            }
        }
        return null;
    }

    /** Listeners added while an event is being handled hear only later events. */
    void dispatch(String eventType, HashMap<String, Object> data) {
        List<IEventListener> forType = listeners.get(eventType);
        if (forType == null) {
            return;
        }
        Event event = new Event(eventType, data);
        for (IEventListener listener : new ArrayList<>(forType)) {
            listener.run(event);
        }
    }
}
