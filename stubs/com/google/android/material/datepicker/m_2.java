// Stand-in for the Material date-picker class that app.ui.ViewClickDispatcher (kind 1) names; the
// real Material has no such member. It does nothing.
package com.google.android.material.datepicker;

public class m_2 {
    public void f() {
    }
}
