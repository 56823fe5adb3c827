package com.tortalix.football.listener;

/**
 * Callback invoked just before a fragment becomes visible.
 */
public abstract interface IFragmentListener
{
  public abstract void fragmentWillShow();
}
