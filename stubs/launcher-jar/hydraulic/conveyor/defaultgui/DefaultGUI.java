// Stands in for Conveyor's default GUI: the entry point of a command line app started from the desktop. It says the app
// runs from a terminal, in a window with the app's icon (app-icon-256.png in the app directory) when a desktop is there.
package hydraulic.conveyor.defaultgui;

import java.nio.file.Path;

public class DefaultGUI {
    private static final String MESSAGE = "This is a command line application: please run it from a terminal.";

    public static void main(String[] args) {
        if (ModuleLayer.boot().findModule("java.desktop").isPresent() && Desktop.show())
            return;
        System.out.println(MESSAGE);
    }

    // Kept apart so that DefaultGUI loads in a runtime linked without java.desktop.
    private static class Desktop {
        static boolean show() {
            if (java.awt.GraphicsEnvironment.isHeadless())
                return false;
            Path icon = Path.of(System.getProperty("app.dir", "."), "app-icon-256.png");
            javax.swing.JOptionPane.showMessageDialog(null, MESSAGE, "", javax.swing.JOptionPane.INFORMATION_MESSAGE,
                    new javax.swing.ImageIcon(icon.toString()));
            return true;
        }
    }
}
