/*
 * Drives the Swing login dialogs of MQAUSXJ and MQAUSXJE6. answer starts a thread that waits for
 * the exit's dialog, fills its private fields by reflection and clicks a button, while the test
 * thread connects through StandIn and so opens the dialog. Each case then checks some of: the user
 * ID or reason code, whether the dialog appeared, the MQAUSXJ.properties preferences in
 * StandIn.home, and logins kept between connects in system properties.
 */
package biz.calvovia.mqausx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Swing exits; they need a display (the build runs under xvfb-run). */
class DialogExitsTest
{
    @BeforeEach
    void setUp() throws Exception
    {
        // Clears all MQAUSX and mqstub properties, so a kept login, MQAUSX_NO_SSO or
        // MQAUSX_SSO_TIMEOUT from an earlier test cannot change this one.
        StandIn.reset();
    }

    @Test
    void mqausxjShowsItsDialogAndSendsWhatIsTyped() throws Exception
    {
        MQAUSXJ exit = new MQAUSXJ();
        // The answering thread is started first, since the connect is what opens the dialog it
        // waits for.
        AtomicBoolean shown = answer(exit, "serverNameField", "saveServerNameBox", "app", "secret", "SRV1", "okButton");
        assertEquals("app", StandIn.connect(exit));
        assertTrue(shown.get());
        Properties prefs = preferences();
        assertEquals("app", prefs.getProperty("GUIUserID"));
        assertEquals("SRV1", prefs.getProperty("GUIServer"));

        MQAUSXJ cancelled = new MQAUSXJ();
        // Without this the exit would reuse the login just made and show no dialog; with it,
        // Cancel must fail the connect with MQRC_SECURITY_ERROR.
        System.setProperty("MQAUSX_NO_SSO", "true");
        answer(cancelled, "serverNameField", "saveServerNameBox", "app", "secret", "SRV1", "cancelButton");
        assertEquals(CMQC.MQRC_SECURITY_ERROR, StandIn.reason(cancelled));
    }

    @Test
    void mqausxje6ShowsItsDialogAndSendsWhatIsTyped() throws Exception
    {
        MQAUSXJE6 exit = new MQAUSXJE6();
        AtomicBoolean shown = answer(exit, "serverField", "saveServerCheckBox", "app", "secret", "SRV2", "okButton");
        assertEquals("app", StandIn.connect(exit));
        assertTrue(shown.get());
        assertEquals("SRV2", preferences().getProperty("GUIServer"));

        System.setProperty("MQAUSX_NO_SSO", "true");
        MQAUSXJE6 wrong = new MQAUSXJE6();
        // A wrong typed password is refused as MQRC_NOT_AUTHORIZED, unlike Cancel's
        // MQRC_SECURITY_ERROR.
        answer(wrong, "serverField", "saveServerCheckBox", "app", "typo", "SRV2", "okButton");
        assertEquals(CMQC.MQRC_NOT_AUTHORIZED, StandIn.reason(wrong));
        assertEquals("app", StandIn.connect(new MQAUSXJE6("u=app;p=secret")));
    }

    @Test
    void aRequiredQueueManagerPasswordIsAskedForWhenUserAndPasswordAreGiven() throws Exception
    {
        // With these flags the dialog appears although user and password were passed in; the empty
        // server leaves the server field untouched.
        System.setProperty("mqstub.flags", "0x89");
        MQAUSXJ exit = new MQAUSXJ("app", "secret");
        AtomicBoolean shown = answer(exit, "serverNameField", "saveServerNameBox", "app", "secret", "", "cancelButton");
        assertEquals(CMQC.MQRC_SECURITY_ERROR, StandIn.reason(exit));
        assertTrue(shown.get());

        MQAUSXJE6 e6 = new MQAUSXJE6("app", "secret");
        shown = answer(e6, "serverField", "saveServerCheckBox", "app", "secret", "", "cancelButton");
        assertEquals(CMQC.MQRC_SECURITY_ERROR, StandIn.reason(e6));
        assertTrue(shown.get());
    }

    @Test
    void secondConnectReusesTheCredentialsUntilTheSsoTimeout() throws Exception
    {
        // OK with the save box clear must drop the old GUIServer from the rewritten file.
        MQAUSXJ2EETest.write("MQAUSXJ.properties", "GUIServer=OLD\nSaveServerName=false\n");
        MQAUSXJ first = new MQAUSXJ();
        answer(first, "serverNameField", "saveServerNameBox", "app", "secret", "", "okButton");
        StandIn.connect(first);
        assertEquals(null, preferences().getProperty("GUIServer"));

        MQAUSXJ second = new MQAUSXJ();
        AtomicBoolean shown = answer(second, "serverNameField", "saveServerNameBox", "app", "secret", "", "cancelButton");
        // The first login is reused, so the dialog never shows and the queued Cancel is never
        // pressed.
        assertEquals("app", StandIn.connect(second));
        assertFalse(shown.get());

        // A timeout of 0 and a short sleep make the kept login too old, so the dialog shows again.
        System.setProperty("MQAUSX_SSO_TIMEOUT", "0");
        Thread.sleep(5);
        MQAUSXJ third = new MQAUSXJ();
        shown = answer(third, "serverNameField", "saveServerNameBox", "app", "secret", "", "cancelButton");
        assertEquals(CMQC.MQRC_SECURITY_ERROR, StandIn.reason(third));
        assertTrue(shown.get());
    }

    @Test
    void groupSingleSignOnKeepsTheFirstLoginOfTheGroup() throws Exception
    {
        // Group2's patterns match localhost and Group1's do not, so the first login is kept as
        // MQAUSX_Group2_uid and a later exit reuses it without a dialog.
        MQAUSXJ2EETest.write("mqausx_group.ini", "Group1=otherhost\nGroup2=local*;remote*\n");
        MQAUSXJ first = new MQAUSXJ("app", "secret");
        StandIn.connect(first);
        assertEquals("app", System.getProperty("MQAUSX_Group2_uid"));

        MQAUSXJ second = new MQAUSXJ();
        AtomicBoolean shown = answer(second, "serverNameField", "saveServerNameBox", "app", "secret", "", "cancelButton");
        assertEquals("app", StandIn.connect(second));
        assertFalse(shown.get());
    }

    private static Properties preferences() throws Exception
    {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(new File(StandIn.home, "MQAUSXJ.properties"));
        p.load(in);
        in.close();
        return p;
    }

    /** Waits for the exit's dialog, types into it and presses the named button. */
    private static AtomicBoolean answer(final JDialog exit, final String serverField, final String saveBox,
                                        final String user, final String password, final String server, final String button)
    {
        // Set before anything is typed, so false after the connect means the dialog never opened.
        final AtomicBoolean shown = new AtomicBoolean();
        Thread t = new Thread(() -> {
            try
            {
                while (!exit.isShowing()) Thread.sleep(20);
                shown.set(true);
                // The typing and the click run on the Swing event thread; an exception from field
                // arrives wrapped and is swallowed below.
                SwingUtilities.invokeAndWait(() -> {
                    field(exit, "userIdField", JTextComponent.class).setText(user);
                    field(exit, "passwordField", JTextComponent.class).setText(password);
                    if (!server.isEmpty())
                    {
                        field(exit, serverField, JTextComponent.class).setText(server);
                        field(exit, saveBox, AbstractButton.class).setSelected(true);
                    }
                    field(exit, button, AbstractButton.class).doClick();
                });
            }
            catch (Exception e)
            {
                // the test's own assertions report what went wrong
            }
        });
        // Daemon, so a thread still polling for a dialog that never opens does not keep the JVM
        // running.
        t.setDaemon(true);
        t.start();
        return shown;
    }

    private static <T> T field(Object o, String name, Class<T> type)
    {
        try
        {
            // getDeclaredField sees only fields declared in the exit's own class, and
            // setAccessible opens private ones.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(o));
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
