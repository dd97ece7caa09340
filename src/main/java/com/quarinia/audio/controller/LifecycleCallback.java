package com.quarinia.audio.controller;

/**
 * Callback for an operation's start, stop and error events.
 */
public abstract interface LifecycleCallback
{
  public abstract void onError();

  public abstract void onStart();

  public abstract void onStop();
}
