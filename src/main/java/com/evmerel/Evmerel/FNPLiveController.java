package com.evmerel.Evmerel;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base for the live sources; holds the current state and notifies listeners of changes on the main
 * thread.
 */
public abstract class FNPLiveController {
    // this enum defines in which state the EvmerelInterface is in
    // this defines what will be shown to the user
    public enum EvmerelState {

        // nothing is currently working
        // this is the initial state
        Undefined,

        // Event data has been loaded
        EventDataLoaded,

        // Event is called when no Event data is loaded for this Event
        EventDataMissing,

        // Event is called when the provided Event file is invalid
        // if this appears, nothing will work as expected
        EventDataInvalid,

        // User did not allow access to the Microphone
        MicAccessDenied,

        // there has been an audio error
        AudioError,

        // there has been errors which are not specified
        UnknownError,

        // the Evmerel Library is looking for Watermark Signals
        Listening,

        // the Evmerel Library has detected a Watermark
        Lightshow,

        // the Evmerel Library has detected a valid Fanbingo Signal
        // the current picture will be revealed
        Fanbingo,

        // there is no Fanbingo but the broadcast is live
        // show current picture or link to the selected (live) moment
        Live,

        // this is a signal to reset the current live gallery
        Reset
    }

    // this defines what is currently shown on EvmerelInterface
    protected EvmerelState state = EvmerelState.Undefined;
    /**
     * Listeners receive "state" events; subclasses may fire other properties, such as "startDate",
     * through the same support.
     */
    PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /**
     * The field changes at once on the calling thread, while listeners are told later through a
     * main-thread post, so getState() can be ahead of the last event seen.
     */
    void setState(EvmerelState newState) {
        final EvmerelState oldState = state;
        final EvmerelState myNewState = newState;

        state = myNewState;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable fireEvent = new Runnable() {
            @Override
            public void run() {
                    // PropertyChangeSupport fires nothing when old and new are equal, so repeating
                    // a state sends no event.
                    changes.firePropertyChange("state", oldState, myNewState);
            }
        };
        mainHandler.post(fireEvent);
        Log.i("FNPLiveController", "New State:  " + newState.toString());
    }

    EvmerelState getState() {
        return state;
    }

    void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    public abstract void startListening();

    public abstract void stopListening();

    public abstract void purge();

    abstract public float getTimecode();

    abstract void stopTimecode();

    // the lightshow related data

    // higher order
    abstract int getLiveType();
    abstract int getLiveIndex1();
    abstract int getLiveIndex2();

    // for the data
    abstract int getLightshowDataIndex();
    abstract int getFanbingoDataIndex();
    abstract int getFanbingoPhase();
}
