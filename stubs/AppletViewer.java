// Stand-in for the applet's host, the browser's Java plug-in or an applet viewer, none of which runs
// here. It is not part of the game: it does only the host's part, showing D in a window, handing it
// a stub and calling init() and start(). Run with: java -cp target/classes stubs/AppletViewer.java
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

@SuppressWarnings("removal")
public class AppletViewer {
    public static void main(String[] args) {
        Frame frame = new Frame("D");
        D applet = new D();
        applet.setStub(new AppletStub() {
            // The game loop runs while this is true, so it ends when the window is closed.
            public boolean isActive() {
                return frame.isDisplayable();
            }
            public URL getDocumentBase() {
                return null;
            }
            public URL getCodeBase() {
                return null;
            }
            // Gives null for every name in this stub, unlike a browser host, which returns the
            // applet tag's parameter values.
            public String getParameter(String name) {
                return null;
            }
            public AppletContext getAppletContext() {
                return null;
            }
            public void appletResize(int width, int height) {
            }
        });
        applet.setPreferredSize(new Dimension(480, 480));
        frame.add(applet);
        frame.pack();
        frame.setResizable(false);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                frame.dispose();
            }
        });
        applet.init();
        // run() takes getGraphics() once, and it is null until the applet is displayed.
        frame.setVisible(true);
        applet.start();
        applet.requestFocus();
    }
}
