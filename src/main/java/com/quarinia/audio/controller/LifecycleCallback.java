package com.quarinia.audio.controller;

/**
 * Lifecycle of a presenter: it starts, and subscribes and unsubscribes its listeners.
 */
public abstract interface LifecycleCallback
{
  public abstract void unsubscribe();

  public abstract void start();

  public abstract void subscribe();
}
