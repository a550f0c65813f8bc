// Stand-in for the FreeWheel ad SDK: an event fired by an ad context.
package tv.freewheel.ad.interfaces;

import java.util.HashMap;

public interface IEvent {

    String getType();

    HashMap<String, Object> getData();
}
