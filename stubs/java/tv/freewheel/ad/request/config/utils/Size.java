// Stand-in for the FreeWheel ad SDK: player size of an ad request.
package tv.freewheel.ad.request.config.utils;

public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
