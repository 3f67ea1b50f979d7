package com.td.three.mmb.pay.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the main screen's tab pages.
 */
public class BaseFragment extends Fragment {
}
