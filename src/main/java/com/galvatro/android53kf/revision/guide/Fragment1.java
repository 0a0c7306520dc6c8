/*
 * Shows the first intro page by inflating fragment_guide1; attachToRoot is false because the
 * fragment framework adds the returned view to the container itself.
 */
package com.galvatro.android53kf.revision.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvatro.android53kf.R;

/**
 * Intro page 1 of GuideActivity.
 */
public class Fragment1 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide1, container, false);
    }
}
