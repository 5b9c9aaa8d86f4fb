/*
 * Robolectric tests that drive EditDetailsActivity against the test backend. They cover creating
 * an activity from the values Find hands over, choosing an exact date and time in picker dialogs,
 * geocoding a typed place, editing an existing activity from DetailsActivity and cancelling, and a
 * save the server cannot take. Each test signs a user up first and builds the editor from an
 * Intent. It then works the spinners, text fields and menu items, and checks the Intent the editor
 * starts, the result it sets or the toast it shows. The field edit must hold the editor before the
 * helpers selected, pick and save are used.
 */
package com.prirelio.android.ui.details.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.widget.Spinner;
import android.widget.TextView;

import com.prirelio.android.BackendTestCase;
import com.prirelio.android.R;
import com.prirelio.android.ui.details.events.ReverseGeocodeDoneEvent;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.time.TimeModel;
import com.prirelio.android.model.time.TimeRange;
import com.prirelio.android.resources.models.Item;
import com.prirelio.android.ui.details.DetailsActivity;
import com.prirelio.android.ui.details.DetailsActivityTest;
import com.prirelio.android.ui.find.FindActivityActivityTest;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;
import roboguice.event.EventManager;

public class EditDetailsActivityTest extends BackendTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The editor under test. The helpers and the anonymous Callables read it, so each test assigns
     * it before using them. After a recreate it still points at the old instance.
     */
    private EditDetailsActivity edit;

    /** The editor as Find's "+" starts it: map centre, favourite discipline, chosen date and time. */
    private ActivityController<EditDetailsActivity> creation() throws Exception {
        // The type strings chosen here ("tomorrow", "evening") and the discipline "cycling" are
        // what the first test expects to see preselected as "Tomorrow", "Evening" and "Cycling".
        ActivityModel model = new ActivityModel();
        model.setLat(50.06);
        model.setLon(19.94);
        model.setDiscipline("cycling");
        model.setTime(new TimeModel());
        model.getTime().setDate(new TimeRange());
        model.getTime().getDate().setType("tomorrow");
        model.getTime().setTime(new TimeRange());
        model.getTime().getTime().setType("evening");
        Intent intent = new Intent(app, EditDetailsActivity.class).putExtra("activityDetails", model)
                .putExtra("isNewActivity", true).putExtra("ZoomLevel", 13);
        // setup() runs the whole Robolectric start sequence (create, start, resume, visible), so
        // views and the menu exist when the controller is returned.
        return Robolectric.buildActivity(EditDetailsActivity.class, intent).setup();
    }

    private EditDetailsActivity startCreation() throws Exception {
        return creation().get();
    }

    /**
     * Returns the display text of the spinner's selected Item. For example, the discipline spinner
     * reads "Cycling" for the model value "cycling".
     */
    private String selected(int spinner) {
        return ((Item) ((Spinner) edit.findViewById(spinner)).getSelectedItem()).getDisplayRepresentation();
    }

    /**
     * Selects the spinner's last entry, which these tests treat as the custom choice that opens a
     * picker. It then waits until a dialog is actually showing before the caller casts it.
     */
    private void pick(int spinner) throws Exception {
        Spinner s = (Spinner) edit.findViewById(spinner);
        s.setSelection(s.getCount() - 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    private void save() {
        // Clicks the accept action through the activity shadow, which calls the menu handler the
        // same way a toolbar tap would.
        shadowOf(edit).clickMenuItem(R.id.ic_edit_accept);
    }

    @Test
    public void creatingPicksExactDateAndTimeGeocodesTheLocationAndOpensDetails() throws Exception {
        signUp("Ann", "ann@example.com");
        edit = startCreation();
        assertEquals("Cycling", selected(R.id.disciplines_spinner_in_details));
        assertEquals("Tomorrow", selected(R.id.dates_spinner_in_details));
        assertEquals("Evening", selected(R.id.times_spinner_in_details));
        DetailsActivityTest.idle();

        // Calendar.MAY is month 4, because Calendar months count from zero. The spinner shows the
        // date unpadded as "2030-5-6", while the saved model holds "2030-05-06".
        pick(R.id.dates_spinner_in_details);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2030, Calendar.MAY, 6);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DetailsActivityTest.idle();
        assertEquals("2030-5-6", selected(R.id.dates_spinner_in_details));
        // Clearing the latest dialog means the next wait can only succeed on a dialog opened after
        // this point.
        ShadowDialog.reset();
        // A time range takes two dialogs. The first sets the start (18:30), and once it is
        // confirmed a second picker opens for the end (20:15). Together they give the spinner text
        // "18:30 - 20:15".
        pick(R.id.times_spinner_in_details);
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        start.updateTime(18, 30);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reset before waiting, so the start picker that was just confirmed cannot satisfy the
        // wait and be cast as the end picker.
        ShadowDialog.reset();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(20, 15);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DetailsActivityTest.idle();
        assertEquals("18:30 - 20:15", selected(R.id.times_spinner_in_details));

        ((TextView) edit.findViewById(R.id.et_description)).setText("Ride to Tyniec");
        // The place the geocoder answer carries: "Tyniec" at 50.02, 19.82, away from the 50.06,
        // 19.94 the editor opened with.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Tyniec");
        address.setLatitude(50.02);
        address.setLongitude(19.82);
        edit.findViewById(R.id.location_text).performClick();
        TextView location = (TextView) edit.findViewById(R.id.et_location);
        location.requestFocus();
        location.setText("Tyniec");
        edit.findViewById(R.id.et_description).requestFocus();
        // Leaving the field starts the geocoder; Robolectric's ShadowGeocoder does not serve the
        // blocking getFromLocationName, so its answer is delivered as the service would.
        RoboGuice.getInjector(edit).getInstance(EventManager.class).fire(new ReverseGeocodeDoneEvent(address));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An exact double comparison works here because the model should receive the very
                // value set on the Address.
                return edit.activityModel.getLat() == 50.02;
            }
        });

        save();
        // Saving reaches the backend off the main thread, so the test polls for the started
        // activity instead of reading it at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(edit).peekNextStartedActivity() != null;
            }
        });
        Intent details = shadowOf(edit).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The default of true makes an absent extra fail this check, so the editor must put false
        // there.
        assertFalse(details.getBooleanExtra(EditDetailsActivity.PLEASE_SHARE_ON_FB, true));
        ActivityModel saved = (ActivityModel) details.getSerializableExtra(DetailsActivity.ACTIVITY_KEY);
        assertEquals("cycling", saved.getDiscipline());
        assertEquals("Ride to Tyniec", saved.getDescription());
        assertEquals("Tyniec", saved.getLocationName());
        assertEquals("2030-05-06", saved.getTime().getDate().getFrom());
        // Only the start of the range is stored in "from"; the end time is not checked here.
        assertEquals("18:30", saved.getTime().getTime().getFrom());
    }

    @Test
    public void theStartTimePickerOutlivesRecreation() throws Exception {
        signUp("Ann", "ann@example.com");
        ActivityController<EditDetailsActivity> c = creation();
        edit = c.get();
        DetailsActivityTest.idle();
        pick(R.id.times_spinner_in_details);
        c.recreate();
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("timePicker") != null);
    }

    /**
     * NameGeocoder answers "Warsaw" with 52.23, 21.01. Here the typed name is saved without
     * leaving the field first, and the test expects save itself to resolve it into the stored
     * latitude.
     */
    @Test
    @Config(shadows = FindActivityActivityTest.NameGeocoder.class)
    public void aTypedLocationIsGeocodedThenSaved() throws Exception {
        signUp("Ann", "ann@example.com");
        edit = startCreation();
        DetailsActivityTest.idle();
        edit.findViewById(R.id.location_text).performClick();
        ((TextView) edit.findViewById(R.id.et_location)).setText("Warsaw");
        save();
        ActivityModel saved = (ActivityModel) waitForStarted(edit).getSerializableExtra(DetailsActivity.ACTIVITY_KEY);
        assertEquals(52.23, saved.getLat(), 1e-6);
    }

    @Test
    public void authorsEditComesBackToDetailsAndDiscardChangesNothing() throws Exception {
        signUp("Ann", "ann@example.com");
        DetailsActivity details = DetailsActivityTest.open(DetailsActivityTest.create("today"));
        details.onOptionsItemSelected(DetailsActivityTest.menu(details).findItem(R.id.ic_edit));
        Intent editIntent = shadowOf(details).getNextStartedActivity();
        edit = Robolectric.buildActivity(EditDetailsActivity.class, editIntent).setup().get();
        edit.findViewById(R.id.date_content).performClick();
        assertEquals("The date of an existing activity cannot be changed.", ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.et_description)).setText("Morning run");
        save();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // receiveResult matches the result to a started request by its Intent, so editIntent has
        // to be the one details started. The description view then shows the edited text.
        shadowOf(details).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        DetailsActivityTest.idle();
        assertEquals("Morning run", ((TextView) details.findViewById(R.id.description_text)).getText().toString());

        // A second editor from the same Intent shows that cancelling sets RESULT_CANCELED and
        // finishes without any save.
        edit = Robolectric.buildActivity(EditDetailsActivity.class, editIntent).setup().get();
        shadowOf(edit).clickMenuItem(R.id.ic_edit_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aFailedSaveShowsItsMessageAndStays() throws Exception {
        signUp("Ann", "ann@example.com");
        edit = startCreation();
        // With the server stopped the save request fails, and the editor is expected to stay open
        // and show the failure toast.
        backend.stop();
        save();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "The activity could not be saved.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(edit.isFinishing());
    }
}
