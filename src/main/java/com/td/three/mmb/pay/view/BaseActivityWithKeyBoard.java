package com.td.three.mmb.pay.view;

/**
 * Base of the screens whose password fields use the secure keyboard
 * (com.calmeza.safeinputlib.IJMInputEditText, which opens its own keyboard).
 */
public class BaseActivityWithKeyBoard extends BaseActivity {
}
