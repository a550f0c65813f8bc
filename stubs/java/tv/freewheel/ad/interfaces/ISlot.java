// Stand-in for the FreeWheel ad SDK: an ad slot of a completed request.
package tv.freewheel.ad.interfaces;

public interface ISlot {

    String getCustomId();

    void play();
}
