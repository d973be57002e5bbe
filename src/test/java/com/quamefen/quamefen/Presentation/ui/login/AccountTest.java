/*
 * Runs the account screens end to end under Robolectric against the `server` inherited from
 * AppTest, whose state and table rows the tests change and read directly. The first test breaks
 * and then restores the start-up config, signs a user up through the form's checks, fails and then
 * succeeds a login, and pages through the tutorial, also after the activity is recreated. The
 * second marks a signed-in user inactive on the server, then drives the resend-activation dialog
 * and the password recovery screen, reading the newest row of the server's mails table. Dialog
 * text is read through shown(), which returns "" instead of failing when nothing is showing yet.
 */
package com.quamefen.quamefen.Presentation.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Presentation.ui.LaunchScreen.LaunchScreenActivity;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.banner.BannerActivity;
import com.quamefen.quamefen.Presentation.ui.tutorial.TutorialActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The start, sign up, log in, the resend dialog, password recovery and the tutorial. */
public class AccountTest extends AppTest {

    @Test
    public void startSignUpLogInAndTutorial() throws Exception {
        // a server error at the start leaves the launch screen open, its progress gone
        JsonElement config = server.state().remove("config");
        // With the config entry removed from the server state, the start-up request cannot
        // complete, so the launch screen has to stay open instead of moving on.
        Activity failed = launch(LaunchScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        // The wait ends once the latest dialog, the start-up progress, stops showing; the activity
        // not finishing then shows that the error halted the start.
        idleUntil("the server's error", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(failed.isFinishing());
        // The same element goes back under the same key, so the next launch and every later step
        // see the server as it was.
        server.state().add("config", config);

        launch(LaunchScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = awaitNextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The stored config holds the server's menu text only if the successful start saved it on
        // the device.
        assertEquals("Servicios del club", UserService.getConfig(RuntimeEnvironment.getApplication()).getText_menu_0());
        Activity login = launch(next);

        login.findViewById(R.id.bt_sign_up).performClick();
        Activity register = launch(nextStarted());
        type(register, R.id.et_email, "ana@club.test");
        type(register, R.id.et_email_confirm, "ana@club.test");
        type(register, R.id.et_password, "pedal");
        // The confirmation deliberately differs from the password, so the second submit below is
        // rejected by the match check.
        type(register, R.id.et_confirm_password, "pedla");
        type(register, R.id.et_name, "Ana");
        type(register, R.id.et_last_name, "Ruiz");
        register.findViewById(R.id.bt_sign_up).performClick();
        // Terms are checked before the passwords: with the box unticked, the mismatch is not
        // reported yet.
        assertEquals(register.getString(R.string.acepta_terminos), shown());
        // The count is taken after the rejected submits, so the later check proves that the final
        // submit added exactly one user.
        int users = server.rows("users").size();

        register.findViewById(R.id.check_layout).performClick();
        register.findViewById(R.id.bt_sign_up).performClick();
        assertEquals(register.getString(R.string.passwordsNotMatch), shown());
        type(register, R.id.et_confirm_password, "pedal");
        register.findViewById(R.id.bt_sign_up).performClick();
        idleUntil("the account", () -> shown().startsWith("Registro completado"));
        assertEquals(users + 1, server.rows("users").size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the confirmation finishes the registration form; the wait lets the work it posts
        // run.
        idleUntil("the form closes", register::isFinishing);

        type(login, R.id.et_email, "ana@club.test");
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.bt_login).performClick();
        idleUntil("the server's message", () -> shown().equals("El email o la contraseña no son correctos"));
        // A rejected login stores no user on the device.
        assertNull(UserService.getNewUser(login));

        type(login, R.id.et_password, "pedal");
        login.findViewById(R.id.bt_login).performClick();
        next = awaitNextStarted();
        assertEquals("Ana", UserService.getNewUser(login).getNombre());
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<String> images = next.getStringArrayListExtra("images");
        // Each tutorial image is an absolute URL on the server's base address, and exactly three
        // pages are expected.
        assertEquals(server.baseUrl() + "img/tutorial-1.png", images.get(0));
        assertEquals(3, images.size());

        Activity tutorial = launch(next);
        ViewPager pager = tutorial.findViewById(R.id.vp_photos);
        View skip = tutorial.findViewById(R.id.tv_skip);
        assertEquals(3, pager.getAdapter().getCount());
        // Skip stays hidden until the last page, index 2 of the 3, is current.
        assertEquals(View.GONE, skip.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // turned sideways, the pages that the fragment manager restores still load their images
        TutorialActivity turned = Robolectric.buildActivity(TutorialActivity.class, next).setup().recreate().get();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the page restored for position 0 and its image view.
        ImageView first = turned.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_photos + ":0").getView().findViewById(R.id.iv_photo);
        idleUntil("the first image", () -> first.getDrawable() != null);
    }

    @Test
    public void notActivatedAccountResendsMailAndPasswordIsRecovered() throws Exception {
        signedIn("luis@club.test", "Luis");
        UserService.logout(RuntimeEnvironment.getApplication());
        // The user is deactivated straight in the server's row after logging out, so the next
        // login gets the not-activated answer.
        server.rows("users").stream().filter(u -> u.get("login").getAsString().equals("luis@club.test")).findFirst().get().addProperty("activo", "0");

        Activity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.et_email, "luis@club.test");
        type(login, R.id.et_password, "secret");
        login.findViewById(R.id.bt_login).performClick();
        idleUntil("the resend dialog", () -> shown().startsWith("Tu cuenta aún no está activada"));
        assertNull(UserService.getNewUser(login));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the server's message", () -> shown().equals("Te hemos reenviado el correo de activación a luis@club.test"));
        // The resend is recorded as the newest row of the mails table, with type "activation".
        assertEquals("activation", last("mails").get("type").getAsString());

        login.findViewById(R.id.bt_recover_password).performClick();
        Activity recover = launch(nextStarted());
        EditText field = recover.findViewById(R.id.et_recover_password);
        field.setText("luis@club.test");
        recover.findViewById(R.id.bt_recover_password).performClick();
        idleUntil("the server's message", () -> shown().startsWith("Te hemos enviado un correo a luis@club.test"));
        // A successful recovery request empties the email field.
        assertEquals("", field.getText().toString());
        assertEquals("recover", last("mails").get("type").getAsString());
    }

    /** The message of the dialog shown last, or "". */
    static String shown() {
        // The null checks on the dialog and on its message view let waits poll this before any
        // dialog exists, getting "" instead of an exception.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * An empty table throws IndexOutOfBoundsException, because the size minus one is -1.
     */
    static JsonObject last(String table) {
        java.util.List<JsonObject> rows = server.rows(table);
        return rows.get(rows.size() - 1);
    }

    /**
     * The cast needs the id to name an EditText in that activity.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
