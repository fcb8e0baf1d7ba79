/*
 * Checks the information screens: about, contact, help, invite, newsletter and knowledge center.
 * None of them signs in first. Each screen's text, started intents or submitted forms are compared
 * with the fake server's clinic data, helpRequests and subscriptions lists. The newsletter and
 * knowledge center screens share the same form ids, so one subscribe helper serves both.
 */
package com.zalritec.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoTest extends ClinicTestBase {

    @Test
    public void aboutShowsTheServersTextAndOpensEachSocialLink() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        // The about text appears only after the server replies, when scrolltext becomes visible.
        // It quotes the server's doctor count.
        waitFor(() -> view(about, R.id.scrolltext).getVisibility() == View.VISIBLE);
        assertTrue(text(about, R.id.tvAboutusline).contains(server.doctors.size() + " doctors"));
        // icons and links are parallel arrays; icon i must open links[i] with ACTION_VIEW.
        int[] icons = {R.id.viewfb, R.id.viewgplus, R.id.viewinstagram, R.id.viewtwitter, R.id.viewin};
        String[] links = {server.clinic.facebook, server.clinic.google, server.clinic.instagram, server.clinic.twitter,
                server.clinic.linkedin};
        for (int i = 0; i < icons.length; i++) {
            view(about, icons[i]).performClick();
            Intent link = nextStarted(about);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(links[i], link.getDataString());
        }
    }

    @Test
    public void contactShowsTheAddressAndDialsTheClinic() throws Exception {
        ContactActivity contact = start(ContactActivity.class);
        waitFor(() -> view(contact, R.id.mainlin).getVisibility() == View.VISIBLE);
        assertEquals(server.clinic.addressLine1, text(contact, R.id.tvAddone));
        assertEquals(server.clinic.email, text(contact, R.id.tvAddemail));
        view(contact, R.id.btnCallnow).performClick();
        Intent dial = nextStarted(contact);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps a space after "tel:".
        assertEquals("tel: " + server.clinic.call, dial.getDataString());
    }

    @Test
    public void helpSendsTheRequestAndShowsTheReply() throws Exception {
        HelpActivity help = start(HelpActivity.class);
        type(help, R.id.etCname, "Ravi");
        type(help, R.id.etCemail, "ravi@mail.example");
        type(help, R.id.etCphone, "9876500001");
        type(help, R.id.etCmessage, "My report is missing.");
        view(help, R.id.btnSubmitComplaint).performClick();
        // The help screen finishes itself after a successful send. The newest entry in
        // server.helpRequests is then the one just submitted.
        waitFor(help::isFinishing);
        ClinicServer.HelpRequest sent = server.helpRequests.get(server.helpRequests.size() - 1);
        assertEquals("Ravi|ravi@mail.example|9876500001|My report is missing.",
                sent.name + "|" + sent.email + "|" + sent.contactNo + "|" + sent.message);
        // The toast quotes the request number, which equals the list size after the add.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("request #" + server.helpRequests.size()));
    }

    @Test
    public void inviteSharesTheServersText() throws Exception {
        InviteActivity invite = start(InviteActivity.class);
        // The invite screen starts the share chooser and finishes without further input.
        waitFor(invite::isFinishing);
        Intent chooser = nextStarted(invite);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The wrapped ACTION_SEND text ends with the clinic's app link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Get the app: " + server.clinic.appLink));
    }

    @Test
    public void newsletterShowsItsPageAndSubscribes() throws Exception {
        NewsLetterActivity news = start(NewsLetterActivity.class);
        assertEquals("http://www.clinic-portal.example/index.php?view=newsletter", loaded(news));
        subscribe(news, "Meena", "meena@mail.example", "9876500002", "Delhi");
        // A successful subscription clears the email field, which marks when the reply has
        // arrived.
        waitFor(() -> text(news, R.id.etCemail).isEmpty());
        assertEquals("Delhi", last().city);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you, Meena!"));
    }

    @Test
    public void knowledgeCenterShowsItsPageAndSubscribes() throws Exception {
        KnowladgeCenter center = start(KnowladgeCenter.class);
        assertEquals("https://clinic-portal.example/knowledge-center/", loaded(center));
        subscribe(center, "Kiran", "kiran@mail.example", "9876500003", "Chennai");
        waitFor(() -> text(center, R.id.etCemail).isEmpty());
        assertEquals("kiran@mail.example|9876500003", last().email + "|" + last().phone);
    }

    @Test
    public void subscribeFormChecksItsFieldsAndKeepsARejectedEntry() throws Exception {
        NewsLetterActivity news = start(NewsLetterActivity.class);
        int before = server.subscriptions.size();
        // Each input is invalid in one field only: no "@" in the email, a five-digit phone, then a
        // two-letter city. Each gets its own toast.
        subscribe(news, "Sam", "sam-at-mail", "9876500004", "Goa City");
        assertEquals("Enter valid email!", ShadowToast.getTextOfLatestToast());
        subscribe(news, "Sam", "sam@mail.example", "98765", "Goa City");
        assertEquals("Enter phone!", ShadowToast.getTextOfLatestToast());
        subscribe(news, "Sam", "sam@mail.example", "9876500004", "Go");
        assertEquals("Enter city!", ShadowToast.getTextOfLatestToast());
        // No subscription was added, so these checks happen before any request is sent.
        assertEquals(before, server.subscriptions.size());

        subscribe(news, "Sam", "sam@mail.example", "9876500004", "Goa City");
        waitFor(() -> server.subscriptions.size() == before + 1 && text(news, R.id.etCemail).isEmpty());
        // Sending the same email again is refused as a duplicate. The email stays in the field and
        // the count does not grow.
        subscribe(news, "Sam", "sam@mail.example", "9876500004", "Goa City");
        waitFor(() -> "sam@mail.example is already subscribed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("sam@mail.example", text(news, R.id.etCemail));
        assertEquals(before + 1, server.subscriptions.size());
    }

    @Test
    public void serverErrorsShowAMessageAndBringTheSubscribeFormsBack() throws Exception {
        // "about" and "subscribe" in server.failing make those requests return errors.
        server.failing.addAll(Arrays.asList("about", "subscribe"));
        start(AboutActivity.class);
        waitFor(() -> "Error Occured. try after some time.".equals(ShadowToast.getTextOfLatestToast()));
        for (Activity screen : new Activity[]{start(NewsLetterActivity.class), start(KnowladgeCenter.class)}) {
            // Clearing toasts means the error checked below must come from this screen.
            ShadowToast.reset();
            subscribe(screen, "Meena", "meena@mail.example", "9876500002", "Delhi");
            // After the failure, the submit button and the form scroll view become visible again
            // so the entry can be retried.
            waitFor(() -> view(screen, R.id.btnSubmitComplaint).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, view(screen, R.id.helpScroll).getVisibility());
            assertEquals("Error Occured. try after some time.", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Fills the four shared form fields and taps submit without waiting for the result.
     */
    private static void subscribe(Activity screen, String name, String email, String phone, String city) {
        type(screen, R.id.etCname, name);
        type(screen, R.id.etCemail, email);
        type(screen, R.id.etCphone, phone);
        type(screen, R.id.etCcity, city);
        view(screen, R.id.btnSubmitComplaint).performClick();
    }

    /**
     * The most recent subscription on the server.
     */
    private static ClinicServer.Subscription last() {
        return server.subscriptions.get(server.subscriptions.size() - 1);
    }

    /**
     * Returns the last URL loaded into the screen's webBlog WebView.
     */
    private static String loaded(Activity screen) {
        return shadowOf((WebView) view(screen, R.id.webBlog)).getLastLoadedUrl();
    }

}
