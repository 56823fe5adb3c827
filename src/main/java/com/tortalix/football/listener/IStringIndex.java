/*
 * Lets an object supply a string and a separate leading character.
 */
package com.tortalix.football.listener;

public interface IStringIndex {

	public String getString();

	public char getFirstChar();
}
