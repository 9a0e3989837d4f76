/*
 * Receiver with the public no-argument constructor Android needs to create it, and an onReceive
 * that ignores every broadcast.
 */
package com.mivorio.dev230101.app308461;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
    public SoundboardIntentReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
