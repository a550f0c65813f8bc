/*
 * Empty class with no fields or methods; only its type matters.
 */
package com.talnotor.vinson.holders;

public class ShowPlayerEvent {
}
