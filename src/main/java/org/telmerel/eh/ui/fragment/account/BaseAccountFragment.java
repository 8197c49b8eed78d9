package org.telmerel.eh.ui.fragment.account;

import androidx.fragment.app.Fragment;

import org.telmerel.eh.ui.NavigationDrawerCallback;

/**
 * Base of the account screens: they move between each other through the host's callback.
 */
public class BaseAccountFragment extends Fragment {

    NavigationDrawerCallback mCallback;

}
