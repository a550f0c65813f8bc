// Stand-in for the FreeWheel ad SDK: a slot that plays at once and ends on the next main loop turn.
package tv.freewheel.ad;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.ISlot;

class Slot implements ISlot {

    private final AdContext context;
    private final String customId;
    private final IConstants.TimePositionClass timePositionClass;

    Slot(AdContext context, String customId, IConstants.TimePositionClass timePositionClass) {
        this.context = context;
        this.customId = customId;
        this.timePositionClass = timePositionClass;
    }

    IConstants.TimePositionClass getTimePositionClass() {
        return timePositionClass;
    }

    @Override
    public String getCustomId() {
        return customId;
    }

    @Override
    public void play() {
        // Shows no ad: it fires started now and ended on the next main-loop turn, whereas
        // FreeWheel ends a slot after its ads play.
        context.dispatch(Constants.INSTANCE.EVENT_SLOT_STARTED(), slotData());
        new Handler(Looper.getMainLooper()).post(
                () -> context.dispatch(Constants.INSTANCE.EVENT_SLOT_ENDED(), slotData()));
    }

    private HashMap<String, Object> slotData() {
        HashMap<String, Object> data = new HashMap<>();
        data.put(Constants.INSTANCE.INFO_KEY_SLOT_CUSTOM_ID(), customId);
        return data;
    }
}
