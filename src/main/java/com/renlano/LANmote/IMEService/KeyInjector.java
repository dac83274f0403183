package com.renlano.LANmote.IMEService;

import android.os.RemoteException;

/**
 * The app's own keyboard as the web server sees it, handed in with
 * WebServerInterface.addCallback.
 */
public interface KeyInjector {

    /** Commits text as WebServerThread sends it, already URL-decoded. */
    void commitText(String text) throws RemoteException;

    /** Goes back to the keyboard that was in use before this one. */
    void switchInputMethod() throws RemoteException;
}
