package com.renlano.LANmote.WebServer;

import android.os.Binder;

import com.renlano.LANmote.IMEService.KeyInjector;

/**
 * What ServerService offers to the components that bind it (the app's keyboard).
 */
public interface WebServerInterface {
    void start();

    void stop();

    void setWebRoot(String root_dir);

    void addCallback(KeyInjector mIme);

    void removeCallback(KeyInjector mIme);

    /** The local binder ServerService returns from onBind. */
    abstract class WebServerStub extends Binder implements WebServerInterface {
    }
}
