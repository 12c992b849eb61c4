package com.jalratro.econnect.dataformat;

/**
 * The character case of a field: U, L or N in a definition file.
 */
public enum CharacterCase {
	normal, upperCase, lowerCase
}
