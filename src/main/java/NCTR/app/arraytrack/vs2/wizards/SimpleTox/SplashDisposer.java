/*
 * Runnable that, when run, sleeps 20000 milliseconds and then disposes the window it was given; if
 * the sleep is interrupted, the stack trace is printed and the window stays open.
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

import java.awt.Window;

/** Disposes the splash window after a fixed delay. */
class SplashDisposer implements Runnable {
    final private MailActionListener owner;
    private final Window loadingSplashWindow;

    SplashDisposer(MailActionListener that, Window window) {
        owner = that;
        loadingSplashWindow = window;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(20000);
            loadingSplashWindow.dispose();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
