package com.valvotec.xlink.tools;

import android.support.v7.app.AppCompatActivity;

/** The base of the recognition screens: an AppCompat activity with the app's action bar. */
public abstract class ActivityBase extends AppCompatActivity
{
}
