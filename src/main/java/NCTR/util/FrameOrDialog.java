package NCTR.util;

import java.awt.Dialog;
import java.awt.Frame;

// holds either a frame or a dialog

public class FrameOrDialog
{
    /**
     * The constructor used sets one field; the other stays null.
     */
    public Frame frame;
    public Dialog dialog;
    public FrameOrDialog(Frame fr) { this.frame=fr; }
    public FrameOrDialog(Dialog dlg) { this.dialog=dlg; }
}
