/*
 * Passes the `Application` straight to `BaseMainViewModel`, adding nothing else.
 */
package com.minonor.app.ui;

import android.app.Application;

public final class MainViewModel extends BaseMainViewModel {
    public MainViewModel(Application application) {
        super(application);
    }
}
