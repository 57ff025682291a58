/*
 * Runs a passcode screen with a digit keypad and three flows: setting a first code when none is
 * stored, entering the stored code (as for showing secret videos), and in change mode checking the
 * old code before taking a new one. Digits collect in mNewPasswordString and show as bullets in
 * the child TextViews of mPasswordLayout, whose child count is the code length. Each time every
 * slot fills, enterPasswordDigit compares, moves the flow on and clears the buffer. A new code
 * must be typed twice alike before savePassword stores it in shared preferences and finishActivity
 * returns RESULT_OK.
 */
package com.evvaren.videoalbum;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasswordActivity extends Activity {

    /**
     * Set from the change_password extra and read in setUpLayout, so it must be set before that
     * call.
     */
    private boolean mIsChangePasswordMode;

    /**
     * Stored code to check against; emptied once matched so the check does not run again.
     */
    private String mOldPasswordString;
    private String mNewPasswordString;
    private String mConfirmationPasswordString;

    /**
     * True between the first and second typing of a new code.
     */
    private boolean mIsConfirmationPassword;
    /**
     * Once true, filling every slot starts or completes the new-code flow.
     */
    private boolean mIsOldPasswordConfirmed;
    private boolean mIsSetShowSecretVideos;
    
    // Layout components
    private TextView mPasswordEnterTextView;
    private LinearLayout mPasswordLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);
        mIsChangePasswordMode = getIntent().getBooleanExtra("change_password", false);

        // Must run before mPasswordLayout is read below.
        setUpLayout();

        mOldPasswordString = getOldPasswordString();
        mNewPasswordString = "";
        mConfirmationPasswordString = "";
        mIsConfirmationPassword = false;
        // Skips verification when the stored code doesn't fill the slots; for example, nothing
        // stored with four slots gives 0 != 4, so the user goes straight to choosing a new code.
        mIsOldPasswordConfirmed = mOldPasswordString.length() != mPasswordLayout.getChildCount();
        /*
         * If the old password is blank, we assume that this is the first time we call this activity and we just need to set password.
         * If the old password exists and mIsChangePasswordMode is false,
         * then we assume that password was already set and we just need to enter it.
         */

        // Check if we want to see secret videos
        mIsSetShowSecretVideos = getIntent().getBooleanExtra("secret", false);

        TextView passwordBackTextView = (TextView) findViewById(R.id.password_back_text_view);

        // The header reads "set" when nothing is stored and "enter" when a code exists outside
        // change mode; in change mode it keeps its layout text.
        if (mOldPasswordString.equals("")) {
            passwordBackTextView.setText(getResources().getString(R.string.password_activity_set_passcode));
        }
        else if (!mIsChangePasswordMode) {
            passwordBackTextView.setText(getResources().getString(R.string.password_activity_enter_passcode));
        }
    }

    private String getOldPasswordString() {
        // A missing entry reads as "", which means no code is set.
        SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences", MODE_PRIVATE);
        return sharedPreferences.getString("password", "");
    }

    /**
     * Puts the placeholder back in every slot, the same mark deleteLastDigit leaves.
     */
    private void resetPasswordLayout() {
        for (int i = 0; i < mPasswordLayout.getChildCount(); i++) {
            TextView textView = (TextView) mPasswordLayout.getChildAt(i);
            textView.setText("_");
        }
    }

    /**
     * Uses the same file and key that getOldPasswordString reads. apply writes to disk in the
     * background, but later reads in this process already see the new value.
     */
    private void savePassword(String password) {

        SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Save password
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * RESULT_OK with an empty intent; the back row calls finish directly, which leaves the default
     * RESULT_CANCELED.
     */
    private void finishActivity() {

        Intent resultIntent = new Intent();
        
        // Set result
        setResult(Activity.RESULT_OK, resultIntent);

        // Finish activity
        finish();
    }
    
    /**
     * The slot index is the new length minus one. One of the branches below empties the buffer
     * each time it reaches the slot count, so it never asks for a slot past the last.
     */
    private void enterPasswordDigit(int number) {
        mNewPasswordString += number;
        TextView passwordTextView = (TextView) mPasswordLayout.getChildAt(mNewPasswordString.length() - 1);
        passwordTextView.setText("•");

        // Check if we have entered the password correctly
        if (mOldPasswordString.length() == mPasswordLayout.getChildCount()
                && mNewPasswordString.length() == mPasswordLayout.getChildCount()) {

            if (mOldPasswordString.equals(mNewPasswordString)) {
                // The password is correct
                // If we just want to see secret videos, finish activity
                if (mIsSetShowSecretVideos) {
                    // finishActivity only schedules the close; the lines below still run on this
                    // call.
                    finishActivity();
                }
                // If we want to change password proceed changing password
                mIsOldPasswordConfirmed = true;
                // Emptying the stored copy makes the check above false from now on, so later full
                // entries go to the new-code steps.
                mOldPasswordString = "";
                if (mIsChangePasswordMode) {
                    mPasswordEnterTextView.setText(getResources().getString(R.string.password_activity_enter_new_passcode));
                    mPasswordEnterTextView.setTextColor(Color.parseColor("#46beef"));
                }
            }
            else {
                // The password is not correct
                mPasswordEnterTextView.setText(getResources().getString(R.string.password_activity_passcode_does_not_match));
                mPasswordEnterTextView.setTextColor(Color.parseColor("#ef7070"));
            }
            // Right or wrong, the attempt is cleared so the next digit starts at the first slot.
            mNewPasswordString = "";
            resetPasswordLayout();
        }

        // If old password is confirmed, we can proceed entering the new password
        if (mNewPasswordString.length() == mPasswordLayout.getChildCount() && mIsOldPasswordConfirmed) {
            // First full entry of the new code: keep it and ask for it again.
            if (!mIsConfirmationPassword) {
                // The new password with correct length was entered
                // Start confirmation
                mIsConfirmationPassword = true;
                mConfirmationPasswordString = mNewPasswordString;
                mNewPasswordString = "";
                mPasswordEnterTextView.setText(getResources().getString(R.string.password_activity_enter_passcode_one_more_time));
                mPasswordEnterTextView.setTextColor(Color.parseColor("#b273d5"));
                resetPasswordLayout();

            }
            else if (mConfirmationPasswordString.length() == mNewPasswordString.length()) {
                mIsConfirmationPassword = false;

                if (mConfirmationPasswordString.equals(mNewPasswordString)) {
                    // Confirmation password is correct
                    // We have created the new one
                    savePassword(mNewPasswordString);
                    finishActivity();
                    // A tap before the screen is gone starts again at the first slot.
                    mNewPasswordString = "";
                }
                else {
                    // Error, something is wrong, need to start over
                    mPasswordEnterTextView.setText(getResources().getString(R.string.password_activity_passcode_does_not_match));
                    mPasswordEnterTextView.setTextColor(Color.parseColor("#ef7070"));
                    // A mismatch discards both typings, and the next full entry counts as a first
                    // one again.
                    resetPasswordLayout();
                    mNewPasswordString = "";
                    mConfirmationPasswordString = "";
                }
            }
        }
    }

    /**
     * Does nothing on an empty buffer. Otherwise it blanks the last filled slot before shortening,
     * since the index comes from the old length; it cannot reach back into an accepted first
     * typing.
     */
    private void deleteLastDigit() {
        if (mNewPasswordString.length() > 0) {
            TextView passwordTextView = (TextView) mPasswordLayout.getChildAt(mNewPasswordString.length() - 1);
            passwordTextView.setText("_");
            mNewPasswordString = mNewPasswordString.substring(0, mNewPasswordString.length() - 1);
        }
    }
    
    /**
     * Wires the back row, the header text for change mode, the slot container and the keypad; each
     * digit button passes its own digit to enterPasswordDigit, and the delete button calls
     * deleteLastDigit.
     */
    private void setUpLayout() {

        LinearLayout backButtonLayout = (LinearLayout) findViewById(R.id.password_back_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Password digits
        mPasswordEnterTextView = (TextView) findViewById(R.id.password_enter_text_view);
        if (mIsChangePasswordMode) {
            mPasswordEnterTextView.setText(getResources().getString(R.string.password_activity_enter_old_passcode));
            mPasswordEnterTextView.setTextColor(Color.parseColor("#46beef"));
        }

        mPasswordLayout = (LinearLayout) findViewById(R.id.password_layout);

        // Digit buttons
        Button oneButton = (Button) findViewById(R.id.password_number_1);
        oneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPasswordDigit(1);
            }
        });

        Button twoButton = (Button) findViewById(R.id.password_number_2);
        twoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPasswordDigit(2);
            }
        });

        Button threeButton = (Button) findViewById(R.id.password_number_3);
        threeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPasswordDigit(3);
            }
        });

        Button fourButton = (Button) findViewById(R.id.password_number_4);
        fourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPasswordDigit(4);
            }
        });

        Button fiveButton = (Button) findViewById(R.id.password_number_5);
        fiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPasswordDigit(5);
            }
        });

        Button sixButton = (Button) findViewById(R.id.password_number_6);
        sixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPasswordDigit(6);
            }
        });

        Button sevenButton = (Button) findViewById(R.id.password_number_7);
        sevenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPasswordDigit(7);
            }
        });

        Button eightButton = (Button) findViewById(R.id.password_number_8);
        eightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPasswordDigit(8);
            }
        });

        Button nineButton = (Button) findViewById(R.id.password_number_9);
        nineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPasswordDigit(9);
            }
        });

        Button zeroButton = (Button) findViewById(R.id.password_number_0);
        zeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPasswordDigit(0);
            }
        });

        // Delete button
        ImageButton deleteButton = (ImageButton) findViewById(R.id.password_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastDigit();
            }
        });

    }

    
    
}
