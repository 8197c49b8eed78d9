package org.telmerel.eh.ui.fragment;

/**
 * Callback interface for being notified of critical exceptions raised by a
 * fragment.
 */
public interface InteractiveFragmentListener {
    /**
     * Called when a fragment hits a critical exception.
     */
    public void onCriticalFragmentException(Exception e);

}
