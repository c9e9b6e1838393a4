/*
 * Shows a call screen that can appear over the lock screen and turn the display on, using the
 * caller name, appointment id and launch path from the launching intent. Decline and Accept both
 * first call EdoorIncomingCallNotifier.dismiss, which stops the ringing and clears the call
 * notifications. Accept then stores the call through EdoorPendingVideoCall.save and opens
 * MainActivity with the same details before this screen finishes. The plain "appointmentId" and
 * "callerName" extras read here are the keys that buildFullScreenIntent writes.
 */
package com.cyteto.myapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen incoming video call UI when app is backgrounded or locked.
 */
public class EdoorIncomingCallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These two window settings are applied before the layout is set, so the first frame can
        // already show over the keyguard and wake the screen.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        setContentView(R.layout.activity_incoming_call);

        Intent intent = getIntent();
        // A null intent gives "Incoming call" directly. An intent without the extra gives null,
        // and the blank check below turns that into the same fallback.
        String rawName = intent == null
                ? "Incoming call"
                : intent.getStringExtra("callerName");
        int appointmentId = intent == null
                ? 0
                : intent.getIntExtra("appointmentId", 0);
        String launchPath = intent == null
                ? ""
                : intent.getStringExtra(EdoorIncomingCallNotifier.EXTRA_LAUNCH_PATH);

        // A blank or whitespace-only name becomes "Incoming call", which buildInitials turns into
        // "IC" (first letter of "Incoming" plus first letter of "call", upper-cased).
        String callerName = rawName == null || rawName.trim().isEmpty()
                ? "Incoming call"
                : rawName.trim();

        TextView nameView = findViewById(R.id.incomingCallerName);
        TextView subView = findViewById(R.id.incomingCallerSub);
        TextView avatarView = findViewById(R.id.incomingAvatar);
        Button acceptBtn = findViewById(R.id.incomingAcceptBtn);
        Button declineBtn = findViewById(R.id.incomingDeclineBtn);

        // Each view is null-checked, so a layout without one of these ids just skips that field.
        if (nameView != null) {
            // With a null body, formatCallerLabel never adds the "Doctor-" prefix, so the label
            // shown is the already-trimmed callerName.
            nameView.setText(EdoorIncomingCallNotifier.formatCallerLabel(callerName, null));
        }
        if (subView != null) {
            subView.setText("Incoming CyteTo video call");
        }
        if (avatarView != null) {
            avatarView.setText(buildInitials(callerName));
        }

        if (declineBtn != null) {
            declineBtn.setOnClickListener(v -> {
                EdoorIncomingCallNotifier.dismiss(this);
                finish();
            });
        }

        if (acceptBtn != null) {
            acceptBtn.setOnClickListener(v -> {
                EdoorIncomingCallNotifier.dismiss(this);
                // Save ignores an appointmentId of 0 and stores the default path when launchPath
                // is blank. The pending call is therefore recorded before MainActivity starts.
                EdoorPendingVideoCall.save(this, appointmentId, callerName, launchPath);

                Intent open = new Intent(this, MainActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity at the top of
                // its task, so the call extras arrive through onNewIntent instead of a fresh
                // instance.
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                open.putExtra(EdoorIncomingCallNotifier.EXTRA_APPOINTMENT_ID, appointmentId);
                open.putExtra(EdoorIncomingCallNotifier.EXTRA_CALLER_NAME, callerName);
                // A null path is sent as "" here, while the copy saved above holds the default
                // path.
                open.putExtra(EdoorIncomingCallNotifier.EXTRA_LAUNCH_PATH, launchPath == null ? "" : launchPath);
                startActivity(open);
                finish();
            });
        }
    }

    /**
     * A single word gives its first two characters, so "Ann" becomes "AN" and "J" stays "J".
     * Several words give the first letters of the first and last word, so "Mary Jo Lee" becomes
     * "ML". "ED" is returned only for a blank name, which onCreate never passes.
     */
    private static String buildInitials(String name) {
        if (name == null || name.trim().isEmpty()) return "ED";
        String trimmed = name.trim();
        String[] parts = trimmed.split("\\s+");
        if (parts.length == 1) {
            return trimmed.substring(0, Math.min(2, trimmed.length())).toUpperCase();
        }
        return (parts[0].substring(0, 1) + parts[parts.length - 1].substring(0, 1)).toUpperCase();
    }
}
