/*
 * Shows one page of a four-page tour. newInstance or setPage stores the page number both in a
 * field and in the fragment's arguments. onCreateView reads it back, preferring the arguments, and
 * fills the page layout's image, title and description for pages 0 to 3.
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

public final class TourPageFragment extends Fragment {

    /**
     * Also kept in the fragment's arguments, so a page that the system re-creates through the
     * no-argument constructor still shows its own content.
     */
    private int pageNumber;

    public static TourPageFragment newInstance(int pageNumber) {
        TourPageFragment fragment = new TourPageFragment();
        fragment.setPage(pageNumber);
        return fragment;
    }

    /**
     * Replaces the arguments bundle on every call. setArguments cannot be called once the
     * fragment's state is saved, so call this before the fragment is added.
     */
    public void setPage(int pageNumber) {
        this.pageNumber = pageNumber;
        Bundle arguments = new Bundle();
        arguments.putInt("pageNumber", pageNumber);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments win over the field because a fragment that the system re-creates starts
        // with pageNumber 0, and only its arguments survive.
        if (getArguments() != null) {
            pageNumber = getArguments().getInt("pageNumber");
        }
        View layout = inflater.inflate(R.layout.activity_tour_page, null);

        ImageView imageTop = layout.findViewById(R.id.tour_page_image_top);
        TextView txtTitle = layout.findViewById(R.id.tour_page_title);
        TextView txtDescription = layout.findViewById(R.id.tour_page_description);

        // Numbers outside 0 to 3 match no case and leave the layout's own image and texts in
        // place.
        switch (pageNumber) {
            case 0:
                imageTop.setImageResource(R.drawable.tour1);
                txtTitle.setText(getString(R.string.activity_tour_page1_title));
                txtDescription.setText(getString(R.string.activity_tour_page1_description));
                break;
            case 1:
                imageTop.setImageResource(R.drawable.tour2);
                txtTitle.setText(getString(R.string.activity_tour_page2_title));
                txtDescription.setText(getString(R.string.activity_tour_page2_description));
                break;
            case 2:
                imageTop.setImageResource(R.drawable.tour3);
                txtTitle.setText(getString(R.string.activity_tour_page3_title));
                txtDescription.setText(getString(R.string.activity_tour_page3_description));
                break;
            case 3:
                imageTop.setImageResource(R.drawable.tour4);
                txtTitle.setText(getString(R.string.activity_tour_page4_title));
                txtDescription.setText(getString(R.string.activity_tour_page4_description));
                break;
        }

        return layout;
    }
}
