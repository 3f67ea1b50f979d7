package com.td.three.mmb.pay.swing;

/**
 * The swipe screen for readers on the audio jack (SDK_FLAG 03): SwingLDCardActivity reads them
 * too (openMFDevice), with the same amount, PIN and signature steps.
 */
public class SwingAudioLDCardActivity extends SwingLDCardActivity {
}
