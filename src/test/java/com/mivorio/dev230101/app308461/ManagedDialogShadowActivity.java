/*
 * Replaces Robolectric's ShadowActivity handling of showDialog and removeDialog by calling
 * Activity's own code through a reflector. With this, a managed dialog gets onPrepareDialog on
 * every show and is dismissed when it is removed. Every other method keeps ShadowActivity's
 * behaviour.
 */
package com.mivorio.dev230101.app308461;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for managed dialogs: Robolectric's ShadowActivity prepares a dialog only when it
 * first creates it and forgets a removed one without dismissing it; this runs the framework's own
 * showDialog and removeDialog, as a phone does. Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadowActivity extends ShadowActivity
{
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        // @Direct calls the real Activity method on realActivity, bypassing this shadow, so the
        // call does not loop back into showDialog here.
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
        reflector(ActivityReflector.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
