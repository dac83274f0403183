package com.renlano.LANmote.IMEService;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.IBinder;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.renlano.LANmote.WebServer.ServerService;
import com.renlano.LANmote.WebServer.WebServerInterface;

/**
 * The app's own keyboard. It binds the server service while it lives and hands itself in, so
 * that text the web page sends outside ASCII is committed through it.
 */
public class KeyboardService extends InputMethodService implements KeyInjector {

    WebServerInterface server;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            server = (WebServerInterface) binder;
            server.addCallback(KeyboardService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            server = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Flags 0: the binding waits for the service to be started and does not start it.
        bindService(new Intent(this, ServerService.class), connection, 0);
    }

    @Override
    public void onDestroy() {
        if (server != null)
            server.removeCallback(this);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void commitText(String text) {
        InputConnection input = getCurrentInputConnection();
        if (input != null)
            input.commitText(text, 1);
    }

    @Override
    public void switchInputMethod() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            switchToPreviousInputMethod();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.switchToLastInputMethod(getWindow().getWindow().getAttributes().token);
        }
    }
}
