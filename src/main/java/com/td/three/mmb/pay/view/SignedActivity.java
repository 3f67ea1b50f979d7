package com.td.three.mmb.pay.view;

import com.td.three.mmb.pay.view.activity.SignaturePadActivity;

/**
 * The signing screen for terminals with signedFlag "1": the swipe screen sends it the same
 * extras as SignaturePadActivity, and the signature goes the same way.
 */
public class SignedActivity extends SignaturePadActivity {
}
