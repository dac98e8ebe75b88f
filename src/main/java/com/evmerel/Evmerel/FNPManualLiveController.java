/*
 * Drives the shared live state by hand rather than from a signal: startListening sets Lightshow,
 * stopListening sets Undefined and stopTimecode sets Listening. The timecode is wall-clock time
 * minus an offset chosen by setTimecode, so it keeps advancing after being set. Every index and
 * phase getter returns a fixed value.
 */
package com.evmerel.Evmerel;

/**
 * this is a small controller for the manual live scenario
 */
public class FNPManualLiveController extends FNPLiveController {

    // singleton implementation
    private static FNPManualLiveController sharedInstance = null;

    // manual timecode management
    private long timecodeOffset = 0;

    private FNPManualLiveController() {
        // singleton pattern
    }

    static FNPManualLiveController sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new FNPManualLiveController();
        }
        return sharedInstance;
    }

    @Override
    public void purge() {
        // Only the static reference is dropped, so the next sharedInstance call builds a new
        // object with offset 0; listeners registered on the old object stay attached to it.
        sharedInstance = null;
    }

    @Override
    public void startListening() {
        setState(EvmerelState.Lightshow);

    }

    @Override
    public void stopListening() {
        setState(EvmerelState.Undefined);

    }

    @Override
    int getFanbingoDataIndex() {
        return -1;
    }

    @Override
    int getLightshowDataIndex() {
        return 0;
    }

    // time code related methods

    @Override
    public float getTimecode() {
        long currentTime = System.currentTimeMillis();
        // Until setTimecode is called the offset is 0, so this returns seconds since the epoch.
        return (float)(currentTime - timecodeOffset)/1000f;
    }

    public void setTimecode(float newTimecode) {
        long currentTime = System.currentTimeMillis();
        // Example: at 100000 ms, setTimecode(12.5f) stores 87500; two seconds later getTimecode
        // returns 14.5.
        timecodeOffset = currentTime  - (long)(newTimecode * 1000);
    }

    @Override
    void stopTimecode() {
        timecodeOffset = 0;
        setState(EvmerelState.Listening);
    }

    @Override
    int getFanbingoPhase() {
        return 0;
    }

    @Override
    int getLiveType() {
        return 0;
    }

    @Override
    int getLiveIndex1() {
        return -1;
    }

    @Override
    int getLiveIndex2() {
        return -1;
    }
}
