/*
 * Package-private BaseActivity subclass that adds no members of its own.
 */
package com.quamefen.quamefen.Presentation.ui;

import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;

class MainActivityBase extends BaseActivity {
}
