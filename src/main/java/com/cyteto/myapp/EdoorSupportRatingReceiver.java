package com.cyteto.myapp;

/**
 * Submits a 1-5 star support rating chosen from a notification, as the doctor rating does.
 */
public class EdoorSupportRatingReceiver extends EdoorDoctorRatingReceiver {

    public EdoorSupportRatingReceiver() {
        super("ratingId", "https://portal.clinicapp.example/Support/SubmitSupportRatingFromPush", "support");
    }
}
