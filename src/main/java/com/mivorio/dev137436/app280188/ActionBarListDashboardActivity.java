/*
 * Declares no members; subclasses of DashboardActivity must supply the list item-click callback.
 */
package com.mivorio.dev137436.app280188;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
