package com.quarinia.audio.controller;

/**
 * Lifecycle of a presenter: it starts, and subscribes and unsubscribes its listeners.
 */
public interface LifecycleCallback
{
  void unsubscribe();

  void start();

  void subscribe();
}
