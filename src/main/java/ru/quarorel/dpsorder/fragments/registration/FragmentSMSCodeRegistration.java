/*
 * Runs phone-number sign-in with Firebase for registration. Once views are bound, initFragment
 * builds a two-minute countdown and the verification callbacks, then updateUI(STATE_INITIALIZED)
 * requests an SMS for the phone argument. onCodeSent stores the verification id and resend token
 * and starts the countdown. buttonApply turns the typed code into a credential, and a successful
 * sign-in fetches a fresh ID token that is passed to ActivitySMSRegistration.sendRegistration. The
 * timer and FirebaseAuth sit in static fields, so the static signOutSMSReq works on whatever the
 * last initFragment created. A resend is allowed only after the countdown has reached IS_OVER.
 */
package ru.quarorel.dpsorder.fragments.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivitySMSRegistration;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.fragments.BaseDPSOrderFragment;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EFragment(R.layout.fragment_registration_sms_code)
public class FragmentSMSCodeRegistration extends BaseDPSOrderFragment {

    /**
     * Codes passed to updateUI. STATE_VERIFY_FAILED is reached only from the OK button of
     * showAlertError.
     */
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_CODE_SENT = 2;
    private static final int STATE_VERIFY_FAILED = 3;
    private static final int STATE_SIGNIN_FAILED = 4;
    private static final int STATE_SIGNIN_SUCCESS = 5;
    /**
     * Seconds. The same value is the Firebase verification timeout and the countdown length, 120 *
     * 1000 = 120000 ms.
     */
    private static final int TIME_CODE_WAITING = 2 * 60;

    /**
     * Static, so it is shared by all instances. signOutSMSReq dereferences it, so it needs some
     * initFragment to have run first.
     */
    private static FirebaseAuth mAuth;

    /**
     * Static: each initFragment replaces it, so later cancels reach only the most recently built
     * timer.
     */
    static CountDownTimer countDownTimer;

    @ViewById
    EditText code_edit;
    @ViewById
    TextView code_confirm;
    @ViewById
    TextView timer_edit;

    @FragmentArg
    String phone;

    @FragmentArg
    boolean promo;

    @FragmentArg
    boolean callByGuestCard;

    /**
     * Gates resendCode. It goes from NOT_STARTED to IN_PROCESS when a code is sent, and to IS_OVER
     * on finish or on successful sign-in.
     */
    private TIMER_STATE currentTimerState = TIMER_STATE.NOT_STARTED;
    /**
     * Null until onCodeSent. If it is still null, verifyPhoneNumberWithCode returns without
     * signing in.
     */
    private String mVerificationId;

    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Fresh ID token of the signed-in user. STATE_SIGNIN_SUCCESS checks it before sending the
     * registration.
     */
    private String mResultToken;

    /**
     * Order matters here: mCallbacks and mAuth must be set before updateUI(STATE_INITIALIZED)
     * passes the callbacks to verifyPhoneNumber.
     */
    @AfterViews
    void initFragment() {

        countDownTimer = new CountDownTimer(TIME_CODE_WAITING * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

                if ((!isAdded()) || getActivity() == null) {
                    return;
                }

                // Example: 95000 ms left gives 95 s, which is 1 % 60 = 1 minute and 95 % 60 = 35
                // seconds, so "01:35".
                String time = String.format(Locale.US,"%02d:%02d",
                        TimeUnit.SECONDS.toMinutes(millisUntilFinished / 1000) % TimeUnit.HOURS.toMinutes(1),
                        (millisUntilFinished / 1000) % TimeUnit.MINUTES.toSeconds(1));
                timer_edit.setText(getString(R.string.code_wait_timer,
                        time));
            }

            public void onFinish() {

                // The state is set before the attachment check, so a resend is unlocked even if
                // the label can't be updated.
                currentTimerState = TIMER_STATE.IS_OVER;

                if ((!isAdded()) || getActivity() == null) {
                    return;
                }

                timer_edit.setText(R.string.code_recent);
            }

        };

        mAuth = FirebaseAuth.getInstance();

        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Reached when Firebase verifies without the user typing the code. It uses the
                // same sign-in path as a manual entry.
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {

                Utils.hideProgress();

                // Other exception types only hide the progress indicator, with no dialog.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    showAlertError(R.string.sms_registration_error_phone_unavailable);
                }

                if (e instanceof FirebaseTooManyRequestsException) {
                    showAlertError(R.string.sms_registration_error_timeout);
                }
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {

                Utils.hideProgress();

                mVerificationId = verificationId;
                // Kept for resendCode, so the resend can reuse this verification session.
                mResendToken = token;

                updateUI(STATE_CODE_SENT);
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                super.onCodeAutoRetrievalTimeOut(verificationId);
                Utils.hideProgress();
            }

        };
        updateUI(STATE_INITIALIZED);
    }

    /**
     * Results arrive through mCallbacks. A successful request ends in onCodeSent, which starts the
     * countdown.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                TIME_CODE_WAITING,                 // Timeout duration
                TimeUnit.SECONDS,  // Unit of timeout
                getActivity(),               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks
    }

    private void verifyPhoneNumberWithCode(String verificationId, String code) {

        // A null or empty id or code returns quietly, with no callback and no message.
        if (TextUtils.isEmpty(verificationId) || TextUtils.isEmpty(code)) {
            return;
        }

        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    /**
     * Uses the same mCallbacks, so a resent code also goes through onCodeSent and restarts the
     * countdown.
     */
    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                TIME_CODE_WAITING,                 // Timeout duration
                TimeUnit.SECONDS,  // Unit of timeout
                getActivity(),               // Activity (for callback binding)
                mCallbacks,        // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks
    }

    /**
     * Two asynchronous steps: sign in with the credential, then force a token refresh. Only after
     * both succeed does STATE_SIGNIN_SUCCESS run with that user.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {

        if (getActivity() == null) {
            return;
        }

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        // Progress is hidden once sign-in finishes, before the token request
                        // starts.
                        Utils.hideProgress();

                        if (task.isSuccessful()) {

                            final FirebaseUser user = task.getResult().getUser();

                            // true forces a new token from the server instead of a cached one.
                            user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {

                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task) {

                                    // The screen may have been left while the token was fetched.
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    if (task.isSuccessful()) {
                                        mResultToken = task.getResult().getToken();
                                        updateUI(STATE_SIGNIN_SUCCESS, user);
                                    } else {
                                        updateUI(STATE_SIGNIN_FAILED);
                                    }

                                }
                            });

                        } else {

                            Exception exception = task.getException();
                            try {
                                // Rethrowing lets catch clauses sort by type. A wrong code gets a
                                // plain message and keeps the screen, while any other failure gets
                                // an alert whose OK signs out and goes back.
                                throw exception;
                            } catch (FirebaseAuthInvalidCredentialsException e) {
                                showMessage(R.string.sms_registration_error_wrong_code);
                            } catch (Exception e) {
                                showAlertError(R.string.sms_registration_error_unexpected_exception);
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    }
                });

    }

    /**
     * Falls back to the user FirebaseAuth currently holds, which may be null.
     */
    private void updateUI(int state) {
        FirebaseUser user = mAuth.getCurrentUser();
        updateUI(state, user);
    }

    private void updateUI(int state, FirebaseUser user) {

        switch (state) {
            case STATE_INITIALIZED:
                // Without a phone argument no SMS is requested and the timer never starts.
                if (phone != null) {
                    startPhoneNumberVerification(phone);
                    code_confirm.setText(phone);
                }
                break;

            case STATE_VERIFY_FAILED:
                signOutSMSReq();
                break;

            case STATE_CODE_SENT:
                // A resend also comes through here.
                countDownTimer.start();
                currentTimerState = TIMER_STATE.IN_PROCESS;
                timer_edit.setVisibility(View.VISIBLE);
                break;

            case STATE_SIGNIN_FAILED:
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    // cancel() alone does not call onFinish. Calling it directly sets IS_OVER and
                    // shows the resend prompt, so the user can request a new code.
                    countDownTimer.onFinish();
                }
                break;

            case STATE_SIGNIN_SUCCESS:
                // The timer is cancelled without onFinish, so the label keeps its last tick text.
                currentTimerState = TIMER_STATE.IS_OVER;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                if (user != null) {

                    // Progress is shown before handing off. The cast requires the host to be
                    // ActivitySMSRegistration.
                    if ((mResultToken != null) && (phone != null)) {
                        Utils.showProgress(getActivity());
                        ((ActivitySMSRegistration) (getActivity())).sendRegistration(mResultToken);
                    }else {
                        showAlertError(R.string.no_server_message);
                    }

                }
                break;

        }
    }

    @Click(R.id.buttonApply)
    void buttonApply() {

        String code = code_edit.getText().toString();
        // An empty field shows a hint and sends nothing. Otherwise progress is shown before the
        // asynchronous verification.
        if (code.isEmpty()) {
            Utils.showInfoMessage(getActivity(), getString(R.string.sms_registration_error_empty_field));
        } else {
            Utils.showProgress(getActivity());
            verifyPhoneNumberWithCode(mVerificationId, code);
        }
    }

    @Click(R.id.timer_edit)
    void resendCode() {

        // A resend needs the countdown to have finished and a phone number to send to.
        if ((currentTimerState != TIMER_STATE.IS_OVER) || (phone == null)) {
            return;
        }

        resendVerificationCode(phone, mResendToken);
    }


    /**
     * Signs out of Firebase and forces the shared timer into its finished state. It needs mAuth to
     * be set.
     */
    public static void signOutSMSReq() {
        mAuth.signOut();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        trackPage(AnalyticsPages.REGISTRATION_PAGE);
    }

    private void showAlertError(int resId) {
        showAlertError(getString(resId));
    }

    private void showAlertError(String message) {
        if ((!isAdded()) || getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Signs out before leaving, so no half-finished sign-in stays active.
                updateUI(STATE_VERIFY_FAILED);
                getActivity().onBackPressed();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Used for a wrong code: OK only dismisses the dialog, so the user can type again.
     */
    private void showMessage(int resId) {
        showMessage(getString(resId));
    }

    private void showMessage(String message) {
        if ((!isAdded()) || getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Resend gate driven by the countdown and by sign-in results.
     */
    private enum TIMER_STATE {NOT_STARTED, IN_PROCESS, IS_OVER}

}
