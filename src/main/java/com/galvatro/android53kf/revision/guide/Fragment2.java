/*
 * Shows the second intro page by inflating fragment_guide2; attachToRoot is false because the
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
 * Intro page 2 of GuideActivity.
 */
public class Fragment2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide2, container, false);
    }
}
