package com.quarinia.audio.controller;

/**
 * Receives the presenter that drives it.
 */
public abstract interface ValueCallback<T>
{
  public abstract void setPresenter(T presenter);
}
