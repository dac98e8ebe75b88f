/*
 * Drives audio-based live detection through a native core and turns the core's numeric state codes
 * into the EvmerelState values shared with FNPLiveController. startListening sets up the core,
 * then the audio queue, then starts audio and maps the DSP state. stopListening undoes those steps
 * in reverse order and resets the state to Undefined. One lazily created instance is used, and
 * purge stops listening first if it is active. Timecode, live indices and Fanbingo data are read
 * straight from native methods.
 */
package com.evmerel.Evmerel;

public class FNPAudioLiveController extends FNPLiveController {

    enum FNPFrequencyBand {
        Default,
        Low,
        High
    }

    /**
     * Read only in startListening, so changing it while listening has no effect until the next
     * start.
     */
    FNPFrequencyBand band = FNPFrequencyBand.Default;
    /**
     * Lets purge decide whether a teardown is needed, so a controller that was never started or is
     * already stopped is not torn down again.
     */
    private boolean isListening;

    // SINGLETON

    private static FNPAudioLiveController sharedInstance = null;

    static FNPAudioLiveController sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new FNPAudioLiveController();
        }
        return sharedInstance;
    }

    private FNPAudioLiveController() {
        super();
    }

    @Override
    public void purge() {
        if (this.isListening) {
            this.stopListening();
        }
        sharedInstance = null;
    }

    // CONTROL

    @Override
    public void startListening() {
        // Only the Low band passes 1 to the native setup; Default and High both pass 0.
        int lowpassMode = (this.band == FNPFrequencyBand.Low) ? 1 : 0;
        this.setupEvmerelCore(lowpassMode);

        // This means that we didn't get the data properly, so we exit immediately.
        if (this.state == EvmerelState.EventDataInvalid || this.state == EvmerelState.EventDataMissing) {
            return;
        }

        this.setupAudioQueue();

        this.startAudio();
        this.isListening = true;
        // The native state is mapped once at start, e.g. code 1 sets Listening.
        updateState(this.getDSPState());
    }

    @Override
    public void stopListening() {
        // Teardown runs in reverse of setup order: audio first, then the queue, then the core.
        this.stopAudio();
        this.teardownAudioQueue();
        this.teardownEvmerelCore();

        this.isListening = false;

        this.setState(EvmerelState.Undefined);
    }

    @Override
    void stopTimecode() {
        // After clearing the native timecode, the state returns to Listening rather than
        // Undefined, because audio keeps running.
        this.resetTimecode();
        this.setState(EvmerelState.Listening);
    }

    // Maps the state code reported by the native core to a EvmerelState.
    private void updateState(int fpState) {
        // Codes must match exactly: 8 gives Live, while a value such as 3 or 0 falls through to
        // Undefined.
        switch (fpState) {
            case -2:
                this.setState(FNPLiveController.EvmerelState.EventDataInvalid);
                break;
            case -1:
                this.setState(FNPLiveController.EvmerelState.EventDataMissing);
                break;
            case -3:
                this.setState(FNPLiveController.EvmerelState.MicAccessDenied);
                break;
            case 1:
                this.setState(FNPLiveController.EvmerelState.Listening);
                break;
            case 8:
                this.setState(FNPLiveController.EvmerelState.Live);
                break;
            case 4:
                this.setState(FNPLiveController.EvmerelState.Fanbingo);
                break;
            case 2:
                this.setState(FNPLiveController.EvmerelState.Lightshow);
                break;
            case -4:
                this.setState(FNPLiveController.EvmerelState.AudioError);
                break;
            case 16:
                this.setState(FNPLiveController.EvmerelState.Reset);
                break;
            case -99:
                this.setState(FNPLiveController.EvmerelState.UnknownError);
                break;
            default:
                this.setState(FNPLiveController.EvmerelState.Undefined);
                break;
        }
    }

    /**
     * These overrides are implemented through JNI; the Java side only declares them.
     */
    @Override
    public native float getTimecode();
    @Override
    native int getLiveType();
    @Override
    native int getLiveIndex1();
    @Override
    native int getLiveIndex2();
    @Override
    native int getLightshowDataIndex();
    @Override
    native int getFanbingoDataIndex();
    @Override
    native int getFanbingoPhase();

    /**
     * Lifecycle hooks into the native core, called only from this class's start, stop and timecode
     * methods.
     */
    private native void resetTimecode();
    private native void setupEvmerelCore(int lowpass);
    private native void teardownEvmerelCore();
    private native void setupAudioQueue();
    private native void teardownAudioQueue();
    private native boolean startAudio();
    private native void stopAudio();
    private native int getDSPState();
}
