/*
 * Builds one page of a three-page camera tour, filling an image, a title and a description from
 * resources chosen by its page number. Pages 0 and 1 show a skip link and page 2 shows a start
 * link, and each of these links calls Callback.onTourEnded. newInstance sets the page number and
 * the callback. When the fragment is re-created, onCreateView restores them from the arguments and
 * from the host activity.
 */
package com.priralin.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.priralin.R;

public final class CameraTourPageFragment extends Fragment {

    /**
     * Implemented by whatever shows the tour; a re-created page casts its host activity to this
     * type, so that activity must implement it.
     */
    public interface Callback {
        void onTourEnded();
    }

    /**
     * Expected to be 0, 1 or 2; any other value matches no case in onCreateView, so no image, text
     * or link is set.
     */
    private int pageNumber;
    /**
     * Not stored in the arguments, so it is null after re-creation until onCreateView fills it
     * from the host activity.
     */
    private Callback callback;

    /**
     * pageNumber is also kept in the fragment arguments. A page that the system re-creates has no
     * callback and ends the tour through its host activity, which implements Callback.
     */
    public static CameraTourPageFragment newInstance(int pageNumber, Callback callback) {
        CameraTourPageFragment fragment = new CameraTourPageFragment();
        fragment.pageNumber = pageNumber;
        fragment.callback = callback;
        Bundle arguments = new Bundle();
        arguments.putInt("pageNumber", pageNumber);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments outlive re-creation while the fields do not, so they are the lasting
        // source of the page number.
        if (getArguments() != null) {
            pageNumber = getArguments().getInt("pageNumber");
        }
        // A ClassCastException is thrown here if the host activity does not implement Callback.
        if (callback == null) {
            callback = (Callback) getActivity();
        }
        View view = inflater.inflate(R.layout.activity_camera_tour_page, null);
        ImageView imageView = view.findViewById(R.id.tour_page_image);
        TextView titleTextView = view.findViewById(R.id.tour_page_title);
        TextView descriptionTextView = view.findViewById(R.id.tour_page_description);
        TextView skipTextView = view.findViewById(R.id.tour_page_skip);
        TextView startTextView = view.findViewById(R.id.tour_page_start);

        // Each case makes visible only the link it wires: pages 0 and 1 end the tour through skip,
        // and page 2 through start.
        switch (pageNumber) {
            case 0:
                imageView.setImageResource(R.drawable.positional_tour1);
                titleTextView.setText(getString(R.string.positional_tour_page1_title));
                descriptionTextView.setText(getString(R.string.positional_tour_page1_description));
                skipTextView.setVisibility(View.VISIBLE);
                skipTextView.setOnClickListener(view1 -> callback.onTourEnded());
                break;
            case 1:
                imageView.setImageResource(R.drawable.positional_tour2);
                titleTextView.setText(getString(R.string.positional_tour_page2_title));
                descriptionTextView.setText(getString(R.string.positional_tour_page2_description));
                skipTextView.setVisibility(View.VISIBLE);
                skipTextView.setOnClickListener(view1 -> callback.onTourEnded());
                break;
            case 2:
                imageView.setImageResource(R.drawable.positional_tour3);
                titleTextView.setText(getString(R.string.positional_tour_page3_title));
                descriptionTextView.setText(getString(R.string.positional_tour_page3_description));
                startTextView.setVisibility(View.VISIBLE);
                startTextView.setOnClickListener(view1 -> callback.onTourEnded());
                break;
        }
        return view;
    }
}
