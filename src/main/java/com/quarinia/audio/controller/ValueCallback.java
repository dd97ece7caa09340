package com.quarinia.audio.controller;

/**
 * Receives the single result of an asynchronous operation.
 */
public abstract interface ValueCallback<T>
{
  public abstract void onResult(T result);
}
