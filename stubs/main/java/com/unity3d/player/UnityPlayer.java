package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the game engine's player class, which is not rebuilt here: it holds only the
 * activity that the engine (here, the example or a test) sets.
 */
public class UnityPlayer
{
	public static Activity currentActivity;
}
