/*
 * On an action event, shows a modeless "Opening E-mail Client...." message over the desktop's
 * content pane, has ExpWizard.openURL open a mailto link, then queues a SplashDisposer on the
 * Swing event thread to close that message window.
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class MailActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
        final Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Opening E-mail Client....");
        ExpWizard.openURL("mailto:helpdesk@mail.example");
        SwingUtilities.invokeLater(new SplashDisposer(MailActionListener.this, loading_splash_window));
    }
}
