/*
 * Declares one no-argument callback, fragmentWillShow, that implementers define.
 */
package com.tortalix.football.listener;

public interface IFragmentListener
{
  public void fragmentWillShow();
}
