/*
 * Declares no members; subclasses of MivorioActivity must supply the list item-click callback.
 */
package com.mivorio.dev137436.app280188;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
