package app.ui;

import app.notify.SessionManager;
import kotlin.ResultKt;

import android.content.Intent;

import dev.torlenor.smsgateway.activities.LoginActivity;
import dev.torlenor.smsgateway.activities.PermissionSetupActivity;

import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that clears the stored session settings and sends the user back to the login screen.
 */
public final class LogoutRedirectTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<Object, Object, Object> {
    /** Settings whose preferences are cleared. */
    public final SessionManager settings;
    /** Activity used to start the login screen and then finish. */
    public final PermissionSetupActivity activity;

    /**
     * Creates the coroutine state holding the settings and the activity.
     */
    public LogoutRedirectTask(SessionManager settings, PermissionSetupActivity activity, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.settings = settings;
        this.activity = activity;
    }

    /**
     * Returns a fresh instance with the same settings and activity, bound to the given continuation.
     */
    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new LogoutRedirectTask(this.settings, this.activity, completion);
    }

    /**
     * Creates a fresh instance and runs its body.
     */
    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each call builds a fresh instance for its continuation. The scope is never read.
        return ((LogoutRedirectTask) this.create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    /**
     * Clears the stored preferences, opens the login screen and finishes the activity.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        // This runs before any side effect, so if it throws, nothing is cleared and nothing is
        // started.
        ResultKt.throwOnFailure(result);
        // apply() persists in the background, but later reads in this process already see the
        // cleared values.
        this.settings.getPrefs().edit().clear().apply();
        PermissionSetupActivity activity = this.activity;
        activity.startActivity(new Intent(activity, LoginActivity.class));
        // The activity finishes after login is started, so it does not stay behind the login
        // screen.
        activity.finish();
        return kotlin.Unit.INSTANCE;
    }
}
