// Stand-in for the FreeWheel ad SDK: entry point that hands out ad contexts.
package tv.freewheel.ad.interfaces;

public interface IAdManager {

    void setNetwork(int networkId);

    IAdContext newContext();
}
