/*
 * Single-method callback contract that hands a Bundle to its implementer.
 */
package com.calvovel.memlisten.ui;

import android.os.Bundle;

public interface CallbackBundle {
    public void callback(Bundle bundle);
}
