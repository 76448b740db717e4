package sollerix.lib.maps.data.fragments;

import sollerix.lib.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * This fragment contain map.
 */
public class MapFragment extends Fragment {
    /**
     * A listener interface for the fragment that lets this know when the map becomes available.
     *
     */
    public interface OnMapFragmentListener {
        /**
         * This is called by this fragment once its view has been created.
         */
        void onMapAttached();
    }

    /** A reference to the declared OnMapFragmentListener. */
    private OnMapFragmentListener callback;

    /**
     * Generates an instance of the MapFragment.
     *
     * @return a MapFragment
     */
    public static MapFragment newInstance() {
        // The fragment takes no arguments, so a plain instance is all that is needed.
        return new MapFragment();
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives configuration changes as the same object, so onCreate runs
        // only once for it and not on every rotation.
        super.setRetainInstance(true);
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Drops the host reference so this fragment does not keep the host alive after it is
        // destroyed.
        callback = null;
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback is null when the host does not implement OnMapFragmentListener, and then
        // nothing is notified.
        if (callback != null) {
            callback.onMapAttached();
        }
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onAttach(android.content.Context)
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener throws here, and the callback stays
            // null.
            callback = (OnMapFragmentListener) context;
        } catch (final ClassCastException thrown) {
            // The host is not required to implement the listener.
        }
    }
}
