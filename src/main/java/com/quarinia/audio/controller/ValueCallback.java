package com.quarinia.audio.controller;

/**
 * Receives the presenter that drives it.
 */
public interface ValueCallback<T>
{
  void setPresenter(T presenter);
}
